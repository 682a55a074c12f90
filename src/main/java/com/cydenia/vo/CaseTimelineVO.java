/*
 * Serializable data holder for one event in a success-case timeline. Lombok generates its
 * accessors. Jackson writes eventDate as a yyyy-MM-dd string, and each event carries its own list
 * of images.
 */
package com.cydenia.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

/**
 * 成功案例时间线VO
 */
@Data
public class CaseTimelineVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 时间线ID
     */
    private Integer timelineId;

    /**
     * 事件日期
     */
    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate eventDate;

    /**
     * 事件描述
     */
    private String eventDescription;

    /**
     * 事件详细描述
     */
    private String eventDetail;

    /**
     * 排序序号
     */
    private Integer sortOrder;

    /**
     * 图片列表
     */
    private List<CaseImageVO> images;
}
