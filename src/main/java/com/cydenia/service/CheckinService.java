package com.cydenia.service;

import com.cydenia.vo.CheckinInfoVO;

/**
 * 签到服务接口
 */
public interface CheckinService {
    
    /**
     * 用户签到
     * @param userId 用户ID
     * @return 签到信息
     */
    CheckinInfoVO checkin(Long userId);
    
    /**
     * 获取签到信息
     * @param userId 用户ID
     * @return 签到信息
     */
    CheckinInfoVO getCheckinInfo(Long userId);
}
