/*
 * Shared base for HTTP servers on the JDK HttpServer: route answers a method and exact path, with
 * JSON 404, 405 or 500 otherwise. Helpers parse query strings and bodies, write JSON and derive
 * SHA-256 hex.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 9100 端口上的 HTTP 替身共用部分（JDK HttpServer）：路由、读取参数/请求体、写 JSON。
 * 具体替身见 WeChatStub、SmsStub、TimStub。
 */
public class HttpStubs {

    static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;

    public HttpStubs(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    /** 按方法和精确路径注册；其它方法 405，未注册路径 404（HttpServer 默认）。 */
    public void route(String method, String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            try {
                if (!ex.getRequestURI().getPath().equals(path)) {
                    send(ex, 404, Map.of("error", "not found"));
                } else if (!method.equalsIgnoreCase(ex.getRequestMethod())) {
                    send(ex, 405, Map.of("error", "method not allowed"));
                } else {
                    handler.handle(ex);
                }
            } catch (Exception e) {
                send(ex, 500, Map.of("error", String.valueOf(e)));
            } finally {
                ex.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** SHA-256 十六进制，用来从请求内容派生 token、session_key、手机号等。 */
    static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
