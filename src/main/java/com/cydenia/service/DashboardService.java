package com.cydenia.service;

import java.util.Map;

/**
 * 管理后台仪表盘服务接口
 */
public interface DashboardService {

    /**
     * 获取统计数据
     * @return 统计数据
     */
    Map<String, Object> getStats();

    /**
     * 获取最近活动
     * @param limit 数量
     * @return 最近活动
     */
    Map<String, Object> getRecentActivities(Integer limit);

    /**
     * 获取用户增长趋势
     * @param days 天数
     * @return 趋势数据
     */
    Map<String, Object> getUserTrend(Integer days);

    /**
     * 获取活动统计
     * @param days 天数
     * @return 活动统计
     */
    Map<String, Object> getActivityStats(Integer days);
}
