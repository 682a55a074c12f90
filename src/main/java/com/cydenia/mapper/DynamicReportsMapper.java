package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.DynamicReports;

import org.apache.ibatis.annotations.Mapper;

/**
 * DynamicReports表 Mapper 接口
 */
@Mapper
public interface DynamicReportsMapper extends BaseMapper<DynamicReports> {
}
