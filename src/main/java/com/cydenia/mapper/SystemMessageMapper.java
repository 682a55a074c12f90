package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.SystemMessage;

import org.apache.ibatis.annotations.Mapper;

/**
 * SystemMessage表 Mapper 接口
 */
@Mapper
public interface SystemMessageMapper extends BaseMapper<SystemMessage> {
}
