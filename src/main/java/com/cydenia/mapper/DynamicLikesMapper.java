package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.DynamicLikes;

import org.apache.ibatis.annotations.Mapper;

/**
 * DynamicLikes表 Mapper 接口
 */
@Mapper
public interface DynamicLikesMapper extends BaseMapper<DynamicLikes> {
}
