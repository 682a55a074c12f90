/*
 * Builds the Redis cache keys for matchmaker lists, single matchmaker details and full-time
 * matchmaker lists by joining the parameters with colons.
 */
package com.cydenia.constant;

/**
 * Redis缓存键
 */
public class RedisKeyConstants {

    /**
     * 红娘列表缓存键（清除时按 matchmaker:list:* 匹配）
     */
    public static String buildMatchmakerListKey(Integer matchmakerType, Integer level, Integer provinceId,
                                                Integer cityId, Integer pageNum, Integer pageSize) {
        // A null parameter is written as the text null, so filtered and unfiltered queries get
        // distinct keys. For example, type 2 with the other filters null, page 1 and size 10 gives
        // matchmaker:list:2:null:null:null:1:10.
        return "matchmaker:list:" + matchmakerType + ":" + level + ":" + provinceId + ":" + cityId
                + ":" + pageNum + ":" + pageSize;
    }

    /**
     * 红娘详情缓存键
     */
    public static String buildMatchmakerDetailKey(Integer matchmakerId) {
        return "matchmaker:detail:" + matchmakerId;
    }

    /**
     * 全职红娘列表缓存键（清除时按 matchmaker:formal:* 匹配）
     */
    public static String buildFormalListKey(Integer pageNum, Integer pageSize) {
        return "matchmaker:formal:" + pageNum + ":" + pageSize;
    }
}
