/*
 * A hook given a response and an HttpContext; it reports a problem only through the declared
 * ProtocolException.
 */
package org.apache.shikehttp;

import org.apache.shikehttp.protocol.HttpContext;

/**
 * HTTP response interceptor.
 */
public interface HttpResponseInterceptor {

    void process(HttpResponse response, HttpContext context)
            throws ProtocolException;

}
