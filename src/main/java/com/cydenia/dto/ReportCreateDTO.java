package com.cydenia.dto;

import java.util.List;

import lombok.Data;

/**
 * 举报提交参数
 */
@Data
public class ReportCreateDTO {

    /**
     * 被举报的动态ID
     */
    private Integer dynamicId;

    /**
     * 举报人ID
     */
    private Integer reporterId;

    /**
     * 举报类型
     */
    private Integer reportType;

    /**
     * 举报说明
     */
    private String description;

    /**
     * 联系方式
     */
    private String contact;

    /**
     * 截图地址列表
     */
    private List<String> screenshots;
}
