package com.brivovex.lamp.logging.annotation;

import com.brivovex.lamp.logging.domain.AuditEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller method whose audit log entry gets a security section.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Audit {
    AuditEnum.Type type() default AuditEnum.Type.EMPTY;

    AuditEnum.Event event() default AuditEnum.Event.EMPTY;

    /**
     * When the method sets the request attribute "audit-request-detail", the entry shows that
     * value instead of this one.
     */
    String detail() default "";

    String reason() default "";

    String readOther() default "";
}
