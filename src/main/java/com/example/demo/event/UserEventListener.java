/*
 * Reacts to UserEvent publications. Every event is logged and appended to an in-memory history,
 * CREATED events also trigger a simulated welcome email marked @Async, and LOGIN events get an
 * extra log line. A separate handler logs once Spring Boot reports the application ready. The
 * history list is the only shared state and is read through a copied snapshot.
 */
package com.example.demo.event;

import com.example.demo.model.UserEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 用户事件监听器
 * 
 * 【核心概念】
 * 1. @EventListener: 监听事件，方法签名决定监听什么类型的事件
 * 2. @Async: 异步处理事件，不阻塞主流程
 * 3. condition: 条件过滤，只处理满足条件的事件
 * 
 * 【事件监听器原理】
 * Spring 启动时扫描 @EventListener 方法，
 * 当对应事件发布时自动调用这些方法。
 * 
 * 【优势】
 * - 解耦：发布者和监听者互不依赖
 * - 扩展：新增监听器无需修改发布者
 * - 异步：耗时操作不阻塞主流程
 */
@Component
public class UserEventListener {

    /**
     * A copy-on-write list lets events from concurrent publishing threads be added while
     * getEventHistory reads, without extra locking.
     */
    private final List<UserEvent> eventHistory = new CopyOnWriteArrayList<>();

    /**
     * 监听所有用户事件并记录到历史
     * 
     * 【知识点】
     * 1. 方法参数是要监听的事件类型
     * 2. 默认同步执行，在发布者线程中执行
     * 3. 可以声明多个监听器监听同一事件
     */
    @EventListener
    public void handleUserEvent(UserEvent event) {
        System.out.println("[EventListener] 收到事件: " + event.getType() + 
                          " - 用户: " + event.getUserName() + 
                          " - 时间: " + event.getTimestamp());
        // There is no condition, so every UserEvent type is appended, and nothing in this class
        // removes entries.
        eventHistory.add(event);
    }

    /**
     * 监听用户创建事件（发送欢迎邮件）
     * 
     * 【知识点】
     * @Async 让这个方法异步执行，不阻塞主流程
     * 
     * 【注意】
     * 需要在 @Configuration 类上添加 @EnableAsync
     */
    @EventListener(condition = "#event.type == T(com.example.demo.model.UserEvent$Type).CREATED")
    @Async
    public void handleUserCreated(UserEvent event) {
        System.out.println("[EmailService] 发送欢迎邮件给: " + event.getUserName());
        // 模拟耗时操作
        try {
            // Simulates slow work; with async enabled, the 100 ms pause holds only the executor
            // thread, not the publisher.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupt flag, so it is set again for code
            // further up this thread.
            Thread.currentThread().interrupt();
        }
        System.out.println("[EmailService] 欢迎邮件发送完成");
    }

    /**
     * 监听用户登录事件（记录登录历史）
     */
    @EventListener(condition = "#event.type == T(com.example.demo.model.UserEvent$Type).LOGIN")
    public void handleUserLogin(UserEvent event) {
        System.out.println("[LoginTracker] 记录用户登录: " + event.getUserName());
    }

    /**
     * 监听 Spring Boot 应用启动完成事件
     * 
     * 【知识点】
     * ApplicationReadyEvent 是 Spring Boot 特有的事件，
     * 在应用完全启动（数据库初始化等）完成后发布。
     */
    @EventListener
    public void onApplicationReady(ApplicationReadyEvent event) {
        System.out.println("[EventListener] Spring Boot 应用启动完成！");
    }

    /**
     * 获取事件历史
     */
    public List<UserEvent> getEventHistory() {
        // A copy is returned, so callers can neither modify the history nor see later additions.
        return new ArrayList<>(eventHistory);
    }
}
