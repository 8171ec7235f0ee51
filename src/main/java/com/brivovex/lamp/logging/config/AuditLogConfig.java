package com.brivovex.lamp.logging.config;

import com.brivovex.lamp.logging.interceptor.AuditLogInterceptor;
import com.brivovex.lamp.logging.service.AuditLogService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Creates the audit log service and interceptor, and registers the interceptor for every path.
 */
@Configuration
public class AuditLogConfig implements WebMvcConfigurer {
    /**
     * Unset properties come in empty, so the service keeps its defaults.
     */
    @Bean
    public AuditLogService auditLogService(@Value("${lamp.ret-code-key:}") String retCodeKey,
            @Value("${lamp.ret-code-val:}") String retCodeVal, @Value("${lamp.ret-msg-key:}") String retMsgKey) {
        // The test sets these to code, 0000 and message, so a body with {"code":"0000"} counts as
        // a success.
        return new AuditLogService(retCodeKey, retCodeVal, retMsgKey);
    }

    @Bean
    public AuditLogInterceptor auditLogInterceptor() {
        return new AuditLogInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Calling auditLogInterceptor() here goes through the configuration proxy, so the
        // registered interceptor is the same bean as the one in the context.
        registry.addInterceptor(auditLogInterceptor()).addPathPatterns("/**");
    }
}
