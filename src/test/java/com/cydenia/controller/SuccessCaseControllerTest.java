/*
 * Tests the public success-case pages and the admin case CRUD through MockMvc, inside a full
 * application context. Rows are seeded straight into success_case, case_timeline and case_image
 * with JDBC. Replies are read back as JSON through call, which decodes the body as UTF-8. The
 * public tests check ordering by sort_order, hiding of disabled cases and fixed texts per case
 * number. The admin tests check day-based numbering of new cases and that a number is not reused
 * after a delete.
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/**
 * SuccessCaseController → SuccessCaseServiceImpl（002）：前台案例展示与后台案例管理
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class SuccessCaseControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void publicListDetailAndTimelineShowEnabledCasesWithImagesAndTimeline() throws Exception {
        // A T7 prefix plus 12 random UUID characters, so it cannot match the SC-prefixed numbers
        // the admin create endpoint produces.
        String caseNo = "T7" + UUID.randomUUID().toString().substring(0, 12);
        // id() relies on RETURNING to get the generated key back from the same statement.
        int caseId = id("INSERT INTO success_case (case_no, case_status, quote) VALUES (?, 1, '库里的话') RETURNING case_id", caseNo);
        // The entry with sort_order 2 is inserted first, so a correct order in the response shows
        // that sorting follows sort_order and not insertion order.
        int later = id("INSERT INTO case_timeline (case_id, timeline_title, sort_order) VALUES (?, '领证', 2) RETURNING timeline_id", caseId);
        int first = id("INSERT INTO case_timeline (case_id, timeline_title, timeline_desc, sort_order) VALUES (?, '初见', '咖啡厅', 1) RETURNING timeline_id", caseId);
        // Two cover images without a timeline, inserted out of order, plus one image tied to the
        // first timeline entry. Their sort_order runs from 1 to 3 across all three.
        jdbcTemplate.update("INSERT INTO case_image (case_id, timeline_id, image_url, sort_order) VALUES (?, NULL, 'cover-2', 2), (?, NULL, 'cover-1', 1), (?, ?, 'first-1', 3)",
                caseId, caseId, caseId, first);

        JsonNode list = call(get("/api/success-case/list")).get("data");
        // Finds this case's entry by the position of its caseNo. The list shows cover-1, the
        // lowest sort_order, even though cover-2 was inserted first.
        assertEquals("cover-1", list.get(list.findValuesAsText("caseNo").indexOf(caseNo)).get("imageUrl").asText());

        JsonNode detail = call(get("/api/success-case/detail/" + caseNo)).get("data");
        // Detail images include all three, the timeline image among them, ordered by sort_order.
        assertEquals(List.of("cover-1", "cover-2", "first-1"), detail.get("images").findValuesAsText("imageUrl"));
        // The stored quote is not returned; the detail endpoint supplies its own text.
        assertEquals("爱情的故事，从这里开始", detail.get("quote").asText());
        JsonNode timeline = detail.get("timeline");
        assertEquals(List.of(first, later), List.of(timeline.get(0).get("timelineId").asInt(), timeline.get(1).get("timelineId").asInt()));
        // eventDescription carries timeline_title and eventDetail carries timeline_desc.
        assertEquals("初见|咖啡厅", timeline.get(0).get("eventDescription").asText() + "|" + timeline.get(0).get("eventDetail").asText());
        // Each timeline entry lists only the images whose timeline_id points to it.
        assertEquals(List.of("first-1"), timeline.get(0).get("images").findValuesAsText("imageUrl"));
        // The timeline endpoint must return the same array as the detail's timeline field.
        assertEquals(timeline, call(get("/api/success-case/timeline/" + caseNo)).get("data"));

        // case_status 0 hides the case from both the detail and the list.
        jdbcTemplate.update("UPDATE success_case SET case_status = 0 WHERE case_id = ?", caseId);
        assertEquals("案例不存在或已下架", call(get("/api/success-case/detail/" + caseNo)).get("msg").asText());
        assertFalse(call(get("/api/success-case/list")).get("data").findValuesAsText("caseNo").contains(caseNo));
        // The child tables are cleared before success_case itself.
        for (String table : List.of("case_image", "case_timeline", "success_case")) {
            jdbcTemplate.update("DELETE FROM " + table + " WHERE case_id = ?", caseId);
        }
    }

    @Test
    void detailTextsAreFixedPerCaseNumber() throws Exception {
        // INSERT IGNORE leaves an existing row with this case number in place, so the test can be
        // rerun.
        jdbcTemplate.update("INSERT IGNORE INTO success_case (case_no, case_status, quote) VALUES ('SC202502001', 1, '库里的话')");
        JsonNode fixed = call(get("/api/success-case/detail/SC202502001")).get("data");
        // The quote, marriage date and matchmaker name come from the endpoint for this case
        // number, not from the stored row, whose quote differs.
        assertEquals("感谢红娘的专业服务，让我们相遇相知|2025-02-14|林雪", fixed.get("quote").asText() + "|"
                + fixed.get("marriageDate").asText() + "|" + fixed.get("matchmakerName").asText());
    }

    @Test
    void adminCreateNumbersTheCaseByDayThenUpdatesAndDeletesIt() throws Exception {
        String prefix = "SC" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Counts today's cases before creating one, because the new number is expected to be that
        // count plus one. With 4 rows under today's prefix, for example, the case gets the prefix
        // followed by 005.
        Long before = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM success_case WHERE case_no LIKE ?", Long.class, prefix + "%");
        JsonNode created = call(post("/api/case/create").contentType(MediaType.APPLICATION_JSON)
                .content("{\"maleUserNickname\":\"张三\"}")).get("data");
        assertEquals(prefix + String.format("%03d", before + 1), created.get("caseNo").asText());
        assertEquals(1, created.get("caseStatus").asInt());
        int caseId = created.get("caseId").asInt();
        // The list is paged, so pageSize 50 widens the first page, and the new case is found by
        // its caseId.
        assertTrue(call(get("/api/case/list").param("pageSize", "50")).get("data").get("list").findValues("caseId")
                .stream().anyMatch(id -> id.asInt() == caseId));

        assertEquals("更新成功", call(put("/api/case/update/" + caseId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"caseStatus\":0}")).get("data").asText());
        JsonNode detail = call(get("/api/case/detail/" + caseId)).get("data");
        // caseStatus is now 0 while the nickname given at create survives, so the update changes
        // only the fields it is sent.
        assertEquals("0|张三", detail.get("caseStatus").asText() + "|" + detail.get("maleUserNickname").asText());

        assertEquals("删除成功", call(delete("/api/case/delete/" + caseId)).get("data").asText());
        // After the delete, the admin detail answers with a not-found message.
        assertEquals("案例不存在", call(get("/api/case/detail/" + caseId)).get("msg").asText());
    }

    @Test
    void autoNumberIsNotReusedAfterADelete() throws Exception {
        // The same builder is performed three times, and each perform builds a fresh request from
        // it.
        RequestBuilder create = post("/api/case/create").contentType(MediaType.APPLICATION_JSON).content("{}");
        int first = call(create).get("data").get("caseId").asInt();
        JsonNode second = call(create).get("data");
        // Deleting the first case lowers today's row count by one. A count-plus-one numbering
        // would therefore give the third case the second case's number.
        call(delete("/api/case/delete/" + first));
        JsonNode third = call(create);
        // Cleanup runs before the assertion. path() yields 0 instead of throwing when the third
        // create returned no data.
        jdbcTemplate.update("DELETE FROM success_case WHERE case_id IN (?, ?)", second.get("caseId").asInt(), third.path("data").path("caseId").asInt());
        // The numbers share a fixed-width day prefix, so string comparison matches numeric order,
        // for example 003 sorting after 002.
        assertTrue(third.path("data").path("caseNo").asText().compareTo(second.get("caseNo").asText()) > 0, third.toString());
    }

    private int id(String sql, Object arg) {
        return jdbcTemplate.queryForObject(sql, Integer.class, arg);
    }

    private JsonNode call(RequestBuilder request) throws Exception {
        // The body is decoded as UTF-8 so that Chinese messages compare equal to the literals.
        return new ObjectMapper().readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
