/*
 * Serializable matchmaker profile. Each coded field sits beside a display name (typeName,
 * levelName, genderName), birthDate sits beside age, and the province, city, area and detail parts
 * sit beside fullAddress.
 */
package com.cydenia.vo;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;

/**
 * 红娘VO
 */
@Data
public class MatchmakerVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer matchmakerId;

    /**
     * 红娘类型：1-兼职 2-全职
     */
    private Integer matchmakerType;

    private String typeName;

    /**
     * 等级
     */
    private Integer level;

    private String levelName;

    /**
     * 性别：1-男 2-女
     */
    private Integer gender;

    private String genderName;

    private LocalDate birthDate;

    private Integer age;

    private String avatarUrl;

    private String provinceName;

    private String cityName;

    private String areaName;

    private String addressDetail;

    private String fullAddress;
}
