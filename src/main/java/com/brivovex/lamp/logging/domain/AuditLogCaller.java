/*
 * Lombok-built holder for the calling channel and its IP address.
 */
package com.brivovex.lamp.logging.domain;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AuditLogCaller {
    /*채널*/
    private String channel;
    /*채널 IP*/
    private String channelIp;
}
