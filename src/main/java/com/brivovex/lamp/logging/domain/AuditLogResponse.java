package com.brivovex.lamp.logging.domain;

import lombok.Builder;
import lombok.Data;

/**
 * The outcome: HTTP status, type (I, E or S), description and duration in milliseconds.
 */
@Data
@Builder
public class AuditLogResponse {
    /**
     * Code holds the status and its reason together, e.g. "500 INTERNAL_SERVER_ERROR", not the
     * number alone.
     */
    private String code;
    private String type;
    private String desc;
    private String duration;
}
