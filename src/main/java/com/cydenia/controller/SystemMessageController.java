/*
 * Lists, counts, shows and marks read a user's system messages by querying SystemMessageMapper
 * directly. Each handler compares the user it acts for with the id JwtUtil extracts from the
 * Authorization header. That user is either the userId parameter or the stored message's owner. On
 * a mismatch it answers 401 before reading or changing message data beyond that owner lookup.
 * Lists are newest first and paged. Marking read sets is_read to 1 and stamps readAt.
 */
package com.cydenia.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.common.Result;
import com.cydenia.entity.SystemMessage;
import com.cydenia.mapper.SystemMessageMapper;
import com.cydenia.util.JwtUtil;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/message/system")
public class SystemMessageController {

    /**
     * Used for every query and update here; there is no service layer in between.
     */
    @Autowired
    private SystemMessageMapper systemMessageMapper;

    @Autowired
    private JwtUtil jwtUtil;

    @GetMapping("/list")
    public Result<Map<String, Object>> list(@RequestParam Integer userId,
                                            @RequestParam(defaultValue = "1") Integer pageNum,
                                            @RequestParam(defaultValue = "20") Integer pageSize,
                                            @RequestHeader(value = "Authorization", required = false) String token) {
        if (userId == null || userId <= 0) return Result.error("userId 不能为空");
        // The Integer is widened to Long because Long.equals returns true only for another Long of
        // the same value.
        if (!Long.valueOf(userId).equals(jwtUtil.getUserId(token))) return Result.error(401, "未登录或无权操作");
        // pageNum is the 1-based page passed to Page; the defaults give page 1 of 20.
        Page<SystemMessage> page = new Page<>(pageNum, pageSize);
        QueryWrapper<SystemMessage> qw = new QueryWrapper<>();
        // Only this user's rows, newest by created_at first.
        qw.eq("user_id", userId).orderByDesc("created_at");
        Page<SystemMessage> res = systemMessageMapper.selectPage(page, qw);
        // Records are returned with total, current page and page size so the client can request
        // further pages.
        Map<String, Object> data = new HashMap<>();
        data.put("list", res.getRecords());
        data.put("total", res.getTotal());
        data.put("page", res.getCurrent());
        data.put("pageSize", res.getSize());
        return Result.success(data);
    }

    @GetMapping("/unread-count")
    public Result<Integer> unreadCount(@RequestParam Integer userId, @RequestHeader(value = "Authorization", required = false) String token) {
        // Unlike list, a missing or non-positive userId yields a count of 0 rather than an error.
        if (userId == null || userId <= 0) return Result.success(0);
        if (!Long.valueOf(userId).equals(jwtUtil.getUserId(token))) return Result.error(401, "未登录或无权操作");
        QueryWrapper<SystemMessage> qw = new QueryWrapper<>();
        qw.eq("user_id", userId).eq("is_read", 0);
        // The mapper's count is narrowed to int for the response.
        Integer cnt = systemMessageMapper.selectCount(qw).intValue();
        return Result.success(cnt);
    }

    @GetMapping("/detail/{id}")
    public Result<SystemMessage> detail(@PathVariable Long id, @RequestHeader(value = "Authorization", required = false) String token) {
        SystemMessage m = systemMessageMapper.selectById(id);
        if (m == null) return Result.error("消息不存在");
        // Ownership is checked against the stored message's user id; a missing message returns
        // not-found before any token comparison.
        if (!Long.valueOf(m.getUserId()).equals(jwtUtil.getUserId(token))) return Result.error(401, "未登录或无权操作");
        return Result.success(m);
    }

    @PostMapping("/read/{id}")
    public Result<String> markRead(@PathVariable Long id, @RequestHeader(value = "Authorization", required = false) String token) {
        // 只能标记自己的消息
        SystemMessage owned = systemMessageMapper.selectById(id);
        // Here a missing message and one owned by someone else both return 401.
        if (owned == null || !Long.valueOf(owned.getUserId()).equals(jwtUtil.getUserId(token))) return Result.error(401, "未登录或无权操作");
        // 仅标记已读
        SystemMessage m = new SystemMessage();
        // A fresh entity with only id, isRead and readAt set, so updateById writes just those
        // fields under MyBatis-Plus's default skipping of null fields.
        m.setId(id);
        m.setIsRead(1);
        m.setReadAt(LocalDateTime.now());
        systemMessageMapper.updateById(m);
        return Result.success("OK");
    }

    @PostMapping("/read-all")
    public Result<String> markAllRead(@RequestParam Integer userId, @RequestHeader(value = "Authorization", required = false) String token) {
        if (userId == null || userId <= 0) return Result.error("userId 不能为空");
        if (!Long.valueOf(userId).equals(jwtUtil.getUserId(token))) return Result.error(401, "未登录或无权操作");
        SystemMessage upd = new SystemMessage();
        upd.setIsRead(1);
        upd.setReadAt(LocalDateTime.now());
        // The is_read = 0 condition leaves already-read messages untouched, so their original
        // readAt is kept.
        systemMessageMapper.update(upd, new QueryWrapper<SystemMessage>().eq("user_id", userId).eq("is_read", 0));
        return Result.success("OK");
    }
}
