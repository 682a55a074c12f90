/*
 * Maps one row of case_timeline, a single dated step in a case's story, with caseId naming the
 * case it belongs to. timelineDate is a LocalDate that Jackson writes as yyyy-MM-dd. sortOrder is
 * a plain Integer, so the display order only holds if queries sort by it.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * 案例时间线实体类
 * 对应数据库表：case_timeline
 */
@Data
@TableName("case_timeline")
public class CaseTimeline implements Serializable {
    /**
     * Fixed serialization version, kept so stored or transmitted instances stay readable.
     */
    private static final long serialVersionUID = 1L;

    // 时间线ID（自增主键）
    @TableId(value = "timeline_id", type = IdType.AUTO)
    private Integer timelineId;

    // 关联case_id（标记时间线所属案例）
    private Integer caseId;

    // 时间线日期（格式 yyyy-MM-dd）
    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate timelineDate;

    // 时间线标题（如 "初次线下约会""结婚领证"）
    private String timelineTitle;

    // 时间线详细描述
    private String timelineDesc;

    // 排序字段（控制时间线展示顺序，如 1,2,3）
    private Integer sortOrder;
}
