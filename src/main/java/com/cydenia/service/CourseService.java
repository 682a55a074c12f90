package com.cydenia.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.cydenia.entity.Course;

import java.util.List;

/**
 * 课程服务接口
 */
public interface CourseService extends IService<Course> {

    /**
     * 获取推荐课程列表
     * @return 推荐课程列表
     */
    List<Course> getRecommendedCourses();

    /**
     * 获取全部课程列表
     * @return 课程列表
     */
    List<Course> getAllCourses();

    /**
     * 根据ID查询课程
     * @param id 课程ID
     * @return 课程信息
     */
    Course getCourseById(Integer id);
}
