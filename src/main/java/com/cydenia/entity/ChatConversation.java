/*
 * Maps a chat_conversation row seen from userId toward targetUserId. It caches the peer's name and
 * avatar, the unread count and the last message preview for list display. Times are java.util.Date
 * with no JsonFormat pattern.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 聊天会话实体类
 * 对应数据库表：chat_conversation
 */
@Data
@TableName("chat_conversation")
public class ChatConversation implements Serializable {
    /**
     * A fixed serial version keeps serialized conversations compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    // 会话ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 用户ID（会话所属用户）
    private Long userId;

    // 对方用户ID
    private Long targetUserId;

    // 对方昵称
    private String targetUserName;

    // 对方头像
    private String targetUserAvatar;

    // 未读消息数
    private Integer unreadCount;

    // 最后一条消息预览
    private String lastMessage;

    // 最后一条消息类型
    private Integer lastMessageType;

    // 最后一条消息时间
    private Date lastMessageTime;

    // 创建时间
    private Date createTime;

    // 更新时间
    private Date updateTime;
}
