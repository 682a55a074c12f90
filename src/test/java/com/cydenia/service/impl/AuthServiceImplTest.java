/*
 * Checks admin login and Redis-backed tokens in AuthService, with admins inserted straight into
 * admin_user. A stored MD5 password accepts the plain password and is then kept as BCrypt; a plain
 * stored password, a wrong password, a disabled admin and an unknown name are all refused. A token
 * from generateToken maps to the admin id in Redis for a day and is resolved with or without a
 * Bearer prefix.
 */
package com.cydenia.service.impl;

import com.cydenia.entity.AdminUser;
import com.cydenia.service.AuthService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.DigestUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * AuthServiceImpl：后台管理员登录与 Redis token（无控制器，直接调用程序中的 bean）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class AuthServiceImplTest {

    @Autowired
    private AuthService authService;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private StringRedisTemplate redis;

    private int insertAdmin(String username, String password, int status) {
        // The id is read back by the username just inserted.
        jdbc.update("INSERT INTO admin_user (username, password, status) VALUES (?, ?, ?)", username, password, status);
        return jdbc.queryForObject("SELECT id FROM admin_user WHERE username = ?", Integer.class, username);
    }

    @Test
    void adminLoginThenTokenLeadsBackToTheAdmin() {
        String username = "admin-" + UUID.randomUUID().toString().substring(0, 8);
        // The stored password is the MD5 hex of the plain text.
        String md5 = DigestUtils.md5DigestAsHex("s3cret".getBytes(StandardCharsets.UTF_8));
        int id = insertAdmin(username, md5, 1);

        // Sending the stored hash as the password fails, so login hashes what it is given instead
        // of comparing it to the stored value directly.
        assertThat(authService.login(username, md5)).isNull();
        assertThat(authService.login(username, "s3cret").getId()).isEqualTo(id);
        // MD5 验证通过后改存为 BCrypt，之后仍能登录
        assertThat(jdbc.queryForObject("SELECT password FROM admin_user WHERE id = ?", String.class, id)).startsWith("$2a$");
        AdminUser user = authService.login(username, "s3cret");
        assertThat(user.getId()).isEqualTo(id);
        assertThat(user.getUsername()).isEqualTo(username);
        // A successful login records last_login_time.
        assertThat(jdbc.queryForObject("SELECT last_login_time FROM admin_user WHERE id = ?", Object.class, id))
                .isNotNull();

        String token = authService.generateToken(user);
        // The key admin:token:<token> holds the admin id as a string.
        assertThat(redis.opsForValue().get("admin:token:" + token)).isEqualTo(String.valueOf(id));
        // The expiry is a day, 86400 seconds; the lower bound allows a few seconds to pass.
        assertThat(redis.getExpire("admin:token:" + token)).isBetween(86390L, 86400L);
        assertThat(authService.getUserByToken("Bearer " + token).getId()).isEqualTo(id);
        assertThat(authService.getUserByToken(token).getId()).isEqualTo(id);
        redis.delete("admin:token:" + token);
        // Deleting the key is enough to make the token resolve to null.
        assertThat(authService.getUserByToken(token)).isNull();
    }

    @Test
    void adminLoginRefusesPlainStoredPasswordWrongOrDisabled() {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // A password stored as plain text is refused even when it is given correctly.
        insertAdmin("plain-" + suffix, "plain-pw", 1);
        // Status 0 is refused even though the MD5 matches.
        insertAdmin("off-" + suffix, DigestUtils.md5DigestAsHex("plain-pw".getBytes(StandardCharsets.UTF_8)), 0);

        assertThat(authService.login("plain-" + suffix, "plain-pw")).isNull();
        assertThat(authService.login("plain-" + suffix, "wrong")).isNull();
        assertThat(authService.login("off-" + suffix, "plain-pw")).isNull();
        assertThat(authService.login("nobody-" + suffix, "plain-pw")).isNull();
        // The refused disabled admin gets no last_login_time.
        assertThat(jdbc.queryForObject("SELECT last_login_time FROM admin_user WHERE username = ?", Object.class,
                "off-" + suffix)).isNull();
    }
}
