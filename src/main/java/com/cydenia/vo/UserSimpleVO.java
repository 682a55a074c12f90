/*
 * Minimal user card: id, nickname, avatar URL and gender code.
 */
package com.cydenia.vo;

import lombok.Data;

/**
 * 用户简要信息VO
 */
@Data
public class UserSimpleVO {

    private Integer userId;

    private String nickname;

    private String avatarUrl;

    private Integer gender;
}
