/*
 * Inherits MyBatis-Plus BaseMapper CRUD operations for Province records, adding no custom queries.
 */
package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.pojo.Province;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ProvinceMapper extends BaseMapper<Province> {

}
