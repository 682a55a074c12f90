package com.cydenia.controller;

import com.cydenia.common.Result;
import com.cydenia.service.HomeBannerService;
import com.cydenia.vo.HomeBannerVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/home")
public class HomeBannerController {

    @Autowired
    private HomeBannerService homeBannerService;

    @GetMapping("/banners")
    public Result<List<HomeBannerVO>> getBanners() {
        try {
            List<HomeBannerVO> banners = homeBannerService.getActiveBanners();
            return Result.success(banners);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取轮播图失败：" + e.getMessage());
        }
    }
}
