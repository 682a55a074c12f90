package com.cydenia.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 静态资源：本地上传的头像和轮播图
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Value("${avatar.upload.path}")
    private String avatarUploadPath;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The trailing slash makes the location a directory, so /avatars/a.png resolves to that
        // file inside the configured avatar path.
        registry.addResourceHandler("/avatars/**")
                .addResourceLocations("file:" + avatarUploadPath + "/");
        registry.addResourceHandler("/uploads/**")
                .addResourceLocations("file:uploads/");
    }
}
