package com.cydenia.service;

import com.cydenia.dto.ReportCreateDTO;

/**
 * 动态举报服务接口
 */
public interface ReportService {

    /**
     * 提交举报
     * @param dto 举报信息
     * @return 是否成功
     */
    boolean submitReport(ReportCreateDTO dto);
}
