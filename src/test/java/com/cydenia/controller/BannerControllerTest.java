/*
 * Runs the admin banner lifecycle and the image upload against the full application, mostly
 * through MockMvc, and reads every answer as JSON through call. A random tag in titles and
 * subtitles isolates this run's banners in keyword searches, and leftovers are deleted at the end.
 * The uploaded image is fetched back over HTTP, then removed from disk.
 */
package com.cydenia.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/**
 * BannerController → BannerServiceImpl（003）：后台轮播图管理与图片上传
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class BannerControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void adminCreatesListsUpdatesAndDeletesBanners() throws Exception {
        // "bn" plus the first eight characters of a random UUID.
        String tag = "bn" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals("创建成功", call(post("/admin/banner/create").contentType(MediaType.APPLICATION_JSON)
                .content("{\"title\":\"" + tag + "\",\"subtitle\":\"副\",\"sortOrder\":2,\"imageUrl\":\"/uploads/banners/" + tag
                        + ".png\",\"bannerType\":2,\"targetId\":7}")).get("data").asText());
        // Carries the tag only in its subtitle and sorts before the first banner.
        call(post("/admin/banner/create").contentType(MediaType.APPLICATION_JSON)
                .content("{\"title\":\"其他\",\"subtitle\":\"" + tag + "\",\"sortOrder\":1}"));

        // 关键词匹配标题或副标题，按排序值升序分页
        JsonNode page = call(get("/admin/banner/list").param("keyword", tag).param("page", "2").param("pageSize", "1")).get("data");
        // Both banners match, one by title and one by subtitle. With page size 1 and ascending
        // sort_order, page 1 holds the sortOrder 1 banner and page 2 the banner titled with the
        // tag.
        assertEquals(2, page.get("total").asInt());
        assertEquals(tag, page.get("records").get(0).get("title").asText());
        int id = page.get("records").get(0).get("bannerId").asInt();
        JsonNode shown = null;
        // Keeps the public home banner whose id equals the admin bannerId; shown stays null if
        // none matches.
        for (JsonNode b : call(get("/api/home/banners")).get("data")) {
            shown = b.get("id").asInt() == id ? b : shown;
        }
        // The public view takes coverImage from imageUrl, answers bannerType 2 as "course" and
        // keeps targetId.
        assertEquals("/uploads/banners/" + tag + ".png|course|7",
                shown.get("coverImage").asText() + "|" + shown.get("type").asText() + "|" + shown.get("targetId").asInt());

        // Only title and status are sent.
        assertEquals("更新成功", call(put("/admin/banner/update/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"title\":\"" + tag + "b\",\"status\":0}")).get("data").asText());
        JsonNode detail = call(get("/admin/banner/detail/" + id)).get("data");
        assertEquals(tag + "b", detail.get("title").asText());
        // The subtitle is still 副, so fields left out of an update keep their values, while status
        // 0 is stored.
        assertEquals("副|0", detail.get("subtitle").asText() + "|" + detail.get("status").asText());

        assertEquals("删除成功", call(delete("/admin/banner/delete/" + id)).get("data").asText());
        assertEquals("轮播图不存在", call(get("/admin/banner/detail/" + id)).get("msg").asText());
        // Removes the other tagged banner through the running server so no test data remains.
        call(get("/admin/banner/list").param("keyword", tag)).get("data").get("records")
                .forEach(b -> restTemplate.delete("/admin/banner/delete/" + b.get("bannerId").asInt()));
    }

    @Test
    void uploadSavesImageServedUnderItsUrlAndRefusesOthers() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // A small byte array sent as b.png with type image/png.
        String url = call(multipart("/admin/banner/upload").file(new MockMultipartFile("file", "b.png", "image/png", png)))
                .get("data").get("url").asText();
        assertTrue(url.startsWith("/uploads/banners/") && url.endsWith(".png"), url);
        assertArrayEquals(png, restTemplate.getForObject(url, byte[].class));
        // Dropping the leading slash gives a path relative to the working directory, where the
        // test expects the saved file.
        Files.deleteIfExists(Paths.get(url.substring(1)));

        assertEquals("只能上传图片文件", call(multipart("/admin/banner/upload")
                .file(new MockMultipartFile("file", "a.txt", "text/plain", "x".getBytes()))).get("msg").asText());
        // An image/png part named .html is refused, so the extension is checked, not only the
        // declared type.
        assertEquals("只能上传图片文件", call(multipart("/admin/banner/upload")
                .file(new MockMultipartFile("file", "a.html", "image/png", png))).get("msg").asText());
    }

    private JsonNode call(RequestBuilder request) throws Exception {
        // Decoding as UTF-8 keeps the Chinese msg text intact. The body is parsed whatever the
        // HTTP status, so tests read code, msg and data from it.
        return new ObjectMapper().readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
