package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.User;

import org.apache.ibatis.annotations.Mapper;

/**
 * User表 Mapper 接口
 */
@Mapper
public interface UserMapper extends BaseMapper<User> {
}
