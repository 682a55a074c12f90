package com.cydenia.service;

import com.cydenia.entity.Blacklist;
import com.cydenia.vo.BlacklistVO;

import java.util.List;

/**
 * Blacklist service interface. Each list belongs to userId, the user who does the blocking. User
 * IDs here are Long, while ActivityRegistrationService takes Integer, so callers passing IDs
 * between them must convert.
 */
public interface BlacklistService {

    /**
     * 添加拉黑
     * @param userId 用户ID
     * @param blockedUserId 被拉黑用户ID
     * @param reason 拉黑原因
     * @return Blacklist实体
     */
    Blacklist addBlacklist(Long userId, Long blockedUserId, String reason);

    /**
     * 取消拉黑
     * @param userId 用户ID
     * @param blockedUserId 被拉黑用户ID
     * @return 是否成功
     */
    boolean removeBlacklist(Long userId, Long blockedUserId);

    /**
     * 获取用户的黑名单列表
     * @param userId 用户ID
     * @return 黑名单用户信息列表
     */
    List<BlacklistVO> getBlacklist(Long userId);

    /**
     * 检查是否拉黑
     * @param userId 用户ID
     * @param targetUserId 目标用户ID
     * @return 是否被拉黑
     */
    boolean isBlocked(Long userId, Long targetUserId);

    /**
     * 获取黑名单用户ID列表
     * @param userId 用户ID
     * @return 被拉黑的用户ID列表
     */
    List<Long> getBlockedUserIds(Long userId);

    /**
     * 刷新缓存
     * @param userId 用户ID
     */
    void refreshCache(Long userId);
}
