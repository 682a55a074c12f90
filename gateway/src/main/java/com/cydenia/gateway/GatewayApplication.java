/*
 * Starts a Spring Boot application whose only configuration imported beyond auto-configuration is
 * the GatewayRoutes route table, run as a process apart from the main program.
 */
package com.cydenia.gateway;

import com.cydenia.filter.GatewayRoutes;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * 网关启动类 - 只加载路由表 GatewayRoutes（WebFlux，与主程序分开运行）
 */
@SpringBootApplication
@Import(GatewayRoutes.class)
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }
}
