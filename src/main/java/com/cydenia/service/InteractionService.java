package com.cydenia.service;

import com.cydenia.common.PageResult;
import com.cydenia.vo.DynamicVO;

/**
 * 动态互动（点赞/收藏）服务接口
 */
public interface InteractionService {

    /**
     * 点赞
     * @param userId 用户ID
     * @param dynamicId 动态ID
     */
    void like(Integer userId, Integer dynamicId);

    /**
     * 取消点赞
     * @param userId 用户ID
     * @param dynamicId 动态ID
     */
    void unlike(Integer userId, Integer dynamicId);

    /**
     * 收藏
     * @param userId 用户ID
     * @param dynamicId 动态ID
     */
    void favorite(Integer userId, Integer dynamicId);

    /**
     * 取消收藏
     * @param userId 用户ID
     * @param dynamicId 动态ID
     */
    void unfavorite(Integer userId, Integer dynamicId);

    /**
     * 分页查询用户收藏的动态
     * @param userId 用户ID
     * @param pageNum 页码
     * @param pageSize 每页数量
     * @return 分页结果
     */
    PageResult<DynamicVO> listFavorites(Integer userId, Integer pageNum, Integer pageSize);
}
