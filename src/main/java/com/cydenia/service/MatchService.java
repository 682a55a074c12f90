/*
 * Takes one user's match request and either pairs them with another user in the Redis pool or
 * leaves them waiting. A request locks the user's own key `match:lock:<id>` with a random value
 * for 30 s, adds the user to the pool and queue, then runs `tryMatch`. `tryMatch` locks each
 * candidate's same-named key with the requester's id for 5 s and keeps that lock on the first
 * candidate scoring at least `MATCH_THRESHOLD`. `createMatch` must then run to remove both users
 * and release that candidate lock. When a Redis lock call throws, locking falls back to
 * `localLocks`, a map of key to expiry millis held only in this JVM.
 */
package com.cydenia.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydenia.entity.MatchData;
import com.cydenia.redis.RedisMatchPool;
import com.cydenia.redis.RedisMatchQueue;
import com.cydenia.util.MatchingAlgorithmUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MatchService {

    private final RedisMatchPool redisMatchPool;
    private final ObjectMapper objectMapper;
    private final RedisMatchQueue matchQueue;
    private final RedisTemplate<String, Object> redisTemplate;

    // 最小匹配阈值
    private static final double MATCH_THRESHOLD = 50.0;

    // 本地简易降级锁 (当 Redis 操作异常时使用)
    private final ConcurrentHashMap<String, Long> localLocks = new ConcurrentHashMap<>();

    public MatchService(RedisMatchPool redisMatchPool, ObjectMapper objectMapper,
                        RedisMatchQueue matchQueue, RedisTemplate<String, Object> redisTemplate) {
        this.redisMatchPool = redisMatchPool;
        this.objectMapper = objectMapper;
        this.matchQueue = matchQueue;
        this.redisTemplate = redisTemplate;
    }

    public Map<String, Object> handleMatchRequest(MatchData data) {
        String userId = data.getUserId();
        try {
            // 简易加锁防止重复提交 (使用安全封装)
            String lockKey = "match:lock:" + userId;
            String lockVal = UUID.randomUUID().toString();
            // The 30 s TTL lets the lock lapse even if the release below never runs. A key
            // currently held by another request's `tryMatch` also makes this fail, so a user who
            // is being paired right now gets the "already matching" reply.
            boolean locked = acquireLockWithFallback(lockKey, lockVal, 30_000);
            if (!locked) {
                return createErrorResponse("您已在匹配中，请稍候");
            }
            try {
                // 加入匹配池
                boolean added = redisMatchPool.addToPool(data);
                // An early return here still passes through the `finally` below, so the lock is
                // released.
                if (!added) {
                    return createErrorResponse("加入匹配池失败");
                }
                // A queue failure is ignored because `tryMatch` reads only the pool.
                try { matchQueue.addToQueue(userId); } catch (Exception ignore) {}

                // 尝试获取匹配
                MatchResult r = tryMatch(userId, data);
                // The requester becomes user1 and the found candidate user2, which is the order
                // `createMatch` relies on to release the candidate lock.
                if (r.isMatched()) {
                    Map<String, Object> matchInfo = createMatch(userId, r.getMatchedUserId(), r.getMatchScore());
                    return createSuccessResponse("匹配成功", matchInfo);
                }
                return createWaitingResponse("正在等待匹配中...");
            } finally {
                // The same random value is passed, so the Redis compare-and-delete removes the key
                // only if this request still owns it.
                releaseLockWithFallback(lockKey, lockVal);
            }
        } catch (Exception e) {
            log.error("handleMatchRequest error", e);
            String msg = e.getMessage();
            // A message containing "misconf" in any case gets a generic busy reply; any other
            // message is echoed to the caller.
            if (msg != null && msg.toLowerCase().contains("misconf")) {
                return createErrorResponse("匹配服务繁忙，请稍后再试");
            }
            return createErrorResponse("匹配失败：" + (msg != null ? msg : "未知错误"));
        }
    }

    /**
     * Scans the pool in the order `getAllUsersInPool` returns and takes the first candidate whose
     * score is at least 50, not the highest scorer. If none qualifies, the best sub-threshold
     * candidate is recorded in this user's unmatched set so later scans skip it. For example,
     * scores A=30 and B=42 record B and return (false, null, 0).
     */
    public MatchResult tryMatch(String userId, MatchData userData) {
        List<String> online = redisMatchPool.getAllUsersInPool();
        Set<String> unmatched = redisMatchPool.getUserUnmatchedSet(userId);
        Map<String, Double> scores = new HashMap<>();
        for (String other : online) {
            if (userId.equals(other)) continue;
            if (unmatched.contains(other)) continue;
            MatchData od = redisMatchPool.getUserMatchData(other);
            if (od == null) continue;
            String otherLockKey = "match:lock:" + other;
            // Using the requester id as the lock value lets `createMatch` release the lock knowing
            // only the two user ids.
            String otherLockVal = userId; // 匹配成功时由 createMatch 凭此释放
            // 对对方加锁(安全包装)
            boolean ok;
            try {
                // A null reply from `setIfAbsent` counts as not acquired.
                ok = Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(otherLockKey, otherLockVal, 5, TimeUnit.SECONDS));
            } catch (Exception ex) {
                // 降级: 本地短期锁 5s
                ok = acquireLockWithFallback(otherLockKey, otherLockVal, 5_000);
            }
            // A candidate whose key is already held, by its own request or another scan, is
            // skipped without scoring.
            if (!ok) continue;
            boolean matched = false;
            try {
                // The pool is re-checked after locking. This `continue` still runs the `finally`,
                // which releases the lock because `matched` is false.
                if (!redisMatchPool.isUserInPool(other)) continue; // 已被其他请求拿走
                double score = MatchingAlgorithmUtils.calculateMatchScore(userData, od);
                scores.put(other, score);
                if (score >= MATCH_THRESHOLD) {
                    // The flag is set before the return so the `finally` sees it and keeps the
                    // candidate lock.
                    matched = true; // 对方的锁保留到 createMatch 将其移出匹配池
                    return new MatchResult(true, other, score);
                }
            } finally {
                if (!matched) releaseLockWithFallback(otherLockKey, otherLockVal);
            }
        }
        // Only candidates that were locked and still pooled reach `scores`, and all of them are
        // below the threshold, since any candidate at or above it returns early.
        if (!scores.isEmpty()) {
            // 记录得分最高但未达阈值的候选
            Map.Entry<String, Double> best = scores.entrySet().stream().max(Map.Entry.comparingByValue()).get();
            redisMatchPool.recordUnmatch(userId, best.getKey());
        }
        return new MatchResult(false, null, 0);
    }

    /**
     * If any exception occurs, an empty map is returned, and the caller still wraps it as a
     * success response.
     */
    public Map<String, Object> createMatch(String u1, String u2, double score) {
        try {
            String roomId = UUID.randomUUID().toString();

            // 获取两个用户的完整信息
            Map<String, Object> user1Info = buildUserInfo(u1);
            // Both profiles are read before either user is removed from the pool below.
            Map<String, Object> user2Info = buildUserInfo(u2);

            log.info("创建匹配: u1={}, u2={}, score={}", u1, u2, score);
            log.info("用户1信息: {}", user1Info);
            log.info("用户2信息: {}", user2Info);

            // 从池与队列移除
            redisMatchPool.removeFromPool(u1);
            redisMatchPool.removeFromPool(u2);
            matchQueue.removeFromQueue(u1);
            matchQueue.removeFromQueue(u2);
            // The expected value `u1` equals the value `tryMatch` used when it locked `u2`. If
            // that lock already expired or was taken by someone else, the script deletes nothing.
            releaseLockWithFallback("match:lock:" + u2, u1); // tryMatch 对 u2 所加的锁

            // 构造匹配信息
            Map<String, Object> matchInfo = new HashMap<>();
            matchInfo.put("roomId", roomId);
            matchInfo.put("matchScore", score);
            matchInfo.put("user1Id", u1);
            matchInfo.put("user2Id", u2);
            matchInfo.put("user1Info", user1Info); // 完整的用户1信息
            matchInfo.put("user2Info", user2Info); // 完整的用户2信息
            matchInfo.put("matchTime", System.currentTimeMillis());

            log.info("匹配信息已创建: {}", matchInfo);
            return matchInfo;

        } catch (Exception e) {
            log.error("createMatch error", e);
            return new HashMap<>();
        }
    }

    /**
     * 构建用户信息，供匹配成功后使用
     */
    private Map<String, Object> buildUserInfo(String userId) {
        // A missing pool entry gives an empty map, never null.
        MatchData data = redisMatchPool.getUserMatchData(userId);
        Map<String, Object> m = new HashMap<>();
        if (data != null) {
            m.put("userId", data.getUserId());
            m.put("nickname", data.getNickname());
            m.put("gender", data.getGender());
            m.put("age", data.getAge());
            m.put("avatarUrl", data.getAvatarUrl());
            m.put("interests", data.getInterests());
            m.put("city", data.getCity());
            m.put("introduction", data.getIntroduction());
        }
        return m;
    }

    public boolean removeFromMatchPool(String userId) {
        // Both removals always run, because neither is short-circuited; the result is true if the
        // user was present in either store.
        boolean poolRemoved = redisMatchPool.removeFromPool(userId);
        boolean queueRemoved = matchQueue.removeFromQueue(userId);
        return poolRemoved || queueRemoved;
    }

    /**
     * The Lua script checks the value and deletes the key in one atomic Redis step, so a lock
     * re-taken by another owner after expiry is left alone.
     */
    private void releaseLock(String key, String expect) {
        try {
            String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
            redisTemplate.execute(new DefaultRedisScript<>(script, Long.class), Collections.singletonList(key), expect);
        } catch (Exception e) {
            // The local fallback entry stores only an expiry time, so it is removed without any
            // owner check.
            localLocks.remove(key); // Redis 不可用时加的是本地锁
        }
    }

    /**
     * 尝试加锁: Redis 不可用则退化到本地短期锁(基于当前 JVM)。
     */
    private boolean acquireLockWithFallback(String key, String val, long ttlMillis) {
        try {
            // Sets the key only if it is absent, with a millisecond TTL.
            Boolean ok = redisTemplate.opsForValue().setIfAbsent(key, val, ttlMillis, TimeUnit.MILLISECONDS);
            return Boolean.TRUE.equals(ok);
        } catch (Exception e) {
            // 本地锁
            long now = System.currentTimeMillis();
            // A null from `putIfAbsent` means the key was free and is now held. For an expired
            // entry, for example expireAt=1000 and now=1200, `replace` compares against 1000, so
            // only one racing thread can install 1200+ttl.
            Long expireAt = localLocks.putIfAbsent(key, now + ttlMillis);
            if (expireAt == null) return true; // 成功占用
            if (expireAt < now) { // 过期, 允许覆盖（仅一方能替换成功）
                return localLocks.replace(key, expireAt, now + ttlMillis);
            }
            return false;
        }
    }

    private void releaseLockWithFallback(String key, String val) {
        try {
            releaseLock(key, val); // 内部已处理异常（释放本地锁）
        } catch (Exception ignore) {
            localLocks.remove(key);
        }
    }

    /**
     * Success and waiting replies both carry code 200 and differ only in `status`; errors use code
     * 500 with no data field.
     */
    private Map<String, Object> createSuccessResponse(String message, Map<String, Object> data) {
        Map<String, Object> response = new HashMap<>();
        response.put("code", 200);
        response.put("msg", message);
        response.put("status", "success");
        response.put("data", data);
        return response;
    }

    private Map<String, Object> createWaitingResponse(String message) {
        Map<String, Object> response = new HashMap<>();
        response.put("code", 200);
        response.put("msg", message);
        response.put("status", "waiting");
        return response;
    }

    private Map<String, Object> createErrorResponse(String message) {
        Map<String, Object> response = new HashMap<>();
        response.put("code", 500);
        response.put("msg", message);
        response.put("status", "error");
        return response;
    }

    /**
     * An immutable result; a no-match result carries a null id and a score of 0.
     */
    public static class MatchResult {
        private final boolean matched;
        private final String matchedUserId;
        private final double matchScore;
        public MatchResult(boolean matched, String matchedUserId, double matchScore) {
            this.matched = matched;
            this.matchedUserId = matchedUserId;
            this.matchScore = matchScore;
        }
        public boolean isMatched() { return matched; }
        public String getMatchedUserId() { return matchedUserId; }
        public double getMatchScore() { return matchScore; }
    }
}
