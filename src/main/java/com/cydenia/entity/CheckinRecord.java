/*
 * Maps a checkin_record row for one user's check-in on one date. It stores the streak and total
 * reached at that point and any streak reward earned. checkinDate is date-only in JSON
 * (yyyy-MM-dd), while createTime keeps the full time.
 */
package com.cydenia.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 签到记录实体类
 * 对应数据库表：checkin_record
 */
@Data
@TableName("checkin_record")
public class CheckinRecord implements Serializable {
    /**
     * A fixed serial version keeps serialized records compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    // 记录ID（自增主键）
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 用户ID
    private Long userId;

    // 签到日期
    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate checkinDate;

    // 连续签到天数
    private Integer continuousDays;

    // 累计签到天数
    private Integer totalDays;

    // 是否获得奖励（0 否，1 是）
    private Integer rewardReceived;

    // 奖励类型（0 无，1 连续7天，2 连续14天，3 连续30天）
    private Integer rewardType;

    // 创建时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;
}
