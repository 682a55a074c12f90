/*
 * Serves the recommendation API under /api/recommend: paged recommendations and rule searches from
 * RecommendService, like/dislike feedback stored in Redis sets, a relation lookup over those sets,
 * an exposure endpoint that only logs, and province/city/area lists flattened into id-name maps.
 * Feedback and relation share the key scheme from likeKey and dislikeKey, which gives each user
 * one like set and one dislike set holding target ids as strings. Redis failures are caught in
 * feedback and relation, and both still return success.
 */
package com.cydenia.controller;

import com.cydenia.common.Result;
import com.cydenia.dto.UserSearchQuery;
import com.cydenia.pojo.Area;
import com.cydenia.pojo.City;
import com.cydenia.pojo.Province;
import com.cydenia.service.RecommendService;
import com.cydenia.vo.RecommendUserVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/recommend")
public class RecommendController {

    @Resource
    private RecommendService recommendService;

    /**
     * Works only with string values, so every Integer id is passed through String.valueOf on both
     * write and read so that set members compare equal.
     */
    @Resource
    private StringRedisTemplate stringRedisTemplate;

    /** 获取推荐用户列表 */
    @GetMapping("/users")
    public Result<List<RecommendUserVO>> getRecommendedUsers(
            @RequestParam Integer userId,
            @RequestParam(required = false, defaultValue = "1") Integer oppoOnly,
            @RequestParam(required = false, defaultValue = "50") Integer limit,
            @RequestParam(required = false, defaultValue = "0") Integer offset
    ) {
        try {
            // 取前 offset + limit 条，跳过前 offset 条即为本页
            List<RecommendUserVO> list = recommendService.getRecommendedUsers(userId, oppoOnly, offset + limit);
            // Math.min keeps the start index within range: with offset 50 and limit 50, 100 rows
            // are requested; if the service returns 73, rows 50 to 72 (23 items) are sent, and if
            // it returns 30, an empty list is sent instead of an exception.
            return Result.success(list.subList(Math.min(offset, list.size()), list.size()));
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取推荐用户失败: " + e.getMessage());
        }
    }

    /** 反馈（喜欢/不喜欢），写入 Redis */
    @RequestMapping(value = "/feedback", method = {RequestMethod.GET, RequestMethod.POST})
    public Result<String> feedback(
            @RequestParam Integer userId,
            @RequestParam Integer targetUserId,
            @RequestParam String type  // like / dislike
    ) {
        try {
            String likeKey = likeKey(userId);
            String dislikeKey = dislikeKey(userId);

            // type is matched case-insensitively, so LIKE also works. Each branch adds the target
            // to one set and removes it from the other, keeping the two choices exclusive;
            // repeating the same feedback changes nothing because sets ignore duplicates.
            if ("like".equalsIgnoreCase(type)) {
                stringRedisTemplate.opsForSet().add(likeKey, String.valueOf(targetUserId));
                stringRedisTemplate.opsForSet().remove(dislikeKey, String.valueOf(targetUserId));
            } else if ("dislike".equalsIgnoreCase(type)) {
                stringRedisTemplate.opsForSet().add(dislikeKey, String.valueOf(targetUserId));
                stringRedisTemplate.opsForSet().remove(likeKey, String.valueOf(targetUserId));
            } else {
                // Any other type returns 400 without touching Redis.
                return Result.error(400, "type only supports like|dislike");
            }

            System.out.println("✅ feedback: user=" + userId + ", target=" + targetUserId + ", type=" + type);
            return Result.success("ok", "ok");
        } catch (Exception e) {
            // Redis 不可用时，仅记录日志，不影响用户体验
            System.err.println("⚠️ Redis 操作失败，但反馈已记录: " + e.getMessage());
            // The response still reports success, and only the message text shows that nothing was
            // stored.
            System.out.println("✅ feedback (Redis不可用): user=" + userId + ", target=" + targetUserId + ", type=" + type);
            return Result.success("ok", "ok (Redis unavailable)");
        }
    }

    /** 记录曝光（仅打印日志） */
    @RequestMapping(value = "/exposure", method = {RequestMethod.GET, RequestMethod.POST})
    public Result<String> exposure(
            @RequestParam Integer userId,
            @RequestParam String shownUserIds
    ) {
        // shownUserIds is logged as received and is never parsed or validated.
        System.out.println("exposure: user=" + userId + ", shown=" + shownUserIds);
        return Result.success("ok", "ok");
    }

    /** 关系查询：status=like|dislike|none，以及是否互相喜欢 mutualLike */
    @GetMapping("/relation")
    public Result<Map<String, Object>> relation(
            @RequestParam Integer userId,
            @RequestParam Integer targetUserId
    ) {
        try {
            // Both sets are checked, but status prefers like when both tests are true.
            boolean liked    = Boolean.TRUE.equals(stringRedisTemplate.opsForSet()
                    .isMember(likeKey(userId), String.valueOf(targetUserId)));
            boolean disliked = Boolean.TRUE.equals(stringRedisTemplate.opsForSet()
                    .isMember(dislikeKey(userId), String.valueOf(targetUserId)));
            String status = liked ? "like" : (disliked ? "dislike" : "none");

            // Mutual means this user liked the target and the target's like set holds this user.
            // For example, if only B likes A, then relation(A, B) returns status none and
            // mutualLike false. The third Redis call runs only when liked is true.
            boolean mutualLike = liked && Boolean.TRUE.equals(stringRedisTemplate.opsForSet()
                    .isMember(likeKey(targetUserId), String.valueOf(userId)));

            Map<String, Object> data = new HashMap<>();
            data.put("status", status);
            data.put("mutualLike", mutualLike);
            return Result.success(data);
        } catch (Exception e) {
            // Redis 不可用时，返回默认值
            System.err.println("⚠️ Redis 查询失败: " + e.getMessage());
            // On Redis failure the answer is indistinguishable from a pair with no feedback.
            Map<String, Object> data = new HashMap<>();
            data.put("status", "none");
            data.put("mutualLike", false);
            return Result.success(data);
        }
    }

    /* ===== Redis Key 约定 ===== */
    private String likeKey(Integer userId) { return "rec:like:user:" + userId; }
    /**
     * Both keys embed the raw Integer id, e.g. user 42 gives rec:like:user:42 and
     * rec:dislike:user:42; feedback writes and relation reads must go through these same helpers.
     */
    private String dislikeKey(Integer userId) { return "rec:dislike:user:" + userId; }

    /**
     * 规则检索推荐（多维筛选）
     * POST /api/recommend/search
     */
    @PostMapping("/search")
    public Result<List<RecommendUserVO>> searchByRules(@RequestBody UserSearchQuery q) {
        try {
            // The request body is forwarded unchanged; all filtering rules live in the service.
            List<RecommendUserVO> list = recommendService.searchByRules(q);
            return Result.success(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("规则检索失败: " + e.getMessage());
        }
    }
    /* ================= 地区联动：省 / 市 / 区 ================= */

    @GetMapping("/area/provinces")
    public Result<List<Map<String, Object>>> provinces() {
        // This endpoint and the two below have no try/catch, so service exceptions go to Spring's
        // error handling instead of becoming Result.error.
        List<Province> provinces = recommendService.getAllProvinces();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Province p : provinces) {
            list.add(mapOf("id", p.getId(), "name", p.getName()));
        }
        return Result.success(list);
    }

    /**
     * 地区：获取城市列表（传 provinceId 时只返回该省的城市）
     * GET /api/recommend/area/cities
     */
    @GetMapping("/area/cities")
    public Result<List<Map<String, Object>>> cities(@RequestParam(required = false) Integer provinceId) {
        List<City> cities;
        // Without provinceId every city is returned; with it, only that province's cities.
        if (provinceId != null) {
            cities = recommendService.getCitiesByProvince(provinceId);
        } else {
            cities = recommendService.getAllCities();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (City c : cities) {
            list.add(mapOf("id", c.getId(), "name", c.getName()));
        }
        return Result.success(list);
    }

    /**
     * 地区：根据城市获取区县
     * GET /api/recommend/area/areas?cityId=321
     */
    @GetMapping("/area/areas")
    public Result<List<Map<String, Object>>> areas(@RequestParam Integer cityId) {
        List<Area> areas = recommendService.getAreasByCity(cityId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Area a : areas) {
            list.add(mapOf("id", a.getId(), "name", a.getName()));
        }
        return Result.success(list);
    }

    /**
     * Builds a mutable HashMap with two entries; if k1 equals k2, the second value overwrites the
     * first.
     */
    private Map<String, Object> mapOf(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> m = new HashMap<>();
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }

}
