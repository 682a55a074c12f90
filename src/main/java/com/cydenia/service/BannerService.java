package com.cydenia.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.entity.Banner;

/**
 * 轮播图服务接口
 */
public interface BannerService {
    /**
     * 分页查询轮播图列表（支持关键词搜索）
     * @param pageNum 页码
     * @param pageSize 每页数量
     * @param keyword 搜索关键词
     * @return 分页结果
     */
    Page<Banner> getBannerList(Integer pageNum, Integer pageSize, String keyword);

    /**
     * 根据ID查询轮播图
     * @param id 轮播图ID
     * @return 轮播图信息
     */
    Banner getBannerById(Integer id);

    /**
     * 新增轮播图
     * @param banner 轮播图信息
     * @return 是否成功
     */
    boolean createBanner(Banner banner);

    /**
     * 更新轮播图
     * @param banner 轮播图信息
     * @return 是否成功
     */
    boolean updateBanner(Banner banner);

    /**
     * 删除轮播图
     * @param id 轮播图ID
     * @return 是否成功
     */
    boolean deleteBanner(Integer id);
}
