/*
 * Serializable image record that ties an image URL and description to a case and a timeline entry,
 * with a sort position. @Data generates the accessors.
 */
package com.cydenia.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * 案例图片VO
 */
@Data
public class CaseImageVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer imageId;

    private Integer caseId;

    private Integer timelineId;

    private String imageUrl;

    private String imageDesc;

    private Integer sortOrder;
}
