/*
 * Maps one row of the user_dynamics table for MyBatis-Plus: a post with its content, media,
 * visibility and stored counters. Three extra properties are marked as non-columns, so
 * MyBatis-Plus generated SQL leaves them out and they stay null until calling code fills them for
 * a given viewer. The database assigns dynamicId on insert, and Jackson formats createdAt to the
 * second.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.cydenia.vo.UserSimpleVO;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 用户动态实体类
 * 对应数据库表：user_dynamics
 */
@Data
@TableName("user_dynamics")
public class UserDynamics implements Serializable {
    /**
     * Fixed serialization version for this entity.
     */
    private static final long serialVersionUID = 1L;

    // 动态ID（自增主键）
    @TableId(value = "dynamic_id", type = IdType.AUTO)
    private Integer dynamicId;

    // 发布者用户ID
    private Integer userId;

    // 动态内容
    private String content;

    // 媒体地址（JSON 数组字符串）
    private String mediaUrls;

    // 媒体类型
    private Integer mediaType;

    // 点赞数
    private Integer likeCount;

    // 评论数
    private Integer commentCount;

    // 收藏数
    private Integer favoriteCount;

    // 分享数
    private Integer shareCount;

    // 浏览数
    private Integer viewCount;

    // 可见范围
    private Integer visibility;

    // 发布时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    // 当前用户是否已点赞（非表字段，联表查询填充）
    @TableField(exist = false)
    private Boolean isLiked;

    // 当前用户是否已收藏（非表字段，联表查询填充）
    @TableField(exist = false)
    private Boolean isFavorited;

    // 发布者简要信息（非表字段，联表查询填充）
    @TableField(exist = false)
    private UserSimpleVO user;
}
