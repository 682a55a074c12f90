/*
 * Carries one blacklist entry (who blocked whom, why, and its timestamps) together with display
 * fields for the blocked user. Lombok's @Data generates the accessors, equals, hashCode and
 * toString.
 */
package com.cydenia.vo;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 黑名单VO
 */
@Data
public class BlacklistVO {

    private Long id;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 被拉黑用户ID
     */
    private Long blockedUserId;

    /**
     * 拉黑原因
     */
    private String reason;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;

    /**
     * 被拉黑用户昵称
     */
    private String blockedUserNickname;

    /**
     * 被拉黑用户头像
     */
    private String blockedUserAvatar;

    /**
     * 被拉黑用户性别
     */
    private Integer blockedUserGender;

    /**
     * 被拉黑用户年龄
     */
    private Integer blockedUserAge;

    /**
     * 被拉黑用户城市（目前用于显示性别）
     */
    private String blockedUserCity;
}
