/*
 * Maps the wx table for MyBatis-Plus; only the auto-increment Integer id is mapped, so generated
 * SQL reads and writes that column alone.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 微信支付配置实体类
 * 对应数据库表：wx
 */
@Data
@TableName("wx")
public class Wx implements Serializable {
    private static final long serialVersionUID = 1L;

    // 配置ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
}
