/*
 * Serves user posts: paged feeds and per-author lists through custom mapper queries, a single-post
 * view backed by a five-minute Redis cache and a Redis view counter, and admin moderation.
 * Moderation updates the post's status, evicts its cached detail, messages the author and each
 * reporter, and publishes an event on a Redis channel. Every Redis and notification step swallows
 * its own exceptions, so only the database calls decide the result. Each entity read here passes
 * through convertToVO before it is returned or cached.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydenia.common.PageResult;
import com.cydenia.dto.DynamicQueryDTO;
import com.cydenia.entity.DynamicReports;
import com.cydenia.entity.UserDynamics;
import com.cydenia.mapper.DynamicReportsMapper;
import com.cydenia.mapper.UserDynamicsMapper;
import com.cydenia.service.SystemMessageService;
import com.cydenia.service.UserDynamicsService;
import com.cydenia.vo.DynamicVO;
import com.cydenia.vo.UserSimpleVO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 动态Service实现类
 */
@Service
public class UserDynamicsServiceImpl implements UserDynamicsService {

    @Autowired
    private UserDynamicsMapper userDynamicsMapper;
    
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    
    /**
     * Shared, static mapper used only by convertToVO to parse the mediaUrls JSON array.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    // Redis缓存键前缀
    private static final String DYNAMIC_CACHE_KEY = "dynamic:detail:";
    /**
     * Per-post counter key, e.g. "dynamic:view:42". It is only written in this class, never read
     * back.
     */
    private static final String VIEW_COUNT_KEY = "dynamic:view:";

    // 系统消息Redis发布通道
    private static final String SYS_MSG_CHANNEL = "system.message";

    @Autowired
    private SystemMessageService systemMessageService;

    @Autowired
    private DynamicReportsMapper reportMapper;

    @Override
    public PageResult<DynamicVO> getDynamicList(DynamicQueryDTO queryDTO) {
        // 创建分页对象
        Page<UserDynamics> page = new Page<>(queryDTO.getPageNum(), queryDTO.getPageSize());
        
        // 调用自定义SQL查询
        IPage<UserDynamics> dynamicsPage = userDynamicsMapper.selectDynamicsWithUserInfo(
            page, 
            queryDTO.getCurrentUserId(),
            queryDTO.getAuditStatus() != null ? queryDTO.getAuditStatus() : 1,
            queryDTO.getVisibility() != null ? queryDTO.getVisibility() : 1
        );
        
        // 转换为VO
        List<DynamicVO> voList = dynamicsPage.getRecords().stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());

        // 返回实际查询总数
        return new PageResult<>(
            voList, 
            dynamicsPage.getTotal(),
            dynamicsPage.getCurrent(), 
            dynamicsPage.getSize()
        );
    }

    @Override
    public DynamicVO getDynamicDetail(Integer dynamicId, Integer userId) {
        // 先从Redis缓存读取
        String cacheKey = DYNAMIC_CACHE_KEY + dynamicId + ":" + userId;
        try {
            Object cached = redisTemplate.opsForValue().get(cacheKey);
            if (cached != null) {
                // The cast sits inside the try, so a cached value of another type is caught like
                // any Redis error, and the post is then read from the database.
                return (DynamicVO) cached;
            }
        } catch (Exception e) {
            // Redis错误不影响主流程
        }
        
        // 查询动态详情
        UserDynamics dynamic = userDynamicsMapper.selectDynamicDetailById(dynamicId, userId);
        if (dynamic == null) {
            // Nothing is cached for a missing post, so repeated requests for it reach the database
            // every time.
            return null;
        }
        
        DynamicVO vo = convertToVO(dynamic);
        
        // 增加浏览量
        increaseViewCount(dynamicId);
        
        // 缓存到Redis（缓存5分钟）
        try {
            redisTemplate.opsForValue().set(cacheKey, vo, 5, TimeUnit.MINUTES);
        } catch (Exception e) {
            // Redis错误不影响主流程
        }
        
        return vo;
    }

    @Override
    public PageResult<DynamicVO> getUserDynamics(DynamicQueryDTO queryDTO) {
        // Only the per-author list requires this id. getDynamicList falls back to defaults
        // instead.
        if (queryDTO.getTargetUserId() == null) {
            throw new IllegalArgumentException("目标用户ID不能为空");
        }
        
        // 创建分页对象
        Page<UserDynamics> page = new Page<>(queryDTO.getPageNum(), queryDTO.getPageSize());
        
        // 查询用户动态
        IPage<UserDynamics> dynamicsPage = userDynamicsMapper.selectDynamicsByUserId(
            page,
            queryDTO.getTargetUserId(),
            queryDTO.getCurrentUserId()
        );
        
        // 转换为VO
        List<DynamicVO> voList = dynamicsPage.getRecords().stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());

        return new PageResult<>(
            voList,
            dynamicsPage.getTotal(),
            dynamicsPage.getCurrent(),
            dynamicsPage.getSize()
        );
    }

    @Override
    public void increaseViewCount(Integer dynamicId) {
        // 使用Redis计数浏览量
        String key = VIEW_COUNT_KEY + dynamicId;
        try {
            redisTemplate.opsForValue().increment(key, 1);
            // 设置过期时间为1天
            redisTemplate.expire(key, 1, TimeUnit.DAYS);
        } catch (Exception e) {
            // Redis错误不影响主流程
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean adminModerate(Integer dynamicId, Integer action, String reason) {
        // 参数校验
        if (dynamicId == null || action == null || reason == null || reason.trim().isEmpty()) {
            throw new IllegalArgumentException("参数不合法");
        }
        // 执行数据库状态更新
        int updated = userDynamicsMapper.updateDynamicStatus(dynamicId, action, reason);
        if (updated <= 0) {
            return false;
        }
        // 清除该动态的详情缓存
        try {
            // The wildcard matches every viewer-specific detail entry for this post, e.g.
            // "dynamic:detail:42:*".
            redisTemplate.delete(redisTemplate.keys(DYNAMIC_CACHE_KEY + dynamicId + ":*"));
        } catch (Exception e) {
            // Redis错误不影响主流程
        }

        // 查询被操作的动态，拿到作者ID和标题
        UserDynamics dyn = userDynamicsMapper.selectById(dynamicId);
        // If the row cannot be read back, authorId is null and the title is empty, and the
        // messages are still sent.
        Integer authorId = dyn != null ? dyn.getUserId() : null;
        String titleFull = dyn != null ? (dyn.getContent() == null ? "" : dyn.getContent()) : "";
        // Content of 25 characters becomes its first 20 plus "...", 23 characters in all. Content
        // of 20 or fewer is kept whole.
        String dynamicTitle = titleFull.length() > 20 ? (titleFull.substring(0, 20) + "...") : titleFull;

        // 向动态作者发送系统消息
        try {
            String type = action == 2 ? "ban" : (action == 3 ? "delete" : "unban");
            systemMessageService.sendDynamicModerationMessage(authorId, dynamicId, dynamicTitle, type, reason);
        } catch (Exception e) {
            // ignore: 发送消息失败不影响主流程
        }

        // 解封/封禁/删除时，通知该动态的举报人处理结果
        try {
            // Reporters are notified only for actions 1, 2 and 3, while other values still send
            // the author an "unban" message.
            if (action == 1 || action == 2 || action == 3) {
                List<DynamicReports> reports = reportMapper.selectList(new QueryWrapper<DynamicReports>().eq("dynamic_id", dynamicId));
                if (reports != null) {
                    String resultText = action == 2 ? "已封禁" : (action == 3 ? "已删除" : "已解除封禁");
                    // One message is sent per report row, so a user who reported the same post
                    // twice gets two. Rows without a reporter id are skipped.
                    for (DynamicReports r : reports) {
                        if (r.getReporterId() == null) continue;
                        String resTitle = "系统通知 - 举报处理结果";
                        String resContent = String.format("您举报的动态《%s》已被处理（%s），感谢您对社区规范的维护。", dynamicTitle, resultText);
                        systemMessageService.sendMessage(r.getReporterId(), dynamicId, resTitle, resContent, "report_result");
                    }
                }
            }
        } catch (Exception e) {
            // ignore: 通知举报人失败不影响主流程
        }

        // 通过Redis发布系统消息
        try {
            Map<String, Object> payload = new HashMap<>();
            String type = action == 2 ? "ban" : (action == 3 ? "delete" : "unban");
            payload.put("type", type); // ban/delete/unban
            payload.put("dynamicId", dynamicId);
            payload.put("reason", reason);
            payload.put("time", LocalDateTime.now().toString());
            payload.put("authorId", authorId);
            // The payload map is published through the template's configured serializer. The type
            // label is worked out again here in the same way as for the author message.
            redisTemplate.convertAndSend(SYS_MSG_CHANNEL, payload);
        } catch (Exception e) {
            // ignore
        }

        return true;
    }

    /**
     * 将实体转换为VO
     */
    private DynamicVO convertToVO(UserDynamics dynamic) {
        DynamicVO vo = new DynamicVO();
        // Properties with matching names are copied first. mediaUrls is then always set explicitly
        // below, and the user summary is set when the author is present.
        BeanUtils.copyProperties(dynamic, vo);
        
        // 处理媒体URL列表（JSON字符串转List）
        if (dynamic.getMediaUrls() != null && !dynamic.getMediaUrls().isEmpty()) {
            try {
                // Invalid JSON gives an empty list, as do null and empty strings, so every VO
                // built here has a non-null mediaUrls list.
                List<String> urls = objectMapper.readValue(dynamic.getMediaUrls(), new TypeReference<List<String>>() {});
                vo.setMediaUrls(urls);
            } catch (Exception e) {
                // 如果解析失败，返回空列表
                vo.setMediaUrls(new ArrayList<>());
            }
        } else {
            vo.setMediaUrls(new ArrayList<>());
        }
        
        // 处理用户简化信息
        if (dynamic.getUser() != null) {
            // Only id, nickname, avatar and gender are copied from the joined author. When the
            // entity has no user, this method leaves the VO's user untouched.
            UserSimpleVO userVO = new UserSimpleVO();
            userVO.setUserId(dynamic.getUser().getUserId());
            userVO.setNickname(dynamic.getUser().getNickname());
            userVO.setAvatarUrl(dynamic.getUser().getAvatarUrl());
            userVO.setGender(dynamic.getUser().getGender());
            vo.setUser(userVO);
        }
        
        return vo;
    }
}
