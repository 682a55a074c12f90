package com.cydenia.vo;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 用户VIP信息VO
 */
@Data
public class UserVipInfoVO {

    /**
     * 是否为VIP
     */
    private Boolean isVip;

    /**
     * VIP过期时间
     */
    private LocalDateTime vipExpireTime;

    /**
     * 剩余天数
     */
    private Integer remainingDays;

    /**
     * 可用套餐列表
     */
    private List<VipPackageVO> packages;
}
