/*
 * Serves the login endpoints under /api/login, and is registered only when the property
 * redis.enabled is true or absent. For SMS login, send-code asks SmsService to issue a code for
 * the trimmed phone, and sms-login verifies that code. sms-login then finds an active (status 1)
 * user by phone or creates one, and returns a JWT together with the user record, with the password
 * cleared. WeChat login exchanges a code for an openid, finds or creates the active user by that
 * openid (optionally uploading an avatar and fetching a phone), then issues a token the same way.
 * wechat/phone resolves a phone number either from a code or by decrypting encrypted data.
 */
package com.cydenia.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.cydenia.common.Result;
import com.cydenia.dto.LoginResponse;
import com.cydenia.dto.SmsLoginRequest;
import com.cydenia.dto.SmsSendRequest;
import com.cydenia.dto.WechatLoginRequest;
import com.cydenia.dto.WechatPhoneRequest;
import com.cydenia.pojo.Users;
import com.cydenia.service.SmsService;
import com.cydenia.service.UsersService;
import com.cydenia.service.WeChatService;
import com.cydenia.util.AvatarUploadUtil;
import com.cydenia.util.JwtUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 验证码相关接口
 */
@RestController
@RequestMapping("/api/login")
@ConditionalOnProperty(prefix = "redis", name = "enabled", havingValue = "true", matchIfMissing = true)
public class AuthCodeController {

    /**
     * Issues codes in send-code and checks them in sms-login.
     */
    @Autowired
    private SmsService smsService;
    /**
     * Builds the token returned by both login endpoints from a claims map.
     */
    @Autowired
    private JwtUtil jwtUtil;
    /**
     * Handles the WeChat calls: exchanging a code for a session, looking up a phone by code, and
     * decrypting a phone from encrypted data.
     */
    @Autowired
    private WeChatService weChatService;
    /**
     * User table access. Every lookup here also filters on status 1, so a row with another status
     * is not matched and a new account is created instead.
     */
    @Autowired
    private UsersService usersService;

    /**
     * Uploads an avatar string and returns its URL, or null when the upload fails.
     */
    @Autowired
    private AvatarUploadUtil avatarUploadUtil;

    // BCrypt密码编码器
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * 发送验证码 - 通用接口
     */
    @PostMapping("/send-code")
    public Result<Void> sendCode(@RequestBody SmsSendRequest req) {
        // A null or blank phone is rejected with 400 before any code is sent, and the number is
        // trimmed so surrounding spaces are not sent on.
        if (req == null || req.getPhone() == null || req.getPhone().trim().isEmpty()) {
            return Result.error(400, "手机号不能为空");
        }
        boolean ok = smsService.sendLoginCode(req.getPhone().trim());
        // A false result from sendLoginCode becomes a 500 without saying why it failed.
        if (!ok) return Result.error(500, "验证码发送失败");
        return Result.success();
    }

    /**
     * 手机号验证码登录
     */
    @PostMapping("/sms-login")
    public Result<LoginResponse> smsLogin(@RequestBody SmsLoginRequest req) {
        System.out.println("=== 验证码登录请求 ===");

        // Only null is checked here, so blank phone or code strings go on to verification and fail
        // there.
        if (req == null || req.getPhone() == null || req.getCode() == null) {
            return Result.error(400, "手机号或验证码不能为空");
        }

        System.out.println("手机号: " + req.getPhone());

        // 验证码校验
        boolean passed = smsService.verifyLoginCode(req.getPhone().trim(), req.getCode().trim());
        // Verification gives a single 401 whether the code was wrong or expired.
        if (!passed) {
            System.out.println("❌ 验证码验证失败");
            return Result.error(401, "验证码错误或已过期");
        }

        System.out.println("✅ 验证码验证成功");

        // 通过手机号查找用户（多条时不抛异常）
        Users user = usersService.getOne(
                new LambdaQueryWrapper<Users>()
                        .eq(Users::getPhone, req.getPhone().trim())
                        .eq(Users::getStatus, 1),
                false
        );

        // 如果未找到，则创建新用户
        if (user == null) {
            // getOne with false returns the first match instead of throwing when several active
            // rows share the phone. Null means no active row exists, so a new account is created
            // even if a row with another status holds this phone.
            System.out.println("⚠️ 用户不存在，创建新用户");
            user = new Users();
            user.setPhone(req.getPhone().trim());
            // The default nickname is 用户 plus the last four characters of the phone. For example,
            // 13812345678 gives 用户5678, and Math.max keeps a short input such as 12 from producing
            // a negative index, giving 用户12.
            user.setNickname("用户" + req.getPhone().substring(Math.max(0, req.getPhone().length() - 4)));
            user.setStatus(1);
            user.setPassword(null); // 验证码登录的用户不需要密码
            user.setCreatedAt(new Date());
            user.setUpdatedAt(new Date());
            // 设置注册来源为手机号登录
            user.setSourceChannel("sms");
            // save must fill in the generated userId, because the token claims and the final log
            // line read it and call getClass() on it.
            usersService.save(user);
            System.out.println("✅ 创建新用户成功，ID: " + user.getUserId());
        } else {
            System.out.println("✅ 找到现有用户，ID: " + user.getUserId());
            // 更新最后登录时间
            user.setLastLoginAt(new Date());
            // updateById writes the entity back by id; the only field changed here is lastLoginAt.
            usersService.updateById(user);
        }

        // 生成JWT token
        Map<String, Object> claims = new HashMap<>();

        // SMS tokens carry userId, nickname and phone, while WeChat tokens carry openid, plus
        // unionid when present, in place of phone.
        claims.put("userId", user.getUserId());
        claims.put("nickname", user.getNickname());
        claims.put("phone", user.getPhone());

        String token = jwtUtil.generateToken(claims);
        System.out.println("✅ JWT token生成成功");

        // 隐藏敏感信息
        user.setPassword(null);

        // 构造返回结果
        LoginResponse resp = new LoginResponse();
        // The persisted entity is returned directly. Its password was cleared only in memory after
        // saving, so the stored value is unchanged.
        resp.setToken(token);
        resp.setUser(user);

        System.out.println("✅ 验证码登录成功，返回用户信息");
        System.out.println("返回的用户ID: " + user.getUserId() + " (类型: " + user.getUserId().getClass().getSimpleName() + ")");

        return Result.success(resp);
    }

    /**
     * 微信登录
     */
    @PostMapping("/wechat/login")
    public Result<LoginResponse> wechatLogin(@RequestBody WechatLoginRequest req) {
        System.out.println("=== 微信登录请求 ===");

        // The WeChat login code is required, and a blank code is rejected with 400 before any
        // WeChat call.
        if (req == null || req.getCode() == null || req.getCode().trim().isEmpty()) {
            return Result.error(400, "code 不能为空");
        }

        // 1. 使用 code 换取 openid
        Map<String, Object> wx = weChatService.code2Session(req.getCode().trim());

        // A null response, or an errcode present and non-zero, becomes a 502 carrying WeChat's
        // errmsg when there is one, otherwise a generic message. A response with no errcode counts
        // as success.
        if (wx == null || (wx.containsKey("errcode") && ((Number)wx.get("errcode")).intValue() != 0)) {
            String msg = wx != null && wx.get("errmsg") != null ? String.valueOf(wx.get("errmsg")) : "微信接口错误";
            System.out.println("❌ 微信接口调用失败: " + msg);
            return Result.error(502, msg);
        }

        String openid = String.valueOf(wx.get("openid"));
        // unionid stays null when WeChat omits it, so it is neither stored on a new user nor added
        // to the claims.
        String unionid = wx.get("unionid") != null ? String.valueOf(wx.get("unionid")) : null;
        System.out.println("✅ 获取到微信openid: " + openid);

        // 查找或创建用户（多条时不抛异常）
        Users user = usersService.getOne(
                new LambdaQueryWrapper<Users>().eq(Users::getWechatOpenid, openid).eq(Users::getStatus, 1),
                false
        );

        // No active row has this openid, so a new account is built from the request data.
        if (user == null) {
            System.out.println("⚠️ 微信用户不存在，创建新用户");

            user = new Users();

            // 用户昵称处理
            if (req.getNickname() != null && !req.getNickname().trim().isEmpty()) {
                // The trimmed nickname is stored, and a missing or blank nickname falls back to
                // 微信用户.
                user.setNickname(req.getNickname().trim());
            } else {
                user.setNickname("微信用户");
            }
            System.out.println("设置用户昵称: " + user.getNickname());

            // 处理头像
            if (req.getAvatarUrl() != null && !req.getAvatarUrl().trim().isEmpty()) {
                // The new user has no id yet, so the upload is made with 0 as the id. A null
                // result or any exception leaves avatarUrl null instead of failing the login.
                try {
                    System.out.println("开始上传头像到MinIO...");
                    // 使用0作为新增用户的临时ID
                    String avatarUrl = avatarUploadUtil.uploadBase64Avatar(req.getAvatarUrl().trim(), 0);
                    if (avatarUrl != null) {
                        user.setAvatarUrl(avatarUrl);
                        System.out.println("✅ 头像上传成功: " + avatarUrl);
                    } else {
                        System.out.println("⚠️ 头像上传失败，使用默认头像");
                        user.setAvatarUrl(null);
                    }
                } catch (Exception e) {
                    System.err.println("⚠️ 头像上传异常: " + e.getMessage());
                    user.setAvatarUrl(null);
                }
            } else {
                System.out.println("⚠️ 未提供头像");
                user.setAvatarUrl(null);
            }

            user.setStatus(1);
            user.setPassword(passwordEncoder.encode(UUID.randomUUID().toString())); // 默认密码（每个账号随机生成，可用重置密码设置）
            // 设置注册来源为微信登录
            user.setSourceChannel("wechat");
            // 设置微信登录标识和openid
            user.setHasWechatLogin(1);
            // Storing the openid is what lets the lookup above find this row on the next WeChat
            // login.
            user.setWechatOpenid(openid);

            if (unionid != null) {
                user.setWechatUnionid(unionid);
            }

            user.setCreatedAt(new Date());
            user.setUpdatedAt(new Date());

            // 获取手机号
            if (req.getPhoneCode() != null && !req.getPhoneCode().trim().isEmpty()) {
                // Any failure to fetch the phone is logged and swallowed, so the account is still
                // created, just without a phone.
                try {
                    System.out.println("尝试获取手机号，code: " + req.getPhoneCode());
                    String phone = weChatService.getUserPhoneByCode(req.getPhoneCode().trim());
                    if (phone != null && !phone.isEmpty()) {
                        user.setPhone(phone);
                        System.out.println("✅ 成功获取手机号: " + phone);
                    } else {
                        System.out.println("⚠️ 手机号为空");
                    }
                } catch (Exception e) {
                    System.err.println("⚠️ 获取手机号失败: " + e.getMessage());
                }
            } else {
                System.out.println("⚠️ 未提供手机号code");
            }

            // 保存新用户
            usersService.save(user);
            System.out.println("✅ 创建微信新用户成功，ID: " + user.getUserId() + ", 昵称: " + user.getNickname());

        } else {
            System.out.println("✅ 找到微信用户，ID: " + user.getUserId());

            // 更新用户信息
            boolean needUpdate = false;

            // 更新昵称
            if (req.getNickname() != null && !req.getNickname().trim().isEmpty()) {
                // A missing or blank nickname in the request keeps the stored one, and only a
                // different value overwrites it.
                if (!req.getNickname().equals(user.getNickname())) {
                    System.out.println("更新昵称: " + user.getNickname() + " -> " + req.getNickname());
                    user.setNickname(req.getNickname().trim());
                    needUpdate = true;
                }
            }

            // 更新头像
            if (req.getAvatarUrl() != null && !req.getAvatarUrl().trim().isEmpty()) {
                try {
                    System.out.println("用户更新头像，上传到MinIO...");
                    // Existing users upload under their real userId. The URL is stored only when
                    // it is non-null and differs from the current one, and on an exception the old
                    // avatar is kept.
                    String avatarUrl = avatarUploadUtil.uploadBase64Avatar(req.getAvatarUrl().trim(), user.getUserId());
                    if (avatarUrl != null && !avatarUrl.equals(user.getAvatarUrl())) {
                        System.out.println("更新头像: " + avatarUrl);
                        user.setAvatarUrl(avatarUrl);
                        needUpdate = true;
                    }
                } catch (Exception e) {
                    System.err.println("⚠️ 更新头像失败: " + e.getMessage());
                }
            }

            // 更新手机号
            if ((user.getPhone() == null || user.getPhone().isEmpty()) &&
                    req.getPhoneCode() != null && !req.getPhoneCode().trim().isEmpty()) {
                // A phone is fetched only when the account has none, so an existing phone is never
                // replaced here.
                try {
                    System.out.println("用户无手机号，尝试获取，code: " + req.getPhoneCode());
                    String phone = weChatService.getUserPhoneByCode(req.getPhoneCode().trim());
                    if (phone != null && !phone.isEmpty()) {
                        user.setPhone(phone);
                        System.out.println("✅ 成功获取手机号: " + phone);
                        needUpdate = true;
                    }
                } catch (Exception e) {
                    System.err.println("⚠️ 获取手机号失败: " + e.getMessage());
                }
            }

            // 更新最后登录时间
            user.setLastLoginAt(new Date());
            // lastLoginAt changes on every login, so the row is always written back with a fresh
            // updatedAt.
            needUpdate = true;

            // 更新到数据库
            if (needUpdate) {
                user.setUpdatedAt(new Date());
                usersService.updateById(user);
                System.out.println("✅ 更新用户信息成功");
            }
        }

        // 生成JWT token
        Map<String, Object> claims = new HashMap<>();
        // The openid and unionid come from this request's WeChat response, not from the stored
        // row.
        claims.put("userId", user.getUserId());
        claims.put("nickname", user.getNickname());
        claims.put("openid", openid);
        if (unionid != null) {
            claims.put("unionid", unionid);
        }

        String token = jwtUtil.generateToken(claims);
        System.out.println("✅ JWT token生成成功");

        // 隐藏敏感信息
        user.setPassword(null);

        // The response has the same shape as SMS login, with the password already cleared in
        // memory.
        LoginResponse resp = new LoginResponse();
        resp.setToken(token);
        resp.setUser(user);

        System.out.println("✅ 微信登录成功，返回用户信息");
        System.out.println("返回的用户ID: " + user.getUserId() + " (类型: " + user.getUserId().getClass().getSimpleName() + ")");

        return Result.success(resp);
    }

    /**
     * 微信手机号获取接口
     */
    @PostMapping("/wechat/phone")
    public Result<Map<String, Object>> wechatPhone(@RequestBody WechatPhoneRequest req) {
        Map<String, Object> data = new HashMap<>();
        data.put("phone", null);

        // Code mode is tried first. The encrypted-data mode is used only when code is null or
        // blank.
        if (req != null) {
            // 方案1：code 模式
            if (req.getCode() != null && !req.getCode().trim().isEmpty()) {
                String phone = weChatService.getUserPhoneByCode(req.getCode().trim());
                if (phone != null) {
                    data.put("phone", phone);
                    return Result.success(data);
                }
                return Result.error(502, "微信返回空手机号或接口错误");
            }

            // 方案2：iv/encryptedData + sessionKey 模式
            if (req.getIv() != null && req.getEncryptedData() != null && req.getSessionKey() != null) {
                // sessionKey, iv and encryptedData must all be non-null, and a null decryption
                // result is reported as 501.
                String phone = weChatService.decryptPhone(req.getSessionKey(), req.getIv(), req.getEncryptedData());
                if (phone != null) {
                    data.put("phone", phone);
                    return Result.success(data);
                }
                return Result.error(501, "暂不支持解密或数据不完整");
            }
        }

        // Reached when the body is null or neither mode has all of its inputs.
        return Result.error(400, "缺少 code 或 iv/encryptedData+sessionKey");
    }
}
