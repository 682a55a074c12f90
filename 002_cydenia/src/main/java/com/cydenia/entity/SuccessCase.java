/*
 * Maps one row of the success_case table to a MyBatis-Plus entity, with Lombok generating
 * accessors, equals, hashCode and toString. The database fills caseId by auto-increment on insert.
 * Jackson writes createdAt as "yyyy-MM-dd HH:mm:ss", while marriageDate is a free-form string that
 * no date parsing applies to.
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
 * 脱单成功案例实体类
 * 对应数据库表：success_case
 */
@Data
@TableName("success_case")
public class SuccessCase implements Serializable {
    /**
     * Fixed serialization version; changing it makes earlier serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    // 案例ID（自增主键，唯一标识）
    @TableId(value = "case_id", type = IdType.AUTO)
    private Integer caseId;

    // 案例编号（如 001、002）
    private String caseNo;

    // 男主人公昵称
    private String maleUserNickname;

    // 女主人公昵称
    private String femaleUserNickname;

    // 案例状态
    private Integer caseStatus;

    // 一句话心语（如 "你眼里有星光，我心里有你"）
    private String quote;

    // 恋爱与婚姻故事（详细描述）
    private String story;

    // 结婚日期（如 "2022.5.20"）
    private String marriageDate;

    // 助攻红娘名称
    private String matchmakerName;

    // 案例创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;
}
