package com.cydenia.service;

import com.cydenia.vo.HomeBannerVO;

import java.util.List;

/**
 * 首页轮播图服务接口
 */
public interface HomeBannerService {

    /**
     * 获取当前有效的轮播图
     * @return 轮播图列表
     */
    List<HomeBannerVO> getActiveBanners();
}
