/*
 * Maps a dynamic_likes row for one user's like of one dynamic. Because the dynamic_id and user_id
 * pair is unique, repeating an insert for the same pair fails rather than double-counting.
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
 * 动态点赞记录实体类
 * 对应数据库表：dynamic_likes（dynamic_id + user_id 唯一）
 */
@Data
@TableName("dynamic_likes")
public class DynamicLikes implements Serializable {
    private static final long serialVersionUID = 1L;

    // 记录ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 动态ID
    private Integer dynamicId;

    // 用户ID
    private Integer userId;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;
}
