/*
 * Tests the daily check-in service against the checkin_record and user_vip tables and a Redis
 * bitmap per user and month. Earlier check-ins are added as bare rows with zero counts through
 * insertPast, so the streak and total the service reports must be worked out from the dates, not
 * copied from stored counts. User ids are random numbers in a range set apart, with no users row,
 * and each test deletes the current month's bitmap key afterwards.
 */
package com.cydenia.service;

import com.cydenia.vo.CheckinInfoVO;
import com.cydenia.vo.CheckinRewardVO;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * CheckinService（002 CheckinServiceImpl）：每日签到、连续/累计天数与VIP奖励
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class CheckinServiceTest {

    @Autowired
    private CheckinService checkinService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Test
    void checkinOncePerDay() {
        long userId = newUserId();
        LocalDate today = LocalDate.now();
        // Before any check-in, today is reported as not checked.
        assertFalse(checkinService.getCheckinInfo(userId).getTodayChecked());

        CheckinInfoVO info = checkinService.checkin(userId);
        assertTrue(info.getTodayChecked());
        assertEquals(1, info.getContinuousDays());
        assertEquals(1, info.getTotalDays());
        assertEquals(List.of(today.toString()), info.getCheckedDates());
        Map<String, Object> row = jdbcTemplate.queryForMap(
                "SELECT * FROM checkin_record WHERE user_id = ? AND checkin_date = ?", userId, today);
        assertEquals(1, ((Number) row.get("continuous_days")).intValue());
        assertEquals(1, ((Number) row.get("total_days")).intValue());
        assertEquals(0, ((Number) row.get("reward_type")).intValue());
        // The key is checkin:{userId}:{yyyyMM} and the bit offset is day of month minus 1; on the
        // 15th, for example, bit 14 is set.
        String key = "checkin:" + userId + ":" + today.format(DateTimeFormatter.ofPattern("yyyyMM"));
        assertTrue(stringRedisTemplate.opsForValue().getBit(key, today.getDayOfMonth() - 1));
        // The bitmap is deleted before the second attempt, so the duplicate must be caught from
        // the table row, not from Redis.
        stringRedisTemplate.delete(key);

        RuntimeException e = assertThrows(RuntimeException.class, () -> checkinService.checkin(userId));
        assertEquals("今日已签到", e.getMessage());
        assertEquals(1, count("SELECT COUNT(*) FROM checkin_record WHERE user_id = ?", userId));
        // A one-day streak earns no reward, so no VIP row is written.
        assertEquals(0, count("SELECT COUNT(*) FROM user_vip WHERE user_id = ?", userId));
    }

    @Test
    void continuousDaysStopAtGapWhileTotalCountsAll() {
        long userId = newUserId();
        // Days 1 and 2 ago are consecutive, day 3 is a gap, and days 4, 5 and 40 are older. The
        // streak up to yesterday is therefore 2 and the total is 5.
        insertPast(userId, 1, 2, 4, 5, 40);
        assertEquals(2, checkinService.getCheckinInfo(userId).getContinuousDays());

        CheckinInfoVO info = checkinService.checkin(userId);
        // Today extends the streak to 3 and brings the total to 6.
        assertEquals(3, info.getContinuousDays());
        assertEquals(6, info.getTotalDays());
        String month = LocalDate.now().toString().substring(0, 7);
        // Checked dates cover only the current month, so day 40 and any days that fall in the
        // previous month are left out.
        assertTrue(info.getCheckedDates().stream().allMatch(d -> d.startsWith(month)));
        // The first reward, the seven-day one, is not yet received but is marked as the current
        // goal.
        CheckinRewardVO seven = info.getRewards().get(0);
        assertFalse(seven.getReceived());
        assertTrue(seven.getIsCurrent());
        cleanRedis(userId);
    }

    @Test
    void rewardsOnDays7And14And30GrantVip() {
        // Each case is streak length, expected reward_type, and VIP days granted: 7 gives 1 and 1,
        // 14 gives 2 and 3, 30 gives 3 and 7.
        int[][] cases = {{7, 1, 1}, {14, 2, 3}, {30, 3, 7}};
        for (int[] c : cases) {
            long userId = newUserId();
            // range(1, n) fills 1 to n-1 days ago, so today's check-in makes a streak of exactly
            // n.
            insertPast(userId, java.util.stream.IntStream.range(1, c[0]).toArray());

            CheckinInfoVO info = checkinService.checkin(userId);
            assertEquals(c[0], info.getContinuousDays());
            Map<String, Object> row = jdbcTemplate.queryForMap(
                    "SELECT * FROM checkin_record WHERE user_id = ? AND checkin_date = ?", userId, LocalDate.now());
            assertEquals(c[1], ((Number) row.get("reward_type")).intValue());
            assertEquals(1, ((Number) row.get("reward_received")).intValue());
            Map<String, Object> vip = jdbcTemplate.queryForMap("SELECT * FROM user_vip WHERE user_id = ?", userId);
            LocalDateTime start = ((Timestamp) vip.get("start_time")).toLocalDateTime();
            assertTrue(Duration.between(start, LocalDateTime.now()).abs().getSeconds() < 60);
            // VIP starts at check-in time (checked within a minute) and ends exactly the granted
            // number of days later.
            assertEquals(start.plusDays(c[2]), ((Timestamp) vip.get("end_time")).toLocalDateTime());
            assertEquals("签到奖励-连续" + c[0] + "天", vip.get("source"));
            for (CheckinRewardVO reward : info.getRewards()) {
                // Every reward tier at or below the reached streak is reported received; higher
                // tiers are not.
                assertEquals(reward.getDay() <= c[0], reward.getReceived());
            }
            cleanRedis(userId);
        }
    }

    private long newUserId() {
        // Ids fall in 600,000,000 to 699,999,999.
        return 600_000_000L + ThreadLocalRandom.current().nextInt(100_000_000);
    }

    private void insertPast(long userId, int... daysAgo) {
        for (int d : daysAgo) {
            jdbcTemplate.update("INSERT INTO checkin_record (user_id, checkin_date, continuous_days, total_days, reward_received, reward_type) "
                    + "VALUES (?, ?, 0, 0, 0, 0)", userId, LocalDate.now().minusDays(d));
        }
    }

    private int count(String sql, long userId) {
        return jdbcTemplate.queryForObject(sql, Integer.class, userId);
    }

    private void cleanRedis(long userId) {
        stringRedisTemplate.delete("checkin:" + userId + ":" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM")));
    }
}
