/*
 * Checks that VipService.grantVip stacks the granted days onto an active membership. An active row
 * ending in two days is inserted for a random user, 3 days are granted, and the new row's times,
 * price fields and the reported expiry are read back.
 */
package com.cydenia.service;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * VipService.grantVip：赠送VIP天数（签到奖励调用；从现在起赠送的情形见 CheckinServiceTest）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class VipServiceTest {

    @Autowired
    private VipService vipService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void grantVipExtendsFromCurrentExpiry() {
        // User ids fall between 700,000,000 and 799,999,999.
        long userId = 700_000_000L + ThreadLocalRandom.current().nextInt(100_000_000);
        // Cut to whole seconds so the value read back from the database can be compared exactly.
        LocalDateTime end = LocalDateTime.now().plusDays(2).truncatedTo(ChronoUnit.SECONDS);
        jdbcTemplate.update("INSERT INTO user_vip (user_id, package_id, end_time, status) VALUES (?, 1, ?, 1)", userId, end);

        assertTrue(vipService.grantVip(userId, 3, "活动赠送"));

        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM user_vip WHERE user_id = ? AND source = '活动赠送'", userId);
        // The grant begins where the current membership ends, not now: an end at now plus 2 days
        // gives a start there and an end at now plus 5 days.
        assertEquals(end, ((java.sql.Timestamp) row.get("start_time")).toLocalDateTime());
        assertEquals(end.plusDays(3), ((java.sql.Timestamp) row.get("end_time")).toLocalDateTime());
        // A granted row has package 0, a zero payment amount and the method 赠送.
        assertEquals(0L, ((Number) row.get("package_id")).longValue());
        assertEquals(0, ((java.math.BigDecimal) row.get("payment_amount")).signum());
        assertEquals("赠送", row.get("payment_method"));
        assertEquals(end.plusDays(3), vipService.getVipInfo(userId).getVipExpireTime());
    }
}
