/*
 * Carries one success case as a serializable data object; Lombok generates its accessors, equals,
 * hashCode and toString, and Jackson writes createdAt using the pattern shown.
 */
package com.cydenia.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 成功案例VO
 */
@Data
public class SuccessCaseVO implements Serializable{

    /**
     * Fixed serialization version for Java serialization of this class.
     */
    private static final long serialVersionUID = 1L;

    private Integer caseId;

    private String caseNo;

    private String maleUserNickname;

    private String femaleUserNickname;

    private Integer caseStatus;

    private String imageUrl;

    private String quote;

    /**
     * 婚礼日期（美化格式：yyyy-MM-dd）
     */
    @JsonFormat(pattern = "yyyy-MM-dd")
    private String marriageDate;

    private String matchmakerName;

    private String story;

    /**
     * 创建时间（格式：yyyy-MM-dd HH:mm:ss）
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;
    /**
     * Java serialization of a non-empty list needs CaseImageVO and CaseTimelineVO to be
     * Serializable.
     */
    private List<CaseImageVO> images; // 案例图片列表
    private List<CaseTimelineVO> timeline; // 案例时间线列表
}
