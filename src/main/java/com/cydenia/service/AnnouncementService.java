package com.cydenia.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.entity.Announcement;

import java.util.List;

/**
 * 公告服务接口
 */
public interface AnnouncementService {
    
    /**
     * 分页查询公告列表
     * @param page 页码
     * @param pageSize 每页数量
     * @param status 状态筛选（可选）
     * @return 公告列表
     */
    Page<Announcement> getAnnouncementList(int page, int pageSize, Integer status);
    
    /**
     * 获取有效公告列表
     * @return 有效公告列表
     */
    List<Announcement> getActiveAnnouncements();
    
    /**
     * 根据ID获取公告详情
     * @param id 公告ID
     * @return 公告详情
     */
    Announcement getAnnouncementById(Long id);
    
    /**
     * 创建公告
     * @param announcement 公告信息
     * @return 是否成功
     */
    boolean createAnnouncement(Announcement announcement);
    
    /**
     * 更新公告
     * @param announcement 公告信息
     * @return 是否成功
     */
    boolean updateAnnouncement(Announcement announcement);
    
    /**
     * 删除公告
     * @param id 公告ID
     * @return 是否成功
     */
    boolean deleteAnnouncement(Long id);
    
    /**
     * 批量删除公告
     * @param ids 公告ID列表
     * @return 是否成功
     */
    boolean batchDeleteAnnouncements(List<Long> ids);
    
    /**
     * 更新公告状态
     * @param id 公告ID
     * @param status 状态
     * @return 是否成功
     */
    boolean updateAnnouncementStatus(Long id, Integer status);
}
