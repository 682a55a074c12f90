/*
 * Serves course endpoints: detail by id, a paged and sorted listing, a recommended list, a
 * purchase check, and admin create, update and delete. Each handler delegates to CourseService and
 * wraps the outcome in a Result. Any exception is caught and turned into Result.error, with the
 * exception message appended after a fixed prefix. Detail and purchase look courses up through
 * getCourseById. The admin update and delete handlers check existence with getById before writing.
 * The only state is the injected service.
 */
package com.cydenia.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.common.Result;
import com.cydenia.entity.Course;
import com.cydenia.service.CourseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 课程管理控制器
 */
@RestController
@RequestMapping("/api/course")
public class CourseController {
    
    /**
     * The service is used both through its own lookups (getCourseById, getRecommendedCourses) and
     * through the generic page, save, getById, updateById and removeById calls.
     */
    @Autowired
    private CourseService courseService;
    
    /**
     * 获取课程详情
     */
    @GetMapping("/detail/{id}")
    public Result<Course> getCourseDetail(@PathVariable Integer id) {
        try {
            Course course = courseService.getCourseById(id);
            // A null lookup is reported as "course not found", which is kept apart from the
            // failure message used when the lookup throws.
            if (course == null) {
                return Result.error("课程不存在");
            }
            return Result.success(course);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取课程详情失败：" + e.getMessage());
        }
    }
    
    /**
     * 课程列表（分页）
     */
    @GetMapping("/list")
    public Result<Map<String, Object>> getCourseList(
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer pageSize,
            @RequestParam(required = false) Integer status) {
        try {
            // page is the 1-based page number and pageSize is the rows per page; with the defaults
            // 1 and 10 the first ten courses come back.
            Page<Course> pageObj = new Page<>(page, pageSize);
            LambdaQueryWrapper<Course> wrapper = new LambdaQueryWrapper<>();
            
            // 如果指定了状态，只查询该状态的课程；否则不按状态筛选
            if (status != null) {
                // Only an exact match on status is applied, so status=1 lists just the rows whose
                // status is 1.
                wrapper.eq(Course::getStatus, status);
            }
            
            // Sort keys apply in the order they are added, all descending. Among courses with the
            // same recommended flag, the higher rating comes first, and rating ties go to the
            // newest creation time.
            wrapper.orderByDesc(Course::getIsRecommended) // 推荐课程优先
                   .orderByDesc(Course::getRating)
                   .orderByDesc(Course::getCreatedTime);
            
            // The returned Page carries the records plus the total, current and size values that
            // are copied into the response map below.
            Page<Course> result = courseService.page(pageObj, wrapper);
            
            // 调试信息
            System.out.println("===== 课程列表查询结果 =====");
            System.out.println("总记录数: " + result.getTotal());
            System.out.println("返回记录数: " + result.getRecords().size());
            // Only the first record is printed, and only when the page has rows, so a page past
            // the end prints just the two counts.
            if (!result.getRecords().isEmpty()) {
                Course firstCourse = result.getRecords().get(0);
                System.out.println("第一条课程数据:");
                System.out.println("  ID: " + firstCourse.getId());
                System.out.println("  Name: " + firstCourse.getName());
                System.out.println("  Status: " + firstCourse.getStatus());
            }
            System.out.println("=============================");
            
            // 构建返回数据
            Map<String, Object> data = new HashMap<>();
            // The keys list, total, page and pageSize form the reply shape; page and pageSize echo
            // the Page's current and size rather than the raw request parameters.
            data.put("list", result.getRecords());
            data.put("total", result.getTotal());
            data.put("page", result.getCurrent());
            data.put("pageSize", result.getSize());
            
            return Result.success(data);
            
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取课程列表失败：" + e.getMessage());
        }
    }
    
    /**
     * 获取推荐课程
     */
    @GetMapping("/recommended")
    public Result<List<Course>> getRecommendedCourses() {
        try {
            List<Course> courseList = courseService.getRecommendedCourses();
            return Result.success(courseList);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取推荐课程失败：" + e.getMessage());
        }
    }
    
    /**
     * 购买课程
     */
    @PostMapping("/purchase/{courseId}")
    public Result<String> purchaseCourse(@PathVariable Integer courseId) {
        try {
            // 检查课程是否存在
            Course course = courseService.getCourseById(courseId);
            if (course == null) {
                return Result.error("课程不存在");
            }
            
            return Result.success("购买成功", "购买成功");
            
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("购买失败：" + e.getMessage());
        }
    }
    
    /**
     * 创建课程（管理员）
     */
    @PostMapping("/admin/create")
    public Result<Course> createCourse(@RequestBody Course course) {
        try {
            // 设置默认值
            if (course.getStatus() == null) {
                course.setStatus(1);
            }
            if (course.getIsRecommended() == null) {
                course.setIsRecommended(0);
            }
            if (course.getRating() == null) {
                course.setRating(0.0f);
            }
            if (course.getParticipants() == null) {
                course.setParticipants(0);
            }
            
            // The same object is returned after saving, so any id filled in on insert appears in
            // the reply.
            boolean success = courseService.save(course);
            if (success) {
                return Result.success(course);
            } else {
                return Result.error("创建课程失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("创建课程失败：" + e.getMessage());
        }
    }
    
    /**
     * 更新课程（管理员）
     */
    @PutMapping("/admin/update/{id}")
    public Result<Course> updateCourse(@PathVariable Integer id, @RequestBody Course course) {
        try {
            // 检查课程是否存在
            Course existCourse = courseService.getById(id);
            if (existCourse == null) {
                return Result.error("课程不存在");
            }
            
            // The path id overrides any id sent in the body, so the update always targets the row
            // named in the URL.
            course.setId(id);
            boolean success = courseService.updateById(course);
            if (success) {
                // The row is read again after updating so the reply shows the stored values, not
                // only the fields the client sent.
                return Result.success(courseService.getById(id));
            } else {
                return Result.error("更新课程失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("更新课程失败：" + e.getMessage());
        }
    }
    
    /**
     * 删除课程（管理员）
     */
    @DeleteMapping("/admin/delete/{id}")
    public Result<String> deleteCourse(@PathVariable Integer id) {
        try {
            // 检查课程是否存在
            Course existCourse = courseService.getById(id);
            if (existCourse == null) {
                return Result.error("课程不存在");
            }
            
            // A false result after the existence check means no row was removed, for example if it
            // vanished between the two calls.
            boolean success = courseService.removeById(id);
            if (success) {
                return Result.success("删除成功");
            } else {
                return Result.error("删除课程失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("删除课程失败：" + e.getMessage());
        }
    }
}
