package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.pojo.Province;

public interface ProvinceMapper extends BaseMapper<Province> {

}
