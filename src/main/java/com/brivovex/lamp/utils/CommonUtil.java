/*
 * Static helpers for servlet requests and JSON: one resolves a caller's IP by checking proxy
 * headers in a fixed order, and the others serialize, validate or parse JSON with Jackson. Each
 * JSON method builds its own ObjectMapper per call and reports failure as null, false or an empty
 * map.
 */
package com.brivovex.lamp.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public class CommonUtil {
  private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);

  /**
   * Resolve the client IP from proxy headers, falling back to the remote address.
   */
  public static String getClientIp(HttpServletRequest request) {
    // The X-Forwarded-For value is returned as read, so it may be a comma-separated chain rather
    // than a single address.
    String sClientIp = request.getHeader("X-Forwarded-For");

    // A header counts as missing when it is null, empty or "unknown" in any case, so the first
    // usable header in this order is kept.
    if (ObjectUtils.isEmpty(sClientIp) || "unknown".equalsIgnoreCase(sClientIp)) {
      sClientIp = request.getHeader("Proxy-Client-IP");
    }
    if (ObjectUtils.isEmpty(sClientIp) || "unknown".equalsIgnoreCase(sClientIp)) {
      sClientIp = request.getHeader("WL-Proxy-Client-IP");
    }
    if (ObjectUtils.isEmpty(sClientIp) || "unknown".equalsIgnoreCase(sClientIp)) {
      sClientIp = request.getHeader("HTTP_CLIENT_IP");
    }
    if (ObjectUtils.isEmpty(sClientIp) || "unknown".equalsIgnoreCase(sClientIp)) {
      sClientIp = request.getHeader("HTTP_X_FORWARDED_FOR");
    }
    if (ObjectUtils.isEmpty(sClientIp) || "unknown".equalsIgnoreCase(sClientIp)) {
      // The socket's remote address is used only when all five headers are missing.
      sClientIp = request.getRemoteAddr();
    }

    return sClientIp;
  }

  /**
   * Object to JSON String, or null if it cannot be serialized
   */
  public static String stringify(Object o) {
    //Object to Json
    ObjectMapper mapper = new ObjectMapper();

    try {
      return mapper.writeValueAsString(o);   //Object to JSON String
    } catch (Exception e) {
      // Callers must check for null.
      return null;
    }
  }

  /**
   * Check JSON is Valid
   */
  public static boolean isValid(String json) {
    ObjectMapper mapper = new ObjectMapper();

    try {
      mapper.readTree(json);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * JSON to Map
   */
  public static Map<String, Object> jsonToMap(String json) {
    ObjectMapper objectMapper = new ObjectMapper();
    // Pre-filled empty map is what callers receive when parsing fails.
    Map<String, Object> map = new HashMap<String, Object>();

    try {
      // A top-level JSON array, such as "[1,2]", does not map to Map, so the error is logged and
      // the empty map is returned.
      map = objectMapper.readValue(json,  new TypeReference<Map<String, Object>>() {});
    } catch (JsonParseException e) {
      log.error("JsonParseException err = {}", e.getMessage());
    } catch (JsonMappingException e) {
      log.error("JsonMappingException err = {}", e.getMessage());
    } catch (IOException e) {
      log.error("IOException err = {}", e.getMessage());
    }
    return map;
  }
}
