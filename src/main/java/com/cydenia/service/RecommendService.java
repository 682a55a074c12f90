package com.cydenia.service;

import com.cydenia.dto.UserSearchQuery;
import com.cydenia.pojo.Area;
import com.cydenia.pojo.City;
import com.cydenia.pojo.Province;
import com.cydenia.vo.RecommendUserVO;

import java.util.List;

/**
 * 推荐与检索
 */
public interface RecommendService {

    /**
     * 获取推荐用户
     *
     * @param userId 当前用户ID
     * @param pageNum 页码
     * @param pageSize 每页条数
     * @return 推荐列表
     */
    List<RecommendUserVO> getRecommendedUsers(Integer userId, Integer pageNum, Integer pageSize);

    /**
     * 根据筛选条件检索用户
     *
     * @param query 查询条件
     * @return 用户列表
     */
    List<RecommendUserVO> searchByRules(UserSearchQuery query);

    /**
     * 获取所有省份
     *
     * @return 省份列表
     */
    List<Province> getAllProvinces();

    /**
     * 获取所有城市
     *
     * @return 城市列表
     */
    List<City> getAllCities();

    /**
     * 根据省份ID获取城市列表
     *
     * @param provinceId 省份ID
     * @return 城市列表
     */
    List<City> getCitiesByProvince(Integer provinceId);

    /**
     * 根据城市ID获取县区列表
     *
     * @param cityId 城市ID
     * @return 县区列表
     */
    List<Area> getAreasByCity(Integer cityId);
}
