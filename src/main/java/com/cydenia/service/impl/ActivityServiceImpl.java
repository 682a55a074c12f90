/*
 * Serves activity lists and details and registers users for activities. Both list methods build
 * MyBatis-Plus query wrappers that keep only rows with is_deleted = 0, sort by start_time
 * descending, and optionally append a LIMIT clause. Registration runs in one transaction. It
 * validates the activity, rejects a duplicate active registration, increments actual_participants
 * with a conditional UPDATE, and then inserts the registration row. Any thrown RuntimeException
 * rolls back the increment.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.cydenia.entity.Activity;
import com.cydenia.entity.ActivityRegistration;
import com.cydenia.mapper.ActivityMapper;
import com.cydenia.mapper.ActivityRegistrationMapper;
import com.cydenia.service.ActivityService;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 活动服务实现类
 */
@Service
public class ActivityServiceImpl implements ActivityService {

    @Autowired
    private ActivityMapper activityMapper;

    @Autowired
    private ActivityRegistrationMapper activityRegistrationMapper;

    @Override
    public List<Activity> getActivityList(Integer type, Integer status, Integer limit) {
        // Filters are ANDed. A null type or status drops that filter, so calling with all nulls
        // returns every non-deleted activity, latest start first.
        QueryWrapper<Activity> queryWrapper = new QueryWrapper<>();
        
        // 添加查询条件
        queryWrapper.eq("is_deleted", 0); // 只查询未删除的活动
        
        if (type != null) {
            queryWrapper.eq("type", type);
        }
        
        if (status != null) {
            queryWrapper.eq("status", status);
        }
        
        // 按开始时间降序排列
        queryWrapper.orderByDesc("start_time");
        
        // 限制返回数量
        if (limit != null && limit > 0) {
            // last() appends raw SQL at the end of the statement. A null or non-positive limit
            // leaves the result unbounded.
            queryWrapper.last("LIMIT " + limit);
        }
        
        return activityMapper.selectList(queryWrapper);
    }

    @Override
    public Activity getActivityDetail(Integer id) {
        // Looks up by primary key only and returns null when no row has this id.
        return activityMapper.selectById(id);
    }

    @Override
    public List<Activity> getHotActivities(Integer limit) {
        QueryWrapper<Activity> queryWrapper = new QueryWrapper<>();
        
        // 添加查询条件
        queryWrapper.eq("is_deleted", 0); // 只查询未删除的活动
        queryWrapper.eq("is_hot", 1); // 查询热门活动
        // in() yields status IN (1, 2), so activities with any other status, including null, are
        // left out.
        queryWrapper.in("status", 1, 2); // 只查询状态为1、2的活动
        
        // 按开始时间降序排列
        queryWrapper.orderByDesc("start_time");
        
        // 限制返回数量
        if (limit != null && limit > 0) {
            queryWrapper.last("LIMIT " + limit);
        }
        
        return activityMapper.selectList(queryWrapper);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean registerActivity(Integer activityId, Integer userId) {
        // 1. 查询活动是否存在
        Activity activity = activityMapper.selectById(activityId);
        // Each check throws, which also rolls back the transaction. A null is_deleted or status
        // passes these checks.
        if (activity == null) {
            throw new RuntimeException("活动不存在");
        }
        
        // 2. 检查活动是否已删除
        if (activity.getIsDeleted() != null && activity.getIsDeleted() == 1) {
            throw new RuntimeException("活动已不存在");
        }
        
        // 3. 检查活动状态（已结束的活动不能报名）
        if (activity.getStatus() != null && activity.getStatus() == 3) {
            throw new RuntimeException("活动已结束，无法报名");
        }
        
        // 4. 检查报名截止时间
        if (activity.getRegistrationEndTime() != null && 
            LocalDateTime.now().isAfter(activity.getRegistrationEndTime())) {
            // Registration stays open up to and including the exact end time, because isAfter is
            // false on equality. A null end time means there is no deadline.
            throw new RuntimeException("报名时间已截止");
        }
        
        // 5. 检查用户是否已报名
        QueryWrapper<ActivityRegistration> registrationQuery = new QueryWrapper<>();
        registrationQuery.eq("activity_id", activityId)
                        .eq("user_id", userId)
                        .eq("status", 1); // 只检查有效的报名记录
        // Only rows with status 1 count. A user whose earlier registration has another status may
        // register again.
        Long existingCount = activityRegistrationMapper.selectCount(registrationQuery);
        
        if (existingCount != null && existingCount > 0) {
            throw new RuntimeException("您已报名该活动，请勿重复报名");
        }
        
        // 6. 检查活动人数是否已满
        // 处理参与人数可能为null的情况
        Integer currentParticipants = activity.getActualParticipants() != null ? 
            activity.getActualParticipants() : 0;
        // Example: with a maximum of 50 and 50 current participants, the check below throws. A
        // null maximum skips it.
        Integer maxParticipants = activity.getMaxParticipants();
        
        // 如果maxParticipants为null，表示未限制人数
        if (maxParticipants != null && currentParticipants >= maxParticipants) {
            throw new RuntimeException("当前活动报名人数已达上限，感谢您的关注，敬请期待后续活动～");
        }
        
        // 7. 使用乐观锁更新参与人数（防止并发问题）
        UpdateWrapper<Activity> updateWrapper = new UpdateWrapper<>();
        updateWrapper.eq("id", activityId);
        // The UPDATE matches only if actual_participants still equals the value read above. If a
        // concurrent registration incremented it first, this update affects zero rows instead of
        // going past the limit.
        updateWrapper.eq("actual_participants", currentParticipants);
        
        // 如果有人数限制，添加额外的检查条件
        if (maxParticipants != null) {
            updateWrapper.lt("actual_participants", maxParticipants);
        }
        
        // setSql makes the database do the increment itself, under the id, equality and
        // below-limit conditions set above.
        updateWrapper.setSql("actual_participants = actual_participants + 1");
        
        int updateCount = activityMapper.update(null, updateWrapper);
        
        // Zero rows means the row changed after it was read. The row is re-read only to choose the
        // message: "full" if it is now at or above the limit, otherwise a generic retry error.
        if (updateCount == 0) {
            // 更新失败，可能是人数已满或数据已变更
            // 重新查询最新的活动信息
            Activity latestActivity = activityMapper.selectById(activityId);
            Integer latestParticipants = latestActivity.getActualParticipants() != null ? 
                latestActivity.getActualParticipants() : 0;
            
            // 如果设置了最大人数，检查是否已满
            if (maxParticipants != null && latestParticipants >= maxParticipants) {
                throw new RuntimeException("当前活动报名人数已达上限，感谢您的关注，敬请期待后续活动～");
            } else {
                throw new RuntimeException("报名失败，请重试");
            }
        }
        
        // 8. 创建报名记录
        ActivityRegistration registration = new ActivityRegistration();
        registration.setActivityId(activityId);
        registration.setUserId(userId);
        registration.setRegistrationTime(LocalDateTime.now());
        registration.setStatus(1); // 报名成功
        
        // The insert follows the increment inside the same transaction, so a failure here throws
        // and the increment is rolled back.
        int insertResult = activityRegistrationMapper.insert(registration);
        
        if (insertResult <= 0) {
            // 插入失败，抛出异常触发事务回滚
            throw new RuntimeException("报名记录创建失败");
        }
        
        // 9. 返回成功
        return true;
    }
}
