/*
 * Checks the dashboard service against the users and activity tables. The stats and
 * recent-activity calls read the tables on every call, while the trend calls return written values
 * that do not depend on the data. Rows inserted here are never removed, and other data can share
 * the tables, so counts are compared as lower bounds rather than as exact numbers.
 */
package com.cydenia.service;

import com.cydenia.entity.Activity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DashboardService（DashboardServiceImpl 的 bean）：统计与最近活动读表，趋势为写定的模拟数据
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class DashboardServiceImplTest {

    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void statsCountTheTablesUncachedWithVipFromIsVip() {
        Map<String, Object> before = dashboardService.getStats();
        String phone = "176" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
        // VIP 按 is_vip = 1 计（vip_level 为 0 也算）
        jdbcTemplate.update("INSERT INTO users (phone, nickname, is_vip, vip_level) VALUES (?, ?, 1, 0)", phone, "dash-" + phone);
        insertActivity(LocalDateTime.now());

        // A second call sees the new rows, so the statistics are not served from a cached first
        // result.
        Map<String, Object> after = dashboardService.getStats();
        assertTrue(number(after, "totalUsers") >= number(before, "totalUsers") + 1);
        assertTrue(number(after, "vipUsers") >= number(before, "vipUsers") + 1);
        assertTrue(number(after, "totalActivities") >= number(before, "totalActivities") + 1);
        // These three figures are fixed values: they stay the same even though rows were just
        // added.
        assertEquals(89L, number(after, "totalCases"));
        assertEquals(34L, number(after, "totalCourses"));
        assertEquals(12L, number(after, "todayNewUsers"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void recentActivitiesAreNewestByCreatedAtAndDefaultToTen() {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        // Seconds are kept and nanos dropped, so the two rows are exactly one minute apart in
        // created_at.
        long newer = insertActivity(now);
        // id 更大但创建得更早：按 created_at 排在后面
        long older = insertActivity(now.minusMinutes(1));

        // The limit of 50 is chosen to take in both new rows together with other recent
        // activities.
        Map<String, Object> result = dashboardService.getRecentActivities(50);
        List<Long> ids = new ArrayList<>();
        ((List<Activity>) result.get("list")).forEach(activity -> ids.add(activity.getId().longValue()));
        // total is the size of the returned list, not a count of the whole table.
        assertEquals(ids.size(), result.get("total"));
        assertTrue(ids.contains(newer) && ids.contains(older), ids.toString());
        assertTrue(ids.indexOf(newer) < ids.indexOf(older), ids.toString());

        // limit 为空或不大于 0 时取 10 条
        for (int i = 0; i < 10; i++) {
            // Ten more rows at the newest time ensure at least ten exist, so a default limit
            // returns exactly ten.
            insertActivity(now);
        }
        assertEquals(10, dashboardService.getRecentActivities(null).get("total"));
        assertEquals(10, dashboardService.getRecentActivities(0).get("total"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void trendsAreTheWrittenMockDays() {
        // Asking for 3 days returns 3 entries on consecutive fixed dates, with random counts in
        // [10, 30) for users and [5, 20) for activities.
        List<Map<String, Object>> users = (List<Map<String, Object>>) dashboardService.getUserTrend(3).get("trend");
        List<Map<String, Object>> activities = (List<Map<String, Object>>) dashboardService.getActivityStats(3).get("stats");
        assertEquals(3, users.size());
        assertEquals(3, activities.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("2025-10-" + (20 + i), users.get(i).get("date"));
            assertEquals("2025-10-" + (20 + i), activities.get(i).get("date"));
            int userCount = (Integer) users.get(i).get("count");
            int activityCount = (Integer) activities.get(i).get("count");
            assertTrue(userCount >= 10 && userCount < 30, "user count " + userCount);
            assertTrue(activityCount >= 5 && activityCount < 20, "activity count " + activityCount);
        }
    }

    private static long number(Map<String, Object> stats, String key) {
        return ((Number) stats.get(key)).longValue();
    }

    private long insertActivity(LocalDateTime createdAt) {
        String name = "dash-" + UUID.randomUUID();
        jdbcTemplate.update("INSERT INTO activity (name, status, created_at) VALUES (?, 1, ?)", name, createdAt);
        // The UUID makes the name unique, so the id can be looked up by name after the insert.
        return jdbcTemplate.queryForObject("SELECT id FROM activity WHERE name = ?", Long.class, name);
    }
}
