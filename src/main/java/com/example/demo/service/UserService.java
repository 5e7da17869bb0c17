package com.example.demo.service;

import org.springframework.stereotype.Service;

/**
 * 用户服务（AopEventController 注入，暂无方法）
 */
@Service
public class UserService {
}
