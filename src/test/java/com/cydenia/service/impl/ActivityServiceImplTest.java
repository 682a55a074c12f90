package com.cydenia.service.impl;

import com.cydenia.entity.Activity;
import com.cydenia.service.ActivityService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ActivityServiceImpl（003）：活动列表、详情、热门活动与报名
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ActivityServiceImplTest {

    @Autowired
    private ActivityService activityService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void listsDetailAndHotActivities() {
        // A random type keeps the type-filtered lists to this test's activities.
        int type = ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000_000);
        LocalDateTime now = LocalDateTime.now();
        int later = insert(Map.of("type", type, "status", 1, "is_hot", 1, "start_time", now.plusDays(2), "name", "相亲会" + type));
        int sooner = insert(Map.of("type", type, "status", 2, "is_hot", 1, "start_time", now.plusDays(1)));
        int ended = insert(Map.of("type", type, "status", 3, "is_hot", 1, "start_time", now.plusDays(3)));
        insert(Map.of("type", type, "status", 1, "is_hot", 1, "is_deleted", 1, "start_time", now.plusDays(4)));

        // The list is ordered by start_time descending: ended (+3 d), later (+2 d), sooner (+1 d).
        // The deleted row (+4 d) is left out.
        assertEquals(List.of(ended, later, sooner), ids(activityService.getActivityList(type, null, null)));
        // The second argument filters by status, and only later has status 1.
        assertEquals(List.of(later), ids(activityService.getActivityList(type, 1, null)));
        assertEquals("相亲会" + type, activityService.getActivityDetail(later).getName());
        // With the third argument set to 1, only the status-3 activity is listed.
        assertEquals(List.of(ended), ids(activityService.getActivityList(type, null, 1)));

        // The hot list is not filtered by type. Only membership and relative order are checked,
        // since other hot rows may exist.
        List<Integer> hot = ids(activityService.getHotActivities(null));
        assertTrue(hot.contains(later) && hot.contains(sooner) && !hot.contains(ended), hot.toString());
        // later must come before sooner even though sooner starts first.
        assertTrue(hot.indexOf(later) < hot.indexOf(sooner));
    }

    @Test
    void registrationCountsParticipantsAndRefusesRepeatFullAndClosed() {
        int user = ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000_000);
        // The capacity is 2, so the third distinct user is refused.
        int activity = insert(Map.of("status", 1, "max_participants", 2));

        assertTrue(activityService.registerActivity(activity, user));
        assertEquals(1, activityService.getActivityDetail(activity).getActualParticipants());
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM activity_registration WHERE activity_id = ? AND user_id = ? AND status = 1",
                Integer.class, activity, user));
        // A second registration by the same user gives the repeat message and leaves the count at
        // 1.
        assertEquals("您已报名该活动，请勿重复报名", refused(activity, user));
        assertTrue(activityService.registerActivity(activity, user + 1));
        assertEquals(2, activityService.getActivityDetail(activity).getActualParticipants());
        assertEquals("当前活动报名人数已达上限，感谢您的关注，敬请期待后续活动～", refused(activity, user + 2));
        // The refused registration must not change the count.
        assertEquals(2, activityService.getActivityDetail(activity).getActualParticipants());

        assertEquals("活动已结束，无法报名", refused(insert(Map.of("status", 3)), user));
        assertEquals("报名时间已截止", refused(insert(Map.of("status", 1, "registration_end_time", LocalDateTime.now().minusMinutes(1))), user));
        assertEquals("活动已不存在", refused(insert(Map.of("status", 1, "is_deleted", 1)), user));
        // A negative id matches no row. It gives a different message from the soft-deleted case
        // above.
        assertEquals("活动不存在", refused(-activity, user));
    }

    private String refused(int activityId, int userId) {
        // assertThrows fails the test if registration goes through. Otherwise the exception's
        // message is returned.
        return assertThrows(RuntimeException.class, () -> activityService.registerActivity(activityId, userId)).getMessage();
    }

    private List<Integer> ids(List<Activity> activities) {
        return activities.stream().map(Activity::getId).collect(Collectors.toList());
    }

    private int insert(Map<String, Object> row) {
        // usingColumns limits the insert to the given keys, so every other column takes its table
        // default.
        return new SimpleJdbcInsert(jdbcTemplate).withTableName("activity").usingColumns(row.keySet().toArray(new String[0]))
                .usingGeneratedKeyColumns("id").executeAndReturnKey(new HashMap<>(row)).intValue();
    }
}
