package com.brivovex.lamp.logging.domain;

import lombok.Builder;
import lombok.Data;

/**
 * The host that writes the entry.
 */
@Data
@Builder
public class AuditLogHost {
    /**
     * An unset field is left out of the JSON line.
     */
    private String name;
    private String ip;
}
