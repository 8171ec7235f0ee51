package com.brivovex.lamp.logging.domain;

/**
 * Audit 로깅시 필요한 항목들
 */
public class AuditEnum {
    /**
     * EMPTY stands for no audit type, so callers need not use null.
     */
    public enum Type {
        EMPTY,
        // 접근 Audit 로깅 항목
        ACCESS,
        // 업무 Audit 로깅 항목
        UPIP,
        AUTH
    }

    /**
     * EMPTY stands for no event. Values end up as strings in AuditLogSecurity.
     */
    public enum Event {
        EMPTY,
        LOGIN,
        LOGOUT,
        CREATE,
        READ,
        UPDATE,
        EXPORT,
        DELETE,
        PASS,
        IPIN,
        EMAIL,
        PHONE
    }
}
