package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.SuccessCase;

import org.apache.ibatis.annotations.Mapper;

/**
 * SuccessCase表 Mapper 接口
 */
@Mapper
public interface SuccessCaseMapper extends BaseMapper<SuccessCase> {
}
