/*
 * Immutable event that describes a user action by type, user id, name and message, stamped with
 * the time it was built. Getters expose only the type, the name and the timestamp.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * 用户事件
 *
 * 【知识点】
 * 普通对象也可以作为事件发布，Spring 会把它包装成 PayloadApplicationEvent
 */
public class UserEvent {

    /**
     * 事件类型
     */
    public enum Type {
        CREATED, UPDATED, DELETED, LOGIN
    }

    private final Type type;
    private final Long userId;
    private final String userName;
    private final String message;
    // 事件创建时间
    private final LocalDateTime timestamp = LocalDateTime.now();

    /**
     * The timestamp is not a parameter; the field initializer sets it to the current time when the
     * object is constructed.
     */
    public UserEvent(Type type, Long userId, String userName, String message) {
        this.type = type;
        this.userId = userId;
        this.userName = userName;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }
}
