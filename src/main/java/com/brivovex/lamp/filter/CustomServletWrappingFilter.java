/*
 * Wraps each request and response once per request, reads a JSON request body into the logging
 * MDC, records any transactionId it holds as a request attribute, then runs the chain on the
 * wrappers and flushes the buffered response.
 */
package com.brivovex.lamp.filter;

import com.brivovex.lamp.logging.constant.StoreConstant;
import com.brivovex.lamp.utils.CommonUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Component
public class CustomServletWrappingFilter extends OncePerRequestFilter {
    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {
        ServletRequest requestWrapper = new RequestWrapper(request);
        ContentCachingResponseWrapper wrappingResponse = new ContentCachingResponseWrapper(response);

        requestWrapper.setCharacterEncoding("UTF-8");
        wrappingResponse.setCharacterEncoding("UTF-8");

        // Matching with contains also accepts types like application/json;charset=UTF-8; a null
        // type skips body parsing.
        if(requestWrapper.getContentType() != null && requestWrapper.getContentType().contains("application/json")) {
            String strReq = IOUtils.toString(requestWrapper.getInputStream(), "utf-8");
            // The raw body is stored before validation, so bodies CommonUtil.isValid rejects are
            // still logged.
            MDC.put(StoreConstant.REQUEST_BODY, strReq);
            if(CommonUtil.isValid(strReq)) {
                Map<String, Object> reqMap = CommonUtil.jsonToMap(strReq);
                // A missing key gives the empty default, which the check below treats as no id.
                String transactionId = MapUtils.getString(reqMap, "transactionId", "");

                if(StringUtils.isNotEmpty(transactionId)) {
                    request.setAttribute(StoreConstant.TRANSACTION_ID, transactionId);
                }
            }
        }

        filterChain.doFilter(requestWrapper, wrappingResponse);

        // The response body is buffered in memory; without this copy the client would get an empty
        // body.
        wrappingResponse.copyBodyToResponse();
    }
}
