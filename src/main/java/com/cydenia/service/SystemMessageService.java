package com.cydenia.service;

/**
 * 系统消息服务接口
 */
public interface SystemMessageService {

    /**
     * 发送动态审核处理消息
     * @param receiverUserId 接收用户ID
     * @param dynamicId 动态ID
     * @param dynamicTitle 动态标题
     * @param type 处理类型（ban/delete/unban）
     * @param reason 原因
     */
    void sendDynamicModerationMessage(Integer receiverUserId, Integer dynamicId, String dynamicTitle,
                                      String type, String reason);

    /**
     * 发送系统消息
     * @param receiverUserId 接收用户ID
     * @param dynamicId 动态ID
     * @param title 标题
     * @param content 内容
     * @param type 消息类型
     */
    void sendMessage(Integer receiverUserId, Integer dynamicId, String title, String content, String type);
}
