/*
 * Stores notifications for users as SystemMessage rows, each unread and stamped with the current
 * time. sendDynamicModerationMessage builds title and text from the moderation type for a user's
 * post, while sendMessage stores a caller's title and content unchanged.
 */
package com.cydenia.service.impl;

import com.cydenia.entity.SystemMessage;
import com.cydenia.mapper.SystemMessageMapper;
import com.cydenia.service.SystemMessageService;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemMessageServiceImpl implements SystemMessageService {

    @Autowired
    private SystemMessageMapper systemMessageMapper;

    @Override
    public void sendDynamicModerationMessage(Integer receiverUserId, Integer dynamicId, String dynamicTitle,
                                             String type, String reason) {
        // Nothing is stored when either id is missing; the method returns silently.
        if (receiverUserId == null || dynamicId == null) {
            return;
        }
        String titlePrefix = "系统通知";
        // Only ban and unban are recognised; any other type, null included, gets the deletion
        // wording, though the raw type is still stored.
        String title = titlePrefix + " - " + ("ban".equals(type) ? "动态被封禁" : ("unban".equals(type) ? "解除封禁" : "动态被删除"));
        String safeTitle = dynamicTitle != null ? dynamicTitle : "(无标题)";
        String content;
        if ("ban".equals(type)) {
            // The reason is inserted as given, so a null reason appears as the text null.
            content = String.format("您发布的动态《%s》因 %s 已被封禁。若同类违规累计达 3 次，将面临账号封禁处罚。处理时间：%s",
                    safeTitle, reason, LocalDateTime.now());
        } else if ("unban".equals(type)) {
            content = String.format("您发布的动态《%s》已解除封禁，可正常查看和互动。请注意遵守社区规范。处理时间：%s",
                    safeTitle, LocalDateTime.now());
        } else {
            content = String.format("您发布的动态《%s》因 %s 已被删除。处理时间：%s",
                    safeTitle, reason, LocalDateTime.now());
        }
        SystemMessage msg = new SystemMessage();
        msg.setUserId(receiverUserId);
        msg.setType(type);
        msg.setRelatedDynamicId(dynamicId);
        msg.setTitle(title);
        msg.setContent(content);
        msg.setIsRead(0);
        // now() is called again here, so the stored time can differ slightly from the one written
        // into the content.
        msg.setCreatedAt(LocalDateTime.now());
        systemMessageMapper.insert(msg);
    }

    @Override
    public void sendMessage(Integer receiverUserId, Integer dynamicId, String title, String content, String type) {
        // Only the receiver is required; a null dynamicId is stored as is, for messages not tied
        // to a post.
        if (receiverUserId == null) {
            return;
        }
        SystemMessage msg = new SystemMessage();
        msg.setUserId(receiverUserId);
        msg.setType(type);
        msg.setRelatedDynamicId(dynamicId);
        msg.setTitle(title);
        msg.setContent(content);
        msg.setIsRead(0);
        msg.setCreatedAt(LocalDateTime.now());
        systemMessageMapper.insert(msg);
    }
}
