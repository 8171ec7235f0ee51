/*
 * Brackets each Spring MVC request for auditing. Before the handler runs, it logs the HTTP method
 * and URI, stores the start time in a request attribute and puts a transaction id into the logging
 * MDC. After completion, it hands controller-method requests to AuditLogService and then clears
 * the MDC. AuditLogService reads the start time attribute to compute the duration and reads the
 * MDC id as the transaction id.
 */
package com.brivovex.lamp.logging.interceptor;

import com.brivovex.lamp.logging.constant.StoreConstant;
import com.brivovex.lamp.logging.service.AuditLogService;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

public class AuditLogInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(AuditLogInterceptor.class);

    @Autowired
    AuditLogService auditLogService;

    @Value("${spring.application.name:}")
    String applicationName;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        log.info("[Request Info] URL : " + request.getMethod() + " " + request.getRequestURI());
        // Stored as a Long in milliseconds under "audit-request-time", which
        // AuditLogService.getDuration subtracts from the current time.
        request.setAttribute("audit-request-time", System.currentTimeMillis());

        String transactionId = (String) request.getAttribute(StoreConstant.TRANSACTION_ID);
        // Without a transaction id already set on the request, a new one is built from the
        // application name, a hyphen and a random UUID; an empty name yields an id starting with
        // "-".
        if(StringUtils.isEmpty(transactionId)) {
            MDC.put(StoreConstant.TRANSACTION_ID, applicationName + "-" + UUID.randomUUID());
        } else {
            MDC.put(StoreConstant.TRANSACTION_ID, transactionId);
        }

        // Always returns true, so this interceptor never stops a request from reaching its
        // handler.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // The instanceof test already excludes null, so only controller methods are audited.
        if(handler != null && handler instanceof HandlerMethod) {
            try {
                auditLogService.logAudit((HandlerMethod) handler, request, response, ex);
            } catch (Exception e) {
                log.warn("Error on Logging Audit: {}", e.getMessage());
            } finally {
                MDC.clear();
            }
        }
    }

}
