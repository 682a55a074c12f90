/*
 * Serves matchmaker lists and details from Redis first and falls back to mapper queries, then
 * caches the results (lists for 30 minutes, details for 1 hour). Every Redis read, write and
 * delete is wrapped so that a Redis failure only logs and the database path still answers.
 * Database results pass through processMatchmakerVO, which fills in age, display names, the full
 * address and an avatar URL; cached results skip it because they were stored after processing. The
 * formal-list method builds a fixed query and delegates to the paged query, adding its own cache
 * entry on top. clearMatchmakerCache drops one detail key and every key under the list and formal
 * prefixes.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.cydenia.constant.RedisKeyConstants;
import com.cydenia.dto.MatchmakerQueryDTO;
import com.cydenia.entity.Matchmaker;
import com.cydenia.mapper.MatchmakerMapper;
import com.cydenia.service.MatchmakerService;
import com.cydenia.util.MinioUtil;
import com.cydenia.vo.MatchmakerVO;

import java.time.LocalDate;
import java.time.Period;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 红娘服务实现类
 */
@Service
public class MatchmakerServiceImpl extends ServiceImpl<MatchmakerMapper, Matchmaker> implements MatchmakerService {
    
    @Autowired
    private MatchmakerMapper matchmakerMapper;
    
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    
    @Autowired
    private MinioUtil minioUtil;
    
    /**
     * The key covers every query field, including sort field, sort direction and keyword, so
     * different sorts and searches never share an entry; a null field becomes "null" in the
     * concatenated key.
     */
    @Override
    public Page<MatchmakerVO> getMatchmakerPage(MatchmakerQueryDTO queryDTO) {
        // 构建缓存key
        String cacheKey = RedisKeyConstants.buildMatchmakerListKey(
            queryDTO.getMatchmakerType(), queryDTO.getLevel(), 
            queryDTO.getProvinceId(), queryDTO.getCityId(),
            queryDTO.getPageNum(), queryDTO.getPageSize())
            + ":" + queryDTO.getOrderBy() + ":" + queryDTO.getOrderType() + ":" + queryDTO.getKeyword();
        
        // 尝试从缓存获取（如果Redis不可用，继续查询数据库）
        try {
            // If a value of another type sits under this key, the unchecked cast fails inside the
            // try, and the catch treats it as a Redis failure, so the database is queried.
            Page<MatchmakerVO> cachedPage = (Page<MatchmakerVO>) redisTemplate.opsForValue().get(cacheKey);
            if (cachedPage != null) {
                System.out.println("✅ 从Redis缓存获取红娘列表: " + cacheKey);
                // 对缓存的数据进行过滤，确保只返回指定类型的红娘
                Page<MatchmakerVO> newPage = new Page<>(cachedPage.getCurrent(), cachedPage.getSize(), cachedPage.getTotal());
                cachedPage.getRecords().forEach(record -> {
                    // A null requested type keeps every record; with a type given, Objects.equals
                    // drops records whose type is null or different.
                    if (queryDTO.getMatchmakerType() == null
                            || Objects.equals(record.getMatchmakerType(), queryDTO.getMatchmakerType())) {
                        newPage.getRecords().add(record);
                    }
                });
                return newPage;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Redis读取失败，将直接查询数据库: " + e.getMessage());
        }
        
        // 缓存未命中或Redis不可用，查询数据库
        System.out.println("❌ 缓存未命中或Redis异常，从数据库查询: " + cacheKey);
        // The mapper fills this page's records and total, and the same object is returned and
        // cached.
        Page<MatchmakerVO> page = new Page<>(queryDTO.getPageNum(), queryDTO.getPageSize());
        
        // 执行查询
        Page<MatchmakerVO> result = matchmakerMapper.selectMatchmakerPage(
            page,
            queryDTO.getMatchmakerType(),
            queryDTO.getLevel(),
            queryDTO.getProvinceId(),
            queryDTO.getCityId(),
            queryDTO.getKeyword(),
            queryDTO.getOrderBy(),
            queryDTO.getOrderType()
        );
        
        // 处理结果，计算年龄等信息
        result.getRecords().forEach(this::processMatchmakerVO);
        
        // 存入缓存（30分钟）- 如果Redis不可用，不影响正常查询结果
        try {
            // 1800 seconds is 30 minutes; the cached page already holds processed records with
            // resolved avatar URLs.
            redisTemplate.opsForValue().set(cacheKey, result, 1800, TimeUnit.SECONDS);
            System.out.println("💾 红娘列表已缓存到Redis: " + cacheKey);
        } catch (Exception e) {
            System.err.println("⚠️ Redis写入失败，但不影响查询结果: " + e.getMessage());
        }
        
        return result;
    }
    
    @Override
    public MatchmakerVO getMatchmakerDetail(Integer matchmakerId) {
        // 构建缓存key
        String cacheKey = RedisKeyConstants.buildMatchmakerDetailKey(matchmakerId);
        
        // 尝试从缓存获取（如果Redis不可用，继续查询数据库）
        try {
            // Details are cached separately from lists under their own key, for 3600 seconds.
            MatchmakerVO cachedVO = (MatchmakerVO) redisTemplate.opsForValue().get(cacheKey);
            if (cachedVO != null) {
                System.out.println("✅ 从Redis缓存获取红娘详情: " + cacheKey);
                return cachedVO;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Redis读取失败，将直接查询数据库: " + e.getMessage());
        }
        
        // 缓存未命中或Redis不可用，查询数据库
        System.out.println("❌ 缓存未命中或Redis异常，从数据库查询: " + cacheKey);
        MatchmakerVO matchmakerVO = matchmakerMapper.selectMatchmakerDetail(matchmakerId);
        
        // A null result is not cached, so every lookup of a nonexistent ID reaches the database.
        if (matchmakerVO != null) {
            // 处理结果
            processMatchmakerVO(matchmakerVO);
            
            // 存入缓存（1小时）- 如果Redis不可用，不影响正常查询结果
            try {
                redisTemplate.opsForValue().set(cacheKey, matchmakerVO, 3600, TimeUnit.SECONDS);
                System.out.println("💾 红娘详情已缓存到Redis: " + cacheKey);
            } catch (Exception e) {
                System.err.println("⚠️ Redis写入失败，但不影响查询结果: " + e.getMessage());
            }
        }
        
        return matchmakerVO;
    }
    
    @Override
    public Page<MatchmakerVO> getFormalMatchmakers(Integer pageNum, Integer pageSize) {
        // 构建缓存key
        String cacheKey = RedisKeyConstants.buildFormalListKey(pageNum, pageSize);
        
        // 尝试从缓存获取（如果Redis不可用，继续查询数据库）
        try {
            // The formal list has its own key, separate from the list key that getMatchmakerPage
            // uses.
            Page<MatchmakerVO> cachedPage = (Page<MatchmakerVO>) redisTemplate.opsForValue().get(cacheKey);
            if (cachedPage != null) {
                System.out.println("✅ 从Redis缓存获取全职红娘列表: " + cacheKey);
                return cachedPage;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Redis读取失败，将直接查询数据库: " + e.getMessage());
        }
        
        // 缓存未命中或Redis不可用，查询数据库
        System.out.println("❌ 缓存未命中或Redis异常，从数据库查询: " + cacheKey);
        // 设置查询条件：全职红娘，按成功情侣数降序
        MatchmakerQueryDTO queryDTO = new MatchmakerQueryDTO();
        // Type 2 is what processMatchmakerVO labels as full-time, since every type other than 1
        // gets that name.
        queryDTO.setMatchmakerType(2); // 全职红娘
        queryDTO.setPageNum(pageNum);
        queryDTO.setPageSize(pageSize);
        queryDTO.setOrderBy("success_couples");
        queryDTO.setOrderType("desc");
        
        // getMatchmakerPage also caches this page under its own list key, so the same data is
        // stored twice; clearMatchmakerCache removes both prefixes.
        Page<MatchmakerVO> result = getMatchmakerPage(queryDTO);
        
        // 存入缓存（30分钟）- 如果Redis不可用，不影响正常查询结果
        try {
            redisTemplate.opsForValue().set(cacheKey, result, 1800, TimeUnit.SECONDS);
            System.out.println("💾 全职红娘列表已缓存到Redis: " + cacheKey);
        } catch (Exception e) {
            System.err.println("⚠️ Redis写入失败，但不影响查询结果: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 处理红娘VO数据
     */
    private void processMatchmakerVO(MatchmakerVO vo) {
        // 计算年龄
        if (vo.getBirthDate() != null) {
            LocalDate now = LocalDate.now();
            // Period.between counts only completed years, so someone one day short of their 30th
            // birthday gets 29.
            int age = Period.between(vo.getBirthDate(), now).getYears();
            vo.setAge(age);
        }
        
        // 设置性别名称
        if (vo.getGender() != null) {
            // Every gender value other than 1, including 0, gets the female label.
            vo.setGenderName(vo.getGender() == 1 ? "男" : "女");
        }
        
        // 设置红娘类型名称
        if (vo.getMatchmakerType() != null) {
            // Every type other than 1 gets the full-time label.
            vo.setTypeName(vo.getMatchmakerType() == 1 ? "兼职红娘" : "全职红娘");
        }
        
        // 设置等级名称
        if (vo.getLevel() != null) {
            switch (vo.getLevel()) {
                case 1:
                    vo.setLevelName("青铜红娘");
                    break;
                case 2:
                    vo.setLevelName("白银红娘");
                    break;
                case 3:
                    vo.setLevelName("黄金红娘");
                    break;
                case 4:
                    vo.setLevelName("铂金红娘");
                    break;
                case 5:
                    vo.setLevelName("钻石红娘");
                    break;
                // Levels outside 1 to 5 get the same name as level 1.
                default:
                    vo.setLevelName("青铜红娘");
                    break;
            }
        }
        
        // 构建完整地址
        StringBuilder fullAddress = new StringBuilder();
        if (vo.getProvinceName() != null) {
            fullAddress.append(vo.getProvinceName());
        }
        if (vo.getCityName() != null) {
            fullAddress.append(vo.getCityName());
        }
        if (vo.getAreaName() != null) {
            fullAddress.append(vo.getAreaName());
        }
        if (vo.getAddressDetail() != null) {
            fullAddress.append(vo.getAddressDetail());
        }
        // The parts are joined without separators; if all four are null, the address is an empty
        // string, not null.
        vo.setFullAddress(fullAddress.toString());
        
        // 处理头像URL - 直接从MinIO获取
        if (vo.getAvatarUrl() != null && !vo.getAvatarUrl().isEmpty()) {
            // 如果已经是完整URL，保持不变
            if (!vo.getAvatarUrl().startsWith("http")) {
                // A value not starting with "http" is treated as a stored object reference and
                // turned into a URL together with the matchmaker ID.
                String minioUrl = minioUtil.getMatchmakerAvatarUrl(
                    vo.getMatchmakerId(), vo.getAvatarUrl());
                vo.setAvatarUrl(minioUrl);
            }
        } else {
            // 如果没有头像URL，按红娘ID从MinIO获取头像
            String minioUrl = minioUtil.getMatchmakerAvatarUrlById(vo.getMatchmakerId());
            vo.setAvatarUrl(minioUrl);
        }
    }
    
    @Override
    public void clearMatchmakerCache(Integer matchmakerId) {
        // The whole clear sits inside one try, so a Redis failure never propagates to the update
        // that called it.
        try {
            // 清除特定红娘的详情缓存
            if (matchmakerId != null) {
                String detailKey = RedisKeyConstants.buildMatchmakerDetailKey(matchmakerId);
                redisTemplate.delete(detailKey);
                System.out.println("🗑️ 已清除红娘详情缓存: matchmakerId=" + matchmakerId);
            }
            
            // 清除所有红娘列表缓存
            Set<String> listKeys = redisTemplate.keys("matchmaker:list:*");
            if (listKeys != null && !listKeys.isEmpty()) {
                redisTemplate.delete(listKeys);
                System.out.println("🗑️ 已清除红娘列表缓存: " + listKeys.size() + " 个");
            }
            
            // 清除所有全职红娘列表缓存
            Set<String> formalKeys = redisTemplate.keys("matchmaker:formal:*");
            if (formalKeys != null && !formalKeys.isEmpty()) {
                redisTemplate.delete(formalKeys);
                System.out.println("🗑️ 已清除全职红娘列表缓存: " + formalKeys.size() + " 个");
            }
            
            System.out.println("✅ 缓存清除完成");
        } catch (Exception e) {
            System.err.println("⚠️ 清除Redis缓存失败，但不影响数据更新: " + e.getMessage());
        }
    }
}
