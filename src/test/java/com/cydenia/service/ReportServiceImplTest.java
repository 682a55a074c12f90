/*
 * Calls ReportService.submitReport in the running application and reads the resulting
 * dynamic_reports row back by its description. Each test instance writes a fresh UUID as the
 * description, so its rows can be found among others. The cases cover the stored fields of a full
 * report, refusal of a missing dynamic id, and the reporter id used when none is given.
 */
package com.cydenia.service;

import com.cydenia.dto.ReportCreateDTO;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 提交举报：在启动的程序中直接调用 ReportService
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ReportServiceImplTest {

    @Autowired
    private ReportService service;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * JUnit makes a new instance for each test method, so every test gets its own tag.
     */
    private final String tag = UUID.randomUUID().toString();

    @Test
    void aReportIsStoredAsPending() {
        int dynamicId = ThreadLocalRandom.current().nextInt(1_000_000_000, 2_000_000_000);
        ReportCreateDTO dto = report(dynamicId);
        dto.setReporterId(77);
        dto.setReportType(2);
        dto.setScreenshots(List.of("a.png", "b.png"));

        assertTrue(service.submitReport(dto));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM dynamic_reports WHERE description = ?", tag);
        assertEquals(dynamicId, ((Number) row.get("dynamic_id")).intValue());
        assertEquals(77, ((Number) row.get("reporter_id")).intValue());
        assertEquals(2, ((Number) row.get("report_type")).intValue());
        // The screenshot list is stored as one comma-joined string, e.g. "a.png" and "b.png"
        // become "a.png,b.png".
        assertEquals("a.png,b.png", row.get("screenshots"));
        // A new report is stored with status 0, the pending state named in the test.
        assertEquals(0, ((Number) row.get("status")).intValue());
        assertNotNull(row.get("created_at"));
    }

    @Test
    void aMissingDynamicIdIsRefusedAndAMissingReporterDefaultsToOne() {
        // A null dynamic id throws, and the count of 0 shows nothing was written first.
        assertThrows(IllegalArgumentException.class, () -> service.submitReport(report(null)));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM dynamic_reports WHERE description = ?", Integer.class, tag));

        assertTrue(service.submitReport(report(5)));
        // No reporter id was set on this report, yet the row holds 1.
        assertEquals(1, jdbc.queryForObject("SELECT reporter_id FROM dynamic_reports WHERE description = ?", Integer.class, tag));
    }

    private ReportCreateDTO report(Integer dynamicId) {
        ReportCreateDTO dto = new ReportCreateDTO();
        dto.setDynamicId(dynamicId);
        dto.setDescription(tag);
        return dto;
    }
}
