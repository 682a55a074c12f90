/*
 * Builds the uniform response envelope: success factories set code 200 with a message and optional
 * data, and error factories set a code (500 by default) and a message, leaving data null.
 */
package com.cydenia.common;

import lombok.Data;

/**
 * 统一返回结果
 */
@Data
public class Result<T> {

    /**
     * 状态码：200 成功，其他为失败
     */
    private Integer code;

    /**
     * 提示信息
     */
    private String msg;

    /**
     * 返回数据
     */
    private T data;

    public static <T> Result<T> success() {
        // Delegates with null data, giving code 200 and the default message with no payload.
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        return success("操作成功", data);
    }

    public static <T> Result<T> success(String msg, T data) {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setMsg(msg);
        result.setData(data);
        return result;
    }

    public static <T> Result<T> error(String msg) {
        return error(500, msg);
    }

    public static <T> Result<T> error(int code, String msg) {
        Result<T> result = new Result<>();
        result.setCode(code);
        result.setMsg(msg);
        return result;
    }
}
