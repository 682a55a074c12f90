/*
 * Builds access URLs for matchmaker avatar images kept in a MinIO bucket under the configured
 * avatar folder. The main path returns a GET presigned URL valid for seven days. The by-id lookup
 * probes the bucket for a file named from the id with each of four extensions and presigns the
 * first one that exists. A public, unsigned URL can also be assembled from endpoint, bucket,
 * folder and file name. Every failure path falls back to a fixed default avatar URL instead of
 * throwing.
 */
package com.cydenia.util;

import com.cydenia.config.MinioConfig;

import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;
import io.minio.http.Method;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 专门用于构建头像访问URL的工具类，支持预签名URL（临时访问）和公共URL（如果桶是公开的）
 */
@Component
public class MinioUtil {

    private static final Logger log = LoggerFactory.getLogger(MinioUtil.class);

    @Autowired
    private MinioClient minioClient;

    @Autowired
    private MinioConfig minioConfig;

    /**
     * 构建头像访问URL
     * @param matchmakerId 红娘ID
     * @param fileName 文件名
     * @return 头像URL
     */
    public String getMatchmakerAvatarUrl(Integer matchmakerId, String fileName) {
        // Any exception during signing is logged at warn level and answered with the default
        // avatar, so callers always receive a URL string.
        try {
            // 构建对象名称
            String objectName = minioConfig.getAvatarFolder() + "/" + fileName;

            // 生成预签名URL（有效期7天）
            String url = minioClient.getPresignedObjectUrl(
                    GetPresignedObjectUrlArgs.builder()
                            .method(Method.GET)
                            .bucket(minioConfig.getBucketName())
                            .object(objectName)
                            .expiry(7, TimeUnit.DAYS)
                            .build()
            );

            log.debug("生成MinIO头像URL: matchmakerId={}, url={}", matchmakerId, url);
            return url;

        } catch (Exception e) {
            log.warn("获取红娘头像失败: matchmakerId={}, fileName={}, error={}",
                    matchmakerId, fileName, e.getMessage());
            return getDefaultAvatar();
        }
    }

    /**
     * 通过红娘ID自动查找头像
     * 尝试常见的文件名格式
     */
    public String getMatchmakerAvatarUrlById(Integer matchmakerId) {
        // 尝试的文件扩展名
        String[] extensions = {".jpg", ".jpeg", ".png", ".gif"};

        // Extensions are tried in array order, so a .jpg file wins over a .png file for the same
        // id.
        for (String ext : extensions) {
            String fileName = "红娘" + matchmakerId + ext;
            try {
                // 检查文件是否存在
                String objectName = minioConfig.getAvatarFolder() + "/" + fileName;
                // The stat call throws when the object cannot be read. Any exception, not only a
                // missing object, moves on to the next extension.
                minioClient.statObject(
                        StatObjectArgs.builder()
                                .bucket(minioConfig.getBucketName())
                                .object(objectName)
                                .build()
                );

                // 文件存在，返回URL
                return getMatchmakerAvatarUrl(matchmakerId, fileName);

            } catch (Exception e) {
                // 文件不存在，尝试下一个扩展名
                continue;
            }
        }

        // 所有尝试都失败，返回默认头像
        log.info("红娘头像不存在，使用默认头像: matchmakerId={}", matchmakerId);
        // Reached only when the stat call failed for all four candidate names.
        return getDefaultAvatar();
    }

    /**
     * 获取默认头像
     */
    public String getDefaultAvatar() {
        return "https://via.placeholder.com/200x200.png?text=默认头像";
    }

    /**
     * 构建公共URL（如果MinIO桶是公开的）
     */
    public String getPublicUrl(Integer matchmakerId, String fileName) {
        try {
            // The folder is URL-encoded, then spaces are restored as %20 and encoded slashes are
            // turned back into '/', so nested folder paths keep their segments.
            String encodedFolder = URLEncoder.encode(minioConfig.getAvatarFolder(), StandardCharsets.UTF_8.toString())
                    .replace("+", "%20").replace("%2F", "/");
            // The file name gets the same space handling, but any slash in it stays encoded.
            String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString()).replace("+", "%20");

            // Produces endpoint/bucket/folder/file. This only works for reading if the bucket
            // allows anonymous access.
            return String.format("%s/%s/%s/%s",
                    minioConfig.getEndpoint(),
                    minioConfig.getBucketName(),
                    encodedFolder,
                    encodedFileName);

        } catch (Exception e) {
            log.error("生成公共URL失败: matchmakerId={}, fileName={}", matchmakerId, fileName, e);
            return getDefaultAvatar();
        }
    }
}
