/*
 * Sends six-digit login codes by SMS and checks them later. sendLoginCode makes a fresh code and
 * posts it as a form to the configured gateway, unless the provider is mock or no app code is set.
 * After HTTP 200 or in the mock path, it stores the code for five minutes in Redis when enabled
 * and reachable, and otherwise in two in-memory maps keyed by phone. verifyLoginCode reads Redis
 * first, falls back to the in-memory maps, and deletes the code after a match so it works once.
 */
package com.cydenia.service.impl;

import com.cydenia.service.SmsService;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class SmsServiceImpl implements SmsService {
    private static final Logger log = LoggerFactory.getLogger(SmsServiceImpl.class);

    /**
     * Only "mock", compared case-insensitively, changes behaviour: it skips the gateway and
     * enables the fixed verify code. Any other value calls the gateway when an app code is set.
     */
    @Value("${sms.provider:simple}")
    private String provider; // simple | mock

    @Value("${sms.api.host:https://dfsns.market.alicloudapi.com}")
    private String smsHost;

    @Value("${sms.api.path:/data/send_sms}")
    private String smsPath;

    @Value("${sms.api.template-id:CST_ptdie100}")
    private String templateId;

    // 从YML的sms.api.app-code注入，兼容存在的sms.api.appcode别名
    @Value("${sms.api.app-code:${sms.api.appcode:}}")
    private String appcode;

    /**
     * Optional bean: when it is absent, or when redis.enabled is false, codes go only to the
     * in-memory maps.
     */
    @Autowired(required = false)
    private StringRedisTemplate stringRedisTemplate;

    @Value("${redis.enabled:true}")
    private boolean redisEnabled;

    // in-memory fallback when Redis is not available
    private final ConcurrentHashMap<String, String> memoryStore = new ConcurrentHashMap<>();
    /**
     * Deadlines in epoch milliseconds, one per phone key in memoryStore; expired entries are
     * cleared only when verifyLoginCode meets them.
     */
    private final ConcurrentHashMap<String, Long> memoryExpire = new ConcurrentHashMap<>();

    /**
     * Redis key for a phone's pending code; the in-memory maps use the bare phone number instead.
     */
    private String redisKey(String phone) { return "login:sms:" + phone; }

    // keep login SMS codes valid for 5 minutes, in Redis when available, otherwise (or when Redis fails) in memory
    private void storeCode(String phone, String code) {
        // Storing again for the same phone replaces the earlier code and restarts its five minutes
        // in the store used.
        if (redisEnabled && stringRedisTemplate != null) {
            try {
                stringRedisTemplate.opsForValue().set(redisKey(phone), code, Duration.ofMinutes(5));
            } catch (Exception re) {
                log.warn("Redis unavailable, falling back to in-memory store for SMS codes", re);
                memoryStore.put(phone, code);
                memoryExpire.put(phone, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
            }
        } else {
            memoryStore.put(phone, code);
            memoryExpire.put(phone, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
        }
    }

    @Override
    public boolean sendLoginCode(String phone) {
        // nextInt(1000000) yields 0 to 999999 and %06d left-pads it with zeros, so 4213 becomes
        // "004213".
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        // Always log the send attempt
        log.warn("==================== LOGIN_SMS_CODE ==================== phone={} ====================", phone);

        // 构造短信请求（REST）
        String url = smsHost + smsPath;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The gateway is called only when the provider is not mock and the app code is
            // non-blank; otherwise the mock branch runs.
            boolean shouldCallRemote = !"mock".equalsIgnoreCase(provider) && appcode != null && !appcode.trim().isEmpty();
            if (shouldCallRemote) {
                HttpPost post = new HttpPost(url);
                // The app code goes in the Authorization header with an "APPCODE " prefix.
                post.setHeader("Authorization", "APPCODE " + appcode);
                post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("mobile", phone));
                params.add(new BasicNameValuePair("templateId", templateId));
                // value 传入json或分隔，这里采用 code:验证码，如需其它参数再扩展
                params.add(new BasicNameValuePair("value", "code:" + code));
                post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
                try (CloseableHttpResponse resp = client.execute(post)) {
                    int status = resp.getStatusLine().getStatusCode();
                    String body = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
                    log.info("SMS send response status={} body={}", status, body);
                    // Only HTTP 200 stores the code. On any other status nothing is stored, so a
                    // code stored earlier for this phone stays valid until it expires or is
                    // verified.
                    if (status == 200) {
                        // keep login SMS codes valid for 5 minutes, in Redis when available, otherwise in memory
                        storeCode(phone, code);
                        return true;
                    }
                    log.error("SMS gateway responded non-200. status={} body={}", status, body);
                    return false;
                }
            } else {
                // This branch also runs when the provider is not mock but the app code is blank;
                // the code is logged and stored, and sending counts as success.
                log.warn("[MOCK SMS] phone={} code={} (stored 5min)", phone, code);
                // store to Redis if available, otherwise to in-memory fallback
                storeCode(phone, code);
                return true;
            }
        } catch (Exception e) {
            // Network or I/O failures end here without storing the code.
            log.error("Send SMS failed", e);
            return false;
        }
    }

    @Override
    public boolean verifyLoginCode(String phone, String code) {
        // dev shortcut (mock only)
        if ("000000".equals(code) && "mock".equalsIgnoreCase(provider)) {
            return true;
        }
        String key = redisKey(phone);
        String cached = null;
        if (redisEnabled && stringRedisTemplate != null) {
            try {
                // A Redis failure leaves cached null, so the in-memory maps are checked next.
                cached = stringRedisTemplate.opsForValue().get(key);
            } catch (Exception re) {
                log.warn("Redis unavailable during verify, checking in-memory store", re);
            }
        }
        if (cached == null) {
            // check in-memory store
            Long expireAt = memoryExpire.get(phone);
            // A code is valid only while its deadline is still in the future; a missing or past
            // deadline drops both map entries for the phone.
            if (expireAt != null && expireAt > System.currentTimeMillis()) {
                cached = memoryStore.get(phone);
            } else {
                // missing or expired
                memoryStore.remove(phone);
                memoryExpire.remove(phone);
            }
        }
        if (cached == null) return false;
        // A null code never matches, since equals returns false for null.
        boolean ok = cached.equals(code);
        // A match removes the code from Redis and memory so it cannot be used again; a failed
        // match leaves it in place for another try until expiry.
        if (ok) {
            if (redisEnabled && stringRedisTemplate != null) {
                try { stringRedisTemplate.delete(key); } catch (Exception ignore) {}
            }
            memoryStore.remove(phone);
            memoryExpire.remove(phone);
        }
        return ok;
    }
}
