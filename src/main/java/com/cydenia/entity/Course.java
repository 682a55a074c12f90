/*
 * Maps the course columns used here: name, listing status, recommendation flag, a Float rating,
 * participant count and creation time.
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
 * 课程实体类
 * 对应数据库表：course
 */
@Data
@TableName("course")
public class Course implements Serializable {
    /**
     * A fixed serial version keeps serialized courses compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    // 课程ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    // 课程名称
    private String name;

    // 状态（1 上架）
    private Integer status;

    // 是否推荐（0 否，1 是）
    private Integer isRecommended;

    // 评分
    private Float rating;

    // 参与人数
    private Integer participants;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdTime;
}
