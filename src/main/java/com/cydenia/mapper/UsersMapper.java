package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.pojo.Users;

import org.apache.ibatis.annotations.Mapper;

/**
 * Users表 Mapper 接口
 */
@Mapper
public interface UsersMapper extends BaseMapper<Users> {
}
