/*
 * Covers the chat message queue listener in three ways: the success path through the real queue, a
 * failed save that is acked and sent again with a higher retry count, and a failed save at retry
 * count 3 that is nacked to the dead letter path. Results are read back from the chat_message
 * table by a random message_id, polling because the real consumer is asynchronous. The failure
 * cases call the listener bean directly with a mocked Channel, so ack and nack calls can be
 * verified by delivery tag.
 */
package com.cydenia.service;

import com.cydenia.entity.ChatMessage;
import com.rabbitmq.client.Channel;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

/**
 * chat.message.queue 的监听器（其他测试进程也在消费，只按唯一 message_id 查库）；失败路径在 bean 上用模拟的 Channel 观察确认方式
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class RabbitMQMessageListenerTest {

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private RabbitMQMessageListener listener;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void publishedJsonMessageIsStored() throws Exception {
        ChatMessage message = chatMessage(null);
        // The template converts the ChatMessage and publishes it to the queue; the listener stores
        // it on its own thread, so the content is awaited rather than read at once.
        rabbitTemplate.convertAndSend("chat.message.queue", message);
        assertEquals(List.of("经队列保存"), awaitContent(message.getMessageId()));
    }

    @Test
    void failedStoreIsSentAgainWithRetryCountAndOriginalAcked() throws Exception {
        // A null retry count marks a first attempt; the resent copy is expected to carry 1.
        ChatMessage message = chatMessage(null);
        Channel channel = mock(Channel.class);
        // 未提交的同 message_id 行让这次保存失败，并让重新发送的消息等到回滚后才能保存
        transactionTemplate.executeWithoutResult(tx -> {
            // The row is never committed, so the listener's save of the same message_id fails, and
            // any later save waits on it.
            insertBlockingRow(message.getMessageId());
            listener.handleChatMessage(message, delivery(7), channel);
            // Rolling back removes the blocking row once this block ends, so the copy the listener
            // sent again can then be saved.
            tx.setRollbackOnly();
        });
        // Tag 7 comes from delivery(7); multiple is false, so only this one delivery is acked. No
        // nack shows the failure was handled by sending the message again, not by a requeue.
        verify(channel).basicAck(7, false);
        verify(channel, never()).basicNack(anyLong(), anyBoolean(), anyBoolean());
        assertEquals(List.of("经队列保存"), awaitContent(message.getMessageId()));
        // The stored copy has retry_count 1, so the failed attempt raised the count from null to
        // 1.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT retry_count FROM chat_message WHERE message_id = ?",
                Integer.class, message.getMessageId()));
    }

    @Test
    void failedStoreAfterThreeRetriesIsDeadLetteredAndDeadLetterIsAcked() throws Exception {
        // With three retries already used, the listener must give up instead of sending the
        // message again.
        ChatMessage message = chatMessage(3);
        // This insert has no surrounding transaction, so the blocking row stays in the table and
        // the save fails.
        insertBlockingRow(message.getMessageId());
        Channel channel = mock(Channel.class);
        listener.handleChatMessage(message, delivery(8), channel);
        // basicNack(8, false, false): a single delivery, not requeued, which sends it to the dead
        // letter path.
        verify(channel).basicNack(8, false, false);
        verify(channel, never()).basicAck(anyLong(), anyBoolean());

        // The dead letter handler acks its delivery, tag 9.
        listener.handleDeadLetterMessage(message, delivery(9), channel);
        verify(channel).basicAck(9, false);
    }

    /**
     * Builds a text message between two adjacent random users with a fresh UUID message_id, which
     * the row lookups rely on.
     */
    private ChatMessage chatMessage(Integer retryCount) {
        long u = ThreadLocalRandom.current().nextLong(1_500_000_000L, 2_000_000_000L);
        ChatMessage message = new ChatMessage();
        message.setMessageId(UUID.randomUUID().toString());
        message.setConversationId(ChatMessage.generateConversationId(u, u + 1));
        message.setFromUserId(u);
        message.setToUserId(u + 1);
        message.setMessageType(1);
        message.setContent("经队列保存");
        message.setRetryCount(retryCount);
        return message;
    }

    private void insertBlockingRow(String messageId) {
        // Only message_id and content are set, enough to make the listener's later insert of the
        // same message_id fail.
        jdbcTemplate.update("INSERT INTO chat_message (message_id, content) VALUES (?, '占位')", messageId);
    }

    /**
     * The body is empty because the listener receives the ChatMessage separately; only the
     * delivery tag matters here.
     */
    private static Message delivery(long tag) {
        MessageProperties properties = new MessageProperties();
        properties.setDeliveryTag(tag);
        return new Message(new byte[0], properties);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds in all, and returns an empty list on timeout
     * so the caller's assert fails.
     */
    private List<String> awaitContent(String messageId) throws InterruptedException {
        List<String> rows = List.of();
        for (int i = 0; i < 100 && rows.isEmpty(); i++) {
            Thread.sleep(50);
            rows = jdbcTemplate.queryForList("SELECT content FROM chat_message WHERE message_id = ?", String.class, messageId);
        }
        return rows;
    }
}
