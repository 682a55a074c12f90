/*
 * Tests matchmaking through its HTTP endpoints and by calling the pool, queue and service beans
 * directly, then inspects Redis: the match:pool set, the match:queue sorted set, the per-user
 * match:user:{id} value and the match:lock:{id} key. A background scheduler may pair queued users
 * at any moment, so tests wait with goneWithin instead of asserting at once. Each user gets a
 * random id, and the two users meant to pair share a random interest tag plus the same age and
 * coordinates, so they score fully only with each other.
 */
package com.cydenia.controller;

import com.cydenia.entity.MatchData;
import com.cydenia.redis.RedisMatchPool;
import com.cydenia.redis.RedisMatchQueue;
import com.cydenia.service.MatchService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisTemplate;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 牵手匹配：/match/start、/match/cancel、/match/health 与每秒运行的 MatchScheduler（共用 Redis 的 match:pool / match:user:{id} / match:queue）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class MatchControllerTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private RedisMatchPool pool;
    @Autowired
    private RedisMatchQueue queue;
    @Autowired
    private MatchService matchService;

    private final ObjectMapper json = new ObjectMapper();

    /** 兴趣、年龄、位置都与他人不同；同 tag 的两人彼此满分 */
    private static MatchData data(String userId, int gender, String tag, int age, double lat, double lon) {
        MatchData d = new MatchData();
        d.setUserId(userId);
        d.setNickname("匹配" + userId);
        d.setGender(gender);
        d.setAge(age);
        d.setInterests(List.of(tag));
        d.setLatitude(lat);
        d.setLongitude(lon);
        return d;
    }

    private static String id() {
        return "m-" + UUID.randomUUID();
    }

    private JsonNode post(String url, Object body) throws Exception {
        return json.readTree(rest.postForObject(url, body, String.class));
    }

    private boolean inPool(String id) {
        // Boolean.TRUE.equals treats a null reply as not a member.
        return Boolean.TRUE.equals(redisTemplate.opsForSet().isMember("match:pool", id));
    }

    private boolean inQueue(String id) {
        // A null score means the id is not in the sorted set.
        return redisTemplate.opsForZSet().score("match:queue", id) != null;
    }

    /**
     * Polls every 200 ms until every id is absent from the pool, the queue and its match:user key,
     * returning false if the deadline passes first.
     */
    private boolean goneWithin(long millis, String... ids) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            boolean gone = true;
            for (String id : ids) {
                // &= keeps gone true only if all ids have left all three structures.
                gone &= !inPool(id) && !inQueue(id) && !Boolean.TRUE.equals(redisTemplate.hasKey("match:user:" + id));
            }
            if (gone) return true;
            Thread.sleep(200);
        }
        return false;
    }

    @Test
    void twoStartedUsersWhoseDataMatchArePairedAndLeavePoolAndQueue() throws Exception {
        String tag = UUID.randomUUID().toString();
        String a = id();
        String b = id();

        // No partner is waiting yet, so the first user is stored in the pool and the queue.
        JsonNode first = post("/match/start", data(a, 0, tag, 97, -80.1, 101.1));
        assertEquals("waiting", first.get("status").asText());
        assertTrue(inPool(a) && inQueue(a));
        // RedisTemplate deserializes the stored value back into MatchData, so the interest written
        // at start can be read.
        assertEquals(tag, ((MatchData) redisTemplate.opsForValue().get("match:user:" + a)).getInterests().get(0));

        JsonNode second = post("/match/start", data(b, 1, tag, 97, -80.1, 101.1));
        assertEquals(200, second.get("code").asInt());
        // The second start may pair at once or leave both users for the scheduler, so the pair is
        // only checked on success: the requester is user1 and the waiting user is user2.
        if ("success".equals(second.get("status").asText())) {
            assertEquals(b, second.at("/data/user1Id").asText());
            assertEquals(a, second.at("/data/user2Id").asText());
            assertEquals(a, second.at("/data/user2Info/userId").asText());
        }
        // Either way, both users must leave the pool, the queue and their data keys within 10
        // seconds.
        assertTrue(goneWithin(10_000, a, b));
    }

    @Test
    void schedulerPairsQueuedUsersWhoseDataMatchAndLeavesOthersWaiting() throws Exception {
        String tag = UUID.randomUUID().toString();
        String a = id();
        String b = id();
        String lonely = id();
        // 直接放入池与队列（不经 /match/start 的即时匹配），只有 MatchScheduler 能把他们配对
        for (MatchData d : List.of(data(a, 0, tag, 96, -81.2, 102.2), data(b, 1, tag, 96, -81.2, 102.2),
                data(lonely, 0, UUID.randomUUID().toString(), 3, 81.3, -103.3))) {
            pool.addToPool(d);
            queue.addToQueue(d.getUserId());
        }
        try {
            assertTrue(goneWithin(10_000, a, b));
            // The lonely user has a different tag, age 3 and far-off coordinates, so no one pairs
            // with it and it stays waiting.
            assertTrue(inPool(lonely) && inQueue(lonely));
        } finally {
            // Cancelling removes the lonely user so it does not linger in the shared Redis.
            post("/match/cancel?userId=" + lonely, null);
        }
    }

    @Test
    void candidateStaysLockedUntilCreateMatchTakesItOutOfThePool() {
        String tag = UUID.randomUUID().toString();
        String a = id();
        String b = id();
        String c = id();
        pool.addToPool(data(a, 0, tag, 94, -83.5, 105.5));
        try {
            // tryMatch finds a as the candidate; the next assertion shows that a stays locked
            // after this call.
            MatchService.MatchResult first = matchService.tryMatch(b, data(b, 1, tag, 94, -83.5, 105.5));
            assertEquals(a, first.getMatchedUserId());
            // 另一个匹配者（如调度器）在 createMatch 之前不能再拿到同一候选人
            assertFalse(matchService.tryMatch(c, data(c, 1, tag, 94, -83.5, 105.5)).isMatched());
            // createMatch takes a out of the pool and releases match:lock:a.
            matchService.createMatch(b, a, first.getMatchScore());
            assertFalse(inPool(a) || Boolean.TRUE.equals(redisTemplate.hasKey("match:lock:" + a)));
        } finally {
            // Removing a again in finally clears the pool if an assertion failed before
            // createMatch.
            pool.removeFromPool(a);
        }
    }

    @Test
    void cancelTakesUserOutAndSaysWhenUserWasNotQueued() throws Exception {
        String u = id();
        // A unique tag, age 5 and distant coordinates keep this user from pairing while the test
        // runs.
        MatchData d = data(u, 0, UUID.randomUUID().toString(), 5, 82.4, -104.4);
        post("/match/start", d);
        assertTrue(inPool(u) && inQueue(u));
        // 匹配数据 30 分钟后过期而池成员仍在：再次开始匹配要重新写入数据
        redisTemplate.delete("match:user:" + u);
        // The user is still a pool member, yet starting again must rewrite the deleted data key.
        post("/match/start", d);
        assertTrue(inPool(u) && Boolean.TRUE.equals(redisTemplate.hasKey("match:user:" + u)));

        JsonNode cancelled = post("/match/cancel?userId=" + u, null);
        assertEquals("取消匹配成功", cancelled.get("msg").asText());
        assertFalse(inPool(u) || inQueue(u) || Boolean.TRUE.equals(redisTemplate.hasKey("match:user:" + u)));

        // A second cancel finds nothing to remove and answers the not-queued msg.
        assertEquals("您不在匹配队列中", post("/match/cancel?userId=" + u, null).get("msg").asText());
    }

    @Test
    void startWithoutUserIdIsRefusedAndHealthAnswers() throws Exception {
        // An empty MatchData has no userId; the refusal arrives as code 500 inside the body.
        JsonNode refused = post("/match/start", new MatchData());
        assertEquals(500, refused.get("code").asInt());
        assertEquals("用户ID不能为空", refused.get("msg").asText());

        JsonNode health = json.readTree(rest.getForObject("/match/health", String.class));
        assertEquals(200, health.get("code").asInt());
        // at reads the nested field by JSON Pointer.
        assertEquals("running", health.at("/data/status").asText());
    }
}
