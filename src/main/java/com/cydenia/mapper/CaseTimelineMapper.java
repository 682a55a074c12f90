package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.CaseTimeline;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * CaseTimeline表 Mapper 接口
 */
@Mapper
public interface CaseTimelineMapper extends BaseMapper<CaseTimeline> {

    /**
     * 根据成功案例ID查询时间线列表
     * @param caseId 案例ID
     * @return 时间线列表
     */
    List<CaseTimeline> selectByCaseId(Integer caseId);
}
