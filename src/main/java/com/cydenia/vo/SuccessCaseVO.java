/*
 * Carries one success case for output: its identifiers, both parties' nicknames, status, image,
 * quote, marriage date, matchmaker, story and creation time, plus nested image and timeline lists;
 * Lombok generates the accessors, and Jackson writes createdAt as "yyyy-MM-dd HH:mm:ss".
 */
package com.cydenia.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 成功案例VO
 */
@Data
public class SuccessCaseVO implements Serializable {

    /**
     * Java deserialization rejects a stream whose stored ID differs from this value, so changing
     * it breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 案例ID
     */
    private Integer caseId;

    /**
     * 案例编号
     */
    private String caseNo;

    /**
     * 男方用户昵称
     */
    private String maleUserNickname;

    /**
     * 女方用户昵称
     */
    private String femaleUserNickname;

    /**
     * 案例状态
     */
    private Integer caseStatus;

    /**
     * 图片地址
     */
    private String imageUrl;

    /**
     * 案例标语
     */
    private String quote;

    /**
     * 结婚日期
     */
    @JsonFormat(pattern = "yyyy-MM-dd")
    private String marriageDate;

    /**
     * 红娘姓名
     */
    private String matchmakerName;

    /**
     * 案例故事
     */
    private String story;

    /**
     * 创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    /**
     * 案例图片列表
     */
    private List<CaseImageVO> images;

    /**
     * 案例历程列表
     */
    private List<CaseTimelineVO> timeline;

}
