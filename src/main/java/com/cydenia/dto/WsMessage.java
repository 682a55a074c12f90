package com.cydenia.dto;

import java.util.Map;

import lombok.Data;

/**
 * WebSocket 消息
 */
@Data
public class WsMessage {

    /**
     * 消息类型：chat/ack/read/recall/typing/ping/pong/online/error
     */
    private String type;

    /**
     * 消息ID
     */
    private String messageId;

    /**
     * 发送者ID
     */
    private Long fromUserId;

    /**
     * 接收者ID
     */
    private Long toUserId;

    /**
     * 内容类型
     */
    private Integer messageType;

    /**
     * 消息内容
     */
    private String content;

    /**
     * 媒体地址
     */
    private String mediaUrl;

    /**
     * 缩略图地址
     */
    private String thumbnailUrl;

    /**
     * 媒体大小
     */
    private Long mediaSize;

    /**
     * 时长（秒）
     */
    private Integer duration;

    /**
     * 扩展数据
     */
    private Map<String, Object> extraData;

    /**
     * 时间戳（毫秒）
     */
    private Long timestamp;

    /**
     * 错误信息
     */
    private String errorMessage;
}
