/*
 * Builds audit records and writes each one as the toString of an AuditLogBase to the logger named
 * "audit". logAudit covers inbound controller calls after completion, logAuthTokenException covers
 * token failures, and auditOutLog covers outgoing calls using the request bound to the current
 * thread. Every record shares the host info gathered in init, the configured service code and
 * domain, and the transaction id from the MDC. buildAuditResponse classifies the outcome from the
 * HTTP status and, for non-error JSON responses, from a return-code field read with the configured
 * keys. Per-request details come from request attributes set during handling.
 */
package com.brivovex.lamp.logging.service;

import com.brivovex.lamp.logging.annotation.Audit;
import com.brivovex.lamp.logging.constant.StoreConstant;
import com.brivovex.lamp.logging.domain.AuditLogBase;
import com.brivovex.lamp.logging.domain.AuditLogBase.AuditLogBaseBuilder;
import com.brivovex.lamp.logging.domain.AuditLogCaller;
import com.brivovex.lamp.logging.domain.AuditLogDestination;
import com.brivovex.lamp.logging.domain.AuditLogHost;
import com.brivovex.lamp.logging.domain.AuditLogResponse;
import com.brivovex.lamp.logging.domain.AuditLogSecurity;
import com.brivovex.lamp.logging.domain.AuditLogUser;
import com.brivovex.lamp.utils.CommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.util.ObjectUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.util.ContentCachingResponseWrapper;

public class AuditLogService {
    // Audit logger
    private static final Logger log = LoggerFactory.getLogger("audit");
    // Application logger
    private static final Logger applog = LoggerFactory.getLogger(AuditLogService.class);
    // Printing Time formatter
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    @Value("${lamp.service-code:}")
    String lampServiceCode;

    @Value("${lamp.service-domain:}")
    String lampServiceDomain;

    String hostName;
    String hostAddress;
    AuditLogHost auditHost;

    /**
     * Default keys and success value used to read a return code and message from JSON response
     * bodies.
     */
    String retCodeKey = "retCode";
    String retCodeVal = "OK";
    String retMsgKey = "retMsg";

    /**
     * Each default is replaced only by a non-empty argument, so ("resultCode", null, "") changes
     * retCodeKey alone and keeps "OK" and "retMsg".
     */
    public AuditLogService(String retCodeKey, String retCodeVal, String retMsgKey) {
        if (StringUtils.isNotEmpty(retCodeKey)) {
            this.retCodeKey = retCodeKey;
        }

        if (StringUtils.isNotEmpty(retCodeVal)) {
            this.retCodeVal = retCodeVal;
        }

        if (StringUtils.isNotEmpty(retMsgKey)) {
            this.retMsgKey = retMsgKey;
        }
    }

    /**
     * Get hostname and address on initial
     */
    @PostConstruct
    public void init() {
        // If the local host lookup fails, auditHost stays null and every record is built with a
        // null host; the error is only logged as a warning.
        try {
            hostName = InetAddress.getLocalHost().getHostName();
            hostAddress = InetAddress.getLocalHost().getHostAddress();
            auditHost = AuditLogHost.builder()
                                .name(hostName)
                                .ip(hostAddress)
                            .build();
        } catch (Exception e) {
            applog.warn("Fail to init AuditLogService", e);
        }
    }

    /**
     * Make a log with audit logger after REST called
     *
     * @param handlerMethod
     * @param request
     * @param response
     * @param ex
     * @throws Exception
     */
    public void logAudit(HandlerMethod handlerMethod, HttpServletRequest request, HttpServletResponse response,
            Exception ex) throws Exception {
        // Built first because buildAuditResponse may set "audit-error-referer-url", which is read
        // just below.
        AuditLogResponse auditLogResponse = buildAuditResponse(request, response, ex);

        AuditLogBaseBuilder builder = newAuditLogBase().operation(handlerMethod.getMethod().getName())
                .response(auditLogResponse).user(buildUser(request));

        String refererUrl = (String) request.getAttribute("audit-error-referer-url");
        // For type "S" where buildAuditResponse recorded the error path, that path becomes the
        // URL; otherwise the full request URL is used.
        if ("S".equals(auditLogResponse.getType()) && StringUtils.isNotEmpty(refererUrl)) {
            builder = builder.url(refererUrl);
        } else {
            builder = builder.url(request.getRequestURL().toString());
        }

        // Security details are added only when the controller method carries @Audit. The target,
        // the multi-target count and query, and the personal info list come from request
        // attributes set during handling. "audit-request-detail" overrides the annotation's detail
        // when present.
        Audit auditInfo = handlerMethod.getMethodAnnotation(Audit.class);
        if (auditInfo != null) {
            builder.serviceDomain(lampServiceDomain)
                    .caller(AuditLogCaller.builder().channelIp(CommonUtil.getClientIp(request)).build())
                    .security(AuditLogSecurity.builder().type(auditInfo.type().name())
                    .event(auditInfo.event().name()).target(getStringAttribute(request, "audit-request-target"))
                    .multiTargetCount(getStringAttribute(request, "audit-request-multi-target-count"))
                    .multiTarget(getStringAttribute(request, "audit-request-multi-target-query")).detail(getStringAttribute(request, "audit-request-detail", auditInfo.detail())).reason(auditInfo.reason())
                    .readOther(auditInfo.readOther()).personalInfoList(getStringAttribute(request, "audit-personal-info-list"))
                    .build());
        }
        // The record's format is whatever AuditLogBase.toString produces.
        log.info(builder.build().toString());
    }

    /**
     * Make a log with audit logger at authorization exception
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void logAuthTokenException(String requester, HttpServletRequest request, HttpServletResponse response, Exception ex) throws Exception {
        // The user id comes from the caller-supplied requester instead of the
        // "audit-login-user-id" attribute, and the operation name is fixed.
        AuditLogBaseBuilder builder = newAuditLogBase().operation("AuthTokenError")
                .url(request.getRequestURL().toString()).response(this.buildAuditResponse(request, response, ex))
                .user(AuditLogUser.builder().id(requester).type("user").ip(CommonUtil.getClientIp(request))
                        .agent(request.getHeader("User-Agent")).build());

        log.info(builder.build().toString());
    }

    private AuditLogBaseBuilder newAuditLogBase() {
        // When the MDC holds no transaction id, a random UUID is used instead, so the record
        // always carries an id. The payload is the request body stored in the MDC.
        return AuditLogBase.builder().timestamp(LocalDateTime.now().format(DATETIME_FORMATTER)).service(lampServiceCode)
                .transactionId(MDC.get(StoreConstant.TRANSACTION_ID)!=null?MDC.get(StoreConstant.TRANSACTION_ID):UUID.randomUUID().toString())
                .logType("IN_MSG")
                .payload(MDC.get(StoreConstant.REQUEST_BODY))
                .host(auditHost);
    }

    private AuditLogUser buildUser(HttpServletRequest request) {
        String userId = getStringAttribute(request, "audit-login-user-id");
        return AuditLogUser.builder().id(userId).type("user").ip(CommonUtil.getClientIp(request))
                .agent(request.getHeader("User-Agent")).build();
    }

    private AuditLogResponse buildAuditResponse(HttpServletRequest request, HttpServletResponse response, Exception ex) throws IOException {
        // HttpStatus.valueOf throws IllegalArgumentException for a code it does not know; the
        // exception propagates to the caller.
        HttpStatus httpStatus = HttpStatus.valueOf(response.getStatus());
        // Any status outside 4xx and 5xx, including 1xx, 2xx and 3xx, stays "I".
        String type = "I";  // Information

        if (httpStatus.is4xxClientError()) {
            type = "E"; // Error
        } else if (httpStatus.is5xxServerError()) {
            type = "S"; // Fatal
        }

        // If a successful response carries an error return code, treat it as an error
        if (type.equals("I")) {
            // Precondition: a non-error response must arrive wrapped in
            // ContentCachingResponseWrapper, or this cast throws ClassCastException.
            ContentCachingResponseWrapper cachingResponse = (ContentCachingResponseWrapper) response;
            // The contains check also matches values such as "application/json;charset=UTF-8"; an
            // empty cached body skips parsing.
            if (cachingResponse.getContentType() != null
                    && cachingResponse.getContentType().contains("application/json")
                    && cachingResponse.getContentAsByteArray() != null
                    && cachingResponse.getContentAsByteArray().length != 0) {
                String strRes = new String(cachingResponse.getContentAsByteArray(), StandardCharsets.UTF_8);

                if (CommonUtil.isValid(strRes)) {
                    Map<String, Object> result = CommonUtil.jsonToMap(strRes);
                    String retCode = MapUtils.getString(result, retCodeKey);
                    // With the default keys, the body {"retCode":"E001","retMsg":"bad"} gives type
                    // "E" and desc "bad"; a missing or empty retCode, or "OK", leaves type "I".
                    if (!ObjectUtils.isEmpty(retCode) && !retCodeVal.equals(retCode)) {
                        type = "E";
                        String msg = (String) result.get(retMsgKey);
                        ex = new Exception(msg);
                    }
                }
            }
        }

        // Runs after the body check, so an exception derived from the body takes precedence over
        // the one stored by DispatcherServlet.
        if (ex == null && request.getAttribute(DispatcherServlet.EXCEPTION_ATTRIBUTE) != null) {
            ex = (Exception) request.getAttribute(DispatcherServlet.EXCEPTION_ATTRIBUTE);
        }

        // Fatal without exception: take path and message from the error attributes
        if ("S".equals(type) && ex == null) {
            // The path is saved under "audit-error-referer-url" for logAudit, and the message
            // falls back to "SYSTEM ERROR" when the error attributes have no "error" entry.
            DefaultErrorAttributes defaultErrorAttributes = new DefaultErrorAttributes();
            Map<String, Object> errorMap = defaultErrorAttributes.getErrorAttributes(
                    new ServletWebRequest(request), ErrorAttributeOptions.defaults());

            request.setAttribute("audit-error-referer-url", MapUtils.getString(errorMap, "path"));
            ex = new Exception(MapUtils.getString(errorMap, "error", "SYSTEM ERROR"));
        }

        return AuditLogResponse.builder()
                .code(httpStatus.toString())
                .type(type)
                .desc(ex != null ? ex.getMessage() : null)
                .duration(getDuration(request))
                .build();
    }

    private String getDuration(HttpServletRequest request) {
        if (request.getAttribute("audit-request-time") != null) {
            // Subtraction binds before the string concatenation, so a start of 1000 and a current
            // time of 1250 give "250".
            return System.currentTimeMillis() - (long) request.getAttribute("audit-request-time") + "";
        } else {
            return null;
        }
    }

    private String getStringAttribute(HttpServletRequest request, String attributeKey) {
        // A non-String value under the key throws ClassCastException.
        return request.getAttribute(attributeKey) != null ? (String) request.getAttribute(attributeKey) : null;
    }

    private String getStringAttribute(HttpServletRequest request, String attributeKey, String defaultString) {
        // The default applies only when the attribute is absent, not when it is an empty string.
        return request.getAttribute(attributeKey) != null ? (String) request.getAttribute(attributeKey) : defaultString;
    }

    /**
     * Make a log with audit logger for outgoing messages
     *
     * @param methodName
     * @param dest
     * @param response
     * @param security
     */
    public void auditOutLog(String methodName, AuditLogDestination dest, AuditLogResponse response, AuditLogSecurity security) {
        // Requires a request bound to the current thread through RequestContextHolder.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();

        AuditLogBaseBuilder builder = newAuditOutLogBase().operation(methodName)
                .url(request.getRequestURL().toString()).response(response).user(buildUser(request))
                .destination(dest);
        // Without a security object, the record has no service domain, caller or security section.
        if (security != null) {
            builder = builder.serviceDomain(lampServiceDomain).caller(AuditLogCaller.builder().channelIp(CommonUtil.getClientIp(request)).build()).security(security);
        }

        log.info(builder.build().toString());
    }

    private AuditLogBaseBuilder newAuditOutLogBase() {
        // Same as newAuditLogBase except that it uses the type "OUT_MSG" and takes the payload
        // from the outgoing response body stored in the MDC.
        return AuditLogBase.builder().timestamp(LocalDateTime.now().format(DATETIME_FORMATTER)).service(lampServiceCode)
                .transactionId(MDC.get(StoreConstant.TRANSACTION_ID)!=null?MDC.get(StoreConstant.TRANSACTION_ID):UUID.randomUUID().toString())
                .logType("OUT_MSG")
                .payload(MDC.get(StoreConstant.OUT_RES_BODY))
                .host(auditHost);
    }
}
