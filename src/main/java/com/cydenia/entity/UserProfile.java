/*
 * Maps one row of the user_profile table to a Serializable object through MyBatis-Plus, with
 * Lombok generating the accessors, equals, hashCode, toString and the no-argument constructor. The
 * row is identified by profileId, which the database assigns on insert because of IdType.AUTO, so
 * it stays null on a new object until the insert runs, and it points to its owner through userId.
 * Most status, privacy, verification and range fields are Integer codes, and their meanings are
 * defined nowhere in this class.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 用户详细资料表
 * </p>
 *
 */
@Data
@NoArgsConstructor
@TableName("user_profile")
public class UserProfile implements Serializable {

    /**
     * The exist = false flag tells MyBatis-Plus that no column matches this constant, so it is
     * kept out of generated SQL; changing the value breaks deserialization of instances serialized
     * before the change.
     */
    @TableField(exist = false)
    private static final long serialVersionUID = 1L;

    /**
     * 详情ID（自增）
     */
    @TableId(type = IdType.AUTO)
    private Integer profileId;

    /**
     * 关联用户表ID
     */
    private Long userId;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * 出生日期
     */
    private LocalDate birthDate;

    /**
     * 是否拥有房产
     */
    private Integer house;

    /**
     * 是否有车
     */
    private Integer car;

    /**
     * 身高
     */
    private Integer height;

    /**
     * 体重
     */
    private Integer weight;

    /**
     * 星座
     */
    private String star;

    /**
     * 生肖
     */
    private String animal;

    /**
     * 真实姓名
     */
    private String realName;

    /**
     * 身份证号
     */
    private String idCard;

    /**
     * 学历
     */
    private Integer educationLevel;

    /**
     * 兴趣爱好
     */
    private Object hobby;

    /**
     * 学校名称
     */
    private String schoolName;

    /**
     * 公司名称
     */
    private String company;

    /**
     * 收入范围
     */
    private Integer salaryRange;

    /**
     * 职位名称
     */
    private String jobTitle;

    /**
     * 婚姻状况
     */
    private Integer maritalStatus;

    /**
     * 实名认证状态
     */
    private Integer isRealNameVerified;

    /**
     * 学历认证
     */
    private Integer isEducationVerified;

    /**
     * 工作认证
     */
    private Integer isWorkVerified;

    /**
     * 婚姻认证
     */
    private Integer isMaritalVerified;

    /** 认证时间 */
    private Date verifiedAt;

    /**
     * 省
     */
    private Integer provinceId;

    /**
     * 市
     */
    private Integer cityId;

    /**
     * 区
     */
    private Integer areaId;

    /**
     * 收入范围隐藏状态
     */
    private Integer privacySalary;

    /**
     * 手机号码隐藏状态
     */
    private Integer privacyPhone;

    /** 诚信评分 */
    private Integer authenticityScore;
}
