/*
 * Declares the gateway's routing table, sending each request path prefix to a fixed service on
 * localhost. User, matchmaker, home, success-case, activity and course paths go to port 8081, and
 * chatfriend goes to 1004. Login goes to 8087, avatars and the basic check-in, user, vip, avatar,
 * blacklist and registration APIs go to 1005, recommend goes to 8089 and admin goes to 8088. No
 * filters are attached, so requests keep their original path.
 */
package com.cydenia.filter;

import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 网关路由配置 - 定义路由规则
 */
@Configuration
public class GatewayRoutes {

    @Bean
    public RouteLocator customRouteLocator(RouteLocatorBuilder builder) {
        // This prints once, when Spring creates the RouteLocator bean at startup.
        System.out.println("=== 网关路由配置加载 ===");

        return builder.routes()
                // 匹配 /user/** 的请求转发到 8081
                .route("user_route", r -> r
                        .path("/user/**")
                        .uri("http://localhost:8081"))

                .route("homepage_matchmaker_route", r -> r
                        .path("/api/matchmaker/**")
                        .uri("http://localhost:8081"))

                .route("homepage_route", r -> r
                        .path("/api/home/**")
                        .uri("http://localhost:8081"))
                .route("homepage_case_route", r -> r
                        .path("/api/success-case/**")
                        .uri("http://localhost:8081"))
                .route("homepage_activity_route", r -> r
                        .path("/api/activity/**")
                        .uri("http://localhost:8081"))
                .route("homepage_course_route", r -> r
                        .path("/api/course/**")
                        .uri("http://localhost:8081"))
                .route("homepage_chatfriend_route", r -> r
                        .path("/api/chatfriend/**")
                        .uri("http://localhost:1004"))

                // 登录服务（8087，处理/api/login/**）
                .route("login_route", r -> r
                        .path("/api/login/**")
                        .uri("http://localhost:8087"))

                //头像/静态资源（1005）
                .route("avatar_static_route", r -> r
                        .path("/avatars/**")
                        .uri("http://localhost:1005"))
                // 打卡/用户/VIP 等基础能力（1005）
                .route("essential_route", r -> r
                        .path(
                                "/api/checkin/**",
                                "/api/user/**",
                                "/api/vip/**",
                                "/api/avatar/**",
                                "/api/blacklist/**",
                                "/api/activity-registration/**"
                        )
                        .uri("http://localhost:1005"))

                .route("recommend_route", r -> r
                        .path("/api/recommend/**")
                        .uri("http://localhost:8089"))

                // 管理员
                .route("admin_route", r -> r
                        .path("/admin/**")
                        .uri("http://localhost:8088"))

                .build();
    }
}
