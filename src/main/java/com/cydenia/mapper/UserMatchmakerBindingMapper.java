package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.UserMatchmakerBinding;

import org.apache.ibatis.annotations.Mapper;

/**
 * UserMatchmakerBinding表 Mapper 接口
 */
@Mapper
public interface UserMatchmakerBindingMapper extends BaseMapper<UserMatchmakerBinding> {
}
