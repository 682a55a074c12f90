package com.cydenia.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.entity.VipPackage;

import java.util.List;

/**
 * VIP套餐服务接口
 */
public interface VipPackageService {

    /**
     * 分页查询VIP套餐列表
     * @param page 页码
     * @param size 每页数量
     * @param keyword 套餐名称关键词（可选）
     * @param status 状态筛选（可选）
     * @return 套餐分页
     */
    Page<VipPackage> getPackageList(Integer page, Integer size, String keyword, Integer status);

    /**
     * 获取所有有效的VIP套餐
     * @return 有效套餐列表
     */
    List<VipPackage> getAllActivePackages();

    /**
     * 根据ID获取VIP套餐详情
     * @param id 套餐ID
     * @return 套餐，不存在时返回null
     */
    VipPackage getPackageById(Long id);

    /**
     * 创建VIP套餐
     * @param vipPackage 套餐信息
     * @return 是否成功
     */
    boolean createPackage(VipPackage vipPackage);

    /**
     * 更新VIP套餐
     * @param vipPackage 套餐信息
     * @return 是否成功
     */
    boolean updatePackage(VipPackage vipPackage);

    /**
     * 删除VIP套餐
     * @param id 套餐ID
     * @return 是否成功
     */
    boolean deletePackage(Long id);

    /**
     * 批量删除VIP套餐
     * @param ids 套餐ID列表
     * @return 是否成功
     */
    boolean batchDeletePackage(List<Long> ids);

    /**
     * 更新套餐状态
     * @param id 套餐ID
     * @param status 状态
     * @return 是否成功
     */
    boolean updateStatus(Long id, Integer status);
}
