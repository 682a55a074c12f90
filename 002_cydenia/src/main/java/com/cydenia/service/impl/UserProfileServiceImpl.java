package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.cydenia.entity.UserProfile;
import com.cydenia.mapper.UserProfileMapper;
import com.cydenia.service.UserProfileService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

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

        userProfile.setProfileId(existing.getProfileId());
        UpdateWrapper<UserProfile> wrapper = new UpdateWrapper<>();
        wrapper.eq("profile_id", existing.getProfileId());
        // 单字段更新传空值表示清空该字段（实体中的null字段默认不更新，需显式置空）
        String clearColumn = getColumnToClear();
        if (clearColumn != null) {
            wrapper.set(clearColumn, null);
        }
        return userProfileMapper.update(userProfile, wrapper) > 0;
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

    /**
     * 单字段更新接口（fieldName/fieldValue 参数）的值为空时，返回要清空的列名
     */
    private String getColumnToClear() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
        String fieldName = request.getParameter("fieldName");
        String fieldValue = request.getParameter("fieldValue");
        if (fieldName == null || fieldValue == null || !fieldValue.isEmpty()) {
            return null;
        }
        for (TableFieldInfo fieldInfo : TableInfoHelper.getTableInfo(UserProfile.class).getFieldList()) {
            if (fieldInfo.getProperty().equals(fieldName)) {
                return fieldInfo.getColumn();
            }
        }
        return null;
    }
}
