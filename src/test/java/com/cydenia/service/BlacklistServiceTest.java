/*
 * Exercises the blacklist service inside a running application against the real users and
 * blacklist tables and the Redis set keyed blacklist:{userId}. Each test creates fresh users
 * through insertUser, calls the service, and then checks three things agree: the table rows, the
 * Redis set members and what the service reports back. Some tests write table rows directly,
 * around the service, to show how it behaves when the Redis set is missing, partial or stale. Each
 * test deletes the Redis key it touched at the end; the table rows are left in place.
 */
package com.cydenia.service;

import com.cydenia.vo.BlacklistVO;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * BlacklistService（002 BlacklistServiceImpl）：拉黑、取消拉黑与 Redis 集合 blacklist:{userId}
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class BlacklistServiceTest {

    /**
     * Real service bean, so its calls go to the same database and Redis as the template fields
     * below.
     */
    @Autowired
    private BlacklistService blacklistService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Test
    void blockListAndUnblock() {
        // The second user is given a birth date 25 years back by insertUser, which is where the
        // expected age of 25 comes from.
        long me = insertUser("我", null, 1);
        long her = insertUser("小红", "http://cdn.example/a.png", 2);
        String key = "blacklist:" + me;

        // A successful block has to write both the table row and the Redis set member; the next
        // three assertions check each store and the service's own view.
        blacklistService.addBlacklist(me, her, "骚扰");
        assertEquals(1, rows(me, her));
        assertTrue(stringRedisTemplate.opsForSet().isMember(key, String.valueOf(her)));
        assertTrue(blacklistService.isBlocked(me, her));
        assertEquals(List.of(her), blacklistService.getBlockedUserIds(me));

        List<BlacklistVO> list = blacklistService.getBlacklist(me);
        assertEquals(1, list.size());
        BlacklistVO vo = list.get(0);
        assertEquals(her, vo.getBlockedUserId());
        assertEquals("小红", vo.getBlockedUserNickname());
        assertEquals("http://cdn.example/a.png", vo.getBlockedUserAvatar());
        assertEquals(25, vo.getBlockedUserAge());
        assertEquals("女", vo.getBlockedUserCity());

        // Removing reports true only when a row was deleted; the second removal finds nothing and
        // returns false.
        assertTrue(blacklistService.removeBlacklist(me, her));
        assertEquals(0, rows(me, her));
        assertFalse(stringRedisTemplate.opsForSet().isMember(key, String.valueOf(her)));
        assertFalse(blacklistService.isBlocked(me, her));
        assertFalse(blacklistService.removeBlacklist(me, her));
        stringRedisTemplate.delete(key);
    }

    @Test
    void refusesSelfTwiceUnknownAndMissingIds() {
        long me = insertUser("我", null, 1);
        long him = insertUser("他", null, 1);
        blacklistService.addBlacklist(me, him, null);

        // Each case is blocker id, blocked id, expected exception message: blocking oneself, a
        // duplicate block, an id with no users row, and a null blocker id.
        Object[][] cases = {{me, me, "不能拉黑自己"}, {me, him, "该用户已在黑名单中"},
                {me, 1_999_999_999L, "被拉黑的用户不存在"}, {null, him, "用户ID不能为空"}};
        for (Object[] c : cases) {
            assertEquals(c[2], assertThrows(RuntimeException.class,
                    () -> blacklistService.addBlacklist((Long) c[0], (Long) c[1], null)).getMessage());
        }
        // None of the refused calls may add a row or a set member, so the single block made above
        // is still the only one.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM blacklist WHERE user_id = ?", Integer.class, me));
        assertEquals(1, stringRedisTemplate.opsForSet().size("blacklist:" + me));
        stringRedisTemplate.delete("blacklist:" + me);
    }

    @Test
    void cacheMissesFallBackToTableAndRefreshRebuildsSet() {
        long me = insertUser("我", null, 1);
        long a = insertUser("甲", "http://203.0.113.10:9000/cydenia/a.png", 2);
        long b = insertUser("乙", null, 0);
        String key = "blacklist:" + me;
        // Rows are inserted straight into the table, so the Redis set for this user starts out
        // empty and every read below begins as a cache miss.
        jdbcTemplate.update("INSERT INTO blacklist (user_id, blocked_user_id) VALUES (?, ?), (?, ?)", me, a, me, b);

        assertTrue(blacklistService.isBlocked(me, a));
        // After isBlocked misses the cache, the set holds only the id that was checked, not the
        // whole list.
        assertEquals(Set.of(String.valueOf(a)), stringRedisTemplate.opsForSet().members(key));
        stringRedisTemplate.delete(key);
        // With the key deleted, getBlockedUserIds reads every row from the table and writes them
        // all back into the set.
        assertEquals(Set.of(a, b), Set.copyOf(blacklistService.getBlockedUserIds(me)));
        assertEquals(Set.of(String.valueOf(a), String.valueOf(b)), stringRedisTemplate.opsForSet().members(key));

        // An extra member that has no row, plus a row deleted behind the service's back, leave the
        // set stale; refreshCache must rebuild it from the table alone and give it an expiry.
        stringRedisTemplate.opsForSet().add(key, "123456789");
        jdbcTemplate.update("DELETE FROM blacklist WHERE user_id = ? AND blocked_user_id = ?", me, b);
        blacklistService.refreshCache(me);
        assertEquals(Set.of(String.valueOf(a)), stringRedisTemplate.opsForSet().members(key));
        assertTrue(stringRedisTemplate.getExpire(key) > 0);

        BlacklistVO vo = blacklistService.getBlacklist(me).get(0);
        // User a's stored avatar URL is not passed through: the view carries a generated
        // placeholder image link with the nickname as its text.
        assertEquals("https://via.placeholder.com/100x100/FF8A9B/FFFFFF?text=甲", vo.getBlockedUserAvatar());
        stringRedisTemplate.delete(key);
    }

    @Test
    void blockedIdsAfterANewBlockStillIncludeOlderRows() {
        // Only b is blocked through the service, so a exists only as a table row.
        long me = insertUser("我", null, 1), a = insertUser("甲", null, 2), b = insertUser("乙", null, 2);
        jdbcTemplate.update("INSERT INTO blacklist (user_id, blocked_user_id) VALUES (?, ?)", me, a);
        blacklistService.addBlacklist(me, b, null);
        // Adding b writes a set entry, but the listing must still return the older row a.
        assertEquals(Set.of(a, b), Set.copyOf(blacklistService.getBlockedUserIds(me)));
        stringRedisTemplate.delete("blacklist:" + me);
    }

    private int rows(long userId, long blockedUserId) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM blacklist WHERE user_id = ? AND blocked_user_id = ?",
                Integer.class, userId, blockedUserId);
    }

    private long insertUser(String nickname, String avatar, int gender) {
        Map<String, Object> row = new HashMap<>();
        // Phone is 199 followed by eight random digits (10,000,000 to 99,999,999), so repeated
        // runs are unlikely to clash on phone.
        row.put("phone", "199" + (10_000_000 + ThreadLocalRandom.current().nextInt(90_000_000)));
        row.put("nickname", nickname);
        row.put("avatar_url", avatar);
        row.put("gender", gender);
        row.put("birth_date", LocalDate.now().minusYears(25));
        // usingColumns limits the insert to these five columns; the generated user_id is returned
        // as the new user's id.
        return new SimpleJdbcInsert(jdbcTemplate).withTableName("users").usingGeneratedKeyColumns("user_id")
                .usingColumns("phone", "nickname", "avatar_url", "gender", "birth_date")
                .executeAndReturnKey(row).longValue();
    }
}
