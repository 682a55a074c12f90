/*
 * Serves the home page banner list under the shared /api/home prefix, returning whatever the
 * banner service reports as active.
 */
package com.cydenia.controller;

import com.cydenia.common.Result;
import com.cydenia.service.HomeBannerService;
import com.cydenia.vo.HomeBannerVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 首页轮播图控制器
 */
@RestController
@RequestMapping("/api/home")
public class HomeBannerController {
    
    @Autowired
    private HomeBannerService homeBannerService;
    
    /**
     * 获取首页轮播图列表
     * GET /api/home/banners
     */
    @GetMapping("/banners")
    public Result<List<HomeBannerVO>> getBanners() {
        try {
            // 获取有效的轮播图列表
            List<HomeBannerVO> banners = homeBannerService.getActiveBanners();
            // Any exception from the service is printed and returned as an error Result carrying
            // its message.
            return Result.success(banners);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取轮播图失败：" + e.getMessage());
        }
    }
}
