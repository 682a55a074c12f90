/*
 * Binds the MinIO connection settings, bucket name and avatar object prefix from minio.*
 * properties, and exposes a MinioClient bean built from the endpoint and key pair.
 */
package com.cydenia.config;

import io.minio.MinioClient;
import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MinIO 配置：读取 minio.* 配置并创建 MinioClient
 */
@Data
@Configuration
public class MinioConfig {

    /**
     * None of these placeholders has a default, so startup fails if any minio property is absent.
     */
    @Value("${minio.endpoint}")
    private String endpoint;

    @Value("${minio.accessKey}")
    private String accessKey;

    @Value("${minio.secretKey}")
    private String secretKey;

    @Value("${minio.bucketName}")
    private String bucketName;

    // 头像所在目录（对象名前缀）
    @Value("${minio.avatarFolder}")
    private String avatarFolder;

    @Bean
    public MinioClient minioClient() {
        return MinioClient.builder()
                .endpoint(endpoint)
                .credentials(accessKey, secretKey)
                .build();
    }
}
