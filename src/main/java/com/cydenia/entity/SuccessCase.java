/*
 * Maps one row of the success_case table for MyBatis-Plus: caseId comes from database
 * auto-increment, Lombok's @Data generates the accessors, and Jackson writes createdAt as
 * "yyyy-MM-dd HH:mm:ss" while marriageDate is passed through as unformatted text.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 脱单成功案例实体类
 * 对应数据库表：success_case
 */
@Data
@TableName("success_case")
public class SuccessCase implements Serializable {

    /**
     * Fixed serialization version; keep it unchanged so previously serialized instances still
     * deserialize, since a different value makes Java reject them with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * 案例ID
     */
    @TableId(value = "case_id", type = IdType.AUTO)
    private Integer caseId;
    
    /**
     * 案例编号
     */
    private String caseNo;
    
    /**
     * 男方用户昵称
     */
    private String maleUserNickname;
    
    /**
     * 女方用户昵称
     */
    private String femaleUserNickname;
    
    /**
     * 案例状态
     */
    private Integer caseStatus;
    
    /**
     * 案例金句
     */
    private String quote;
    
    /**
     * 案例故事
     */
    private String story;
    
    /**
     * 结婚日期
     */
    private String marriageDate;
    
    /**
     * 月老名字
     */
    private String matchmakerName;
    
    /**
     * 创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;
}
