/*
 * Tests VIP status lookup and VIP purchase through MockMvc. The tests build their own packages,
 * users and `user_vip` rows with JdbcTemplate, then check the JSON reply and the stored purchase
 * rows. Each test tags its rows with eight characters of a random UUID, so results can be filtered
 * to its own packages among whatever the shared database already holds. The info endpoint is
 * called with bearer tokens from JwtUtil. The purchase calls in these tests send no token.
 */
package com.cydenia.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydenia.util.JwtUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * VipController → VipServiceImpl（003）：VIP 信息与购买
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class VipControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private JwtUtil jwtUtil;

    @Test
    void infoAnswersVipStateAndActivePackagesWithBenefits() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        long onSale = insertPackage(tag + "-月卡", 1, "[\"无限喜欢\",\"查看访客\"]");
        long offSale = insertPackage(tag + "-下架", 0, null);
        long vipUser = insertUser(tag);
        // The extra hour keeps the remaining time above ten whole days while the test runs, so the
        // expected count is a stable 10.
        insertVip(vipUser, LocalDateTime.now().plusDays(10).plusHours(1), 1);
        long lapsedUser = insertUser(tag + "x");
        // The lapsed user has an active row that ended a minute ago and an inactive (status 0) row
        // that is still in the future. Both must be ignored, so isVip is false.
        insertVip(lapsedUser, LocalDateTime.now().minusMinutes(1), 1);
        insertVip(lapsedUser, LocalDateTime.now().plusDays(5), 0);

        JsonNode data = call(get("/api/vip/info?userId=" + vipUser).header("Authorization", bearer(vipUser))).get("data");
        assertTrue(data.get("isVip").asBoolean());
        assertEquals(10, data.get("remainingDays").asInt());
        List<JsonNode> mine = new java.util.ArrayList<>();
        // Other tests' packages may also be listed, so only names starting with this test's tag
        // are counted. Exactly one must remain, because the off-sale package is left out.
        data.get("packages").forEach(p -> { if (p.get("name").asText().startsWith(tag)) mine.add(p); });
        assertEquals(1, mine.size());
        assertEquals(onSale, mine.get(0).get("packageId").asLong());
        // A 30-day package is reported with the month label.
        assertEquals("月", mine.get(0).get("duration").asText());
        // Benefits must come back as a real JSON array. toString gives its compact form, which
        // equals the stored text.
        assertEquals("[\"无限喜欢\",\"查看访客\"]", mine.get(0).get("benefits").toString());

        JsonNode lapsed = call(get("/api/vip/info?userId=" + lapsedUser).header("Authorization", bearer(lapsedUser))).get("data");
        assertFalse(lapsed.get("isVip").asBoolean());
        assertEquals(0, lapsed.get("remainingDays").asInt());
        // A user without an active VIP gets a null expiry time and 0 days.
        assertTrue(lapsed.get("vipExpireTime").isNull());

        // 不带 userId 时查当前登录用户；查别人的或未登录都拒绝
        assertEquals(10, call(get("/api/vip/info").header("Authorization", bearer(vipUser))).get("data").get("remainingDays").asInt());
        // One user's token cannot be used to read another user's info, and a request without a
        // token is refused; both give code 401.
        assertEquals(401, call(get("/api/vip/info?userId=" + vipUser).header("Authorization", bearer(lapsedUser))).get("code").asInt());
        assertEquals(401, call(get("/api/vip/info")).get("code").asInt());
    }

    @Test
    void purchaseInsertsVipFromNowThenFromCurrentExpiry() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        long packageId = insertPackage(tag, 1, null);
        long userId = insertUser(tag);

        // A second purchase by the same user must stack on the first instead of being refused.
        for (int i = 0; i < 2; i++) {
            JsonNode body = call(post("/api/vip/purchase?userId=" + userId + "&packageId=" + packageId));
            assertEquals(200, body.get("code").asInt());
            assertEquals("VIP开通成功！", body.get("msg").asText());
        }

        List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT * FROM user_vip WHERE user_id = ? ORDER BY id", userId);
        assertEquals(2, rows.size());
        LocalDateTime start = time(rows.get(0), "start_time");
        // The first period starts at purchase time, allowing up to 60 seconds of test delay.
        assertTrue(Duration.between(start, LocalDateTime.now()).abs().getSeconds() < 60);
        assertEquals(start.plusDays(90), time(rows.get(0), "end_time"));
        // The second period starts exactly at the first one's end. With the 90-day package that
        // gives start+90 to start+180.
        assertEquals(start.plusDays(90), time(rows.get(1), "start_time"));
        assertEquals(start.plusDays(180), time(rows.get(1), "end_time"));
        Map<String, Object> row = rows.get(0);
        assertEquals(packageId, ((Number) row.get("package_id")).longValue());
        // The amount paid is the package's current price (49.90, not the original 99). It is
        // compared as a string, so the scale of two decimals matters.
        assertEquals("49.90", row.get("payment_amount").toString());
        assertEquals("购买", row.get("source"));
    }

    @Test
    void purchaseOfMissingOrOffSalePackageIsRefused() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        long offSale = insertPackage(tag, 0, null);
        long userId = insertUser(tag);

        // Both an off-sale package and an id that does not exist give the same refusal. The count
        // check after the loop shows neither wrote a `user_vip` row.
        for (long packageId : new long[]{offSale, 987654321L}) {
            JsonNode body = call(post("/api/vip/purchase?userId=" + userId + "&packageId=" + packageId));
            assertEquals(500, body.get("code").asInt());
            assertEquals("套餐不存在或已下架", body.get("msg").asText());
        }
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM user_vip WHERE user_id = ?", Integer.class, userId));
    }

    /**
     * The body is parsed whatever the HTTP status, because results are read from its `code`, `msg`
     * and `data` fields.
     */
    private JsonNode call(RequestBuilder request) throws Exception {
        return new ObjectMapper().readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private String bearer(long userId) {
        // The token carries only a `userId` claim, which is what the info endpoint compares
        // against the requested id.
        return "Bearer " + jwtUtil.generateToken(Map.of("userId", userId));
    }

    /**
     * The original price 99 and current price 49.90 are fixed. The id is read back by name, so
     * names must be unique, which the UUID tag ensures.
     */
    private long insertPackage(String name, int status, String benefits) {
        jdbcTemplate.update("INSERT INTO vip_package (package_name, duration_days, original_price, current_price, benefits, status) "
                + "VALUES (?, ?, 99, 49.90, ?, ?)", name, benefits == null ? 90 : 30, benefits, status);
        return jdbcTemplate.queryForObject("SELECT package_id FROM vip_package WHERE package_name = ?", Long.class, name);
    }

    private long insertUser(String tag) {
        // The user is created without a phone and found again by openid, which the tag makes
        // unique.
        jdbcTemplate.update("INSERT INTO users (nickname, wechat_openid, status) VALUES (?, ?, 1)", "vip-" + tag, "openid-" + tag);
        return jdbcTemplate.queryForObject("SELECT user_id FROM users WHERE wechat_openid = ?", Long.class, "openid-" + tag);
    }

    /**
     * Each row covers the 30 days ending at `end`. Package id 0 does not belong to any package the
     * tests create.
     */
    private void insertVip(long userId, LocalDateTime end, int status) {
        jdbcTemplate.update("INSERT INTO user_vip (user_id, package_id, start_time, end_time, duration_days, status, source) "
                + "VALUES (?, 0, ?, ?, 30, ?, '测试')", userId, end.minusDays(30), end, status);
    }

    /**
     * The driver returns DATETIME columns as java.sql.Timestamp here, so the cast holds only for
     * time columns.
     */
    private static LocalDateTime time(Map<String, Object> row, String column) {
        return ((Timestamp) row.get(column)).toLocalDateTime();
    }
}
