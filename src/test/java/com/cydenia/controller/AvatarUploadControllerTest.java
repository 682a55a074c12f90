/*
 * Posts real multipart requests to the avatar upload endpoint with a bearer token made by JwtUtil.
 * It then checks that three places agree: the file under avatar.upload.path, the users.avatar_url
 * column, and the bytes served back at the URL's path. Other cases cover refused files, a token
 * for another user and the URL lookup; each test inserts its own user with a random phone.
 */
package com.cydenia.controller;

import com.cydenia.util.JwtUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * AvatarUploadController：头像保存到 avatar.upload.path，地址写入 users.avatar_url，并由 /avatars/** 提供
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class AvatarUploadControllerTest {

    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private JwtUtil jwtUtil;
    @Value("${avatar.upload.path}")
    private String uploadPath;
    @Value("${avatar.url.prefix}")
    private String urlPrefix;

    /**
     * update does not return the generated key, so the id is read back afterwards. MAX picks the
     * newest row should a random phone repeat.
     */
    private int insertUser(String avatarUrl) {
        String phone = "196" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
        jdbc.update("INSERT INTO users (phone, nickname, avatar_url, status) VALUES (?, '头像用户', ?, 1)", phone, avatarUrl);
        return jdbc.queryForObject("SELECT MAX(user_id) FROM users WHERE phone = ?", Integer.class, phone);
    }

    private String storedUrl(int userId) {
        return jdbc.queryForObject("SELECT avatar_url FROM users WHERE user_id = ?", String.class, userId);
    }

    /**
     * asUser goes into the token and userId into the form, so a test can make them differ. The
     * anonymous resource supplies a filename, without which the part would not be sent as a file.
     */
    private JsonNode upload(int asUser, int userId, String fileName, String contentType, byte[] bytes) throws Exception {
        HttpHeaders partHeaders = new HttpHeaders();
        partHeaders.setContentType(MediaType.parseMediaType(contentType));
        ByteArrayResource resource = new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return fileName;
            }
        };
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new HttpEntity<>(resource, partHeaders));
        form.add("userId", String.valueOf(userId));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The token carries userId as an Integer, which JwtUtil.getUserId reads back through
        // toString.
        headers.set("Authorization", "Bearer " + jwtUtil.generateToken(Map.of("userId", asUser)));
        String body = restTemplate.postForObject("/api/avatar/upload", new HttpEntity<>(form, headers), String.class);
        return new ObjectMapper().readTree(body);
    }

    @Test
    void uploadSavesTheImageStoresItsUrlAndServesTheSameBytes() throws Exception {
        int userId = insertUser(null);
        // Random text rather than image data: the upload is accepted on its declared type and
        // name, and the bytes are unique per run.
        byte[] image = UUID.randomUUID().toString().getBytes();

        JsonNode answer = upload(userId, userId, "me.png", "image/png", image);
        assertThat(answer.get("code").asInt()).isEqualTo(200);
        String url = answer.get("data").asText();
        // Names take the form avatar_<userId>_<suffix>.png under the configured URL prefix.
        assertThat(url).startsWith(urlPrefix + "avatar_" + userId + "_").endsWith(".png");
        assertThat(storedUrl(userId)).isEqualTo(url);

        String fileName = url.substring(urlPrefix.length());
        // The part after the prefix is the file name inside the upload directory, and the file
        // holds the bytes unchanged.
        assertThat(Files.readAllBytes(Paths.get(uploadPath, fileName))).isEqualTo(image);
        assertThat(restTemplate.getForObject(URI.create(url).getPath(), byte[].class)).isEqualTo(image);
    }

    @Test
    void uploadRefusesNonImagesAndImagesOverFiveMegabytes() throws Exception {
        int userId = insertUser("http://old/avatar.png");

        assertThat(upload(userId, userId, "note.txt", "text/plain", "hello".getBytes()).get("msg").asText())
                .isEqualTo("只能上传图片文件");
        // 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte over the limit.
        assertThat(upload(userId, userId, "big.png", "image/png", new byte[5 * 1024 * 1024 + 1]).get("msg").asText())
                .isEqualTo("图片大小不能超过5MB");
        // A part declared as image/png but named .html is still refused, so the name is checked as
        // well as the type.
        assertThat(upload(userId, userId, "page.html", "image/png", "<p>hi</p>".getBytes()).get("msg").asText())
                .isEqualTo("只能上传图片文件");
        // A token for a different, newly inserted user gets 401 when uploading for this userId.
        assertThat(upload(insertUser(null), userId, "me.png", "image/png", "x".getBytes()).get("code").asInt()).isEqualTo(401);
        // None of the four refused calls changed the stored URL.
        assertThat(storedUrl(userId)).isEqualTo("http://old/avatar.png");
    }

    @Test
    void urlAnswersTheStoredAvatarUrl() throws Exception {
        String url = urlPrefix + "avatar_" + UUID.randomUUID() + ".jpg";
        int userId = insertUser(url);
        // The lookup answers the stored value unchanged.
        JsonNode answer = new ObjectMapper().readTree(restTemplate.getForObject("/api/avatar/url?userId=" + userId, String.class));
        assertThat(answer.get("code").asInt()).isEqualTo(200);
        assertThat(answer.get("data").asText()).isEqualTo(url);
    }
}
