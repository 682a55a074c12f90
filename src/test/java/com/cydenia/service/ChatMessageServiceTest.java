/*
 * Calls the chat message service directly inside a running application and checks its effects on
 * the chat_message and chat_conversation tables, the Redis unread-count hashes and the Mongo
 * chat_messages collection. Most tests build messages with insertMessage, which writes rows whose
 * send times are spaced out by whole seconds, so the newest-first order is known in advance. User
 * ids are random values between 1.5 and 2 billion, so the conversations a test builds do not
 * collide with other data. Conversations are checked through the conversation helper, which reads
 * one row per user and target pair.
 */
package com.cydenia.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.cydenia.dto.WsMessage;
import com.cydenia.entity.ChatMessage;
import com.cydenia.repository.ChatConversationMapper;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.socket.WebSocketSession;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;

/**
 * 在启动的程序中直接调用 ChatMessageService（没有控制器暴露这些方法）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ChatMessageServiceTest {

    @Autowired
    private ChatMessageService chatMessageService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private ChatConversationMapper conversationMapper;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void historyIsPagedNewestFirstAndCursorReturnsOlderMessages() {
        // u and t form one conversation; because m2 is sent in the other direction, its
        // conversation id must come out the same as for u to t.
        long u = ThreadLocalRandom.current().nextLong(1_500_000_000L, 2_000_000_000L), t = u + 1;
        // m1 was sent 3 seconds ago, m2 2 seconds ago and m3 1 second ago, so newest first is m3,
        // m2, m1.
        String m1 = insertMessage(u, t, 3), m2 = insertMessage(t, u, 2), m3 = insertMessage(u, t, 1);

        // The user ids are passed in reverse order and the page index starts at 0; page 0 of size
        // 2 holds the two newest, and page 1 holds m1 alone.
        IPage<ChatMessage> first = chatMessageService.getConversationMessages(t, u, 0, 2);
        assertEquals(List.of(m3, m2), ids(first.getRecords()));
        assertEquals(3, first.getTotal());
        assertEquals(List.of(m1), ids(chatMessageService.getConversationMessages(u, t, 1, 2).getRecords()));

        // With m2 as the cursor, only messages older than m2 come back, which is m1.
        assertEquals(List.of(m1), ids(chatMessageService.getConversationMessagesWithCursor(u, t, m2, 5).getRecords()));
        // A cursor id that matches no message returns the newest page, as if no cursor had been
        // given.
        assertEquals(List.of(m3, m2), ids(chatMessageService.getConversationMessagesWithCursor(u, t, "none-" + m1, 2).getRecords()));

        assertEquals(t, chatMessageService.getMessageByMessageId(m2).getFromUserId());
    }

    @Test
    void conversationsAreCreatedThenUpdatedAndReadClearsUnread() {
        String phone = "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(90_000_000));
        // t is a real users row nicknamed 小红; u has no users row.
        jdbcTemplate.update("INSERT INTO users (phone, nickname) VALUES (?, '小红')", phone);
        long t = jdbcTemplate.queryForObject("SELECT user_id FROM users WHERE phone = ?", Long.class, phone);
        long u = ThreadLocalRandom.current().nextLong(1_500_000_000L, 2_000_000_000L);

        // The second update sends an image (type 2), so last_message shows the [图片] placeholder
        // rather than the URL.
        chatMessageService.updateOrCreateConversation(u, t, "在吗", 1, new Date());
        chatMessageService.updateOrCreateConversation(u, t, "http://a/p.png", 2, new Date());
        assertEquals(Map.of("target_user_name", "小红", "unread_count", 0, "last_message", "[图片]"), conversation(u, t));
        // On the receiver's row unread_count rises once per update (2 here), while the sender's
        // own row stays at 0. Because u has no users row, the name falls back to 用户 followed by
        // the id.
        assertEquals(Map.of("target_user_name", "用户" + u, "unread_count", 2, "last_message", "[图片]"), conversation(t, u));

        String unread = insertMessage(u, t, 1);
        // This message comes from a third user, so marking u's messages as read must leave its
        // status at 1.
        String other = insertMessage(u + 1, t, 1);
        redis.opsForHash().put("chat:unread:count:" + t, String.valueOf(u), "2");
        // The reader is the first argument: t reads what u sent. This clears the conversation
        // count, the Redis hash field and moves only u's messages to status 3.
        chatMessageService.markMessagesAsRead(t, u);
        assertEquals(3, status(unread));
        assertEquals(1, status(other));
        assertEquals(0, conversation(t, u).get("unread_count"));
        assertNull(redis.opsForHash().get("chat:unread:count:" + t, String.valueOf(u)));

        // Both increments run inside one transaction, and each adds one to the same row, giving 2.
        transactionTemplate.executeWithoutResult(tx -> {
            conversationMapper.incrementUnreadCount(t, u);
            conversationMapper.incrementUnreadCount(t, u);
        });
        assertEquals(2, conversation(t, u).get("unread_count"));

        WsMessage first = new WsMessage();
        first.setMessageId(UUID.randomUUID().toString());
        first.setFromUserId(t);
        first.setToUserId(u + 2);
        first.setMessageType(1);
        first.setContent("你好");
        // A null session means no forwarding target; the receiver still gets a conversation row
        // named after the sender's nickname.
        chatMessageService.saveAndForwardMessage(first, null);
        assertEquals("小红", conversation(u + 2, t).get("target_user_name"));
    }

    @Test
    void offlineMessageNotSentToClosedSessionStaysUndelivered() {
        long u = ThreadLocalRandom.current().nextLong(1_500_000_000L, 2_000_000_000L);
        String id = insertMessage(u, u + 1, 1);
        // A Mockito mock reports isOpen as false, so nothing is pushed and the message stays at
        // send status 1.
        chatMessageService.pushOfflineMessages(u + 1, mock(WebSocketSession.class));
        assertEquals(1, status(id));
    }

    @Test
    void saveChatMessageStoresRowAndMongoCopy() {
        long u = ThreadLocalRandom.current().nextLong(1_500_000_000L, 2_000_000_000L);
        ChatMessage message = new ChatMessage();
        message.setMessageId(UUID.randomUUID().toString());
        message.setConversationId(ChatMessage.generateConversationId(u, u + 1));
        message.setFromUserId(u);
        message.setToUserId(u + 1);
        message.setMessageType(1);
        message.setContent("存一份");
        chatMessageService.saveChatMessage(message);

        assertEquals("存一份", jdbcTemplate.queryForObject("SELECT content FROM chat_message WHERE message_id = ?", String.class, message.getMessageId()));
        // The Mongo copy uses snake_case field names and is marked with source TIM.
        Document copy = mongoTemplate.findOne(Query.query(Criteria.where("message_id").is(message.getMessageId())), Document.class, "chat_messages");
        assertNotNull(copy);
        assertEquals("存一份", copy.get("content"));
        assertEquals(u, copy.get("from_user_id"));
        assertEquals(message.getConversationId(), copy.get("conversation_id"));
        assertEquals("TIM", copy.get("source"));
    }

    private String insertMessage(long from, long to, int secondsAgo) {
        String id = UUID.randomUUID().toString();
        // send_status 1 is the starting status that the read and offline tests compare against;
        // send_time is moved back by secondsAgo seconds to fix the order.
        jdbcTemplate.update("INSERT INTO chat_message (message_id, conversation_id, from_user_id, to_user_id, message_type, content, send_status, send_time) "
                + "VALUES (?, ?, ?, ?, 1, 'x', 1, ?)", id, ChatMessage.generateConversationId(from, to), from, to,
                new Timestamp(System.currentTimeMillis() - secondsAgo * 1000L));
        return id;
    }

    private int status(String messageId) {
        return jdbcTemplate.queryForObject("SELECT send_status FROM chat_message WHERE message_id = ?", Integer.class, messageId);
    }

    private Map<String, Object> conversation(long userId, long targetUserId) {
        return jdbcTemplate.queryForMap("SELECT target_user_name, unread_count, last_message FROM chat_conversation "
                + "WHERE user_id = ? AND target_user_id = ?", userId, targetUserId);
    }

    private static List<String> ids(List<ChatMessage> messages) {
        return messages.stream().map(ChatMessage::getMessageId).toList();
    }
}
