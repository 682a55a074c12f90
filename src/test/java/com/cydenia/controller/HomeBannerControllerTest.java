/*
 * Seeds five banners under a random tag and reads /api/home/banners over HTTP with
 * TestRestTemplate. Only the tagged banners are kept from the reply, which must list the enabled
 * ones whose time window contains now, ordered by sort_order.
 */
package com.cydenia.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 整个程序在 MariaDB、Redis、RabbitMQ 与替身上启动，并通过 HTTP 端到端应答首页轮播图
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class HomeBannerControllerTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void bannersAreEnabledInsideTheirWindowAndSorted() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // A null start and end mean no time bound, so this banner must appear.
        insert(tag + "-second", 1, 2, null, null);
        // The window spans now, and sort_order 1 puts it ahead of the sort_order 2 banner.
        insert(tag + "-first", 1, 1, LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(1));
        // The next three have sort_order 0, so they would lead the list if they were not excluded:
        // disabled, ended yesterday, and starting tomorrow.
        insert(tag + "-disabled", 0, 0, null, null);
        insert(tag + "-expired", 1, 0, null, LocalDateTime.now().minusDays(1));
        insert(tag + "-future", 1, 0, LocalDateTime.now().plusDays(1), null);

        JsonNode body = new ObjectMapper().readTree(restTemplate.getForObject("/api/home/banners", String.class));
        assertEquals(200, body.get("code").asInt());
        List<String> names = new ArrayList<>();
        for (JsonNode banner : body.get("data")) {
            // The banner table is shared, so only names with this test's tag are kept.
            if (banner.get("name").asText().startsWith(tag)) {
                names.add(banner.get("name").asText());
            }
        }
        // The exact list checks both which banners appear and their order.
        assertEquals(List.of(tag + "-first", tag + "-second"), names);
    }

    private void insert(String title, int status, int sortOrder, LocalDateTime start, LocalDateTime end) {
        // banner_type is fixed at 1 for every seeded row.
        jdbcTemplate.update("INSERT INTO banner (title, status, sort_order, banner_type, start_time, end_time) VALUES (?, ?, ?, 1, ?, ?)",
                title, status, sortOrder, start, end);
    }
}
