/*
 * Client-facing VIP package. Prices are BigDecimal for exact money values, and duration appears
 * both as a day count and as display text, alongside a recommend flag and benefits as a list of
 * strings.
 */
package com.cydenia.vo;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * VIP套餐VO
 */
@Data
public class VipPackageVO {

    private Long packageId;

    /**
     * 套餐名称
     */
    private String name;

    /**
     * 时长（天）
     */
    private Integer durationDays;

    /**
     * 时长文本
     */
    private String duration;

    /**
     * 原价
     */
    private BigDecimal originalPrice;

    /**
     * 现价
     */
    private BigDecimal price;

    /**
     * 是否推荐
     */
    private Boolean recommend;

    /**
     * 权益列表
     */
    private List<String> benefits;
}
