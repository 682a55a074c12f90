/*
 * Checks through MockMvc that the two demo endpoints require a reqId header. The POST api1 with a
 * JSON body and the GET api2 both echo the header back, and each answers 400 when the header is
 * missing.
 */
package com.cydenia.controller;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * demo1Controller：参数校验示例接口
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class Demo1ControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void api1EchoesReqIdAndApi2RefusesMissingHeader() throws Exception {
        // The reply is plain text in a key=value form, so containsString picks out the echoed
        // reqId and code=200.
        mockMvc.perform(post("/api/api1").header("reqId", "req-42")
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("reqId=req-42")))
                .andExpect(content().string(containsString("code=200")));
        mockMvc.perform(get("/api/api2").header("reqId", "req-43"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("reqId=req-43")));
        // Without the header, api2 answers HTTP 400 rather than an error inside a 200 body.
        mockMvc.perform(get("/api/api2")).andExpect(status().isBadRequest());
        // A valid JSON body does not make up for the missing header on api1.
        mockMvc.perform(post("/api/api1").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest());
    }
}
