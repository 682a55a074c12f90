package com.cydenia.dto;

import lombok.Data;

/**
 * 微信手机号获取请求
 */
@Data
public class WechatPhoneRequest {

    /**
     * getPhoneNumber 返回的 code
     */
    private String code;

    /**
     * 加密算法初始向量
     */
    private String iv;

    /**
     * 加密数据
     */
    private String encryptedData;

    /**
     * 会话密钥
     */
    private String sessionKey;
}
