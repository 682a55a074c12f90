/*
 * Maps the vip_pay_order table for MyBatis-Plus; only the auto-increment id and orderNo are
 * mapped, so generated SQL touches just those two columns.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * VIP支付订单实体类
 * 对应数据库表：vip_pay_order
 */
@Data
@TableName("vip_pay_order")
public class VipPayOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    // 订单ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 订单号
    private String orderNo;
}
