package com.cydenia.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.cydenia.entity.Wx;

/**
 * 微信支付配置 服务接口
 */
public interface WxService extends IService<Wx> {
}
