/*
 * Exposes user-facing matchmaker endpoints that delegate to matchmakerService: a filtered page
 * from a posted query, a detail lookup, a page of formal matchmakers, and create, update and
 * delete. Each handler wraps its service call in try/catch, printing the stack trace and returning
 * an error Result that carries the exception message instead of letting it propagate. After a
 * successful write, clearMatchmakerCache is called before replying, with null after a create and
 * with the id after an update or delete. Create and update also null the password on the object
 * they return.
 */
package com.cydenia.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.common.Result;
import com.cydenia.dto.MatchmakerQueryDTO;
import com.cydenia.entity.Matchmaker;
import com.cydenia.service.MatchmakerService;
import com.cydenia.vo.MatchmakerVO;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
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
 * 用户端-红娘展示控制器
 */
@RestController
@RequestMapping("/api/matchmaker")
public class MatchmakerController {

    @Autowired
    private MatchmakerService matchmakerService;

    /**
     * 条件分页查询红娘列表
     * @param queryDTO 查询参数
     * @return 分页结果
     */
    @PostMapping("/list")
    public Result<Page<MatchmakerVO>> getMatchmakerList(@RequestBody MatchmakerQueryDTO queryDTO) {
        try {
            // The DTO is passed through unchanged; filtering and paging are decided by the
            // service.
            Page<MatchmakerVO> page = matchmakerService.getMatchmakerPage(queryDTO);
            return Result.success(page);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("查询红娘列表失败：" + e.getMessage());
        }
    }

    /**
     * 查询红娘详情
     * @param matchmakerId 红娘ID
     * @return 红娘详情
     */
    @GetMapping("/detail/{matchmakerId}")
    public Result<MatchmakerVO> getMatchmakerDetail(@PathVariable Integer matchmakerId) {
        try {
            MatchmakerVO matchmakerVO = matchmakerService.getMatchmakerDetail(matchmakerId);
            // A null from the service is reported with the not-found or left-employment message.
            if (matchmakerVO == null) {
                return Result.error("红娘不存在或已离职");
            }
            return Result.success(matchmakerVO);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("查询红娘详情失败：" + e.getMessage());
        }
    }

    /**
     * 查询全职红娘列表
     * @param pageNum 页码
     * @param pageSize 每页数量
     * @return 分页结果
     */
    @GetMapping("/formal")
    public Result<Page<MatchmakerVO>> getFormalMatchmakers(
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        try {
            // pageNum defaults to 1 and pageSize to 10 when the caller omits them.
            Page<MatchmakerVO> page = matchmakerService.getFormalMatchmakers(pageNum, pageSize);
            return Result.success(page);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("查询全职红娘列表失败：" + e.getMessage());
        }
    }

    /**
     * 创建红娘
     * @param matchmaker 红娘信息
     * @return 创建结果
     */
    @PostMapping("/create")
    public Result<Matchmaker> createMatchmaker(@RequestBody Matchmaker matchmaker) {
        try {
            // 设置默认值
            if (matchmaker.getUsername() == null || matchmaker.getUsername().isEmpty()) {
                // Username falls back to the phone number; if phone is also null the username
                // stays null.
                matchmaker.setUsername(matchmaker.getPhone());
            }
            if (matchmaker.getPassword() == null || matchmaker.getPassword().isEmpty()) {
                // A UUID without hyphens is 32 hex characters and the first 12 are kept, so each
                // new account gets its own 12-character hex password unless one is supplied.
                matchmaker.setPassword(UUID.randomUUID().toString().replace("-", "").substring(0, 12)); // 默认密码（每个账号随机生成）
            }
            if (matchmaker.getStatus() == null) {
                // Status defaults to 1 only when the caller sends none; an explicit value is kept.
                matchmaker.setStatus(1); // 默认在职
            }
            
            boolean success = matchmakerService.save(matchmaker);
            if (success) {
                // 清除缓存
                matchmakerService.clearMatchmakerCache(null);
                // 返回时隐藏密码
                matchmaker.setPassword(null);
                // The password is cleared after save, so the stored row keeps it while the
                // response omits it.
                return Result.success(matchmaker);
            } else {
                return Result.error("创建红娘失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("创建红娘失败：" + e.getMessage());
        }
    }

    /**
     * 更新红娘信息
     * @param matchmakerId 红娘ID
     * @param matchmaker 红娘信息
     * @return 更新结果
     */
    @PutMapping("/update/{matchmakerId}")
    public Result<Matchmaker> updateMatchmaker(@PathVariable Integer matchmakerId, @RequestBody Matchmaker matchmaker) {
        try {
            // The path id overrides any matchmakerId in the body, so the path alone decides which
            // row is updated.
            matchmaker.setMatchmakerId(matchmakerId);
            boolean success = matchmakerService.updateById(matchmaker);
            if (success) {
                // 清除缓存
                matchmakerService.clearMatchmakerCache(matchmakerId);
                // 返回时隐藏密码
                matchmaker.setPassword(null);
                // The body as sent is returned, not a reloaded row, so fields left out of the
                // request appear null in the response.
                return Result.success(matchmaker);
            } else {
                return Result.error("更新红娘信息失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("更新红娘信息失败：" + e.getMessage());
        }
    }

    /**
     * 删除红娘
     * @param matchmakerId 红娘ID
     * @return 删除结果
     */
    @DeleteMapping("/delete/{matchmakerId}")
    public Result<Void> deleteMatchmaker(@PathVariable Integer matchmakerId) {
        try {
            // removeById yields false when no row has this id, and the cache is cleared only on
            // success.
            boolean success = matchmakerService.removeById(matchmakerId);
            if (success) {
                // 清除缓存
                matchmakerService.clearMatchmakerCache(matchmakerId);
                // Success carries null data, so the client reads only the status of the Result.
                return Result.success(null);
            } else {
                return Result.error("删除红娘失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("删除红娘失败：" + e.getMessage());
        }
    }
}
