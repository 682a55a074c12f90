package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.Wx;

import org.apache.ibatis.annotations.Mapper;

/**
 * Wx表 Mapper 接口
 */
@Mapper
public interface WxMapper extends BaseMapper<Wx> {
}
