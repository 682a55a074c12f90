package com.cydenia.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.cydenia.mapper.UsersMapper;
import com.cydenia.pojo.Users;
import com.cydenia.service.UsersService;

import org.springframework.stereotype.Service;

/**
 * 用户表 服务实现类
 */
@Service
public class UsersServiceImpl extends ServiceImpl<UsersMapper, Users> implements UsersService {
}
