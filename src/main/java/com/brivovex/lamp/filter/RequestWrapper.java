/*
 * Wraps a servlet request so its body can be read more than once. The first call to getInputStream
 * copies the whole wrapped stream into a byte array. Every call, including those made through
 * getReader, then returns a new stream that starts at the beginning of that array. The cached
 * bytes are the only state the methods share, and getReader relies on getInputStream to fill them.
 */
package com.brivovex.lamp.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Reads the request body once, when it is first asked for, and serves it from the start on every
 * later read. A body that nobody reads is left to the wrapped request, with its form parameters.
 */
public class RequestWrapper extends HttpServletRequestWrapper {
    private byte[] body;

    public RequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // The null check makes the copy happen only once, because a second copy would find the
        // wrapped stream already drained.
        if (body == null) {
            body = IOUtils.toByteArray(super.getInputStream());
        }
        ByteArrayInputStream input = new ByteArrayInputStream(body);

        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return input.available() == 0;
            }

            @Override
            public boolean isReady() {
                // Always ready because every byte is already in memory, so a read never blocks.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return input.read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                return input.read(buffer, offset, length);
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Without a declared character encoding, the bytes are decoded as ISO-8859-1, the servlet
        // default.
        String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : StandardCharsets.ISO_8859_1.name();
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
    }
}
