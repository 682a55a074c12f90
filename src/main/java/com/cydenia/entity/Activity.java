/*
 * Maps one activity row for MyBatis-Plus with Lombok accessors. Camel-case fields map to
 * snake_case columns under the default naming rule, and date-times are written in JSON as
 * yyyy-MM-dd HH:mm:ss.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 活动实体类
 * 对应数据库表：activity
 */
@Data
@TableName("activity")
public class Activity implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable after compatible edits to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    // 活动ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    // 活动名称
    private String name;

    // 封面图
    private String coverImage;

    // 活动类型
    private Integer type;

    // 开始时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime startTime;

    // 结束时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endTime;

    // 活动地点
    private String location;

    // 价格
    private BigDecimal price;

    // 是否热门（0 否，1 是）
    private Integer isHot;

    // 活动状态（1、2 进行中，3 已结束）
    private Integer status;

    // 是否删除（0 否，1 是）
    private Integer isDeleted;

    // 报名截止时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime registrationEndTime;

    // 实际报名人数
    private Integer actualParticipants;

    // 最大报名人数（为空表示不限）
    private Integer maxParticipants;
}
