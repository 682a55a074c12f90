/*
 * Issues user signatures for Tencent Cloud IM using the app id and secret injected from
 * tim.sdkappid and tim.secret. A new TLSSigAPIv2 instance is created on each call. The
 * one-argument form delegates with a seven-day lifetime. A failure is printed and rethrown as an
 * unchecked exception.
 */
package com.cydenia.utils;

import com.tencentyun.TLSSigAPIv2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TIMUtils {

    /**
     * 腾讯云 IM SDKAppId
     */
    @Value("${tim.sdkappid}")
    private long sdkAppId;

    /**
     * 腾讯云 IM Secret
     */
    @Value("${tim.secret}")
    private String secret;

    /**
     * 生成 UserSig（使用默认过期时间 7 天）
     *
     * @param userId 用户ID
     * @return UserSig
     */
    public String generateUserSig(String userId) {
        // 60 * 60 * 24 * 7 = 604800 seconds, which is seven days.
        return generateUserSig(userId, 60 * 60 * 24 * 7);
    }

    /**
     * 生成 UserSig
     *
     * @param userId 用户ID
     * @param expire 过期时间（秒）
     * @return UserSig
     */
    public String generateUserSig(String userId, long expire) {
        try {
            TLSSigAPIv2 api = new TLSSigAPIv2(sdkAppId, secret);

            String userSig = api.genUserSig(userId, expire);

            System.out.println("✅ 生成 UserSig 成功");
            System.out.println("   userId: " + userId);
            System.out.println("   sdkAppId: " + sdkAppId);
            System.out.println("   expire: " + expire + " 秒");

            return userSig;

        } catch (Exception e) {
            System.err.println("❌ 生成 UserSig 失败: " + e.getMessage());
            e.printStackTrace();
            // Wrapping the error means callers must handle a RuntimeException rather than a null
            // result.
            throw new RuntimeException("生成 UserSig 失败", e);
        }
    }

}
