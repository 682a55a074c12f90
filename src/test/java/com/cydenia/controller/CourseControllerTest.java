/*
 * Drives the course endpoints end to end through MockMvc against the running application and its
 * database. The first test takes one course through create, detail, update, the recommended list,
 * purchase and delete. The second test seeds rows straight into the course table with JdbcTemplate
 * and reads them back through the list endpoint, checking the status filter, the ordering and the
 * paging. Names carry a random suffix, so rows left by other tests or runs cannot satisfy these
 * assertions. Every request goes through call, which parses the response body as JSON so that the
 * assertions can read its data or msg field.
 */
package com.cydenia.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/**
 * CourseController → CourseServiceImpl（002）：课程详情、列表、推荐、购买与后台管理
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class CourseControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void adminCreatesWithDefaultsThenCourseIsRecommendedPurchasedAndDeleted() throws Exception {
        // The first 8 characters of a UUID make the name unique, so the later detail check can
        // only match this course.
        String name = "课程" + UUID.randomUUID().toString().substring(0, 8);
        // Only name is sent, so status, isRecommended, rating and participants must come from
        // server-side defaults.
        JsonNode created = call(post("/api/course/admin/create").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\"}")).get("data");
        int id = created.get("id").asInt();
        // Joining the four defaults into one string checks them in a single assertion: status 1,
        // not recommended, rating 0.0 and 0 participants.
        assertEquals("1|0|0.0|0", created.get("status").asText() + "|" + created.get("isRecommended").asText() + "|"
                + created.get("rating").asText() + "|" + created.get("participants").asText());
        assertEquals(name, call(get("/api/course/detail/" + id)).get("data").get("name").asText());

        // The update carries only isRecommended and rating; the name check below shows that fields
        // left out keep their stored values.
        JsonNode updated = call(put("/api/course/admin/update/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"isRecommended\":1,\"rating\":4.5}")).get("data");
        assertEquals(name + "|4.5", updated.get("name").asText() + "|" + updated.get("rating").asText());
        // findValues gathers every id under data, so the check passes however many other courses
        // are also recommended.
        assertTrue(call(get("/api/course/recommended")).get("data").findValues("id").stream().anyMatch(v -> v.asInt() == id));
        assertEquals("购买成功", call(post("/api/course/purchase/" + id)).get("data").asText());

        assertEquals("删除成功", call(delete("/api/course/admin/delete/" + id)).get("data").asText());
        // After the delete, both a read and a purchase of the same id must answer the not-found
        // msg.
        for (RequestBuilder unknown : List.of(get("/api/course/detail/" + id), post("/api/course/purchase/" + id))) {
            assertEquals("课程不存在", call(unknown).get("msg").asText());
        }
    }

    @Test
    void listFiltersByStatusSortsRecommendedThenRatingAndPages() throws Exception {
        String tag = "课程" + UUID.randomUUID().toString().substring(0, 8);
        // A random status from 20 to 126 keeps this test's rows apart from others; the X row gets
        // status - 1, so the filter must drop it.
        int status = ThreadLocalRandom.current().nextInt(20, 127);
        // Traced order: recommended rows come first, ordered by rating descending (C at 3, then B
        // at 1), then A, which is not recommended even though its rating of 5 is the highest.
        jdbcTemplate.update("INSERT INTO course (name, status, is_recommended, rating) VALUES (?, ?, 0, 5), (?, ?, 1, 1), (?, ?, 1, 3), (?, ?, 1, 5)",
                tag + "A", status, tag + "B", status, tag + "C", status, tag + "X", status - 1);
        try {
            // A pageSize of 50 lets one page hold all three matching rows.
            JsonNode all = call(get("/api/course/list").param("status", String.valueOf(status)).param("pageSize", "50")).get("data");
            assertEquals(List.of(tag + "C", tag + "B", tag + "A"), all.get("list").findValuesAsText("name"));
            // With pages of 2, page 1 holds C and B, so page 2 holds only A, while total still
            // counts all 3.
            JsonNode second = call(get("/api/course/list").param("status", String.valueOf(status))
                    .param("page", "2").param("pageSize", "2")).get("data");
            assertEquals(List.of(tag + "A"), second.get("list").findValuesAsText("name"));
            assertEquals("3|2|2", second.get("total").asText() + "|" + second.get("page").asText() + "|" + second.get("pageSize").asText());
        } finally {
            // The prefix match also removes the X row, and the finally block runs even when an
            // assertion fails.
            jdbcTemplate.update("DELETE FROM course WHERE name LIKE ?", tag + "%");
        }
    }

    private JsonNode call(RequestBuilder request) throws Exception {
        // Decoding as UTF-8 keeps the Chinese messages intact for exact comparison.
        return new ObjectMapper().readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
