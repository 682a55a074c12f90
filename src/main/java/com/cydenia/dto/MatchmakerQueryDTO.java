package com.cydenia.dto;

import lombok.Data;

/**
 * 红娘列表查询条件
 */
@Data
public class MatchmakerQueryDTO {

    /**
     * 红娘类型：1-兼职 2-全职
     */
    private Integer matchmakerType;

    /**
     * 等级
     */
    private Integer level;

    /**
     * 省份ID
     */
    private Integer provinceId;

    /**
     * 城市ID
     */
    private Integer cityId;

    /**
     * 搜索关键词
     */
    private String keyword;

    /**
     * 排序字段
     */
    private String orderBy;

    /**
     * 排序类型：asc/desc
     */
    private String orderType;

    /**
     * 页码
     */
    private Integer pageNum;

    /**
     * 每页条数
     */
    private Integer pageSize;
}
