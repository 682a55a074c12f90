/*
 * Bridges WebSocket connections to the chat services. Each connection's user id, taken from the
 * session attributes, is recorded in two static maps so a session can be found by user and a user
 * by session. Incoming text frames are parsed into WsMessage objects, stamped with the sender from
 * the map, and dispatched by type to the heartbeat, chat, acknowledgement, recall, typing and
 * read-receipt handlers. Saving and forwarding of chat messages go to ChatMessageService, while
 * OnlineUserService is told of connects, heartbeats and disconnects. Because the maps are static,
 * other components can look up sessions through the static accessors without holding this bean.
 */
package com.cydenia.handler;

import cn.hutool.core.util.IdUtil;
import cn.hutool.json.JSONUtil;

import com.cydenia.dto.WsMessage;
import com.cydenia.service.ChatMessageService;
import com.cydenia.service.OnlineUserService;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * WebSocket消息处理器
 */
@Component
public class ChatWebSocketHandler implements WebSocketHandler {

    /**
     * The chat service is injected as a lazy proxy, so the real bean is resolved on first use
     * rather than when this handler is created.
     */
    @Autowired
    @Lazy
    private ChatMessageService chatMessageService;

    @Autowired
    private OnlineUserService onlineUserService;

    // 在线用户映射：userId -> WebSocketSession
    private static final ConcurrentHashMap<Long, WebSocketSession> USER_SESSIONS = new ConcurrentHashMap<>();
    // 会话ID映射：sessionId -> userId
    private static final ConcurrentHashMap<String, Long> SESSION_USERS = new ConcurrentHashMap<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        // 从会话属性中获取用户ID
        Long userId = (Long) session.getAttributes().get("userId");

        // Without a userId attribute the connection is never registered, so every later frame on
        // it is dropped by the lookup in handleMessage.
        if (userId != null) {
            // 存储会话映射
            USER_SESSIONS.put(userId, session);
            // A second connection for the same user replaces the first in USER_SESSIONS, but the
            // older session keeps its own SESSION_USERS entry until it closes.
            SESSION_USERS.put(session.getId(), userId);

            // 更新在线状态（使用 OnlineUserService）
            onlineUserService.userOnline(userId, session.getId());

            System.out.println("用户 " + userId + " WebSocket连接成功，sessionId: " + session.getId());

            // 发送上线通知
            WsMessage onlineMsg = new WsMessage();
            onlineMsg.setType("online");
            onlineMsg.setFromUserId(userId);
            onlineMsg.setTimestamp(System.currentTimeMillis());
            sendMessage(session, onlineMsg);

            // 推送该用户的离线消息
            chatMessageService.pushOfflineMessages(userId, session);
        }
    }

    @Override
    public void handleMessage(
            WebSocketSession session,
            WebSocketMessage<?> message) throws Exception {

        Long userId = SESSION_USERS.get(session.getId());
        if (userId == null) {
            System.err.println("未找到会话对应的用户ID: " + session.getId());
            return;
        }

        String payload = message.getPayload().toString();
        System.out.println("收到用户 " + userId + " 的消息: " + payload);

        // A malformed payload or a missing type lands in the catch below, because switching on a
        // null string throws NullPointerException. The catch replies to the sender with an error
        // frame and leaves the connection open.
        try {
            // 解析消息
            WsMessage wsMessage = JSONUtil.toBean(payload, WsMessage.class);
            // Any sender given in the payload is overwritten with the id bound to this session.
            wsMessage.setFromUserId(userId);

            // 根据消息类型处理
            switch (wsMessage.getType()) {
                case "ping":
                    // 处理心跳
                    handlePing(session, wsMessage);
                    break;
                case "chat":
                    // 处理聊天消息
                    handleChatMessage(session, wsMessage);
                    break;
                case "ack":
                    // 处理消息接收确认
                    handleAck(session, wsMessage);
                    break;
                case "recall":
                    // 处理消息撤回
                    handleRecall(session, wsMessage);
                    break;
                case "typing":
                    // 处理正在输入状态
                    handleTyping(session, wsMessage);
                    break;
                case "read":
                    // 处理已读回执
                    handleReadReceipt(session, wsMessage);
                    break;
                default:
                    System.err.println("未知的消息类型: " + wsMessage.getType());
                    break;
            }
        } catch (Exception e) {
            System.err.println("处理消息异常: " + e.getMessage());
            e.printStackTrace();

            // 发送错误响应
            WsMessage errorMsg = new WsMessage();
            errorMsg.setType("error");
            errorMsg.setErrorMessage("消息处理失败: " + e.getMessage());
            sendMessage(session, errorMsg);
        }
    }

    /**
     * 处理心跳消息
     */
    private void handlePing(WebSocketSession session, WsMessage message) throws IOException {
        Long userId = message.getFromUserId();

        // 更新心跳时间
        onlineUserService.updateHeartbeat(userId);

        // 发送pong响应
        WsMessage pong = new WsMessage();
        pong.setType("pong");
        pong.setTimestamp(System.currentTimeMillis());
        sendMessage(session, pong);
    }

    /**
     * 处理聊天消息
     */
    private void handleChatMessage(WebSocketSession session, WsMessage message) {
        // 生成消息ID
        if (message.getMessageId() == null || message.getMessageId().isEmpty()) {
            // Hutool's simpleUUID gives a 32-character hex id without dashes; an id the client
            // supplied is kept as is.
            message.setMessageId(IdUtil.simpleUUID());
        }

        // 调用服务层保存并转发消息
        chatMessageService.saveAndForwardMessage(message, session);
    }

    /**
     * 处理消息确认
     */
    private void handleAck(WebSocketSession session, WsMessage message) {
        // 更新消息状态为 2
        chatMessageService.updateMessageStatus(message.getMessageId(), 2);
    }

    /**
     * 处理消息撤回
     */
    private void handleRecall(WebSocketSession session, WsMessage message) {
        chatMessageService.recallMessage(message.getMessageId(), message.getFromUserId(), session);
    }

    /**
     * 处理正在输入状态
     */
    private void handleTyping(WebSocketSession session, WsMessage message) {
        // 转发给对方
        WebSocketSession targetSession = USER_SESSIONS.get(message.getToUserId());
        // Typing notices are forwarded unchanged and dropped when the recipient is offline. A null
        // toUserId makes ConcurrentHashMap.get throw, which handleMessage reports as an error.
        if (targetSession != null && targetSession.isOpen()) {
            sendMessage(targetSession, message);
        }
    }

    /**
     * 处理已读回执
     */
    private void handleReadReceipt(WebSocketSession session, WsMessage message) {
        // Passes the reader, who is the session's user, and the peer named in toUserId.
        chatMessageService.markMessagesAsRead(message.getFromUserId(), message.getToUserId());
    }

    @Override
    public void handleTransportError(
            WebSocketSession session,
            Throwable exception) throws Exception {

        Long userId = SESSION_USERS.get(session.getId());
        System.err.println("WebSocket传输错误，用户: " + userId + ", 错误: " + exception.getMessage());

        // Closing after a transport error lets afterConnectionClosed remove the map entries and
        // mark the user offline.
        if (session.isOpen()) {
            session.close();
        }
    }

    @Override
    public void afterConnectionClosed(
            WebSocketSession session,
            CloseStatus closeStatus) throws Exception {

        Long userId = SESSION_USERS.get(session.getId());

        // When a user reconnects and the older connection closes later, the newer registration is
        // kept. The offline call is still made with the closing session's own id.
        if (userId != null) {
            // 移除会话映射（仅当映射仍指向本会话时）
            USER_SESSIONS.remove(userId, session);
            SESSION_USERS.remove(session.getId());

            // 更新在线状态为离线
            onlineUserService.userOffline(userId, session.getId());

            System.out.println("用户 " + userId + " WebSocket连接关闭，原因: " + closeStatus);
        }
    }

    @Override
    public boolean supportsPartialMessages() {
        // Returning false makes Spring deliver each message whole, so getPayload in handleMessage
        // holds the full text.
        return false;
    }

    /**
     * 发送消息给指定会话
     */
    private void sendMessage(WebSocketSession session, WsMessage message) {
        // Null or closed sessions are skipped without error. A failed send is only logged, so
        // callers never receive an IOException from here.
        if (session != null && session.isOpen()) {
            try {
                String json = JSONUtil.toJsonStr(message);
                // 同一会话可能被多个线程同时发送（如转发的输入状态与心跳回复），会话不支持并发发送
                synchronized (session) {
                    session.sendMessage(new TextMessage(json));
                }
            } catch (IOException e) {
                System.err.println("发送WebSocket消息失败: " + e.getMessage());
            }
        }
    }

    /**
     * 发送消息给指定用户
     */
    public void sendMessageToUser(Long userId, WsMessage message) {
        WebSocketSession session = USER_SESSIONS.get(userId);
        // Unknown users are ignored; a null userId throws from ConcurrentHashMap.get.
        if (session != null) {
            sendMessage(session, message);
        }
    }

    /**
     * 获取用户会话
     */
    public static WebSocketSession getUserSession(Long userId) {
        return USER_SESSIONS.get(userId);
    }

    /**
     * 检查用户是否在线
     */
    public static boolean isUserOnline(Long userId) {
        WebSocketSession session = USER_SESSIONS.get(userId);
        // An entry can remain after its socket has closed, so presence also requires isOpen.
        return session != null && session.isOpen();
    }
}
