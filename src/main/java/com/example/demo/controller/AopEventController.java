/*
 * Exposes endpoints under /aop that mostly return fixed descriptive maps, plus three that reach
 * other beans. The stats endpoint reads what PerformanceAspect has collected, the publish endpoint
 * hands a login event to UserEventPublisher, and the rate-limit endpoint is guarded by
 * RateLimitAspect and reports its counters. Each handler builds a fresh HashMap per request, so
 * responses share no state; shared state lives only in the injected aspect and publisher beans.
 */
package com.example.demo.controller;

import com.example.demo.aop.PerformanceAspect;
import com.example.demo.aop.RateLimitAspect;
import com.example.demo.aop.RateLimited;
import com.example.demo.event.UserEventPublisher;
import com.example.demo.service.UserService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AOP 和事件机制示例控制器
 * 
 * 【学习要点】
 * 1. AOP 切面编程：横切关注点的模块化
 * 2. 事件机制：发布-订阅模式
 * 3. Bean 生命周期：初始化和销毁
 * 
 * 【接口】
 * - GET  /aop/aop          AOP 概念说明
 * - GET  /aop/aop/stats    查看性能统计
 * - GET  /aop/event        事件机制说明
 * - POST /aop/event/publish 发布用户事件
 * - GET  /aop/ratelimit    限流测试
 */
@RestController
@RequestMapping("/aop")
public class AopEventController {

    @Autowired
    private UserService userService;

    @Autowired
    private UserEventPublisher eventPublisher;

    /**
     * The aspect beans themselves are injected so the controller can read the data they gather
     * while advising methods; their advice is never called from here.
     */
    @Autowired
    private PerformanceAspect performanceAspect;

    @Autowired
    private RateLimitAspect rateLimitAspect;

    /**
     * 首页
     */
    @GetMapping
    public Map<String, Object> index() {
        Map<String, Object> info = new HashMap<>();
        info.put("message", "Spring Boot 学习中心");
        info.put("topics", new String[]{
            "AOP 切面编程",
            "事件机制",
            "Bean 生命周期"
        });
        info.put("endpoints", new String[]{
            "GET  /aop          - AOP 概念说明",
            "GET  /aop/stats    - 性能统计",
            "GET  /aop/event    - 事件机制说明",
            "POST /aop/event/publish - 发布用户事件",
            "GET  /aop/event/history - 查看事件历史",
            "GET  /aop/ratelimit    - 限流测试"
        });
        return info;
    }

    /**
     * 获取 AOP 相关说明
     */
    @GetMapping("/aop")
    public Map<String, Object> aopInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("title", "AOP 切面编程");
        info.put("concepts", new String[]{
            "Aspect（切面）: 横切关注点的模块化",
            "JoinPoint（连接点）: 程序执行的某个点",
            "Pointcut（切入点）: 匹配连接点的表达式",
            "Advice（通知）: 在连接点执行的动作",
            "Weaving（织入）: 将切面应用到目标对象"
        });
        info.put("adviceTypes", new String[]{
            "@Before - 方法执行前",
            "@After - 方法执行后（无论成功或异常）",
            "@AfterReturning - 方法成功返回后",
            "@AfterThrowing - 方法抛出异常后",
            "@Around - 环绕通知（最强大）"
        });
        info.put("useCases", new String[]{
            "日志记录",
            "性能监控",
            "事务管理",
            "权限检查",
            "限流控制"
        });
        return info;
    }

    /**
     * 查看性能统计
     * 
     * 【知识点】
     * 由 PerformanceAspect 自动收集的性能数据
     */
    @GetMapping("/aop/stats")
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> result = new HashMap<>();
        result.put("title", "方法性能统计");
        result.put("description", "由 PerformanceAspect 自动收集");
        // getStatistics() is called on each request, so the figures reflect what the aspect has
        // recorded by the time this handler runs.
        result.put("statistics", performanceAspect.getStatistics());
        return result;
    }

    /**
     * 获取事件机制说明
     */
    @GetMapping("/event")
    public Map<String, Object> eventInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("title", "Spring 事件机制");
        info.put("concepts", new String[]{
            "ApplicationEventPublisher - 事件发布者",
            "@EventListener - 事件监听器",
            "@Async - 异步处理事件",
            "condition - 条件过滤"
        });
        info.put("benefits", new String[]{
            "解耦：发布者和监听者互不依赖",
            "扩展：新增监听器无需修改发布者",
            "异步：耗时操作不阻塞主流程",
            "测试：更容易进行单元测试"
        });
        info.put("eventTypes", new String[]{
            "CREATED - 用户创建",
            "UPDATED - 用户更新",
            "DELETED - 用户删除",
            "LOGIN - 用户登录"
        });
        return info;
    }

    /**
     * 发布用户事件
     * 
     * 【知识点】
     * 1. 业务代码只负责发布事件
     * 2. 事件监听器自动处理后续逻辑（发邮件、记录日志等）
     * 3. 新增监听器无需修改发布代码
     */
    @PostMapping("/event/publish")
    public Map<String, Object> publishEvent(
            @RequestParam Long userId,
            @RequestParam String userName,
            @RequestParam(defaultValue = "LOGIN") String eventType) {
        
        // 发布登录事件（简化示例）
        eventPublisher.publishUserLogin(userId, userName);

        // handleUserEvent and handleUserLogin are not @Async, so by default they run inside
        // publishUserLogin on this request thread and have finished before this map is built.
        // eventType is not passed to the publisher; it is only echoed here and defaults to LOGIN
        // when absent.
        Map<String, Object> result = new HashMap<>();
        result.put("message", "事件已发布");
        result.put("eventType", eventType);
        result.put("userId", userId);
        result.put("userName", userName);
        return result;
    }

    /**
     * 查看事件处理历史说明
     */
    @GetMapping("/event/history")
    public Map<String, Object> getEventHistory() {
        // Only a fixed title and note are returned; the events recorded by UserEventListener are
        // not read here.
        Map<String, Object> result = new HashMap<>();
        result.put("title", "事件历史记录");
        result.put("note", "由 UserEventListener 自动记录");
        return result;
    }

    /**
     * 测试限流
     * 
     * 【知识点】
     * 使用 @RateLimited 注解实现接口限流
     */
    @GetMapping("/ratelimit")
    @RateLimited(value = 10, message = "测试限流：每分钟最多10次")
    public Map<String, Object> testRateLimit() {
        // Reaching this body means RateLimitAspect let the call through. It increments this
        // method's counter before proceeding and throws a RuntimeException with the annotation
        // message once the count exceeds 10. For example, within one window calls 1 to 10 get here
        // and call 11 is rejected without running this body; the counter resets on the first call
        // made more than 60000 ms after the window opened.
        Map<String, Object> result = new HashMap<>();
        result.put("message", "请求成功");
        result.put("note", "使用 @RateLimited 注解");
        // Keys are each advised method's short signature, and this method's entry already counts
        // the current request, for example 3 on the third call of a window.
        result.put("rateLimitStatus", rateLimitAspect.getRateLimitStatus());
        return result;
    }
}
