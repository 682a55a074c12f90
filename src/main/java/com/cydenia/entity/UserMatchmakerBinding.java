/*
 * Maps the user_matchmaker_binding table for MyBatis-Plus; only the auto-increment Long id is
 * mapped, so generated queries read and write that column alone.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 用户与红娘绑定关系实体类
 * 对应数据库表：user_matchmaker_binding
 */
@Data
@TableName("user_matchmaker_binding")
public class UserMatchmakerBinding implements Serializable {
    private static final long serialVersionUID = 1L;

    // 绑定ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
}
