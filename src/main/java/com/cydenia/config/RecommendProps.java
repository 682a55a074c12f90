package com.cydenia.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 推荐配置（recommend.*）
 */
@Data
@Component
@ConfigurationProperties(prefix = "recommend")
public class RecommendProps {

    // 是否启用 Redis 缓存
    private boolean cacheEnabled;

    // 缓存过期时间（秒）
    private long cacheTtlSeconds;

    // MMR 多样性惩罚系数
    private double mmrLambda;
}
