package com.cydenia.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.cydenia.dto.MatchmakerQueryDTO;
import com.cydenia.entity.Matchmaker;
import com.cydenia.vo.MatchmakerVO;

/**
 * 红娘服务接口
 */
public interface MatchmakerService extends IService<Matchmaker> {

    /**
     * 分页查询红娘列表
     * @param queryDTO 查询条件
     * @return 分页结果
     */
    Page<MatchmakerVO> getMatchmakerPage(MatchmakerQueryDTO queryDTO);

    /**
     * 查询红娘详情
     * @param matchmakerId 红娘ID
     * @return 红娘详情
     */
    MatchmakerVO getMatchmakerDetail(Integer matchmakerId);

    /**
     * 分页查询全职红娘
     * @param pageNum 页码
     * @param pageSize 每页数量
     * @return 分页结果
     */
    Page<MatchmakerVO> getFormalMatchmakers(Integer pageNum, Integer pageSize);

    /**
     * 清除红娘缓存
     * @param matchmakerId 红娘ID（为null时只清除列表缓存）
     */
    void clearMatchmakerCache(Integer matchmakerId);
}
