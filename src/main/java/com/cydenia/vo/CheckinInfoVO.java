package com.cydenia.vo;

import lombok.Data;

import java.util.List;

/**
 * 签到信息VO
 */
@Data
public class CheckinInfoVO {
    /**
     * 连续签到天数
     */
    private Integer continuousDays;

    /**
     * 累计签到天数
     */
    private Integer totalDays;

    /**
     * 今日是否已签到
     */
    private Boolean todayChecked;

    /**
     * 已签到日期
     */
    private List<String> checkedDates;

    /**
     * 签到奖励列表
     */
    private List<CheckinRewardVO> rewards;
}
