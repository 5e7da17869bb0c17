/*
 * Boots the Spring application context with asynchronous method execution enabled, so listeners
 * marked for async run on separate threads.
 */
package com.example.demo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 启动类
 *
 * @EnableAsync 开启异步，UserEventListener 的 @Async 监听器才会在其他线程执行
 */
@SpringBootApplication
@EnableAsync
public class DemoApplication {

    public static void main(String[] args) {
        SpringApplication.run(DemoApplication.class, args);
    }
}
