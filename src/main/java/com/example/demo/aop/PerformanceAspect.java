/*
 * Wraps every method in the controller package and its subpackages with around advice. The advice
 * times each call and keeps a per-method call count and total milliseconds in a shared concurrent
 * map. getStatistics reads that map and reports the count, the total and the average for each
 * method.
 */
package com.example.demo.aop;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 性能监控切面
 *
 * @Order(2) 在限流切面之后执行
 *
 * 【实现思路】
 * 环绕控制器方法，按方法记录调用次数和耗时
 */
@Aspect
@Component
@Order(2)
public class PerformanceAspect {

    // 每个方法的调用次数和总耗时（毫秒）
    private record MethodStat(AtomicLong count, AtomicLong totalMs) {
    }

    /**
     * Keyed by the short signature string, e.g. AopEventController.index(). An entry is created on
     * a method's first call and is never removed.
     */
    private final Map<String, MethodStat> methodStats = new ConcurrentHashMap<>();

    /**
     * 环绕通知 - 统计耗时
     */
    @Around("execution(* com.example.demo.controller..*(..))")
    public Object measure(ProceedingJoinPoint joinPoint) throws Throwable {
        String methodName = joinPoint.getSignature().toShortString();
        long start = System.currentTimeMillis();
        try {
            return joinPoint.proceed();
        } finally {
            // Runs in finally, so a call that throws is still counted and timed, just like one
            // that returns.
            long elapsed = System.currentTimeMillis() - start;
            // computeIfAbsent creates each entry atomically, so concurrent first calls to one
            // method share a single stat object.
            MethodStat stat = methodStats.computeIfAbsent(methodName, k -> new MethodStat(new AtomicLong(), new AtomicLong()));
            stat.count().incrementAndGet();
            stat.totalMs().addAndGet(elapsed);
            System.out.println("[AOP-Performance] " + methodName + " 耗时: " + elapsed + " ms");
        }
    }

    /**
     * 获取性能统计
     */
    public Map<String, Map<String, Object>> getStatistics() {
        Map<String, Map<String, Object>> statistics = new HashMap<>();
        methodStats.forEach((method, methodStat) -> {
            long calls = methodStat.count().get();
            long total = methodStat.totalMs().get();
            Map<String, Object> stat = new HashMap<>();
            stat.put("count", calls);
            stat.put("totalMs", total);
            // The cast keeps the fraction that long division would drop: a total of 10 ms over 4
            // calls gives 2.5 rather than 2.
            stat.put("avgMs", (double) total / calls);
            statistics.put(method, stat);
        });
        return statistics;
    }
}
