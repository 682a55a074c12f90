/*
 * Calls the like and favorite service directly inside a running application. For each post it
 * checks that the counter column in user_dynamics, the Redis counter string and the number of like
 * or favorite rows for the user all move together. Posts are created fresh through insertDynamic,
 * and each test deletes the Redis counter key first so counting starts from nothing. The tests
 * cover repeated, unmatched and cross-user calls.
 */
package com.cydenia.service;

import com.cydenia.common.PageResult;
import com.cydenia.vo.DynamicVO;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 点赞 / 收藏（无控制器）：在启动的程序中直接调用 InteractionService
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class InteractionServiceImplTest {

    @Autowired
    private InteractionService service;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private StringRedisTemplate redis;

    /**
     * JUnit makes a new instance for each test method, so every test acts as its own random user.
     */
    private final int userId = ThreadLocalRandom.current().nextInt(1_000_000_000, 2_000_000_000);

    @Test
    void likeAndUnlikeKeepTableAndRedisCountsInStep() {
        int id = insertDynamic();
        String key = "dynamic:like:" + id;
        redis.delete(key);

        service.like(userId, id);
        // A second like by the same user changes nothing, so all three counts stay at 1.
        service.like(userId, id);
        assertCounts("like_count", "dynamic_likes", key, id, 1);

        // 第二次取消不会让计数变成负数
        service.unlike(userId, id);
        service.unlike(userId, id);
        assertCounts("like_count", "dynamic_likes", key, id, 0);

        // 未点赞时取消，不扣掉别人的点赞
        service.like(userId + 1, id);
        // User userId+1 still likes the post, so this unlike must leave both counters at 1.
        service.unlike(userId, id);
        assertEquals("1", redis.opsForValue().get(key));
        assertEquals(1, jdbc.queryForObject("SELECT like_count FROM user_dynamics WHERE dynamic_id = ?", Integer.class, id));
    }

    @Test
    void aSecondFavoriteHitsTheUniqueKeyAndChangesNothing() {
        int id = insertDynamic();
        String key = "dynamic:favorite:" + id;
        redis.delete(key);

        service.favorite(userId, id);
        // The repeated favorite hits the unique key on dynamic_favorites and must not bump either
        // counter.
        service.favorite(userId, id);
        assertCounts("favorite_count", "dynamic_favorites", key, id, 1);

        service.unfavorite(userId, id);
        assertCounts("favorite_count", "dynamic_favorites", key, id, 0);

        service.favorite(userId + 1, id);
        service.unfavorite(userId, id);
        assertEquals("1", redis.opsForValue().get(key));
        assertEquals(1, jdbc.queryForObject("SELECT favorite_count FROM user_dynamics WHERE dynamic_id = ?", Integer.class, id));
    }

    @Test
    void favoritesAreListedInPages() {
        Set<Integer> ids = Set.of(insertDynamic(), insertDynamic(), insertDynamic());
        ids.forEach(id -> service.favorite(userId, id));

        // Pages are numbered from 1 here; three favorites with a page size of 2 split into 2 and
        // 1.
        PageResult<DynamicVO> first = service.listFavorites(userId, 1, 2);
        PageResult<DynamicVO> second = service.listFavorites(userId, 2, 2);
        assertEquals(3, first.getTotal());
        assertEquals(2, first.getList().size());
        assertEquals(1, second.getList().size());
        Set<Integer> listed = new HashSet<>();
        first.getList().forEach(vo -> listed.add(vo.getDynamicId()));
        second.getList().forEach(vo -> listed.add(vo.getDynamicId()));
        assertEquals(ids, listed);
        // Each listed post shows a favorite count of 1, the single favorite made above.
        assertEquals(1, first.getList().get(0).getFavoriteCount());

        // A user with no favorites gets a total of 0 and an empty list, not an error.
        PageResult<DynamicVO> none = service.listFavorites(userId + 1, 1, 2);
        assertEquals(0, none.getTotal());
        assertTrue(none.getList().isEmpty());
    }

    private int insertDynamic() {
        KeyHolder keys = new GeneratedKeyHolder();
        // A prepared statement with RETURN_GENERATED_KEYS is used so the generated dynamic_id can
        // be read back from the key holder.
        jdbc.update(c -> {
            PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO user_dynamics (user_id, content, visibility, audit_status) VALUES (?, 'interaction', 1, 1)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, userId);
            return ps;
        }, keys);
        return keys.getKey().intValue();
    }

    // 动态表计数、Redis 计数与记录行数一致
    private void assertCounts(String column, String table, String key, int id, int expected) {
        // The table count here only covers rows for userId, so expected must match this user's own
        // likes or favorites.
        assertEquals(expected, jdbc.queryForObject("SELECT " + column + " FROM user_dynamics WHERE dynamic_id = ?", Integer.class, id));
        assertEquals(String.valueOf(expected), redis.opsForValue().get(key));
        assertEquals(expected, jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE dynamic_id = ? AND user_id = ?",
                Integer.class, id, userId));
    }
}
