package com.cydenia.controller;

import com.cydenia.entity.MatchData;
import com.cydenia.service.MatchService;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 牵手匹配控制器
 */
@Slf4j
@RestController
@RequestMapping("/match")
public class MatchController {

    private final MatchService matchService;

    public MatchController(MatchService matchService) {
        this.matchService = matchService;
    }

    /**
     * 开始匹配
     * POST /match/start
     * 请求体: MatchData
     */
    @PostMapping("/start")
    public Map<String, Object> startMatch(@RequestBody MatchData matchData) {
        log.info("收到匹配请求: userId={}", matchData.getUserId());

        try {
            // 验证数据
            if (matchData.getUserId() == null || matchData.getUserId().trim().isEmpty()) {
                return error("用户ID不能为空");
            }

            return matchService.handleMatchRequest(matchData);
        } catch (Exception e) {
            log.error("匹配请求处理失败", e);
            return error("匹配失败：" + e.getMessage());
        }
    }

    /**
     * 取消匹配
     * POST /match/cancel
     */
    @PostMapping("/cancel")
    public Map<String, Object> cancelMatch(@RequestParam("userId") String userId) {
        log.info("收到取消匹配请求: userId={}", userId);

        try {
            boolean success = matchService.removeFromMatchPool(userId);

            Map<String, Object> response = new HashMap<>();
            response.put("code", 200);
            response.put("msg", success ? "取消匹配成功" : "您不在匹配队列中");
            response.put("data", null);
            return response;
        } catch (Exception e) {
            log.error("取消匹配失败", e);
            return error("取消匹配失败：" + e.getMessage());
        }
    }

    /**
     * 获取匹配服务状态
     * GET /match/health
     */
    @GetMapping("/health")
    public Map<String, Object> health() {
        Map<String, Object> response = new HashMap<>();
        response.put("code", 200);
        response.put("msg", "匹配服务运行正常");
        response.put("data", new HashMap<String, Object>() {{
            put("service", "match");
            put("status", "running");
            put("timestamp", System.currentTimeMillis());
        }});
        return response;
    }

    /**
     * 错误响应
     */
    private Map<String, Object> error(String message) {
        Map<String, Object> response = new HashMap<>();
        response.put("code", 500);
        response.put("msg", message);
        response.put("data", null);
        return response;
    }
}
