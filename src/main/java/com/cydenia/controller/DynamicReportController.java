/*
 * Serves the admin side of dynamic reports: a paged list filtered by status and dynamic id, a
 * lookup of one report, and a handling step that writes status, result, time and handler. The list
 * reads one page through reportMapper. It then fills in reporter and reported nicknames with two
 * batch lookups, keyed on the ids gathered from that page's records. The handling step resolves
 * the handler through authService from the Authorization header, and leaves the handler id null
 * when no token is sent or no admin is found for it.
 */
package com.cydenia.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.common.Result;
import com.cydenia.entity.AdminUser;
import com.cydenia.entity.DynamicReport;
import com.cydenia.mapper.DynamicReportMapper;
import com.cydenia.service.AuthService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/report")
@CrossOrigin(origins = "*")
public class DynamicReportController {

    @Autowired
    private DynamicReportMapper reportMapper;

    @Autowired
    private AuthService authService;

    // 举报列表（分页，可按处理状态和动态ID过滤）
    @GetMapping("/list")
    public Result<Map<String, Object>> list(@RequestParam(defaultValue = "1") Integer page,
                                            @RequestParam(defaultValue = "10") Integer pageSize,
                                            @RequestParam(required = false) Integer status,
                                            @RequestParam(required = false) Long dynamicId) {
        // Page numbers start at 1 in MyBatis-Plus, so page=2 with pageSize=10 returns rows 11 to
        // 20 of the ordered result.
        Page<DynamicReport> p = new Page<>(page, pageSize);
        LambdaQueryWrapper<DynamicReport> qw = new LambdaQueryWrapper<>();
        // Each filter is added only when its parameter is present; with neither, every report is
        // paged, newest created first.
        if (status != null) qw.eq(DynamicReport::getStatus, status);
        if (dynamicId != null) qw.eq(DynamicReport::getDynamicId, dynamicId);
        qw.orderByDesc(DynamicReport::getCreatedAt);
        Page<DynamicReport> res = reportMapper.selectPage(p, qw);
        // 批量补充 reporterName 与 reportedName
        try {
            // Sets drop duplicates, so ten reports on the same dynamic send a single id to the
            // batch lookup.
            Set<Long> reporterIds = new HashSet<>();
            Set<Integer> dynamicIds = new HashSet<>();
            for (DynamicReport r : res.getRecords()) {
                if (r.getReporterId() != null) reporterIds.add(r.getReporterId());
                // The dynamic id is narrowed with intValue here and again when the map is read
                // back, so the Integer keys of d2author match on both sides.
                if (r.getDynamicId() != null) dynamicIds.add(r.getDynamicId().intValue());
            }
            if (!reporterIds.isEmpty()) {
                // One query covers all reporters on the page; each row is a column-keyed map read
                // by user_id and nickname.
                List<Map<String, Object>> rows = reportMapper.findNicknamesByUserIds(new ArrayList<>(reporterIds));
                Map<Long, String> id2name = new HashMap<>();
                for (Map<String, Object> row : rows) {
                    Object uid = row.get("user_id");
                    Object nick = row.get("nickname");
                    if (uid != null && nick != null) {
                        // Parsing through toString accepts whatever numeric type the driver
                        // returns, e.g. Integer 42 or Long 42 both become 42L, matching the Long
                        // reporterId used for lookup.
                        id2name.put(Long.parseLong(uid.toString()), nick.toString());
                    }
                }
                for (DynamicReport r : res.getRecords()) {
                    // A reporter with no row, or with a null nickname, gets a null reporterName
                    // rather than an error.
                    r.setReporterName(id2name.get(r.getReporterId()));
                }
            }
            if (!dynamicIds.isEmpty()) {
                System.out.println("查询被举报人，动态ID列表: " + dynamicIds);
                List<Map<String, Object>> rows = reportMapper.findAuthorNickByDynamicIds(new ArrayList<>(dynamicIds));
                System.out.println("查询结果数量: " + (rows != null ? rows.size() : 0));
                Map<Integer, String> d2author = new HashMap<>();
                for (Map<String, Object> row : rows) {
                    Object did = row.get("dynamic_id");
                    Object nick = row.get("nickname");
                    System.out.println("动态ID: " + did + ", 昵称: " + nick);
                    if (did != null && nick != null) {
                        d2author.put(Integer.parseInt(did.toString()), nick.toString());
                    }
                }
                // Records whose dynamic id is null keep reportedName unset; authors missing from
                // the result give a null name.
                for (DynamicReport r : res.getRecords()) {
                    if (r.getDynamicId() != null) {
                        String authorName = d2author.get(r.getDynamicId().intValue());
                        System.out.println("设置举报ID=" + r.getReportId() + ", 动态ID=" + r.getDynamicId() + " 的被举报人为: " + authorName);
                        r.setReportedName(authorName);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure during the name lookups is logged and swallowed, so the page is still
            // returned, with names missing or only partly filled.
            System.err.println("批量查询昵称异常:" + ex.getMessage());
            ex.printStackTrace();
        }
        // page and pageSize are echoed as received; total is the number of matching reports across
        // all pages.
        Map<String, Object> data = new HashMap<>();
        data.put("list", res.getRecords());
        data.put("total", res.getTotal());
        data.put("page", page);
        data.put("pageSize", pageSize);
        return Result.success(data);
    }

    // 详情
    @GetMapping("/detail/{reportId}")
    public Result<DynamicReport> detail(@PathVariable Long reportId) {
        DynamicReport r = reportMapper.selectById(reportId);
        if (r == null) return Result.error("举报不存在");
        return Result.success(r);
    }

    // 处理举报（更新状态、处理结果和处理时间）
    @PostMapping("/handle/{reportId}")
    public Result<String> handle(@PathVariable Long reportId, @RequestBody Map<String, Object> body,
                                 @RequestHeader(value = "Authorization", required = false) String token) {
        DynamicReport r = reportMapper.selectById(reportId);
        if (r == null) return Result.error("举报不存在");
        // The cast expects a JSON integer; a string such as "1" raises ClassCastException, which
        // this method does not catch.
        Integer status = (Integer) body.get("status");
        String handleResult = (String) body.getOrDefault("handleResult", "");
        // The report is fetched first, so an unknown id answers not-found even when status is
        // missing.
        if (status == null) return Result.error("状态不能为空");
        r.setStatus(status);
        r.setHandleResult(handleResult);
        // Handling again overwrites the earlier status, result, time and handler.
        r.setHandleTime(LocalDateTime.now());
        // 记录处理人ID（携带有效管理员令牌时为该管理员，否则不记录）
        AdminUser admin = token == null ? null : authService.getUserByToken(token);
        // The admin id is widened to Long to fit the report's handler field.
        r.setHandlerId(admin == null ? null : admin.getId().longValue());
        reportMapper.updateById(r);
        return Result.success("处理成功");
    }
}
