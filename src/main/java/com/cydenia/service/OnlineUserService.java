/*
 * Tracks user presence in Redis using two keys per user. `chat:online:users:<id>` holds a map with
 * sessionId, lastHeartbeat and onlineTime, and `chat:online:sessions:<id>` holds a set of the
 * user's session ids. Both keys get a 5-minute TTL that heartbeats refresh, so a user stays online
 * only while heartbeats keep arriving within that window. Every Redis failure is caught: writes
 * just log it, and reads return false, an empty set or 0.
 */
package com.cydenia.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 在线用户状态管理服务
 * 用于管理用户的在线状态和WebSocket会话
 */
@Service
public class OnlineUserService {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 用户上线
     */
    public void userOnline(Long userId, String sessionId) {
        try {
            String key = "chat:online:users:" + userId;

            Map<String, Object> data = new HashMap<>();
            data.put("sessionId", sessionId);
            data.put("lastHeartbeat", System.currentTimeMillis());
            data.put("onlineTime", System.currentTimeMillis());

            // The map keeps only the most recent sessionId; multiple sessions are tracked in the
            // set below.
            redisTemplate.opsForValue().set(key, data, 5, TimeUnit.MINUTES);

            String sessionKey = "chat:online:sessions:" + userId;
            redisTemplate.opsForSet().add(sessionKey, sessionId);
            // The TTL applies to the whole set, so each login or heartbeat extends it for all
            // sessions.
            redisTemplate.expire(sessionKey, 5, TimeUnit.MINUTES);

            System.out.println("用户 " + userId + " 已上线，sessionId: " + sessionId);
        } catch (Exception e) {
            System.err.println("⚠️ Redis 操作失败，但 WebSocket 连接正常: " + e.getMessage());
            // 不影响 WebSocket 连接，只记录错误
            System.out.println("✅ 用户 " + userId + " 已上线（Redis 不可用），sessionId: " + sessionId);
        }
    }

    /**
     * 用户下线
     */
    public void userOffline(Long userId, String sessionId) {
        try {
            String key = "chat:online:users:" + userId;
            String sessionKey = "chat:online:sessions:" + userId;

            redisTemplate.opsForSet().remove(sessionKey, sessionId);

            Long sessionCount = redisTemplate.opsForSet().size(sessionKey);

            // Both keys are deleted only when the last session leaves; a null size is treated as
            // empty.
            if (sessionCount == null || sessionCount == 0) {
                redisTemplate.delete(key);
                redisTemplate.delete(sessionKey);
                System.out.println("用户 " + userId + " 已离线");
            } else {
                System.out.println("用户 " + userId + " 还有 " + sessionCount + " 个在线会话");
            }
        } catch (Exception e) {
            System.err.println("⚠️ Redis 操作失败: " + e.getMessage());
            System.out.println("✅ 用户 " + userId + " 已离线（Redis 不可用）");
        }
    }

    /**
     * 更新用户心跳
     */
    public void updateHeartbeat(Long userId) {
        try {
            String key = "chat:online:users:" + userId;
            Object obj = redisTemplate.opsForValue().get(key);
            // An expired or missing key yields null, so nothing is written. A heartbeat cannot
            // revive a user whose key has lapsed, and the set's TTL is not refreshed in that case.
            if (obj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) obj;
                data.put("lastHeartbeat", System.currentTimeMillis());
                // Rewriting the value resets its TTL to the full 5 minutes.
                redisTemplate.opsForValue().set(key, data, 5, TimeUnit.MINUTES);
                redisTemplate.expire("chat:online:sessions:" + userId, 5, TimeUnit.MINUTES);
            }
        } catch (Exception e) {
            // 心跳更新失败，不影响 WebSocket 功能
        }
    }

    /**
     * 检查用户是否在线
     */
    public boolean isUserOnline(Long userId) {
        try {
            String key = "chat:online:users:" + userId;
            // Presence depends only on the value key, not on the session set.
            return Boolean.TRUE.equals(redisTemplate.hasKey(key));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取用户的所有会话ID
     */
    @SuppressWarnings("unchecked")
    public Set<Object> getUserSessions(Long userId) {
        try {
            String sessionKey = "chat:online:sessions:" + userId;
            return redisTemplate.opsForSet().members(sessionKey);
        } catch (Exception e) {
            System.err.println("⚠️ 获取用户会话失败: " + e.getMessage());
            return new HashSet<>();
        }
    }

    /**
     * 获取在线用户数量
     */
    public long getOnlineUserCount() {
        try {
            // The `KEYS` pattern walks the whole Redis keyspace, so its cost grows with database
            // size; each online user has exactly one matching key.
            Set<String> keys = redisTemplate.keys("chat:online:users:*");
            return keys != null ? keys.size() : 0;
        } catch (Exception e) {
            System.err.println("⚠️ 获取在线用户数量失败: " + e.getMessage());
            return 0;
        }
    }
}
