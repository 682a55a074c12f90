/*
 * Gives the admin dashboard its figures: overall counts, a recent-activity list, per-day user and
 * activity counts over a window of days, and a cache reset. The counts and the recent list are
 * read from Redis first. On a miss they come from the mappers and are written back with a
 * five-minute expiry. The two per-day series always query the database. clearCache deletes the
 * stats key and every recent-activity key, so the next reads rebuild from the database.
 */
package com.cydenia.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.cydenia.common.Result;
import com.cydenia.entity.Activity;
import com.cydenia.pojo.Users;
import com.cydenia.mapper.ActivityMapper;
import com.cydenia.mapper.UsersMapper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据面板控制器 - 提供统计数据
 * 
 * 性能优化：
 * 1. Redis缓存统计数据（5分钟过期）
 * 2. 避免频繁查询数据库
 */
@RestController
@RequestMapping("/admin/dashboard")
@CrossOrigin(origins = "*")
public class DashboardController {

    private static final Logger log = LoggerFactory.getLogger(DashboardController.class);

    private final UsersMapper usersMapper;
    private final ActivityMapper activityMapper;
    private final RedisTemplate<String, Object> redisTemplate;
    
    // Redis缓存key
    private static final String CACHE_KEY_STATS = "admin:dashboard:stats";
    /**
     * Used as a prefix with the limit appended, so each limit has its own entry; limit=10 is
     * stored under this prefix plus ":10".
     */
    private static final String CACHE_KEY_RECENT_ACTIVITIES = "admin:dashboard:recent_activities";
    /**
     * The one expiry for both cached entries; the per-day endpoints are not cached.
     */
    private static final int CACHE_EXPIRE_MINUTES = 5; // 缓存5分钟

    /**
     * Constructor injection; the RedisTemplate stores a Map under the stats key and a List under
     * each recent-activity key.
     */
    public DashboardController(UsersMapper usersMapper, ActivityMapper activityMapper, 
                              RedisTemplate<String, Object> redisTemplate) {
        this.usersMapper = usersMapper;
        this.activityMapper = activityMapper;
        this.redisTemplate = redisTemplate;
    }

    /**
     * 获取统计数据
     * 
     * GET /admin/dashboard/stats
     */
    @GetMapping("/stats")
    public Result<Map<String, Object>> stats() {
        try {
            // 1. 尝试从Redis缓存获取
            Object cachedStats = redisTemplate.opsForValue().get(CACHE_KEY_STATS);
            // Anything under the key that is not a Map counts as a miss and is recomputed, then
            // overwritten. A failing Redis read throws into the outer catch and returns an error
            // instead of falling back to the database.
            if (cachedStats != null && cachedStats instanceof Map) {
                log.info("从Redis缓存获取统计数据");
                return Result.success((Map<String, Object>) cachedStats);
            }

            // 2. 缓存未命中，从数据库查询
            log.info("从数据库查询统计数据");
            Map<String, Object> stats = new HashMap<>();

            // 查询总用户数
            Long totalUsers = usersMapper.selectCount(null);
            // selectCount with a null wrapper counts every row in the table.
            stats.put("totalUsers", totalUsers != null ? totalUsers : 0L);

            // 查询活动总数
            Long totalActivities = activityMapper.selectCount(null);
            stats.put("totalActivities", totalActivities != null ? totalActivities : 0L);

            // 查询VIP用户数（vip_level > 0）
            QueryWrapper<Users> vipWrapper = new QueryWrapper<>();
            vipWrapper.isNotNull("vip_level").gt("vip_level", 0);
            Long vipUsers = 0L;
            // Only the VIP count has its own try, so a failure here leaves 0 while the other
            // figures still return. A failure in the two counts above aborts the whole request.
            try {
                vipUsers = usersMapper.selectCount(vipWrapper);
            } catch (Exception e) {
                log.warn("VIP用户数查询失败，使用默认值: {}", e.getMessage());
            }
            stats.put("vipUsers", vipUsers != null ? vipUsers : 0L);

            // 案例总数目前为固定值
            stats.put("totalCases", 89);

            // 课程总数目前为固定值
            stats.put("totalCourses", 34);

            // 3. 将结果缓存到Redis（5分钟过期）
            try {
                // Caching happens only after every figure is gathered, so a cached map is always
                // complete. If the write fails, the fresh map is still returned and the next call
                // queries again.
                redisTemplate.opsForValue().set(CACHE_KEY_STATS, stats, CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES);
                log.info("统计数据已缓存到Redis，过期时间: {}分钟", CACHE_EXPIRE_MINUTES);
            } catch (Exception e) {
                log.warn("Redis缓存失败，继续返回数据: {}", e.getMessage());
            }

            log.info("统计数据: {}", stats);
            return Result.success(stats);

        } catch (Exception e) {
            log.error("获取统计数据失败", e);
            return Result.error("统计失败：" + e.getMessage());
        }
    }

    /**
     * 获取最近活动列表
     * 
     * GET /admin/dashboard/recent-activities?limit=10
     * 
     * 返回最近的活动列表，按ID降序排列
     */
    @GetMapping("/recent-activities")
    public Result<List<Activity>> getRecentActivities(@RequestParam(defaultValue = "10") Integer limit) {
        try {
            // 1. 尝试从Redis缓存获取
            String cacheKey = CACHE_KEY_RECENT_ACTIVITIES + ":" + limit;
            // A failing Redis read here lands in the outer catch, which returns an empty list
            // rather than querying the database.
            Object cachedActivities = redisTemplate.opsForValue().get(cacheKey);
            if (cachedActivities != null && cachedActivities instanceof List) {
                log.info("从Redis缓存获取最近活动列表");
                return Result.success((List<Activity>) cachedActivities);
            }

            // 2. 缓存未命中，从数据库查询
            log.info("从数据库查询最近活动列表");
            QueryWrapper<Activity> wrapper = new QueryWrapper<>();
            wrapper.orderByDesc("id"); // 按ID降序，近似按创建时间降序
            // The limit is appended to the end of the generated SQL; limit=10 produces an ORDER BY
            // id DESC followed by LIMIT 10.
            wrapper.last("LIMIT " + limit); // 限制返回数量
            
            List<Activity> activities = activityMapper.selectList(wrapper);
            
            // 3. 将结果缓存到Redis（5分钟过期）
            if (activities != null && !activities.isEmpty()) {
                try {
                    redisTemplate.opsForValue().set(cacheKey, activities, CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES);
                    log.info("最近活动已缓存到Redis，数量: {}", activities.size());
                } catch (Exception e) {
                    log.warn("Redis缓存失败: {}", e.getMessage());
                }
            }
            
            log.info("查询到 {} 条最近活动", activities != null ? activities.size() : 0);
            // A null from the mapper becomes an empty list, so the reply always carries a list.
            return Result.success(activities != null ? activities : new ArrayList<>());

        } catch (Exception e) {
            log.error("获取最近活动失败", e);
            return Result.success(new ArrayList<>()); // 返回空列表而不是错误
        }
    }

    /**
     * 获取用户增长趋势
     * 
     * GET /admin/dashboard/user-trend?days=7
     * 
     * 参数：
     * - days: 查询天数，默认7天
     */
    @GetMapping("/user-trend")
    public Result<Map<String, Object>> getUserTrend(@RequestParam(defaultValue = "7") Integer days) {
        try {
            Map<String, Object> result = new HashMap<>();
            List<String> dates = new ArrayList<>();
            List<Long> counts = new ArrayList<>();

            LocalDate today = LocalDate.now();
            
            // 从 days-1 天前开始到今天（包含今天）
            for (int i = days - 1; i >= 0; i--) {
                LocalDate date = today.minusDays(i);
                // The MM-dd label drops the year, so windows longer than a year repeat labels.
                String dateStr = String.format("%02d-%02d", date.getMonthValue(), date.getDayOfMonth());
                dates.add(dateStr);

                // 使用 MySQL 的 DATE 函数查询指定日期的用户数
                try {
                    QueryWrapper<Users> wrapper = new QueryWrapper<>();
                    // The date is bound as the {0} parameter. DATE(created_at) drops the time of
                    // day, so every sign-up on that day matches.
                    wrapper.apply("DATE(created_at) = {0}", date);
                    Long count = usersMapper.selectCount(wrapper);
                    counts.add(count != null ? count : 0L);
                } catch (Exception e) {
                    log.warn("查询{}日期用户数失败: {}", date, e.getMessage());
                    // A failing day records 0 instead of aborting, so the other days still return.
                    counts.add(0L);
                }
            }

            result.put("dates", dates);
            result.put("counts", counts);

            log.info("用户增长趋势: dates={}, counts={}", dates, counts);
            return Result.success(result);

        } catch (Exception e) {
            log.error("获取用户增长趋势失败", e);
            return Result.error("查询失败");
        }
    }

    /**
     * 获取活动报名统计
     * 
     * GET /admin/dashboard/activity-stats?days=7
     * 
     * 参数：
     * - days: 查询天数，默认7天
     */
    @GetMapping("/activity-stats")
    public Result<Map<String, Object>> getActivityStats(@RequestParam(defaultValue = "7") Integer days) {
        try {
            Map<String, Object> result = new HashMap<>();
            List<String> dates = new ArrayList<>();
            List<Long> counts = new ArrayList<>();

            LocalDate today = LocalDate.now();
            
            // 从 days-1 天前开始到今天（包含今天）
            for (int i = days - 1; i >= 0; i--) {
                LocalDate date = today.minusDays(i);
                String dateStr = String.format("%02d-%02d", date.getMonthValue(), date.getDayOfMonth());
                dates.add(dateStr);

                // 使用 MySQL 的 DATE 函数查询指定日期的活动数
                try {
                    QueryWrapper<Activity> wrapper = new QueryWrapper<>();
                    wrapper.apply("DATE(start_time) = {0}", date);
                    Long count = activityMapper.selectCount(wrapper);
                    counts.add(count != null ? count : 0L);
                } catch (Exception e) {
                    log.warn("查询{}日期活动数失败: {}", date, e.getMessage());
                    counts.add(0L);
                }
            }

            result.put("dates", dates);
            result.put("counts", counts);

            log.info("活动报名统计: dates={}, counts={}", dates, counts);
            return Result.success(result);

        } catch (Exception e) {
            log.error("获取活动报名统计失败", e);
            return Result.error("查询失败");
        }
    }

    /**
     * 清除统计缓存
     * 
     * DELETE /admin/dashboard/cache/clear
     * 
     * 用于手动清除缓存，下次请求将重新查询数据库
     */
    @DeleteMapping("/cache/clear")
    public Result<String> clearCache() {
        try {
            // Runs whether or not stats were cached; deleting a missing Redis key just removes
            // nothing.
            redisTemplate.delete(CACHE_KEY_STATS);
            // delete 不支持通配符，需先按模式查出所有最近活动缓存键
            Set<String> activityKeys = redisTemplate.keys(CACHE_KEY_RECENT_ACTIVITIES + ":*");
            if (activityKeys != null && !activityKeys.isEmpty()) {
                // Removes every limit variant in one call, for example both the ":10" and the
                // ":20" entries.
                redisTemplate.delete(activityKeys);
            }
            log.info("数据面板缓存已清除");
            return Result.success("缓存清除成功");
        } catch (Exception e) {
            log.error("清除缓存失败", e);
            return Result.error("清除缓存失败");
        }
    }
}
