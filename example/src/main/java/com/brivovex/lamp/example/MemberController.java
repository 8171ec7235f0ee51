/*
 * Handles a POST of a member as a JSON map and answers a result map whose retCode reports success
 * or a missing name, while the Audit annotation marks the method for an audit entry that carries a
 * security section.
 */
package com.brivovex.lamp.example;

import com.brivovex.lamp.logging.annotation.Audit;
import com.brivovex.lamp.logging.domain.AuditEnum;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MemberController {
    /**
     * Answers retCode "OK", or "E001" with a message when the name is empty.
     */
    @Audit(type = AuditEnum.Type.ACCESS, event = AuditEnum.Event.CREATE, detail = "member registration")
    @PostMapping("/members")
    public Map<String, Object> register(@RequestBody Map<String, Object> member) {
        // MapUtils.getString gives null when the key is absent, and isEmpty treats null and ""
        // alike, so both cases take the E001 branch.
        String name = MapUtils.getString(member, "name");
        if (StringUtils.isEmpty(name)) {
            return Map.of("retCode", "E001", "retMsg", "name is required");
        }
        return Map.of("retCode", "OK", "retMsg", "registered", "name", name);
    }
}
