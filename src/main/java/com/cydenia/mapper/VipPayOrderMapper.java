/*
 * Gives MyBatis-Plus access to VIP payment orders, plus a lookup by order number.
 */
package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cydenia.entity.VipPayOrder;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface VipPayOrderMapper extends BaseMapper<VipPayOrder> {

    /**
     * LIMIT 1 returns at most one row even if order numbers repeat, and no match yields null.
     */
    @Select("SELECT * FROM vip_pay_order WHERE order_no = #{orderNo} LIMIT 1")
    VipPayOrder selectByOrderNo(String orderNo);
}
