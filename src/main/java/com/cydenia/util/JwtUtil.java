/*
 * Issues HS256-signed JWTs that carry the caller's claims plus issue and expiry times, and reads
 * the userId claim back out of them. Both methods build the HMAC key from the UTF-8 bytes of
 * jwt.secret, so a token verifies only under the same secret.
 */
package com.cydenia.util;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * JWT 工具类，用于登录成功后生成 token
 */
@Component
public class JwtUtil {

    /**
     * 签名密钥（HS256 至少 32 字节）
     */
    @Value("${jwt.secret}")
    private String secret;

    /**
     * 过期时间（毫秒）
     */
    @Value("${jwt.expiration}")
    private long expiration;

    /**
     * 根据自定义声明生成 token
     * @param claims 声明（如 userId、nickname）
     * @return token
     */
    public String generateToken(Map<String, Object> claims) {
        Date now = new Date();
        // setClaims replaces the whole claim set, so it must run before setIssuedAt and
        // setExpiration or those two would be lost. Expiry is now plus jwt.expiration ms, e.g.
        // 3600000 gives one hour.
        return Jwts.builder()
                .setClaims(claims)
                .setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + expiration))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)), SignatureAlgorithm.HS256)
                .compact();
    }

    /**
     * 解析 token（可带 "Bearer " 前缀），取出其中的 userId
     * @param token 登录时生成的 token
     * @return userId；token 缺失、无效或过期时返回 null
     */
    public Long getUserId(String token) {
        if (token == null) {
            return null;
        }
        try {
            // "Bearer " is seven characters, hence substring(7). parseClaimsJws demands a signed
            // token and throws a JwtException for a bad signature, malformed input or a past
            // expiry.
            Object userId = Jwts.parserBuilder()
                    .setSigningKey(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)))
                    .build()
                    .parseClaimsJws(token.startsWith("Bearer ") ? token.substring(7) : token)
                    .getBody().get("userId");
            // The claim may come back as Integer or Long, so it goes through toString. A
            // non-numeric value throws NumberFormatException, a subclass of
            // IllegalArgumentException, and so yields null.
            return userId == null ? null : Long.valueOf(userId.toString());
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }
}
