/*
 * Maps one row of the case_image table to a Lombok bean; it holds both a caseId and a timelineId,
 * the same keys that CaseTimeline uses.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 案例图片
 * </p>
 */
@Data
@NoArgsConstructor
@TableName("case_image")
public class CaseImage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database fills image_id on insert through auto-increment.
     */
    @TableId(value = "image_id", type = IdType.AUTO)
    private Integer imageId;

    private Integer caseId;

    private Integer timelineId;

    private String imageUrl;

    private String imageDesc;

    private Integer sortOrder;
}
