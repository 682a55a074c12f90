/*
 * Builds the map payloads for a dashboard: headline counts, a page of recent activities and two
 * day-by-day series. getStats and getRecentActivities read users and activities through the two
 * injected mappers, and on any exception they fall back to zeros or an empty list, so their keys
 * are present either way. getUserTrend and getActivityStats run no query and fill each day with a
 * random count.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.cydenia.entity.Activity;
import com.cydenia.entity.Users;
import com.cydenia.mapper.ActivityMapper;
import com.cydenia.mapper.UsersMapper;
import com.cydenia.service.DashboardService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 仪表板服务实现
 */
@Service
public class DashboardServiceImpl implements DashboardService {

    private static final Logger log = LoggerFactory.getLogger(DashboardServiceImpl.class);

    private final UsersMapper usersMapper;
    private final ActivityMapper activityMapper;

    public DashboardServiceImpl(UsersMapper usersMapper, ActivityMapper activityMapper) {
        this.usersMapper = usersMapper;
        this.activityMapper = activityMapper;
    }

    @Override
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();

        try {
            // 统计用户总数
            Long totalUsers = usersMapper.selectCount(null);
            // selectCount(null) applies no condition, so this is the count of all users; a null
            // result is stored as 0L.
            stats.put("totalUsers", totalUsers != null ? totalUsers.longValue() : 0L);

            // 统计活动总数
            Long totalActivities = activityMapper.selectCount(null);
            stats.put("totalActivities", totalActivities != null ? totalActivities.longValue() : 0L);

            // 案例数和课程数使用固定值
            stats.put("totalCases", 89);
            // These two values, like todayNewUsers, are boxed as Integer while the counts from the
            // database are Long, so readers should treat every value as a Number.
            stats.put("totalCourses", 34);

            // 统计VIP用户
            QueryWrapper<Users> vipWrapper = new QueryWrapper<>();
            vipWrapper.eq("is_vip", 1);
            Long vipUsers = usersMapper.selectCount(vipWrapper);
            stats.put("vipUsers", vipUsers != null ? vipUsers.longValue() : 0L);

            // 今日新增用户（暂时固定）
            stats.put("todayNewUsers", 12);

        } catch (Exception e) {
            log.error("获取统计数据失败", e);
            // Any failure, even after some keys were filled, overwrites all six keys with Integer
            // 0, so the map has the same keys as on success.
            stats.put("totalUsers", 0);
            stats.put("totalActivities", 0);
            stats.put("totalCases", 0);
            stats.put("totalCourses", 0);
            stats.put("vipUsers", 0);
            stats.put("todayNewUsers", 0);
        }

        return stats;
    }

    @Override
    public Map<String, Object> getRecentActivities(Integer limit) {
        Map<String, Object> result = new HashMap<>();

        try {
            // 确保limit有默认值
            if (limit == null || limit <= 0) {
                // Null, zero and negative limits all become 10, so the query always carries a
                // positive row cap.
                limit = 10;
            }

            // 查询最近的活动
            QueryWrapper<Activity> wrapper = new QueryWrapper<>();
            wrapper.orderByDesc("created_at");
            // last() appends its text unchanged to the end of the generated SQL, after the ORDER
            // BY, so the rows kept are the newest by created_at.
            wrapper.last("LIMIT " + limit);

            List<Activity> activities = activityMapper.selectList(wrapper);

            result.put("list", activities != null ? activities : new ArrayList<>());
            // total is the size of this page, at most limit, not the number of activities in the
            // table.
            result.put("total", activities != null ? activities.size() : 0);

        } catch (Exception e) {
            log.error("获取最近活动失败", e);
            result.put("list", new ArrayList<>());
            result.put("total", 0);
        }

        return result;
    }

    @Override
    public Map<String, Object> getUserTrend(Integer days) {
        Map<String, Object> result = new HashMap<>();

        // 生成最近 N 天的数据
        List<Map<String, Object>> trend = new ArrayList<>();

        for (int i = days - 1; i >= 0; i--) {
            Map<String, Object> dayData = new HashMap<>();
            dayData.put("date", "2025-10-" + (22 - i));
            // Math.random() lies in [0, 1), so the cast gives 0 to 19 and each count falls between
            // 10 and 29; counting i down lists the oldest day first, e.g. days = 7 gives suffixes
            // 16 to 22.
            dayData.put("count", 10 + (int)(Math.random() * 20));
            trend.add(dayData);
        }

        result.put("trend", trend);

        return result;
    }

    @Override
    public Map<String, Object> getActivityStats(Integer days) {
        Map<String, Object> result = new HashMap<>();

        // 生成最近 N 天的活动统计
        List<Map<String, Object>> stats = new ArrayList<>();

        for (int i = days - 1; i >= 0; i--) {
            Map<String, Object> dayData = new HashMap<>();
            dayData.put("date", "2025-10-" + (22 - i));
            // Same layout as getUserTrend, but the random part is cast from [0, 15), so counts
            // fall between 5 and 19.
            dayData.put("count", 5 + (int)(Math.random() * 15));
            stats.add(dayData);
        }

        result.put("stats", stats);

        return result;
    }
}
