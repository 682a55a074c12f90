/*
 * Boots the Spring application, scanning com.cydenia and its subpackages for components such as
 * the controller.
 */
package com.cydenia;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Demo2Application {

    public static void main(String[] args) {
        SpringApplication.run(Demo2Application.class, args);
    }

}
