package com.cydenia.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.ChatConversation;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 会话Mapper接口
 */
@Mapper
public interface ChatConversationMapper extends BaseMapper<ChatConversation> {

    /**
     * 根据用户ID和目标用户ID查询会话
     */
    @Select("SELECT * FROM chat_conversation WHERE user_id = #{userId} AND target_user_id = #{targetUserId} AND is_deleted = 0 LIMIT 1")
    ChatConversation selectByUserIdAndTargetUserId(@Param("userId") Long userId, @Param("targetUserId") Long targetUserId);

    /**
     * 更新会话未读数
     */
    @Update("UPDATE chat_conversation SET unread_count = unread_count + 1 WHERE user_id = #{userId} AND target_user_id = #{targetUserId}")
    void incrementUnreadCount(@Param("userId") Long userId, @Param("targetUserId") Long targetUserId);

    /**
     * 清空会话未读数
     */
    @Update("UPDATE chat_conversation SET unread_count = 0 WHERE user_id = #{userId} AND target_user_id = #{targetUserId}")
    void clearUnreadCount(@Param("userId") Long userId, @Param("targetUserId") Long targetUserId);

    /**
     * 查询用户的所有会话
     */
    @Select("SELECT * FROM chat_conversation WHERE user_id = #{userId} AND is_deleted = 0 ORDER BY last_message_time DESC")
    List<ChatConversation> selectByUserId(@Param("userId") Long userId);
}
