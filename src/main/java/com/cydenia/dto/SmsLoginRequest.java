package com.cydenia.dto;

import lombok.Data;

/**
 * 手机号验证码登录请求
 */
@Data
public class SmsLoginRequest {

    /**
     * 手机号
     */
    private String phone;

    /**
     * 验证码
     */
    private String code;
}
