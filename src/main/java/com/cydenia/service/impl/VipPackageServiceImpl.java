/*
 * Forwards VIP package reads and writes to VipPackageMapper and turns affected-row counts into
 * booleans. Listing applies an optional name filter and an optional status filter, always orders
 * by sort_order ascending, and returns one page. Active packages come from the mapper's own
 * selectAllActive query.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.entity.VipPackage;
import com.cydenia.mapper.VipPackageMapper;
import com.cydenia.service.VipPackageService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * VIP套餐服务实现类
 */
@Service
public class VipPackageServiceImpl implements VipPackageService {

    @Autowired
    private VipPackageMapper vipPackageMapper;

    @Override
    public Page<VipPackage> getPackageList(Integer page, Integer size, String keyword, Integer status) {
        // page and size are unboxed into the Page constructor, so neither may be null.
        // MyBatis-Plus numbers pages from 1.
        Page<VipPackage> packagePage = new Page<>(page, size);
        QueryWrapper<VipPackage> queryWrapper = new QueryWrapper<>();

        // 关键词搜索：按套餐名称搜索
        if (StringUtils.hasText(keyword)) {
            // like matches the keyword anywhere in the name (%keyword%); a blank or
            // whitespace-only keyword adds no filter.
            queryWrapper.like("package_name", keyword);
        }
        // 状态筛选
        if (status != null) {
            queryWrapper.eq("status", status);
        }
        // 按排序值排序
        queryWrapper.orderByAsc("sort_order");

        return vipPackageMapper.selectPage(packagePage, queryWrapper);
    }

    @Override
    public List<VipPackage> getAllActivePackages() {
        return vipPackageMapper.selectAllActive();
    }

    @Override
    public VipPackage getPackageById(Long id) {
        return vipPackageMapper.selectById(id);
    }

    @Override
    public boolean createPackage(VipPackage vipPackage) {
        return vipPackageMapper.insert(vipPackage) > 0;
    }

    @Override
    public boolean updatePackage(VipPackage vipPackage) {
        return vipPackageMapper.updateById(vipPackage) > 0;
    }

    @Override
    public boolean deletePackage(Long id) {
        return vipPackageMapper.deleteById(id) > 0;
    }

    @Override
    public boolean batchDeletePackage(List<Long> ids) {
        // Null or empty input returns false without issuing a delete.
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        return vipPackageMapper.deleteBatchIds(ids) > 0;
    }

    @Override
    public boolean updateStatus(Long id, Integer status) {
        // Only id and status are set. Under MyBatis-Plus's default update strategy, which skips
        // null fields, every other column keeps its value.
        VipPackage vipPackage = new VipPackage();
        vipPackage.setPackageId(id);
        vipPackage.setStatus(status);
        return vipPackageMapper.updateById(vipPackage) > 0;
    }
}
