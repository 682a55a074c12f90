/*
 * Declares a durable chat message queue and a durable queue that receives its dead letters, plus a
 * JSON converter so message payloads are written and read as Jackson JSON.
 */
package com.cydenia.config;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RabbitMQ 配置：聊天消息队列及其死信队列，消息体为 JSON
 */
@Configuration
public class RabbitMQConfig {

    /**
     * The queue names are public constants so that senders and listeners share the same strings.
     */
    public static final String CHAT_MESSAGE_QUEUE = "chat.message.queue";
    public static final String CHAT_MESSAGE_DLX_QUEUE = "chat.message.dlx.queue";

    /**
     * A broker refuses to redeclare an existing queue with different arguments, so changing these
     * needs the old queue removed first.
     */
    @Bean
    public Queue chatMessageQueue() {
        // 被拒绝（不重新入队）的消息经默认交换机转到死信队列
        return QueueBuilder.durable(CHAT_MESSAGE_QUEUE)
                .withArgument("x-dead-letter-exchange", "")
                .withArgument("x-dead-letter-routing-key", CHAT_MESSAGE_DLX_QUEUE)
                .build();
    }

    @Bean
    public Queue chatMessageDlxQueue() {
        // Its name has to stay equal to the dead-letter routing key above, because the default
        // exchange routes by queue name.
        return QueueBuilder.durable(CHAT_MESSAGE_DLX_QUEUE).build();
    }

    @Bean
    public MessageConverter jsonMessageConverter() {
        return new Jackson2JsonMessageConverter();
    }
}
