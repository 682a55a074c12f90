/*
 * Recommended user: a compatibility score plus city id, school, job title and hobby text. @Data
 * generates the accessors.
 */
package com.cydenia.vo;

import lombok.Data;

/**
 * 推荐用户VO
 */
@Data
public class RecommendUserVO {

    private Integer userId;

    /**
     * 匹配度得分
     */
    private Double compatibilityScore;

    private Integer cityId;

    private String schoolName;

    private String jobTitle;

    /**
     * 兴趣爱好（JSON数组）
     */
    private String hobby;
}
