/*
 * Stores imported accounts in memory without checking the sdkappid, identifier or usersig query
 * that the real endpoint requires; GET /v4/accounts is stub-only.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 替身：腾讯云 IM REST 接口（console.tim.qq.com/v4/im_open_login_svc/account_import）。
 * 记下导入的账号（同一 UserID 再导入则覆盖）；GET /v4/accounts 列出已导入账号供测试检查。
 */
public class TimStub {

    private static final Map<String, JsonNode> ACCOUNTS = new LinkedHashMap<>();

    public static void register(HttpStubs http) {
        http.route("POST", "/v4/im_open_login_svc/account_import", ex -> {
            JsonNode node = null;
            try {
                node = HttpStubs.JSON.readTree(HttpStubs.body(ex));
            } catch (Exception ignored) {
                // 非 JSON 请求体按缺少 UserID 处理
            }
            Map<String, Object> res = new LinkedHashMap<>();
            if (node == null || !node.hasNonNull("UserID") || node.get("UserID").asText().isEmpty()) {
                res.put("ActionStatus", "FAIL");
                res.put("ErrorCode", 70402);
                res.put("ErrorInfo", "UserID is required");
            } else {
                synchronized (ACCOUNTS) {
                    ACCOUNTS.put(node.get("UserID").asText(), node);
                }
                res.put("ActionStatus", "OK");
                res.put("ErrorCode", 0);
                res.put("ErrorInfo", "");
            }
            HttpStubs.send(ex, 200, res);
        });

        http.route("GET", "/v4/accounts", ex -> {
            synchronized (ACCOUNTS) {
                HttpStubs.send(ex, 200, Map.of("accounts", new ArrayList<>(ACCOUNTS.values())));
            }
        });
    }
}
