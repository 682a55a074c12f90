/*
 * Builds the admin dashboard figures as string-keyed maps. getStats counts users, activities and
 * VIP users from the database and adds fixed numbers for the other keys, falling back to zero for
 * every key on any error. getRecentActivities returns the most recently created activities with
 * their count. The two per-day methods generate entries from random counts without touching the
 * database.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.cydenia.entity.Activity;
import com.cydenia.pojo.Users;
import com.cydenia.mapper.ActivityMapper;
import com.cydenia.mapper.UsersMapper;
import com.cydenia.service.DashboardService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 仪表盘服务实现类
 */
@Slf4j
@Service
public class DashboardServiceImpl implements DashboardService {
    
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
            // 获取用户总数
            Long totalUsers = usersMapper.selectCount(null);
            // Database counts are Long while the fallbacks are Integer 0, so readers of this map
            // should not assume a single numeric type.
            stats.put("totalUsers", totalUsers != null ? totalUsers : 0);
            
            // 获取活动总数
            Long totalActivities = activityMapper.selectCount(null);
            stats.put("totalActivities", totalActivities != null ? totalActivities : 0);
            
            // 获取快闪案例总数（暂时使用模拟数据）
            stats.put("totalCases", 89); // TODO: 实现真实查询
            
            // 获取免费课程总数（暂时使用模拟数据）
            stats.put("totalCourses", 34); // TODO: 实现真实查询
            
            // 获取 VIP 会员数
            QueryWrapper<Users> vipWrapper = new QueryWrapper<>();
            vipWrapper.eq("is_vip", 1);
            Long vipUsers = usersMapper.selectCount(vipWrapper);
            stats.put("vipUsers", vipUsers != null ? vipUsers : 0);
            
            // 获取今日新增用户数（暂时使用模拟数据）
            stats.put("todayNewUsers", 12); // TODO: 实现真实查询
            
        } catch (Exception e) {
            // Any failure overwrites all six keys with 0, discarding counts already fetched, so
            // the caller receives the same six keys in every case.
            log.error("获取统计数据失败", e);
            // 返回默认值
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
            // 处理 limit 参数，确保不为 null 且大于 0
            if (limit == null || limit <= 0) {
                // Example: a limit of null, 0 or -5 all become 10.
                limit = 10; // 默认查询 10 条
            }
            
            // 查询最近的活动
            QueryWrapper<Activity> wrapper = new QueryWrapper<>();
            // No is_deleted condition is added here; rows are ordered purely by created_at, latest
            // first.
            wrapper.orderByDesc("created_at");
            wrapper.last("LIMIT " + limit);
            
            List<Activity> activities = activityMapper.selectList(wrapper);
            
            // 确保 activities 不为 null
            result.put("list", activities != null ? activities : new ArrayList<>());
            // total is the size of the returned list, at most limit, and not the number of
            // activities in the table.
            result.put("total", activities != null ? activities.size() : 0);
            
        } catch (Exception e) {
            log.error("获取最近活动失败", e);
            // 返回空列表
            result.put("list", new ArrayList<>());
            result.put("total", 0);
        }
        
        return result;
    }
    
    @Override
    public Map<String, Object> getUserTrend(Integer days) {
        Map<String, Object> result = new HashMap<>();
        
        // 生成模拟的用户趋势数据
        List<Map<String, Object>> trend = new ArrayList<>();
        // Counts down from days - 1 to 0 so entries run from oldest to newest, with day number 22
        // - i. For example, days = 3 gives day numbers 20, 21 and 22, each with a count from 10 to
        // 29. days = 0 yields an empty list, and a null days throws on unboxing.
        for (int i = days - 1; i >= 0; i--) {
            Map<String, Object> dayData = new HashMap<>();
            dayData.put("date", "2025-10-" + (22 - i));
            dayData.put("count", 10 + (int)(Math.random() * 20));
            trend.add(dayData);
        }
        
        result.put("trend", trend);
        return result;
    }
    
    @Override
    public Map<String, Object> getActivityStats(Integer days) {
        Map<String, Object> result = new HashMap<>();
        
        // 生成模拟的活动统计数据
        List<Map<String, Object>> stats = new ArrayList<>();
        // Uses the same day numbering as getUserTrend, but counts range from 5 to 19: 5 plus the
        // truncated value of a random double below 15.
        for (int i = days - 1; i >= 0; i--) {
            Map<String, Object> dayData = new HashMap<>();
            dayData.put("date", "2025-10-" + (22 - i));
            dayData.put("count", 5 + (int)(Math.random() * 15));
            stats.add(dayData);
        }
        
        result.put("stats", stats);
        return result;
    }
}
