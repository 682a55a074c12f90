/*
 * Derives every reply from the request alone, so a code can be reused, unlike the real service,
 * where a login code works only once.
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 替身：微信小程序服务端接口（wechat.api.jscode2session / wechat.api.token / wechat.api.getphone）。
 * 答复全部由请求内容派生：openid = "openid_" + js_code；手机号 = "138" + code 哈希得到的 8 位数字。
 * 空 code 或以 "invalid" 开头的 code -> errcode 40029（程序的 502 分支）。
 */
public class WeChatStub {

    public static void register(HttpStubs http) {
        http.route("GET", "/sns/jscode2session", ex -> {
            String code = HttpStubs.query(ex).getOrDefault("js_code", "");
            if (invalid(code)) {
                HttpStubs.send(ex, 200, invalidCode());
                return;
            }
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("openid", "openid_" + code);
            res.put("session_key", HttpStubs.sha256Hex("session_key:" + code).substring(0, 24));
            res.put("unionid", "unionid_" + code);
            HttpStubs.send(ex, 200, res);
        });

        http.route("GET", "/cgi-bin/token", ex -> {
            Map<String, String> q = HttpStubs.query(ex);
            Map<String, Object> res = new LinkedHashMap<>();
            // Any appid and secret yield a token here, whereas the real endpoint rejects wrong
            // credentials.
            res.put("access_token", "token_" + HttpStubs.sha256Hex(q.get("appid") + ":" + q.get("secret")).substring(0, 32));
            res.put("expires_in", 7200);
            HttpStubs.send(ex, 200, res);
        });

        http.route("POST", "/wxa/business/getuserphonenumber", ex -> {
            String code = "";
            try {
                JsonNode node = HttpStubs.JSON.readTree(HttpStubs.body(ex));
                if (node != null && node.hasNonNull("code")) {
                    code = node.get("code").asText();
                }
            } catch (Exception ignored) {
                // 非 JSON 请求体按无效 code 处理
            }
            if (invalid(code)) {
                HttpStubs.send(ex, 200, invalidCode());
                return;
            }
            String phone = "138" + String.format("%08d",
                    Long.parseLong(HttpStubs.sha256Hex("phone:" + code).substring(0, 12), 16) % 100_000_000L);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("phoneNumber", phone);
            info.put("purePhoneNumber", phone);
            info.put("countryCode", "86");
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("errcode", 0);
            res.put("errmsg", "ok");
            res.put("phone_info", info);
            HttpStubs.send(ex, 200, res);
        });
    }

    private static boolean invalid(String code) {
        return code == null || code.trim().isEmpty() || code.startsWith("invalid");
    }

    private static Map<String, Object> invalidCode() {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("errcode", 40029);
        res.put("errmsg", "invalid code");
        return res;
    }
}
