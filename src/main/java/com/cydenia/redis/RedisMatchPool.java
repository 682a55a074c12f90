/*
 * Keeps users waiting for a match, and pairs that failed to match, in Redis, with in-memory copies
 * used whenever a Redis call throws. Each user has a MatchData value under match:user:<id> that
 * expires after 30 minutes. Membership lives in the set match:pool, which has no expiry, so a
 * member can outlive its data. Failed pairs are stored per user as a hash from the other user id
 * to an expiry timestamp. Each call falls back on its own, so local state is seen only by calls
 * whose Redis access failed.
 */
package com.cydenia.redis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydenia.entity.MatchData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis + 本地兜底的匹配池
 * 当 Redis 操作失败（如 MISCONF）时自动降级为 localUserData/localPool/localUnmatch
 */
@Slf4j
@Component
public class RedisMatchPool {
    private final RedisTemplate<String, Object> redisTemplate;
    private final ObjectMapper objectMapper;
    private static final String MATCH_POOL_KEY = "match:pool"; // 匹配池集合
    private static final int MATCH_REQUEST_EXPIRE_MINUTES = 30; // 匹配超时时间（30分钟）
    private static final String UNMATCH_KEY_PREFIX = "match:unmatch:";
    private static final int UNMATCH_EXPIRE_HOURS = 6;

    /** 本地兜底 */
    private final Map<String, MatchData> localUserData = new ConcurrentHashMap<>();
    /**
     * The local copies receive writes only when the matching Redis write fails, and removeFromPool
     * clears them on either path.
     */
    private final Set<String> localPool = ConcurrentHashMap.newKeySet();
    /** 简易本地 unmatched：Map<userId, Map<otherUserId, expireEpochMs>> */
    private final Map<String, Map<String, Long>> localUnmatch = new ConcurrentHashMap<>();

    public RedisMatchPool(RedisTemplate<String, Object> redisTemplate, ObjectMapper objectMapper) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    /** 添加用户到匹配池 */
    public boolean addToPool(MatchData matchData) {
        try {
            // 集合成员不过期而匹配数据 30 分钟过期：数据已过期时重新写入
            if (isUserInPool(matchData.getUserId()) && getUserMatchData(matchData.getUserId()) != null) return true;
            String key = userKey(matchData.getUserId());
            redisTemplate.opsForValue().set(key, matchData);
            redisTemplate.expire(key, MATCH_REQUEST_EXPIRE_MINUTES, TimeUnit.MINUTES);
            redisTemplate.opsForSet().add(MATCH_POOL_KEY, matchData.getUserId());
            return true;
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("addToPool MISCONF, fallback to local (writes disabled)");
            else log.error("addToPool error, fallback to local", e);
            // Every path reports success, so callers cannot tell a local-only add from a Redis
            // one.
            localUserData.put(matchData.getUserId(), matchData);
            localPool.add(matchData.getUserId());
            return true;
        }
    }

    /** 从匹配池移除用户 */
    public boolean removeFromPool(String userId) {
        try {
            redisTemplate.delete(userKey(userId));
            Long removed = redisTemplate.opsForSet().remove(MATCH_POOL_KEY, userId);
            // The local copies are cleared too, so an entry left from an earlier Redis failure is
            // not served later by the fallback reads.
            localUserData.remove(userId);
            localPool.remove(userId);
            // This is true only when Redis actually removed a set member; the fallback branch
            // returns true regardless.
            return removed != null && removed > 0;
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("removeFromPool MISCONF, fallback to local (writes disabled)");
            else log.error("removeFromPool error, fallback to local", e);
            localUserData.remove(userId);
            localPool.remove(userId);
            return true;
        }
    }

    /** 获取所有等待匹配的用户ID */
    public List<String> getAllUsersInPool() {
        try {
            Set<Object> ids = redisTemplate.opsForSet().members(MATCH_POOL_KEY);
            if (ids == null) return Collections.emptyList();
            return ids.stream().map(Object::toString).collect(Collectors.toList());
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("getAllUsersInPool MISCONF, use local pool");
            else log.error("getAllUsersInPool error, use local pool", e);
            return new ArrayList<>(localPool);
        }
    }

    /** 获取用户的匹配数据 */
    public MatchData getUserMatchData(String userId) {
        try {
            Object v = redisTemplate.opsForValue().get(userKey(userId));
            if (v == null) return null;
            // The stored value can come back as a MatchData, a JSON string or another deserialized
            // shape such as a map, depending on how it was serialized. Each form is mapped to
            // MatchData, and a parse error also lands in the local fallback.
            if (v instanceof MatchData) return (MatchData) v;
            if (v instanceof String) {
                return objectMapper.readValue((String) v, MatchData.class);
            }
            return objectMapper.convertValue(v, MatchData.class);
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("getUserMatchData MISCONF, use local");
            else log.error("getUserMatchData error, use local", e);
            return localUserData.get(userId);
        }
    }

    /** 检查用户是否在匹配池中 */
    public boolean isUserInPool(String userId) {
        try {
            return Boolean.TRUE.equals(redisTemplate.opsForSet().isMember(MATCH_POOL_KEY, userId));
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("isUserInPool MISCONF, use local");
            else log.error("isUserInPool error, use local", e);
            return localPool.contains(userId);
        }
    }

    // ===== 黑名单（记录未匹配成功的配对）=====

    /** 记录未配对成功用户对（双向写入） */
    public boolean recordUnmatch(String userId1, String userId2) {
        try {
            // Six hours in milliseconds is 6 * 3,600,000 = 21,600,000, and the long literal keeps
            // the product in long arithmetic.
            long expireAt = System.currentTimeMillis() + UNMATCH_EXPIRE_HOURS * 3600_000L;
            String k1 = UNMATCH_KEY_PREFIX + userId1;
            String k2 = UNMATCH_KEY_PREFIX + userId2;
            redisTemplate.opsForHash().put(k1, userId2, String.valueOf(expireAt));
            // The hash TTL is refreshed on each write, so the whole hash lives 6 hours past its
            // newest entry. The per-field timestamp is what lets older entries be ignored before
            // then.
            redisTemplate.expire(k1, UNMATCH_EXPIRE_HOURS, TimeUnit.HOURS);
            redisTemplate.opsForHash().put(k2, userId1, String.valueOf(expireAt));
            redisTemplate.expire(k2, UNMATCH_EXPIRE_HOURS, TimeUnit.HOURS);
            return true;
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("recordUnmatch MISCONF, use local");
            else log.error("recordUnmatch error, use local", e);

            long expireAt = System.currentTimeMillis() + UNMATCH_EXPIRE_HOURS * 3600_000L;
            // Both directions are stored so that a lookup from either user finds the pair.
            localUnmatch.computeIfAbsent(userId1, k -> new ConcurrentHashMap<>()).put(userId2, expireAt);
            localUnmatch.computeIfAbsent(userId2, k -> new ConcurrentHashMap<>()).put(userId1, expireAt);
            return true;
        }
    }

    /** 获取与该用户已配对失败的集合（未过期） */
    public Set<String> getUserUnmatchedSet(String userId) {
        try {
            Map<Object, Object> map = redisTemplate.opsForHash().entries(UNMATCH_KEY_PREFIX + userId);
            if (map == null || map.isEmpty()) return Collections.emptySet();
            long now = System.currentTimeMillis();
            Set<String> rs = new HashSet<>();
            for (Map.Entry<Object, Object> e : map.entrySet()) {
                // Fields hold the expiry as a decimal string. An unparsable value throws and sends
                // the whole call to the local fallback.
                long expireAt = Long.parseLong(String.valueOf(e.getValue()));
                // An entry counts only while now is strictly before its expiry; for example, one
                // written at time t drops out at t + 21,600,000 ms.
                if (now < expireAt) rs.add(String.valueOf(e.getKey()));
            }
            return rs;
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("getUserUnmatchedSet MISCONF, use local");
            else log.error("getUserUnmatchedSet error, use local", e);

            // The local map is read with the same expiry rule, and an unknown user yields an empty
            // set.
            Map<String, Long> m = localUnmatch.getOrDefault(userId, Collections.emptyMap());
            long now = System.currentTimeMillis();
            Set<String> rs = new HashSet<>();
            for (Map.Entry<String, Long> en : m.entrySet()) {
                if (now < en.getValue()) rs.add(en.getKey());
            }
            return rs;
        }
    }

    // =============== helpers ===============
    private String userKey(String userId) { return "match:user:" + userId; }

    // 判断是否 MISCONF 错误
    private boolean isMisconf(Exception e) {
        String msg = e == null ? null : e.getMessage();
        // This matches the Redis MISCONF error by a case-insensitive search of the message. It
        // only chooses the log level, since both branches fall back the same way.
        return msg != null && msg.toLowerCase().contains("misconf");
    }
}
