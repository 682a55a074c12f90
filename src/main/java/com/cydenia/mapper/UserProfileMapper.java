package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.UserProfile;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * UserProfile表 Mapper 接口
 */
@Mapper
public interface UserProfileMapper extends BaseMapper<UserProfile> {

    /**
     * 根据用户ID获取资料（忽略逻辑删除）
     */
    @Select("SELECT * FROM user_profile WHERE user_id = #{userId} LIMIT 1")
    UserProfile selectByUserId(@Param("userId") Long userId);

    /**
     * 强制更新用户资料（忽略逻辑删除）
     * 这个方法专门用于需要突破逻辑删除限制的更新操作
     */
    @Update("UPDATE user_profile SET " +
            "gender = #{gender}, " +
            "birth_date = #{birthDate}, " +
            "house = #{house}, " +
            "car = #{car}, " +
            "height = #{height}, " +
            "weight = #{weight}, " +
            "star = #{star}, " +
            "animal = #{animal}, " +
            "real_name = #{realName}, " +
            "id_card = #{idCard}, " +
            "education_level = #{educationLevel}, " +
            "hobby = #{hobby}, " +
            "school_name = #{schoolName}, " +
            "company = #{company}, " +
            "salary_range = #{salaryRange}, " +
            "job_title = #{jobTitle}, " +
            "marital_status = #{maritalStatus}, " +
            "is_real_name_verified = #{isRealNameVerified}, " +
            "is_education_verified = #{isEducationVerified}, " +
            "is_work_verified = #{isWorkVerified}, " +
            "is_marital_verified = #{isMaritalVerified}, " +
            "verified_at = #{verifiedAt}, " +
            "province_id = #{provinceId}, " +
            "city_id = #{cityId}, " +
            "area_id = #{areaId}, " +
            "privacy_salary = #{privacySalary}, " +
            "privacy_phone = #{privacyPhone}, " +
            "authenticity_score = #{authenticityScore} " +
            "WHERE profile_id = #{profileId}")
    int forceUpdateById(UserProfile userProfile);
}
