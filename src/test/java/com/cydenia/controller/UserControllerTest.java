/*
 * Tests the phone-and-password login, the SMS-code password reset and the test endpoint by sending
 * requests through MockMvc to the running application and checking both the JSON body and the rows
 * left in the database. Users are seeded straight into `users` with JdbcTemplate, under a fresh
 * random phone number per test. The login test expects a plain stored password to be rewritten as
 * a BCrypt hash on the first successful login. It also verifies the returned token with the key
 * built from `jwt.secret`. The reset test fetches the verification code from a separate SMS stub
 * service over HTTP.
 */
package com.cydenia.controller;

import com.jayway.jsonpath.JsonPath;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * UserController：手机号密码登录、重置密码、测试接口
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class UserControllerTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbc;
    @Value("${jwt.secret}")
    private String jwtSecret;

    /**
     * Builds an 11-character number: "197" plus eight zero-padded digits. For example, nextInt
     * returning 42 gives "19700000042".
     */
    private static String randomPhone() {
        return "197" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
    }

    /**
     * Stores the password exactly as given, so callers choose between plain text and a hash. The
     * nickname suffix is `phone.substring(7)`, which is the last four digits of an 11-digit number
     * ("19700000042" gives "0042"). The id is read back by phone, so queryForObject throws if that
     * phone occurs in more than one row.
     */
    private int insertUser(String phone, String password, int status) {
        jdbc.update("INSERT INTO users (phone, password, nickname, status) VALUES (?, ?, ?, ?)",
                phone, password, "密码用户" + phone.substring(7), status);
        return jdbc.queryForObject("SELECT user_id FROM users WHERE phone = ?", Integer.class, phone);
    }

    /**
     * A null password leaves the field out of the JSON entirely; the missing-field case relies on
     * this. Values are pasted in without escaping, so they must not contain quotes or backslashes.
     */
    private ResultActions login(String phone, String password) throws Exception {
        String body = password == null ? "{\"phone\":\"" + phone + "\"}"
                : "{\"phone\":\"" + phone + "\",\"password\":\"" + password + "\"}";
        return mockMvc.perform(post("/api/login/password").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void passwordLoginAnswersTokenAndRestoresPlainPasswordAsBcrypt() throws Exception {
        String phone = randomPhone();
        int id = insertUser(phone, "plain-pw-1", 1);

        String json = login(phone, "plain-pw-1")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.user.userId").value(id))
                .andExpect(jsonPath("$.data.user.phone").value(phone))
                .andExpect(jsonPath("$.data.user.password").doesNotExist())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);

        // Parsing throws if the token was not signed with an HMAC key from the same `jwt.secret`
        // bytes. That makes this a check of the signature as well as of the claims.
        Claims claims = Jwts.parserBuilder()
                .setSigningKey(Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8))).build()
                .parseClaimsJws(JsonPath.read(json, "$.data.token")).getBody();
        assertThat(claims.get("userId", Integer.class)).isEqualTo(id);
        assertThat(claims.get("phone", String.class)).isEqualTo(phone);

        // The stored value no longer equals the plain text but BCrypt-matches it, which proves the
        // login rewrote it. A successful login must also set `last_login_at`.
        Map<String, Object> row = jdbc.queryForMap("SELECT password, last_login_at FROM users WHERE user_id = ?", id);
        assertThat(new BCryptPasswordEncoder().matches("plain-pw-1", (String) row.get("password"))).isTrue();
        assertThat(row.get("last_login_at")).isNotNull();

        // 已加密的密码走 BCrypt 校验
        login(phone, "plain-pw-1").andExpect(jsonPath("$.code").value(200));
        // A wrong password gets the same message as an unknown phone (checked in the next test),
        // so the response does not reveal whether the account exists.
        login(phone, "wrong-pw").andExpect(jsonPath("$.code").value(401))
                .andExpect(jsonPath("$.msg").value("账号或密码错误"));
    }

    @Test
    void passwordLoginRefusesMissingFieldsUnknownPhoneAndDisabledUser() throws Exception {
        String phone = randomPhone();
        // A missing password is reported as code 400 in the JSON body, not as an HTTP status.
        login(phone, null).andExpect(jsonPath("$.code").value(400));

        // The phone has not been inserted yet, so this is the unknown-account case.
        login(phone, "any").andExpect(jsonPath("$.code").value(401))
                .andExpect(jsonPath("$.msg").value("账号或密码错误"));

        // Status 0 marks a disabled user; the correct password must still be refused.
        insertUser(phone, "plain-pw-2", 0);
        login(phone, "plain-pw-2").andExpect(jsonPath("$.code").value(401));
        // The password is still plain text after the refused login, so a disabled account's
        // password is not rehashed.
        String stored = jdbc.queryForObject("SELECT password FROM users WHERE phone = ?", String.class, phone);
        assertThat(stored).isEqualTo("plain-pw-2");
    }

    @Test
    void resetPasswordIsAcceptedByTheNextLogin() throws Exception {
        String phone = randomPhone();
        // Here the old password is stored already hashed, so the login path that compares against
        // a hash is used from the start.
        int id = insertUser(phone, new BCryptPasswordEncoder().encode("old-pw"), 1);
        mockMvc.perform(post("/api/login/send-code").contentType(MediaType.APPLICATION_JSON).content("{\"phone\":\"" + phone + "\"}"))
                .andExpect(jsonPath("$.code").value(200));
        // Reads the code that the stub service last recorded for this mobile number after
        // send-code.
        String code = (String) new TestRestTemplate().getForObject("http://127.0.0.1:9100/sms/last?mobile=" + phone, Map.class).get("code");

        // Without the `code` parameter the request fails binding, so the HTTP status is 400
        // instead of a code in the body.
        mockMvc.perform(post("/api/login/reset-password").param("phone", phone).param("newPassword", "new-pw"))
                .andExpect(status().isBadRequest());
        // Appending "0" makes a value that differs from the real code. A wrong code gives 401, and
        // the following login shows the old password is untouched.
        mockMvc.perform(post("/api/login/reset-password").param("phone", phone).param("newPassword", "new-pw").param("code", code + "0"))
                .andExpect(jsonPath("$.code").value(401));
        login(phone, "old-pw").andExpect(jsonPath("$.code").value(200));

        mockMvc.perform(post("/api/login/reset-password").param("phone", phone).param("newPassword", "new-pw").param("code", code))
                .andExpect(jsonPath("$.code").value(200));
        // The new password must be stored as a hash with the "$2a$" prefix that
        // BCryptPasswordEncoder produces.
        assertThat(jdbc.queryForObject("SELECT password FROM users WHERE user_id = ?", String.class, id)).startsWith("$2a$");
        login(phone, "new-pw").andExpect(jsonPath("$.code").value(200));
        login(phone, "old-pw").andExpect(jsonPath("$.code").value(401));

        // The code belongs to another phone; the expected result is the user-not-found message
        // with code 500.
        mockMvc.perform(post("/api/login/reset-password").param("phone", randomPhone()).param("newPassword", "x").param("code", code))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("用户不存在"));
    }

    @Test
    void testEndpointReportsUserOne() throws Exception {
        // Whether user 1 exists depends on the shared database, so the test accepts either
        // outcome. It expects 500 when the row is missing and a multi-line message naming ID 1 and
        // its phone otherwise.
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT nickname, phone FROM users WHERE user_id = 1");
        ResultActions result = mockMvc.perform(post("/api/login/test"));
        if (rows.isEmpty()) {
            result.andExpect(jsonPath("$.code").value(500))
                    .andExpect(jsonPath("$.msg").value("未找到测试用户(ID=1)"));
        } else {
            result.andExpect(jsonPath("$.code").value(200))
                    .andExpect(jsonPath("$.msg").value(containsString("- ID: 1\n")))
                    .andExpect(jsonPath("$.msg").value(containsString("- 手机: " + rows.get(0).get("phone"))));
        }
    }
}
