package com.cydenia.dto;

import com.cydenia.pojo.Users;

import lombok.Data;

/**
 * 登录响应
 */
@Data
public class LoginResponse {

    /**
     * JWT token
     */
    private String token;

    /**
     * 用户信息
     */
    private Users user;
}
