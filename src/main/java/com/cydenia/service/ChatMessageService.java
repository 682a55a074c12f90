package com.cydenia.service;

import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.dto.WsMessage;
import com.cydenia.entity.ChatConversation;
import com.cydenia.entity.ChatMessage;
import com.cydenia.entity.ChatMessageMongo;
import com.cydenia.handler.ChatWebSocketHandler;
import com.cydenia.mapper.UsersMapper;
import com.cydenia.pojo.Users;
import com.cydenia.repository.ChatConversationMapper;
import com.cydenia.repository.ChatMessageMapper;
import com.cydenia.repository.ChatMessageMongoRepository;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * 聊天消息服务 - 负责消息持久化和转发
 */
@Service
public class ChatMessageService {
    
    @Autowired
    private ChatMessageMapper chatMessageMapper;
    
    @Autowired
    private ChatConversationMapper conversationMapper;
    
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    
    @Autowired
    private ChatWebSocketHandler webSocketHandler;
    
    @Autowired
    private OnlineUserService onlineUserService;
    
    @Autowired
    private UsersMapper usersMapper;
    
    /**
     * Null when no Mongo repository bean exists; saveToMongoDB checks for this.
     */
    @Autowired(required = false)
    private ChatMessageMongoRepository mongoRepository;
    
    /**
     * 保存并转发消息
     * @param wsMessage WebSocket消息
     * @param senderSession 发送者Session（用于ACK）
     */
    public void saveAndForwardMessage(WsMessage wsMessage, WebSocketSession senderSession) {
        // Order matters: the ACK goes out only after the insert succeeds, so a failed insert means
        // no ACK and no forwarding. Any exception stops the remaining steps and is only printed,
        // never rethrown.
        try {
            // 1. 保存到数据库（状态为"已发送"）
            ChatMessage chatMessage = buildChatMessage(wsMessage);
            chatMessageMapper.insert(chatMessage);
            
            // 2. 发送ACK给发送者
            WsMessage ackMessage = new WsMessage();
            ackMessage.setType("ack");
            ackMessage.setMessageId(wsMessage.getMessageId());
            ackMessage.setTimestamp(System.currentTimeMillis());
            // The send result is ignored. A closed sender session loses the ACK, but the message
            // is still forwarded.
            sendToSession(senderSession, ackMessage);
            
            // 3. 转发给接收者
            forwardMessageToReceiver(wsMessage);
            
            // 4. 更新会话列表
            updateConversation(chatMessage);
            
            // 5. 增加未读数
            incrementUnreadCount(chatMessage.getToUserId(), chatMessage.getFromUserId());
            
        } catch (Exception e) {
            System.err.println("保存并转发消息失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 构建ChatMessage实体
     */
    private ChatMessage buildChatMessage(WsMessage wsMessage) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessageId(wsMessage.getMessageId());
        chatMessage.setConversationId(
            ChatMessage.generateConversationId(wsMessage.getFromUserId(), wsMessage.getToUserId())
        );
        chatMessage.setFromUserId(wsMessage.getFromUserId());
        chatMessage.setToUserId(wsMessage.getToUserId());
        // 双方昵称、头像（建会话时使用）
        Users fromUser = usersMapper.selectById(wsMessage.getFromUserId().intValue());
        Users toUser = usersMapper.selectById(wsMessage.getToUserId().intValue());
        chatMessage.setFromUserName(fromUser != null ? fromUser.getNickname() : null);
        chatMessage.setFromUserAvatar(fromUser != null ? fromUser.getAvatarUrl() : null);
        // The receiver's avatar is not carried on the message, so a new sender-side conversation
        // gets a null avatar.
        chatMessage.setToUserName(toUser != null ? toUser.getNickname() : null);
        chatMessage.setMessageType(wsMessage.getMessageType());
        chatMessage.setContent(wsMessage.getContent());
        chatMessage.setMediaUrl(wsMessage.getMediaUrl());
        chatMessage.setThumbnailUrl(wsMessage.getThumbnailUrl());
        chatMessage.setMediaSize(wsMessage.getMediaSize());
        chatMessage.setDuration(wsMessage.getDuration());
        // Status codes used in this class: 1 sent, 2 delivered, 3 read.
        chatMessage.setSendStatus(1);  // 已发送
        chatMessage.setSendTime(new Date());
        chatMessage.setRetryCount(0);
        chatMessage.setIsRecalled(0);
        chatMessage.setExtraData(wsMessage.getExtraData() != null ? 
                JSONUtil.toJsonStr(wsMessage.getExtraData()) : null);
        chatMessage.setCreateTime(new Date());
        chatMessage.setUpdateTime(new Date());
        return chatMessage;
    }
    
    /**
     * 转发消息给接收者
     */
    private void forwardMessageToReceiver(WsMessage wsMessage) {
        // 检查接收者是否在线
        if (onlineUserService.isUserOnline(wsMessage.getToUserId())) {
            // 在线：立即推送
            webSocketHandler.sendMessageToUser(wsMessage.getToUserId(), wsMessage);
            
            // 更新状态为"已送达"
            updateMessageStatus(wsMessage.getMessageId(), 2);  // 已送达
        } else {
            // 离线：消息已保存到数据库，用户上线后推送
            System.out.println("用户 " + wsMessage.getToUserId() + " 离线，消息将在上线后推送");
        }
    }
    
    /**
     * 更新消息状态
     */
    public void updateMessageStatus(String messageId, Integer status) {
        UpdateWrapper<ChatMessage> updateWrapper = new UpdateWrapper<>();
        updateWrapper.eq("message_id", messageId)
                .set("send_status", status)
                .set("update_time", new Date());
        
        // The Integer status is unboxed here, so a null status throws. Status 2 also stamps
        // deliver_time and 3 stamps read_time; other values change only the status.
        if (status == 2) {
            updateWrapper.set("deliver_time", new Date());
        } else if (status == 3) {
            updateWrapper.set("read_time", new Date());
        }
        
        // The entity is null, so only the wrapper's set clauses are written. An unknown messageId
        // updates zero rows without error.
        chatMessageMapper.update(null, updateWrapper);
    }
    
    /**
     * 更新会话列表
     */
    private void updateConversation(ChatMessage message) {
        // 更新发送者的会话
        updateUserConversation(message.getFromUserId(), message.getToUserId(), message, false);
        
        // 更新接收者的会话（增加未读数）
        updateUserConversation(message.getToUserId(), message.getFromUserId(), message, true);
    }
    
    /**
     * 更新用户会话列表
     */
    private void updateUserConversation(Long userId, Long targetUserId, ChatMessage message, boolean incrementUnread) {
        // Soft-deleted rows are not found, so a deleted conversation gets a new row on the next
        // message.
        ChatConversation conversation = conversationMapper.selectByUserIdAndTargetUserId(userId, targetUserId);
        
        if (conversation == null) {
            // 创建新会话
            conversation = new ChatConversation();
            conversation.setUserId(userId);
            conversation.setTargetUserId(targetUserId);
            
            // 设置对方用户信息
            if (userId.equals(message.getFromUserId())) {
                conversation.setTargetUserName(message.getToUserName());
                conversation.setTargetUserAvatar(null);
            } else {
                conversation.setTargetUserName(message.getFromUserName());
                conversation.setTargetUserAvatar(message.getFromUserAvatar());
            }
            
            // A new receiver-side row starts at 1 to count this message.
            conversation.setUnreadCount(incrementUnread ? 1 : 0);
        } else {
            // 更新未读数（库内原子自增，updateById 不写回读到的旧值）
            if (incrementUnread) {
                conversationMapper.incrementUnreadCount(userId, targetUserId);
            }
            // With the default not-null field strategy, updateById skips this null and leaves the
            // column as incremented in SQL.
            conversation.setUnreadCount(null);
        }
        
        // 更新最后消息
        conversation.setLastMessage(getMessagePreview(message));
        conversation.setLastMessageType(message.getMessageType());
        conversation.setLastMessageTime(message.getSendTime());
        conversation.setUpdateTime(new Date());
        
        // 保存或更新
        if (conversation.getId() == null) {
            conversationMapper.insert(conversation);
        } else {
            conversationMapper.updateById(conversation);
        }
        
        // 清除Redis缓存
        clearConversationListCache(userId);
    }
    
    /**
     * 获取消息预览文本
     */
    private String getMessagePreview(ChatMessage message) {
        // messageType is unboxed, so null throws. Text messages preview their full content.
        return switch (message.getMessageType()) {
            case 1 -> message.getContent();
            case 2 -> "[图片]";
            case 3 -> "[语音]";
            case 4 -> "[视频]";
            case 5 -> "[文件]";
            default -> "[未知消息]";
        };
    }
    
    /**
     * 增加未读数（Redis）
     */
    private void incrementUnreadCount(Long userId, Long fromUserId) {
        try {
            String key = "chat:unread:count:" + userId;
            // A per-receiver hash keyed by sender, kept alongside the database unread_count. A
            // Redis failure here is only logged, while the database count has already advanced.
            redisTemplate.opsForHash().increment(key, fromUserId.toString(), 1);
        } catch (Exception e) {
            System.err.println("⚠️ Redis 更新未读数失败: " + e.getMessage());
        }
    }
    
    /**
     * 标记消息为已读
     */
    public void markMessagesAsRead(Long userId, Long targetUserId) {
        // 1. 更新消息表
        chatMessageMapper.updateMessagesToRead(userId, targetUserId);
        
        // 2. 清空Redis未读数
        try {
            String key = "chat:unread:count:" + userId;
            // The sender's field is deleted rather than zeroed.
            redisTemplate.opsForHash().delete(key, targetUserId.toString());
        } catch (Exception e) {
            System.err.println("⚠️ Redis 清空未读数失败: " + e.getMessage());
        }
        
        // 3. 更新会话列表
        conversationMapper.clearUnreadCount(userId, targetUserId);
        
        // 4. 清除缓存
        clearConversationListCache(userId);
        
        // 5. 通知发送者消息已读
        WsMessage readReceipt = new WsMessage();
        readReceipt.setType("read");
        readReceipt.setFromUserId(userId);
        readReceipt.setToUserId(targetUserId);
        readReceipt.setTimestamp(System.currentTimeMillis());
        // The receipt goes to the other party, with fromUserId set to the reader.
        webSocketHandler.sendMessageToUser(targetUserId, readReceipt);
    }
    
    /**
     * 推送离线消息给用户
     */
    public void pushOfflineMessages(Long userId, WebSocketSession session) {
        try {
            // 查询离线消息
            List<ChatMessage> offlineMessages = chatMessageMapper.selectOfflineMessages(userId, 500);
            
            if (!offlineMessages.isEmpty()) {
                System.out.println("推送 " + offlineMessages.size() + " 条离线消息给用户 " + userId);
                
                // 逐条推送
                for (ChatMessage message : offlineMessages) {
                    // Each message is marked delivered only after its own send succeeds, so an
                    // exception mid-loop leaves later ones unmarked.
                    WsMessage wsMessage = convertToWsMessage(message);
                    if (!sendToSession(session, wsMessage)) {
                        break;  // 未送出：不标记已送达，下次上线再推
                    }
                    
                    // 更新状态为已送达
                    updateMessageStatus(message.getMessageId(), 2);
                }
            }
        } catch (Exception e) {
            System.err.println("推送离线消息失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 撤回消息
     */
    public void recallMessage(String messageId, Long userId, WebSocketSession session) {
        try {
            ChatMessage message = chatMessageMapper.selectByMessageId(messageId);
            
            if (message == null) {
                sendError(session, "消息不存在");
                return;
            }
            
            // Long ids are compared by value. A null sender id throws and is only logged.
            if (!message.getFromUserId().equals(userId)) {
                sendError(session, "只能撤回自己的消息");
                return;
            }
            
            // 检查撤回时间（2分钟内）
            long diff = System.currentTimeMillis() - message.getSendTime().getTime();
            // The window is 2 × 60 × 1000 = 120,000 ms; exactly 120,000 ms is still allowed.
            if (diff > 2 * 60 * 1000) {
                sendError(session, "超过撤回时间限制");
                return;
            }
            
            // 更新消息状态
            chatMessageMapper.recallMessage(messageId);
            
            // 通知接收者
            WsMessage recallNotice = new WsMessage();
            recallNotice.setType("recall");
            recallNotice.setMessageId(messageId);
            recallNotice.setFromUserId(userId);
            recallNotice.setToUserId(message.getToUserId());
            recallNotice.setTimestamp(System.currentTimeMillis());
            
            // Only the receiver is notified; the sender gets no success reply.
            webSocketHandler.sendMessageToUser(message.getToUserId(), recallNotice);
            
            System.out.println("消息已撤回: " + messageId);
            
        } catch (Exception e) {
            System.err.println("撤回消息失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 获取会话消息历史（分页）
     * 
     * @param userId 当前用户ID
     * @param targetUserId 目标用户ID
     * @param page 页码（从0开始）
     * @param size 每页大小
     * @return 消息列表
     */
    public IPage<ChatMessage> getConversationMessages(Long userId, Long targetUserId, int page, int size) {
        String conversationId = ChatMessage.generateConversationId(userId, targetUserId);
        Page<ChatMessage> pageParam = new Page<>(page + 1, size);  // MyBatis-Plus页码从1开始
        
        return chatMessageMapper.selectByConversationId(pageParam, conversationId);
    }
    
    /**
     * 获取会话消息历史（游标分页）
     * 
     * @param userId 当前用户ID
     * @param targetUserId 目标用户ID
     * @param lastMessageId 最后一条消息ID（找不到时返回最新一页）
     * @param size 每页大小
     * @return 消息列表（时间倒序）
     */
    public IPage<ChatMessage> getConversationMessagesWithCursor(Long userId, Long targetUserId, 
                                                                  String lastMessageId, int size) {
        String conversationId = ChatMessage.generateConversationId(userId, targetUserId);
        
        // 查询lastMessageId对应的消息，获取其ID
        ChatMessage lastMessage = chatMessageMapper.selectByMessageId(lastMessageId);
        // A null or unknown lastMessageId returns the newest page, as on first load.
        if (lastMessage == null) {
            // 首次加载，返回最新消息
            Page<ChatMessage> pageParam = new Page<>(1, size);
            return chatMessageMapper.selectByConversationId(pageParam, conversationId);
        }
        
        // 查询比lastMessage更早的消息
        QueryWrapper<ChatMessage> queryWrapper = new QueryWrapper<>();
        // The cursor is the row's auto id, not sendTime, and results run newest first. size is an
        // int, so only a number is appended.
        queryWrapper.eq("conversation_id", conversationId)
                    .lt("id", lastMessage.getId())
                    .orderByDesc("id")
                    .last("LIMIT " + size);
        
        List<ChatMessage> messages = chatMessageMapper.selectList(queryWrapper);
        
        // 构造分页对象
        Page<ChatMessage> page = new Page<>(1, size);
        page.setRecords(messages);
        // With total set to the page's own size, the page count is at most 1. A short or empty
        // page marks the end.
        page.setTotal(messages.size());  // 临时使用当前页大小
        
        return page;
    }
    
    /**
     * ChatMessage 转 WsMessage
     */
    private WsMessage convertToWsMessage(ChatMessage chatMessage) {
        WsMessage wsMessage = new WsMessage();
        wsMessage.setType("chat");
        wsMessage.setMessageId(chatMessage.getMessageId());
        wsMessage.setFromUserId(chatMessage.getFromUserId());
        wsMessage.setToUserId(chatMessage.getToUserId());
        wsMessage.setMessageType(chatMessage.getMessageType());
        wsMessage.setContent(chatMessage.getContent());
        wsMessage.setMediaUrl(chatMessage.getMediaUrl());
        wsMessage.setThumbnailUrl(chatMessage.getThumbnailUrl());
        wsMessage.setMediaSize(chatMessage.getMediaSize());
        wsMessage.setDuration(chatMessage.getDuration());
        // A null sendTime throws here, which ends the offline push loop through its outer catch.
        wsMessage.setTimestamp(chatMessage.getSendTime().getTime());
        
        if (chatMessage.getExtraData() != null) {
            // extraData is stored as a JSON string by buildChatMessage and parsed back to a map
            // here.
            @SuppressWarnings("unchecked")
            Map<String, Object> extraDataMap = JSONUtil.toBean(chatMessage.getExtraData(), Map.class);
            wsMessage.setExtraData(extraDataMap);
        }
        
        return wsMessage;
    }
    
    /**
     * 发送消息到指定Session
     */
    private boolean sendToSession(WebSocketSession session, WsMessage message) {
        // A null or closed session returns false without sending; an IOException also returns
        // false.
        if (session != null && session.isOpen()) {
            try {
                String json = JSONUtil.toJsonStr(message);
                // 与 ChatWebSocketHandler 的发送在同一会话上串行
                synchronized (session) {
                    session.sendMessage(new TextMessage(json));
                }
                return true;
            } catch (IOException e) {
                System.err.println("发送消息失败: " + e.getMessage());
            }
        }
        return false;
    }
    
    /**
     * 发送错误消息
     */
    private void sendError(WebSocketSession session, String errorMessage) {
        WsMessage error = new WsMessage();
        error.setType("error");
        error.setErrorMessage(errorMessage);
        error.setTimestamp(System.currentTimeMillis());
        sendToSession(session, error);
    }
    
    /**
     * 清除会话列表缓存
     */
    private void clearConversationListCache(Long userId) {
        try {
            String key = "chat:conversation:" + userId;
            redisTemplate.delete(key);
        } catch (Exception e) {
            System.err.println("⚠️ Redis 清除缓存失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据消息ID获取消息
     */
    public ChatMessage getMessageByMessageId(String messageId) {
        QueryWrapper<ChatMessage> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("message_id", messageId);
        return chatMessageMapper.selectOne(queryWrapper);
    }
    
    /**
     * 保存聊天消息
     */
    public void saveChatMessage(ChatMessage chatMessage) {
        // 1. 存储到MySQL
        chatMessageMapper.insert(chatMessage);
        // MySQL comes first and is not guarded: if the insert throws, the Mongo copy is skipped
        // and the exception reaches the caller.
        System.out.println("✅ 消息已保存到MySQL: " + chatMessage.getMessageId());

        // 2. 同步存储到MongoDB
        saveToMongoDB(chatMessage);
    }
    
    /**
     * 保存消息到MongoDB（失败不影响主流程）
     * 只有在MongoDB配置时才保存
     */
    private void saveToMongoDB(ChatMessage chatMessage) {
        // 如果MongoDB未配置，直接跳过
        if (mongoRepository == null) {
            System.out.println("⚠️ MongoDB未配置，跳过MongoDB存储");
            return;
        }
        
        try {
            // 转换为MongoDB对象
            ChatMessageMongo mongoMessage = new ChatMessageMongo();
            mongoMessage.setMessageId(chatMessage.getMessageId());
            mongoMessage.setConversationId(chatMessage.getConversationId());
            mongoMessage.setFromUserId(chatMessage.getFromUserId());
            mongoMessage.setFromUserName(chatMessage.getFromUserName());
            mongoMessage.setFromUserAvatar(chatMessage.getFromUserAvatar());
            mongoMessage.setToUserId(chatMessage.getToUserId());
            mongoMessage.setToUserName(chatMessage.getToUserName());
            mongoMessage.setMessageType(chatMessage.getMessageType());
            mongoMessage.setContent(chatMessage.getContent());
            mongoMessage.setMediaUrl(chatMessage.getMediaUrl());
            mongoMessage.setThumbnailUrl(chatMessage.getThumbnailUrl());
            mongoMessage.setMediaSize(chatMessage.getMediaSize());
            mongoMessage.setDuration(chatMessage.getDuration());
            mongoMessage.setSendStatus(chatMessage.getSendStatus());
            mongoMessage.setSendTime(chatMessage.getSendTime());
            mongoMessage.setDeliverTime(chatMessage.getDeliverTime());
            mongoMessage.setReadTime(chatMessage.getReadTime());
            // Every message written through this path is tagged with the same source value.
            mongoMessage.setSource("TIM");
            // Mongo timestamps record the sync time, not the message's create time.
            mongoMessage.setCreatedAt(new Date());
            mongoMessage.setUpdatedAt(new Date());

            // 保存到MongoDB
            mongoRepository.save(mongoMessage);
            System.out.println("✅ 消息已同步到MongoDB: " + chatMessage.getMessageId());
        } catch (Exception e) {
            // MongoDB存储失败不影响主流程，只记录日志
            System.err.println("⚠️ MongoDB存储失败（不影响主流程）: " + e.getMessage());
        }
    }
    
    /**
     * 更新或创建会话
     */
    public void updateOrCreateConversation(Long fromUserId, Long toUserId, 
                                            String content, Integer messageType, Date sendTime) {
        // 更新发送者的会话
        updateUserConversationSimple(fromUserId, toUserId, content, messageType, sendTime, false);
        
        // 更新接收者的会话（增加未读数）
        updateUserConversationSimple(toUserId, fromUserId, content, messageType, sendTime, true);
    }
    
    /**
     * 更新用户会话（简化版本）
     */
    private void updateUserConversationSimple(Long userId, Long targetUserId, 
                                               String content, Integer messageType, 
                                               Date sendTime, boolean incrementUnread) {
        // 1. 查询现有会话
        ChatConversation conversation = conversationMapper.selectByUserIdAndTargetUserId(userId, targetUserId);
        
        if (conversation == null) {
            // 创建新会话
            conversation = new ChatConversation();
            conversation.setUserId(userId);
            conversation.setTargetUserId(targetUserId);
            
            // 查询并设置对方用户信息
            try {
                // Narrowed to Integer as in buildChatMessage. A missing user or a lookup error
                // falls back to a generated name with the id.
                Users targetUser = usersMapper.selectById(targetUserId.intValue());
                if (targetUser != null) {
                    conversation.setTargetUserName(targetUser.getNickname());
                    conversation.setTargetUserAvatar(targetUser.getAvatarUrl());
                } else {
                    conversation.setTargetUserName("用户" + targetUserId);
                }
            } catch (Exception e) {
                conversation.setTargetUserName("用户" + targetUserId);
            }
            
            conversation.setUnreadCount(incrementUnread ? 1 : 0);
            // Only this path sets createTime on new rows.
            conversation.setCreateTime(new Date());
        } else {
            // 更新未读数
            if (incrementUnread) {
                // Unlike updateUserConversation, this path increments in memory and writes the
                // count back through updateById. A null stored count throws.
                conversation.setUnreadCount(conversation.getUnreadCount() + 1);
            }
        }
        
        // 2. 更新最后消息
        conversation.setLastMessage(getMessagePreviewSimple(content, messageType));
        conversation.setLastMessageType(messageType);
        conversation.setLastMessageTime(sendTime);
        conversation.setUpdateTime(new Date());
        
        // 3. 保存或更新
        if (conversation.getId() == null) {
            conversationMapper.insert(conversation);
        } else {
            conversationMapper.updateById(conversation);
        }
        
        // 4. 清除缓存
        clearConversationListCache(userId);
    }
    
    /**
     * 获取消息预览文本（简化版本）
     */
    private String getMessagePreviewSimple(String content, Integer messageType) {
        // Same mapping as getMessagePreview; keep both in step.
        return switch (messageType) {
            case 1 -> content;
            case 2 -> "[图片]";
            case 3 -> "[语音]";
            case 4 -> "[视频]";
            case 5 -> "[文件]";
            default -> "[未知消息]";
        };
    }
    
}
