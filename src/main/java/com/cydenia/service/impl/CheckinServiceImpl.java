/*
 * Records daily check-ins and derives streak, total and reward state from the check-in table.
 * checkin rejects a second check-in for the same day, sets the day's bit in a per-month Redis
 * bitmap, inserts the record, computes streak and total from the table, updates the row with them
 * and the reward, and grants VIP days through VipService when the streak hits a reward tier.
 * getCheckinInfo recomputes everything from the database for display, and checkin ends by
 * returning it.
 */
package com.cydenia.service.impl;

import com.cydenia.entity.CheckinRecord;
import com.cydenia.mapper.CheckinRecordMapper;
import com.cydenia.service.CheckinService;
import com.cydenia.service.VipService;
import com.cydenia.vo.CheckinInfoVO;
import com.cydenia.vo.CheckinRewardVO;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 签到服务实现
 */
@Service
public class CheckinServiceImpl implements CheckinService {
    
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    
    @Autowired
    private CheckinRecordMapper checkinRecordMapper;
    
    @Autowired
    private VipService vipService;
    
    private static final String CHECKIN_KEY_PREFIX = "checkin:";
    
    /**
     * 生成Redis签到key
     */
    private String getCheckinKey(Long userId, LocalDate date) {
        // Keys take the form checkin:<userId>:<yyyyMM>, so each user gets one bitmap per calendar
        // month.
        String yearMonth = date.format(DateTimeFormatter.ofPattern("yyyyMM"));
        return CHECKIN_KEY_PREFIX + userId + ":" + yearMonth;
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CheckinInfoVO checkin(Long userId) {
        LocalDate today = LocalDate.now();
        
        // 1. 检查今日是否已签到
        CheckinRecord existRecord = checkinRecordMapper.selectByUserIdAndDate(userId, today);
        if (existRecord != null) {
            throw new RuntimeException("今日已签到");
        }
        
        // 2. 使用Redis BitMap记录签到
        String key = getCheckinKey(userId, today);
        int dayOfMonth = today.getDayOfMonth();
        // Offsets are zero-based: day 1 sets bit 0 and day 31 sets bit 30.
        redisTemplate.opsForValue().setBit(key, dayOfMonth - 1, true);
        
        // 3. 计算连续签到天数（先保存今日记录，连续与累计天数才算上今天）
        CheckinRecord record = new CheckinRecord();
        record.setUserId(userId);
        record.setCheckinDate(today);
        checkinRecordMapper.insert(record);
        Integer continuousDays = calculateContinuousDays(userId);
        Integer totalDays = calculateTotalDays(userId);
        
        // 4. 判断奖励类型
        Integer rewardType = getRewardType(continuousDays);
        Integer rewardReceived = (rewardType > 0) ? 1 : 0;
        
        // 5. 保存签到记录到数据库
        record.setContinuousDays(continuousDays);
        record.setTotalDays(totalDays);
        record.setRewardReceived(rewardReceived);
        record.setRewardType(rewardType);
        record.setCreateTime(LocalDateTime.now());
        // This second write fills the computed fields into the row inserted above; the whole
        // method is one transaction, so an exception from the VIP grant below also rolls back this
        // row.
        checkinRecordMapper.updateById(record);
        
        // 6. 如果达成奖励，赠送VIP
        if (rewardType > 0) {
            // Example: a seventh consecutive day gives reward type 1, which maps to 1 VIP day, and
            // the reason text records the streak length.
            Integer vipDays = getVipDays(rewardType);
            if (vipDays > 0) {
                vipService.grantVip(userId, vipDays, "签到奖励-连续" + continuousDays + "天");
            }
        }
        
        // 7. 返回签到信息
        return getCheckinInfo(userId);
    }
    
    @Override
    public CheckinInfoVO getCheckinInfo(Long userId) {
        LocalDate today = LocalDate.now();
        
        CheckinInfoVO vo = new CheckinInfoVO();
        
        // 1. 计算连续签到天数
        Integer continuousDays = calculateContinuousDays(userId);
        vo.setContinuousDays(continuousDays);
        
        // 2. 累计签到天数
        Integer totalDays = calculateTotalDays(userId);
        vo.setTotalDays(totalDays);
        
        // 3. 今日是否已签到
        CheckinRecord todayRecord = checkinRecordMapper.selectByUserIdAndDate(userId, today);
        // todayChecked is read from the table, not from the bitmap.
        vo.setTodayChecked(todayRecord != null);
        
        // 4. 本月已签到日期
        List<String> checkedDates = getMonthCheckedDates(userId, today);
        vo.setCheckedDates(checkedDates);
        
        // 5. 奖励列表
        List<CheckinRewardVO> rewards = buildRewards(continuousDays);
        vo.setRewards(rewards);
        
        return vo;
    }
    
    /**
     * 计算连续签到天数
     */
    private Integer calculateContinuousDays(Long userId) {
        LocalDate today = LocalDate.now();
        int continuousDays = 0;
        // 今天尚未签到时从昨天算起，连续记录仍未中断
        LocalDate checkDate = checkinRecordMapper.selectByUserIdAndDate(userId, today) != null ? today : today.minusDays(1);
        
        // 往前检查，直到找不到连续的签到
        for (int i = 0; i < 365; i++) {
            // Each step is one database query, and the loop stops at the first missing day or
            // after 365 days, so the streak never exceeds 365. Example: records for yesterday and
            // the two days before, none today, start at yesterday and give 3.
            CheckinRecord record = checkinRecordMapper.selectByUserIdAndDate(userId, checkDate);
            if (record == null) {
                break;
            }
            continuousDays++;
            checkDate = checkDate.minusDays(1);
        }
        
        return continuousDays;
    }
    
    /**
     * 计算累计签到天数
     */
    private Integer calculateTotalDays(Long userId) {
        Integer totalDays = checkinRecordMapper.countTotalDays(userId);
        // A null count from the mapper is reported as 0.
        return totalDays == null ? 0 : totalDays;
    }
    
    /**
     * 获取本月已签到日期
     */
    private List<String> getMonthCheckedDates(Long userId, LocalDate date) {
        List<String> dates = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        
        // Dates come from the table for the given year and month and are formatted as yyyy-MM-dd
        // in the order the mapper returns them.
        List<LocalDate> checkinDates = checkinRecordMapper.selectMonthCheckinDates(
            userId, date.getYear(), date.getMonthValue());
        
        if (checkinDates != null && !checkinDates.isEmpty()) {
            for (LocalDate checkinDate : checkinDates) {
                dates.add(checkinDate.format(formatter));
            }
        }
        
        return dates;
    }
    
    /**
     * 获取奖励类型
     */
    private Integer getRewardType(Integer continuousDays) {
        // Only exact matches pay out, so a streak of 8 to 13 yields 0; a tier is granted on the
        // day the streak reaches it.
        if (continuousDays == 7) {
            return 1; // 7天奖励
        } else if (continuousDays == 14) {
            return 2; // 14天奖励
        } else if (continuousDays == 30) {
            return 3; // 30天奖励
        }
        return 0; // 无奖励
    }
    
    /**
     * 获取VIP天数
     */
    private Integer getVipDays(Integer rewardType) {
        switch (rewardType) {
            case 1: return 1; // 7天赠送1天VIP
            case 2: return 3; // 14天赠送3天VIP
            case 3: return 7; // 30天赠送7天VIP
            default: return 0;
        }
    }
    
    /**
     * 构建奖励列表
     */
    private List<CheckinRewardVO> buildRewards(Integer continuousDays) {
        // received follows the current streak, not the stored rewardReceived flag, so a broken
        // streak shows earlier tiers as not received. isCurrent marks the next unreached tier: for
        // a streak of 10, the 7-day tier is received, the 14-day tier is current and the 30-day
        // tier is neither; at 30 or more no tier is current.
        List<CheckinRewardVO> rewards = new ArrayList<>();
        
        // 7天奖励
        boolean received7 = continuousDays >= 7;
        boolean isCurrent7 = continuousDays < 7;
        rewards.add(new CheckinRewardVO(7, "👑", "VIP+1天", received7, isCurrent7));
        
        // 14天奖励
        boolean received14 = continuousDays >= 14;
        boolean isCurrent14 = continuousDays >= 7 && continuousDays < 14;
        rewards.add(new CheckinRewardVO(14, "💎", "VIP+3天", received14, isCurrent14));
        
        // 30天奖励
        boolean received30 = continuousDays >= 30;
        boolean isCurrent30 = continuousDays >= 14 && continuousDays < 30;
        rewards.add(new CheckinRewardVO(30, "🏆", "VIP+7天", received30, isCurrent30));
        
        return rewards;
    }
}
