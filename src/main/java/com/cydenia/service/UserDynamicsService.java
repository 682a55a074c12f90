package com.cydenia.service;

import com.cydenia.common.PageResult;
import com.cydenia.dto.DynamicQueryDTO;
import com.cydenia.vo.DynamicVO;

/**
 * 用户动态服务接口
 */
public interface UserDynamicsService {

    /**
     * 分页查询动态列表
     * @param queryDTO 查询条件
     * @return 分页结果
     */
    PageResult<DynamicVO> getDynamicList(DynamicQueryDTO queryDTO);

    /**
     * 查询动态详情
     * @param dynamicId 动态ID
     * @param userId 当前用户ID
     * @return 动态详情
     */
    DynamicVO getDynamicDetail(Integer dynamicId, Integer userId);

    /**
     * 分页查询指定用户的动态
     * @param queryDTO 查询条件
     * @return 分页结果
     */
    PageResult<DynamicVO> getUserDynamics(DynamicQueryDTO queryDTO);

    /**
     * 增加浏览量
     * @param dynamicId 动态ID
     */
    void increaseViewCount(Integer dynamicId);

    /**
     * 管理员审核动态
     * @param dynamicId 动态ID
     * @param action 操作
     * @param reason 原因
     * @return 是否成功
     */
    boolean adminModerate(Integer dynamicId, Integer action, String reason);
}
