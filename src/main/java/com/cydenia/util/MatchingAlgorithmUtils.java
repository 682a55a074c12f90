/*
 * Scores how well two user profiles match on a 0 to 100 scale. Three sub-scores, each from 0 to 1,
 * are computed from shared interests, age gap and map distance. They are weighted 0.4, 0.3 and
 * 0.2, and the sum is divided by 0.9 so that all-perfect inputs reach 100. A multiplier from the
 * gender codes is then applied and the result is capped at 100.
 */
package com.cydenia.util;

import com.cydenia.entity.MatchData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 匹配算法工具类
 */
public class MatchingAlgorithmUtils {

    /**
     * 计算两个用户的匹配度分数 (满分100)
     */
    public static double calculateMatchScore(MatchData user1, MatchData user2) {
        if (user1 == null || user2 == null) return 0.0;

        // 性别互斥奖励
        double genderBonus = genderBonus(user1.getGender(), user2.getGender());
        // 兴趣重合度 40%
        double interestScore = jaccard(user1.getInterests(), user2.getInterests());
        // 年龄相近度 30%
        double ageScore = ageScore(user1.getAge(), user2.getAge());
        // 地区亲密度 20%
        double locationScore = locationScore(user1.getLatitude(), user1.getLongitude(),
                user2.getLatitude(), user2.getLongitude());
        // 加权基础分，按权重总和归一化
        double base = interestScore * 0.4 + ageScore * 0.3 + locationScore * 0.2;
        // Example: interests 0.5, a ten-year age gap giving 0.55, and 50 km giving 0.5. The base
        // is 0.2 + 0.165 + 0.1 = 0.465, so 0.465 / 0.9 * 100 ≈ 51.67.
        double matchScore = Math.min(100, base / (0.4 + 0.3 + 0.2) * 100);
        // With the 0.2 bonus, 51.67 becomes 62.0. A perfect base would give 120 here and is capped
        // to 100.
        return Math.min(100, matchScore * (1 + genderBonus));
    }

    /** 性别互斥奖励 */
    private static double genderBonus(Integer gender1, Integer gender2) {
        if (gender1 == null || gender2 == null) return 0.0;
        // The bonus applies only when both codes are below 2 and differ. Equal codes, or any code
        // of 2 or more, give no bonus.
        if (!gender1.equals(gender2) && gender1 < 2 && gender2 < 2) {
            // 异性奖励 20%
            return 0.2;
        }
        return 0.0;
    }
    /** 兴趣重合度：Jaccard 相似系数 */
    private static double jaccard(List<String> a, List<String> b) {
        if (a == null || b == null) return 0.0;
        // Both lists empty gives a neutral 0.5. If only one is empty, the intersection is empty
        // and the result is 0.
        if (a.isEmpty() && b.isEmpty()) return 0.5; // 保底
        // Copying into sets removes duplicate entries, so repeated interests count once.
        Set<String> union = new HashSet<>(a);
        union.addAll(b);
        Set<String> intersection = new HashSet<>(a);
        intersection.retainAll(b);
        return union.isEmpty() ? 0.0 : (double) intersection.size() / union.size();
    }

    /** 年龄相近度：线性衰减 */
    private static double ageScore(Integer a1, Integer a2) {
        if (a1 == null || a2 == null) return 0.5; // 保底
        int diff = Math.abs(a1 - a2);
        if (diff <= 0) return 1.0;
        if (diff >= 20) return 0.1;
        // Linear from 1.0 at no gap down to 0.1 at 20 years. For example, a gap of 10 gives 1 -
        // 0.5 * 0.9 = 0.55.
        return 1.0 - diff / 20.0 * 0.9;
    }

    /** 地区亲密度：基于经纬度距离 */
    private static double locationScore(Double lat1, Double lon1, Double lat2, Double lon2) {
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null) return 0.5; // 保底
        return locationScore(lat1.doubleValue(), lon1.doubleValue(), lat2.doubleValue(), lon2.doubleValue());
    }

    private static double locationScore(double lat1, double lon1, double lat2, double lon2) {
        double d = distance(lat1, lon1, lat2, lon2);
        if (d <= 0) return 1.0;
        // Between 0 and 100 km the score falls linearly, so 25 km gives 0.75.
        if (d >= 100) return 0.0; // 超过100km不匹配
        return 1.0 - d / 100.0;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        int r = 6371; // km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine great-circle angle in radians. Multiplying by the Earth radius in km gives the
        // distance in km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }
}
