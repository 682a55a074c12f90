/*
 * Makes sure the bucket named in MinioConfig exists by asking the injected MinioClient, and
 * creates the bucket only when it is missing. Errors from either call propagate to the caller.
 */
package com.cydenia.service.impl;

import com.cydenia.config.MinioConfig;
import com.cydenia.service.MinioService;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * MinIO 服务实现类
 */
@Service
public class MinioServiceImpl implements MinioService {

    private static final Logger log = LoggerFactory.getLogger(MinioServiceImpl.class);

    @Autowired
    private MinioClient minioClient;

    @Autowired
    private MinioConfig minioConfig;

    @Override
    public void ensureBucketExists() throws Exception {
        // Read once per call, so the check and the creation use the same name.
        String bucketName = minioConfig.getBucketName();
        boolean exists = minioClient.bucketExists(
                BucketExistsArgs.builder()
                        .bucket(bucketName)
                        .build()
        );
        // An existing bucket is left untouched and nothing is created.
        if (exists) {
            log.info("Bucket已存在: {}", bucketName);
            return;
        }
        minioClient.makeBucket(
                MakeBucketArgs.builder()
                        .bucket(bucketName)
                        .build()
        );
        // Reached only when makeBucket returned without throwing.
        log.info("Bucket创建成功: {}", bucketName);
    }
}
