/*
 * Reads VIP packages through a MyBatis-Plus base mapper, adding one query that lists only packages
 * with status 1.
 */
package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.VipPackage;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * VIP 套餐
 */
@Mapper
public interface VipPackageMapper extends BaseMapper<VipPackage> {

    /**
     * Rows come back in ascending sort_order, and the list is empty when no row has status 1.
     */
    @Select("SELECT * FROM vip_package WHERE status = 1 ORDER BY sort_order ASC")
    List<VipPackage> selectAllActive();
}
