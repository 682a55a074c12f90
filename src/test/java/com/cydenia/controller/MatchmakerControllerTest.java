/*
 * Covers the matchmaker list, detail, formal list, create, update and delete endpoints through
 * MockMvc, together with their Redis cache keys and MinIO avatar links. The first test seeds a
 * province, a city and three matchmakers under a random tag, uploads an avatar for one of them,
 * and checks filtering, ordering and the derived detail fields. The second checks that each
 * create, update or delete clears the list, formal and detail caches; the third checks the stored
 * passwords generated at create. list wraps a filter fragment into a paged request, and insert
 * returns new ids through RETURNING.
 */
package com.cydenia.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/**
 * MatchmakerController（003）→ MatchmakerServiceImpl（002）：红娘列表、详情、全职红娘与管理，Redis 缓存与 MinIO 头像
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class MatchmakerControllerTest {

    /**
     * insert() recognises this prefix to return matchmaker_id instead of id.
     */
    private static final String INSERT = "INSERT INTO matchmaker (status, username, matchmaker_type, level, gender, birth_date, "
            + "province_id, city_id, address_detail, success_couples) VALUES ";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private MinioClient minioClient;

    @Test
    void listFiltersAndOrdersWorkingMatchmakersWithMinioOrDefaultAvatars() throws Exception {
        String tag = "mm" + UUID.randomUUID().toString().substring(0, 8);
        int province = insert("INSERT INTO province (name) VALUES (?)", tag);
        int city = insert("INSERT INTO city (name, province_id) VALUES ('市', ?)", province);
        // full: working, type 2, level 3, gender 1, born 1990-06-01, in the seeded city with an
        // address, 10 couples.
        int full = insert(INSERT + "(1, 'a', 2, 3, 1, '1990-06-01', " + province + ", ?, '幸福路', 10)", city);
        // part: type 1, level 5, username equal to the tag so the keyword finds it, no city, 30
        // couples.
        int part = insert(INSERT + "(1, ?, 1, 5, 2, NULL, " + province + ", NULL, NULL, 30)", tag);
        // Status 0 excludes this row from the list and the detail, even with 50 couples.
        int gone = insert(INSERT + "(0, 'c', 2, 3, 1, NULL, ?, NULL, NULL, 50)", province);
        // The bucket is created if absent so that putObject succeeds on a fresh MinIO.
        if (!minioClient.bucketExists(BucketExistsArgs.builder().bucket("cydenia").build())) {
            minioClient.makeBucket(MakeBucketArgs.builder().bucket("cydenia").build());
        }
        byte[] image = tag.getBytes();
        // Only part gets an avatars/红娘{id}.jpg object, so only it receives a presigned URL, while
        // full falls back to the default.
        minioClient.putObject(PutObjectArgs.builder().bucket("cydenia").object("avatars/红娘" + part + ".jpg")
                .stream(new ByteArrayInputStream(image), image.length, -1).build());

        // The username contains the tag, not "无" plus the tag, so this keyword matches nothing.
        assertEquals(List.of(), ids(list("{\"provinceId\":" + province + ",\"keyword\":\"无" + tag + "\"")));
        JsonNode records = list("{\"provinceId\":" + province + ",\"orderBy\":\"success_couples\",\"orderType\":\"desc\"");
        // success_couples descending: part (30) before full (10); gone is excluded.
        assertEquals(List.of(part, full), ids(records));
        String presigned = records.get(0).get("avatarUrl").asText();
        // The presigned link must point at the MinIO bucket, and fetching it must return the
        // uploaded bytes.
        assertTrue(presigned.startsWith("http://127.0.0.1:9000/cydenia/avatars/") && presigned.contains("X-Amz-Signature"), presigned);
        assertArrayEquals(image, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(presigned)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body());
        assertEquals(List.of(part), ids(list("{\"provinceId\":" + province + ",\"matchmakerType\":1")));
        // Level 3 together with the city matches only full.
        assertEquals(List.of(full), ids(list("{\"provinceId\":" + province + ",\"level\":3,\"cityId\":" + city)));
        assertEquals(List.of(part), ids(list("{\"provinceId\":" + province + ",\"keyword\":\"" + tag + "\"")));

        JsonNode detail = call(get("/api/matchmaker/detail/" + full)).get("data");
        // fullAddress joins the province name (the tag), the city name 市 and address_detail; with
        // no object for full, the avatar is the placeholder URL.
        assertEquals("全职红娘|黄金红娘|男|" + tag + "市幸福路|https://via.placeholder.com/200x200.png?text=默认头像",
                detail.get("typeName").asText() + "|" + detail.get("levelName").asText() + "|" + detail.get("genderName").asText()
                        + "|" + detail.get("fullAddress").asText() + "|" + detail.get("avatarUrl").asText());
        // Age is the count of whole years since birth_date.
        assertEquals(Period.between(LocalDate.of(1990, 6, 1), LocalDate.now()).getYears(), detail.get("age").asInt());
        assertEquals("红娘不存在或已离职", call(get("/api/matchmaker/detail/" + gone)).get("msg").asText());
    }

    @Test
    void formalListsFullTimeByCouplesAndEveryChangeClearsTheCaches() throws Exception {
        call(get("/api/matchmaker/formal"));
        // Caches page 1 of the formal list, with size 10.
        assertTrue(redis.hasKey("matchmaker:formal:1:10"));
        // 10000000 plus at most 89999999 gives 8 digits, so with 139 the phone has 11.
        String phone = "139" + (10000000 + (int) (Math.random() * 89999999));
        JsonNode created = call(post("/api/matchmaker/create").contentType(MediaType.APPLICATION_JSON)
                .content("{\"phone\":\"" + phone + "\",\"matchmakerType\":2,\"successCouples\":" + System.currentTimeMillis() / 1000 + "}")).get("data");
        // Create must clear every list and formal key, not only page 1.
        assertTrue(redis.keys("matchmaker:list:*").isEmpty() && redis.keys("matchmaker:formal:*").isEmpty());
        assertEquals(phone + "|1", created.get("username").asText() + "|" + created.get("status").asText());
        int id = created.get("matchmakerId").asInt();

        JsonNode formal = call(get("/api/matchmaker/formal")).get("data").get("records");
        assertEquals(id, formal.get(0).get("matchmakerId").asInt());
        // The formal list holds only type 2 matchmakers.
        formal.forEach(r -> assertEquals(2, r.get("matchmakerType").asInt()));

        // The caches are refilled so that the update's clearing can be observed.
        cacheAll(id);
        assertEquals(phone + "u", call(put("/api/matchmaker/update/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"" + phone + "u\",\"level\":4}")).get("data").get("username").asText());
        assertCleared(id);
        assertEquals(4, call(get("/api/matchmaker/detail/" + id)).get("data").get("level").asInt());
        cacheAll(id);
        assertEquals(200, call(delete("/api/matchmaker/delete/" + id)).get("code").asInt());
        assertCleared(id);
        assertEquals("红娘不存在或已离职", call(get("/api/matchmaker/detail/" + id)).get("msg").asText());
    }

    @Test
    void matchmakersCreatedWithoutPasswordGetOwnRandomPasswordNotAnswered() throws Exception {
        String[] stored = new String[2];
        for (int i = 0; i < 2; i++) {
            // The body holds a phone but no password.
            JsonNode created = call(post("/api/matchmaker/create").contentType(MediaType.APPLICATION_JSON).content("{\"phone\":\"13800\"}")).get("data");
            // No password is returned, yet one of at least 8 characters is stored, different for
            // each of the two creations.
            assertTrue(created.get("password").isNull());
            stored[i] = jdbcTemplate.queryForObject("SELECT password FROM matchmaker WHERE matchmaker_id = ?", String.class, created.get("matchmakerId").asInt());
            assertTrue(stored[i].length() >= 8, stored[i]);
        }
        assertNotEquals(stored[0], stored[1]);
    }

    private void cacheAll(int id) throws Exception {
        call(get("/api/matchmaker/formal"));
        call(get("/api/matchmaker/detail/" + id));
        assertTrue(redis.hasKey("matchmaker:formal:1:10") && redis.hasKey("matchmaker:detail:" + id));
    }

    private void assertCleared(int id) {
        assertFalse(redis.hasKey("matchmaker:detail:" + id));
        assertTrue(redis.keys("matchmaker:list:*").isEmpty() && redis.keys("matchmaker:formal:*").isEmpty());
    }

    /**
     * filters is an unclosed JSON object; this appends paging and the closing brace, e.g.
     * {"provinceId":5 becomes {"provinceId":5,"pageNum":1,"pageSize":10}.
     */
    private JsonNode list(String filters) throws Exception {
        return call(post("/api/matchmaker/list").contentType(MediaType.APPLICATION_JSON)
                .content(filters + ",\"pageNum\":1,\"pageSize\":10}")).get("data").get("records");
    }

    private List<Integer> ids(JsonNode records) {
        // Ids come out in record order, so list equality also checks ordering.
        return records.findValues("matchmakerId").stream().map(JsonNode::asInt).collect(java.util.stream.Collectors.toList());
    }

    private int insert(String sql, Object arg) {
        // Takes one bound argument and appends RETURNING to read the new key in the same
        // statement.
        return jdbcTemplate.queryForObject(sql + " RETURNING " + (sql.startsWith(INSERT) ? "matchmaker_id" : "id"), Integer.class, arg);
    }

    private JsonNode call(RequestBuilder request) throws Exception {
        // Decoding as UTF-8 keeps the Chinese names and messages intact.
        return new ObjectMapper().readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
