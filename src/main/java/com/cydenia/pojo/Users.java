/*
 * Maps the users table for MyBatis-Plus with phone, password, nickname, avatar, status,
 * registration channel and WeChat identity columns, plus timestamps held as java.util.Date. The
 * User entity maps the same table with a smaller set of columns, and the database assigns userId
 * on insert.
 */
package com.cydenia.pojo;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * <p>
 * 用户表
 * </p>
 */
@Data
@TableName("users")
public class Users implements Serializable {

    /**
     * Marked as a non-column so MyBatis-Plus leaves this constant out of generated SQL.
     */
    @TableField(exist = false)
    private static final long serialVersionUID = 1L;

    /**
     * 用户ID（自增）
     */
    @TableId(type = IdType.AUTO)
    private Integer userId;

    /**
     * 手机号
     */
    private String phone;

    /**
     * 密码
     */
    private String password;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 头像地址
     */
    private String avatarUrl;

    /**
     * 状态：1-正常
     */
    private Integer status;

    /**
     * 注册来源：sms/wechat
     */
    private String sourceChannel;

    /**
     * 是否微信登录过
     */
    private Integer hasWechatLogin;

    /**
     * 微信 openid
     */
    private String wechatOpenid;

    /**
     * 微信 unionid
     */
    private String wechatUnionid;

    /**
     * 最后登录时间
     */
    private Date lastLoginAt;

    private Date createdAt;

    private Date updatedAt;
}
