/*
 * Wraps Spring's ApplicationEventPublisher. publishEvent logs and forwards any UserEvent, and the
 * two convenience methods build CREATED or LOGIN events with a fixed message and then go through
 * publishEvent, so each publication is logged.
 */
package com.example.demo.event;

import com.example.demo.model.UserEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * 用户事件发布者
 * 
 * 【核心概念】
 * 1. ApplicationEventPublisher: Spring 提供的事件发布接口
 * 2. @Autowired 注入发布器
 * 
 * 【事件发布流程】
 * 1. 业务代码调用 publishEvent()
 * 2. Spring 调用所有匹配的 @EventListener 方法
 * 3. 监听器处理事件
 */
@Component
public class UserEventPublisher {

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * 发布用户事件
     * 
     * 【知识点】
     * 解耦：监听器不需要知道是谁发布的事件
     */
    public void publishEvent(UserEvent event) {
        System.out.println("[EventPublisher] 发布事件: " + event.getType() + 
                          " - " + event.getUserName());
        // Dispatches to every matching @EventListener method; listeners that are not @Async run on
        // the caller's thread before this returns.
        eventPublisher.publishEvent(event);
    }

    /**
     * 便捷方法：发布用户创建事件
     */
    public void publishUserCreated(Long userId, String userName) {
        UserEvent event = new UserEvent(UserEvent.Type.CREATED, userId, userName, "新用户注册成功");
        publishEvent(event);
    }

    /**
     * 便捷方法：发布用户登录事件
     */
    public void publishUserLogin(Long userId, String userName) {
        UserEvent event = new UserEvent(UserEvent.Type.LOGIN, userId, userName, "用户登录成功");
        publishEvent(event);
    }
}
