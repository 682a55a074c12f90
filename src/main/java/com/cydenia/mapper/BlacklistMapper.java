package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.Blacklist;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Blacklist表 Mapper 接口
 */
@Mapper
public interface BlacklistMapper extends BaseMapper<Blacklist> {
    
    /**
     * 查询用户的黑名单列表
     */
    @Select("SELECT * FROM blacklist WHERE user_id = #{userId} ORDER BY created_at DESC")
    List<Blacklist> selectByUserId(@Param("userId") Long userId);
    
    /**
     * 检查拉黑关系是否存在
     */
    @Select("SELECT * FROM blacklist WHERE user_id = #{userId} AND blocked_user_id = #{blockedUserId} LIMIT 1")
    Blacklist selectByUserAndBlocked(@Param("userId") Long userId, 
                                      @Param("blockedUserId") Long blockedUserId);
    
    /**
     * 查询用户拉黑的所有用户ID列表
     */
    @Select("SELECT blocked_user_id FROM blacklist WHERE user_id = #{userId}")
    List<Long> selectBlockedUserIds(@Param("userId") Long userId);
}
