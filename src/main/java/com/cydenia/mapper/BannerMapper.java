package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.Banner;

import org.apache.ibatis.annotations.Mapper;

/**
 * Banner表 Mapper 接口
 */
@Mapper
public interface BannerMapper extends BaseMapper<Banner> {
}
