/*
 * Every second, this takes up to 20 users from the Redis match queue via getTopPriorityUsers, but
 * only when at least two are waiting. A user who is no longer in the match pool, or whose match
 * data is missing, is removed from the queue. For anyone else the match service tries a pairing: a
 * match is created on success, and the user's queue priority is raised by 5 on failure.
 */
package com.cydenia.schedule;

import com.cydenia.entity.MatchData;
import com.cydenia.redis.RedisMatchPool;
import com.cydenia.redis.RedisMatchQueue;
import com.cydenia.service.MatchService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 匹配调度器：集中式匹配调度
 * 
 * 定时任务负责：
 * 1. 批量取出队列中的用户
 * 2. 逐个尝试匹配
 * 3. 匹配成功则创建匹配
 * 4. 匹配失败提高优先级
 */
@Component
@EnableScheduling
public class MatchScheduler {

    private static final Logger log = LoggerFactory.getLogger(MatchScheduler.class);

    private final MatchService matchService;
    private final RedisMatchQueue matchQueue;
    private final RedisMatchPool redisMatchPool;

    public MatchScheduler(MatchService matchService, RedisMatchQueue matchQueue, RedisMatchPool redisMatchPool) {
        this.matchService = matchService;
        this.matchQueue = matchQueue;
        this.redisMatchPool = redisMatchPool;
    }

    /**
     *  每1秒执行一次集中式匹配
     */
    @Scheduled(fixedRate = 1000)
    public void scheduleMatching() {
        // 队列中至少有两人时才执行
        long q = matchQueue.getQueueSize();
        // With zero or one queued user no pair can form, so the tick returns early.
        if (q <= 1) return;

        // 一次批量取出最多 20 个用户
        int batch = (int) Math.min(20, q);
        // For example, q = 7 gives a batch of 7, while q = 50 is capped at 20.
        List<String> users = matchQueue.getTopPriorityUsers(batch);

        for (String uid : users) {
            // 若该用户已不在池中，直接从队列移除
            if (!redisMatchPool.isUserInPool(uid)) {
                // Removing stale entries keeps later ticks from picking the same user again.
                matchQueue.removeFromQueue(uid);
                continue;
            }

            // 取出用户匹配数据（如果为空，从队列移除）
            MatchData data = redisMatchPool.getUserMatchData(uid);
            if (data == null) {
                matchQueue.removeFromQueue(uid);
                continue;
            }

            // 尝试匹配
            MatchService.MatchResult r = matchService.tryMatch(uid, data);
            // A failed attempt leaves the user queued, so they are retried on the next tick.
            if (r.isMatched()) {
                // 成功匹配，创建匹配记录
                matchService.createMatch(uid, r.getMatchedUserId(), r.getMatchScore());
            } else {
                // 未匹配：提升优先级（+5）
                matchQueue.increaseUserPriority(uid, 5.0);
            }
        }
    }

}
