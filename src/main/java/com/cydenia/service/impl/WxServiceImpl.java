package com.cydenia.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.cydenia.entity.Wx;
import com.cydenia.mapper.WxMapper;
import com.cydenia.service.WxService;

import org.springframework.stereotype.Service;

/**
 * 微信支付配置 服务实现类
 */
@Service
public class WxServiceImpl extends ServiceImpl<WxMapper, Wx> implements WxService {
}
