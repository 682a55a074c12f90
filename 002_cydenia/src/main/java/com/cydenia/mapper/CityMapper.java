package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.pojo.City;

public interface CityMapper extends BaseMapper<City> {

}
