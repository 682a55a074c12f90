package com.cydenia.dto;

import lombok.Data;

/**
 * 微信登录请求
 */
@Data
public class WechatLoginRequest {

    /**
     * wx.login 返回的 code
     */
    private String code;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 头像（base64）
     */
    private String avatarUrl;

    /**
     * 获取手机号的 code
     */
    private String phoneCode;
}
