package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.entity.Matchmaker;
import com.cydenia.vo.MatchmakerVO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Matchmaker表 Mapper 接口
 */
@Mapper
public interface MatchmakerMapper extends BaseMapper<Matchmaker> {

    /**
     * 查询红娘分页列表
     * @param page 分页参数
     * @param matchmakerType 类型
     * @param level 等级
     * @param provinceId 省份ID
     * @param cityId 城市ID
     * @param keyword 搜索关键词
     * @param orderBy 排序字段
     * @param orderType 排序类型
     * @return 分页数据
     */
    Page<MatchmakerVO> selectMatchmakerPage(
            Page<MatchmakerVO> page,
            @Param("matchmakerType") Integer matchmakerType,
            @Param("level") Integer level,
            @Param("provinceId") Integer provinceId,
            @Param("cityId") Integer cityId,
            @Param("keyword") String keyword,
            @Param("orderBy") String orderBy,
            @Param("orderType") String orderType
    );

    /**
     * 根据ID查询红娘详情
     * @param matchmakerId 红娘ID
     * @return 详情
     */
    MatchmakerVO selectMatchmakerDetail(@Param("matchmakerId") Integer matchmakerId);
}
