/*
 * Starts the whole application on a random port and calls its endpoints over real HTTP. Stdout is
 * captured so the tests can assert on log lines. The event publisher and listener beans are
 * injected to publish events directly and to inspect the recorded history. All tests share one
 * application context, so state from earlier tests can still be present.
 */
package com.example.demo;

import static org.assertj.core.api.Assertions.assertThat;

import com.example.demo.event.UserEventListener;
import com.example.demo.event.UserEventPublisher;
import com.example.demo.model.UserEvent;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.http.client.ClientHttpRequestFactorySettings.Redirects;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * 通过真实端口调用各接口
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class DemoApplicationTests {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private UserEventPublisher publisher;

    @Autowired
    private UserEventListener listener;

    @SuppressWarnings("unchecked")
    private Map<String, Object> get(String path) {
        // Decodes the JSON body into a raw Map, which turns small numbers into Integer; the later
        // casts and equality checks rely on this.
        return rest.getForObject(path, Map.class);
    }

    /**
     * The listener's history lasts as long as the shared context, so filtering by type and user
     * name keeps each test's count separate from events published by other tests.
     */
    private long historyCount(UserEvent.Type type, String userName) {
        return listener.getEventHistory().stream()
                .filter(e -> e.getType() == type && userName.equals(e.getUserName())).count();
    }

    @Test
    void startsAndAnnouncesReady(CapturedOutput output) {
        assertThat(output.getAll()).contains("[EventListener] Spring Boot 应用启动完成！");
    }

    @Test
    void fixedTextEndpoints() {
        Map<String, Object> index = get("/aop");
        assertThat(index.get("message")).isEqualTo("Spring Boot 学习中心");
        assertThat(index).containsKeys("topics", "endpoints");
        assertThat(get("/aop/aop").get("title")).isEqualTo("AOP 切面编程");
        assertThat(get("/aop/event").get("title")).isEqualTo("Spring 事件机制");
        Map<String, Object> history = get("/aop/event/history");
        assertThat(history.get("title")).isEqualTo("事件历史记录");
        assertThat(history.get("note")).isEqualTo("由 UserEventListener 自动记录");
    }

    @Test
    void homeForwardsToIndexPage() {
        // Redirects are not followed, so an OK status with the page body shows that /home is
        // served by a server-side forward and not by an HTTP redirect.
        ResponseEntity<String> page = rest.withRedirects(Redirects.DONT_FOLLOW).getForEntity("/home", String.class);
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(page.getBody()).contains("<h1>Spring Boot 学习中心</h1>");
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void publishLoginEvent(CapturedOutput output) {
        // Both query parameters are given, so the call succeeds; userId comes back as Integer 1
        // after JSON decoding.
        ResponseEntity<Map> answer = rest.postForEntity("/aop/event/publish?userId=1&userName=alice", null, Map.class);
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(answer.getBody()).containsEntry("message", "事件已发布").containsEntry("eventType", "LOGIN")
                .containsEntry("userId", 1).containsEntry("userName", "alice");
        // These lines are checked right after the response, without waiting, so all three must be
        // printed before the request completes.
        assertThat(output.getOut()).contains("[EventPublisher] 发布事件: LOGIN - alice",
                "[EventListener] 收到事件: LOGIN - 用户: alice", "[LoginTracker] 记录用户登录: alice");
        assertThat(historyCount(UserEvent.Type.LOGIN, "alice")).isEqualTo(1);

        // Snapshot of the history size. A request missing userName or userId must get a 400 and
        // add no event.
        int before = listener.getEventHistory().size();
        assertThat(rest.postForEntity("/aop/event/publish?userId=2", null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(rest.postForEntity("/aop/event/publish?userName=eve", null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(listener.getEventHistory()).hasSize(before);
    }

    @Test
    void createdEventMailsAsyncAndConditionsSelectListeners(CapturedOutput output) throws InterruptedException {
        // Published straight through the bean, bypassing HTTP. carol logs in and bob is created,
        // so the final checks can show that each listener reacts only to its own event type.
        publisher.publishUserLogin(3L, "carol");
        publisher.publishUserCreated(4L, "bob");
        // The mail must not be finished yet, because its listener runs on another thread, while
        // the CREATED history entry is checked as already present.
        assertThat(output.getOut()).doesNotContain("[EmailService] 欢迎邮件发送完成");
        assertThat(historyCount(UserEvent.Type.CREATED, "bob")).isEqualTo(1);

        // Polls up to 100 times at 50 ms each, about 5 seconds at most, and stops as soon as the
        // completion line appears.
        for (int i = 0; i < 100 && !output.getOut().contains("[EmailService] 欢迎邮件发送完成"); i++) {
            Thread.sleep(50);
        }
        // The negative checks show that the mail listener ignores LOGIN events and the login
        // tracker ignores CREATED events.
        assertThat(output.getOut()).contains("[EmailService] 发送欢迎邮件给: bob", "[EmailService] 欢迎邮件发送完成")
                .contains("[LoginTracker] 记录用户登录: carol")
                .doesNotContain("[EmailService] 发送欢迎邮件给: carol", "[LoginTracker] 记录用户登录: bob");
    }

    @Test
    @SuppressWarnings("unchecked")
    void rateLimitCountsAndRefusesThe11thCall() {
        // Assumes no earlier call to /aop/ratelimit in the shared context. The status map reports
        // the running count under the method key, 1 through 10.
        for (int call = 1; call <= 10; call++) {
            Map<String, Object> answer = get("/aop/ratelimit");
            assertThat(answer.get("message")).isEqualTo("请求成功");
            assertThat((Map<String, Object>) answer.get("rateLimitStatus"))
                    .containsEntry("AopEventController.testRateLimit()", call);
        }
        // The 11th call within the window is refused, and the refusal reaches the client as a 500
        // response.
        assertThat(rest.getForEntity("/aop/ratelimit", String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    @SuppressWarnings("unchecked")
    void statsCountEachCalledEndpoint() {
        get("/aop/event");
        // /aop/event is called once before the snapshot so that its entry is sure to exist,
        // whatever other tests have already called.
        Map<String, Map<String, Object>> before = (Map<String, Map<String, Object>>) get("/aop/aop/stats").get("statistics");
        get("/aop/event");
        get("/aop");
        Map<String, Map<String, Object>> after = (Map<String, Map<String, Object>>) get("/aop/aop/stats").get("statistics");
        // Counts are compared against the snapshot because earlier tests may have called eventInfo
        // too: if before holds 3, after must hold 4.
        int eventCalls = (Integer) before.get("AopEventController.eventInfo()").get("count");
        assertThat(after.get("AopEventController.eventInfo()")).containsEntry("count", eventCalls + 1);
        // The getPerformanceStats key is in the second snapshot because the first stats call was
        // recorded only after it had returned.
        assertThat(after).containsKeys("AopEventController.index()", "AopEventController.getPerformanceStats()");
    }
}
