package com.cydenia.pojo;

import lombok.Data;

/**
 * 参数校验示例的请求参数
 */
@Data
public class Parameter {
}
