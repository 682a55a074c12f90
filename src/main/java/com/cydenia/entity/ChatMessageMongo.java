package com.cydenia.entity;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 聊天消息MongoDB实体类
 * 对应MongoDB的chat_messages集合，存储消息内容
 */
@Data
@NoArgsConstructor
@Document(collection = "chat_messages")
public class ChatMessageMongo {

    /**
     * MongoDB文档ID
     */
    @Id
    private String id;

    /**
     * 消息ID
     */
    @Field("message_id")
    private String messageId;

    /**
     * 会话ID，标识消息所属会话
     */
    @Field("conversation_id")
    private String conversationId;

    /**
     * 发送方用户ID
     */
    @Field("from_user_id")
    private Long fromUserId;

    /**
     * 发送方用户名
     */
    @Field("from_user_name")
    private String fromUserName;

    /**
     * 发送方头像
     */
    @Field("from_user_avatar")
    private String fromUserAvatar;

    /**
     * 接收方用户ID
     */
    @Field("to_user_id")
    private Long toUserId;

    /**
     * 接收方用户名
     */
    @Field("to_user_name")
    private String toUserName;

    /**
     * 消息类型
     */
    @Field("message_type")
    private Integer messageType;

    /**
     * 消息内容
     */
    @Field("content")
    private String content;

    /**
     * 媒体文件URL
     */
    @Field("media_url")
    private String mediaUrl;

    /**
     * 缩略图URL
     */
    @Field("thumbnail_url")
    private String thumbnailUrl;

    /**
     * 媒体文件大小
     */
    @Field("media_size")
    private Long mediaSize;

    /**
     * 媒体时长
     */
    @Field("duration")
    private Integer duration;

    /**
     * 消息发送状态
     */
    @Field("send_status")
    private Integer sendStatus;

    /**
     * 消息发送时间
     */
    @Field("send_time")
    private Date sendTime;

    /**
     * 消息送达时间
     */
    @Field("deliver_time")
    private Date deliverTime;

    /**
     * 消息已读时间
     */
    @Field("read_time")
    private Date readTime;

    /**
     * 消息来源
     */
    @Field("source")
    private String source;

    /**
     * 创建时间
     */
    @Field("created_at")
    private Date createdAt;

    /**
     * 更新时间
     */
    @Field("updated_at")
    private Date updatedAt;

    /**
     * 扩展数据，存储额外的消息元数据
     */
    @Field("extra_data")
    private String extraData;
}
