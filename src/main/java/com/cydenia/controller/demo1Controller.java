/*
 * Echoes a required reqId header and a validated Parameter back as a map's string form, with a
 * fixed code and message; the two endpoints differ only in where Parameter is bound from.
 */
package com.cydenia.controller;

import com.cydenia.pojo.Parameter;

import java.util.HashMap;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class demo1Controller {

    @PostMapping("/api1")
    public String api1(
            @RequestHeader("reqId") String reqId,
            @Valid @RequestBody Parameter parameter
    ) {
        Map<String, Object> result = new HashMap<>();
        result.put("parameter", parameter);
        result.put("reqId", reqId);
        result.put("code", 200);
        result.put("message", "参数校验成功");
        return result.toString();
    }

    /**
     * Here Parameter binds from query parameters instead, under the same checks.
     */
    @GetMapping("/api2")
    public String api2(
            @RequestHeader("reqId") String reqId,
            @Valid Parameter parameter
    ) {
        Map<String, Object> result = new HashMap<>();
        result.put("parameter", parameter);
        result.put("reqId", reqId);
        result.put("code", 200);
        result.put("message", "参数校验成功");
        return result.toString();
    }
}
