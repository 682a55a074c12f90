/*
 * Stores user avatars on the local disk and records their public URL. The upload endpoint checks
 * that the token's user ID matches the userId parameter. It then checks that the file is a
 * non-empty image of at most 5 MB with an allowed extension, writes it under a generated name in
 * avatar.upload.path, and saves avatar.url.prefix plus that name through UserService. A second
 * endpoint returns the stored URL for a given user.
 */
package com.cydenia.controller;

import com.cydenia.common.Result;
import com.cydenia.service.UserService;
import com.cydenia.util.JwtUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/avatar")
public class AvatarUploadController {

    @Autowired
    private UserService userService;

    @Autowired
    private JwtUtil jwtUtil;

    @Value("${avatar.upload.path}")
    private String uploadPath;

    @Value("${avatar.url.prefix}")
    private String urlPrefix;

    @PostMapping("/upload")
    public Result<String> uploadAvatar(
            @RequestParam("file") MultipartFile file,
            @RequestParam("userId") Long userId,
            @RequestHeader(value = "Authorization", required = false) String token) {
        
        System.out.println("=== 接收头像上传请求（本地存储）===");
        System.out.println("用户ID: " + userId);
        System.out.println("文件名: " + file.getOriginalFilename());
        System.out.println("文件大小: " + file.getSize() + " bytes");
        System.out.println("上传路径: " + uploadPath);
        System.out.println("URL前缀: " + urlPrefix);
        
        try {
            // 只能修改自己的头像
            if (!userId.equals(jwtUtil.getUserId(token))) {
                return Result.error(401, "未登录或无权操作");
            }

            if (file.isEmpty()) {
                return Result.error("文件不能为空");
            }

            // 验证文件类型
            String contentType = file.getContentType();
            if (contentType == null || !contentType.startsWith("image/")) {
                return Result.error("只能上传图片文件");
            }
            
            // 验证文件大小（5MB）
            long maxSize = 5 * 1024 * 1024;
            if (file.getSize() > maxSize) {
                return Result.error("图片大小不能超过5MB");
            }

            // 生成文件名
            String originalFilename = file.getOriginalFilename();
            // 文件名无后缀时按图片类型取后缀
            String suffix = originalFilename.contains(".") ? originalFilename.substring(originalFilename.lastIndexOf("."))
                    : "." + contentType.substring("image/".length());
            // 后缀不得包含路径分隔符，防止写到上传目录之外
            if (suffix.contains("/") || suffix.contains("\\")) {
                return Result.error("文件名不合法");
            }
            // 只保存图片后缀
            if (!suffix.toLowerCase().matches("\\.(jpg|jpeg|png|gif|webp)")) {
                return Result.error("只能上传图片文件");
            }
            // The name joins the user ID and the current milliseconds, for example
            // avatar_42_<millis>.png, so a later upload by the same user does not overwrite an
            // earlier file.
            String fileName = "avatar_" + userId + "_" + System.currentTimeMillis() + suffix;

            System.out.println("生成文件名: " + fileName);

            // 确保上传目录存在
            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                boolean created = uploadDir.mkdirs();
                System.out.println("创建上传目录: " + uploadPath + ", 结果: " + created);
            }

            // 保存文件到本地
            Path filePath = Paths.get(uploadPath, fileName);
            Files.write(filePath, file.getBytes());
            
            System.out.println("文件已保存到: " + filePath.toAbsolutePath());
            
            // 生成访问URL
            String avatarUrl = urlPrefix + fileName;
            System.out.println("生成访问URL: " + avatarUrl);
            
            // 更新数据库
            boolean success = userService.updateAvatarUrl(userId, avatarUrl);
            
            // The file is already on disk when the database update fails, and it is not removed.
            if (success) {
                System.out.println("✅ 头像上传成功！");
                return Result.success("头像上传成功", avatarUrl);
            } else {
                System.err.println("❌ 数据库更新失败");
                return Result.error("更新头像失败");
            }

        } catch (IOException e) {
            System.err.println("❌ 文件保存失败: " + e.getMessage());
            e.printStackTrace();
            return Result.error("文件保存失败: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("❌ 上传失败: " + e.getMessage());
            e.printStackTrace();
            return Result.error("上传失败: " + e.getMessage());
        }
    }
    
    @GetMapping("/url")
    public Result<String> getAvatarUrl(@RequestParam Long userId) {
        try {
            // Whatever UserService returns, including null, is sent back as a success.
            String avatarUrl = userService.getAvatarUrl(userId);
            return Result.success("获取成功", avatarUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取失败: " + e.getMessage());
        }
    }
}
