package com.cydenia.service;

import com.cydenia.entity.AdminUser;

/**
 * 认证服务接口
 */
public interface AuthService {

    /**
     * 管理员登录
     * @param username 用户名
     * @param password 密码
     * @return 管理员信息
     */
    AdminUser login(String username, String password);

    /**
     * 生成令牌
     * @param adminUser 管理员信息
     * @return 令牌
     */
    String generateToken(AdminUser adminUser);

    /**
     * 根据令牌获取管理员信息
     * @param token 令牌
     * @return 管理员信息
     */
    AdminUser getUserByToken(String token);
}
