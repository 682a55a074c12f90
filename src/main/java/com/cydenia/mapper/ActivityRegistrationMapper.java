package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.ActivityRegistration;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * ActivityRegistration表 Mapper 接口
 */
@Mapper
public interface ActivityRegistrationMapper extends BaseMapper<ActivityRegistration> {

    /**
     * 查询用户报名记录（根据状态）
     * @param userId 用户ID
     * @param status 报名状态
     * @return 报名记录列表
     */
    @Select("SELECT " +
            "ar.id, ar.activity_id, ar.user_id, ar.registration_time, ar.status, " +
            "ar.created_time, ar.updated_time, " +
            "a.name AS activityName, a.cover_image AS coverImage, " +
            "a.start_time AS startTime, a.end_time AS endTime, " +
            "a.location, a.price, a.max_participants AS maxParticipants, " +
            "a.actual_participants AS actualParticipants, a.status AS activityStatus " +
            "FROM activity_registration ar " +
            "LEFT JOIN activity a ON ar.activity_id = a.id " +
            "WHERE ar.user_id = #{userId} AND ar.status = #{status} " +
            "ORDER BY ar.created_time DESC")
    List<ActivityRegistration> selectUserRegistrations(@Param("userId") Integer userId,
                                                        @Param("status") Integer status);

    /**
     * 查询用户所有报名记录
     * @param userId 用户ID
     * @return 报名记录列表
     */
    @Select("SELECT " +
            "ar.id, ar.activity_id, ar.user_id, ar.registration_time, ar.status, " +
            "ar.created_time, ar.updated_time, " +
            "a.name AS activityName, a.cover_image AS coverImage, " +
            "a.start_time AS startTime, a.end_time AS endTime, " +
            "a.location, a.price, a.max_participants AS maxParticipants, " +
            "a.actual_participants AS actualParticipants, a.status AS activityStatus " +
            "FROM activity_registration ar " +
            "LEFT JOIN activity a ON ar.activity_id = a.id " +
            "WHERE ar.user_id = #{userId} " +
            "ORDER BY ar.created_time DESC")
    List<ActivityRegistration> selectAllUserRegistrations(@Param("userId") Integer userId);
}
