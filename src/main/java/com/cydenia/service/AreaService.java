package com.cydenia.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.cydenia.pojo.Area;

/**
 * 区域服务接口
 */
public interface AreaService extends IService<Area> {
}
