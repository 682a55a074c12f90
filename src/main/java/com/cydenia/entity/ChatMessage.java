package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 聊天消息实体类
 * 对应数据库表：chat_message
 */
@Data
@TableName("chat_message")
public class ChatMessage implements Serializable {
    /**
     * id is the database key, and messageId is the string identifier exchanged with clients.
     * conversationId must come from generateConversationId so both participants map to the same
     * value.
     */
    private static final long serialVersionUID = 1L;

    // 自增主键
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 消息唯一ID
    private String messageId;

    // 会话ID（由双方用户ID生成）
    private String conversationId;

    // 发送者ID
    private Long fromUserId;

    // 发送者昵称
    private String fromUserName;

    // 发送者头像
    private String fromUserAvatar;

    // 接收者ID
    private Long toUserId;

    // 接收者昵称
    private String toUserName;

    // 消息类型（1 文本，2 图片，3 语音，4 视频，5 文件）
    private Integer messageType;

    // 消息内容
    private String content;

    // 媒体地址
    private String mediaUrl;

    // 缩略图地址
    private String thumbnailUrl;

    // 媒体大小（字节）
    private Long mediaSize;

    // 时长（秒）
    private Integer duration;

    // 发送状态（1 已发送，2 已送达，3 已读）
    private Integer sendStatus;

    // 发送时间
    private Date sendTime;

    // 送达时间
    private Date deliverTime;

    // 已读时间
    private Date readTime;

    // 扩展数据（JSON）
    private String extraData;

    // 重试次数
    private Integer retryCount;

    // 是否撤回（0 否，1 是）
    private Integer isRecalled;

    // 创建时间
    private Date createTime;

    // 更新时间
    private Date updateTime;

    /**
     * 生成会话ID：小ID在前，与参数顺序无关
     */
    public static String generateConversationId(Long userId1, Long userId2) {
        // Both ids must be non-null, because Math.min unboxes them and throws on null. For
        // example, (42, 7) and (7, 42) both give "7_42", and equal ids give "7_7".
        return Math.min(userId1, userId2) + "_" + Math.max(userId1, userId2);
    }
}
