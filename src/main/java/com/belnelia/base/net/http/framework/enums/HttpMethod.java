package com.belnelia.base.net.http.framework.enums;

/**
 * HTTP methods HttpRequest can send.
 */
public enum HttpMethod {
    GET,
    POST
}
