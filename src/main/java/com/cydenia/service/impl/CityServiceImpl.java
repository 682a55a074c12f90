/*
 * Exposes the generic MyBatis-Plus CRUD service for City over CityMapper, adding no methods of its
 * own.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.cydenia.mapper.CityMapper;
import com.cydenia.pojo.City;
import com.cydenia.service.CityService;

import org.springframework.stereotype.Service;

@Service
public class CityServiceImpl extends ServiceImpl<CityMapper, City> implements CityService {
}
