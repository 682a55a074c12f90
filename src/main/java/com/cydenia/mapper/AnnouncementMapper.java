package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.Announcement;

import org.apache.ibatis.annotations.Mapper;

/**
 * Announcement表 Mapper 接口
 */
@Mapper
public interface AnnouncementMapper extends BaseMapper<Announcement> {
}
