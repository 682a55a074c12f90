package com.cydenia.mapper;

import com.cydenia.dto.UserSearchQuery;
import com.cydenia.pojo.Area;
import com.cydenia.pojo.City;
import com.cydenia.pojo.Province;
import com.cydenia.vo.RecommendUserVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 好友推荐功能的数据库操作接口
 * 负责从数据库中查询和筛选推荐用户数据
 */
@Mapper
public interface RecommendMapper {

    /**
     * 随机推荐：查询满足条件的候选人
     */
    List<RecommendUserVO> selectRecommendedUsers(
            @Param("userId") Integer userId,           // 当前用户ID
            @Param("oppoOnly") Integer oppoOnly,       // 是否只推异性
            @Param("limit") Integer limit
    );

    /* =======================================================
     * 智能搜索推荐 (Smart Recommendation)
     * ======================================================= */

    /**
     * 智能搜索：根据用户填写的条件查询匹配用户
     * @param q                   搜索条件对象
     * @param birthMin       最小生日
     * @param birthMax       最大生日
     * @param hobbyJson      兴趣列表的JSON字符串
     * @param excludeIds     需要排除的用户ID列表
     * @param limit       每页条数
     * @param offset 偏移量
     * @return List<RecommendUserVO> 推荐用户VO列表
     */
    List<RecommendUserVO> selectByRules(
            @Param("q") UserSearchQuery q,
            @Param("birthMin") String birthMin,
            @Param("birthMax") String birthMax,
            @Param("hobbyJson") String hobbyJson,   // 传入 JSON 字符串，如: ["篮球","旅行"]
            @Param("excludeIds") List<Integer> excludeIds,
            @Param("limit") Integer limit,
            @Param("offset") Integer offset
    );

    /**
     * 查询所有省份
     */
    List<Province> selectAllProvinces();

    /**
     * 查询所有城市
     */
    List<City> selectAllCities();

    /**
     * 根据省份ID查询城市
     */
    List<City> selectCitiesByProvince(@Param("provinceId") Integer provinceId);

    /**
     * 根据城市ID查询地区
     */
    List<Area> selectAreasByCity(@Param("cityId") Integer cityId);
}
