/*
 * Returns the currently active announcements through a Redis read-through cache, stored under one
 * fixed key with a 300-second expiry. A cache read or write error is printed and the method falls
 * through to the database, so an unavailable Redis only costs a query. Clearing the key, directly
 * or through handleAnnouncementUpdate, makes the next read query the database again.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.cydenia.entity.Announcement;
import com.cydenia.mapper.AnnouncementMapper;
import com.cydenia.service.AnnouncementCacheService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 公告服务实现类
 */
@Service
public class AnnouncementServiceImpl implements AnnouncementCacheService {

    @Autowired
    private AnnouncementMapper announcementMapper;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 缓存键
     */
    private static final String ANNOUNCEMENT_CACHE_KEY = "announcement:active";

    /**
     * 缓存过期时间（5分钟）
     */
    private static final long CACHE_EXPIRE_SECONDS = 300;

    @Override
    public List<Announcement> getActiveAnnouncements() {
        // 1. 先从Redis缓存中获取
        try {
            // Any cached value that is not a List counts as a miss, including the null returned
            // for an absent key.
            Object cached = redisTemplate.opsForValue().get(ANNOUNCEMENT_CACHE_KEY);
            if (cached instanceof List) {
                return (List<Announcement>) cached;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 2. 缓存未命中，从数据库查询
        List<Announcement> announcements = queryActiveAnnouncements();

        // 3. 将查询结果缓存到Redis
        try {
            // An empty result is cached too, so when no announcements are active the database is
            // not queried again for 300 seconds.
            redisTemplate.opsForValue().set(ANNOUNCEMENT_CACHE_KEY, announcements, 
                    CACHE_EXPIRE_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return announcements;
    }

    @Override
    public void clearAnnouncementCache() {
        try {
            redisTemplate.delete(ANNOUNCEMENT_CACHE_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从数据库查询有效的公告
     * @return 公告列表
     */
    private List<Announcement> queryActiveAnnouncements() {
        LambdaQueryWrapper<Announcement> wrapper = new LambdaQueryWrapper<>();
        
        // 查询条件：
        // 1. 状态为启用
        // 2. 开始时间为空或者小于当前时间
        // 3. 结束时间为空或者大于当前时间
        // 4. 按优先级降序、创建时间降序排序
        LocalDateTime now = LocalDateTime.now();
        
        // Produces status = 1 AND (start_time IS NULL OR start_time <= now) AND (end_time IS NULL
        // OR end_time >= now), with each and() lambda bracketing its OR pair. Because results are
        // cached, an announcement whose start time passes during those 300 seconds appears only
        // after the entry expires or is cleared.
        wrapper.eq(Announcement::getStatus, 1)
               .and(w -> w.isNull(Announcement::getStartTime)
                         .or()
                         .le(Announcement::getStartTime, now))
               .and(w -> w.isNull(Announcement::getEndTime)
                         .or()
                         .ge(Announcement::getEndTime, now))
               .orderByDesc(Announcement::getPriority)
               .orderByDesc(Announcement::getCreateTime);
        
        return announcementMapper.selectList(wrapper);
    }

    /**
     * 处理公告更新通知
     * @param message 消息
     */
    public void handleAnnouncementUpdate(String message) {
        System.out.println("收到公告更新通知，清除缓存: " + message);
        clearAnnouncementCache();
    }
}
