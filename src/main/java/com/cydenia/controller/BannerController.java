/*
 * Admin REST endpoints under /admin/banner that page, read, create, update and delete banners
 * through BannerService, with CORS open to any origin and preflight results cached for 3600
 * seconds. Each CRUD handler turns a false service result or an exception into a Result error that
 * includes the exception message. The upload endpoint checks that the file is an image, writes it
 * to a local directory under a random name, and returns its root-relative URL.
 */
package com.cydenia.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.common.Result;
import com.cydenia.entity.Banner;
import com.cydenia.service.BannerService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 轮播图控制器
 */
@RestController
@RequestMapping("/admin/banner")
@CrossOrigin(origins = "*", maxAge = 3600)
public class BannerController {

    /**
     * Every CRUD operation is delegated to this service, and this controller only maps its results
     * to Result.
     */
    @Autowired
    private BannerService bannerService;

    // 文件上传目录
    private static final String UPLOAD_DIR = "uploads/banners/";

    /**
     * 获取轮播图列表（分页）
     */
    @GetMapping("/list")
    public Result<Page<Banner>> list(
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer pageSize,
            @RequestParam(required = false) String keyword) {
        // page and pageSize default to 1 and 10, and keyword is null when absent, all passed
        // through to the service unchanged.
        try {
            Page<Banner> bannerPage = bannerService.getBannerList(page, pageSize, keyword);
            return Result.success(bannerPage);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取轮播图列表失败：" + e.getMessage());
        }
    }

    /**
     * 获取轮播图详情
     */
    @GetMapping("/detail/{bannerId}")
    public Result<Banner> detail(@PathVariable Integer bannerId) {
        try {
            Banner banner = bannerService.getBannerById(bannerId);
            // A null result from the service means no such banner and is returned as an error, not
            // an empty success.
            if (banner == null) {
                return Result.error("轮播图不存在");
            }
            return Result.success(banner);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取轮播图详情失败：" + e.getMessage());
        }
    }

    /**
     * 创建轮播图
     */
    @PostMapping("/create")
    public Result<String> create(@RequestBody Banner banner) {
        try {
            // The request body is passed on as-is; any validation happens in the service.
            boolean success = bannerService.createBanner(banner);
            if (success) {
                return Result.success("创建成功");
            }
            return Result.error("创建失败");
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("创建轮播图失败：" + e.getMessage());
        }
    }

    /**
     * 更新轮播图
     */
    @PutMapping("/update/{bannerId}")
    public Result<String> update(@PathVariable Integer bannerId, @RequestBody Banner banner) {
        try {
            // The id from the path overwrites any bannerId in the body, so the update always
            // targets the row named in the URL.
            banner.setBannerId(bannerId);
            boolean success = bannerService.updateBanner(banner);
            if (success) {
                return Result.success("更新成功");
            }
            return Result.error("更新失败");
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("更新轮播图失败：" + e.getMessage());
        }
    }

    /**
     * 删除轮播图
     */
    @DeleteMapping("/delete/{bannerId}")
    public Result<String> delete(@PathVariable Integer bannerId) {
        try {
            // A false result from the service is reported as 删除失败 without a reason.
            boolean success = bannerService.deleteBanner(bannerId);
            if (success) {
                return Result.success("删除成功");
            }
            return Result.error("删除失败");
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("删除轮播图失败：" + e.getMessage());
        }
    }

    /**
     * 上传图片
     */
    @PostMapping("/upload")
    public Result<Map<String, String>> uploadImage(@RequestParam("file") MultipartFile file) {
        try {
            // Three checks must all pass: the file is not empty, its Content-Type starts with
            // image/, and its extension is on the allowed list.
            if (file.isEmpty()) {
                return Result.error("上传文件不能为空");
            }

            // 检查文件类型
            String contentType = file.getContentType();
            if (contentType == null || !contentType.startsWith("image/")) {
                return Result.error("只能上传图片文件");
            }

            // 创建上传目录
            File uploadDir = new File(UPLOAD_DIR);
            // UPLOAD_DIR is relative, so it resolves against the process working directory. If
            // mkdirs fails, Files.copy later throws and the upload is reported as failed.
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }

            // 生成唯一文件名
            String originalFilename = file.getOriginalFilename();
            // The extension is taken from the last dot, including the dot, and a name with no dot
            // gets .jpg. For example, photo.PNG gives .PNG, which passes because only the check is
            // lower-cased, so the file is saved with .PNG; archive.tar.gz gives .gz and is
            // rejected.
            String extension = originalFilename != null && originalFilename.contains(".")
                    ? originalFilename.substring(originalFilename.lastIndexOf("."))
                    : ".jpg";
            if (!extension.toLowerCase().matches("\\.(jpg|jpeg|png|gif|webp)")) {
                return Result.error("只能上传图片文件");
            }
            // The stored name is a random UUID plus the extension, and nothing else from the
            // client's file name reaches the path.
            String filename = UUID.randomUUID().toString() + extension;

            // 保存文件
            Path filePath = Paths.get(UPLOAD_DIR + filename);
            try (InputStream in = file.getInputStream()) {
                // Files.copy is called without options, so it throws if the target already exists
                // instead of overwriting it.
                Files.copy(in, filePath);
            }

            // 返回文件访问URL
            Map<String, String> result = new HashMap<>();
            // The returned URL is root-relative and mirrors UPLOAD_DIR plus the generated file
            // name.
            result.put("url", "/uploads/banners/" + filename);

            return Result.success(result);

        } catch (IOException e) {
            // Only IOException is caught here, so other exceptions propagate out of the handler.
            e.printStackTrace();
            return Result.error("上传失败：" + e.getMessage());
        }
    }
}
