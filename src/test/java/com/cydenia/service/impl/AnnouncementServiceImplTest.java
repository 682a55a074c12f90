/*
 * Checks which announcements AnnouncementCacheService returns and that the list is cached in Redis
 * until cleared. Rows are inserted with mixed status, priority, time windows and creation times,
 * and only their ids are compared, so announcements from elsewhere do not matter. The list is
 * filtered to status 1 rows whose window contains now, ordered by priority then newest first. A
 * row added after caching stays hidden until the cache is cleared. Inserted rows are deleted and
 * the cache cleared in finally.
 */
package com.cydenia.service.impl;

import com.cydenia.entity.Announcement;
import com.cydenia.service.AnnouncementCacheService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * AnnouncementServiceImpl（003，作为 AnnouncementCacheService）：有效公告与 Redis 缓存
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class AnnouncementServiceImplTest {

    @Autowired
    private AnnouncementCacheService announcementCacheService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate redis;

    @Test
    void activeAnnouncementsAreFilteredOrderedAndCachedUntilCleared() {
        LocalDateTime now = LocalDateTime.now();
        // Ids of every inserted row, used both to filter results and for cleanup.
        List<Long> mine = new ArrayList<>();
        try {
            // The first three rows qualify: low has a window around now, and high and newer have
            // none.
            long low = insert(1, 5, now.minusDays(1), now.plusDays(1), now.minusHours(2), mine);
            long high = insert(1, 9, null, null, now.minusHours(3), mine);
            long newer = insert(1, 5, null, null, now.minusHours(1), mine);
            // Excluded: status 0, a window that ended a minute ago, and one that starts in a
            // minute.
            insert(0, 99, null, null, now, mine);
            insert(1, 99, null, now.minusMinutes(1), now, mine);
            insert(1, 99, now.plusMinutes(1), null, now, mine);

            // Clearing first forces the next read to load from the database and fill the cache.
            announcementCacheService.clearAnnouncementCache();
            // Priority 9 comes before 5, and of the two priority 5 rows the one made an hour ago
            // comes before the one made two hours ago.
            assertEquals(List.of(high, newer, low), ids(mine));
            assertTrue(redis.hasKey("announcement:active"));

            long added = insert(1, 9, null, null, now, mine);
            // The new row is missing because the list still comes from the cache.
            assertEquals(List.of(high, newer, low), ids(mine));
            announcementCacheService.clearAnnouncementCache();
            assertFalse(redis.hasKey("announcement:active"));
            // After clearing, added (priority 9, made now) comes before high (priority 9, made
            // three hours ago).
            assertEquals(List.of(added, high, newer, low), ids(mine));
        } finally {
            mine.forEach(id -> jdbcTemplate.update("DELETE FROM announcement WHERE id = ?", id));
            announcementCacheService.clearAnnouncementCache();
        }
    }

    private List<Long> ids(List<Long> mine) {
        // Keeps the service's order and drops ids this test did not insert.
        return announcementCacheService.getActiveAnnouncements().stream()
                .map(Announcement::getId).filter(mine::contains).collect(Collectors.toList());
    }

    private long insert(int status, int priority, LocalDateTime start, LocalDateTime end, LocalDateTime created, List<Long> mine) {
        Map<String, Object> row = new HashMap<>();
        row.put("status", status);
        row.put("priority", priority);
        row.put("start_time", start);
        row.put("end_time", end);
        row.put("create_time", created);
        // Null start and end times are inserted as null, meaning no bound.
        long id = new SimpleJdbcInsert(jdbcTemplate).withTableName("announcement").usingGeneratedKeyColumns("id")
                .executeAndReturnKey(row).longValue();
        mine.add(id);
        return id;
    }
}
