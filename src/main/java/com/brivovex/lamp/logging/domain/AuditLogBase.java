package com.brivovex.lamp.logging.domain;

import com.brivovex.lamp.logging.formatter.AuditLogFormatter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.UncheckedIOException;

import lombok.Builder;
import lombok.Data;

/**
 * One audit log entry; toString gives it as one JSON line, without the fields that were not set.
 */
@Data
@Builder
public class AuditLogBase {
    private String timestamp;
    private String service;
    private String serviceDomain;
    private String transactionId;
    /*IN_MSG or OUT_MSG*/
    private String logType;
    private String operation;
    private String url;
    private String payload;
    /**
     * Sections left null are dropped from the JSON line, not written as null.
     */
    private AuditLogHost host;
    private AuditLogUser user;
    private AuditLogCaller caller;
    private AuditLogDestination destination;
    private AuditLogResponse response;
    private AuditLogSecurity security;

    @Override
    public String toString() {
        try {
            // toString cannot throw checked exceptions, so a JSON failure comes out unchecked.
            return AuditLogFormatter.toJsonString(this);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
