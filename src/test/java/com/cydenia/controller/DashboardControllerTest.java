/*
 * Exercises the admin dashboard endpoints over real HTTP with TestRestTemplate, seeding rows
 * through JdbcTemplate and inspecting Redis through StringRedisTemplate. Stats are cached under
 * one key, and recent activities under one key per limit, so tests delete a key to force a fresh
 * read and check for its presence to prove caching. Counts are compared as increases over a prior
 * reading, and lists are searched for the test's own ids, because other tests write to the same
 * tables. data unwraps the success envelope; insertUser and insertActivity seed rows with random
 * phones and UUID names.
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
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 管理后台数据面板：统计、最近活动、趋势与缓存清除，经 HTTP 端到端应答（库与 Redis 为多方共用，只断言自己的行或增量）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class DashboardControllerTest {

    private static final String STATS_KEY = "admin:dashboard:stats";
    /**
     * The limit is appended to this prefix, giving one entry per limit, such as
     * admin:dashboard:recent_activities:20.
     */
    private static final String RECENT_KEY = "admin:dashboard:recent_activities:";

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate redis;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void statsCountTheTablesAndAreServedFromTheirCache() throws Exception {
        // Removing the key first makes the next request compute the answer and write the cache.
        redis.delete(STATS_KEY);
        JsonNode before = data("/admin/dashboard/stats");
        // This user has vip_level 2 but is_vip 0; the second user has neither.
        insertUser(2, 0, null);
        insertUser(0, 0, null);
        insertActivity(null);

        // 未清缓存：仍是缓存中的那份答案，键带 5 分钟过期
        assertEquals(before, data("/admin/dashboard/stats"));
        // getExpire answers in seconds; only a value from 1 to 300 shows that the key exists and
        // carries an expiry.
        Long ttl = redis.getExpire(STATS_KEY);
        assertTrue(ttl != null && ttl > 0 && ttl <= 300, "ttl=" + ttl);

        redis.delete(STATS_KEY);
        JsonNode after = data("/admin/dashboard/stats");
        // The check uses >= rather than equality because other tests may add users at the same
        // time.
        assertTrue(after.get("totalUsers").asLong() >= before.get("totalUsers").asLong() + 2);
        // VIP 按 vip_level > 0 计（is_vip 为 0 的那位也算）
        assertTrue(after.get("vipUsers").asLong() >= before.get("vipUsers").asLong() + 1);
        assertTrue(after.get("totalActivities").asLong() >= before.get("totalActivities").asLong() + 1);
        assertEquals(89, after.get("totalCases").asInt());
        assertEquals(34, after.get("totalCourses").asInt());
    }

    @Test
    void recentActivitiesAreNewestByIdAndCachedPerLimit() throws Exception {
        // Only the limit-20 entry is cleared; entries for other limits are left untouched.
        redis.delete(RECENT_KEY + 20);
        long mine = insertActivity(null);
        List<Long> ids = ids(data("/admin/dashboard/recent-activities?limit=20"));
        assertTrue(ids.contains(mine) && ids.size() <= 20, ids.toString());
        // The copy is sorted by id in descending order; the result must equal the original, which
        // proves newest-first ordering.
        List<Long> sorted = new ArrayList<>(ids);
        sorted.sort((a, b) -> Long.compare(b, a));
        assertEquals(sorted, ids);

        // 缓存命中：新插入的活动不出现，缓存读回的仍是同样的活动
        long later = insertActivity(null);
        // Served from the entry written by the previous request, so it cannot include the activity
        // just inserted.
        JsonNode again = data("/admin/dashboard/recent-activities?limit=20");
        assertEquals(ids, ids(again));
        assertFalse(ids(again).contains(later));
        // The cached entry is still present after the read.
        assertTrue(redis.hasKey(RECENT_KEY + 20));
    }

    @Test
    void userTrendAndActivityStatsCountEachDayFromTheirOwnColumn() throws Exception {
        LocalDate today = LocalDate.now();
        // Noon, 20 days back: in a 30-day window whose last index, 29, is today, that day falls at
        // index 29 - 20 = 9.
        LocalDateTime twentyDaysAgo = LocalDateTime.of(today.minusDays(20), LocalTime.NOON);
        JsonNode usersBefore = data("/admin/dashboard/user-trend?days=30");
        JsonNode activitiesBefore = data("/admin/dashboard/activity-stats?days=30");

        insertUser(0, 0, twentyDaysAgo);
        insertUser(0, 0, twentyDaysAgo);
        // A null createdAt falls back to NOW() in the insert, so this user counts at index 29.
        insertUser(0, 0, null);
        // 活动按 start_time 计，创建时间是今天
        insertActivity(twentyDaysAgo);

        JsonNode users = data("/admin/dashboard/user-trend?days=30");
        JsonNode activities = data("/admin/dashboard/activity-stats?days=30");
        for (JsonNode trend : List.of(users, activities)) {
            assertEquals(30, trend.get("dates").size());
            assertEquals(30, trend.get("counts").size());
            // Labels are zero-padded MM-dd, and the last of the 30 entries is today.
            assertEquals(String.format("%02d-%02d", today.getMonthValue(), today.getDayOfMonth()), trend.get("dates").get(29).asText());
            assertEquals(String.format("%02d-%02d", twentyDaysAgo.getMonthValue(), twentyDaysAgo.getDayOfMonth()),
                    trend.get("dates").get(9).asText());
        }
        // Index 9 must rise by exactly the two backdated users; today's index only needs to rise
        // by at least one, since other tests also create users today.
        assertEquals(count(usersBefore, 9) + 2, count(users, 9));
        assertTrue(count(users, 29) >= count(usersBefore, 29) + 1);
        // The backdated start_time puts this activity at index 9, even though its row was created
        // today.
        assertEquals(count(activitiesBefore, 9) + 1, count(activities, 9));
    }

    @Test
    void clearCacheDropsBothCachesSoTheNextCallsReadTheTables() throws Exception {
        insertActivity(null);
        // This request caches totals that already include the activity inserted just above.
        long statsActivities = data("/admin/dashboard/stats").get("totalActivities").asLong();
        // Limit 7 gets its own entry, separate from the limit-20 entry used elsewhere.
        data("/admin/dashboard/recent-activities?limit=7");
        assertTrue(redis.hasKey(STATS_KEY) && redis.hasKey(RECENT_KEY + 7));
        // Inserted after both entries were cached, so it can only appear if the clear forces a
        // fresh read.
        long mine = insertActivity(null);

        // exchange is used because TestRestTemplate.delete returns no body, and the reply envelope
        // is needed here.
        JsonNode body = objectMapper.readTree(restTemplate.exchange("/admin/dashboard/cache/clear",
                HttpMethod.DELETE, null, String.class).getBody());
        assertEquals(200, body.get("code").asInt());
        assertEquals("缓存清除成功", body.get("data").asText());
        assertFalse(redis.hasKey(STATS_KEY));
        assertFalse(redis.hasKey(RECENT_KEY + 7));

        // The recent list is read from the table again, so it now holds the activity inserted
        // after caching.
        assertTrue(ids(data("/admin/dashboard/recent-activities?limit=7")).contains(mine));
        assertTrue(data("/admin/dashboard/stats").get("totalActivities").asLong() >= statsActivities + 1);
    }

    @Test
    void emptyOrFailingRecentActivitiesAnswerAnEmptyListAndCacheNothing() throws Exception {
        insertActivity(null);
        // LIMIT 0：查到空列表，不写缓存
        assertEquals(0, data("/admin/dashboard/recent-activities?limit=0").size());
        assertFalse(redis.hasKey(RECENT_KEY + 0));
        // LIMIT -1：SQL 出错，仍以成功应答空列表
        assertEquals(0, data("/admin/dashboard/recent-activities?limit=-1").size());
        // Concatenation yields the key suffix ":-1".
        assertFalse(redis.hasKey(RECENT_KEY + -1));
    }

    /**
     * The whole body is the failure message, so an error envelope shows its msg; callers receive
     * only the data node.
     */
    private JsonNode data(String url) throws Exception {
        JsonNode body = objectMapper.readTree(restTemplate.getForObject(url, String.class));
        assertEquals(200, body.get("code").asInt(), body.toString());
        return body.get("data");
    }

    /**
     * Ids are collected in response order, so list equality also checks their order.
     */
    private static List<Long> ids(JsonNode list) {
        List<Long> ids = new ArrayList<>();
        list.forEach(activity -> ids.add(activity.get("id").asLong()));
        return ids;
    }

    /**
     * counts[i] is the total for the day labelled dates[i].
     */
    private static long count(JsonNode trend, int index) {
        return trend.get("counts").get(index).asLong();
    }

    private void insertUser(int vipLevel, int isVip, LocalDateTime createdAt) {
        // "177" followed by 8 zero-padded digits makes an 11-digit phone, random so that repeated
        // runs seldom collide.
        String phone = "177" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
        jdbcTemplate.update("INSERT INTO users (phone, nickname, vip_level, is_vip, created_at) VALUES (?, ?, ?, ?, COALESCE(?, NOW()))",
                phone, "dash-" + phone, vipLevel, isVip, createdAt);
    }

    private long insertActivity(LocalDateTime startTime) {
        String name = "dash-" + UUID.randomUUID();
        // start_time may be null; the generated id is read back by the UUID name, which no other
        // row shares.
        jdbcTemplate.update("INSERT INTO activity (name, start_time, status) VALUES (?, ?, 1)", name, startTime);
        return jdbcTemplate.queryForObject("SELECT id FROM activity WHERE name = ?", Long.class, name);
    }
}
