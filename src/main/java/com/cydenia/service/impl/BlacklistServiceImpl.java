/*
 * Keeps per-user block lists in the database and mirrors each as a Redis set keyed by the
 * blocker's id. addBlacklist and removeBlacklist change the table and then the set; isBlocked and
 * getBlockedUserIds read the set first and fall back to the mapper, adding what they find, and
 * refreshCache rebuilds the set from the table. Because the set may hold only part of a list, a
 * positive membership is trusted but a whole-list read is checked against a database count.
 * getBlacklist reads only the database and joins each blocked user's profile.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.cydenia.entity.Blacklist;
import com.cydenia.entity.User;
import com.cydenia.mapper.BlacklistMapper;
import com.cydenia.mapper.UserMapper;
import com.cydenia.mapper.UserProfileMapper;
import com.cydenia.service.BlacklistService;
import com.cydenia.vo.BlacklistVO;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 黑名单服务实现
 */
@Service
public class BlacklistServiceImpl implements BlacklistService {
    
    @Autowired
    private BlacklistMapper blacklistMapper;
    
    @Autowired
    private UserMapper userMapper;
    
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    
    @Autowired
    private UserProfileMapper userProfileMapper;
    
    /**
     * Keys look like blacklist:42 for user 42; each holds the set of ids that user blocked.
     */
    private static final String BLACKLIST_KEY_PREFIX = "blacklist:";
    /**
     * Every write that adds members resets the key's time to live to this many days; removals
     * leave it unchanged.
     */
    private static final long CACHE_EXPIRE_DAYS = 7;
    
    /**
     * 生成Redis黑名单key
     */
    private String getRedisKey(Long userId) {
        return BLACKLIST_KEY_PREFIX + userId;
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Blacklist addBlacklist(Long userId, Long blockedUserId, String reason) {
        // 1. 参数校验
        if (userId == null || blockedUserId == null) {
            throw new RuntimeException("用户ID不能为空");
        }
        // All checks run before any write: a self-block, a duplicate pair or an unknown target
        // throws, so no row or set member is created.
        if (userId.equals(blockedUserId)) {
            throw new RuntimeException("不能拉黑自己");
        }
        
        // 2. 检查是否已拉黑
        Blacklist existing = blacklistMapper.selectByUserAndBlocked(userId, blockedUserId);
        if (existing != null) {
            throw new RuntimeException("该用户已在黑名单中");
        }
        
        // 3. 检查被拉黑用户是否存在
        User blockedUser = userMapper.selectById(blockedUserId);
        if (blockedUser == null) {
            throw new RuntimeException("被拉黑的用户不存在");
        }
        
        // 4. 插入黑名单记录
        Blacklist blacklist = new Blacklist();
        blacklist.setUserId(userId);
        blacklist.setBlockedUserId(blockedUserId);
        blacklist.setReason(reason);
        blacklist.setCreatedAt(LocalDateTime.now());
        blacklist.setUpdatedAt(LocalDateTime.now());
        blacklistMapper.insert(blacklist);
        
        // 5. 更新Redis缓存
        String redisKey = getRedisKey(userId);
        // The set is written after the insert; if a Redis call throws, rollbackFor = Exception
        // makes Spring roll back the inserted row.
        redisTemplate.opsForSet().add(redisKey, blockedUserId);
        redisTemplate.expire(redisKey, CACHE_EXPIRE_DAYS, TimeUnit.DAYS);
        
        return blacklist;
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeBlacklist(Long userId, Long blockedUserId) {
        // 1. 参数校验
        if (userId == null || blockedUserId == null) {
            throw new RuntimeException("用户ID不能为空");
        }
        
        // 2. 删除数据库记录
        LambdaQueryWrapper<Blacklist> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Blacklist::getUserId, userId)
               .eq(Blacklist::getBlockedUserId, blockedUserId);
        int rows = blacklistMapper.delete(wrapper);
        
        // The id is removed from the set only when a row was deleted; when nothing matched, the
        // cache is left alone and false is returned.
        if (rows > 0) {
            // 3. 更新Redis缓存
            String redisKey = getRedisKey(userId);
            redisTemplate.opsForSet().remove(redisKey, blockedUserId);
            return true;
        }
        return false;
    }
    
    @Override
    public List<BlacklistVO> getBlacklist(Long userId) {
        if (userId == null) {
            throw new RuntimeException("用户ID不能为空");
        }
        
        // 查询黑名单记录
        List<Blacklist> blacklistList = blacklistMapper.selectByUserId(userId);
        
        List<BlacklistVO> voList = new ArrayList<>();
        // One extra user lookup runs per record, so n entries cost n + 1 queries; when the blocked
        // user no longer exists, nickname, avatar, gender and age stay unset.
        for (Blacklist blacklist : blacklistList) {
            BlacklistVO vo = new BlacklistVO();
            vo.setId(blacklist.getId());
            vo.setUserId(blacklist.getUserId());
            vo.setBlockedUserId(blacklist.getBlockedUserId());
            vo.setReason(blacklist.getReason());
            vo.setCreatedAt(blacklist.getCreatedAt());
            vo.setUpdatedAt(blacklist.getUpdatedAt());
            
            // 获取被拉黑用户信息
            User blockedUser = userMapper.selectById(blacklist.getBlockedUserId());
            if (blockedUser != null) {
                vo.setBlockedUserNickname(blockedUser.getNickname());
                // 检查头像URL是否需要替换为占位图
                String avatarUrl = blockedUser.getAvatarUrl();
                // A stored avatar on one specific host is swapped for a generated placeholder
                // image whose text is the nickname's first character, or a fixed character when
                // the nickname is null.
                if (avatarUrl != null && avatarUrl.contains("203.0.113.10:9000")) {
                    // 使用占位图替代不可访问的MinIO URL
                    vo.setBlockedUserAvatar("https://via.placeholder.com/100x100/FF8A9B/FFFFFF?text=" + 
                        (blockedUser.getNickname() != null ? blockedUser.getNickname().substring(0, 1) : "用"));
                } else {
                    vo.setBlockedUserAvatar(avatarUrl);
                }
                vo.setBlockedUserGender(blockedUser.getGender());
                
                // 调试日志
                System.out.println("用户ID: " + blockedUser.getUserId() + ", 昵称: " + blockedUser.getNickname() + 
                    ", 原始头像: " + blockedUser.getAvatarUrl() + ", 处理后头像: " + vo.getBlockedUserAvatar() +
                    ", 性别: " + blockedUser.getGender());
                
                // 计算年龄
                if (blockedUser.getBirthDate() != null) {
                    // Period.between counts whole years only, so age rises on the birthday itself;
                    // a missing birth date gives 0.
                    int age = java.time.Period.between(blockedUser.getBirthDate(), 
                             LocalDate.now()).getYears();
                    vo.setBlockedUserAge(age);
                } else {
                    vo.setBlockedUserAge(0);
                }
            }
            
            // 城市字段用于显示性别
            if (blockedUser != null && blockedUser.getGender() != null) {
                // Gender codes 1 and 2 give the male and female labels; any other code, a null
                // gender or a missing user gives the unknown label.
                switch (blockedUser.getGender()) {
                    case 1: vo.setBlockedUserCity("男"); break;
                    case 2: vo.setBlockedUserCity("女"); break;
                    default: vo.setBlockedUserCity("未知"); break;
                }
            } else {
                vo.setBlockedUserCity("未知");
            }
            
            voList.add(vo);
        }
        
        return voList;
    }
    
    @Override
    public boolean isBlocked(Long userId, Long blockedUserId) {
        if (userId == null || blockedUserId == null) {
            return false;
        }
        
        // 优先从Redis查询
        String redisKey = getRedisKey(userId);
        Boolean isMember = redisTemplate.opsForSet().isMember(redisKey, blockedUserId);
        // A hit is trusted as a positive answer; a miss may only mean the set was never filled, so
        // it falls through to the database.
        if (isMember != null && isMember) {
            return true;
        }
        
        // Redis未命中，从数据库查询
        Blacklist blacklist = blacklistMapper.selectByUserAndBlocked(userId, blockedUserId);
        if (blacklist != null) {
            // 更新Redis缓存
            redisTemplate.opsForSet().add(redisKey, blockedUserId);
            redisTemplate.expire(redisKey, CACHE_EXPIRE_DAYS, TimeUnit.DAYS);
            return true;
        }
        
        return false;
    }
    
    @Override
    public List<Long> getBlockedUserIds(Long userId) {
        if (userId == null) {
            return new ArrayList<>();
        }
        
        // 优先从Redis查询
        String redisKey = getRedisKey(userId);
        Set<Object> members = redisTemplate.opsForSet().members(redisKey);
        // 集合可能只由单次拉黑或单次查询写入，与数据库条数一致时才视为完整列表
        if (members != null && !members.isEmpty()
                && members.size() == blacklistMapper.selectCount(new LambdaQueryWrapper<Blacklist>().eq(Blacklist::getUserId, userId))) {
            // Members are parsed through toString so whatever numeric type the serializer returns
            // becomes a Long. Example: if isBlocked cached 2 ids but the table holds 3 rows for
            // the user, the sizes differ and the full list is read below.
            return members.stream()
                    .map(obj -> Long.valueOf(obj.toString()))
                    .collect(Collectors.toList());
        }
        
        // Redis未命中，从数据库查询
        List<Long> blockedUserIds = blacklistMapper.selectBlockedUserIds(userId);
        
        // 更新Redis缓存
        if (!blockedUserIds.isEmpty()) {
            // An empty database result writes nothing, so the next call queries the table again.
            for (Long blockedUserId : blockedUserIds) {
                redisTemplate.opsForSet().add(redisKey, blockedUserId);
            }
            redisTemplate.expire(redisKey, CACHE_EXPIRE_DAYS, TimeUnit.DAYS);
        }
        
        return blockedUserIds;
    }
    
    @Override
    public void refreshCache(Long userId) {
        if (userId == null) {
            throw new RuntimeException("用户ID不能为空");
        }
        
        // Deleting first drops ids that are no longer in the table; adding alone could not remove
        // them.
        String redisKey = getRedisKey(userId);
        // 先删除旧缓存
        redisTemplate.delete(redisKey);
        
        // 从数据库重新加载
        List<Long> blockedUserIds = blacklistMapper.selectBlockedUserIds(userId);
        // With no blocks the key stays deleted rather than holding an empty set, which Redis does
        // not store.
        if (!blockedUserIds.isEmpty()) {
            for (Long blockedUserId : blockedUserIds) {
                redisTemplate.opsForSet().add(redisKey, blockedUserId);
            }
            redisTemplate.expire(redisKey, CACHE_EXPIRE_DAYS, TimeUnit.DAYS);
        }
    }
}
