/*
 * Keeps the order in which waiting users are tried for a match, as a Redis sorted set scored by
 * enqueue time in milliseconds, where a lower score means the user is tried sooner. When a Redis
 * call throws, adds, reads, size and removal fall back to an in-memory FIFO queue. Priority
 * changes and the single-top lookup have no fallback and just report failure. Removal clears the
 * local copy on either path.
 */
package com.cydenia.redis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis + 本地兜底的匹配队列
 * 当 Redis 操作失败（如 MISCONF）时，降级到 JVM 内存队列
 */
@Slf4j
@Component
public class RedisMatchQueue {
    private final RedisTemplate<String, Object> redisTemplate;
    private static final String MATCH_QUEUE_KEY = "match:queue"; // 匹配队列key（ZSET）
    /**
     * The TTL applies to the whole sorted set and is restarted by each add, so the queue expires
     * only after 24 hours with no new user.
     */
    private static final int QUEUE_EXPIRE_HOURS = 24; // 队列过期时间

    /** 本地兜底队列 */
    private final Queue<String> localQueue = new ConcurrentLinkedQueue<>();

    public RedisMatchQueue(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /** 添加用户到匹配队列 */
    public boolean addToQueue(String userId) {
        try {
            // The score is the enqueue time in ms, so earlier joiners sort first. Adding a user
            // who is already present overwrites its score with the current time and returns false,
            // since no new member was created.
            double score = System.currentTimeMillis(); // 按时间优先级
            Boolean ok = redisTemplate.opsForZSet().add(MATCH_QUEUE_KEY, userId, score);
            redisTemplate.expire(MATCH_QUEUE_KEY, QUEUE_EXPIRE_HOURS, TimeUnit.HOURS);
            return Boolean.TRUE.equals(ok);
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("addToQueue MISCONF, fallback to local queue");
            else log.error("addToQueue error", e);
            // The contains check keeps the local queue free of duplicates, at the cost of a linear
            // scan.
            if (!localQueue.contains(userId)) localQueue.offer(userId);
            return true; // 兜底也算“加入成功”
        }
    }

    /** 增加用户优先级 */
    public boolean increaseUserPriority(String userId, double priorityIncrease) {
        try {
            Double curr = redisTemplate.opsForZSet().score(MATCH_QUEUE_KEY, userId);
            // A user who is absent from the set is not added here, and false tells the caller
            // nothing changed.
            if (curr == null) return false;
            // Subtracting moves the user forward: an increase of 5.0 on a score of 1,000,000 gives
            // 999,995, as if the user had joined 5 ms earlier.
            redisTemplate.opsForZSet().incrementScore(MATCH_QUEUE_KEY, userId, -priorityIncrease); // 负数即提前
            return true;
        } catch (Exception e) {
            log.error("increaseUserPriority error", e);
            return false;
        }
    }

    /** 获取最高优先级用户 */
    public String getHighestPriorityUser() {
        try {
            Set<Object> res = redisTemplate.opsForZSet().range(MATCH_QUEUE_KEY, 0, 0);
            if (res == null || res.isEmpty()) return null;
            return res.iterator().next().toString();
        } catch (Exception e) {
            log.error("getHighestPriorityUser error", e);
            return null;
        }
    }

    /** 获取Top N 优先级用户（按分数从小到大） */
    public List<String> getTopPriorityUsers(int count) {
        try {
            // Ranks are ascending and inclusive, so a count of 3 reads ranks 0 to 2. The count
            // must be at least 1, because an end rank of -1 means the last rank and would return
            // the whole set.
            Set<Object> res = redisTemplate.opsForZSet().range(MATCH_QUEUE_KEY, 0, count - 1);
            if (res == null || res.isEmpty()) return Collections.emptyList();
            return res.stream().map(Object::toString).collect(Collectors.toList());
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("getTopPriorityUsers MISCONF, use local queue");
            else log.error("getTopPriorityUsers error", e);
            // 本地兜底：简单 FIFO 模拟
            List<String> list = new ArrayList<>();
            // Iterating the queue reads without removing anything, which mirrors the Redis range,
            // so users stay queued until removeFromQueue.
            for (String v : localQueue) { // 只查看不取出，与 Redis 一致
                if (list.size() >= count) break;
                list.add(v);
            }
            return list;
        }
    }

    /** 从队列中移除用户 */
    public boolean removeFromQueue(String userId) {
        try {
            Long removed = redisTemplate.opsForZSet().remove(MATCH_QUEUE_KEY, userId);
            boolean ok = removed != null && removed > 0;
            // 本地也尽量清理
            localQueue.remove(userId);
            return ok;
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("removeFromQueue MISCONF, local queue only");
            else log.error("removeFromQueue error", e);
            localQueue.remove(userId);
            return true;
        }
    }

    /** 检查用户是否在队列中 */
    public boolean isUserInQueue(String userId) {
        try {
            return redisTemplate.opsForZSet().score(MATCH_QUEUE_KEY, userId) != null;
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("isUserInQueue MISCONF, use local queue");
            else log.error("isUserInQueue error", e);
            return localQueue.contains(userId);
        }
    }

    /** 获取队列大小 */
    public long getQueueSize() {
        try {
            Long size = redisTemplate.opsForZSet().size(MATCH_QUEUE_KEY);
            return size != null ? size : 0L;
        } catch (Exception e) {
            if (isMisconf(e)) log.warn("getQueueSize MISCONF, use local size");
            else log.error("getQueueSize error", e);
            // In the fallback the size is the local queue's, which holds only users whose Redis
            // add failed.
            return localQueue.size();
        }
    }

    private boolean isMisconf(Exception e) {
        String msg = e == null ? null : e.getMessage();
        return msg != null && msg.toLowerCase().contains("misconf");
    }
}
