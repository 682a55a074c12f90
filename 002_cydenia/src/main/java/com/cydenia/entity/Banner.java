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
    private static final long serialVersionUID = 1L;

    // 轮播图ID（自增主键）
    @TableId(value = "banner_id", type = IdType.AUTO)
    private Integer bannerId;

    // 标题
    private String title;

    // 副标题
    private String subtitle;

    // 排序值（升序）
    private Integer sortOrder;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    // 更新时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime updatedAt;
}
