package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.AdminUser;

import org.apache.ibatis.annotations.Mapper;

/**
 * AdminUser表 Mapper 接口
 */
@Mapper
public interface AdminUserMapper extends BaseMapper<AdminUser> {
}
