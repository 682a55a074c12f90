/*
 * Records and reverses likes and favorites on dynamics, and pages through the dynamics a user has
 * favorited. Each like or favorite that changes a row also moves two counters by one: a Redis
 * counter keyed by dynamic ID and the like_count or favorite_count column in user_dynamics. like
 * adds a short Redis lock per user and dynamic before its check-then-insert, while favorite relies
 * only on the table's unique constraint. The decrement paths stop at zero, both in Redis and in
 * the SQL. Redis failures are swallowed inside the two helper methods, so they never reach the
 * transactional methods.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.common.PageResult;
import com.cydenia.entity.DynamicFavorites;
import com.cydenia.entity.DynamicLikes;
import com.cydenia.entity.UserDynamics;
import com.cydenia.mapper.DynamicFavoritesMapper;
import com.cydenia.mapper.DynamicLikesMapper;
import com.cydenia.mapper.UserDynamicsMapper;
import com.cydenia.service.InteractionService;
import com.cydenia.vo.DynamicVO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 动态互动功能实现类
 * 实现点赞、取消点赞、收藏、取消收藏功能，以及获取收藏列表
 */
@Service
public class InteractionServiceImpl implements InteractionService {

    @Autowired
    private DynamicLikesMapper likesMapper;
    
    @Autowired
    private DynamicFavoritesMapper favoritesMapper;
    
    @Autowired
    private UserDynamicsMapper userDynamicsMapper;

     @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    
    // 点赞计数Redis Key
    private static final String LIKE_COUNT_KEY = "dynamic:like:";
    // 收藏计数Redis Key
    private static final String FAVORITE_COUNT_KEY = "dynamic:favorite:";
    // 点赞互斥锁Key前缀
    private static final String LIKE_LOCK_KEY = "lock:dynamic:like:";

    /**
     * 点赞动态
     * @param userId 用户ID
     * @param dynamicId 动态ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void like(Integer userId, Integer dynamicId) {
        // The lock is per user and dynamic pair, so only repeated calls for the same pair contend;
        // for example, user 7 on dynamic 42 uses "lock:dynamic:like:7:42".
        String lockKey = LIKE_LOCK_KEY + userId + ":" + dynamicId;
        Boolean lockAcquired = false;
        try {
            // 获取短期分布式锁，防止并发重复点赞
            lockAcquired = redisTemplate.opsForValue().setIfAbsent(lockKey, "1", 3, TimeUnit.SECONDS);
            // Only an explicit FALSE means another call set the key within its 3-second expiry,
            // and this call then does nothing; a null reply is not FALSE and continues down the
            // normal path.
            if (Boolean.FALSE.equals(lockAcquired)) {
                // 获取锁失败，直接返回，避免重复
                return;
            }
            // 先检查是否已存在
            Long count = likesMapper.selectCount(new QueryWrapper<DynamicLikes>().eq("user_id", userId).eq("dynamic_id", dynamicId));
            // An existing row means the like is already recorded, so neither counter moves.
            if (count != null && count > 0) {
                return; // 已点赞，幂等返回
            }

            // 插入点赞记录
            DynamicLikes like = new DynamicLikes();
            like.setUserId(userId);
            like.setDynamicId(dynamicId);
            like.setCreatedAt(LocalDateTime.now());
            try {
                // The insert comes first so counters rise only when a row was really added; a
                // DuplicateKeyException from a concurrent insert skips both increments.
                likesMapper.insert(like);
                // 插入成功后更新缓存与数据库计数
                incrementCacheSafely(LIKE_COUNT_KEY + dynamicId, 1L);
                // The null entity leaves only the setSql clause, so the database does the
                // arithmetic and concurrent increments do not overwrite each other.
                userDynamicsMapper.update(null, new UpdateWrapper<UserDynamics>()
                        .eq("dynamic_id", dynamicId)
                        .setSql("like_count = like_count + 1"));
            } catch (DuplicateKeyException e) {
                // 并发情况下可能插入触发唯一约束，忽略
            }
        } finally {
            // 释放锁
            if (Boolean.TRUE.equals(lockAcquired)) {
                // The key is deleted only when this call set it, so a call that lost the race
                // never removes another call's lock; if the delete fails, the key still expires
                // after 3 seconds.
                try { redisTemplate.delete(lockKey); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 取消点赞
     * @param userId 用户ID
     * @param dynamicId 动态ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unlike(Integer userId, Integer dynamicId) {
        // 删除点赞记录；没有记录被删除时计数不变
        if (likesMapper.delete(new QueryWrapper<DynamicLikes>().eq("user_id", userId).eq("dynamic_id", dynamicId)) == 0) {
            // delete returns the number of removed rows; zero means there was no like, and
            // returning here keeps both counters from dropping.
            return;
        }
        // 更新Redis缓存中的点赞数量，防止负数
        decrementCacheSafely(LIKE_COUNT_KEY + dynamicId, 1L);
        // 同步更新数据库中的点赞数量，防止负数
        userDynamicsMapper.update(null, new UpdateWrapper<UserDynamics>()
                .eq("dynamic_id", dynamicId)
                .setSql("like_count = CASE WHEN like_count>0 THEN like_count-1 ELSE 0 END"));
    }

    /**
     * 收藏动态
     * @param userId 用户ID
     * @param dynamicId 动态ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void favorite(Integer userId, Integer dynamicId) {
        // 创建收藏记录对象
        DynamicFavorites fav = new DynamicFavorites();
        fav.setUserId(userId);
        fav.setDynamicId(dynamicId);
        fav.setCreatedAt(LocalDateTime.now());
        // Unlike like, there is no existence check; a duplicate insert throws, the catch skips
        // both counter updates, and the method returns normally.
        try {
            // 插入收藏记录；依赖唯一约束保证幂等
            favoritesMapper.insert(fav);
            // 插入成功后再更新计数，避免无效累计
            incrementCacheSafely(FAVORITE_COUNT_KEY + dynamicId, 1L);
            // 同步更新数据库中的收藏数量
            userDynamicsMapper.update(null, new UpdateWrapper<UserDynamics>()
                    .eq("dynamic_id", dynamicId)
                    .setSql("favorite_count = favorite_count + 1"));
        } catch (DuplicateKeyException e) {
            // 重复收藏时直接忽略
        }
    }

    /**
     * 取消收藏
     * @param userId 用户ID
     * @param dynamicId 动态ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unfavorite(Integer userId, Integer dynamicId) {
        // 删除收藏记录；没有记录被删除时计数不变
        if (favoritesMapper.delete(new QueryWrapper<DynamicFavorites>().eq("user_id", userId).eq("dynamic_id", dynamicId)) == 0) {
            // Zero removed rows means nothing was favorited, so the counters stay as they are.
            return;
        }
        // 更新Redis缓存中的收藏数量，防止负数
        decrementCacheSafely(FAVORITE_COUNT_KEY + dynamicId, 1L);
        // 同步更新数据库中的收藏数量，防止负数
        userDynamicsMapper.update(null, new UpdateWrapper<UserDynamics>()
                .eq("dynamic_id", dynamicId)
                .setSql("favorite_count = CASE WHEN favorite_count>0 THEN favorite_count-1 ELSE 0 END"));
    }

    /**
     * 获取用户收藏的动态列表
     * @param userId 用户ID
     * @param pageNum 页码
     * @param pageSize 每页大小
     * @return 分页结果
     */
    @Override
    public PageResult<DynamicVO> listFavorites(Integer userId, Integer pageNum, Integer pageSize) {
        // 按用户的收藏记录过滤后对user_dynamics表分页
        Page<UserDynamics> page = new Page<>(pageNum, pageSize);
        // Every favorite of the user is loaded and reduced to distinct IDs; paging happens
        // afterwards on user_dynamics through an IN filter.
        List<Integer> dynamicIds = favoritesMapper.selectList(new QueryWrapper<DynamicFavorites>().eq("user_id", userId))
                .stream()
                .map(DynamicFavorites::getDynamicId)
                .distinct()
                .collect(Collectors.toList());
        // Returning early avoids running the page query with an empty IN list; the result carries
        // the requested page number and size and the new Page's total.
        if (dynamicIds.isEmpty()) {
            return new PageResult<>(new ArrayList<>(), page.getTotal(), page.getCurrent(), page.getSize());
        }
        // The total counts matching user_dynamics rows, so a favorite whose dynamic has no row
        // there is not counted.
        IPage<UserDynamics> pg = userDynamicsMapper.selectPage(page, new QueryWrapper<UserDynamics>().in("dynamic_id", dynamicIds));
        List<DynamicVO> list = pg.getRecords().stream().map(u -> {
            DynamicVO vo = new DynamicVO();
            // Properties are copied by matching name; VO fields with no counterpart in
            // UserDynamics keep their defaults.
            BeanUtils.copyProperties(u, vo);
            return vo;
        }).collect(Collectors.toList());
        return new PageResult<>(list, pg.getTotal(), pg.getCurrent(), pg.getSize());
    }

    /**
     * 安全地增加缓存计数器
     * @param key Redis键
     * @param delta 增量值
     */
    private void incrementCacheSafely(String key, long delta) {
        // Exceptions stop here, so a Redis outage never reaches the transactional caller and never
        // rolls back the database changes.
        try {
            // Redis increments a missing key from 0, so the first increment on an uncached dynamic
            // yields 1.
            redisTemplate.opsForValue().increment(key, delta);
            // 设置过期时间以防止内存泄漏
            redisTemplate.expire(key, 1, TimeUnit.DAYS);
        } catch (Exception ignored) {}
    }

    /**
     * 安全地减少缓存计数器（防止负数）
     * @param key Redis键
     * @param delta 减量值
     */
    private void decrementCacheSafely(String key, long delta) {
        try {
            // -Math.abs always subtracts, even if a negative delta is passed; on a missing key the
            // result is -1, which the next step resets to 0.
            Long v = redisTemplate.opsForValue().increment(key, -Math.abs(delta));
            if (v != null && v < 0) {
                // A plain set writes 0 without a TTL; the expire below restores the one-day
                // lifetime.
                redisTemplate.opsForValue().set(key, 0);
            }
            // 保持与使用处同等级的过期设置，避免长期驻留
            redisTemplate.expire(key, 1, TimeUnit.DAYS);
        } catch (Exception ignored) {}
    }
}
