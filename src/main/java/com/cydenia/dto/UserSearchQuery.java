package com.cydenia.dto;

import java.util.List;

import lombok.Data;

/**
 * 规则检索用户的查询条件
 */
@Data
public class UserSearchQuery {

    /**
     * 当前用户ID
     */
    private Integer userId;

    /**
     * 最小年龄
     */
    private Integer ageMin;

    /**
     * 最大年龄
     */
    private Integer ageMax;

    /**
     * 兴趣标签，如 ["篮球","旅行"]
     */
    private List<String> hobbyTags;

    /**
     * 省份ID
     */
    private Integer provinceId;

    /**
     * 城市ID
     */
    private Integer cityId;

    /**
     * 区县ID
     */
    private Integer areaId;

    /**
     * 返回条数
     */
    private Integer limit;

    /**
     * 偏移量
     */
    private Integer offset;
}
