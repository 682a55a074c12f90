package com.cydenia.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.cydenia.pojo.City;

/**
 * 城市服务接口
 */
public interface CityService extends IService<City> {
}
