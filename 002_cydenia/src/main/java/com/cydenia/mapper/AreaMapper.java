package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.pojo.Area;

public interface AreaMapper extends BaseMapper<Area> {

}
