package com.cydenia.dto;

import lombok.Data;

/**
 * 发送短信验证码请求
 */
@Data
public class SmsSendRequest {

    /**
     * 手机号
     */
    private String phone;
}
