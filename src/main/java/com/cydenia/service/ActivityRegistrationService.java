package com.cydenia.service;

import com.cydenia.entity.ActivityRegistration;

import java.util.List;

/**
 * 活动报名服务接口
 */
public interface ActivityRegistrationService {
    
    /**
     * 获取用户报名记录
     * @param userId 用户ID
     * @param status 报名状态
     * @return 报名记录列表
     */
    List<ActivityRegistration> getUserRegistrations(Integer userId, Integer status);
    
    /**
     * 取消报名
     * @param registrationId 报名ID
     * @param userId 用户ID
     * @return 取消结果
     */
    boolean cancelRegistration(Long registrationId, Integer userId);
}
