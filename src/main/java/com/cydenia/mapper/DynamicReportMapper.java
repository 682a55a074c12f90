package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.DynamicReport;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * DynamicReport表 Mapper 接口
 */
@Mapper
public interface DynamicReportMapper extends BaseMapper<DynamicReport> {

    /**
     * 根据用户ID列表查询昵称（每行含 user_id、nickname）
     */
    @Select("<script>" +
            "SELECT user_id, nickname FROM users WHERE user_id IN " +
            "<foreach collection='userIds' item='id' open='(' separator=',' close=')'>#{id}</foreach>" +
            "</script>")
    List<Map<String, Object>> findNicknamesByUserIds(@Param("userIds") List<Long> userIds);

    /**
     * 根据动态ID列表查询作者昵称（每行含 dynamic_id、nickname）
     */
    @Select("<script>" +
            "SELECT d.dynamic_id, u.nickname FROM user_dynamics d " +
            "JOIN users u ON u.user_id = d.user_id WHERE d.dynamic_id IN " +
            "<foreach collection='dynamicIds' item='id' open='(' separator=',' close=')'>#{id}</foreach>" +
            "</script>")
    List<Map<String, Object>> findAuthorNickByDynamicIds(@Param("dynamicIds") List<Integer> dynamicIds);
}
