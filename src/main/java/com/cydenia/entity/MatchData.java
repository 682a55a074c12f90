package com.cydenia.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 匹配池用户数据（存放在 Redis 中，非数据库表）
 */
@Data
public class MatchData implements Serializable {
    /**
     * Serializable because instances are kept in Redis. userId is a String here, unlike the
     * numeric ids of the table entities.
     */
    private static final long serialVersionUID = 1L;

    // 用户ID
    private String userId;

    // 昵称
    private String nickname;

    // 性别
    private Integer gender;

    // 年龄
    private Integer age;

    // 头像
    private String avatarUrl;

    // 兴趣标签
    private List<String> interests;

    // 城市
    private String city;

    // 自我介绍
    private String introduction;

    // 纬度
    private Double latitude;

    // 经度
    private Double longitude;
}
