/*
 * Maps the province table for MyBatis-Plus as an auto-increment id and a name.
 */
package com.cydenia.pojo;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 省份表
 */
@Data
@TableName("province")
public class Province {

    /**
     * The database assigns the id on insert.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 省份名称
     */
    private String name;
}
