/*
 * Checks the IM endpoints: issuing UserSig tokens and importing accounts into the IM stub at
 * tim.host. A UserSig reply is unpacked here, and its signature is recomputed with the TLSSigAPIv2
 * library from the same sdkappid and secret. The import tests then read the stub's account list
 * through accounts() to confirm what the endpoints forwarded. The userSig helper attaches a JWT
 * made by JwtUtil for a chosen user, which is how the tests reach the check that a signature goes
 * only to its own user.
 */
package com.cydenia.controller;

import com.cydenia.util.JwtUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencentyun.TLSSigAPIv2;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.zip.InflaterInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 腾讯云 IM 接口：UserSig 用同样的 sdkappid 与密钥验证；账号导入到 9100 上的 IM 替身（GET /v4/accounts 列出）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class TIMControllerTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private JwtUtil jwtUtil;

    @Value("${tim.sdkappid}")
    private long sdkAppId;

    @Value("${tim.secret}")
    private String secret;

    @Value("${tim.host}")
    private String timHost;

    @Test
    void userSigVerifiesWithSameAppIdAndKey() throws Exception {
        JsonNode body = userSig(4242, 4242);
        assertEquals(200, body.get("code").asInt());
        String userSig = body.get("data").get("userSig").asText();

        // UserSig = Base64URL(zlib(JSON))，TLS.sig 是用密钥对各字段做的 HMAC-SHA256
        byte[] compressed = Base64.getDecoder().decode(userSig.replace('*', '+').replace('-', '/').replace('_', '='));
        JsonNode sig = JSON.readTree(new InflaterInputStream(new ByteArrayInputStream(compressed)).readAllBytes());
        assertEquals("4242", sig.get("TLS.identifier").asText());
        assertEquals(sdkAppId, sig.get("TLS.sdkappid").asLong());
        // TLS.expire is the lifetime in seconds: 7 days is 604800.
        assertEquals(7 * 24 * 3600, sig.get("TLS.expire").asLong());
        // Calls the library's hmacsha256 by reflection with the identifier, time and expire read
        // from the token and no user buffer. A matching result shows the endpoint signed with this
        // key and app id.
        String expected = ReflectionTestUtils.invokeMethod(new TLSSigAPIv2(sdkAppId, secret), "hmacsha256",
                "4242", sig.get("TLS.time").asLong(), sig.get("TLS.expire").asLong(), null);
        assertEquals(expected, sig.get("TLS.sig").asText());

        // 只发给本人：别人的 token 或未登录都拒绝
        assertEquals(401, userSig(4242, 4243).get("code").asInt());
        assertEquals(401, get("/api/im/getUserSig?userId=4242").get("code").asInt());
    }

    @Test
    void importUserReachesImAndMissingUserIdIsRefused() throws Exception {
        String userId = "chat-" + UUID.randomUUID();
        // The random UUID in the id keeps this account distinct from any the stub already holds.
        JsonNode body = JSON.readTree(restTemplate.postForObject("/api/im/importUser",
                Map.of("userId", userId, "nickname", "小明", "faceUrl", "http://a/f.png"), String.class));
        assertEquals(200, body.get("code").asInt());
        assertEquals("OK", body.get("data").get("ActionStatus").asText());
        // Looked up on the stub itself, so these asserts check what the endpoint actually
        // forwarded.
        JsonNode account = accounts().get(userId);
        assertEquals("小明", account.get("Nick").asText());
        assertEquals("http://a/f.png", account.get("FaceUrl").asText());

        JsonNode refused = JSON.readTree(restTemplate.postForObject("/api/im/importUser", Map.of("nickname", "无名"), String.class));
        assertEquals(400, refused.get("code").asInt());
        assertEquals("userId 不能为空", refused.get("message").asText());
    }

    @Test
    void batchImportsCountSuccesses() throws Exception {
        String a = "chat-" + UUID.randomUUID(), b = "chat-" + UUID.randomUUID();
        // The double comma yields an empty id between a and b, so total counts 3 entries and the
        // empty one is the single failure.
        JsonNode data = JSON.readTree(restTemplate.postForObject("/api/im/importUsers?userIds=" + a + ",," + b, null, String.class)).get("data");
        assertEquals(3, data.get("total").asInt());
        assertEquals(2, data.get("success").asInt());
        assertEquals(1, data.get("fail").asInt());
        Map<String, JsonNode> accounts = accounts();
        assertTrue(accounts.containsKey(a) && accounts.containsKey(b));

        JsonNode common = get("/api/im/importCommonUsers").get("data");
        // The common import covers the accounts named 1 to 20, which are checked one by one below.
        assertEquals(20, common.get("success").asInt());
        assertEquals(0, common.get("fail").asInt());
        Set<String> imported = accounts().keySet();
        IntStream.rangeClosed(1, 20).forEach(i -> assertTrue(imported.contains(String.valueOf(i))));
    }

    private JsonNode get(String url) throws Exception {
        return JSON.readTree(restTemplate.getForObject(url, String.class));
    }

    private JsonNode userSig(long userId, long asUser) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // The token carries asUser as its userId, so passing a userId different from asUser tests
        // the refusal for other users.
        headers.setBearerAuth(jwtUtil.generateToken(Map.of("userId", asUser)));
        return JSON.readTree(restTemplate.exchange("/api/im/getUserSig?userId=" + userId, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
    }

    private Map<String, JsonNode> accounts() throws Exception {
        Map<String, JsonNode> byId = new HashMap<>();
        // A new TestRestTemplate with no root URI is used because timHost is an absolute address
        // of the stub, not of the app under test. Accounts are keyed by UserID.
        for (JsonNode account : JSON.readTree(new TestRestTemplate().getForObject(timHost + "/v4/accounts", String.class)).get("accounts")) {
            byId.put(account.get("UserID").asText(), account);
        }
        return byId;
    }
}
