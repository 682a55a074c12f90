/*
 * Wraps three WeChat mini-program HTTP endpoints. One exchanges a login code for a session map,
 * one fetches an access token, and one exchanges a phone code for a phone number. Spring injects
 * the endpoints, credentials and a mock switch from configuration. When the switch is on, the
 * methods return fixed values instead of calling out. getUserPhoneByCode calls getAccessToken
 * first and then posts to the phone endpoint. Each request opens and closes its own default HTTP
 * client and parses the JSON reply into an untyped map. code2Session reports failures as a map
 * with errcode, and the other methods report them as null.
 */
package com.cydenia.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydenia.service.WeChatService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 微信服务实现（支持 Mock）
 */
@Service
public class WeChatServiceImpl implements WeChatService {

    private static final Logger log = LoggerFactory.getLogger(WeChatServiceImpl.class);

    /**
     * When true, each public method returns canned values without any network call. The ordering
     * differs: code2Session still rejects an empty code before mocking, but getUserPhoneByCode
     * mocks before checking the code.
     */
    @Value("${wechat.mock.enabled:false}")
    private boolean mockEnabled;

    /**
     * The empty default means an unset property arrives as an empty string, which the isEmpty
     * checks below treat the same as null.
     */
    @Value("${wechat.appid:}")
    private String appId;

    @Value("${wechat.secret:}")
    private String secret;

    /**
     * The endpoint URLs can be overridden by configuration and otherwise default to the public
     * WeChat API hosts.
     */
    @Value("${wechat.api.jscode2session:https://api.weixin.qq.com/sns/jscode2session}")
    private String jscode2sessionUrl;

    @Value("${wechat.api.token:https://api.weixin.qq.com/cgi-bin/token}")
    private String tokenUrl;

    @Value("${wechat.api.getphone:https://api.weixin.qq.com/wxa/business/getuserphonenumber}")
    private String getPhoneUrl;

    @Override
    public Map<String, Object> code2Session(String code) {
        log.info("=== 开始调用微信 code2Session ===");
        log.info("接收到的 code: {}", code);
        log.info("code 长度: {}", code != null ? code.length() : 0);
        log.info("Mock 模式: {}", mockEnabled);

        // This map is only used for the two early error returns. The 400 and 500 values are placed
        // in the map as errcode entries, not sent as HTTP statuses.
        Map<String, Object> result = new HashMap<>();
        if (code == null || code.trim().isEmpty()) {
            log.error("❌ code 为空");
            result.put("errcode", 400);
            result.put("errmsg", "code 不能为空");
            return result;
        }
        
        // 开发模拟
        if (mockEnabled) {
            log.info("✅ 使用 Mock 模式");
            Map<String, Object> mock = new HashMap<>();
            mock.put("errcode", 0);
            // Mock ids come from the trimmed code, so the same code always yields the same openid.
            // For example, code " abc " gives openid "mock_openid_abc" and session_key
            // "mock_session_key_abc".
            mock.put("openid", "mock_openid_" + code.trim());
            mock.put("session_key", "mock_session_key_" + code.trim());
            mock.put("unionid", null);
            return mock;
        }

        // 真实调用
        if (appId == null || appId.isEmpty() || secret == null || secret.isEmpty()) {
            log.error("❌ 未配置 appid 或 secret");
            log.error("appId: {}", appId != null ? (appId.isEmpty() ? "空字符串" : "已配置") : "null");
            log.error("secret: {}", secret != null ? (secret.isEmpty() ? "空字符串" : "已配置") : "null");
            result.put("errcode", 500);
            result.put("errmsg", "未配置 wechat.appid/secret");
            return result;
        }

        log.info("✅ 配置检查通过");
        log.info("appId: {}", appId);
        log.info("secret: ***");

        // Only js_code is URL-encoded. appId and secret are inserted into the query string as they
        // are.
        String url = String.format("%s?appid=%s&secret=%s&js_code=%s&grant_type=authorization_code",
                jscode2sessionUrl, appId, secret, URLEncoder.encode(code.trim(), StandardCharsets.UTF_8));
        // Every occurrence of the secret text in the URL is masked before logging.
        log.info("请求URL: {}", url.replace(secret, "***")); // 隐藏secret

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(url);
            log.info("发送HTTP请求到微信服务器...");
            
            try (CloseableHttpResponse resp = client.execute(get)) {
                int statusCode = resp.getStatusLine().getStatusCode();
                log.info("HTTP状态码: {}", statusCode);
                
                String body = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
                log.info("微信返回响应长度: {}", body != null ? body.length() : 0);
                
                if (body == null || body.isEmpty()) {
                    log.error("❌ 微信返回空响应");
                    Map<String, Object> err = new HashMap<>();
                    err.put("errcode", 500);
                    err.put("errmsg", "微信返回空响应");
                    return err;
                }
                
                ObjectMapper mapper = new ObjectMapper();
                // Jackson's default mapping turns JSON integers that fit in an int into Integer,
                // which the cast below relies on.
                Map<String, Object> data = mapper.readValue(body, new TypeReference<Map<String, Object>>() {});
                
                // 详细记录微信返回的信息
                if (data.containsKey("errcode")) {
                    Integer errcode = (Integer) data.get("errcode");
                    if (errcode != 0) {
                        String errmsg = (String) data.get("errmsg");
                        log.error("❌ 微信接口返回错误");
                        log.error("错误码: {}", errcode);
                        log.error("错误信息: {}", errmsg);
                        // Two WeChat codes get extra log hints. 40029 means an invalid code and
                        // 40163 means the code was already used. Other nonzero codes only log
                        // errcode and errmsg.
                        if (errcode == 40029) {
                            log.error("提示: code 无效，可能原因：");
                            log.error("  1. code 已被使用过（每个 code 只能使用一次）");
                            log.error("  2. code 已过期（5分钟有效期）");
                            log.error("  3. code 与 appid 不匹配");
                        } else if (errcode == 40163) {
                            log.error("提示: code 已被使用");
                        }
                    } else {
                        log.info("✅ 微信接口调用成功");
                        log.info("openid: {}", data.get("openid"));
                    }
                }
                
                // The raw WeChat map is returned on both success and error, so callers must
                // inspect errcode themselves. A successful reply may carry no errcode at all and
                // pass straight through.
                return data != null ? data : new HashMap<>();
            }
        } catch (Exception ex) {
            // Network failures, JSON parse errors and cast failures all end here and become
            // errcode 500 with the exception message appended.
            log.error("❌ 调用 jscode2session 异常", ex);
            Map<String, Object> err = new HashMap<>();
            err.put("errcode", 500);
            err.put("errmsg", "调用 jscode2session 异常:" + ex.getMessage());
            return err;
        }
    }

    @Override
    public String decryptPhone(String sessionKey, String iv, String encryptedData) {
        // 占位实现，暂不解密
        return null;
    }

    /**
     * 获取 access_token
     * @return access_token，失败返回 null
     */
    @Override
    public String getAccessToken() {
        if (mockEnabled) {
            // A constant token lets getUserPhoneByCode's call chain work offline. In practice
            // getUserPhoneByCode returns its own mock before it ever reaches this.
            return "mock_access_token";
        }
        
        // Missing credentials yield null silently here, with no log line, unlike code2Session.
        if (appId == null || appId.isEmpty() || secret == null || secret.isEmpty()) {
            return null;
        }

        // grant_type=client_credential requests an app-level token. appId and secret are not
        // URL-encoded.
        String url = String.format("%s?grant_type=client_credential&appid=%s&secret=%s", 
                tokenUrl, appId, secret);

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(url);
            try (CloseableHttpResponse resp = client.execute(get)) {
                String body = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
                if (body == null || body.isEmpty()) {
                    return null;
                }
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> data = mapper.readValue(body, new TypeReference<Map<String, Object>>() {});
                // If the reply has no access_token, for example a WeChat error body with errcode
                // and errmsg, the method returns null without logging the error.
                Object token = data.get("access_token");
                return token != null ? String.valueOf(token) : null;
            }
        } catch (Exception ex) {
            // Any I/O or parse failure is logged and collapsed to null, which is the same signal
            // as missing configuration.
            log.error("获取 access_token 失败", ex);
            return null;
        }
    }

    /**
     * 通过 getPhoneNumber 返回的 code 获取手机号
     * @param code getPhoneNumber 返回的 code（动态令牌）
     * @return 手机号，失败返回 null
     */
    @Override
    public String getUserPhoneByCode(String code) {
        log.info("=== 开始获取微信手机号 ===");
        log.info("接收到的 phoneCode: {}", code);
        log.info("Mock 模式: {}", mockEnabled);
        
        // 开发模拟
        if (mockEnabled) {
            log.info("✅ 使用 Mock 模式，返回测试手机号");
            return "13800138000";
        }

        if (code == null || code.trim().isEmpty()) {
            log.error("❌ phoneCode 为空");
            return null;
        }

        // 获取 access_token
        log.info("获取 access_token...");
        // A fresh token is requested for every phone lookup, since no token is cached between
        // calls.
        String accessToken = getAccessToken();
        if (accessToken == null) {
            log.error("❌ 获取 access_token 失败");
            return null;
        }

        log.info("✅ access_token 获取成功");

        // 使用 POST 请求，code 在请求体中
        String url = String.format("%s?access_token=%s", getPhoneUrl, accessToken);
        // The token travels in the query string, while the phone code goes in the JSON body built
        // below.
        log.info("请求URL: {}", url.replace(accessToken, "***"));

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", "application/json;charset=UTF-8");
            
            // 请求体：{"code":"动态令牌"}
            String jsonBody = new ObjectMapper().writeValueAsString(Collections.singletonMap("code", code.trim()));
            // The body serialises as a one-key object, for example {"code":"xyz"} for input " xyz
            // ".
            log.info("请求体: {}", jsonBody);
            post.setEntity(new StringEntity(jsonBody, StandardCharsets.UTF_8));
            
            log.info("发送HTTP POST请求到微信服务器...");
            try (CloseableHttpResponse resp = client.execute(post)) {
                int statusCode = resp.getStatusLine().getStatusCode();
                log.info("HTTP状态码: {}", statusCode);
                
                String body = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
                log.info("微信返回原始响应: {}", body);
                
                if (body == null || body.isEmpty()) {
                    log.error("❌ 微信返回空响应");
                    return null;
                }
                
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> data = mapper.readValue(body, new TypeReference<Map<String, Object>>() {});

                // 检查错误码
                Object errcode = data.get("errcode");
                if (errcode != null) {
                    // Casting through Number rather than Integer accepts any numeric JSON type
                    // Jackson produces. A non-numeric errcode would throw and land in the catch
                    // block.
                    int errcodeInt = ((Number) errcode).intValue();
                    if (errcodeInt != 0) {
                        String errmsg = data.get("errmsg") != null ? String.valueOf(data.get("errmsg")) : "未知错误";
                        log.error("❌ 微信接口返回错误");
                        log.error("错误码: {}", errcodeInt);
                        log.error("错误信息: {}", errmsg);
                        return null;
                    }
                }

                // 从 phone_info 中提取手机号
                Object phoneInfoObj = data.get("phone_info");
                // phone_info must be a JSON object. phoneNumber is preferred and purePhoneNumber
                // is the fallback. If both are absent, the method falls through to the final null.
                if (phoneInfoObj instanceof Map) {
                    Map<String, Object> phoneInfo = (Map<String, Object>) phoneInfoObj;
                    Object phoneNumber = phoneInfo.get("phoneNumber");
                    if (phoneNumber == null) {
                        phoneNumber = phoneInfo.get("purePhoneNumber");
                    }
                    if (phoneNumber != null) {
                        String phone = String.valueOf(phoneNumber);
                        log.info("✅ 成功获取手机号: {}", phone);
                        return phone;
                    } else {
                        log.error("❌ phone_info 中没有 phoneNumber 或 purePhoneNumber");
                        log.error("phone_info 内容: {}", phoneInfo);
                    }
                } else {
                    log.error("❌ 响应中没有 phone_info 字段或格式错误");
                    log.error("响应内容: {}", data);
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and not rethrown, so every failure path, including a missing
            // phone_info, ends in the single null return below.
            log.error("❌ 通过 code 获取手机号异常", ex);
        }
        return null;
    }
}
