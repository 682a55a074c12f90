/*
 * Offers two admin checks of the object storage setup. One reports the configured endpoint and
 * bucket name, the number of buckets visible to the client, and whether the configured bucket
 * exists. The other asks the storage service to make sure that bucket exists. Both catch every
 * exception, log it and turn it into an error Result.
 */
package com.cydenia.controller;

import com.cydenia.common.Result;
import com.cydenia.service.MinioService;

import io.minio.BucketExistsArgs;
import io.minio.MinioClient;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * MinIO 测试控制器
 * 用于测试 MinIO 连接和配置
 */
@RestController
@RequestMapping("/admin/test/minio")
@CrossOrigin(origins = "*", maxAge = 3600)
public class MinioTestController {
    
    private static final Logger log = LoggerFactory.getLogger(MinioTestController.class);
    
    @Autowired
    private MinioClient minioClient;
    
    @Autowired
    private MinioService minioService;
    
    /**
     * The endpoint and bucket name come from the minio.* properties and are echoed back in the
     * connection result.
     */
    @Value("${minio.endpoint}")
    private String endpoint;
    
    @Value("${minio.bucketName}")
    private String bucketName;
    
    /**
     * 测试 MinIO 连接
     * GET /admin/test/minio/connection
     */
    @GetMapping("/connection")
    public Result<Map<String, Object>> testConnection() {
        try {
            log.info("========== 测试MinIO连接 ==========");
            log.info("Endpoint: {}", endpoint);
            log.info("BucketName: {}", bucketName);
            
            Map<String, Object> data = new HashMap<>();
            data.put("endpoint", endpoint);
            data.put("bucketName", bucketName);
            
            // 测试1：列出所有 buckets
            int bucketsCount = minioClient.listBuckets().size();
            // Buckets are listed first, so bad credentials or an unreachable endpoint fail here,
            // before the bucket check runs.
            data.put("bucketsCount", bucketsCount);
            
            // 测试2：检查目标 bucket
            boolean exists = minioClient.bucketExists(
                    BucketExistsArgs.builder()
                            .bucket(bucketName)
                            .build()
            );
            // A false value means the server answered but the configured bucket is missing, which
            // still counts as a successful connection.
            data.put("targetBucketExists", exists);
            
            data.put("status", "连接成功");
            
            log.info("✓ MinIO连接测试成功");
            log.info("  - 发现 {} 个bucket", bucketsCount);
            log.info("  - 目标bucket存在: {}", exists);
            
            // The data map is returned only when both storage calls have completed, and the
            // success status is added after them.
            return Result.success("MinIO连接测试成功", data);
            
        } catch (Exception e) {
            log.error("MinIO连接测试失败", e);
            return Result.error("连接失败：" + e.getMessage());
        }
    }
    
    /**
     * 确保 bucket 存在
     * POST /admin/test/minio/ensure-bucket
     */
    @PostMapping("/ensure-bucket")
    public Result<String> ensureBucket() {
        try {
            log.info("========== 检查并创建Bucket ==========");
            // The create-if-missing step is left to the storage service, and any exception it
            // throws is logged and returned as an error.
            minioService.ensureBucketExists();
            return Result.success("Bucket已就绪");
        } catch (Exception e) {
            log.error("Bucket操作失败", e);
            return Result.error("操作失败：" + e.getMessage());
        }
    }
}
