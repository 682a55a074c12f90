/*
 * Boots the whole application on a random port and checks the MinIO test endpoints against the
 * storage server that the app's own MinioClient points at. Each test sends real HTTP requests
 * through call, parses the JSON reply, and compares it with what the client reports directly. The
 * third test changes the shared MinioConfig bean, so it must restore the configured bucket name
 * before any later test in the same context relies on it.
 */
package com.cydenia.controller;

import com.cydenia.config.MinioConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.minio.BucketExistsArgs;
import io.minio.MinioClient;
import io.minio.RemoveBucketArgs;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * MinioTestController：在 S3 替身上列出 bucket，并确保 minio.bucketName 存在
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class MinioTestControllerTest {

    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private MinioClient minioClient;
    @Autowired
    private MinioConfig minioConfig;
    @Value("${minio.bucketName}")
    private String bucketName;

    /**
     * GET uses getForObject and any other method posts with an empty body. Either way the raw
     * response text is parsed into a tree, so a reply that is not JSON fails here with a parse
     * exception.
     */
    private JsonNode call(String method, String path) throws Exception {
        String body = "GET".equals(method) ? restTemplate.getForObject(path, String.class)
                : restTemplate.postForObject(path, null, String.class);
        return new ObjectMapper().readTree(body);
    }

    private boolean exists(String bucket) throws Exception {
        return minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucket).build());
    }

    @Test
    void connectionListsTheBucketsAndTellsWhetherTheTargetExists() throws Exception {
        JsonNode answer = call("GET", "/admin/test/minio/connection");
        assertThat(answer.get("code").asInt()).isEqualTo(200);
        JsonNode data = answer.get("data");
        assertThat(data.get("bucketName").asText()).isEqualTo(bucketName);
        // Compared with a fresh listBuckets call rather than a fixed number, because the server's
        // bucket set can change between runs and tests.
        assertThat(data.get("bucketsCount").asInt()).isEqualTo(minioClient.listBuckets().size());
        // Existence is checked live instead of asserted true, because test order is not fixed and
        // ensure-bucket may not have run yet.
        assertThat(data.get("targetBucketExists").asBoolean()).isEqualTo(exists(bucketName));
    }

    @Test
    void ensureBucketLeavesTheTargetBucketReported() throws Exception {
        JsonNode answer = call("POST", "/admin/test/minio/ensure-bucket");
        assertThat(answer.get("code").asInt()).isEqualTo(200);
        assertThat(answer.get("data").asText()).isEqualTo("Bucket已就绪");
        // Reads the state back through the connection endpoint, so the two endpoints must agree on
        // the bucket.
        assertThat(call("GET", "/admin/test/minio/connection").get("data").get("targetBucketExists").asBoolean()).isTrue();
    }

    @Test
    void ensureBucketCreatesAMissingBucket() throws Exception {
        // 换成一个本次运行独有的空 bucket，验证“不存在则创建”；结束后删掉它并恢复配置
        String missing = "profile-test-" + UUID.randomUUID().toString().substring(0, 8);
        // The test relies on the endpoint reading the bucket name from this shared config bean on
        // each request, which is why setting it here sends ensure-bucket to the new name.
        String configured = minioConfig.getBucketName();
        minioConfig.setBucketName(missing);
        try {
            // The random name must not exist yet, otherwise the creation step would prove nothing.
            assertThat(exists(missing)).isFalse();
            assertThat(call("POST", "/admin/test/minio/ensure-bucket").get("code").asInt()).isEqualTo(200);
            assertThat(exists(missing)).isTrue();
        } finally {
            minioConfig.setBucketName(configured);
            // The bucket is removed only if it is present, so cleanup still succeeds when
            // ensure-bucket failed to create it.
            if (exists(missing)) {
                minioClient.removeBucket(RemoveBucketArgs.builder().bucket(missing).build());
            }
        }
    }
}
