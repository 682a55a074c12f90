/*
 * Builds a user's VIP status view with the list of packages on sale, and records new VIP periods
 * from purchases or free grants. purchaseVip and grantVip both read the user's active VIP record
 * and, if its end time is still in the future, start the new period at that end time instead of
 * now, then insert one new UserVip row. getVipInfo reads the same active record to report status
 * and remaining days. Both write methods run in transactions that roll back on any exception, and
 * each new row gets an order number from generateOrderNo.
 */
package com.cydenia.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydenia.entity.UserVip;
import com.cydenia.entity.VipPackage;
import com.cydenia.mapper.UserVipMapper;
import com.cydenia.mapper.VipPackageMapper;
import com.cydenia.service.VipService;
import com.cydenia.vo.UserVipInfoVO;
import com.cydenia.vo.VipPackageVO;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * VIP服务实现类
 */
@Service
public class VipServiceImpl implements VipService {

    @Autowired
    private VipPackageMapper vipPackageMapper;

    @Autowired
    private UserVipMapper userVipMapper;

    /**
     * One shared mapper, reused to parse the benefits JSON of every package in getVipInfo.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public UserVipInfoVO getVipInfo(Long userId) {
        UserVipInfoVO vo = new UserVipInfoVO();
        
        // 1. 查询用户当前VIP状态
        UserVip currentVip = userVipMapper.selectActiveVipByUserId(userId);
        // A returned record counts as active only if its end time is still after now; an expired
        // record is reported as non-VIP.
        if (currentVip != null && currentVip.getEndTime().isAfter(LocalDateTime.now())) {
            vo.setIsVip(true);
            vo.setVipExpireTime(currentVip.getEndTime());
            // 计算剩余天数
            long days = ChronoUnit.DAYS.between(LocalDateTime.now(), currentVip.getEndTime());
            // DAYS.between truncates to whole days, so 36 hours left gives 1 and under 24 hours
            // gives 0 while isVip stays true.
            vo.setRemainingDays((int) days);
        } else {
            vo.setIsVip(false);
            vo.setVipExpireTime(null);
            vo.setRemainingDays(0);
        }

        // 2. 查询所有可用套餐
        List<VipPackage> packages = vipPackageMapper.selectAllActive();
        List<VipPackageVO> packageVOs = new ArrayList<>();
        
        for (VipPackage pkg : packages) {
            VipPackageVO pkgVO = new VipPackageVO();
            pkgVO.setPackageId(pkg.getPackageId());
            pkgVO.setName(pkg.getPackageName());
            pkgVO.setDurationDays(pkg.getDurationDays());
            pkgVO.setDuration(getDurationText(pkg.getDurationDays()));
            pkgVO.setOriginalPrice(pkg.getOriginalPrice());
            pkgVO.setPrice(pkg.getCurrentPrice());
            // Only a flag value of 1 marks a package as recommended; any other number gives false.
            pkgVO.setRecommend(pkg.getIsRecommend() == 1);
            
            // 解析 benefits JSON
            try {
                // A null or empty benefits string skips parsing and yields an empty list, so every
                // package VO carries a list.
                if (pkg.getBenefits() != null && !pkg.getBenefits().isEmpty()) {
                    // The stored text must be a JSON array of strings such as ["a","b"]; any other
                    // shape throws and is handled by the catch below.
                    List<String> benefits = objectMapper.readValue(
                        pkg.getBenefits(),
                        new TypeReference<List<String>>() {}
                    );
                    pkgVO.setBenefits(benefits);
                } else {
                    pkgVO.setBenefits(new ArrayList<>());
                }
            } catch (Exception e) {
                // 如果解析失败，使用空列表
                System.err.println("解析套餐 " + pkg.getPackageId() + " 的 benefits 失败: " + e.getMessage());
                System.err.println("原始数据: " + pkg.getBenefits());
                // A package with unreadable benefits is still returned, just with no benefits; the
                // error only goes to stderr.
                pkgVO.setBenefits(new ArrayList<>());
            }
            
            packageVOs.add(pkgVO);
        }
        
        vo.setPackages(packageVOs);
        return vo;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean purchaseVip(Long userId, Long packageId) {
        // 1. 查询套餐信息
        VipPackage pkg = vipPackageMapper.selectById(packageId);
        // Only status 1 counts as on sale; the exception aborts the purchase before anything is
        // written.
        if (pkg == null || pkg.getStatus() != 1) {
            throw new RuntimeException("套餐不存在或已下架");
        }

        // 2. 生成订单号
        String orderNo = generateOrderNo();

        // 3. 计算VIP开始和结束时间
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime startTime = now;
        
        // 查询用户当前VIP状态
        UserVip currentVip = userVipMapper.selectActiveVipByUserId(userId);
        // Renewal stacks on the current period: with 10 days left, a 30-day package gives a record
        // from the current end time to 40 days from now; with no active VIP it starts now.
        if (currentVip != null && currentVip.getEndTime().isAfter(now)) {
            // 如果当前VIP还在有效期内，从当前结束时间开始计算
            startTime = currentVip.getEndTime();
        }
        
        LocalDateTime endTime = startTime.plusDays(pkg.getDurationDays());

        // 4. 创建VIP记录
        UserVip userVip = new UserVip();
        userVip.setUserId(userId);
        userVip.setPackageId(packageId);
        userVip.setStartTime(startTime);
        userVip.setEndTime(endTime);
        userVip.setDurationDays(pkg.getDurationDays());
        // The charge recorded is the package's current price, not its original price.
        userVip.setPaymentAmount(pkg.getCurrentPrice());
        userVip.setPaymentMethod("在线支付");
        userVip.setOrderNo(orderNo);
        userVip.setStatus(1);
        userVip.setSource("购买");
        userVip.setCreateTime(now);

        int result = userVipMapper.insert(userVip);
        // True only when the insert reports at least one affected row.
        return result > 0;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean grantVip(Long userId, Integer days, String source) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime startTime = now;
        
        UserVip currentVip = userVipMapper.selectActiveVipByUserId(userId);
        if (currentVip != null && currentVip.getEndTime().isAfter(now)) {
            startTime = currentVip.getEndTime();
        }
        
        LocalDateTime endTime = startTime.plusDays(days);

        UserVip userVip = new UserVip();
        userVip.setUserId(userId);
        // Package id 0 marks a granted period, which has no package or payment.
        userVip.setPackageId(0L); // 赠送的VIP不关联套餐
        userVip.setStartTime(startTime);
        userVip.setEndTime(endTime);
        userVip.setDurationDays(days);
        userVip.setPaymentAmount(BigDecimal.ZERO);
        userVip.setPaymentMethod("赠送");
        userVip.setOrderNo(generateOrderNo());
        userVip.setStatus(1);
        userVip.setSource(source);
        userVip.setCreateTime(now);

        int result = userVipMapper.insert(userVip);
        return result > 0;
    }

    /**
     * 生成订单号
     */
    private String generateOrderNo() {
        // Combines "VIP", the millisecond timestamp and the first eight hex characters of a random
        // UUID, so two orders in the same millisecond still get different numbers.
        return "VIP" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * 获取时长文本
     */
    private String getDurationText(Integer days) {
        // Maps 30, 90 and 365 days to month, quarter and year labels; any other count such as 7
        // becomes "7天".
        if (days == 30) {
            return "月";
        } else if (days == 90) {
            return "季";
        } else if (days == 365) {
            return "年";
        } else {
            return days + "天";
        }
    }
}
