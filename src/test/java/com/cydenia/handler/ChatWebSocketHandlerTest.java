/*
 * Opens real WebSocket clients against the server on its random port and exchanges JSON frames
 * chosen by their `type` field. The tests check the replies, the send status and conversation rows
 * in the database, and the online keys and unread hash kept in Redis. Each Client pairs a session
 * with a queue that the client's listener fills. Client.next waits up to five seconds for the next
 * message and asserts its type, so each test must read messages in the order the server sends
 * them. connect and close wrap every test: connect first takes the "online" message, and close
 * waits for the user's online key to disappear.
 */
package com.cydenia.handler;

import com.cydenia.util.JwtUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 用真实的 WebSocket 客户端连到随机端口上运行的程序：/api/chatfriend/ws?userId=&token=
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ChatWebSocketHandlerTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @LocalServerPort
    private int port;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private JwtUtil jwtUtil;

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own pair
     * of ids from [1.5e9, 2e9), with `b` just above `a`.
     */
    private final long a = ThreadLocalRandom.current().nextLong(1_500_000_000L, 2_000_000_000L), b = a + 1;

    @Test
    void chatIsStoredAckedDeliveredCountedThenReadAndUserGoesOfflineOnClose() throws Exception {
        Client ca = connect(a), cb = connect(b);
        // Connecting must set a Redis key under `chat:online:users:` for the user.
        assertTrue(redis.hasKey("chat:online:users:" + a));
        String id = UUID.randomUUID().toString();
        // The client chooses the messageId; the server's ack and the delivered chat carry it back.
        ca.send(Map.of("type", "chat", "messageId", id, "toUserId", b, "messageType", 1, "content", "你好"));
        assertEquals(id, ca.next("ack").get("messageId").asText());
        JsonNode got = cb.next("chat");
        assertEquals(a, got.get("fromUserId").asLong());
        assertEquals("你好", got.get("content").asText());
        // The unread counter sits in b's Redis hash under a's id as the string "1". It is polled
        // because the update may finish after delivery.
        await(() -> "1".equals(unread(b, a)));
        // Send status 2 means the message was delivered to an online recipient. The conversation
        // rows that follow are per side: the sender has 0 unread and the receiver has 1.
        assertEquals(2, status(id));
        assertEquals(Map.of("unread_count", 0, "last_message", "你好"), conversation(a, b));
        assertEquals(Map.of("unread_count", 1, "last_message", "你好"), conversation(b, a));

        // A read frame from b notifies a and moves the message to status 3. It clears the unread
        // count in the database and removes the Redis hash field, so the lookup gives null.
        cb.send(Map.of("type", "read", "toUserId", a));
        assertEquals(b, ca.next("read").get("fromUserId").asLong());
        assertEquals(3, status(id));
        assertEquals(0, conversation(b, a).get("unread_count"));
        assertNull(unread(b, a));

        cb.send(Map.of("type", "ping"));
        cb.next("pong");
        close(ca, cb);
    }

    @Test
    void messagesStoredWhileOfflineArePushedOnConnect() throws Exception {
        Client ca = connect(a);
        String id = UUID.randomUUID().toString();
        ca.send(Map.of("type", "chat", "messageId", id, "toUserId", b, "messageType", 1, "content", "留言"));
        ca.next("ack");
        await(() -> "1".equals(unread(b, a)));
        // With b offline, the message stays at status 1 while the unread counter still rises.
        assertEquals(1, status(id));

        // The stored message is pushed when b connects, after the online message, and its status
        // then moves to 2.
        Client cb = connect(b);
        assertEquals(id, cb.next("chat").get("messageId").asText());
        await(() -> status(id) == 2);
        close(ca, cb);
    }

    @Test
    void recallOnlyOwnMessageWithinTwoMinutes() throws Exception {
        Client ca = connect(a), cb = connect(b);
        String id = UUID.randomUUID().toString();
        ca.send(Map.of("type", "chat", "messageId", id, "toUserId", b, "messageType", 1, "content", "撤回我"));
        ca.next("ack");
        cb.next("chat");
        // This message is inserted with a send time three minutes ago, past the recall limit.
        String old = insertMessage(a, b, System.currentTimeMillis() - 3 * 60 * 1000);

        // The three refusals are tested in turn: another user's message, a message that is too
        // old, and an unknown id. Each is answered on the requester's own session.
        cb.send(Map.of("type", "recall", "messageId", id));
        assertEquals("只能撤回自己的消息", cb.next("error").get("errorMessage").asText());
        ca.send(Map.of("type", "recall", "messageId", old));
        assertEquals("超过撤回时间限制", ca.next("error").get("errorMessage").asText());
        ca.send(Map.of("type", "recall", "messageId", "none-" + id));
        assertEquals("消息不存在", ca.next("error").get("errorMessage").asText());
        // A successful recall notifies the recipient and sets `is_recalled` to 1.
        ca.send(Map.of("type", "recall", "messageId", id));
        assertEquals(id, cb.next("recall").get("messageId").asText());
        assertEquals(1, jdbcTemplate.queryForObject("SELECT is_recalled FROM chat_message WHERE message_id = ?", Integer.class, id));
        close(ca, cb);
    }

    @Test
    void typingIsForwardedAckMarksDeliveredUnknownIsIgnoredMalformedAnswersError() throws Exception {
        Client ca = connect(a), cb = connect(b);
        ca.send(Map.of("type", "typing", "toUserId", b));
        assertEquals(a, cb.next("typing").get("fromUserId").asLong());

        String id = insertMessage(a, b, System.currentTimeMillis());
        // The ack arrives without a reply of its own. The ping/pong round trip after it marks the
        // point by which the ack has been processed, assuming frames from one session are handled
        // in order, so status 2 can then be checked without polling.
        cb.send(Map.of("type", "ack", "messageId", id));
        cb.send(Map.of("type", "ping"));
        cb.next("pong");
        assertEquals(2, status(id));

        // The unknown type is expected to produce no reply. The next message must therefore be the
        // error caused by the non-JSON text.
        ca.send(Map.of("type", "nonsense"));
        ca.session.sendMessage(new TextMessage("not json"));
        assertTrue(ca.next("error").get("errorMessage").asText().startsWith("消息处理失败"));
        close(ca, cb);
    }

    @Test
    void handshakeWithAnotherUsersTokenOrNoneIsRefused() {
        String url = "ws://localhost:" + port + "/api/chatfriend/ws?userId=" + a;
        // A token for b used with userId=a, and a request with no token, must both fail the
        // handshake. The failure surfaces as an ExecutionException from the future.
        assertThrows(ExecutionException.class, () -> new StandardWebSocketClient().doHandshake(new TextWebSocketHandler(),
                url + "&token=" + jwtUtil.generateToken(Map.of("userId", b))).get(5, TimeUnit.SECONDS));
        assertThrows(ExecutionException.class, () -> new StandardWebSocketClient().doHandshake(new TextWebSocketHandler(), url).get(5, TimeUnit.SECONDS));
    }

    @Test
    void typingRelaysAndPongsSentToOneSessionAtOnceAllArrive() throws Exception {
        Client ca = connect(a), cb = connect(b);
        // The 300 typing frames relayed from a and the 300 pongs for b's own pings all go to b's
        // session at the same time. All 600 must arrive, and each must be typing or pong.
        for (int i = 0; i < 300; i++) {
            ca.send(Map.of("type", "typing", "toUserId", b));
            cb.send(Map.of("type", "ping"));
        }
        for (int i = 0; i < 600; i++) {
            JsonNode m = cb.inbox.poll(5, TimeUnit.SECONDS);
            assertTrue(m != null && Set.of("typing", "pong").contains(m.get("type").asText()), "第 " + i + " 条: " + m);
        }
        close(ca, cb);
    }

    private int status(String messageId) {
        return jdbcTemplate.queryForObject("SELECT send_status FROM chat_message WHERE message_id = ?", Integer.class, messageId);
    }

    /**
     * Returns null when the hash field is absent, which is how a cleared counter is recognised.
     */
    private Object unread(long userId, long fromUserId) {
        return redis.opsForHash().get("chat:unread:count:" + userId, String.valueOf(fromUserId));
    }

    private Map<String, Object> conversation(long userId, long targetUserId) {
        return jdbcTemplate.queryForMap("SELECT unread_count, last_message FROM chat_conversation WHERE user_id = ? AND target_user_id = ?",
                userId, targetUserId);
    }

    private String insertMessage(long from, long to, long sendTime) {
        String id = UUID.randomUUID().toString();
        // The row is written directly with status 1 and content 'x', bypassing the handler, so
        // Redis and the conversation rows are not touched. The conversation id is "from_to", for
        // example "1500000000_1500000001".
        jdbcTemplate.update("INSERT INTO chat_message (message_id, conversation_id, from_user_id, to_user_id, message_type, content, send_status, send_time) "
                + "VALUES (?, ?, ?, ?, 1, 'x', 1, ?)", id, from + "_" + to, from, to, new Timestamp(sendTime));
        return id;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 50 ms apart (about five seconds), then one last assert that fails the
        // test if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void close(Client... clients) throws Exception {
        for (Client client : clients) {
            client.session.close();
            // Waiting until the online key is gone keeps a closing session from overlapping the
            // next test's connections for the same ids.
            await(() -> !redis.hasKey("chat:online:users:" + client.userId));
        }
    }

    /** 连接并收下 "online" 消息 */
    private Client connect(long userId) throws Exception {
        BlockingQueue<JsonNode> inbox = new LinkedBlockingQueue<>();
        // The listener runs on the WebSocket client's own thread, so messages are handed to the
        // test through a thread-safe queue.
        WebSocketSession session = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession s, TextMessage message) throws Exception {
                inbox.add(JSON.readTree(message.getPayload()));
            }
        }, "ws://localhost:" + port + "/api/chatfriend/ws?userId=" + userId + "&token=" + jwtUtil.generateToken(Map.of("userId", userId)))
                .get(5, TimeUnit.SECONDS);
        Client client = new Client(userId, session, inbox, ConcurrentHashMap.newKeySet());
        // The first message on a new session must be "online", carrying the user's own id.
        assertEquals(userId, client.next("online").get("fromUserId").asLong());
        return client;
    }

    private record Client(long userId, WebSocketSession session, BlockingQueue<JsonNode> inbox, Set<String> seen) {

        /** 下一条消息必须是给定类型；连接时的离线推送可能与实时投递重复送达同一条 chat，按 messageId 去重 */
        JsonNode next(String type) throws InterruptedException {
            // Chat messages whose messageId is already in `seen` are skipped, each skip waiting up
            // to another five seconds. Other message types are never skipped. A null after the
            // wait fails with the type that was expected.
            JsonNode message = inbox.poll(5, TimeUnit.SECONDS);
            while (message != null && "chat".equals(message.path("type").asText())
                    && !seen.add(message.path("messageId").asText())) {
                message = inbox.poll(5, TimeUnit.SECONDS);
            }
            assertNotNull(message, "5 秒内没有收到 " + type);
            assertEquals(type, message.get("type").asText());
            return message;
        }

        void send(Map<String, Object> message) throws Exception {
            // Serialises the map to a JSON text frame; numbers such as user ids stay numbers.
            session.sendMessage(new TextMessage(JSON.writeValueAsString(message)));
        }
    }
}
