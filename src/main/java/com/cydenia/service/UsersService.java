package com.cydenia.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.cydenia.pojo.Users;

/**
 * 用户表 服务接口
 */
public interface UsersService extends IService<Users> {
}
