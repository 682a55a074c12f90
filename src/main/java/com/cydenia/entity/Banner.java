/*
 * Maps a banner row for back-office management. The primary key column is banner_id rather than
 * id, so lookups by key use that column. bannerType goes with either targetId or linkUrl, and
 * sortOrder with the optional time window shapes what is shown.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 轮播图实体类（后台管理）
 * 对应数据库表：banner（与首页轮播图 HomeBanner 同一张表）
 */
@Data
@TableName("banner")
public class Banner implements Serializable {
    /**
     * A fixed serial version keeps serialized banners compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    // 轮播图ID（自增主键）
    @TableId(value = "banner_id", type = IdType.AUTO)
    private Integer bannerId;

    // 标题
    private String title;

    // 副标题
    private String subtitle;

    // 图片地址
    private String imageUrl;

    // 轮播图类型（1 活动，2 课程，3 案例，4 外链）
    private Integer bannerType;

    // 跳转目标ID（活动/课程/案例ID）
    private Integer targetId;

    // 外链地址
    private String linkUrl;

    // 排序值（升序）
    private Integer sortOrder;

    // 状态（1 启用）
    private Integer status;

    // 开始展示时间（为空不限）
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime startTime;

    // 结束展示时间（为空不限）
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endTime;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    // 更新时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime updatedAt;
}
