package com.example.demo.aop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 限流切面（简易实现）
 * 
 * @Order(1) 表示这是第一个执行的切面
 * 
 * 【实现思路】
 * 按方法计数，每分钟重置一次计数器（固定窗口）
 */
@Aspect
@Component
@Order(1)
public class RateLimitAspect {

    // 每个方法的请求计数
    private final Map<String, AtomicLong> requestCounts = new ConcurrentHashMap<>();
    // 每个方法上次重置时间
    private final Map<String, Long> lastResetTime = new ConcurrentHashMap<>();

    /**
     * 环绕通知 - 限流控制
     */
    @Around("@annotation(rateLimited)")
    public Object enforceRateLimit(ProceedingJoinPoint joinPoint, RateLimited rateLimited) throws Throwable {
        // The short signature string is the per-method key, so overloads that render the same
        // share one counter and one window.
        String methodName = joinPoint.getSignature().toShortString();
        long currentTime = System.currentTimeMillis();

        // 检查是否需要重置计数器（每分钟重置），检查与重置须在同一把锁内，否则并发时计数会丢失
        AtomicLong count;
        synchronized (this) {
            Long lastReset = lastResetTime.get(methodName);
            // Fixed window: the first call more than 60000 ms after the last reset opens a new window,
            // so up to twice the annotation's limit can pass within one minute across a window edge.
            if (lastReset == null || currentTime - lastReset > 60000) {
                requestCounts.put(methodName, new AtomicLong(0));
                lastResetTime.put(methodName, currentTime);
            }

            // 获取当前计数
            count = requestCounts.get(methodName);
        }
        // A rejected call still increments, so the counter keeps rising past the limit until the
        // next reset.
        long currentCount = count.incrementAndGet();

        // 检查是否超过限制
        // 阈值与提示信息取自方法上的 @RateLimited 注解
        if (currentCount > rateLimited.value()) {
            throw new RuntimeException(rateLimited.message());
        }

        System.out.println("[AOP-RateLimit] " + methodName + " 当前计数: " + currentCount + "/" + rateLimited.value());

        // 执行目标方法
        return joinPoint.proceed();
    }

    /**
     * 获取限流状态
     */
    public Map<String, Long> getRateLimitStatus() {
        // This snapshot copies only the counts; a method whose window has expired still shows its
        // old count until its next call.
        Map<String, Long> status = new ConcurrentHashMap<>();
        requestCounts.forEach((k, v) -> status.put(k, v.get()));
        return status;
    }
}
