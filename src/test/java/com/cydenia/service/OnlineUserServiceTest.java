/*
 * Checks that a user stays online while any of their sessions remains, and that the online count
 * counts users rather than sessions. The user count is compared with a baseline taken first,
 * because other users may already be online in the shared Redis. A second case shortens the
 * session set's expiry by hand and checks that a heartbeat pushes it back up.
 */
package com.cydenia.service;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 在启动的程序中直接调用 OnlineUserService，状态存在 Redis
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class OnlineUserServiceTest {

    @Autowired
    private OnlineUserService onlineUserService;

    @Autowired
    private StringRedisTemplate redis;

    @Test
    void userStaysOnlineUntilLastSessionLeaves() {
        // Ids are drawn from 1.5 to 2 billion so these users are unlikely to clash with other
        // data; v is simply the next id.
        long u = ThreadLocalRandom.current().nextLong(1_500_000_000L, 2_000_000_000L), v = u + 1;
        long before = onlineUserService.getOnlineUserCount();
        onlineUserService.userOnline(u, "s1");
        onlineUserService.userOnline(u, "s2");
        // Three sessions for two users, so the count rises by 2, not 3.
        onlineUserService.userOnline(v, "s3");
        assertTrue(onlineUserService.isUserOnline(u));
        assertEquals(Set.of("s1", "s2"), onlineUserService.getUserSessions(u));
        assertEquals(before + 2, onlineUserService.getOnlineUserCount());

        // Dropping s1 leaves s2, so u must still be online.
        onlineUserService.userOffline(u, "s1");
        assertTrue(onlineUserService.isUserOnline(u));
        assertEquals(Set.of("s2"), onlineUserService.getUserSessions(u));
        onlineUserService.userOffline(u, "s2");
        onlineUserService.userOffline(v, "s3");
        assertFalse(onlineUserService.isUserOnline(u));
        assertEquals(Set.of(), onlineUserService.getUserSessions(u));
        assertEquals(before, onlineUserService.getOnlineUserCount());
    }

    @Test
    void heartbeatKeepsSessionSetAlive() {
        long u = ThreadLocalRandom.current().nextLong(1_500_000_000L, 2_000_000_000L);
        onlineUserService.userOnline(u, "s1");
        // The assertion below only needs the heartbeat to lift the expiry above 60 seconds, so the
        // exact expiry it sets is not pinned here.
        redis.expire("chat:online:sessions:" + u, 10, TimeUnit.SECONDS);  // 连接已近 5 分钟
        onlineUserService.updateHeartbeat(u);
        assertTrue(redis.getExpire("chat:online:sessions:" + u) > 60);
        // Removes the session so the user does not stay counted as online for later runs.
        onlineUserService.userOffline(u, "s1");
    }
}
