/*
 * Boots the library by scanning com.brivovex.lamp and adds a nested controller whose endpoints
 * each produce one audit case for the tests. The cases are body and form passthrough, an annotated
 * method, return codes under configured and default keys, an error status, a thrown exception, an
 * auth token failure and outgoing calls. Several methods feed the audit entry through request
 * attributes, MDC values or direct AuditLogService calls rather than through their return value.
 */
package com.brivovex.lamp;

import com.brivovex.lamp.logging.annotation.Audit;
import com.brivovex.lamp.logging.domain.AuditEnum;
import com.brivovex.lamp.logging.domain.AuditLogDestination;
import com.brivovex.lamp.logging.domain.AuditLogResponse;
import com.brivovex.lamp.logging.domain.AuditLogSecurity;
import com.brivovex.lamp.logging.service.AuditLogService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A service that takes in the library, with controllers of its own for the tests.
 */
@SpringBootApplication(scanBasePackages = "com.brivovex.lamp")
public class TestApplication {
    @RestController
    static class TestController {
        @Autowired
        AuditLogService auditLogService;

        @PostMapping("/echo")
        Map<String, Object> echo(@RequestBody Map<String, Object> body) {
            // Returns the parsed body unchanged, so the test can compare it with what it sent.
            return body;
        }

        @PostMapping("/form")
        String form(@RequestParam String name) {
            // Binding name as a request parameter only works if the form body is still readable as
            // parameters.
            return name;
        }

        @Audit(type = AuditEnum.Type.UPIP, event = AuditEnum.Event.READ, detail = "annotated", reason = "lookup", readOther = "hash")
        @PostMapping("/audited")
        Map<String, Object> audited(@RequestBody Map<String, Object> body, HttpServletRequest request) {
            // Attributes set under these names are expected in the entry's security and user
            // parts. This detail takes the place of the detail given in the annotation.
            request.setAttribute("audit-request-detail", "from request");
            request.setAttribute("audit-request-target", "member-7");
            request.setAttribute("audit-login-user-id", "alice");
            return body;
        }

        // "retCode" under the default key is FAIL: only the configured "code" may decide the type.
        @GetMapping("/result")
        Map<String, Object> result(@RequestParam String code) {
            return Map.of("code", code, "message", "result " + code, "retCode", "FAIL");
        }

        @GetMapping("/result-number")
        Map<String, Object> resultNumber(@RequestParam int code) {
            // code binds as an int, so the map holds a number instead of a string.
            return Map.of("code", code, "message", "result " + code);
        }

        @GetMapping("/bad")
        ResponseEntity<String> bad() {
            // Answers a 400 status with a plain body that holds no return code.
            return ResponseEntity.badRequest().body("bad");
        }

        @GetMapping("/boom")
        String boom() {
            // The exception leaves the handler, so the error dispatch that follows writes the
            // fatal entry.
            throw new IllegalStateException("boom");
        }

        @GetMapping("/token")
        void token(HttpServletRequest request, HttpServletResponse response) throws Exception {
            // The status is set before logging, so the response passed to the service already
            // shows 401.
            response.setStatus(401);
            auditLogService.logAuthTokenException("bob", request, response, new Exception("token expired"));
        }

        @GetMapping("/out")
        void out() {
            // The outResBody MDC value is expected as the payload of the outgoing entries logged
            // next.
            MDC.put("outResBody", "{\"partner\":\"ok\"}");
            AuditLogDestination destination = AuditLogDestination.builder().name("partner").url("http://partner/api").build();
            AuditLogResponse response = AuditLogResponse.builder().code("200").type("I").build();
            // The two calls share destination and response and differ only in the security
            // argument.
            auditLogService.auditOutLog("plainCall", destination, response, null);
            auditLogService.auditOutLog("securedCall", destination, response, AuditLogSecurity.builder().type("AUTH").build());
        }
    }

}
