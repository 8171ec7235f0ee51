package com.brivovex.lamp.logging.constant;

/**
 * 상수값 들만 모아두는 공간
 */
public class StoreConstant {
    /**
     * Header, Request Attribute 등 CustomInfo Bean 설정을 위한 Key Value
     *
     * {@value}
     */
    public static final String TRANSACTION_ID = "transactionId";
    /**
     * Key names shared by header and request-attribute lookups; they must match the strings used
     * by their producers.
     */
    public static final String REQUEST_BODY = "requestBody";
    public static final String OUT_RES_BODY = "outResBody";
}
