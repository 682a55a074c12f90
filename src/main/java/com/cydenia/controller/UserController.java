/*
 * Handles the login endpoints: phone-and-password login, password reset by SMS code, and a probe
 * that reads user 1. Login looks up an active user by phone and checks the password. If the stored
 * value is a bcrypt hash it is verified as one; otherwise it is compared as plain text and then
 * replaced with a bcrypt hash. After that, login stamps the last login time and returns a JWT
 * built from the user's id, nickname and phone. Reset needs the SMS service to accept the code
 * before the new password is hashed and saved, and it shares the users service and bcrypt encoder
 * with login.
 */
package com.cydenia.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.cydenia.common.Result;
import com.cydenia.dto.LoginRequest;
import com.cydenia.dto.LoginResponse;
import com.cydenia.pojo.Users;
import com.cydenia.service.SmsService;
import com.cydenia.service.UsersService;
import com.cydenia.util.JwtUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/login")
@CrossOrigin
public class UserController {

    @Autowired
    private UsersService usersService;

    @Autowired
    private JwtUtil jwtUtil;

    @Autowired
    private SmsService smsService;

    /**
     * One encoder instance serves both login and reset. Bcrypt keeps its salt inside each hash, so
     * the same instance can both hash and verify.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * 手机号密码登录
     */
    @PostMapping("/password")
    public Result<LoginResponse> loginByPhone(@RequestBody LoginRequest request) {
        System.out.println("=== 登录请求 ===");
        System.out.println("手机号: " + request.getPhone());
        System.out.println("密码: " + (request.getPassword() != null ? "已提供" : "未提供"));

        // 1. 基础参数校验
        if (request == null || request.getPhone() == null || request.getPassword() == null) {
            return Result.error(400, "手机号或密码不能为空");
        }

        // 2. MyBatis-Plus 查询用户（根据手机号）
        System.out.println("查询用户，手机号: " + request.getPhone());

        // Phone and status 1 are matched together, so a user with any other status is treated
        // exactly like an unknown phone.
        LambdaQueryWrapper<Users> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Users::getPhone, request.getPhone())
                    .eq(Users::getStatus, 1); // 只查询正常状态的用户

        // With false as the second argument, MyBatis-Plus does not throw when several rows match;
        // it returns the first one instead.
        Users user = usersService.getOne(queryWrapper, false);

        // 3. 校验用户是否存在
        if (user == null) {
            System.out.println("❌ 未找到用户，手机号: " + request.getPhone());
            // Uses the same code and message as a wrong password, so the response is identical
            // whether or not the phone is registered.
            return Result.error(401, "账号或密码错误");
        }

        System.out.println("✅ 找到用户: " + user.getNickname() + " (ID: " + user.getUserId() + ")");

        // 4. 校验密码（支持bcrypt和明文密码验证）
        String storedPassword = user.getPassword();
        System.out.println("存储的密码格式: " + (storedPassword != null ? "已设置" : "null"));

        // Any stored value that does not start with a bcrypt version marker ($2a$, $2b$, $2y$) is
        // compared as plain text. A null stored password falls into that branch and never matches,
        // because equals on a non-null string returns false for null.
        boolean passwordMatch = false;

        // 判断数据库中是否是加密密码（以$2a$、$2b$或$2y$开头）
        if (storedPassword != null && (storedPassword.startsWith("$2a$") ||
                                      storedPassword.startsWith("$2b$") ||
                                      storedPassword.startsWith("$2y$"))) {
            System.out.println("使用bcrypt验证密码...");
            // matches re-hashes the submitted password with the salt and cost read from the stored
            // hash, then compares the two results.
            passwordMatch = passwordEncoder.matches(request.getPassword(), storedPassword);
        } else {
            // 使用明文密码验证
            System.out.println("使用明文密码验证...");
            passwordMatch = request.getPassword().equals(storedPassword);

            // 明文验证成功后更新为加密密码
            if (passwordMatch) {
                System.out.println("首次登录，将密码加密存储");
                // After the first successful plain-text login the record is rewritten with a
                // bcrypt hash, so later logins take the bcrypt branch above.
                user.setPassword(passwordEncoder.encode(request.getPassword()));
                usersService.updateById(user);
            }
        }

        if (!passwordMatch) {
            System.out.println("❌ 密码验证失败");
            return Result.error(401, "账号或密码错误");
        }

        System.out.println("✅ 密码验证成功");

        // 5. 更新最后登录时间
        user.setLastLoginAt(new Date());
        // This write saves the login time. When the plain-text branch ran, the new hash was
        // already saved by the earlier update, so both changes persist.
        usersService.updateById(user);

        // 6. 生成 JWT token
        Map<String, Object> claims = new HashMap<>();
        // Only these three values become token claims; how they are signed and when they expire is
        // decided inside JwtUtil.
        claims.put("userId", user.getUserId());
        claims.put("nickname", user.getNickname());
        claims.put("phone", user.getPhone());
        String token = jwtUtil.generateToken(claims);

        System.out.println("✅ JWT token生成成功");

        // 7. 返回响应（隐藏密码）
        user.setPassword(null);
        LoginResponse resp = new LoginResponse();
        resp.setToken(token);
        resp.setUser(user);

        System.out.println("✅ 登录成功，返回用户信息");
        System.out.println("返回的用户ID: " + user.getUserId() + " (类型: " + user.getUserId().getClass().getSimpleName() + ")");
        return Result.success(resp);
    }


    /**
     * 重置密码
     */
    @PostMapping("/reset-password")
    public Result<String> resetPassword(@RequestParam String phone,
                                       @RequestParam String newPassword,
                                       @RequestParam String code) {
        System.out.println("=== 重置密码请求 ===");
        System.out.println("手机号: " + phone);

        try {
            LambdaQueryWrapper<Users> queryWrapper = new LambdaQueryWrapper<>();
            // Matches on phone only, without the status filter used at login, so a user of any
            // status can reset.
            queryWrapper.eq(Users::getPhone, phone);

            Users user = usersService.getOne(queryWrapper, false);

            if (user == null) {
                return Result.error("用户不存在");
            }

            // 校验短信验证码（/api/login/send-code 发送）
            if (!smsService.verifyLoginCode(phone, code)) {
                // The user lookup runs before this check, so an unknown phone gets the not-found
                // error before any code is verified.
                return Result.error(401, "验证码错误或已过期");
            }

            // 更新密码为bcrypt加密密码
            user.setPassword(passwordEncoder.encode(newPassword));
            // Hashed with the shared encoder, so the next login goes straight to the bcrypt
            // branch.
            usersService.updateById(user);

            System.out.println("✅ 密码重置成功，用户: " + user.getNickname());
            return Result.success("密码重置成功，新密码: " + newPassword);

        } catch (Exception e) {
            System.err.println("密码重置失败: " + e.getMessage());
            // Any exception, including one from the SMS check or the update, comes back as a
            // failure result with its message appended.
            return Result.error("密码重置失败: " + e.getMessage());
        }
    }

    /**
     * 测试接口
     */
    @PostMapping("/test")
    public Result<String> testLogin() {
        System.out.println("=== Login服务测试接口 ===");
        System.out.println("服务时间: " + new Date());

        try {
            LambdaQueryWrapper<Users> queryWrapper = new LambdaQueryWrapper<>();
            // Id 1 is fixed as the probe user; a missing row yields an error result rather than an
            // exception.
            queryWrapper.eq(Users::getUserId, 1);
            Users user = usersService.getOne(queryWrapper, false);

            if (user != null) {
                String testResult = String.format("Login服务正常！\n测试用户信息:\n- ID: %d\n- 昵称: %s\n- 手机: %s",
                        user.getUserId(), user.getNickname(), user.getPhone());
                System.out.println("测试成功: " + testResult);
                // Uses the two-argument success form, returning the formatted text together with a
                // status string.
                return Result.success(testResult, "login_service_ok");
            } else {
                return Result.error("未找到测试用户(ID=1)");
            }
        } catch (Exception e) {
            System.err.println("Login服务测试失败: " + e.getMessage());
            e.printStackTrace();
            return Result.error("服务异常: " + e.getMessage());
        }
    }
}
