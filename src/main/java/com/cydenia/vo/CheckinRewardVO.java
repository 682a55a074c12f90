/*
 * Holds one check-in reward entry. Because an explicit constructor is declared, Lombok adds
 * accessors but no no-argument constructor.
 */
package com.cydenia.vo;

import lombok.Data;

/**
 * 签到奖励VO
 */
@Data
public class CheckinRewardVO {
    private Integer day;        // 第几天
    private String icon;        // 图标
    private String reward;      // 奖励描述
    private Boolean received;   // 是否已获得
    private Boolean isCurrent;  // 是否当前可领取的奖励

    public CheckinRewardVO(Integer day, String icon, String reward, Boolean received, Boolean isCurrent) {
        this.day = day;
        this.icon = icon;
        this.reward = reward;
        this.received = received;
        this.isCurrent = isCurrent;
    }
}
