/*
 * Maps an activity_registration row linking a user to an activity, plus activity details filled by
 * a joined query. Fields marked exist = false are left out of inserts and updates and only carry
 * joined values. activityStatus keeps the activity's own status apart from the registration's
 * status field.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 活动报名记录实体类
 * 对应数据库表：activity_registration
 */
@Data
@TableName("activity_registration")
public class ActivityRegistration implements Serializable {
    /**
     * A fixed serial version keeps serialized instances compatible across compatible class edits.
     */
    private static final long serialVersionUID = 1L;

    // 报名ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 活动ID
    private Integer activityId;

    // 用户ID
    private Integer userId;

    // 报名时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime registrationTime;

    // 报名状态（1 报名成功）
    private Integer status;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdTime;

    // 更新时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime updatedTime;

    // 以下为联表查询的活动信息（非表字段）

    // 活动名称
    @TableField(exist = false)
    private String activityName;

    // 活动封面
    @TableField(exist = false)
    private String coverImage;

    // 活动开始时间
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime startTime;

    // 活动结束时间
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endTime;

    // 活动地点
    @TableField(exist = false)
    private String location;

    // 活动价格
    @TableField(exist = false)
    private BigDecimal price;

    // 最大报名人数
    @TableField(exist = false)
    private Integer maxParticipants;

    // 实际报名人数
    @TableField(exist = false)
    private Integer actualParticipants;

    // 活动状态
    @TableField(exist = false)
    private Integer activityStatus;
}
