package com.cydenia.service;

import com.cydenia.vo.UserVipInfoVO;

/**
 * VIP服务接口
 */
public interface VipService {

    /**
     * 获取用户VIP信息
     * @param userId 用户ID
     * @return VIP信息
     */
    UserVipInfoVO getVipInfo(Long userId);

    /**
     * 购买VIP
     * @param userId 用户ID
     * @param packageId 套餐ID
     * @return 是否成功
     */
    Boolean purchaseVip(Long userId, Long packageId);

    /**
     * 赠送VIP天数
     * @param userId 用户ID
     * @param days 天数
     * @param source 来源
     * @return 是否成功
     */
    Boolean grantVip(Long userId, Integer days, String source);
}
