/*
 * Answers two home page requests under /api/home with values built in code: a list of three
 * notices and an unread-message count. Neither handler reads a database or looks at who is
 * calling, so every request gets the same response.
 */
package com.cydenia.controller;

import com.cydenia.common.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 首页控制器
 * 处理首页数据展示
 */
@RestController
@RequestMapping("/api/home")
public class HomeController {
    
    /**
     * 获取系统公告列表
     * GET /api/home/notices
     */
    @GetMapping("/notices")
    public Result<List<Map<String, Object>>> getNotices() {
        try {
            // 模拟公告数据
            // 在实际项目中，这里应该从数据库查询
            List<Map<String, Object>> noticeList = new ArrayList<>();
            
            // 公告1
            Map<String, Object> notice1 = new HashMap<>();
            // Each notice is a map with an int id and a text content, and the ids run from 1 to 3
            // in display order.
            notice1.put("id", 1);
            notice1.put("content", "【平台公告】本周成功牵手12对！红娘1对1服务限时8折！");
            noticeList.add(notice1);
            
            // 公告2
            Map<String, Object> notice2 = new HashMap<>();
            notice2.put("id", 2);
            notice2.put("content", "【活动预告】周末单身联谊活动开始报名啦！名额有限，先到先得！");
            noticeList.add(notice2);
            
            // 公告3
            Map<String, Object> notice3 = new HashMap<>();
            notice3.put("id", 3);
            notice3.put("content", "【好消息】恭喜会员小李和小王成功牵手，祝福他们！");
            noticeList.add(notice3);
            
            // The list is rebuilt on every request, so callers never share or modify one instance.
            return Result.success(noticeList);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取公告失败：" + e.getMessage());
        }
    }
    
    /**
     * 获取用户未读消息数量
     * GET /api/home/unread-count
     */
    @GetMapping("/unread-count")
    public Result<Integer> getUnreadCount() {
        try {
            // 模拟未读消息数量
            // 在实际项目中，这里应该从数据库查询当前用户的未读消息数量
            int unreadCount = 3; // 模拟3条未读消息
            
            // The count is 3 for every caller, since no user is identified.
            return Result.success(unreadCount);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取未读消息数失败：" + e.getMessage());
        }
    }
}
