/*
 * Maps the city table for MyBatis-Plus as an auto-increment id and a name.
 */
package com.cydenia.pojo;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 城市表
 */
@Data
@TableName("city")
public class City {

    /**
     * The database assigns the id on insert.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 城市名称
     */
    private String name;
}
