package com.cydenia.controller;

import com.cydenia.util.JwtUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 系统消息：/api/message/system/ 端到端
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class SystemMessageControllerTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private JwtUtil jwtUtil;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * A random id per test instance, so each test sees only its own messages.
     */
    private final int userId = ThreadLocalRandom.current().nextInt(1_000_000_000, 2_000_000_000);

    @Test
    void messagesAreListedCountedAndRead() throws Exception {
        // Nanos are dropped so stored times keep their exact value. Each message is one second
        // newer than the last, which makes 标题3 the newest.
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (int i = 1; i <= 3; i++) {
            jdbc.update("INSERT INTO system_message (user_id, type, title, content, is_read, created_at) VALUES (?, 'ban', ?, 'c', 0, ?)",
                    userId, "标题" + i, now.plusSeconds(i));
        }
        // The last insert has the highest id, so this is 标题3.
        long newest = jdbc.queryForObject("SELECT MAX(id) FROM system_message WHERE user_id = ?", Long.class, userId);

        // Listed newest first. total counts all three, while the page holds only two.
        JsonNode page = get("/api/message/system/list?pageSize=2&userId=" + userId).get("data");
        assertEquals(3, page.get("total").asInt());
        assertEquals(2, page.get("list").size());
        assertEquals("标题3", page.get("list").get(0).get("title").asText());
        assertEquals(3, unread());

        assertEquals("标题3", get("/api/message/system/detail/" + newest).get("data").get("title").asText());

        send(HttpMethod.POST, "/api/message/system/read/" + newest, userId);
        assertEquals(2, unread());
        assertEquals(1, get("/api/message/system/detail/" + newest).get("data").get("isRead").asInt());

        send(HttpMethod.POST, "/api/message/system/read-all?userId=" + userId, userId);
        assertEquals(0, unread());
    }

    @Test
    void unknownMessagesAndMissingUsersAnswerTheirErrors() throws Exception {
        // An id 100000 past the current maximum belongs to no message.
        long unknown = jdbc.queryForObject("SELECT COALESCE(MAX(id), 0) + 100000 FROM system_message", Long.class);
        assertEquals("消息不存在", get("/api/message/system/detail/" + unknown).get("msg").asText());
        // A userId of 0 counts as missing.
        assertEquals("userId 不能为空", get("/api/message/system/list?userId=0").get("msg").asText());
    }

    @Test
    void otherUsersCannotReadOrMarkTheMessages() throws Exception {
        jdbc.update("INSERT INTO system_message (user_id, type, title, content, is_read) VALUES (?, 'ban', 't', 'c', 0)", userId);
        long id = jdbc.queryForObject("SELECT MAX(id) FROM system_message WHERE user_id = ?", Long.class, userId);
        // A token for another user gets 401 on every endpoint, and the unread count stays at 1.
        int other = userId + 1;
        assertEquals(401, send(HttpMethod.GET, "/api/message/system/detail/" + id, other).get("code").asInt());
        assertEquals(401, send(HttpMethod.POST, "/api/message/system/read/" + id, other).get("code").asInt());
        assertEquals(401, send(HttpMethod.GET, "/api/message/system/list?userId=" + userId, other).get("code").asInt());
        assertEquals(401, send(HttpMethod.GET, "/api/message/system/unread-count?userId=" + userId, other).get("code").asInt());
        assertEquals(401, send(HttpMethod.POST, "/api/message/system/read-all?userId=" + userId, other).get("code").asInt());
        assertEquals(1, unread());
    }

    private int unread() throws Exception {
        return get("/api/message/system/unread-count?userId=" + userId).get("data").asInt();
    }

    private JsonNode get(String url) throws Exception {
        return send(HttpMethod.GET, url, userId);
    }

    private JsonNode send(HttpMethod method, String url, int asUser) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // The token's userId claim is the identity the endpoints compare with the message owner or
        // the userId parameter.
        headers.setBearerAuth(jwtUtil.generateToken(Map.of("userId", asUser)));
        return json.readTree(rest.exchange(url, method, new HttpEntity<>(headers), String.class).getBody());
    }
}
