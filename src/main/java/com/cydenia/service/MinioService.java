package com.cydenia.service;

/**
 * MinIO 服务接口
 */
public interface MinioService {

    /**
     * 检查配置的 bucket 是否存在，不存在则创建
     */
    void ensureBucketExists() throws Exception;
}
