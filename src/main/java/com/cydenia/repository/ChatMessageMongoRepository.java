package com.cydenia.repository;

import com.cydenia.entity.ChatMessageMongo;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * 聊天消息MongoDB仓库
 */
@Repository
public interface ChatMessageMongoRepository extends MongoRepository<ChatMessageMongo, String> {
    
    // 根据消息ID查询
    Optional<ChatMessageMongo> findByMessageId(String messageId);
    
    // 根据会话ID查询消息列表
    List<ChatMessageMongo> findByConversationIdOrderBySendTimeDesc(String conversationId);
    
    // 根据发送者查询消息
    List<ChatMessageMongo> findByFromUserIdOrderBySendTimeDesc(Long fromUserId);
    
    // 根据接收者查询消息
    List<ChatMessageMongo> findByToUserIdOrderBySendTimeDesc(Long toUserId);
    
    // 根据时间范围查询消息
    @Query("{'sendTime': {$gte: ?0, $lte: ?1}}")
    List<ChatMessageMongo> findMessagesBetweenDates(Date startTime, Date endTime);
    
    // 统计会话消息数量
    long countByConversationId(String conversationId);
    
    // 统计用户发送消息数量
    long countByFromUserId(Long fromUserId);
    
    // 删除会话消息
    void deleteByConversationId(String conversationId);
    
    // 根据消息状态查询未读消息
    @Query("{'toUserId': ?0, 'sendStatus': {$lt: 3}}")
    List<ChatMessageMongo> findUnreadMessages(Long toUserId);
}
