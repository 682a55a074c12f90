package com.cydenia.service;

import java.util.Map;

/**
 * 微信小程序服务接口
 */
public interface WeChatService {

    /**
     * 通过登录code换取openid、session_key等
     * @param code 登录code
     * @return 微信返回结果
     */
    Map<String, Object> code2Session(String code);

    /**
     * 解密手机号
     * @param sessionKey 会话密钥
     * @param iv 初始向量
     * @param encryptedData 加密数据
     * @return 手机号
     */
    String decryptPhone(String sessionKey, String iv, String encryptedData);

    /**
     * 获取access_token
     * @return access_token
     */
    String getAccessToken();

    /**
     * 通过手机号code获取用户手机号
     * @param code 手机号code
     * @return 手机号
     */
    String getUserPhoneByCode(String code);
}
