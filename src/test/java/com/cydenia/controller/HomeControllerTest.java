/*
 * Reads the home notices and unread count through MockMvc and compares them with fixed expected
 * values; no data is seeded, so the answers do not depend on the database contents.
 */
package com.cydenia.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * HomeController（002）：首页公告与未读消息数
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class HomeControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void noticesAndUnreadCountAnswerWhatTheControllerHolds() throws Exception {
        // The body is decoded as UTF-8 so the Chinese notice text compares exactly.
        JsonNode notices = new ObjectMapper().readTree(mockMvc.perform(get("/api/home/notices"))
                .andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, notices.get("code").asInt());
        // Exactly three notices, the first with id 1 and the content below.
        assertEquals(3, notices.get("data").size());
        assertEquals(1, notices.get("data").get(0).get("id").asInt());
        assertEquals("【平台公告】本周成功牵手12对！红娘1对1服务限时8折！", notices.get("data").get(0).get("content").asText());

        JsonNode unread = new ObjectMapper().readTree(mockMvc.perform(get("/api/home/unread-count"))
                .andReturn().getResponse().getContentAsString());
        // The unread count is the constant 3.
        assertEquals(3, unread.get("data").asInt());
    }
}
