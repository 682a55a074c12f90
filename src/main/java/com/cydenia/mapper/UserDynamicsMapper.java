package com.cydenia.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.entity.UserDynamics;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * UserDynamics表 Mapper 接口
 */
@Mapper
public interface UserDynamicsMapper extends BaseMapper<UserDynamics> {

    /**
     * 查询动态列表（携带用户信息）
     * @param auditStatus 审核状态
     * @param visibility 可见范围
     */
    IPage<UserDynamics> selectDynamicsWithUserInfo(
            @Param("page") Page<UserDynamics> page,
            @Param("userId") Integer userId,
            @Param("auditStatus") Integer auditStatus,
            @Param("visibility") Integer visibility);


    /**
     * 查询动态详情
     *
     * @param dynamicId 动态ID
     * @param currentUserId 当前用户ID
     * @return 动态详情
     */
    UserDynamics selectDynamicDetailById(@Param("dynamicId") Integer dynamicId, @Param("userId") Integer currentUserId);

    /**
     * 分页查询指定用户发布的动态列表
     *
     * @param page          分页参数
     * @param targetUserId  目标用户ID(要查看谁的动态)
     * @param currentUserId 当前登录用户ID(查看者)
     * @return 分页结果
     */
    IPage<UserDynamics> selectDynamicsByUserId(
            @Param("page") Page<UserDynamics> page,
            @Param("targetUserId") Integer targetUserId,
            @Param("currentUserId") Integer currentUserId);


    // 更新状态方法 (用于审核)
    int updateDynamicStatus(@Param("dynamicId") Integer dynamicId,
                            @Param("status") Integer status,
                            @Param("remark") String remark);

    /**
     * 根据ID集合查询动态
     * @param dynamicIds 动态ID列表
     * @param currentUserId 当前登录用户ID
     */
    IPage<UserDynamics> selectDynamicsByIds(
            @Param("page") Page<UserDynamics> page,
            @Param("dynamicIds") List<Integer> dynamicIds,
            @Param("userId") Integer currentUserId
    );

}
