package com.cydenia.controller;

import com.cydenia.service.SmsService;
import com.jayway.jsonpath.JsonPath;
import io.minio.GetObjectArgs;
import io.minio.MinioClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * AuthCodeController：短信验证码、验证码登录、微信登录与微信手机号（走短信/微信/S3 替身）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class AuthCodeControllerTest {

    /**
     * Sent as a data:image/png URL in the WeChat login test. The object later read from MinIO must
     * equal these bytes once decoded.
     */
    private static final String PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private MinioClient minioClient;

    /**
     * For example, random("196", 8) draws a number below 10^8, say 4213, pads it to "00004213" and
     * returns "19600004213". random("", 8) returns the bare digits.
     */
    private static String random(String prefix, int digits) {
        long bound = (long) Math.pow(10, digits);
        return prefix + String.format("%0" + digits + "d", ThreadLocalRandom.current().nextLong(bound));
    }

    /**
     * Bodies are built by string concatenation, so values placed in them must not contain quotes
     * or backslashes.
     */
    private ResultActions postJson(String url, String body) throws Exception {
        return mockMvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private ResultActions smsLogin(String phone, String code) throws Exception {
        return postJson("/api/login/sms-login", "{\"phone\":\"" + phone + "\",\"code\":\"" + code + "\"}");
    }

    @Test
    void sendCodeTextsSixDigitsThroughGatewayAndKeepsThemFiveMinutes() throws Exception {
        String phone = random("196", 8);
        postJson("/api/login/send-code", "{\"phone\":\"" + phone + "\"}").andExpect(jsonPath("$.code").value(200));

        // The gateway reports the last message sent to a mobile as a JSON map whose "code" entry
        // holds the texted digits.
        Map<?, ?> sms = rest.getForObject("http://127.0.0.1:9100/sms/last?mobile=" + phone, Map.class);
        String code = (String) sms.get("code");
        assertThat(code).matches("\\d{6}");
        assertThat(redis.opsForValue().get("login:sms:" + phone)).isEqualTo(code);
        // getExpire answers in seconds. The range allows for the few seconds that pass after the
        // code is stored.
        assertThat(redis.getExpire("login:sms:" + phone)).isBetween(290L, 300L);
        // Removes the key so the code cannot be used after this test.
        redis.delete("login:sms:" + phone);
    }

    @Test
    void smsLoginUsesCodeOnceAndCreatesUserOnFirstLogin() throws Exception {
        String phone = random("196", 8);
        String key = "login:sms:" + phone;
        // Seeds the code directly so the test knows it without going through the gateway.
        redis.opsForValue().set(key, "482913", Duration.ofMinutes(5));

        // 错误验证码与开发用的 000000 都不通过（已配置 appcode），验证码保留
        smsLogin(phone, "111111").andExpect(jsonPath("$.code").value(401));
        smsLogin(phone, "000000").andExpect(jsonPath("$.code").value(401));
        // Rejected attempts leave the stored code in place, so the correct code still works
        // afterwards.
        assertThat(redis.opsForValue().get(key)).isEqualTo("482913");

        String json = smsLogin(phone, "482913")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.token").isNotEmpty())
                .andExpect(jsonPath("$.data.user.phone").value(phone))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // JsonPath returns the number as an Integer; it serves as the key for the SQL checks and
        // id comparisons below.
        int id = JsonPath.read(json, "$.data.user.userId");
        // A successful login deletes the key, which makes each code single-use.
        assertThat(redis.hasKey(key)).isFalse();
        Map<String, Object> row = jdbc.queryForMap(
                "SELECT source_channel, status, nickname FROM users WHERE user_id = ?", id);
        assertThat(row.get("source_channel")).isEqualTo("sms");
        assertThat(((Number) row.get("status")).intValue()).isEqualTo(1);
        // The default nickname is 用户 plus the last four digits. In an 11-digit phone, substring(7)
        // keeps indexes 7 to 10, so 19600004213 gives 用户4213.
        assertThat(row.get("nickname")).isEqualTo("用户" + phone.substring(7));

        // The same code fails now because its key is gone.
        smsLogin(phone, "482913").andExpect(jsonPath("$.code").value(401));

        // 再次登录找到同一用户并记录登录时间
        redis.opsForValue().set(key, "551177", Duration.ofMinutes(5));
        smsLogin(phone, "551177").andExpect(jsonPath("$.data.user.userId").value(id));
        // One row for the phone shows the second login found the existing user instead of
        // inserting another.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM users WHERE phone = ?", Integer.class, phone)).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT last_login_at FROM users WHERE user_id = ?", Object.class, id)).isNotNull();
    }

    /**
     * The SmsService bean is shared by every test in the cached context. Its appcode field is
     * therefore swapped through reflection and restored in finally, even when the request or an
     * assertion fails.
     */
    @Test
    void fixedCodeFailsWithoutAppcodeForPhoneThatGotNoCode(@Autowired SmsService sms) throws Exception {
        // 程序配置了 appcode；本例临时按未配置 appcode 的默认设置运行
        Object appcode = ReflectionTestUtils.getField(sms, "appcode");
        ReflectionTestUtils.setField(sms, "appcode", "");
        try {
            // A fresh phone has no stored code, so 000000 must still fail without appcode.
            smsLogin(random("196", 8), "000000").andExpect(jsonPath("$.code").value(401));
        } finally {
            ReflectionTestUtils.setField(sms, "appcode", appcode);
        }
    }

    /**
     * Covers a first WeChat login that creates a user with a phone and an uploaded avatar. It then
     * logs in again with the same code, which finds the user by openid, updates the nickname and
     * keeps the avatar when the new one has a refused type.
     */
    @Test
    void wechatLoginCreatesUserWithUploadedAvatarAndPhoneThenFindsItByOpenid() throws Exception {
        // 程序自己的建桶接口（MinioTestController）
        mockMvc.perform(post("/admin/test/minio/ensure-bucket")).andExpect(jsonPath("$.code").value(200));

        String code = random("wx", 12);
        String phoneCode = random("pc", 12);
        // Asks first for the number behind phoneCode, so the login using the same phoneCode can be
        // checked to store that number.
        String phone = JsonPath.read(postJson("/api/login/wechat/phone", "{\"code\":\"" + phoneCode + "\"}")
                .andReturn().getResponse().getContentAsString(), "$.data.phone");
        String body = "{\"code\":\"" + code + "\",\"nickname\":\"微信测试\",\"avatarUrl\":\"data:image/png;base64,"
                + PNG_BASE64 + "\",\"phoneCode\":\"" + phoneCode + "\"}";
        String json = postJson("/api/login/wechat/login", body)
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.token").isNotEmpty())
                .andExpect(jsonPath("$.data.user.password").doesNotExist())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        int id = JsonPath.read(json, "$.data.user.userId");

        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM users WHERE user_id = ?", id);
        // The configured WeChat service answers openid and unionid as "openid_" and "unionid_"
        // plus the login code, which makes the row predictable per random code.
        assertThat(row.get("wechat_openid")).isEqualTo("openid_" + code);
        assertThat(row.get("wechat_unionid")).isEqualTo("unionid_" + code);
        assertThat(row.get("source_channel")).isEqualTo("wechat");
        assertThat(row.get("phone")).isEqualTo(phone);
        // 未设置密码的微信用户不能用固定的默认密码登录
        postJson("/api/login/password", "{\"phone\":\"" + phone + "\",\"password\":\"123456\"}").andExpect(jsonPath("$.code").value(401));
        assertThat(row.get("nickname")).isEqualTo("微信测试");
        String avatarUrl = (String) row.get("avatar_url");
        String prefix = "http://127.0.0.1:9000/cydenia/";
        // The user id in the file name is 0 because the avatar is stored before the user row
        // exists; the .png extension comes from the data-URL type.
        assertThat(avatarUrl).startsWith(prefix + "avatars/avatar_0_").endsWith(".png");
        // The object key is the URL minus endpoint and bucket, e.g. avatars/avatar_0_<millis>.png.
        // try-with-resources closes the MinIO stream.
        try (InputStream in = minioClient.getObject(GetObjectArgs.builder()
                .bucket("cydenia").object(avatarUrl.substring(prefix.length())).build())) {
            assertThat(in.readAllBytes()).isEqualTo(Base64.getDecoder().decode(PNG_BASE64));
        }

        // 非允许类型（svg）的头像不上传，保留原头像
        postJson("/api/login/wechat/login", "{\"code\":\"" + code + "\",\"nickname\":\"新昵称\",\"avatarUrl\":\"data:image/svg+xml;base64,"
                + PNG_BASE64 + "\"}")
                .andExpect(jsonPath("$.data.user.userId").value(id))
                .andExpect(jsonPath("$.data.user.nickname").value("新昵称"))
                .andExpect(jsonPath("$.data.user.avatarUrl").value(avatarUrl));
        // A single row for the openid shows the second login reused the user rather than creating
        // one.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM users WHERE wechat_openid = ?", Integer.class,
                "openid_" + code)).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT last_login_at FROM users WHERE user_id = ?", Object.class, id)).isNotNull();
    }

    /**
     * A login code starting with "invalid-" expects 502 with the message "invalid code". A normal
     * phone code expects a number of 138 plus eight digits, and "invalid-phone" expects 502. The
     * iv/encryptedData/sessionKey form expects 501, and an empty body expects 400.
     */
    @Test
    void wechatErrorsAnswer502AndPhoneDecryptAnswers501() throws Exception {
        postJson("/api/login/wechat/login", "{\"code\":\"invalid-" + random("", 8) + "\"}")
                .andExpect(jsonPath("$.code").value(502))
                .andExpect(jsonPath("$.msg").value("invalid code"));

        postJson("/api/login/wechat/phone", "{\"code\":\"" + random("pc", 12) + "\"}")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.phone").value(org.hamcrest.Matchers.matchesPattern("138\\d{8}")));
        postJson("/api/login/wechat/phone", "{\"code\":\"invalid-phone\"}")
                .andExpect(jsonPath("$.code").value(502));
        postJson("/api/login/wechat/phone", "{\"iv\":\"aXY=\",\"encryptedData\":\"ZGF0YQ==\",\"sessionKey\":\"a2V5\"}")
                .andExpect(jsonPath("$.code").value(501));
        postJson("/api/login/wechat/phone", "{}").andExpect(jsonPath("$.code").value(400));
    }
}
