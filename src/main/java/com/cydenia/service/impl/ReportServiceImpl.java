/*
 * Turns a report submission into a stored record. It rejects a missing or non-positive dynamic id,
 * and it replaces a missing or non-positive reporter id with 1. It then copies the remaining
 * fields, joins screenshot paths with commas, sets status 0 and the current time, and inserts the
 * row.
 */
package com.cydenia.service.impl;

import com.cydenia.dto.ReportCreateDTO;
import com.cydenia.entity.DynamicReports;
import com.cydenia.mapper.DynamicReportsMapper;
import com.cydenia.service.ReportService;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ReportServiceImpl implements ReportService {

    private final DynamicReportsMapper reportsMapper;

    @Override
    public boolean submitReport(ReportCreateDTO dto) {
        // 1. 基础校验
        if (dto.getDynamicId() == null || dto.getDynamicId() <= 0) {
            throw new IllegalArgumentException("dynamicId 不能为空");
        }

        // 2. 举报人ID缺失或无效时使用默认值
        if (dto.getReporterId() == null || dto.getReporterId() <= 0) {
            // The default is written back into the caller's DTO as well as used for the record.
            dto.setReporterId(1); // 默认为1
        }

        // 3. 构建实体
        DynamicReports report = new DynamicReports();
        report.setDynamicId(dto.getDynamicId());
        report.setReporterId(dto.getReporterId());
        report.setReportType(dto.getReportType());
        report.setDescription(dto.getDescription());
        report.setContact(dto.getContact());

        // 截图列表转逗号分隔字符串
        List<String> screenshots = dto.getScreenshots();
        if (screenshots != null && !screenshots.isEmpty()) {
            // A list of a.png and b.png is stored as "a.png,b.png"; a null or empty list leaves
            // the screenshots field unset.
            report.setScreenshots(String.join(",", screenshots));
        }

        // 默认状态
        report.setStatus(0);
        report.setCreatedAt(LocalDateTime.now());

        // 4. 数据库插入
        int rows = reportsMapper.insert(report);
        // True when the insert affected at least one row.
        return rows > 0;
    }
}
