/*
 * Wraps three WeChat mini-program HTTP calls: exchanging a login code for a session, fetching an
 * access token, and turning a phone code into a phone number. Endpoint URLs and credentials come
 * from configuration. When mock mode is on, these calls return fixed values without any network
 * access. code2Session reports failures as errcode/errmsg entries in its returned map, while
 * getAccessToken and getUserPhoneByCode return null on any failure. getUserPhoneByCode needs a
 * token, so it calls getAccessToken first. Each request opens and closes its own HTTP client, and
 * decryptPhone always returns null.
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

@Service
public class WeChatServiceImpl implements WeChatService {

    private static final Logger log = LoggerFactory.getLogger(WeChatServiceImpl.class);

    /**
     * Defaults to false, so real requests are made unless the property enables mock mode.
     */
    @Value("${wechat.mock.enabled:false}")
    private boolean mockEnabled;

    /**
     * Defaults to empty; with an empty appid or secret, the real code paths return an error or
     * null instead of calling out.
     */
    @Value("${wechat.appid:}")
    private String appId;

    @Value("${wechat.secret:}")
    private String secret;

    /**
     * Endpoint defaults point at the public WeChat API and can be overridden through properties.
     */
    @Value("${wechat.api.jscode2session:https://api.weixin.qq.com/sns/jscode2session}")
    private String jscode2sessionUrl;

    @Value("${wechat.api.token:https://api.weixin.qq.com/cgi-bin/token}")
    private String tokenUrl;

    @Value("${wechat.api.getphone:https://api.weixin.qq.com/wxa/business/getuserphonenumber}")
    private String getPhoneUrl;

    @Override
    public Map<String, Object> code2Session(String code) {
        Map<String, Object> result = new HashMap<>();
        // The blank-code check runs before the mock branch, so mock mode also rejects blank codes
        // with errcode 400.
        if (code == null || code.trim().isEmpty()) {
            result.put("errcode", 400);
            result.put("errmsg", "code 不能为空");
            return result;
        }

        if (mockEnabled) {
            // 模拟返回
            Map<String, Object> mock = new HashMap<>();
            mock.put("errcode", 0);
            // Mock ids are derived from the trimmed code, so the same code always maps to the same
            // mock openid.
            mock.put("openid", "mock_openid_" + code.trim());
            mock.put("session_key", "mock_session_key_" + code.trim());
            mock.put("unionid", null);
            return mock;
        }

        if (appId == null || appId.isEmpty() || secret == null || secret.isEmpty()) {
            result.put("errcode", 500);
            result.put("errmsg", "未配置 wechat.appid/secret");
            return result;
        }

        // Only the code is URL-encoded, and it is not trimmed here as it is in mock mode.
        String url = String.format("%s?appid=%s&secret=%s&js_code=%s&grant_type=authorization_code",
                jscode2sessionUrl, appId, secret, URLEncoder.encode(code, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(url);
            try (CloseableHttpResponse resp = client.execute(get)) {
                String body = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
                if (body == null || body.isEmpty()) {
                    result.put("errcode", 500);
                    result.put("errmsg", "微信返回空响应");
                    return result;
                }
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> parsed = mapper.readValue(body, new TypeReference<Map<String, Object>>() {});
                // The parsed WeChat JSON is returned as it stands, so callers read openid,
                // session_key or WeChat's own errcode from the same map; no errcode check happens
                // here.
                return parsed != null ? parsed : new HashMap<>();
            }
        } catch (Exception e) {
            // Network, HTTP-reading and JSON-parsing failures all become errcode 500 with the
            // exception message.
            log.error("调用 jscode2session 失败", e);
            result.put("errcode", 500);
            result.put("errmsg", "调用 jscode2session 异常:" + e.getMessage());
            return result;
        }
    }

    @Override
    public String decryptPhone(String sessionKey, String iv, String encryptedData) {
        // 占位实现，暂不解密
        return null;
    }

    @Override
    public String getAccessToken() {
        // The mock token ignores appid and secret entirely.
        if (mockEnabled) {
            return "mock_access_token";
        }
        if (appId == null || appId.isEmpty() || secret == null || secret.isEmpty()) {
            return null;
        }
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
                Map<String, Object> parsed = mapper.readValue(body, new TypeReference<Map<String, Object>>() {});
                // A response without access_token, such as an error reply, yields null. The token
                // is not cached, so every call makes a new request.
                Object token = parsed.get("access_token");
                return token != null ? String.valueOf(token) : null;
            }
        } catch (Exception e) {
            log.error("获取 access_token 失败", e);
            return null;
        }
    }

    @Override
    public String getUserPhoneByCode(String code) {
        // The mock check comes before code validation, so mock mode returns its fixed number even
        // for a blank code.
        if (mockEnabled) {
            return "13800138000";
        }
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        // Each lookup fetches a fresh token; a null token ends the lookup with null.
        String accessToken = getAccessToken();
        if (accessToken == null) {
            return null;
        }
        String url = String.format("%s?access_token=%s", getPhoneUrl, accessToken);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", "application/json;charset=UTF-8");
            // The request body is the JSON object {"code": <code>}, serialized by Jackson.
            String payload = new ObjectMapper().writeValueAsString(Collections.singletonMap("code", code));
            post.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
            try (CloseableHttpResponse resp = client.execute(post)) {
                String body = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
                if (body == null || body.isEmpty()) {
                    return null;
                }
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> parsed = mapper.readValue(body, new TypeReference<Map<String, Object>>() {});
                Object codeField = parsed.get("code");
                // The lookup succeeds only when the response's code field is a number equal to 0
                // and data is an object.
                if (codeField instanceof Number && ((Number) codeField).intValue() == 0) {
                    Object data = parsed.get("data");
                    if (data instanceof Map) {
                        // Prefers phoneNumber and falls back to purePhoneNumber when the first is
                        // absent.
                        Object phone = ((Map<?, ?>) data).get("phoneNumber");
                        if (phone == null) {
                            phone = ((Map<?, ?>) data).get("purePhoneNumber");
                        }
                        return phone != null ? String.valueOf(phone) : null;
                    }
                }
                // A non-zero or missing code, or data that is not an object, ends in null.
                return null;
            }
        } catch (Exception e) {
            log.error("通过 code 获取手机号失败", e);
            return null;
        }
    }
}
