/*
 * Inherits MyBatis-Plus BaseMapper CRUD operations for Area records, with no custom queries.
 */
package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.pojo.Area;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AreaMapper extends BaseMapper<Area> {

}
