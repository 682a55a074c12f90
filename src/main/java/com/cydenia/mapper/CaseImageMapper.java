package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.CaseImage;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * CaseImage表 Mapper 接口
 */
@Mapper
public interface CaseImageMapper extends BaseMapper<CaseImage> {

    /**
     * 根据成功案例ID查询图片列表
     * @param caseId 案例ID
     * @return 图片列表
     */
    List<CaseImage> selectByCaseId(Integer caseId);

    /**
     * 根据时间线ID查询图片列表
     * @param timelineId 时间线ID
     * @return 图片列表
     */
    List<CaseImage> selectByTimelineId(Integer timelineId);
}
