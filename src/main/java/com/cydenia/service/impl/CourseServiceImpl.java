/*
 * Lists and fetches courses through inherited MyBatis-Plus service methods, each listing built
 * from a LambdaQueryWrapper that sorts by rating and then participant count.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.cydenia.entity.Course;
import com.cydenia.mapper.CourseMapper;
import com.cydenia.service.CourseService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CourseServiceImpl extends ServiceImpl<CourseMapper, Course> implements CourseService {

    @Override
    public List<Course> getRecommendedCourses() {
        LambdaQueryWrapper<Course> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Course::getIsRecommended, 1)  // 推荐课程
                   .orderByDesc(Course::getRating)    // 按评分排序
                   .orderByDesc(Course::getParticipants); // 按参与人数排序
        // Ties on rating fall to the course with more participants; courses with any other
        // recommendation value are excluded.
        return list(queryWrapper);
    }

    @Override
    public List<Course> getAllCourses() {
        LambdaQueryWrapper<Course> queryWrapper = new LambdaQueryWrapper<>();
        // Sorting the flag descending puts recommended courses (1) ahead of the rest (0) instead
        // of filtering the rest out.
        queryWrapper.orderByDesc(Course::getIsRecommended)  // 先按是否推荐排序
                   .orderByDesc(Course::getRating)         // 再按评分排序
                   .orderByDesc(Course::getParticipants); // 最后按参与人数排序
        return list(queryWrapper);
    }

    @Override
    public Course getCourseById(Integer id) {
        // getById returns null when no course has this id.
        return getById(id);
    }
}
