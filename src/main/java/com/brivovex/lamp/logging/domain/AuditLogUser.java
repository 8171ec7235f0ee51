package com.brivovex.lamp.logging.domain;

import lombok.Builder;
import lombok.Data;

/**
 * The user who sent the request.
 */
@Data
@Builder
public class AuditLogUser {
    private String id;
    private String type;
    /**
     * The client IP; when present, X-Forwarded-For is taken ahead of the remote address.
     */
    private String ip;
    private String agent;
}
