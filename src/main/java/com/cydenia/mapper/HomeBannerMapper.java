package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.HomeBanner;

import org.apache.ibatis.annotations.Mapper;

/**
 * HomeBanner表 Mapper 接口
 */
@Mapper
public interface HomeBannerMapper extends BaseMapper<HomeBanner> {
}
