/*
 * Authenticates admin users by username and password and maps opaque tokens to user ids in Redis.
 * login recognises BCrypt hashes by their prefix and otherwise compares an MD5 hex digest,
 * re-encoding a matching MD5 password as BCrypt before saving. generateToken stores the user id
 * under admin:token:<token> for 24 hours, and getUserByToken reads it back and loads that user.
 * The Redis template is optional; without it, tokens are still returned but never resolve to a
 * user.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.cydenia.entity.AdminUser;
import com.cydenia.mapper.AdminUserMapper;
import com.cydenia.service.AuthService;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;

/**
 * 认证服务实现类
 */
@Service
public class AuthServiceImpl implements AuthService {

    @Autowired
    private AdminUserMapper adminUserMapper;

    @Autowired(required = false)
    private StringRedisTemplate redisTemplate;

    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    @Override
    public AdminUser login(String username, String password) {
        // Every failure path returns null, so callers cannot tell an unknown user from a wrong
        // password or an exception. A null stored password, for example, throws and ends up as
        // null too.
        try {
            // 查询用户
            QueryWrapper<AdminUser> wrapper = new QueryWrapper<>();
            wrapper.eq("username", username);
            // Only accounts with status 1 are found. selectOne returns null when nothing matches.
            wrapper.eq("status", 1); // 只允许正常状态的用户登录

            AdminUser user = adminUserMapper.selectOne(wrapper);
            if (user == null) {
                return null;
            }

            // 验证密码（BCrypt；旧的MD5密码验证通过后改存为BCrypt）
            String storedPassword = user.getPassword();
            // The $2a$, $2b$ and $2y$ prefixes mark BCrypt hashes. Any other stored value is
            // compared as an MD5 hex digest.
            if (storedPassword.startsWith("$2a$") || storedPassword.startsWith("$2b$") || storedPassword.startsWith("$2y$")) {
                if (!passwordEncoder.matches(password, storedPassword)) {
                    return null;
                }
            } else if (storedPassword.equals(encryptPassword(password))) {
                // This only changes the entity. The new hash is persisted by the updateById below,
                // together with the login time.
                user.setPassword(passwordEncoder.encode(password));
            } else {
                return null;
            }

            // 更新最后登录时间
            user.setLastLoginTime(LocalDateTime.now());
            adminUserMapper.updateById(user);

            return user;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The token is a random UUID with its four hyphens removed, giving 32 hex characters. When
     * Redis is present, a storage failure returns null instead of a token. Without Redis, the
     * token is returned but never stored.
     */
    @Override
    public String generateToken(AdminUser user) {
        // 生成Token
        String token = UUID.randomUUID().toString().replace("-", "");

        // 存储到Redis（24小时过期）
        if (redisTemplate != null) {
            try {
                String key = "admin:token:" + token;
                redisTemplate.opsForValue().set(key, String.valueOf(user.getId()), 24, TimeUnit.HOURS);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return token;
    }

    @Override
    public AdminUser getUserByToken(String token) {
        try {
            // 去掉Bearer前缀
            if (token.startsWith("Bearer ")) {
                // Strips the 7-character "Bearer " prefix, so both raw tokens and header values
                // work. A null token throws here and the outer catch turns that into null.
                token = token.substring(7);
            }

            // 从Redis获取用户ID
            Integer userId = null;
            if (redisTemplate != null) {
                try {
                    String key = "admin:token:" + token;
                    String userIdStr = redisTemplate.opsForValue().get(key);
                    if (userIdStr != null) {
                        // A non-numeric stored value throws here, is caught just below, and leaves
                        // userId null.
                        userId = Integer.parseInt(userIdStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (userId == null) {
                return null;
            }

            // 查询用户信息
            return adminUserMapper.selectById(userId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 密码加密
     * 使用MD5加密（仅用于校验旧的MD5密码，登录时改存为BCrypt）
     *
     * @param password 原始密码
     * @return 加密后的密码
     */
    private String encryptPassword(String password) {
        // Returns the lowercase hex MD5 of the password's UTF-8 bytes, which is the form stored
        // for legacy passwords.
        return DigestUtils.md5DigestAsHex(password.getBytes(StandardCharsets.UTF_8));
    }
}
