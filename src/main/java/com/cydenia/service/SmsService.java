package com.cydenia.service;

/**
 * 短信验证码服务接口
 */
public interface SmsService {

    /**
     * 发送登录验证码
     * @param phone 手机号
     * @return 是否发送成功
     */
    boolean sendLoginCode(String phone);

    /**
     * 校验登录验证码
     * @param phone 手机号
     * @param code 验证码
     * @return 是否校验通过
     */
    boolean verifyLoginCode(String phone, String code);
}
