package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.Activity;

import org.apache.ibatis.annotations.Mapper;

/**
 * Activity表 Mapper 接口
 */
@Mapper
public interface ActivityMapper extends BaseMapper<Activity> {
}
