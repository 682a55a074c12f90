/*
 * Home carousel item as sent to clients. The banner test reads id, coverImage, type and targetId
 * from it, and expects bannerType 2 to be answered as "course".
 */
package com.cydenia.vo;

import lombok.Data;

/**
 * 首页轮播图VO
 */
@Data
public class HomeBannerVO {

    private Integer id;

    /**
     * 标题
     */
    private String name;

    /**
     * 副标题
     */
    private String subtitle;

    /**
     * 封面图
     */
    private String coverImage;

    /**
     * 跳转目标ID
     */
    private Integer targetId;

    /**
     * 跳转链接
     */
    private String linkUrl;

    /**
     * 排序
     */
    private Integer sortOrder;

    /**
     * 类型：activity/course/case/link
     */
    private String type;
}
