/*
 * Unit tests with no Spring context for three kinds of static helpers: the client address lookup
 * over proxy headers, the JSON validity and map parsing helpers, and the formatter that writes and
 * reads audit JSON.
 */
package com.brivovex.lamp;

import com.brivovex.lamp.logging.domain.AuditLogResponse;
import com.brivovex.lamp.logging.formatter.AuditLogFormatter;
import com.brivovex.lamp.utils.CommonUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.assertj.core.api.Assertions.assertThat;

class JsonAndClientIpTest {
    @Test
    void clientIpTakesTheFirstUsableHeaderThenTheRemoteAddress() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("198.51.100.1");
        request.addHeader("Proxy-Client-IP", "198.51.100.2");
        request.addHeader("HTTP_CLIENT_IP", "198.51.100.4");
        // With no X-Forwarded-For header, Proxy-Client-IP is chosen over both HTTP_CLIENT_IP and
        // the remote address.
        assertThat(CommonUtil.getClientIp(request)).isEqualTo("198.51.100.2");

        request.addHeader("X-Forwarded-For", "198.51.100.3");
        // Once X-Forwarded-For is added it takes precedence over Proxy-Client-IP.
        assertThat(CommonUtil.getClientIp(request)).isEqualTo("198.51.100.3");

        MockHttpServletRequest unknown = new MockHttpServletRequest();
        unknown.setRemoteAddr("198.51.100.1");
        unknown.addHeader("X-Forwarded-For", "unknown");
        unknown.addHeader("Proxy-Client-IP", "");
        unknown.addHeader("WL-Proxy-Client-IP", "UNKNOWN");
        unknown.addHeader("HTTP_X_FORWARDED_FOR", "Unknown");
        // Headers that are empty or read unknown in any letter case are skipped, so the lookup
        // falls back to the remote address.
        assertThat(CommonUtil.getClientIp(unknown)).isEqualTo("198.51.100.1");
    }

    @Test
    void jsonHelpersReadBadInputAsInvalidAndEmpty() {
        assertThat(CommonUtil.isValid("{\"a\":1}")).isTrue();
        assertThat(CommonUtil.isValid("{\"a\":")).isFalse();
        assertThat(CommonUtil.jsonToMap("{\"a\":")).isEmpty();
        // A JSON array is valid JSON but not an object, and the helper is expected to return an
        // empty map rather than throw.
        assertThat(CommonUtil.jsonToMap("[1, 2]")).isEmpty();
    }

    @Test
    void formatterLeavesOutEmptyFieldsAndReadsLeniently() throws Exception {
        AuditLogResponse response = AuditLogResponse.builder().type("I").desc("").build();
        // The empty desc counts as unset and is left out together with the null fields.
        assertThat(AuditLogFormatter.toJsonString(response)).isEqualTo("{\"type\":\"I\"}");

        Map<?, ?> map = AuditLogFormatter.toObject("{count: 5}", Map.class);
        // The unquoted field name is accepted, and the whole number comes back as a Long.
        assertThat(map.get("count")).isEqualTo(5L);
    }
}
