/*
 * Provides admin endpoints for VIP packages: paged search, the list of active packages, detail by
 * id, create, update, single and batch delete, and status change. Each handler logs the request,
 * delegates to VipPackageService and wraps the outcome in a Result. A false return or a caught
 * exception becomes an error message. Cross-origin requests from any origin are accepted.
 */
package com.cydenia.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.common.Result;
import com.cydenia.entity.VipPackage;
import com.cydenia.service.VipPackageService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * VIP套餐管理Controller
 */
@RestController
@RequestMapping("/admin/vip")
@CrossOrigin(origins = "*")
public class VipPackageController {

    /**
     * Failures are logged with the exception object, so the stack trace is kept in the log while
     * the caller only sees a short message.
     */
    private static final Logger log = LoggerFactory.getLogger(VipPackageController.class);

    /**
     * Injected through the constructor, which lets the field be final.
     */
    private final VipPackageService vipPackageService;

    public VipPackageController(VipPackageService vipPackageService) {
        this.vipPackageService = vipPackageService;
    }

    /**
     * 分页查询VIP套餐列表
     */
    @GetMapping("/package/list")
    public Result<Page<VipPackage>> list(@RequestParam(defaultValue = "1") Integer page,
                                         @RequestParam(defaultValue = "10") Integer size,
                                         @RequestParam(required = false) String keyword,
                                         @RequestParam(required = false) Integer status) {
        log.info("查询VIP套餐列表: page={}, size={}, keyword={}, status={}", page, size, keyword, status);

        try {
            // Page and size default to 1 and 10. Keyword and status are passed as null when
            // omitted, so any filtering on them is left to the service.
            Page<VipPackage> result = vipPackageService.getPackageList(page, size, keyword, status);
            return Result.success(result);
        } catch (Exception e) {
            log.error("查询VIP套餐列表失败", e);
            return Result.error("查询失败");
        }
    }

    /**
     * 获取所有有效的VIP套餐列表
     */
    @GetMapping("/package/active")
    public Result<List<VipPackage>> getActivePackages() {
        log.info("获取所有有效VIP套餐");

        try {
            List<VipPackage> result = vipPackageService.getAllActivePackages();
            return Result.success(result);
        } catch (Exception e) {
            log.error("获取有效VIP套餐失败", e);
            return Result.error("查询失败");
        }
    }

    /**
     * 获取VIP套餐详情
     */
    @GetMapping("/package/detail/{id}")
    public Result<VipPackage> detail(@PathVariable Long id) {
        log.info("查询VIP套餐详情: id={}", id);

        try {
            VipPackage vipPackage = vipPackageService.getPackageById(id);
            // A missing package comes back as an error result, not as a success carrying null.
            if (vipPackage == null) {
                return Result.error("VIP套餐不存在");
            }
            return Result.success(vipPackage);
        } catch (Exception e) {
            log.error("查询VIP套餐详情失败", e);
            return Result.error("查询失败");
        }
    }

    /**
     * 创建VIP套餐
     */
    @PostMapping("/package/create")
    public Result<String> create(@RequestBody VipPackage vipPackage) {
        log.info("创建VIP套餐: packageName={}", vipPackage.getPackageName());

        try {
            // No field of the body is checked in this method before the service call.
            boolean success = vipPackageService.createPackage(vipPackage);

            if (success) {
                return Result.success("创建成功");
            } else {
                return Result.error("创建失败");
            }

        } catch (Exception e) {
            log.error("创建VIP套餐失败", e);
            return Result.error("创建失败: " + e.getMessage());
        }
    }

    /**
     * 更新VIP套餐
     */
    @PutMapping("/package/update")
    public Result<String> update(@RequestBody VipPackage vipPackage) {
        log.info("更新VIP套餐: id={}", vipPackage.getPackageId());

        try {
            // An update without a package id is refused before reaching the service.
            if (vipPackage.getPackageId() == null) {
                return Result.error("套餐ID不能为空");
            }

            boolean success = vipPackageService.updatePackage(vipPackage);

            if (success) {
                return Result.success("更新成功");
            } else {
                return Result.error("更新失败");
            }

        } catch (Exception e) {
            log.error("更新VIP套餐失败", e);
            return Result.error("更新失败: " + e.getMessage());
        }
    }

    /**
     * 删除VIP套餐
     */
    @DeleteMapping("/package/delete/{id}")
    public Result<String> delete(@PathVariable Long id) {
        log.info("删除VIP套餐: id={}", id);

        try {
            // A false return from the service yields the failure message; an exception adds its
            // own message instead.
            boolean success = vipPackageService.deletePackage(id);

            if (success) {
                return Result.success("删除成功");
            } else {
                return Result.error("删除失败");
            }

        } catch (Exception e) {
            log.error("删除VIP套餐失败", e);
            return Result.error("删除失败: " + e.getMessage());
        }
    }

    /**
     * 批量删除VIP套餐
     */
    @DeleteMapping("/package/batchDelete")
    public Result<String> batchDelete(@RequestBody List<Long> ids) {
        log.info("批量删除VIP套餐: ids={}", ids);

        try {
            // The ids arrive as a JSON array in the request body, for example [3, 5, 8].
            boolean success = vipPackageService.batchDeletePackage(ids);

            if (success) {
                return Result.success("批量删除成功");
            } else {
                return Result.error("批量删除失败");
            }

        } catch (Exception e) {
            log.error("批量删除VIP套餐失败", e);
            return Result.error("批量删除失败: " + e.getMessage());
        }
    }

    /**
     * 更新套餐状态
     */
    @PutMapping("/package/status")
    public Result<String> updateStatus(@RequestBody Map<String, Object> params) {
        try {
            // Values are read through toString, so either a JSON number or a numeric string works:
            // {"id": 3, "status": "0"} gives id 3 and status 0. A missing key throws
            // NullPointerException and a non-numeric value throws NumberFormatException; both are
            // caught below.
            Long id = Long.valueOf(params.get("id").toString());
            Integer status = Integer.valueOf(params.get("status").toString());

            log.info("更新VIP套餐状态: id={}, status={}", id, status);

            boolean success = vipPackageService.updateStatus(id, status);

            if (success) {
                return Result.success("状态更新成功");
            } else {
                return Result.error("状态更新失败");
            }

        } catch (Exception e) {
            log.error("更新VIP套餐状态失败", e);
            // The exception message is appended here, whereas the list, active and detail queries
            // return only a fixed text.
            return Result.error("状态更新失败: " + e.getMessage());
        }
    }
}
