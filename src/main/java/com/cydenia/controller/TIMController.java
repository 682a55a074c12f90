/*
 * Connects the app's users to an instant-messaging service. It issues per-user login signatures
 * through TIMUtils and registers accounts by calling the service's account_import REST endpoint.
 * getUserSig checks the Authorization token before signing. importUser builds an administrator
 * signature, posts the account JSON and turns the reply into a code/message/data map. importUsers
 * and importCommonUsers call importUser in a loop, count outcomes by its returned code and pause
 * between calls. Replies are plain maps rather than Result objects.
 */
package com.cydenia.controller;

import com.cydenia.util.JwtUtil;
import com.cydenia.utils.TIMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 腾讯云 IM 鉴权接口
 * 提供 UserSig 生成和用户导入功能
 */
@RestController
@RequestMapping("/api/im")
@CrossOrigin(origins = "*")
public class TIMController {

    /**
     * Produces the signatures used both for user login and for the administrator identity in REST
     * calls.
     */
    @Autowired
    private TIMUtils timUtils;

    @Autowired
    private JwtUtil jwtUtil;

    /**
     * Application id sent as the sdkappid query parameter; the placeholder has no default, so
     * tim.sdkappid must be configured.
     */
    @Value("${tim.sdkappid}")
    private long sdkAppId;

    /**
     * Base URL of the REST API; the default applies when tim.host is not set.
     */
    @Value("${tim.host:https://console.tim.qq.com}")
    private String timHost;

    /**
     * 生成 UserSig
     * 客户端调用此接口获取 UserSig，用于登录 IM
     * 
     * @param userId 用户 ID
     * @return 包含 UserSig 的响应
     */
    @GetMapping("/getUserSig")
    public Map<String, Object> getUserSig(@RequestParam Long userId,
                                          @RequestHeader(value = "Authorization", required = false) String token) {
        Map<String, Object> result = new HashMap<>();

        // 只能获取自己的 UserSig
        if (!userId.equals(jwtUtil.getUserId(token))) {
            // Long.equals is true only for a Long of equal value, so any other result of the token
            // lookup lands here.
            result.put("code", 401);
            result.put("message", "未登录或无权操作");
            return result;
        }
        
        try {
            // 生成 UserSig（默认有效期）
            String userSig = timUtils.generateUserSig(String.valueOf(userId));
            
            // The signature is returned to the client under data.userSig.
            Map<String, String> data = new HashMap<>();
            data.put("userSig", userSig);
            
            result.put("code", 200);
            result.put("message", "success");
            result.put("data", data);
            
            System.out.println("✅ 生成 UserSig 成功，userId: " + userId);
        } catch (Exception e) {
            e.printStackTrace();
            // Signature generation errors become code 500 with the exception message.
            result.put("code", 500);
            result.put("message", "生成 UserSig 失败: " + e.getMessage());
            System.err.println("❌ 生成 UserSig 失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 导入用户到 IM
     * 需要管理员权限的 UserSig
     * 
     * @param params 包含 userId, nickname, faceUrl 的参数
     * @return 导入结果
     */
    @PostMapping("/importUser")
    public Map<String, Object> importUser(@RequestBody Map<String, String> params) {
        // Called both as an endpoint and directly by the batch methods below. Every path puts an
        // Integer code into the result, and those callers rely on that.
        Map<String, Object> result = new HashMap<>();
        
        try {
            String userId = params.get("userId");
            String nickname = params.get("nickname");
            String faceUrl = params.get("faceUrl");
            
            // An absent or empty userId is rejected with 400 before any signature or network call.
            if (userId == null || userId.isEmpty()) {
                result.put("code", 400);
                result.put("message", "userId 不能为空");
                return result;
            }
            
            // 生成管理员 UserSig（使用特殊的 identifier）
            // 注意：实际应用中需要配置管理员账号
            String adminUserSig = timUtils.generateUserSig("administrator", 86400L);
            
            // 调用腾讯云 IM API 导入用户
            String url = String.format(
                timHost + "/v4/im_open_login_svc/account_import?sdkappid=%d&identifier=administrator&usersig=%s&random=%d&contenttype=json",
                sdkAppId,
                adminUserSig,
                System.currentTimeMillis()
            );
            
            // 构建请求体
            Map<String, Object> requestBody = new HashMap<>();
            // The URL built above signs as identifier administrator with a signature generated
            // using the explicit 86400L argument. It sends the current time in milliseconds as the
            // random parameter. The body always carries UserID. Nick and FaceUrl are added only
            // when non-empty, so blank values are left out rather than sent.
            requestBody.put("UserID", userId);
            if (nickname != null && !nickname.isEmpty()) {
                requestBody.put("Nick", nickname);
            }
            if (faceUrl != null && !faceUrl.isEmpty()) {
                requestBody.put("FaceUrl", faceUrl);
            }
            
            // 使用 RestTemplate 调用 API
            RestTemplate restTemplate = new RestTemplate();
            // A new RestTemplate is created for each call; the body map is sent as JSON and the
            // reply is read back into a Map.
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 发送 POST 请求
            Map<String, Object> response = restTemplate.postForObject(url, entity, Map.class);

            // IM 在响应体中返回结果：ActionStatus 为 OK 且 ErrorCode 为 0 才是导入成功
            if (response == null || !"OK".equals(response.get("ActionStatus")) || !Integer.valueOf(0).equals(response.get("ErrorCode"))) {
                // Covers a missing body as well as any reply whose ErrorCode is absent or not the
                // boxed Integer 0. The reply's ErrorInfo becomes the message.
                System.err.println("❌ 导入用户失败: " + userId + ", 响应: " + response);
                result.put("code", 500);
                result.put("message", "导入用户失败: " + (response == null ? "无响应" : response.get("ErrorInfo")));
                return result;
            }
            
            System.out.println("✅ 导入用户成功: " + userId);
            System.out.println("   响应: " + response);
            
            // On success the full reply is passed back as data.
            result.put("code", 200);
            result.put("message", "导入用户成功");
            result.put("data", response);
            
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("❌ 导入用户失败: " + e.getMessage());
            
            // Exceptions from building the signature or from the post end here as code 500.
            result.put("code", 500);
            result.put("message", "导入用户失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 批量导入用户
     * 
     * @param userIds 用户 ID 列表（逗号分隔）
     * @return 导入结果
     */
    @PostMapping("/importUsers")
    public Map<String, Object> importUsers(@RequestParam String userIds) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // Example: "1, 2,,3" splits into four entries, trimmed to 1, 2, an empty string and 3.
            // The empty one fails importUser's check with 400 and counts as a failure, and total
            // is 4. Trailing commas add nothing, since split drops trailing empty strings.
            String[] ids = userIds.split(",");
            int successCount = 0;
            int failCount = 0;
            
            for (String userId : ids) {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("userId", userId.trim());
                    
                    // importUser is called directly, not over HTTP, so the delay below is the only
                    // pacing between requests to the IM service.
                    Map<String, Object> importResult = importUser(params);
                    // importUser 自行捕获异常，需根据返回码判断是否成功
                    if (Integer.valueOf(200).equals(importResult.get("code"))) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                    
                    // 避免频率限制，稍微延迟
                    Thread.sleep(100);
                    
                } catch (Exception e) {
                    // Reached mainly when Thread.sleep is interrupted, because importUser returns
                    // a code instead of throwing.
                    failCount++;
                    System.err.println("导入用户失败: " + userId + ", 错误: " + e.getMessage());
                }
            }
            
            // The batch reports 200 however many entries failed; per-entry outcomes appear only in
            // the success and fail counts.
            result.put("code", 200);
            result.put("message", "批量导入完成");
            
            Map<String, Integer> data = new HashMap<>();
            // total counts the split entries, empty ones included.
            data.put("total", ids.length);
            data.put("success", successCount);
            data.put("fail", failCount);
            result.put("data", data);
            
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", 500);
            result.put("message", "批量导入失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 导入常用用户接口（示例用户）
     * 自动导入 ID 为 1-20 的20个示例用户，方便快速测试聊天
     * 
     * @return 导入结果
     */
    @GetMapping("/importCommonUsers")
    public Map<String, Object> importCommonUsers() {
        // Unlike importUsers, each id gets a nickname, and the message of every failure is
        // collected in errors.
        Map<String, Object> result = new HashMap<>();
        
        try {
            int successCount = 0;
            int failCount = 0;
            List<String> errors = new ArrayList<>();
            
            // 导入前20个用户（ID: 1-20）
            for (int i = 1; i <= 20; i++) {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("userId", String.valueOf(i));
                    params.put("nickname", "用户" + i);
                    
                    // 调用导入方法
                    Map<String, Object> importResult = importUser(params);
                    
                    // The cast and unboxing cannot fail on a missing code, because importUser puts
                    // an Integer code on every path.
                    if ((Integer) importResult.get("code") == 200) {
                        successCount++;
                        System.out.println("✅ 导入用户成功: " + i);
                    } else {
                        failCount++;
                        errors.add("用户" + i + ": " + importResult.get("message"));
                        System.err.println("❌ 导入用户失败: " + i);
                    }
                    
                    // 避免频率限制，延迟100ms
                    Thread.sleep(100);
                    
                } catch (Exception e) {
                    failCount++;
                    errors.add("用户" + i + ": " + e.getMessage());
                    System.err.println("❌ 导入用户失败: " + i + ", 错误: " + e.getMessage());
                }
            }
            
            result.put("code", 200);
            result.put("message", "批量导入完成");
            
            Map<String, Object> data = new HashMap<>();
            // total is the fixed loop count of 20, not derived from the outcomes.
            data.put("total", 20);
            data.put("success", successCount);
            data.put("fail", failCount);
            data.put("errors", errors);
            result.put("data", data);
            
            System.out.println("🎉 批量导入完成: 成功 " + successCount + " 个，失败 " + failCount + " 个");
            
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", 500);
            result.put("message", "批量导入失败: " + e.getMessage());
        }
        
        return result;
    }
}
