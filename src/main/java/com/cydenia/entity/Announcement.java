/*
 * Maps the scheduling columns of an announcement row: status, priority, an optional display window
 * and the creation time, all date-times written in JSON as yyyy-MM-dd HH:mm:ss.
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
 * 公告实体类
 * 对应数据库表：announcement
 */
@Data
@TableName("announcement")
public class Announcement implements Serializable {
    /**
     * A fixed serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    // 公告ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 状态（1 启用）
    private Integer status;

    // 优先级（越大越靠前）
    private Integer priority;

    // 开始时间（为空表示立即生效）
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime startTime;

    // 结束时间（为空表示长期有效）
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endTime;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;
}
