/*
 * Keeps only the last code per mobile and prints it rather than sending a text; GET /sms/last is
 * stub-only and lets tests read that code.
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身：阿里云市场短信接口（sms.api.host + sms.api.path，默认 dfsns.market.alicloudapi.com/data/send_sms）。
 * POST 表单 mobile / templateId / value=code:NNNNNN，头 Authorization: APPCODE xxx；
 * 记下每个手机号最后收到的验证码，GET /sms/last?mobile= 像手机一样查看（没有则 404）。
 */
public class SmsStub {

    private static final Map<String, Map<String, Object>> LAST = new ConcurrentHashMap<>();

    public static void register(HttpStubs http) {
        http.route("POST", "/data/send_sms", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-empty APPCODE is accepted here, whereas the real gateway rejects unknown
            // ones.
            if (auth == null || !auth.startsWith("APPCODE ") || auth.substring(8).trim().isEmpty()) {
                HttpStubs.send(ex, 401, Map.of("status", "FAIL", "reason", "Invalid AppCode"));
                return;
            }
            Map<String, String> form = HttpStubs.parseForm(HttpStubs.body(ex));
            String mobile = form.getOrDefault("mobile", "");
            String value = form.getOrDefault("value", "");
            if (mobile.isEmpty() || !value.startsWith("code:")) {
                HttpStubs.send(ex, 400, Map.of("status", "FAIL", "reason", "mobile/value 参数错误"));
                return;
            }
            Map<String, Object> sms = new LinkedHashMap<>();
            sms.put("mobile", mobile);
            sms.put("code", value.substring(5));
            sms.put("templateId", form.get("templateId"));
            LAST.put(mobile, sms);
            System.out.println("[stubs] sms to " + mobile + " code=" + value.substring(5));

            Map<String, Object> res = new LinkedHashMap<>();
            res.put("status", "OK");
            res.put("reason", "成功");
            res.put("request_id", UUID.randomUUID().toString());
            HttpStubs.send(ex, 200, res);
        });

        http.route("GET", "/sms/last", ex -> {
            Map<String, Object> sms = LAST.get(HttpStubs.query(ex).getOrDefault("mobile", ""));
            if (sms == null) {
                HttpStubs.send(ex, 404, Map.of("error", "no sms for this mobile"));
            } else {
                HttpStubs.send(ex, 200, sms);
            }
        });
    }
}
