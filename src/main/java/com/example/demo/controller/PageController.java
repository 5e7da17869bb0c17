package com.example.demo.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * 页面控制器
 * 
 * 【知识点】
 * 1. forward: - 服务端内部转发，浏览器地址栏不变
 * 2. redirect: - 重定向，浏览器地址栏会变化
 * 3. 不带前缀 - 返回模板名，用于 Thymeleaf 渲染
 */
@Controller
public class PageController {

    /**
     * 首页转发到静态资源
     */
    @GetMapping("/home")
    public String home() {
        // forward: 服务端内部转发，地址栏不变
        return "forward:/index.html";
    }
}
