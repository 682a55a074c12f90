/*
 * Serves VIP endpoints: reading a user's VIP information and buying a package. The read is guarded
 * by the user id taken from the Authorization header's token. The purchase passes the user and
 * package ids straight to VipService and maps its outcome to a Result.
 */
package com.cydenia.controller;

import com.cydenia.common.Result;
import com.cydenia.service.VipService;
import com.cydenia.util.JwtUtil;
import com.cydenia.vo.UserVipInfoVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/vip")
public class VipController {

    @Autowired
    private VipService vipService;

    @Autowired
    private JwtUtil jwtUtil;

    /**
     * 获取用户VIP信息
     */
    @GetMapping("/info")
    public Result<UserVipInfoVO> getVipInfo(@RequestParam(required = false) Long userId,
                                            @RequestHeader(value = "Authorization", required = false) String token) {
        try {
            // When the query parameter is absent, the token's id becomes the target. For example,
            // token id 7 with no userId reads user 7, while userId 9 with that token returns 401.
            Long currentUserId = jwtUtil.getUserId(token);
            // 如果userId为空，使用当前登录用户ID
            if (userId == null) {
                userId = currentUserId;
            }
            // The null check comes first, so equals is never called on a null id.
            if (currentUserId == null || !currentUserId.equals(userId)) {
                return Result.error(401, "未登录或无权操作");
            }
            UserVipInfoVO vo = vipService.getVipInfo(userId);
            return Result.success(vo);
        } catch (Exception e) {
            return Result.error("获取VIP信息失败: " + e.getMessage());
        }
    }

    /**
     * 购买VIP
     */
    @PostMapping("/purchase")
    public Result<String> purchaseVip(
            @RequestParam Long userId,
            @RequestParam Long packageId) {
        try {
            // Both ids are required request parameters; the service's boolean decides between the
            // success and failure messages.
            Boolean success = vipService.purchaseVip(userId, packageId);
            if (success) {
                return Result.success("VIP开通成功！", "success");
            } else {
                return Result.error("VIP开通失败");
            }
        } catch (RuntimeException e) {
            // 把业务异常内容返回前端
            return Result.error(e.getMessage());
        } catch (Exception e) {
            // Exceptions that are not runtime exceptions return a fixed message with no detail.
            return Result.error("VIP开通失败");
        }
    }

}
