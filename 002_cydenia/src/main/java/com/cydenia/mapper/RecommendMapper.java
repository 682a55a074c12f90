package com.cydenia.mapper;

import com.cydenia.dto.UserSearchQuery;
import com.cydenia.pojo.Area;
import com.cydenia.pojo.City;
import com.cydenia.vo.RecommendUserVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 智能推荐 Mapper
 */
@Mapper
public interface RecommendMapper {

    /**
     * 查询推荐用户
     *
     * @param userId  当前用户ID
     * @param oppoOnly 会员过滤条件
     * @param limit   最大条数
     */
    List<RecommendUserVO> selectRecommendedUsers(@Param("userId") Integer userId,
                                                 @Param("oppoOnly") Integer oppoOnly,
                                                 @Param("limit") Integer limit);

    /**
     * 按规则筛选用户
     *
     * @param q          筛选条件
     * @param birthMin   出生日期下限，可为 null
     * @param birthMax   出生日期上限，可为 null
     * @param hobbyJson  兴趣爱好 JSON 数组字符串，可为 null
     * @param excludeIds 排除的用户 userId 集合
     * @param limit      最大条数
     * @param offset     跳过条数
     */
    List<RecommendUserVO> selectByRules(@Param("q") UserSearchQuery q,
                                        @Param("birthMin") String birthMin,
                                        @Param("birthMax") String birthMax,
                                        @Param("hobbyJson") String hobbyJson,
                                        @Param("excludeIds") List<Integer> excludeIds,
                                        @Param("limit") Integer limit,
                                        @Param("offset") Integer offset);

    /**
     * 查询所有城市
     *
     * @return 城市列表
     */
    List<City> selectAllCities();

    /**
     * 根据城市ID查询该城市下的所有区域
     *
     * @param cityId 城市ID
     * @return 区域列表
     */
    List<Area> selectAreasByCity(@Param("cityId") Integer cityId);
}
