/*
 * Pages, reads, creates, updates and deletes carousel banners through BannerMapper. Create and
 * update stamp timestamps before writing. Each write method returns true only when the mapper
 * reports at least one affected row.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.entity.Banner;
import com.cydenia.mapper.BannerMapper;
import com.cydenia.service.BannerService;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 轮播图服务实现类
 */
@Service
public class BannerServiceImpl implements BannerService {
    
    @Autowired
    private BannerMapper bannerMapper;
    
    @Override
    public Page<Banner> getBannerList(Integer page, Integer pageSize, String keyword) {
        // In MyBatis-Plus, the page number starts at 1 and pageSize is the number of rows per
        // page.
        Page<Banner> bannerPage = new Page<>(page, pageSize);
        QueryWrapper<Banner> queryWrapper = new QueryWrapper<>();
        
        // 关键词搜索：按标题或副标题搜索
        if (StringUtils.hasText(keyword)) {
            // The OR sits only between the two likes, so the condition is title LIKE %keyword% OR
            // subtitle LIKE %keyword%. A null or blank keyword returns all banners.
            queryWrapper.like("title", keyword)
                       .or()
                       .like("subtitle", keyword);
        }
        
        // 按排序值和创建时间排序
        queryWrapper.orderByAsc("sort_order")
                   .orderByDesc("created_at");
        
        return bannerMapper.selectPage(bannerPage, queryWrapper);
    }
    
    @Override
    public Banner getBannerById(Integer bannerId) {
        return bannerMapper.selectById(bannerId);
    }
    
    @Override
    public boolean createBanner(Banner banner) {
        // The two timestamps come from separate now() calls, so they can differ very slightly.
        banner.setCreatedAt(LocalDateTime.now());
        banner.setUpdatedAt(LocalDateTime.now());
        
        if (bannerMapper.insert(banner) > 0) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean updateBanner(Banner banner) {
        banner.setUpdatedAt(LocalDateTime.now());
        
        // Returns false when no row has the banner's id, including when the id is null.
        if (bannerMapper.updateById(banner) > 0) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean deleteBanner(Integer bannerId) {
        if (bannerMapper.deleteById(bannerId) > 0) {
            return true;
        }
        return false;
    }
}
