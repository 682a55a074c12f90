/*
 * Calls UserDynamicsService in the running application against rows it inserts through
 * JdbcTemplate, with a random tag in content and nicknames so the rows can be told apart. It
 * covers the paged list with author data, one user's own dynamics with the viewer's likes, detail
 * caching in Redis with a separate view counter, and moderation. The moderation case also
 * subscribes to the system.message Redis channel to see what is published. Helpers insert users
 * and dynamics and return their generated ids, which the Redis keys and lookups are built from.
 */
package com.cydenia.service;

import com.cydenia.common.PageResult;
import com.cydenia.dto.DynamicQueryDTO;
import com.cydenia.vo.DynamicVO;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 动态服务（无控制器）：在启动的程序中直接调用 UserDynamicsService
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class UserDynamicsServiceImplTest {

    @Autowired
    private UserDynamicsService service;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private RedisConnectionFactory connectionFactory;

    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void dynamicListIsPagedNewestFirstWithAuthorInfo() {
        // A random audit status between 10 and 119 narrows the list to rows like these; other rows
        // may share it, hence the total taken before inserting.
        int audit = ThreadLocalRandom.current().nextInt(10, 120);
        DynamicQueryDTO q = query(null, null, 2);
        q.setAuditStatus(audit);
        long before = service.getDynamicList(q).getTotal();
        int author = insertUser("作者" + tag);
        insertDynamic(author, tag + "-1", audit);
        insertDynamic(author, tag + "-2", audit);
        insertDynamic(author, tag + "-3", audit);

        // Page 1 of size 2 over three new rows returns the two newest: -3 then -2.
        PageResult<DynamicVO> page = service.getDynamicList(q);
        assertEquals(before + 3, page.getTotal());
        assertEquals(List.of(tag + "-3", tag + "-2"), page.getList().stream().map(DynamicVO::getContent).collect(Collectors.toList()));
        assertEquals("作者" + tag, page.getList().get(0).getUser().getNickname());
        // media_urls is inserted as the JSON text ["a.jpg"] and comes back as a one-item list.
        assertEquals(List.of("a.jpg"), page.getList().get(0).getMediaUrls());
    }

    @Test
    void userDynamicsAreTheTargetsOwnAndMarkTheViewersLikes() {
        int author = insertUser("作者" + tag);
        int viewer = insertUser("访客" + tag);
        int older = insertDynamic(author, tag + "-old", 1);
        int newer = insertDynamic(author, tag + "-new", 1);
        // The viewer's own dynamic must not show up when the author is the target.
        insertDynamic(viewer, tag + "-other", 1);
        jdbc.update("INSERT INTO dynamic_likes (dynamic_id, user_id) VALUES (?, ?)", older, viewer);

        // The author is the target and the viewer is the current user, so isLiked is judged by the
        // viewer's likes.
        PageResult<DynamicVO> page = service.getUserDynamics(query(author, viewer, 10));
        assertEquals(2, page.getTotal());
        assertEquals(List.of(newer, older), page.getList().stream().map(DynamicVO::getDynamicId).collect(Collectors.toList()));
        // The newer dynamic has no like from the viewer; the older one does.
        assertFalse(page.getList().get(0).getIsLiked());
        assertTrue(page.getList().get(1).getIsLiked());

        // A query without a target user is refused.
        assertThrows(IllegalArgumentException.class, () -> service.getUserDynamics(query(null, viewer, 10)));
    }

    @Test
    void detailIsCachedAndViewsAreCounted() {
        int author = insertUser("作者" + tag);
        int id = insertDynamic(author, tag, 1);
        // The cache key holds both the dynamic id and the requesting user id, e.g. dynamic 42 read
        // by user 7 gives dynamic:detail:42:7.
        String cacheKey = "dynamic:detail:" + id + ":" + author;
        String viewKey = "dynamic:view:" + id;
        // Clearing both keys makes the first read a cache miss and starts the view count from
        // nothing.
        redis.delete(List.of(cacheKey, viewKey));

        assertEquals("作者" + tag, service.getDynamicDetail(id, author).getUser().getNickname());
        assertEquals(Boolean.TRUE, redis.hasKey(cacheKey));
        // The first, uncached read counts one view.
        assertEquals("1", redis.opsForValue().get(viewKey));

        // 缓存命中：读到缓存中的内容，不再计浏览
        jdbc.update("UPDATE user_dynamics SET content = 'changed' WHERE dynamic_id = ?", id);
        assertEquals(tag, service.getDynamicDetail(id, author).getContent());
        assertEquals("1", redis.opsForValue().get(viewKey));
        // increaseViewCount adds to the counter directly, so the count moves even though the
        // detail read above did not.
        service.increaseViewCount(id);
        assertEquals("2", redis.opsForValue().get(viewKey));

        // An id past every existing dynamic gives null, not an exception.
        assertNull(service.getDynamicDetail(unknownDynamicId(), author));
    }

    @Test
    void moderationSetsStatusNotifiesAuthorAndReportersAndPublishes() throws Exception {
        int author = insertUser("作者" + tag);
        int reporter = insertUser("举报人" + tag);
        int id = insertDynamic(author, tag, 1);
        // A report by another user links them to the dynamic, so they receive the outcome as well.
        jdbc.update("INSERT INTO dynamic_reports (dynamic_id, reporter_id) VALUES (?, ?)", id, reporter);

        BlockingQueue<String> published = new LinkedBlockingQueue<>();
        // The container is built by hand and must be initialised with afterPropertiesSet and
        // started before anything it subscribes to can arrive.
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.addMessageListener((m, p) -> published.add(new String(m.getBody(), StandardCharsets.UTF_8)),
                new ChannelTopic("system.message"));
        container.afterPropertiesSet();
        container.start();
        try {
            // Status 2 bans the dynamic; the reason is sent on to the notices.
            assertTrue(service.adminModerate(id, 2, "违规内容"));
            assertEquals(2, status(id));
            assertEquals(List.of("ban"), messageTypes(author, id));
            assertEquals(List.of("report_result"), messageTypes(reporter, id));
            // Once banned, the detail is no longer returned to other users.
            assertNull(service.getDynamicDetail(id, reporter));
            String payload;
            // Other tests may publish on the same channel, so messages are skipped until one names
            // this dynamic id; each wait lasts up to 5 seconds, and the assert fails if none
            // comes.
            do {
                payload = published.poll(5, TimeUnit.SECONDS);
                assertNotNull(payload, "system.message 上没有收到本动态的消息");
            } while (!payload.contains("\"dynamicId\":" + id));
            assertTrue(payload.contains("\"type\":\"ban\""));
        } finally {
            // Stops the listener and frees its connection even when an assert fails.
            container.destroy();
        }

        // Status 1 lifts the ban and 3 deletes; the author gets one notice per call, in order.
        assertTrue(service.adminModerate(id, 1, "申诉通过"));
        assertTrue(service.adminModerate(id, 3, "多次违规"));
        assertEquals(3, status(id));
        assertEquals(List.of("ban", "unban", "delete"), messageTypes(author, id));
        // The reporter is sent a notice on each of the three moderations.
        assertEquals(3, messageTypes(reporter, id).size());
    }

    @Test
    void moderationRefusesABlankReasonAndAnUnknownDynamic() {
        // A reason of only a space is refused with an exception; dynamic 1 is not looked up.
        assertThrows(IllegalArgumentException.class, () -> service.adminModerate(1, 2, " "));
        // An unknown dynamic gives false instead of throwing.
        assertFalse(service.adminModerate(unknownDynamicId(), 2, "违规内容"));
    }

    private DynamicQueryDTO query(Integer target, Integer current, int pageSize) {
        DynamicQueryDTO q = new DynamicQueryDTO();
        q.setPageNum(1);
        q.setPageSize(pageSize);
        q.setTargetUserId(target);
        q.setCurrentUserId(current);
        return q;
    }

    private int insertUser(String nickname) {
        // "19" followed by nine random digits gives an 11-character phone number that differs
        // between calls.
        String phone = "19" + ThreadLocalRandom.current().nextLong(100_000_000L, 999_999_999L);
        return insert("INSERT INTO users (phone, nickname, gender) VALUES (?, ?, 1)", phone, nickname);
    }

    private int insertDynamic(int userId, String content, int auditStatus) {
        return insert("INSERT INTO user_dynamics (user_id, content, media_urls, visibility, audit_status) VALUES (?, ?, ?, 1, ?)",
                userId, content, "[\"a.jpg\"]", auditStatus);
    }

    /**
     * Binds args to placeholders 1 to n in order and returns the generated key of the new row as
     * an int.
     */
    private int insert(String sql, Object... args) {
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(c -> {
            PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return ps;
        }, keys);
        return keys.getKey().intValue();
    }

    private int unknownDynamicId() {
        // Adds 100000 to the highest id, or to 0 on an empty table, e.g. a highest id of 250 gives
        // 100250.
        return jdbc.queryForObject("SELECT COALESCE(MAX(dynamic_id), 0) + 100000 FROM user_dynamics", Integer.class);
    }

    private int status(int id) {
        return jdbc.queryForObject("SELECT status FROM user_dynamics WHERE dynamic_id = ?", Integer.class, id);
    }

    private List<String> messageTypes(int userId, int dynamicId) {
        return jdbc.queryForList("SELECT type FROM system_message WHERE user_id = ? AND related_dynamic_id = ? ORDER BY id",
                String.class, userId, dynamicId);
    }
}
