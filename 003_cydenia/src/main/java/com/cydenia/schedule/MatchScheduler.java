/*
 * Runs once a second, takes up to 20 of the lowest-scored users from the Redis match queue, drops
 * those whose pool entry or match data is gone, and asks MatchService to pair the rest. A found
 * pair is recorded through createMatch, and an unpaired user has its queue score lowered so it
 * sorts earlier next round.
 */
package com.cydenia.schedule;

import com.cydenia.entity.MatchData;
import com.cydenia.redis.RedisMatchPool;
import com.cydenia.redis.RedisMatchQueue;
import com.cydenia.service.MatchService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@EnableScheduling
public class MatchScheduler {

    private final MatchService matchService;
    private final RedisMatchQueue matchQueue;
    private final RedisMatchPool redisMatchPool;

    public MatchScheduler(MatchService matchService, RedisMatchQueue matchQueue, RedisMatchPool redisMatchPool) {
        this.matchService = matchService;
        this.matchQueue = matchQueue;
        this.redisMatchPool = redisMatchPool;
    }

    /**
     * 定时匹配任务（每秒执行）
     */
    @Scheduled(fixedRate = 1000)
    public void scheduleMatching() {
        // 1. 获取当前队列大小
        long q = matchQueue.getQueueSize();

        // 2. 如果用户少于2个，无法进行匹配
        if (q <= 1) {
            return;
        }

        // 3. 动态计算每批次处理数量（最多 20）
        int batch = (int) Math.min(20, q);
        List<String> users = matchQueue.getTopPriorityUsers(batch);

        for (String uid : users) {
            // 4. 检查用户是否在匹配池中
            if (!redisMatchPool.isUserInPool(uid)) {
                // A queue entry with no pool entry would be picked again every tick, so it is
                // dropped from the queue.
                matchQueue.removeFromQueue(uid);
                continue;
            }

            // 5. 获取匹配数据，如果无效则移除
            MatchData data = redisMatchPool.getUserMatchData(uid);
            if (data == null) {
                matchQueue.removeFromQueue(uid);
                continue;
            }

            // 6. 尝试匹配
            MatchService.MatchResult r = matchService.tryMatch(uid, data);

            if (r.isMatched()) {
                // 7. 成功匹配，创建匹配记录
                matchService.createMatch(uid, r.getMatchedUserId(), r.getMatchScore());
            } else {
                // 8. 未匹配成功，提高优先级（降低 Score）
                matchQueue.increaseUserPriority(uid, 5.0);
            }
        }
    }
}
