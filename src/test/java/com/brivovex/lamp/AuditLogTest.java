/*
 * Starts the whole service on a random port with the audit properties set, sends real HTTP calls
 * to the TestApplication controllers and reads the audit entries back from the captured console
 * output. Helpers turn each console line tagged as audit into a JSON tree and pick entries by one
 * field, so each test tags its requests with a distinct transactionId, url or operation. Captured
 * output grows with every call inside a test, which is why later lookups index into the list of
 * matches instead of expecting a single one.
 */
package com.brivovex.lamp;

import com.brivovex.lamp.logging.config.AuditLogConfig;
import com.brivovex.lamp.logging.interceptor.AuditLogInterceptor;
import com.brivovex.lamp.logging.service.AuditLogService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The library as a service takes it in: a scan of com.brivovex.lamp, the service's own controllers,
 * and the audit lines read from the console.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.application.name=lamp-test", "lamp.service-code=TEST", "lamp.service-domain=test.brivovex.com",
        "lamp.ret-code-key=code", "lamp.ret-code-val=0000", "lamp.ret-msg-key=message", "logging.charset.console=ISO-8859-1"})
@ExtendWith(OutputCaptureExtension.class)
class AuditLogTest {
    // One mapper both parses the captured lines and turns response bodies into trees, so
    // comparisons ignore key order and spacing.
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    TestRestTemplate rest;

    // Every JSON request carries an X-Forwarded-For header, and the audited test expects that
    // address as both the user ip and the caller channelIp.
    private HttpEntity<String> json(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-Forwarded-For", "203.0.113.9");
        return new HttpEntity<>(body, headers);
    }

    /**
     * The audit entries on the console whose field has the given value.
     */
    private List<JsonNode> entries(CapturedOutput output, String field, String value) {
        // Only lines whose logger column reads audit are kept. The JSON starts at the first ": {",
        // and +2 skips the colon and the space, so parsing begins at the brace. Entries that lack
        // the field give empty text and drop out.
        return output.getOut().lines().filter(line -> line.matches(".*\\] audit +: .*"))
                .map(line -> {
                    try {
                        return MAPPER.readTree(line.substring(line.indexOf(": {") + 2));
                    } catch (Exception e) {
                        // A tagged line that is not valid JSON fails the test instead of being
                        // skipped silently.
                        throw new IllegalStateException(e);
                    }
                })
                .filter(entry -> value.equals(entry.path(field).asText()))
                .collect(Collectors.toList());
    }

    // Fails unless exactly one entry matches, so a request that is logged twice is caught.
    private JsonNode entry(CapturedOutput output, String field, String value) {
        List<JsonNode> found = entries(output, field, value);
        assertThat(found).hasSize(1);
        return found.get(0);
    }

    @Test
    void filterKeepsTheBodyForTheControllerAndTheEntry(CapturedOutput output) throws Exception {
        String body = "{\"transactionId\":\"tx-filter\",\"name\":\"Kim\"}";
        ResponseEntity<String> answer = rest.postForEntity("/echo", json(body), String.class);

        // The echoed body must equal what was sent, which shows the controller still received the
        // full body even though the audit side also reads it.
        assertThat(MAPPER.readTree(answer.getBody())).isEqualTo(MAPPER.readTree(body));
        JsonNode entry = entry(output, "transactionId", "tx-filter");
        // The payload is the raw request text exactly as sent, not a re-serialized tree.
        assertThat(entry.path("payload").asText()).isEqualTo(body);
        assertThat(entry.path("logType").asText()).isEqualTo("IN_MSG");
        assertThat(entry.path("response").path("type").asText()).isEqualTo("I");
        // The echo method has no Audit annotation, so its entry must not have a security section.
        assertThat(entry.has("security")).isFalse();

        // A form post checks that request parameters still reach the controller when the body is
        // form-encoded.
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("name", "Lee");
        assertThat(rest.postForObject("/form", form, String.class)).isEqualTo("Lee");
    }

    @Test
    void auditedMethodGetsTheSecuritySection(CapturedOutput output) {
        rest.postForEntity("/audited", json("{\"transactionId\":\"tx-audit\"}"), String.class);

        JsonNode entry = entry(output, "transactionId", "tx-audit");
        // service and serviceDomain are expected to come from lamp.service-code and
        // lamp.service-domain in the test properties.
        assertThat(entry.path("service").asText()).isEqualTo("TEST");
        assertThat(entry.path("serviceDomain").asText()).isEqualTo("test.brivovex.com");
        assertThat(entry.path("user").path("id").asText()).isEqualTo("alice");
        assertThat(entry.path("user").path("ip").asText()).isEqualTo("203.0.113.9");
        assertThat(entry.path("caller").path("channelIp").asText()).isEqualTo("203.0.113.9");
        JsonNode security = entry.path("security");
        assertThat(security.path("type").asText()).isEqualTo("UPIP");
        assertThat(security.path("event").asText()).isEqualTo("READ");
        // The expected detail is the request attribute the method set, not the detail text of the
        // annotation.
        assertThat(security.path("detail").asText()).isEqualTo("from request");
        assertThat(security.path("target").asText()).isEqualTo("member-7");
        assertThat(security.path("reason").asText()).isEqualTo("lookup");
        assertThat(security.path("readOther").asText()).isEqualTo("hash");
    }

    @Test
    void responseTypeFollowsStatusAndConfiguredReturnCode(CapturedOutput output) {
        // Only the first call has been made under /result, so entry() applies here. Later calls
        // index the growing list: 1 for the second call and 2 for the third.
        rest.getForEntity("/result?code=0000", String.class);
        assertThat(entry(output, "url", rest.getRootUri() + "/result").path("response").path("type").asText()).isEqualTo("I");

        rest.getForEntity("/result?code=9999", String.class);
        JsonNode failed = entries(output, "url", rest.getRootUri() + "/result").get(1).path("response");
        assertThat(failed.path("type").asText()).isEqualTo("E");
        // desc comes from the "message" field, the key configured by lamp.ret-msg-key.
        assertThat(failed.path("desc").asText()).isEqualTo("result 9999");

        // A non-ASCII code checks that the message reaches the log text unchanged.
        rest.getForEntity("/result?code=é", String.class);
        assertThat(entries(output, "url", rest.getRootUri() + "/result").get(2).path("response").path("desc").asText()).isEqualTo("result é");

        // Here code is a JSON number, and 9999 still differs from 0000, so the type is E.
        rest.getForEntity("/result-number?code=9999", String.class);
        JsonNode number = entry(output, "url", rest.getRootUri() + "/result-number").path("response");
        assertThat(number.path("type").asText()).isEqualTo("E");
        assertThat(number.path("desc").asText()).isEqualTo("result 9999");

        rest.getForEntity("/bad", String.class);
        // A 400 response whose body has no return code is also expected to be typed E.
        assertThat(entry(output, "url", rest.getRootUri() + "/bad").path("response").path("type").asText()).isEqualTo("E");

        // The error dispatch after the throw logs the fatal entry, with the failing path as url.
        rest.getForEntity("/boom", String.class);
        JsonNode fatal = entry(output, "url", "/boom").path("response");
        assertThat(fatal.path("type").asText()).isEqualTo("S");
        // The expected code is the status written as number and name, not the bare number.
        assertThat(fatal.path("code").asText()).isEqualTo("500 INTERNAL_SERVER_ERROR");
    }

    @Test
    void authTokenErrorIsLogged(CapturedOutput output) {
        // /token sets 401 and calls logAuthTokenException directly. Its entry is found by the
        // operation name AuthTokenError, and the exception message is expected as desc.
        rest.getForEntity("/token", String.class);

        JsonNode entry = entry(output, "operation", "AuthTokenError");
        assertThat(entry.path("user").path("id").asText()).isEqualTo("bob");
        assertThat(entry.path("response").path("type").asText()).isEqualTo("E");
        assertThat(entry.path("response").path("desc").asText()).isEqualTo("token expired");
    }

    @Test
    void unsetNamesLeaveTheirPartsEmpty(CapturedOutput output) {
        // Runs AuditLogConfig alone with no lamp properties set, so the service is built from
        // empty key settings and no service code is configured.
        new ApplicationContextRunner().withUserConfiguration(AuditLogConfig.class).run(context -> {
            MockHttpServletRequest request = new MockHttpServletRequest();
            // preHandle runs first, as it would before a handler, with a null handler object.
            context.getBean(AuditLogInterceptor.class).preHandle(request, new MockHttpServletResponse(), null);
            MockHttpServletResponse response = new MockHttpServletResponse();
            response.setStatus(401);
            context.getBean(AuditLogService.class).logAuthTokenException("carol", request, response, new Exception("unset"));
            // MDC is thread-local, so clearing it keeps any values left by these calls from
            // reaching later tests on the same thread.
            MDC.clear();
        });

        JsonNode entry = entry(output, "operation", "AuthTokenError");
        // With nothing configured, the expected transaction id begins with a hyphen and the entry
        // has no service field.
        assertThat(entry.path("transactionId").asText()).startsWith("-");
        assertThat(entry.has("service")).isFalse();
    }

    @Test
    void outgoingMessageIsLogged(CapturedOutput output) {
        // /out logs two outgoing messages inside one request, and the plain call's payload is
        // expected to be the outResBody MDC value the controller set.
        rest.getForEntity("/out", String.class);

        JsonNode plain = entry(output, "operation", "plainCall");
        assertThat(plain.path("logType").asText()).isEqualTo("OUT_MSG");
        assertThat(plain.path("destination").path("name").asText()).isEqualTo("partner");
        assertThat(plain.path("payload").asText()).isEqualTo("{\"partner\":\"ok\"}");
        // An outgoing entry carries a destination but no caller section.
        assertThat(plain.has("caller")).isFalse();
        // The second call differs only by its security object, which appears as the entry's
        // security section.
        assertThat(entry(output, "operation", "securedCall").path("security").path("type").asText()).isEqualTo("AUTH");
    }
}
