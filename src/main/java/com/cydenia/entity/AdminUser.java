/*
 * Maps an admin_user row holding the login name, the stored password hash, the account status and
 * the last login time.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 后台管理员实体类
 * 对应数据库表：admin_user
 */
@Data
@TableName("admin_user")
public class AdminUser implements Serializable {
    /**
     * A fixed serial version keeps serialized admin objects compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    // 管理员ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    // 登录账号
    private String username;

    // 登录密码（BCrypt，兼容MD5）
    private String password;

    // 状态（1 正常）
    private Integer status;

    // 最后登录时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime lastLoginTime;
}
