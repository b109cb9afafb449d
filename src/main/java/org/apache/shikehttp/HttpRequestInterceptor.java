/*
 * A hook given a request and an HttpContext; its only declared way to report a problem is throwing
 * ProtocolException.
 */
package org.apache.shikehttp;

import org.apache.shikehttp.protocol.HttpContext;

/**
 * HTTP request interceptor.
 */
public interface HttpRequestInterceptor {

    void process(HttpRequest request, HttpContext context)
            throws ProtocolException;

}
