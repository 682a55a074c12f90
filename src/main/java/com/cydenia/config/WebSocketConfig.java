/*
 * Registers the chat WebSocket endpoint behind a handshake check. The interceptor reads userId and
 * token from the query string and asks JwtUtil for the user ID inside the token. The upgrade
 * proceeds only when both agree. The accepted ID is stored as a Long in the session attributes,
 * which ChatWebSocketHandler receives with the session. Any origin may connect.
 */
package com.cydenia.config;

import com.cydenia.handler.ChatWebSocketHandler;
import com.cydenia.util.JwtUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * WebSocket 配置：聊天连接地址 /api/chatfriend/ws?userId=xxx&token=登录返回的 token
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Autowired
    private ChatWebSocketHandler chatWebSocketHandler;

    @Autowired
    private JwtUtil jwtUtil;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(chatWebSocketHandler, "/api/chatfriend/ws")
                .addInterceptors(new UserIdHandshakeInterceptor())
                .setAllowedOriginPatterns("*");
    }

    /**
     * 握手时校验查询参数 token 属于 userId，再把 userId（Long）放入会话属性，供 ChatWebSocketHandler 读取
     */
    private class UserIdHandshakeInterceptor implements HandshakeInterceptor {

        @Override
        public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                       WebSocketHandler wsHandler, Map<String, Object> attributes) {
            String userId = UriComponentsBuilder.fromUri(request.getURI()).build()
                    .getQueryParams().getFirst("userId");
            // The URI is parsed a second time for the token, and a missing token passes null to
            // getUserId.
            Long tokenUserId = jwtUtil.getUserId(UriComponentsBuilder.fromUri(request.getURI()).build()
                    .getQueryParams().getFirst("token"));
            // The comparison is on text. For example, userId=42 with a token carrying 42 passes,
            // while a token carrying 7, or userId=042 with a token carrying 42, is refused.
            if (tokenUserId == null || !tokenUserId.toString().equals(userId)) {
                // token 缺失、无效或不属于该 userId：拒绝握手
                return false;
            }
            try {
                attributes.put("userId", Long.valueOf(userId));
            } catch (NumberFormatException e) {
                // userId 缺失或不是数字：不放入属性，处理器不会登记该连接
            }
            // Returning true lets the upgrade continue; returning false ends the handshake before
            // the handler ever sees a session.
            return true;
        }

        @Override
        public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                   WebSocketHandler wsHandler, Exception exception) {
        }
    }
}
