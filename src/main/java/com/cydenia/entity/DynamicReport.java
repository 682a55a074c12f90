/*
 * Maps a dynamic_reports row for back-office report handling: the submitted report, its handling
 * status, result, handler and time. The reporter and reported-user nicknames are filled by joined
 * queries and never written. IDs are Long here, and screenshots are held as one comma-separated
 * string.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 动态举报实体类（后台举报处理）
 * 对应数据库表：dynamic_reports（与 DynamicReports 同一张表，ID 类型按各自调用方）
 */
@Data
@TableName("dynamic_reports")
public class DynamicReport implements Serializable {
    /**
     * A fixed serial version keeps serialized reports compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    // 举报ID（自增主键）
    @TableId(value = "report_id", type = IdType.AUTO)
    private Long reportId;

    // 被举报的动态ID
    private Long dynamicId;

    // 举报人ID
    private Long reporterId;

    // 举报类型
    private Integer reportType;

    // 举报描述
    private String description;

    // 联系方式
    private String contact;

    // 截图地址（逗号分隔）
    private String screenshots;

    // 处理状态（0 待处理）
    private Integer status;

    // 处理结果
    private String handleResult;

    // 处理时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime handleTime;

    // 处理人ID
    private Long handlerId;

    // 举报时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    // 举报人昵称（非表字段）
    @TableField(exist = false)
    private String reporterName;

    // 被举报人昵称（非表字段）
    @TableField(exist = false)
    private String reportedName;
}
