// Stand-in for okhttputils (com.zhy.http.okhttp.builder.OkHttpRequestBuilder): the url and params shared
// by every request builder.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {

    protected String url;
    protected Map<String, String> params = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    /** Builds the okhttp request; the call is sent by RequestCall.execute. */
    public abstract RequestCall build();
}
