/*
 * Tests the user-profile endpoints: reading a profile, a partial update that creates the row when
 * none exists, a forced update that writes every column, and a single-field update by name. Each
 * test seeds or reads `user_profile` rows directly through JdbcTemplate. The requests go through
 * MockMvc, and the tests compare both the JSON reply and the stored row. User ids are drawn at
 * random from a high range so that tests do not touch each other's rows.
 */
package com.cydenia.controller;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * UserProfileController：读取、按非空字段更新（没有则新建）、强制更新、单字段更新
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class UserProfileControllerTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbc;

    /** 远离其他测试的用户ID（user_id 为 BIGINT，无外键） */
    private static long randomUserId() {
        // The range 5,000,000,000 (inclusive) to 6,000,000,000 (exclusive) lies beyond int, so
        // these ids only fit the BIGINT column.
        return ThreadLocalRandom.current().nextLong(5_000_000_000L, 6_000_000_000L);
    }

    private void insertProfile(long userId) {
        // The seeded values (height 175, birth date 1995-06-01, the name and the company) are the
        // baseline that later assertions compare against.
        jdbc.update("INSERT INTO user_profile (user_id, real_name, height, company, birth_date) VALUES (?, '张三', 175, '老公司', '1995-06-01')",
                userId);
    }

    /**
     * queryForMap throws if there is no row, so this also asserts that the row exists.
     */
    private Map<String, Object> row(long userId) {
        return jdbc.queryForMap("SELECT * FROM user_profile WHERE user_id = ?", userId);
    }

    private ResultActions putJson(String url, String body) throws Exception {
        return mockMvc.perform(put(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * The value travels as a request parameter; an empty string is how a column gets cleared.
     */
    private ResultActions putField(long userId, String fieldName, String fieldValue) throws Exception {
        return mockMvc.perform(put("/api/user/profile/field").param("userId", String.valueOf(userId))
                .param("fieldName", fieldName).param("fieldValue", fieldValue));
    }

    @Test
    void getAnswersTheStoredProfileOrAnEmptyOne() throws Exception {
        long userId = randomUserId();
        insertProfile(userId);
        // The birth date must come back as a plain "yyyy-MM-dd" string, not as a timestamp or an
        // array.
        mockMvc.perform(get("/api/user/profile").param("userId", String.valueOf(userId)))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.userId").value(userId))
                .andExpect(jsonPath("$.data.realName").value("张三"))
                .andExpect(jsonPath("$.data.height").value(175))
                .andExpect(jsonPath("$.data.birthDate").value("1995-06-01"));

        // With no stored row, the reply is still 200 and echoes the requested userId, with empty
        // fields.
        long absent = randomUserId();
        mockMvc.perform(get("/api/user/profile").param("userId", String.valueOf(absent)))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.userId").value(absent))
                .andExpect(jsonPath("$.data.realName").value(nullValue()));
    }

    @Test
    void putCreatesTheRowThenUpdatesOnlyTheFieldsSent() throws Exception {
        long userId = randomUserId();
        // There is no row yet, so this first PUT must insert one.
        putJson("/api/user/profile", "{\"userId\":" + userId + ",\"realName\":\"李四\",\"height\":168}")
                .andExpect(jsonPath("$.code").value(200));
        // `height` comes back from JDBC as an Integer, so containsEntry matches the int literal
        // 168.
        assertThat(row(userId)).containsEntry("real_name", "李四").containsEntry("height", 168);

        // Only `company` is sent. The following asserts check that the row count stays at 1 (an
        // update, not a second insert) and that the fields not sent keep their values.
        putJson("/api/user/profile", "{\"userId\":" + userId + ",\"company\":\"新公司\"}")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.msg").value("资料更新成功"));
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM user_profile WHERE user_id = ?", Integer.class, userId)).isEqualTo(1);
        assertThat(row(userId)).containsEntry("company", "新公司").containsEntry("real_name", "李四").containsEntry("height", 168);
    }

    @Test
    void putPassesARuntimeExceptionMessageToTheCaller() throws Exception {
        long userId = randomUserId();
        insertProfile(userId);
        // real_name 为 VARCHAR(32)，严格模式下写入过长的值抛出数据库异常
        putJson("/api/user/profile", "{\"userId\":" + userId + ",\"realName\":\"" + "名".repeat(40) + "\"}")
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value(containsString("real_name")));
        // After the failed write, the original name is still in the row.
        assertThat(row(userId)).containsEntry("real_name", "张三");
    }

    @Test
    void forceWritesEveryColumnIncludingEmptyOnesAndNeedsUserId() throws Exception {
        long userId = randomUserId();
        insertProfile(userId);
        // Only the name is sent. Force mode must write null into every other column that the seed
        // had filled.
        putJson("/api/user/profile/force", "{\"userId\":" + userId + ",\"realName\":\"王五\"}")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.msg").value("资料强制更新成功"));
        Map<String, Object> row = row(userId);
        assertThat(row).containsEntry("real_name", "王五");
        assertThat(row.get("height")).isNull();
        assertThat(row.get("company")).isNull();
        assertThat(row.get("birth_date")).isNull();

        // Without a userId the request is refused with code 500, and the existing row is not
        // changed.
        putJson("/api/user/profile/force", "{\"realName\":\"无主\"}")
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("用户ID不能为空"));
        assertThat(row(userId)).containsEntry("real_name", "王五");
    }

    @Test
    void fieldSetsOneColumnAndAnEmptyValueClearsIt() throws Exception {
        long userId = randomUserId();
        insertProfile(userId);
        // The camelCase field name must land in the snake_case column `school_name`.
        putField(userId, "schoolName", "清华大学")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.msg").value("字段更新成功"));
        // An empty value clears the column to null instead of being rejected.
        putField(userId, "height", "").andExpect(jsonPath("$.code").value(200));

        Map<String, Object> row = row(userId);
        assertThat(row).containsEntry("school_name", "清华大学").containsEntry("real_name", "张三").containsEntry("company", "老公司");
        assertThat(row.get("height")).isNull();
    }

    @Test
    void fieldRefusesUnknownFieldsAndBadNumbersWithoutWriting() throws Exception {
        long userId = randomUserId();
        insertProfile(userId);
        // `userId` is not an updatable field, and a non-numeric height is refused. The final
        // assert shows neither request changed the row.
        putField(userId, "userId", "1")
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("不支持的字段: userId"));
        putField(userId, "height", "高")
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("身高必须是有效的数字"));
        assertThat(row(userId)).containsEntry("user_id", userId).containsEntry("height", 175);
    }
}
