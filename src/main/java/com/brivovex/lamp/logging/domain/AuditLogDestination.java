package com.brivovex.lamp.logging.domain;

import lombok.Builder;
import lombok.Data;

/**
 * The callee of an outgoing message.
 */
@Data
@Builder
public class AuditLogDestination {
    /**
     * Written under destination in the OUT_MSG entry that auditOutLog produces.
     */
    private String name;
    private String url;
}
