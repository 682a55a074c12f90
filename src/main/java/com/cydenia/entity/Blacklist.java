/*
 * Maps a blacklist row recording that userId blocked blockedUserId, with an optional reason and
 * timestamps. The direction matters, since the two columns are not interchangeable.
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
 * 黑名单实体类
 * 对应数据库表：blacklist
 */
@Data
@TableName("blacklist")
public class Blacklist implements Serializable {
    /**
     * A fixed serial version keeps serialized records compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    // 记录ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 用户ID（拉黑者）
    private Long userId;

    // 被拉黑的用户ID
    private Long blockedUserId;

    // 拉黑原因
    private String reason;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    // 更新时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime updatedAt;
}
