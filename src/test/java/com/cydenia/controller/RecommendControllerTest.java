/*
 * Drives the recommendation endpoints end to end, seeding users straight into the users and
 * user_profile tables and reading feedback state back from Redis. Each test builds its own people
 * through user(), all sharing this instance's random city and hobby tag. It then calls the HTTP
 * endpoints through get, recommend and search and compares the returned id lists. Feedback such as
 * a dislike is sent before the listing call it should affect, since the tests check that it
 * filters later results. Rows are not deleted afterwards, so isolation rests on the random city,
 * tag and ids.
 */
package com.cydenia.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 推荐：/api/recommend 的 users、feedback、exposure、relation、search 与 area/*
 * （users 表为共用，只看本测试自己的用户；同城 + 同兴趣使自己的候选人排在其他人之前）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class RecommendControllerTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private StringRedisTemplate redis;

    private final ObjectMapper json = new ObjectMapper();
    /**
     * JUnit builds a new instance for each test method by default, so every test gets its own
     * random city id. That makes the seeded users unlikely to share a city with rows left by other
     * tests or runs.
     */
    private final int city = ThreadLocalRandom.current().nextInt(100_000_000, 2_000_000_000);
    /**
     * A 32-character hex tag, unique per instance, used as the hobby and inside school and job
     * names so that matches are confined to this test's users.
     */
    private final String tag = "h" + UUID.randomUUID().toString().replace("-", "");

    /** 用户表写性别与生日，资料表写兴趣、学校、职位与地区 */
    private int user(int gender, int age, String hobbyTag, String school, String job, Integer area) {
        KeyHolder key = new GeneratedKeyHolder();
        jdbc.update(c -> {
            PreparedStatement ps = c.prepareStatement("INSERT INTO users (nickname, gender, birth_date, status) VALUES (?, ?, ?, 1)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, "推荐" + tag.substring(0, 6));
            ps.setInt(2, gender);
            // The extra 100 days keeps the birthday clearly in the past, so a year-based age
            // calculation yields exactly the given age however it rounds near a birthday.
            ps.setObject(3, LocalDate.now().minusYears(age).minusDays(100));
            return ps;
        }, key);
        // The generated key from the users insert becomes the profile's user_id, so the profile
        // row can only be written after this.
        int id = key.getKey().intValue();
        jdbc.update("INSERT INTO user_profile (user_id, hobby, school_name, job_title, city_id, area_id) VALUES (?, ?, ?, ?, ?, ?)",
                id, "[\"" + hobbyTag + "\"]", school, job, city, area);
        return id;
    }

    private JsonNode get(String url) throws Exception {
        return json.readTree(rest.getForObject(url, String.class));
    }

    private List<Integer> ids(JsonNode result, String key) {
        List<Integer> ids = new ArrayList<>();
        // Collects the given field from each element of the data array in response order, so
        // callers can assert ordering as well as membership.
        result.get("data").forEach(n -> ids.add(n.get(key).asInt()));
        return ids;
    }

    private List<Integer> recommend(int viewer, int oppoOnly) throws Exception {
        JsonNode r = get("/api/recommend/users?userId=" + viewer + "&oppoOnly=" + oppoOnly);
        // Any code other than 200 fails the test here, before the ids are read.
        assertEquals(200, r.get("code").asInt());
        return ids(r, "userId");
    }

    @Test
    void recommendsOppositeGenderDiversifiedAndLeavesOutDisliked() throws Exception {
        // The viewer is gender 1. All the others are gender 2 except sameGender, and only
        // different has another hobby, which gives it a lower score than the tag-sharing
        // candidates.
        int viewer = user(1, 30, tag, "v" + tag, "v" + tag, null);
        int first = user(2, 30, tag, "s1" + tag, "eng" + tag, null);
        int similar = user(2, 30, tag, "s2" + tag, "eng" + tag + " senior", null);
        int sameBucket = user(2, 30, tag, "s1" + tag, "eng" + tag, null);
        int different = user(2, 30, "x" + tag, "s3" + tag, "doc" + tag, null);
        int sameGender = user(1, 30, tag, "s4" + tag, "law" + tag, null);
        int disliked = user(2, 30, tag, "s5" + tag, "art" + tag, null);
        get("/api/recommend/feedback?userId=" + viewer + "&targetUserId=" + disliked + "&type=dislike");

        List<Integer> got = recommend(viewer, 1);
        // With oppoOnly=1 the viewer, same-gender users and anyone the viewer disliked must all be
        // absent.
        assertFalse(got.contains(viewer) || got.contains(sameGender) || got.contains(disliked));
        // 同城、同学校、同职位只取一人
        assertTrue(got.contains(first) ^ got.contains(sameBucket));
        // Which of the pair survives is not fixed, so the rest of the test follows whichever one
        // did.
        int firstPicked = got.contains(first) ? first : sameBucket;
        // 与已选者相似的高分者被 MMR 惩罚，排到得分较低但不相似的人之后
        assertTrue(got.indexOf(firstPicked) >= 0 && got.indexOf(similar) >= 0 && got.indexOf(different) >= 0);
        // top and second are the positions of the two mutually similar users. different must land
        // strictly between them, for example at 1 when they sit at 0 and 2, showing that the
        // penalty pushed one similar user below it.
        int top = Math.min(got.indexOf(firstPicked), got.indexOf(similar));
        int second = Math.max(got.indexOf(firstPicked), got.indexOf(similar));
        assertTrue(top < got.indexOf(different) && got.indexOf(different) < second, got.toString());

        // With oppoOnly=0 the gender filter is off, so the same-gender user appears.
        assertTrue(recommend(viewer, 0).contains(sameGender));
    }

    @Test
    void candidatePoolIsCachedForTtlWhileNewDislikesStillApply() throws Exception {
        int viewer = user(1, 40, tag, "v" + tag, "v" + tag, null);
        int a = user(2, 40, tag, "a" + tag, "a" + tag, null);
        int b = user(2, 40, "y" + tag, "b" + tag, "b" + tag, null);
        // Both candidates must be in the full list first. This call also fills the cached pool
        // that the paging calls below read from.
        assertTrue(recommend(viewer, 1).containsAll(List.of(a, b)));
        String page = "/api/recommend/users?userId=" + viewer + "&limit=1&offset=";
        // Paging with limit 1 returns a before b: a shares the viewer's hobby tag and b does not.
        assertEquals(List.of(a), ids(get(page + 0), "userId"));
        assertEquals(List.of(b), ids(get(page + 1), "userId"));

        // The key is built from the viewer id and the oppoOnly value 1 used above, plus a fixed
        // suffix. Its remaining lifetime must be positive and at most 300 seconds.
        Long ttl = redis.getExpire("rec:pool:" + viewer + ":1:250");
        assertTrue(ttl != null && ttl > 0 && ttl <= 300, "ttl " + ttl);

        // late is created after the pool was cached, so it stays absent. The new dislike of a, by
        // contrast, must still take effect on the cached pool at once.
        int late = user(2, 40, tag, "c" + tag, "c" + tag, null);
        get("/api/recommend/feedback?userId=" + viewer + "&targetUserId=" + a + "&type=dislike");
        List<Integer> again = recommend(viewer, 1);
        assertFalse(again.contains(late) || again.contains(a));
        assertTrue(again.contains(b));
    }

    @Test
    void feedbackKeepsLikeOrDislikeAndRelationReportsIt() throws Exception {
        // No user rows are seeded for these random ids; the state under test is read from Redis
        // sets, with t being u minus 1.
        int u = ThreadLocalRandom.current().nextInt(1_000_000_000, 2_000_000_000);
        int t = u - 1;
        String rel = "/api/recommend/relation?userId=" + u + "&targetUserId=" + t;
        assertEquals("none", get(rel).at("/data/status").asText());

        // Only this feedback call uses POST and the others use GET, so the endpoint must accept
        // both.
        JsonNode liked = json.readTree(rest.postForObject("/api/recommend/feedback?userId=" + u + "&targetUserId=" + t + "&type=like", null, String.class));
        assertEquals("ok", liked.get("data").asText());
        assertTrue(redis.opsForSet().isMember("rec:like:user:" + u, String.valueOf(t)));
        assertEquals("like", get(rel).at("/data/status").asText());
        assertFalse(get(rel).at("/data/mutualLike").asBoolean());

        get("/api/recommend/feedback?userId=" + t + "&targetUserId=" + u + "&type=LIKE");
        assertTrue(get(rel).at("/data/mutualLike").asBoolean());

        get("/api/recommend/feedback?userId=" + u + "&targetUserId=" + t + "&type=dislike");
        assertFalse(redis.opsForSet().isMember("rec:like:user:" + u, String.valueOf(t)));
        assertTrue(redis.opsForSet().isMember("rec:dislike:user:" + u, String.valueOf(t)));
        assertEquals("dislike", get(rel).at("/data/status").asText());
        assertFalse(get(rel).at("/data/mutualLike").asBoolean());

        // An unknown type is refused with code 400 in the JSON body.
        assertEquals(400, get("/api/recommend/feedback?userId=" + u + "&targetUserId=" + t + "&type=love").get("code").asInt());
        // shownUserIds is a comma-separated list, and an id with no user row, such as 7, is still
        // accepted.
        assertEquals("ok", get("/api/recommend/exposure?userId=" + u + "&shownUserIds=" + t + ",7").get("data").asText());
    }

    @Test
    void searchFiltersByAgeHobbyAndAreaLeavingOutDisliked() throws Exception {
        // The searcher's hobby is unique to it. disliked, at age 36 in area 11, would match every
        // filter if the dislike were ignored.
        int searcher = user(1, 33, "z" + tag, "q" + tag, "q" + tag, null);
        int hit = user(2, 35, tag, "a" + tag, "a" + tag, 11);
        int otherArea = user(2, 35, tag, "b" + tag, "b" + tag, 12);
        int tooYoung = user(2, 25, tag, "c" + tag, "c" + tag, 11);
        int tooOld = user(2, 45, tag, "d" + tag, "d" + tag, 11);
        int atMax = user(2, 40, tag, "g" + tag, "g" + tag, 13);
        int otherHobby = user(2, 35, "w" + tag, "e" + tag, "e" + tag, 11);
        int disliked = user(2, 36, tag, "f" + tag, "f" + tag, 11);
        get("/api/recommend/feedback?userId=" + searcher + "&targetUserId=" + disliked + "&type=dislike");

        // The age bounds are inclusive: atMax at exactly 40 is returned while ages 25 and 45 are
        // not. A hobby match needs only one of the listed tags, and the second tag matches no one.
        Map<String, Object> q = Map.of("userId", searcher, "ageMin", 30, "ageMax", 40,
                "hobbyTags", List.of(tag, "none" + tag), "cityId", city);
        // Compared as an exact list, so both the missing users and any change to the result order
        // fail here.
        assertEquals(List.of(otherArea, hit, atMax), search(q));
        Map<String, Object> inArea = new java.util.HashMap<>(q);
        inArea.put("areaId", 11);
        // Adding areaId 11 keeps only hit, since the other matching users sit in areas 12 and 13
        // and disliked is left out.
        assertEquals(List.of(hit), search(inArea));
        // With only a city given, no age or hobby filter applies, yet the searcher does not appear
        // in its own results.
        assertFalse(search(Map.of("userId", searcher, "cityId", city)).contains(searcher));
        assertTrue(search(Map.of("userId", searcher, "cityId", city)).containsAll(List.of(tooYoung, tooOld, otherHobby)));

        // Without userId the endpoint answers with code 500 in the body.
        JsonNode noUser = json.readTree(rest.postForObject("/api/recommend/search", Map.of("ageMin", 20), String.class));
        assertEquals(500, noUser.get("code").asInt());
    }

    private List<Integer> search(Map<String, Object> q) throws Exception {
        // Posts the map as a JSON body and returns the userIds in response order.
        return ids(json.readTree(rest.postForObject("/api/recommend/search", q, String.class)), "userId");
    }

    @Test
    void areaListsProvincesCitiesOfProvinceAndAreasOfCity() throws Exception {
        jdbc.update("INSERT INTO province (name) VALUES (?)", "省" + tag);
        // Looked up by the tagged name, since the insert does not return the new id.
        int province = jdbc.queryForObject("SELECT id FROM province WHERE name = ?", Integer.class, "省" + tag);
        for (String name : List.of("市1" + tag, "市2" + tag)) {
            jdbc.update("INSERT INTO city (name, province_id) VALUES (?, ?)", name, province);
        }
        // Ordered by id, so index 0 is the first city inserted and index 1 is the second, which
        // receives the area.
        List<Integer> cities = jdbc.queryForList("SELECT id FROM city WHERE province_id = ? ORDER BY id", Integer.class, province);
        jdbc.update("INSERT INTO area (name, city_id) VALUES (?, ?)", "区" + tag, cities.get(1));
        int area = jdbc.queryForObject("SELECT id FROM area WHERE name = ?", Integer.class, "区" + tag);

        assertTrue(ids(get("/api/recommend/area/provinces"), "id").contains(province));
        // Without provinceId every city is listed, including both new ones.
        assertTrue(ids(get("/api/recommend/area/cities"), "id").containsAll(cities));
        JsonNode ofProvince = get("/api/recommend/area/cities?provinceId=" + province);
        // With provinceId, exactly these two cities come back in id order.
        assertEquals(cities, ids(ofProvince, "id"));
        assertEquals("市1" + tag, ofProvince.at("/data/0/name").asText());
        assertEquals(List.of(area), ids(get("/api/recommend/area/areas?cityId=" + cities.get(1)), "id"));
        // A city with no areas yields an empty data array rather than an error.
        assertEquals(List.of(), ids(get("/api/recommend/area/areas?cityId=" + cities.get(0)), "id"));
    }
}
