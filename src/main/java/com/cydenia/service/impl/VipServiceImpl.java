/*
 * Builds a user's VIP status together with the list of packages on sale, and records new VIP
 * periods from purchases or grants. getVipInfo reads the user's active VIP record and all active
 * packages, and turns each package into a view object whose benefits are parsed from a JSON string
 * array. purchaseVip and grantVip use the same stacking rule: a new period starts at the end of an
 * unexpired current period, or otherwise now. Each then inserts one new UserVip row with status 1,
 * inside a transaction that rolls back on any Exception. generateOrderNo supplies the order number
 * for both.
 */
package com.cydenia.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.binarywang.wxpay.bean.request.WxPayUnifiedOrderV3Request;
import com.github.binarywang.wxpay.bean.result.enums.TradeTypeEnum;
import com.cydenia.entity.UserVip;
import com.cydenia.entity.VipPackage;
import com.cydenia.entity.Wx;
import com.cydenia.mapper.UserVipMapper;
import com.cydenia.mapper.VipPackageMapper;
import com.cydenia.pojo.Users;
import com.cydenia.service.UsersService;
import com.cydenia.service.VipService;
import com.cydenia.service.WxService;
import com.cydenia.vo.UserVipInfoVO;
import com.cydenia.vo.VipPackageVO;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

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

    @Autowired
    private WxService wxService;
    @Autowired
    private UsersService usersService;

    /**
     * A default Jackson mapper, used here only to parse each package's benefits string.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public UserVipInfoVO getVipInfo(Long userId) {
        UserVipInfoVO vo = new UserVipInfoVO();

        // 1. 查询当前VIP状态
        UserVip currentVip = userVipMapper.selectActiveVipByUserId(userId);
        // The record the mapper returns as active is checked again against the clock, so a record
        // whose end time has passed is reported as not VIP.
        if (currentVip != null && currentVip.getEndTime().isAfter(LocalDateTime.now())) {
            vo.setIsVip(true);
            vo.setVipExpireTime(currentVip.getEndTime());

            // 计算剩余天数
            long days = ChronoUnit.DAYS.between(LocalDateTime.now(), currentVip.getEndTime());
            vo.setRemainingDays((int) days);
        } else {
            vo.setIsVip(false);
            vo.setVipExpireTime(null);
            vo.setRemainingDays(0);
        }

        // 2. 查询所有可用套餐
        java.util.List<VipPackage> packages = vipPackageMapper.selectAllActive();
        java.util.List<VipPackageVO> packageVOs = new java.util.ArrayList<>();

        for (VipPackage pkg : packages) {
            VipPackageVO pkgVO = new VipPackageVO();
            pkgVO.setPackageId(pkg.getPackageId());
            pkgVO.setName(pkg.getPackageName());
            pkgVO.setDurationDays(pkg.getDurationDays());
            pkgVO.setDuration(getDurationText(pkg.getDurationDays())); // 生成时长文本
            pkgVO.setOriginalPrice(pkg.getOriginalPrice());
            pkgVO.setPrice(pkg.getCurrentPrice());
            // Only the value 1 marks a package as recommended; any other value gives false.
            pkgVO.setRecommend(pkg.getIsRecommend() == 1); // 转换为boolean

            // 解析benefits JSON字符串
            try {
                // Benefits are expected as a JSON array of strings, such as ["a","b"]; a null or
                // empty value gives an empty list, so the client never receives null here.
                if (pkg.getBenefits() != null && !pkg.getBenefits().isEmpty()) {
                    java.util.List<String> benefits = objectMapper.readValue(
                            pkg.getBenefits(),
                            new TypeReference<java.util.List<String>>() {
                            }
                    );
                    pkgVO.setBenefits(benefits);
                } else {
                    pkgVO.setBenefits(new java.util.ArrayList<>()); // 空列表
                }
            } catch (Exception e) {
                // 解析失败时设为空列表并打印错误信息
                System.err.println("解析套餐 " + pkg.getPackageId() + " 的 benefits 失败: " + e.getMessage());
                System.err.println("原始数据: " + pkg.getBenefits());
                // Malformed JSON falls back to an empty list, so one bad package does not fail the
                // whole response.
                pkgVO.setBenefits(new java.util.ArrayList<>());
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
        // Only status 1 counts as on sale; a missing package or any other status throws, which
        // also rolls back the transaction.
        if (pkg == null || pkg.getStatus() != 1) {
            throw new RuntimeException("套餐不存在或已下架");
        }

        // 2. 生成唯一订单号（用于微信支付）
        String orderNo = generateOrderNo();

        // 3. 构造微信支付统一下单请求
        // 3.1 格式化订单失效时间
        String timeExpire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
        Wx wx = wxService.list().get(0);
        // 3.2 构造微信支付请求对象
        WxPayUnifiedOrderV3Request wxPayUnifiedOrderV3Request = new WxPayUnifiedOrderV3Request();
        // 3.3设置商户订单号
        wxPayUnifiedOrderV3Request.setOutTradeNo(orderNo);
        // 3.4商品描述
        wxPayUnifiedOrderV3Request.setDescription(pkg.getPackageName());
        // 3.5订单失效时间
        wxPayUnifiedOrderV3Request.setTimeExpire(timeExpire);
        // 3.6支付结果在微信端的通知地址
        wxPayUnifiedOrderV3Request.setNotifyUrl("https://notify.example/pay/notify");

        // 3.7构造订单金额
        WxPayUnifiedOrderV3Request.Amount amount = new WxPayUnifiedOrderV3Request.Amount();
        // 3.8金额单位为分
        amount.setTotal(pkg.getCurrentPrice().intValue());
        // The total comes from intValue on the package price, which drops any fractional part, so
        // 19.90 becomes 19.
        amount.setCurrency("CNY");
        wxPayUnifiedOrderV3Request.setAmount(amount);

        // 3.9构建JSAPI支付，所需支付中的openId
        Users byId = usersService.getById(userId);
        // 3.10构造支付者信息
        WxPayUnifiedOrderV3Request.Payer payer = new WxPayUnifiedOrderV3Request.Payer();
        // 3.11设置openId
        payer.setOpenid(byId.getWechatOpenid());

        TradeTypeEnum tradeTypeEnum = TradeTypeEnum.JSAPI;


        // 6. 计算VIP时间
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime startTime = now;

        // 查询当前有效的VIP
        UserVip currentVip = userVipMapper.selectActiveVipByUserId(userId);
        // Stacking example: if the current period ends in 10 days and the package lasts 30 days,
        // the new record runs from that end date to 40 days from now; if the current period has
        // expired, it starts now.
        if (currentVip != null && currentVip.getEndTime().isAfter(now)) {
            // 如果当前VIP未到期，从当前到期时间开始计算
            startTime = currentVip.getEndTime();
        }

        LocalDateTime endTime = startTime.plusDays(pkg.getDurationDays());

        // 7. 保存VIP记录（默认状态为有效）
        UserVip userVip = new UserVip();
        userVip.setUserId(userId);
        userVip.setPackageId(packageId);
        userVip.setStartTime(startTime);
        userVip.setEndTime(endTime);
        userVip.setDurationDays(pkg.getDurationDays());
        userVip.setPaymentAmount(pkg.getCurrentPrice());
        userVip.setPaymentMethod("在线支付");
        userVip.setOrderNo(orderNo);
        // Status 1 is written at insert time, so selectActiveVipByUserId may return this row for
        // later stacking.
        userVip.setStatus(1); // 默认状态为有效
        userVip.setSource("购买");
        userVip.setCreateTime(now);


        int result = userVipMapper.insert(userVip);

        // Returns true when the insert reports at least one affected row.
        return result > 0;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean grantVip(Long userId, Integer days, String source) {
        // 计算VIP时间
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime startTime = now;

        // 查询当前有效的VIP
        UserVip currentVip = userVipMapper.selectActiveVipByUserId(userId);
        if (currentVip != null && currentVip.getEndTime().isAfter(now)) {
            // 如果当前VIP未到期，从当前到期时间开始计算
            startTime = currentVip.getEndTime();
        }

        // days is added exactly as given; 0 produces a period that ends where it starts.
        LocalDateTime endTime = startTime.plusDays(days);

        // 保存VIP记录
        UserVip userVip = new UserVip();
        userVip.setUserId(userId);
        // Package id 0 marks a grant, since no package applies.
        userVip.setPackageId(0L); // 赠送没有套餐ID
        userVip.setStartTime(startTime);
        userVip.setEndTime(endTime);
        userVip.setDurationDays(days);
        userVip.setPaymentAmount(BigDecimal.ZERO);
        userVip.setPaymentMethod("赠送");
        // Grants also receive a generated order number, so every row written here has one.
        userVip.setOrderNo(generateOrderNo());
        userVip.setStatus(1); // 默认状态为有效
        userVip.setSource(source);
        userVip.setCreateTime(now);

        int result = userVipMapper.insert(userVip);
        return result > 0;
    }

    /**
     * 生成唯一订单号
     */
    private String generateOrderNo() {
        // Format: "VIP", then epoch milliseconds, then the first 8 hex characters of a random UUID
        // (its first dash is at index 8). Two calls in the same millisecond differ only in the
        // random part.
        return "VIP" + System.currentTimeMillis() +
                java.util.UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * 获取时长文本
     */
    private String getDurationText(Integer days) {
        // 30, 90 and 365 days map to the month, quarter and year labels; any other count, such as
        // 7, becomes "7天".
        if (days == 30) return "月";
        if (days == 90) return "季";
        if (days == 365) return "年";
        return days + "天";
    }
}
