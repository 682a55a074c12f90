/*
 * Serves success cases on two URL families. /api/success-case offers public detail, list and
 * timeline lookups keyed by caseNo that return SuccessCaseVO. /api/case offers admin paging,
 * fetch, create, update and delete keyed by an integer caseId on the SuccessCase entity. Each
 * handler forwards to SuccessCaseService, turns a null or false result into Result.error with a
 * fixed message, and turns any exception into Result.error carrying the exception message.
 */
package com.cydenia.controller;

import com.cydenia.common.Result;
import com.cydenia.entity.SuccessCase;
import com.cydenia.service.SuccessCaseService;
import com.cydenia.vo.SuccessCaseVO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 成功案例控制器（前台与管理后台）
 */
@RestController
public class SuccessCaseController {
    
    /**
     * The only collaborator; every handler below delegates its work to it.
     */
    @Autowired
    private SuccessCaseService successCaseService;
    
    /**
     * 获取成功案例详情
     * GET /api/success-case/detail/{caseNo}
     */
    @GetMapping("/api/success-case/detail/{caseNo}")
    public Result<SuccessCaseVO> getCaseDetail(@PathVariable String caseNo) {
        try {
            SuccessCaseVO caseDetail = successCaseService.getCaseDetail(caseNo);
            
            // A null VO becomes an error Result with a fixed message, while exceptions take the
            // catch branch with a different prefix, so callers can tell the two cases apart.
            if (caseDetail == null) {
                return Result.error("案例不存在或已下架");
            }
            
            return Result.success(caseDetail);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取案例详情失败：" + e.getMessage());
        }
    }
    
    /**
     * 获取案例列表
     * GET /api/success-case/list
     */
    @GetMapping("/api/success-case/list")
    public Result<List<SuccessCaseVO>> getCaseList() {
        try {
            List<SuccessCaseVO> caseList = successCaseService.getCaseList();
            return Result.success(caseList);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取案例列表失败：" + e.getMessage());
        }
    }

    /**
     * 获取案例时间线
     */
    @GetMapping("/api/success-case/timeline/{caseNo}")
    public Result<?> getTimeline(@PathVariable String caseNo) {
        try {
            // Result<?> passes through whatever getTimeline returns, so the response shape is set
            // entirely by the service.
            return Result.success(successCaseService.getTimeline(caseNo));
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取时间线失败：" + e.getMessage());
        }
    }

    // ========== 后台CRUD接口 ==========

    /**
     * 管理后台：获取案例列表（分页）
     * GET /api/case/list
     */
    @GetMapping("/api/case/list")
    public Result<Map<String, Object>> getAdminCaseList(
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer pageSize
    ) {
        try {
            // page and pageSize default to 1 and 10 and are forwarded unchecked; the keys of the
            // returned map are defined by the service.
            Map<String, Object> result = successCaseService.getAdminCaseList(page, pageSize);
            return Result.success(result);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取案例列表失败：" + e.getMessage());
        }
    }

    /**
     * 根据ID查询案例详情
     * GET /api/case/detail/{caseId}
     */
    @GetMapping("/api/case/detail/{caseId}")
    public Result<SuccessCase> getAdminCaseDetail(@PathVariable Integer caseId) {
        try {
            SuccessCase successCase = successCaseService.getAdminCaseById(caseId);
            // Unlike the public detail lookup, this one looks up by numeric id and returns the
            // entity itself rather than a VO.
            if (successCase == null) {
                return Result.error("案例不存在");
            }
            return Result.success(successCase);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取案例详情失败：" + e.getMessage());
        }
    }

    /**
     * 添加成功案例
     * POST /api/case/create
     */
    @PostMapping("/api/case/create")
    public Result<SuccessCase> createCase(@RequestBody SuccessCase successCase) {
        try {
            // The client receives the object the service returns, not the request body it sent.
            SuccessCase created = successCaseService.createCase(successCase);
            return Result.success(created);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("创建案例失败：" + e.getMessage());
        }
    }

    /**
     * 编辑成功案例
     * PUT /api/case/update/{caseId}
     */
    @PutMapping("/api/case/update/{caseId}")
    public Result<String> updateCase(@PathVariable Integer caseId, @RequestBody SuccessCase successCase) {
        try {
            // The path id and the request body are passed separately; how any id inside the body
            // is treated is left to the service.
            boolean success = successCaseService.updateCase(caseId, successCase);
            // A false result gives only a generic failure message; a detailed reason appears only
            // when an exception is thrown.
            if (success) {
                return Result.success("更新成功");
            } else {
                return Result.error("更新失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("更新案例失败：" + e.getMessage());
        }
    }

    /**
     * 删除成功案例
     * DELETE /api/case/delete/{caseId}
     */
    @DeleteMapping("/api/case/delete/{caseId}")
    public Result<String> deleteCase(@PathVariable Integer caseId) {
        try {
            boolean success = successCaseService.deleteCase(caseId);
            // As with update, false gives a fixed message, while exceptions carry their own text.
            if (success) {
                return Result.success("删除成功");
            } else {
                return Result.error("删除失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("删除案例失败：" + e.getMessage());
        }
    }

}
