/*
 * Builds ranked lists of recommended users and rule-based search results, and passes region
 * lookups straight through to the mapper. Recommendations load a candidate pool from a Redis cache
 * or the database, drop users in the caller's Redis dislike set, and sort by compatibility score.
 * They then pick greedily: each round takes the best remaining candidate whose city/school/job
 * bucket is new, lowering its score by its token-cosine similarity to users already picked. Search
 * passes birth-date bounds, hobby tags as JSON and disliked ids to the query, then runs the same
 * bucketed greedy pick. Redis read and write failures are ignored, and database failures yield an
 * empty list.
 */
package com.cydenia.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydenia.config.RecommendProps;
import com.cydenia.dto.UserSearchQuery;
import com.cydenia.mapper.RecommendMapper;
import com.cydenia.pojo.Area;
import com.cydenia.pojo.City;
import com.cydenia.pojo.Province;
import com.cydenia.service.RecommendService;
import com.cydenia.vo.RecommendUserVO;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 推荐服务实现类
 * <p>
 * 实现了 RecommendService 接口，负责处理用户推荐和搜索逻辑。
 * 核心功能包括：
 * 1. 基于候选池的用户推荐 (支持 oppoOnly 参数)。
 * 2. 基于年龄和爱好标签等条件的规则搜索。
 * 3. 集成 Redis 缓存 (可选) 以加速高频请求。
 * 4. 应用多样性 (Diversity) 过滤，避免推荐结果过于同质化 (城市、学校、职位)。
 * 5. 内置不喜欢 (dislike) 列表过滤逻辑。
 * 6. 行政区划数据的基础查询功能。
 * </p>
 */
@Service
public class RecommendServiceImpl implements RecommendService {

    private static final Logger log = LoggerFactory.getLogger(RecommendServiceImpl.class);

    @Resource
    private RecommendMapper recommendMapper;

    /**
     * Supplies the cache switch, the cache TTL in seconds and the lambda weight of the similarity
     * penalty.
     */
    @Resource
    private RecommendProps recommendProps;

    /**
     * Serializes candidate lists to and from JSON for the Redis cache, and hobby tags for the
     * search query.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Read for the dislike sets whether or not caching is enabled; used for pool and top-list
     * caching only when it is.
     */
    @Resource
    private StringRedisTemplate stringRedisTemplate;

    /**
     * 获取推荐用户列表
     * <p>
     * 推荐逻辑流程：
     * 1. 参数校验与默认值填充。
     * 2. 候选池获取：尝试从 Redis 获取缓存，未命中则查询数据库。
     * 3. 过滤：移除当前用户不喜欢的用户。
     * 4. 排序：按兼容度分数降序排列。
     * 5. 多样性过滤：同一城市、学校和职位组合只选一个，并对相似用户施加惩罚。
     * </p>
     *
     * @param userId   当前用户ID
     * @param oppoOnly 是否仅限对立用户 (默认 1)
     * @param limit    返回结果数量限制
     * @return 推荐用户视图列表 (RecommendUserVO)
     */
    @Override
    public List<RecommendUserVO> getRecommendedUsers(Integer userId, Integer oppoOnly, Integer limit) {
        // A null id is rejected up front because it is part of every cache and dislike key built
        // below.
        if (userId == null) {
            throw new IllegalArgumentException("userId cannot be null");
        }
        
        // Use defaults if not provided
        if (oppoOnly == null) oppoOnly = 1;
        // Non-positive limits fall back to 50 like a missing one, so the selection loop works
        // toward a positive target.
        if (limit == null || limit <= 0) limit = 50;

        // Determine candidate pool size (heuristic: 5x the final limit, at least 100, capped at 500)
        int poolSize = Math.min(Math.max(limit * 5, 100), 500);
        // The pool size comes from the limit and is clamped to 100..500: limit 10 gives 100, limit
        // 50 gives 250, limit 200 gives 500. Because the size is in the key, requests with
        // different limits share a cached pool only when they clamp to the same size, as limits 10
        // and 20 do.
        String poolKey = "rec:pool:" + userId + ":" + oppoOnly + ":" + poolSize;

        List<RecommendUserVO> pool = null;
        // Try cache if enabled
        if (recommendProps.isCacheEnabled()) {
            // Any cache problem, including a missing key, an empty value or JSON that does not
            // parse, leaves pool null so the database is queried instead.
            try {
                String raw = stringRedisTemplate.opsForValue().get(poolKey);
                if (raw != null && !raw.isEmpty()) {
                    pool = objectMapper.readValue(raw, new TypeReference<List<RecommendUserVO>>(){});
                }
            } catch (Exception e) {
                // ignore cache read errors
            }
        }

        if (pool == null) {
            // Fetch candidate pool from Mapper
            try {
                pool = recommendMapper.selectRecommendedUsers(userId, oppoOnly, poolSize);
            } catch (Exception ex) {
                log.error("selectRecommendedUsers failed, fallback to empty list (possibly DB not available)", ex);
                // A database failure returns an empty list without writing anything to the cache.
                return Collections.emptyList();
            }
            // Empty pools are not cached, so a user with no candidates hits the database on every
            // call.
            if (recommendProps.isCacheEnabled() && pool != null && !pool.isEmpty()) {
                try {
                    String raw = objectMapper.writeValueAsString(pool);
                    // The pool is cached before dislike filtering, so dislikes added later still
                    // apply to it on each read.
                    stringRedisTemplate.opsForValue().set(poolKey, raw, recommendProps.getCacheTtlSeconds(), TimeUnit.SECONDS);
                } catch (Exception ignore) {}
            }
        }

        // Remove disliked by this user if set exists in Redis
        try {
            String dislikeKey = "rec:dislike:user:" + userId;
            Set<String> dis = stringRedisTemplate.opsForSet().members(dislikeKey);
            if (dis != null && !dis.isEmpty()) {
                // Dislike ids are stored as strings, so each candidate id is compared through
                // String.valueOf; candidates with a null id are kept. This runs on cached and
                // fresh pools alike and changes the pool list in place.
                pool.removeIf(u -> u.getUserId() != null && dis.contains(String.valueOf(u.getUserId())));
            }
        } catch (Exception ignore) {}

        // Diversity & global MMR-like selection: greedy select top-K considering similarity penalty
        double lambda = recommendProps.getMmrLambda();
        List<RecommendUserVO> result = new ArrayList<>();
        // Holds the city|school|job keys of users already picked; a candidate whose key is here is
        // skipped in every later round.
        Set<String> seenBuckets = new HashSet<>();

        // We'll use simple string-based buckets plus token-level cosine-ish overlap on hobby+job+school
        // initial sort by compatibility score desc for stable greedy selection
        pool.sort(Comparator.comparingDouble((RecommendUserVO u) -> safeScore(u.getCompatibilityScore())).reversed());

        // The pool was sorted by descending score (null counts as 0) before this loop, so on equal
        // rescores the strict comparison below keeps the earlier, higher-scored candidate. The
        // loop stops at the limit, when the pool runs out, or when no scanned candidate has a new
        // bucket.
        while (result.size() < limit && !pool.isEmpty()) {
            double bestScore = Double.NEGATIVE_INFINITY;
            int bestIdx = -1;
            // search within a reasonable top window for performance
            for (int i = 0; i < Math.min(pool.size(), 200); i++) {
                // Only the first 200 remaining candidates are scanned per round; because picked
                // users are removed, the window moves down the sorted pool round by round.
                RecommendUserVO cand = pool.get(i);
                // quick bucket-level duplicate skip to allow diversity
                String bucketKey = (cand.getCityId() == null ? "-" : cand.getCityId()) + "|" + (cand.getSchoolName() == null ? "-" : cand.getSchoolName()) + "|" + (cand.getJobTitle() == null ? "-" : cand.getJobTitle());
                // Nulls become "-", so a user with city 12, no school and job Designer gets key
                // "12|-|Designer"; every user with all three fields null shares "-|-|-", and at
                // most one of them can be picked.
                if (seenBuckets.contains(bucketKey)) continue;

                // compute max similarity to already selected items (cosine over token buckets)
                double maxSim = 0.0;
                // In the first round the result is empty, maxSim stays 0, and the candidate at
                // index 0 wins on its raw score.
                for (RecommendUserVO chosen : result) {
                    double sim = 0.0;
                    // hobby token cosine
                    double hc = cosineSimilarity(tokenizeHobby(cand.getHobby()), tokenizeHobby(chosen.getHobby()));
                    double jc = cosineSimilarity(tokenizeText(cand.getJobTitle()), tokenizeText(chosen.getJobTitle()));
                    double sc = cosineSimilarity(tokenizeText(cand.getSchoolName()), tokenizeText(chosen.getSchoolName()));
                    // Hobby overlap weighs most: identical hobbies with no job or school overlap
                    // give 0.5, and identical hobby, job and school tokens give 1.0.
                    double cos = (0.5 * hc) + (0.3 * jc) + (0.2 * sc);
                    sim += cos;
                    // sim restarts at 0 for each picked user, so maxSim ends as the largest
                    // weighted cosine against any single picked user, between 0 and 1.
                    if (sim > maxSim) maxSim = sim;
                }

                // The similarity is scaled by 100 before lambda applies. With lambda 0.3, a
                // candidate scoring 80 with maxSim 0.5 rescores to 80 - 0.3 * 0.5 * 100 = 65.
                double rescore = safeScore(cand.getCompatibilityScore()) - lambda * maxSim * 100.0; // scale penalty
                if (rescore > bestScore) {
                    bestScore = rescore;
                    bestIdx = i;
                }
            }

            // Reached only when every scanned candidate shares a bucket with an earlier pick.
            if (bestIdx < 0) break; // no candidates under bucket diversity
            // Removing the pick from the pool keeps later rounds from choosing the same user
            // twice.
            RecommendUserVO chosen = pool.remove(bestIdx);
            // register bucket
            String bucketKey = (chosen.getCityId() == null ? "-" : chosen.getCityId()) + "|" + (chosen.getSchoolName() == null ? "-" : chosen.getSchoolName()) + "|" + (chosen.getJobTitle() == null ? "-" : chosen.getJobTitle());
            seenBuckets.add(bucketKey);
            result.add(chosen);
        }

        // store final top list in cache if enabled
        if (recommendProps.isCacheEnabled() && !result.isEmpty()) {
            try {
                // This key uses the final limit rather than the pool size, and it is written only
                // when something was selected.
                String topKey = "rec:top:" + userId + ":" + oppoOnly + ":" + limit;
                String raw = objectMapper.writeValueAsString(result);
                stringRedisTemplate.opsForValue().set(topKey, raw, recommendProps.getCacheTtlSeconds(), TimeUnit.SECONDS);
            } catch (Exception ignore) {}
        }

        return result;
    }

    /**
     * 根据规则搜索用户
     * <p>
     * 支持按年龄范围、爱好标签等条件筛选，并排除当前用户不喜欢的用户。
     * </p>
     *
     * @param q 搜索查询参数对象 (UserSearchQuery)
     * @return 符合条件的推荐用户视图列表
     */
    @Override
    public List<RecommendUserVO> searchByRules(UserSearchQuery q) {
        // Both a null query and a null user id are rejected, since the user id keys the dislike
        // set.
        if (q == null || q.getUserId() == null) throw new IllegalArgumentException("userId cannot be null");

        // Missing or non-positive limits default to 20; negative offsets are clamped to 0 and
        // passed on to the mapper.
        int limit = (q.getLimit() == null || q.getLimit() <= 0) ? 20 : q.getLimit();
        int offset = (q.getOffset() == null || q.getOffset() < 0) ? 0 : q.getOffset();

        // age -> birth date mapping (simple year-based)
        String birthDayMin = null;
        String birthDayMax = null;
        // Ages become birth-date bounds as ISO yyyy-MM-dd text, computed from today's date in the
        // JVM's default time zone.
        LocalDate now = LocalDate.now();
        if (q.getAgeMax() != null) {
            // For ageMax 30 the lower bound is today minus 31 years plus one day: someone born
            // exactly 31 years ago today is outside it, and someone born one day later is inside.
            birthDayMin = now.minusYears(q.getAgeMax() + 1).plusDays(1).toString(); // 已过今年生日的 ageMax 岁也在内
        }
        if (q.getAgeMin() != null) {
            // For ageMin 18 the upper bound is today minus 18 years, so a user whose 18th birthday
            // is today sits exactly on the bound.
            birthDayMax = now.minusYears(q.getAgeMin()).toString();
        }

        String hobbyTagsJson = null;
        // Tags are sent as a JSON array string; the value stays null when there are no tags or
        // serialization fails.
        if (q.getHobbyTags() != null && !q.getHobbyTags().isEmpty()) {
            try {
                hobbyTagsJson = objectMapper.writeValueAsString(q.getHobbyTags());
            } catch (Exception ignore) {}
        }

        // exclude disliked users from Redis set rec:dislike:user:{userId}
        List<Integer> excludeIds = new ArrayList<>();
        try {
            String dislikeKey = "rec:dislike:user:" + q.getUserId();
            Set<String> dis = stringRedisTemplate.opsForSet().members(dislikeKey);
            if (dis != null) {
                for (String s : dis) {
                    // Set members that are not integers are skipped one by one, and a Redis
                    // failure leaves the exclusion list empty.
                    try { excludeIds.add(Integer.parseInt(s)); } catch (Exception ignore) {}
                }
            }
        } catch (Exception ignore) {}

        List<RecommendUserVO> pool;
        try {
            // The query fetches five times the limit, capped at 200: limit 20 asks for 100 rows,
            // and limit 50 asks for 200.
            pool = recommendMapper.selectByRules(q, birthDayMin, birthDayMax, hobbyTagsJson, excludeIds, Math.min(limit * 5, 200), offset);
        } catch (Exception ex) {
            log.error("selectByRules failed, fallback to empty list (possibly DB not available)", ex);
            // As in recommendations, a database failure yields an empty list.
            return Collections.emptyList();
        }

        // 多样性过滤 (城市/学校/职位分桶) 后按兼容度贪心选取
        double lambda = recommendProps.getMmrLambda();
        List<RecommendUserVO> result = new ArrayList<>();
        Set<String> seenBuckets = new HashSet<>();

        // 按兼容度分数降序
        pool.sort(Comparator.comparingDouble((RecommendUserVO u) -> safeScore(u.getCompatibilityScore())).reversed());

        // The same bucketed greedy pick as in getRecommendedUsers runs over the fetched rows,
        // sorted by descending score.
        while (result.size() < limit && !pool.isEmpty()) {
            double bestScore = Double.NEGATIVE_INFINITY;
            int bestIdx = -1;
            for (int i = 0; i < Math.min(pool.size(), 200); i++) {
                RecommendUserVO cand = pool.get(i);
                String bucketKey = (cand.getCityId() == null ? "-" : cand.getCityId()) + "|" + (cand.getSchoolName() == null ? "-" : cand.getSchoolName()) + "|" + (cand.getJobTitle() == null ? "-" : cand.getJobTitle());
                // Bucket keys are built as in recommendations, so at most one user per
                // city|school|job combination is returned.
                if (seenBuckets.contains(bucketKey)) continue;

                double rescore = safeScore(cand.getCompatibilityScore()); 

                double hc = cosineSimilarity(tokenizeHobby(cand.getHobby()), new String[0]);
                double jc = cosineSimilarity(tokenizeText(cand.getJobTitle()), new String[0]);
                double sc = cosineSimilarity(tokenizeText(cand.getSchoolName()), new String[0]);
                double cos = (0.5 * hc) + (0.3 * jc) + (0.2 * sc);

                // 相似度惩罚因子 (与空向量比较，结果恒为 0)
                double simPenalty = lambda * cos * 100.0;
                rescore -= simPenalty;

                if (rescore > bestScore) {
                    bestScore = rescore;
                    bestIdx = i;
                }
            }
            // No scanned candidate in a new bucket remains, so the result may hold fewer than
            // limit users.
            if (bestIdx < 0) break;
            RecommendUserVO chosen = pool.remove(bestIdx);
            String bucketKey = (chosen.getCityId() == null ? "-" : chosen.getCityId()) + "|" + (chosen.getSchoolName() == null ? "-" : chosen.getSchoolName()) + "|" + (chosen.getJobTitle() == null ? "-" : chosen.getJobTitle());
            seenBuckets.add(bucketKey);
            result.add(chosen);
        }
        return result;
    }

    @Override
    public List<Province> getAllProvinces() {
        // The list is returned as the mapper gives it, with no caching or filtering.
        return recommendMapper.selectAllProvinces();
    }

    @Override
    public List<City> getAllCities() {
        return recommendMapper.selectAllCities();
    }

    @Override
    public List<City> getCitiesByProvince(Integer provinceId) {
        // A null id returns an empty list without querying the database.
        if (provinceId == null) {
            return Collections.emptyList();
        }
        return recommendMapper.selectCitiesByProvince(provinceId);
    }

    @Override
    public List<Area> getAreasByCity(Integer cityId) {
        // Uses the same null guard as getCitiesByProvince.
        if (cityId == null) {
            return Collections.emptyList();
        }
        return recommendMapper.selectAreasByCity(cityId);
    }

    /**
     * Null-safe equality that returns false when either side is null, including when both are.
     */
    private boolean safeEq(String a, String b) {
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    /**
     * Case-insensitive match that also accepts containment in either direction: "Engineer" and
     * "senior engineer" count as similar, while null on either side never does.
     */
    private boolean jobSimilar(String a, String b) {
        if (a == null || b == null) return false;
        String la = a.toLowerCase();
        String lb = b.toLowerCase();
        return la.equals(lb) || la.contains(lb) || lb.contains(la);
    }

    /**
     * True when any token of the first value appears as a substring of the lower-cased second
     * value. Only the first value is tokenized, so the token 球 matches a second value containing
     * 篮球.
     */
    private boolean hobbyOverlap(String hobbyA, String hobbyB) {
        if (hobbyA == null || hobbyB == null) return false;
        String a = hobbyA.toLowerCase();
        String b = hobbyB.toLowerCase();
        // simple token split, also strip common JSON array markers so first/last items match
        // e.g. hobby_tags="["游戏","运动"]" -> tokens: 游戏, 运动
        String[] tokens = a.replace('[', ' ').replace(']', ' ').replace('"', ' ').split("[, ]+");
        for (String t : tokens) {
            if (t == null) continue;
            t = t.trim();
            if (t.isEmpty()) continue;
            if (b.contains(t)) return true;
        }
        return false;
    }

    /**
     * Splits hobby text into lower-case tokens of ASCII letters, digits and CJK ideographs from
     * U+4E00 to U+9FA5, after blanking JSON brackets and quotes.
     */
    private String[] tokenizeHobby(String h) {
        if (h == null) return new String[0];
        String s = h.toLowerCase();
        // strip common JSON array markers
        s = s.replace('[', ' ').replace(']', ' ').replace('"', ' ');
        // For ["游戏","运动"] the text becomes " 游戏 , 运动 " and splits to "", "游戏", "运动"; split keeps
        // the leading empty token, and cosineSimilarity skips it.
        return s.split("[^a-z0-9\\u4e00-\\u9fa5]+");
    }

    /**
     * Uses the same split as tokenizeHobby without the JSON stripping; null yields an empty array.
     */
    private String[] tokenizeText(String t) {
        if (t == null) return new String[0];
        String s = t.toLowerCase();
        return s.split("[^a-z0-9\\u4e00-\\u9fa5]+");
    }

    /**
     * Cosine of the two token-count vectors: both arrays are counted into one map, where slot 0
     * holds counts from a and slot 1 holds counts from b.
     */
    private double cosineSimilarity(String[] a, String[] b) {
        if (a == null || b == null || a.length == 0 || b.length == 0) return 0.0;
        Map<String, int[]> vec = new HashMap<>();
        for (String t : a) {
            if (t == null || t.isEmpty()) continue;
            vec.computeIfAbsent(t, k -> new int[2])[0]++;
        }
        for (String t : b) {
            if (t == null || t.isEmpty()) continue;
            vec.computeIfAbsent(t, k -> new int[2])[1]++;
        }
        double dot = 0, na = 0, nb = 0;
        for (Map.Entry<String, int[]> e : vec.entrySet()) {
            int va = e.getValue()[0];
            int vb = e.getValue()[1];
            dot += va * vb;
            na += va * va;
            nb += vb * vb;
        }
        // Returns 0 when either side is null, empty, or holds only empty tokens.
        if (na == 0 || nb == 0) return 0.0;
        // a = 游戏, 运动 and b = 游戏 give dot 1 and norms √2 and 1, so about 0.707. Counts are never
        // negative, so the result lies between 0 and 1.
        return dot / (Math.sqrt(na) * Math.sqrt(nb));
    }

    /**
     * Maps a null score to 0, so unscored users sort below any positive score.
     */
    private double safeScore(Number n) {
        if (n == null) return 0.0;
        try {
            return n.doubleValue();
        } catch (Exception e) {
            return 0.0;
        }
    }
}
