/*
 * Consumes chat messages from `CHAT_MESSAGE_QUEUE`, inserts each through `ChatMessageMapper`, and
 * acknowledges manually. When a save fails, a copy with an incremented `retryCount` is republished
 * and the original is acked. Once the count reaches 3, the message is rejected without requeue
 * instead. A second listener on the dead-letter queue logs those messages and acks them.
 */
package com.cydenia.service;

import com.rabbitmq.client.Channel;
import com.cydenia.config.RabbitMQConfig;
import com.cydenia.entity.ChatMessage;
import com.cydenia.repository.ChatMessageMapper;

import java.io.IOException;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RabbitMQ消息监听器
 * 负责异步保存聊天消息到MySQL
 */
@Component
public class RabbitMQMessageListener {
    
    @Autowired
    private ChatMessageMapper chatMessageMapper;
    
    @Autowired
    private RabbitTemplate rabbitTemplate;
    
    /**
     * 监听普通消息队列，异步保存到MySQL
     */
    @RabbitListener(queues = RabbitMQConfig.CHAT_MESSAGE_QUEUE)
    public void handleChatMessage(ChatMessage chatMessage, Message message, Channel channel) {
        try {
            System.out.println("收到待保存的消息: " + chatMessage.getMessageId());
            
            // 保存到MySQL
            chatMessageMapper.insert(chatMessage);
            
            System.out.println("消息已保存到MySQL: " + chatMessage.getMessageId());
            
            // 确认消息已处理
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
            
        } catch (Exception e) {
            System.err.println("保存消息到MySQL失败: " + e.getMessage());
            e.printStackTrace();
            
            try {
                // 根据重试次数决定重新入队或进入死信队列
                if (chatMessage.getRetryCount() == null) {
                    chatMessage.setRetryCount(0);
                }
                
                // The counter travels inside the republished copy. A message therefore gets four
                // insert attempts: counts 0, 1 and 2 republish, and the delivery carrying 3 is
                // nacked.
                if (chatMessage.getRetryCount() < 3) {
                    // 增加重试次数
                    chatMessage.setRetryCount(chatMessage.getRetryCount() + 1);
                    // 重新发送到队列（最多重试3次）
                    rabbitTemplate.convertAndSend(RabbitMQConfig.CHAT_MESSAGE_QUEUE, chatMessage);
                    // The original is acked after the copy is sent, so it is not redelivered
                    // alongside its copy.
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                    System.out.println("消息重新入队，重试次数: " + chatMessage.getRetryCount());
                } else {
                    // 超过最大重试次数，进入死信队列
                    channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, false);
                    System.err.println("消息超过最大重试次数，进入死信队列: " + chatMessage.getMessageId());
                }
            } catch (IOException ioException) {
                // If the ack or nack itself fails, the delivery stays unacknowledged on the
                // channel.
                System.err.println("消息确认失败: " + ioException.getMessage());
            }
        }
    }
    
    /**
     * 监听死信队列，记录处理失败的消息
     */
    @RabbitListener(queues = RabbitMQConfig.CHAT_MESSAGE_DLX_QUEUE)
    public void handleDeadLetterMessage(ChatMessage chatMessage, Message message, Channel channel) {
        try {
            System.err.println("收到死信消息: " + chatMessage.getMessageId());
            // The full message content is written to stderr before the dead letter is acked and
            // dropped.
            System.err.println("消息详情: fromUserId=" + chatMessage.getFromUserId() + 
                    ", toUserId=" + chatMessage.getToUserId() + 
                    ", content=" + chatMessage.getContent());
            
            // 确认消息已处理
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
            
        } catch (Exception e) {
            System.err.println("处理死信消息失败: " + e.getMessage());
        }
    }
}
