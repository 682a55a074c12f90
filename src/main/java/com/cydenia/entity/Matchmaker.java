/*
 * Maps one row of the matchmaker table for MyBatis-Plus, holding login data, employment status and
 * type, level, profile details, address ids and a success counter. The database assigns
 * matchmakerId on insert, and Jackson writes birthDate as a date-only string.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * 红娘实体类
 * 对应数据库表：matchmaker
 */
@Data
@TableName("matchmaker")
public class Matchmaker implements Serializable {
    /**
     * Fixed serialization version for Java serialization of this entity.
     */
    private static final long serialVersionUID = 1L;

    // 红娘ID（自增主键）
    @TableId(value = "matchmaker_id", type = IdType.AUTO)
    private Integer matchmakerId;

    // 登录账号
    private String username;

    // 手机号
    private String phone;

    // 登录密码
    private String password;

    // 状态（1 在职）
    private Integer status;

    // 类型（1 兼职，2 全职）
    private Integer matchmakerType;

    // 等级（1-5）
    private Integer level;

    // 性别
    private Integer gender;

    // 出生日期
    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate birthDate;

    // 头像（MinIO 文件名或完整地址）
    private String avatarUrl;

    // 省ID
    private Integer provinceId;

    // 市ID
    private Integer cityId;

    // 区ID
    private Integer areaId;

    // 详细地址
    private String addressDetail;

    // 成功撮合对数
    private Integer successCouples;
}
