/*
 * Drives the admin report list, detail and handle endpoints over HTTP with TestRestTemplate. Rows
 * are seeded directly with insert, which returns each generated key, and each test instance
 * carries its own random tag to pick out its rows. handle is called first without credentials and
 * then with a bearer token from AuthService, and the report row is read back through JdbcTemplate
 * to check which columns were written.
 */
package com.cydenia.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.cydenia.entity.AdminUser;
import com.cydenia.service.AuthService;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 后台举报管理：/admin/report/ 端到端
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class DynamicReportControllerTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private AuthService authService;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * JUnit makes a new instance for each test method by default, so each test gets a fresh tag.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void listIsPagedWithReporterAndAuthorNicknames() throws Exception {
        int author = insert("INSERT INTO users (phone, nickname) VALUES (?, ?)", phone(), "作者" + tag);
        int reporter = insert("INSERT INTO users (phone, nickname) VALUES (?, ?)", phone(), "举报人" + tag);
        int dynamicId = insert("INSERT INTO user_dynamics (user_id, content) VALUES (?, ?)", author, tag);
        // Two reports on one dynamic: with pageSize=1, total must be 2 while the list holds only
        // one row.
        insert("INSERT INTO dynamic_reports (dynamic_id, reporter_id) VALUES (?, ?)", dynamicId, reporter);
        insert("INSERT INTO dynamic_reports (dynamic_id, reporter_id) VALUES (?, ?)", dynamicId, reporter);

        JsonNode data = get("/admin/report/list?pageSize=1&dynamicId=" + dynamicId).get("data");
        assertEquals(2, data.get("total").asInt());
        assertEquals(1, data.get("list").size());
        JsonNode row = data.get("list").get(0);
        // reporterName comes from the reporting user, and reportedName from the author of the
        // dynamic, so both joins are checked.
        assertEquals("举报人" + tag, row.get("reporterName").asText());
        assertEquals("作者" + tag, row.get("reportedName").asText());
    }

    @Test
    void detailAndHandleRecordResultTimeAndHandler() throws Exception {
        // A random id in the billions keeps the detail assertion from matching other reports; no
        // user_dynamics row is created for it.
        int dynamicId = ThreadLocalRandom.current().nextInt(1_000_000_000, 2_000_000_000);
        int reportId = insert("INSERT INTO dynamic_reports (dynamic_id, reporter_id, report_type, description) VALUES (?, 3, 2, ?)",
                dynamicId, "骚扰" + tag);

        JsonNode detail = get("/admin/report/detail/" + reportId).get("data");
        assertEquals(dynamicId + "|2|骚扰" + tag, detail.get("dynamicId").asInt() + "|" + detail.get("reportType").asInt()
                + "|" + detail.get("description").asText());

        // TestRestTemplate sends the Map as a JSON body, with no Authorization header.
        JsonNode handled = json.readTree(rest.postForObject("/admin/report/handle/" + reportId,
                Map.of("status", 1, "handleResult", "已封禁" + tag), String.class));
        assertEquals(200, handled.get("code").asInt());
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM dynamic_reports WHERE report_id = ?", reportId);
        assertEquals(1, ((Number) row.get("status")).intValue());
        assertEquals("已封禁" + tag, row.get("handle_result"));
        assertNotNull(row.get("handle_time"));
        // An anonymous handle call records the result and the time but leaves handler_id null.
        assertNull(row.get("handler_id"));

        AdminUser admin = new AdminUser();
        // Only the id is set on the AdminUser, and it is what the token must carry back as
        // handler_id.
        admin.setId(insert("INSERT INTO admin_user (username, password, status) VALUES (?, 'x', 1)", "adm" + tag));
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(authService.generateToken(admin));
        rest.postForObject("/admin/report/handle/" + reportId, new HttpEntity<>(Map.of("status", 2), headers), String.class);
        // With the bearer token, handle records the admin's id as the handler.
        assertEquals(admin.getId(), jdbc.queryForObject("SELECT handler_id FROM dynamic_reports WHERE report_id = ?", Integer.class, reportId));
    }

    @Test
    void anUnknownReportOrAMissingStatusAnswersItsError() throws Exception {
        // The largest id plus 100000 exceeds every existing report; on an empty table COALESCE
        // gives 0, so the id is 100000.
        long unknown = jdbc.queryForObject("SELECT COALESCE(MAX(report_id), 0) + 100000 FROM dynamic_reports", Long.class);
        assertEquals("举报不存在", get("/admin/report/detail/" + unknown).get("msg").asText());
        JsonNode handle = json.readTree(rest.postForObject("/admin/report/handle/" + unknown, Map.of("status", 1), String.class));
        assertEquals("举报不存在", handle.get("msg").asText());

        int reportId = insert("INSERT INTO dynamic_reports (dynamic_id) VALUES (?)", 1);
        // The body has handleResult but no status.
        JsonNode noStatus = json.readTree(rest.postForObject("/admin/report/handle/" + reportId, Map.of("handleResult", "x"), String.class));
        assertEquals("状态不能为空", noStatus.get("msg").asText());
        // The rejected request writes nothing, so handle_time stays null.
        assertNull(jdbc.queryForObject("SELECT handle_time FROM dynamic_reports WHERE report_id = ?", Object.class, reportId));
    }

    private JsonNode get(String url) throws Exception {
        return json.readTree(rest.getForObject(url, String.class));
    }

    private String phone() {
        // "19" followed by a 9-digit number from the range makes an 11-digit phone.
        return "19" + ThreadLocalRandom.current().nextLong(100_000_000L, 999_999_999L);
    }

    /**
     * Binds args in order and returns the single generated key as an int.
     */
    private int insert(String sql, Object... args) {
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(c -> {
            // RETURN_GENERATED_KEYS is required for the KeyHolder to receive the new id.
            PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            // JDBC parameter indexes start at 1.
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return ps;
        }, keys);
        return keys.getKey().intValue();
    }
}
