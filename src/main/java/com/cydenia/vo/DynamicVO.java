package com.cydenia.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 动态信息VO
 */
@Data
public class DynamicVO {

    /**
     * 动态ID
     */
    private Integer dynamicId;

    /**
     * 用户ID
     */
    private Integer userId;

    /**
     * 文字内容
     */
    private String content;

    /**
     * 媒体资源列表
     */
    private List<String> mediaUrls;

    /**
     * 媒体类型
     */
    private Integer mediaType;

    /**
     * 点赞数
     */
    private Integer likeCount;

    /**
     * 评论数
     */
    private Integer commentCount;

    /**
     * 收藏数
     */
    private Integer favoriteCount;

    /**
     * 分享数
     */
    private Integer shareCount;

    /**
     * 浏览数
     */
    private Integer viewCount;

    /**
     * 可见性
     */
    private Integer visibility;

    /**
     * 发布时间
     */
    private LocalDateTime createdAt;

    /**
     * 是否当前用户已点赞
     */
    private Boolean isLiked;

    /**
     * 是否当前用户已收藏
     */
    private Boolean isFavorited;

    /**
     * 发布者信息
     */
    private UserSimpleVO user;

}
