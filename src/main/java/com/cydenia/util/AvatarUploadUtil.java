/*
 * Turns a base64 image, with or without a data-URL header, into bytes and settles its MIME type.
 * It stores the bytes in the configured bucket under the avatar folder and returns
 * endpoint/bucket/object as the URL. The type comes from the header when present, otherwise from
 * the bytes themselves, and only jpeg, jpg, png, gif and webp pass.
 */
package com.cydenia.util;

import com.cydenia.config.MinioConfig;

import io.minio.MinioClient;
import io.minio.PutObjectArgs;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 头像上传工具类：把 base64 图片上传到 MinIO 并返回访问URL
 */
@Component
public class AvatarUploadUtil {

    private static final Logger log = LoggerFactory.getLogger(AvatarUploadUtil.class);

    @Autowired
    private MinioClient minioClient;

    @Autowired
    private MinioConfig minioConfig;

    /**
     * 上传 base64 头像
     * @param base64 图片 base64（可带 data:image/xxx;base64, 前缀）
     * @param userId 用户ID（新用户传 0）
     * @return 头像URL（endpoint/bucket/头像目录/文件名）
     */
    public String uploadBase64Avatar(String base64, Integer userId) throws Exception {
        String contentType = null;
        String data = base64;
        // 去掉 data:image/png;base64, 前缀
        if (data.startsWith("data:")) {
            int comma = data.indexOf(',');
            int semicolon = data.indexOf(';');
            // For example, in "data:image/png;base64,AAAA" the semicolon is at 14 and the comma at
            // 21, so the type is "image/png". A header with nothing between "data:" and ";" leaves
            // the type null.
            if (semicolon > 5 && semicolon < comma) {
                contentType = data.substring(5, semicolon);
            }
            data = data.substring(comma + 1);
        }

        byte[] bytes = Base64.getDecoder().decode(data);
        if (contentType == null) {
            contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        }
        // A missing or non-image guess falls back to image/jpeg rather than failing.
        if (contentType == null || !contentType.startsWith("image/")) {
            contentType = "image/jpeg";
        }
        // The whole string must match, so a header type such as image/svg+xml is rejected here.
        if (!contentType.matches("image/(jpeg|jpg|png|gif|webp)")) {
            throw new IllegalArgumentException("不支持的图片类型: " + contentType);
        }

        // The subtype becomes the extension, e.g. avatar_0_<millis>.png, or .jpeg for image/jpeg.
        // A null userId shows up as "null" in the name.
        String fileName = "avatar_" + userId + "_" + System.currentTimeMillis()
                + "." + contentType.substring("image/".length());
        String objectName = minioConfig.getAvatarFolder() + "/" + fileName;

        // The size is known, so -1 lets the client choose the part size.
        minioClient.putObject(
                PutObjectArgs.builder()
                        .bucket(minioConfig.getBucketName())
                        .object(objectName)
                        .stream(new ByteArrayInputStream(bytes), bytes.length, -1)
                        .contentType(contentType)
                        .build()
        );

        String url = String.format("%s/%s/%s", minioConfig.getEndpoint(), minioConfig.getBucketName(), objectName);
        log.info("头像上传成功: userId={}, url={}", userId, url);
        return url;
    }
}
