package com.cydenia.service;

/**
 * 用户头像服务接口
 */
public interface UserService {

    /**
     * 更新用户头像地址
     * @param userId 用户ID
     * @param avatarUrl 头像访问URL
     * @return 是否成功
     */
    boolean updateAvatarUrl(Long userId, String avatarUrl);

    /**
     * 获取用户头像地址
     * @param userId 用户ID
     * @return 头像URL，用户不存在时返回null
     */
    String getAvatarUrl(Long userId);
}
