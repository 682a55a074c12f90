package com.cydenia.service;

import com.cydenia.entity.SuccessCase;
import com.cydenia.vo.CaseTimelineVO;
import com.cydenia.vo.SuccessCaseVO;

import java.util.List;
import java.util.Map;

/**
 * 成功案例服务接口
 */
public interface SuccessCaseService {

    /**
     * 获取案例列表
     * @return 案例列表
     */
    List<SuccessCaseVO> getCaseList();

    /**
     * 根据案例编号获取案例详情
     * @param caseNo 案例编号
     * @return 案例详情
     */
    SuccessCaseVO getCaseDetail(String caseNo);

    /**
     * 获取案例时间线
     * @param caseNo 案例编号
     * @return 时间线列表
     */
    List<CaseTimelineVO> getTimeline(String caseNo);

    /**
     * 管理端分页查询案例
     * @param page 页码
     * @param pageSize 每页数量
     * @return 分页数据
     */
    Map<String, Object> getAdminCaseList(Integer page, Integer pageSize);

    /**
     * 管理端根据ID查询案例
     * @param caseId 案例ID
     * @return 案例
     */
    SuccessCase getAdminCaseById(Integer caseId);

    /**
     * 新增案例
     * @param successCase 案例信息
     * @return 新增后的案例
     */
    SuccessCase createCase(SuccessCase successCase);

    /**
     * 更新案例
     * @param caseId 案例ID
     * @param successCase 案例信息
     * @return 是否成功
     */
    boolean updateCase(Integer caseId, SuccessCase successCase);

    /**
     * 删除案例
     * @param caseId 案例ID
     * @return 是否成功
     */
    boolean deleteCase(Integer caseId);
}
