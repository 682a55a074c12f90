/*
 * Maps one row of the system_message table for MyBatis-Plus: a notice for one user, optionally
 * tied to a dynamic, with a read flag and its read time. The database assigns the Long id on
 * insert, and Jackson formats both timestamps to the second.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 系统消息实体类
 * 对应数据库表：system_message
 */
@Data
@TableName("system_message")
public class SystemMessage implements Serializable {
    /**
     * Fixed serialization version for this entity.
     */
    private static final long serialVersionUID = 1L;

    // 消息ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 接收用户ID
    private Integer userId;

    // 消息类型（ban / unban / delete / report_result）
    private String type;

    // 消息标题
    private String title;

    // 消息内容
    private String content;

    // 关联的动态ID
    private Integer relatedDynamicId;

    // 是否已读（0 未读，1 已读）
    private Integer isRead;

    // 阅读时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime readAt;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;
}
