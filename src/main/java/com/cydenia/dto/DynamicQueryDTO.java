package com.cydenia.dto;

import lombok.Data;

/**
 * 动态列表查询条件
 */
@Data
public class DynamicQueryDTO {

    /**
     * 页码
     */
    private Integer pageNum;

    /**
     * 每页条数
     */
    private Integer pageSize;

    /**
     * 当前登录用户ID
     */
    private Integer currentUserId;

    /**
     * 查看的目标用户ID
     */
    private Integer targetUserId;

    /**
     * 审核状态
     */
    private Integer auditStatus;

    /**
     * 可见范围
     */
    private Integer visibility;
}
