package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 红娘实体类
 * 对应数据库表：matchmaker
 */
@Data
@TableName("matchmaker")
public class Matchmaker implements Serializable {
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
}
