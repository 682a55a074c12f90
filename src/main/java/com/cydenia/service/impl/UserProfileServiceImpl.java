/*
 * Reads and upserts user profiles keyed by userId through UserProfileMapper. Each write first
 * looks up the row by userId. With no row it inserts the argument with profileId cleared so the
 * database assigns one; otherwise it copies the stored profileId onto the argument and updates by
 * that id. The three writes differ in which columns the update touches.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.cydenia.entity.UserProfile;
import com.cydenia.mapper.UserProfileMapper;
import com.cydenia.service.UserProfileService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.stereotype.Service;

/**
 * 用户资料服务实现类
 */
@Service
public class UserProfileServiceImpl implements UserProfileService {

    @Autowired
    private UserProfileMapper userProfileMapper;

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getUserProfile(Long userId) {
        UserProfile profile = userProfileMapper.selectByUserId(userId);
        if (profile == null) {
            // 尚未填写资料，返回空资料
            profile = new UserProfile();
            profile.setUserId(userId);
        }
        // Copying the BeanMap view into a HashMap detaches the result from the bean. Keys are
        // property names, and a missing profile yields every property null except userId.
        return new HashMap<String, Object>(BeanMap.create(profile));
    }

    @Override
    public Boolean updateUserProfile(UserProfile userProfile) {
        UserProfile existing = userProfileMapper.selectByUserId(userProfile.getUserId());
        if (existing == null) {
            // 没有资料则新建
            userProfile.setProfileId(null);
            return userProfileMapper.insert(userProfile) > 0;
        }

        // 只更新非空字段
        userProfile.setProfileId(existing.getProfileId());
        // Under MyBatis-Plus defaults updateById skips null properties, so unset fields keep their
        // stored values.
        return userProfileMapper.updateById(userProfile) > 0;
    }

    @Override
    public Boolean updateProfileField(UserProfile userProfile, String fieldName) {
        UserProfile existing = userProfileMapper.selectByUserId(userProfile.getUserId());
        if (existing == null) {
            // 没有资料则新建
            userProfile.setProfileId(null);
            // With no row, the whole argument is inserted, not just fieldName.
            return userProfileMapper.insert(userProfile) > 0;
        }

        // 只写这一列，值为null时即清空该字段
        UpdateWrapper<UserProfile> wrapper = new UpdateWrapper<>();
        // The column name comes from the property name, e.g. maritalStatus becomes marital_status,
        // and the value is read from the bean by that same property name.
        wrapper.eq("profile_id", existing.getProfileId())
               .set(StringUtils.camelToUnderline(fieldName), BeanMap.create(userProfile).get(fieldName));
        return userProfileMapper.update(null, wrapper) > 0;
    }

    @Override
    public Boolean forceUpdateUserProfile(UserProfile userProfile) {
        UserProfile existing = userProfileMapper.selectByUserId(userProfile.getUserId());
        if (existing == null) {
            // 没有资料则新建
            userProfile.setProfileId(null);
            return userProfileMapper.insert(userProfile) > 0;
        }

        userProfile.setProfileId(existing.getProfileId());
        return userProfileMapper.forceUpdateById(userProfile) > 0;
    }
}
