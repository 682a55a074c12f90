/*
 * Maps one row of the case_timeline table to a bean; Lombok generates its accessors and
 * no-argument constructor, and caseId links each entry to a case.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 发展时间轴
 * </p>
 */
@Data
@NoArgsConstructor
@TableName("case_timeline")
public class CaseTimeline implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The timeline_id column is auto-increment, so the id stays null before insert and the
     * database assigns it.
     */
    @TableId(value = "timeline_id", type = IdType.AUTO)
    private Integer timelineId;

    private Integer caseId;

    /**
     * JSON reads and writes this date as a year-month-day string with no time part.
     */
    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate timelineDate;

    private String timelineTitle;

    private String timelineDesc;

    private Integer sortOrder;
}
