package com.cydenia.service;

import com.cydenia.entity.Activity;

import java.util.List;

/**
 * 活动服务接口
 */
public interface ActivityService {
    
    /**
     * 获取活动列表（按开始时间降序）
     * @param type 活动类型（为空不限）
     * @param status 活动状态（为空不限）
     * @param limit 数量限制（为空不限）
     * @return 活动列表
     */
    List<Activity> getActivityList(Integer type, Integer status, Integer limit);
    
    /**
     * 获取活动详情
     * @param activityId 活动ID
     * @return 活动详情
     */
    Activity getActivityDetail(Integer activityId);
    
    /**
     * 获取热门活动
     * @param limit 数量限制
     * @return 热门活动列表
     */
    List<Activity> getHotActivities(Integer limit);
    
    /**
     * 用户报名活动
     * @param activityId 活动ID
     * @param userId 用户ID
     * @return 报名结果
     */
    boolean registerActivity(Integer activityId, Integer userId);
}
