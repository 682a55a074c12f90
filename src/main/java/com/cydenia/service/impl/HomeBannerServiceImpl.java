/*
 * Returns the banners currently eligible for display, turning each stored HomeBanner into the
 * HomeBannerVO shape the client reads. One query filters by status and time window and orders by
 * sort_order; convertToVO then renames fields and maps the numeric banner type to a string.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.cydenia.entity.HomeBanner;
import com.cydenia.mapper.HomeBannerMapper;
import com.cydenia.service.HomeBannerService;
import com.cydenia.vo.HomeBannerVO;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 首页轮播图服务实现类
 */
@Service
public class HomeBannerServiceImpl implements HomeBannerService {

    @Autowired
    private HomeBannerMapper homeBannerMapper;

    @Override
    public List<HomeBannerVO> getActiveBanners() {
        // 查询当前时间有效的轮播图
        LocalDateTime now = LocalDateTime.now();

        QueryWrapper<HomeBanner> queryWrapper = new QueryWrapper<>();
        // Each and() wraps its OR in parentheses, so a null start or end time cannot bypass the
        // status check; both bounds are inclusive, so a banner starting or ending exactly now is
        // shown.
        queryWrapper.eq("status", 1)  // 状态为启用
                   .and(wrapper -> wrapper.isNull("start_time").or().le("start_time", now))  // 开始时间小于等于当前时间或为空
                   .and(wrapper -> wrapper.isNull("end_time").or().ge("end_time", now))      // 结束时间大于等于当前时间或为空
                   .orderByAsc("sort_order");  // 按排序升序

        List<HomeBanner> bannerList = homeBannerMapper.selectList(queryWrapper);

        // 转换为VO对象
        return bannerList.stream().map(this::convertToVO).collect(Collectors.toList());
    }

    /**
     * 转换为VO对象
     */
    private HomeBannerVO convertToVO(HomeBanner banner) {
        HomeBannerVO vo = new HomeBannerVO();
        // The VO renames fields: bannerId becomes id, title becomes name and imageUrl becomes
        // coverImage.
        vo.setId(banner.getBannerId());
        vo.setName(banner.getTitle());
        vo.setSubtitle(banner.getSubtitle());
        vo.setCoverImage(banner.getImageUrl());
        vo.setTargetId(banner.getTargetId());
        vo.setLinkUrl(banner.getLinkUrl());
        vo.setSortOrder(banner.getSortOrder());

        // 将数字类型转换为字符串类型（前端使用的type）
        String type = "";
        // Codes outside 1 to 4 are shown as activity, the same as code 1.
        switch (banner.getBannerType()) {
            case 1:  // 活动
                type = "activity";
                break;
            case 2:  // 课程
                type = "course";
                break;
            case 3:  // 案例
                type = "case";
                break;
            case 4:  // 外链
                type = "link";
                break;
            default:
                type = "activity";
                break;
        }
        vo.setType(type);

        return vo;
    }
}
