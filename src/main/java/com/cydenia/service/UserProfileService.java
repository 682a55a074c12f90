package com.cydenia.service;

import com.cydenia.entity.UserProfile;

import java.util.Map;

/**
 * 用户资料服务接口
 */
public interface UserProfileService {

    /**
     * 获取用户资料
     * @param userId 用户ID
     * @return 资料字段（尚未填写时各字段为空）
     */
    Map<String, Object> getUserProfile(Long userId);

    /**
     * 更新用户资料（按 userId，没有则新建）
     * @param userProfile 资料（非空字段会被更新）
     * @return 是否成功
     */
    Boolean updateUserProfile(UserProfile userProfile);

    /**
     * 更新单个字段（按 userId，没有则新建）
     * @param userProfile 资料（字段值为null时清空该字段）
     * @param fieldName 字段名（实体属性名）
     * @return 是否成功
     */
    Boolean updateProfileField(UserProfile userProfile, String fieldName);

    /**
     * 强制更新用户资料（包括将null更新进去，没有则新建）
     * @param userProfile 资料
     * @return 是否成功
     */
    Boolean forceUpdateUserProfile(UserProfile userProfile);
}
