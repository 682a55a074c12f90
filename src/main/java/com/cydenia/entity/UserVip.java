/*
 * Maps one row of the user_vip table for MyBatis-Plus: one VIP period for a user with start and
 * end times, length in days, payment amount, method, order number, status and source. Money is
 * held as BigDecimal to avoid binary rounding, and Jackson formats the three timestamps to the
 * second.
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
 * 用户VIP记录实体类
 * 对应数据库表：user_vip
 */
@Data
@TableName("user_vip")
public class UserVip implements Serializable {
    /**
     * Fixed serialization version for this entity.
     */
    private static final long serialVersionUID = 1L;

    // 记录ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 用户ID
    private Long userId;

    // 套餐ID（0 表示赠送）
    private Long packageId;

    // 开始时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime startTime;

    // 到期时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endTime;

    // 时长（天）
    private Integer durationDays;

    // 支付金额
    private BigDecimal paymentAmount;

    // 支付方式（在线支付 / 赠送）
    private String paymentMethod;

    // 订单号
    private String orderNo;

    // 状态（1 有效）
    private Integer status;

    // 来源（购买 / 签到奖励等）
    private String source;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;
}
