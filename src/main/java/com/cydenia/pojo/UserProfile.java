/*
 * Holds one row of the user_profile table for MyBatis-Plus, with Lombok generating accessors,
 * equals, hashCode and toString. It groups a user's physical details, identity and career details
 * with their verification flags, region IDs, privacy settings and a score under one auto-increment
 * key.
 */
package com.cydenia.pojo;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@TableName("user_profile")
@Data
public class UserProfile implements Serializable {

    /**
     * The database assigns profileId on insert, so a new object keeps it null until saved.
     */
    @TableId(type = IdType.AUTO)
    private Integer profileId;

    /** 外键：用户ID */
    private Integer userId;

    private Integer house;  // 房产
    private Integer car;    // 车辆
    private Integer height; // 身高
    private Integer weight; // 体重
    private String star;
    private String animal;

    // ---------- 官方认证信息 ----------
    private String realName;    // 真实姓名
    private String idCard;      // 身份证号
    private Integer educationLevel; // 学历
    private Object hobby;
    private String schoolName;      // 院校名称
    private String company;         // 公司名称
    private Integer salaryRange;    // 薪资范围
    private String jobTitle;        // 职位

    // ---------- 婚姻状况 ----------
    private Integer maritalStatus;

    // ---------- 认证状态标记 ----------
    private Integer isRealNameVerified;         // 实名认证
    private Integer isEducationVerified;        // 学历认证
    private Integer isWorkVerified;             // 工作认证
    private Integer isMaritalVerified;          // 婚姻认证

    private Date verifiedAt;        // 最后认证通过时间

    // ---------- 地区ID ----------
    private Integer provinceId;
    /**
     * Province, city and area are kept as separate IDs, and nothing here checks that they belong
     * together.
     */
    private Integer cityId;
    private Integer areaId;

    // ---------- 隐私设置 ----------
    private Integer privacySalary;  // 薪资隐私
    private Integer privacyPhone;   // 电话隐私

    // ---------- 可信度评分 ----------
    private Integer authenticityScore;

    /**
     * exist = false keeps the serialization constant from being treated as a table column.
     */
    @TableField(exist = false)
    private static final long serialVersionUID = 1L;
}
