/*
 * Maps one row of the vip_package table for MyBatis-Plus: a VIP plan with its length in days,
 * original and current price as BigDecimal, a recommend flag, a status and a sort order. The
 * benefits column is kept as raw JSON text.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * VIP套餐实体类
 * 对应数据库表：vip_package
 */
@Data
@TableName("vip_package")
public class VipPackage implements Serializable {
    /**
     * Fixed serialization version.
     */
    private static final long serialVersionUID = 1L;

    // 套餐ID（自增主键）
    @TableId(value = "package_id", type = IdType.AUTO)
    private Long packageId;

    // 套餐名称
    private String packageName;

    // 时长（天）
    private Integer durationDays;

    // 原价
    private BigDecimal originalPrice;

    // 现价
    private BigDecimal currentPrice;

    // 是否推荐（0 否，1 是）
    private Integer isRecommend;

    // 权益列表（JSON 数组字符串）
    private String benefits;

    // 状态（1 上架）
    private Integer status;

    // 排序值（升序）
    private Integer sortOrder;
}
