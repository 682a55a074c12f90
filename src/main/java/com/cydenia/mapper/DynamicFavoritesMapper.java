package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.DynamicFavorites;

import org.apache.ibatis.annotations.Mapper;

/**
 * DynamicFavorites表 Mapper 接口
 */
@Mapper
public interface DynamicFavoritesMapper extends BaseMapper<DynamicFavorites> {
}
