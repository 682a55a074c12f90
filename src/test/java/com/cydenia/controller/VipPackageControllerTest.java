/*
 * Tests the admin VIP package endpoints (create, detail, update, status, active list, paged list,
 * delete and batch delete) through MockMvc. The tests check the JSON replies and the `vip_package`
 * table. Success messages are read from `data`, and failures are expected as code 500 with a
 * message in `msg`. Package names carry a random UUID fragment so tests can find their own rows by
 * name.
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
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * VipPackageController → VipPackageService：后台VIP套餐管理
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class VipPackageControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void packageLifecycleThroughAdminApi() throws Exception {
        String name = "pkg-" + UUID.randomUUID().toString().substring(0, 8);
        // The benefits value is a JSON array held inside a JSON string, which is why the quotes
        // are escaped twice: once for Java and once for the outer JSON.
        assertEquals("创建成功", call(post("/admin/vip/package/create"), "{\"packageName\":\"" + name + "\",\"durationDays\":30,"
                + "\"currentPrice\":19.9,\"benefits\":\"[\\\"无限喜欢\\\"]\",\"status\":1,\"sortOrder\":5}").get("data").asText());
        long id = jdbcTemplate.queryForObject("SELECT package_id FROM vip_package WHERE package_name = ?", Long.class, name);
        // Detail returns benefits as that same string, not as a parsed array.
        assertEquals("[\"无限喜欢\"]", call(get("/admin/vip/package/detail/" + id), null).get("data").get("benefits").asText());

        assertEquals(5, jdbcTemplate.queryForObject("SELECT sort_order FROM vip_package WHERE package_id = ?", Integer.class, id));

        // Only duration and sort order are sent. One CONCAT query then checks both columns at
        // once, expecting "90|3".
        assertEquals("更新成功", call(put("/admin/vip/package/update"), "{\"packageId\":" + id + ",\"durationDays\":90,\"sortOrder\":3}").get("data").asText());
        assertEquals("90|3", jdbcTemplate.queryForObject("SELECT CONCAT(duration_days, '|', sort_order) FROM vip_package WHERE package_id = ?", String.class, id));

        assertEquals(1, countActive(name));
        // The status endpoint takes the id under the key `id`, not `packageId`. Turning the status
        // to 0 removes the package from the active list.
        assertEquals("状态更新成功", call(put("/admin/vip/package/status"), "{\"id\":" + id + ",\"status\":0}").get("data").asText());
        assertEquals(0, countActive(name));

        assertEquals("删除成功", call(delete("/admin/vip/package/delete/" + id), null).get("data").asText());
        // After deletion, detail answers with the not-found message.
        assertEquals("VIP套餐不存在", call(get("/admin/vip/package/detail/" + id), null).get("msg").asText());
    }

    @Test
    void listFiltersByKeywordAndStatusAndPagesThenBatchDeletes() throws Exception {
        String tag = "pkg-" + UUID.randomUUID().toString().substring(0, 8);
        // The package names are tag-a and tag-b (both on sale) and tag-c (off sale).
        long[] ids = {insert(tag + "-a", 1), insert(tag + "-b", 1), insert(tag + "-c", 0)};

        // Page 1 with size 2 returns two records, but the total still counts all three that match
        // the keyword.
        JsonNode page = call(get("/admin/vip/package/list?page=1&size=2&keyword=" + tag), null).get("data");
        assertEquals(3, page.get("total").asInt());
        assertEquals(2, page.get("records").size());
        // With status=0, only the tag-c package (ids[2]) matches.
        JsonNode offSale = call(get("/admin/vip/package/list?keyword=" + tag + "&status=0"), null).get("data").get("records");
        assertEquals(1, offSale.size());
        assertEquals(ids[2], offSale.get(0).get("packageId").asLong());

        // Batch delete takes a JSON array of ids as the request body. The LIKE count afterwards
        // shows all three rows are gone.
        assertEquals("批量删除成功", call(delete("/admin/vip/package/batchDelete"), "[" + ids[0] + "," + ids[1] + "," + ids[2] + "]").get("data").asText());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM vip_package WHERE package_name LIKE ?", Integer.class, tag + "%"));
    }

    @Test
    void controllerErrors() throws Exception {
        // The id 987654321 is assumed to be absent from the table. An update without a packageId,
        // and a batch delete with an empty array, must both fail as well.
        assertError("VIP套餐不存在", get("/admin/vip/package/detail/987654321"), null);
        assertError("套餐ID不能为空", put("/admin/vip/package/update"), "{\"packageName\":\"无ID\"}");
        assertError("更新失败", put("/admin/vip/package/update"), "{\"packageId\":987654321,\"packageName\":\"x\"}");
        assertError("删除失败", delete("/admin/vip/package/delete/987654321"), null);
        assertError("批量删除失败", delete("/admin/vip/package/batchDelete"), "[]");
    }

    /**
     * Counts active packages whose name equals `name` exactly; a result of 0 or 1 means on sale or
     * not.
     */
    private int countActive(String name) throws Exception {
        int n = 0;
        for (JsonNode pkg : call(get("/admin/vip/package/active"), null).get("data")) {
            n += name.equals(pkg.get("packageName").asText()) ? 1 : 0;
        }
        return n;
    }

    /**
     * The name must be unique because the id is read back by it.
     */
    private long insert(String name, int status) {
        jdbcTemplate.update("INSERT INTO vip_package (package_name, duration_days, current_price, status) VALUES (?, 30, 9.9, ?)", name, status);
        return jdbcTemplate.queryForObject("SELECT package_id FROM vip_package WHERE package_name = ?", Long.class, name);
    }

    /**
     * A body is attached only when `json` is non-null. The builder passed in is changed in place.
     */
    private JsonNode call(MockHttpServletRequestBuilder request, String json) throws Exception {
        if (json != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json);
        }
        return new ObjectMapper().readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private void assertError(String msg, MockHttpServletRequestBuilder request, String json) throws Exception {
        JsonNode body = call(request, json);
        assertEquals(500, body.get("code").asInt());
        assertEquals(msg, body.get("msg").asText());
    }
}
