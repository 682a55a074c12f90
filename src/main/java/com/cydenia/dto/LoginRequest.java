package com.cydenia.dto;

import lombok.Data;

/**
 * 手机号密码登录请求
 */
@Data
public class LoginRequest {

    /**
     * 手机号
     */
    private String phone;

    /**
     * 密码
     */
    private String password;
}
