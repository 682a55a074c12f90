/*
 * Checks the gateway end to end: a GET sent straight to the main program and the same GET sent
 * through the gateway must give equal status and identical body bytes, and an unrouted path must
 * give 404.
 */
package com.cydenia.gateway;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 网关测试 - 需要主程序在 8081 运行
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayApplicationTest {

    @Autowired
    private WebTestClient gateway;

    @Test
    void routesToMainProgramAndAnswers404ForUnknownPath() {
        // This client bypasses the gateway, so its answer is the reference the gateway's answer is
        // compared against.
        WebTestClient direct = WebTestClient.bindToServer().baseUrl("http://127.0.0.1:8081").build();

        EntityExchangeResult<byte[]> expected = direct.get().uri("/api/home/banners")
                .exchange().expectBody().returnResult();
        EntityExchangeResult<byte[]> actual = gateway.get().uri("/api/home/banners")
                .exchange().expectBody().returnResult();

        assertEquals(expected.getStatus(), actual.getStatus());
        // Compares raw bytes, so the gateway must pass the body through unchanged.
        assertArrayEquals(expected.getResponseBody(), actual.getResponseBody());

        // No route matches this path, so the gateway itself must answer 404.
        gateway.get().uri("/no/such/route").exchange().expectStatus().isNotFound();
    }
}
