package com.belnelia.base.net.http.framework.usecase;

import com.belnelia.UseCase;
import com.belnelia.base.net.http.framework.enums.HttpMethod;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One HTTP request: GET puts the parameters into the query, POST sends them as a form. A 2xx
 * answer's body goes to onSuccess; a failed connection or any other status goes to onError.
 */
public class HttpRequest extends UseCase<HttpRequest.RequestValues, HttpRequest.ResponseValue> {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        Response response = null;
        try {
            HttpUrl url = HttpUrl.parse(requestValues.url);
            if (url == null) {
                throw new IOException("not an http url: " + requestValues.url);
            }
            Request.Builder builder = new Request.Builder();
            if (requestValues.method == HttpMethod.POST) {
                FormBody.Builder form = new FormBody.Builder();
                if (requestValues.params != null) {
                    for (Map.Entry<String, String> param : requestValues.params.entrySet()) {
                        form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
                    }
                }
                builder.url(url).post(form.build());
            } else {
                HttpUrl.Builder urlBuilder = url.newBuilder();
                if (requestValues.params != null) {
                    for (Map.Entry<String, String> param : requestValues.params.entrySet()) {
                        urlBuilder.addQueryParameter(param.getKey(), param.getValue() == null ? "" : param.getValue());
                    }
                }
                builder.url(urlBuilder.build()).get();
            }
            response = CLIENT.newCall(builder.build()).execute();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + requestValues.url);
            }
            String body = response.body() == null ? "" : response.body().string();
            getUseCaseCallback().onSuccess(new ResponseValue(body));
        } catch (IOException e) {
            getUseCaseCallback().onError(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public static final class RequestValues implements UseCase.RequestValues {
        private final HttpMethod method;
        private final String url;
        private final Map<String, String> params;

        /**
         * @param params query (GET) or form (POST) parameters; may be null
         */
        public RequestValues(HttpMethod method, String url, Map<String, String> params) {
            this.method = method;
            this.url = url;
            this.params = params;
        }
    }

    public static final class ResponseValue implements UseCase.ResponseValue {
        private final String body;

        public ResponseValue(String body) {
            this.body = body;
        }

        /**
         * The response body.
         */
        @Override
        public String toString() {
            return body;
        }
    }
}
