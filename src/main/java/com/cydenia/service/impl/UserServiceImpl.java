/*
 * Reads and writes the avatar_url column of the users table through UsersMapper, keyed by user id.
 * The update touches only that column, and the read returns null when no row has the id.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.cydenia.mapper.UsersMapper;
import com.cydenia.pojo.Users;
import com.cydenia.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用户头像服务实现类（users 表 avatar_url 字段）
 */
@Service
public class UserServiceImpl implements UserService {

    @Autowired
    private UsersMapper usersMapper;

    @Override
    public boolean updateAvatarUrl(Long userId, String avatarUrl) {
        LambdaUpdateWrapper<Users> wrapper = new LambdaUpdateWrapper<>();
        wrapper.eq(Users::getUserId, userId)
               .set(Users::getAvatarUrl, avatarUrl);
        // A null entity makes the SET clause come only from the wrapper. The method answers true
        // when the update reports at least one row.
        return usersMapper.update(null, wrapper) > 0;
    }

    @Override
    public String getAvatarUrl(Long userId) {
        Users user = usersMapper.selectById(userId);
        return user != null ? user.getAvatarUrl() : null;
    }
}
