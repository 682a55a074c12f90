/*
 * Maps the area table for MyBatis-Plus as an auto-increment id and a name.
 */
package com.cydenia.pojo;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 区县表
 */
@Data
@TableName("area")
public class Area {

    /**
     * The database assigns the id on insert.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 区县名称
     */
    private String name;
}
