package com.cydenia.service;

import com.cydenia.entity.Announcement;

import java.util.List;

/**
 * 公告缓存服务接口
 */
public interface AnnouncementCacheService {
    
    /**
     * 获取有效公告列表
     * @return 有效公告列表
     */
    List<Announcement> getActiveAnnouncements();
    
    /**
     * 清除公告缓存
     */
    void clearAnnouncementCache();
}
