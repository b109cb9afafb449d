package com.belnelia.tvliveremote.pages.portal.usecase;

import android.text.TextUtils;

import com.belnelia.UseCase;
import com.belnelia.base.net.http.framework.enums.HttpMethod;
import com.belnelia.base.net.http.framework.usecase.HttpRequest;
import com.belnelia.base.util.JsonUtil;
import com.belnelia.base.util.SPUtil;
import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the use cases that ask the portal servers. They run on a UseCaseHandler worker thread,
 * so they wait for a server address and send their request right there.
 */
public abstract class ServerUseCase<Q extends UseCase.RequestValues, P extends UseCase.ResponseValue>
        extends UseCase<Q, P> {

    /**
     * Waits, polling once per second, until the preference holds a server address.
     */
    protected static String waitForSetting(String key) {
        String value = SPUtil.getString(key, "");
        while (TextUtils.isEmpty(value)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            value = SPUtil.getString(key, "");
        }
        return value;
    }

    /**
     * Address of an EPG endpoint: the EPG base ("iepg_url") and the endpoint's name.
     */
    protected static String epgUrl(String endpoint) {
        return waitForSetting("iepg_url") + "/" + endpoint;
    }

    protected static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * GETs the address with the parameters and parses the answer. A failed request, an answer
     * that is not JSON of that shape, or a ret other than "0" throws.
     */
    protected static <T extends BaseInfo> T get(String url, Map<String, String> params, Class<T> type)
            throws Exception {
        final String[] body = new String[1];
        final Exception[] error = new Exception[1];
        HttpRequest request = new HttpRequest();
        request.setRequestValues(new HttpRequest.RequestValues(HttpMethod.GET, url, params));
        request.setUseCaseCallback(new UseCase.UseCaseCallback<HttpRequest.ResponseValue>() {
            @Override
            public void onSuccess(HttpRequest.ResponseValue response) {
                body[0] = response.toString();
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        request.run();
        if (error[0] != null) {
            throw error[0];
        }
        T answer = JsonUtil.getInstance().fromJson(body[0], type);
        if (answer == null) {
            throw new IOException("no " + type.getSimpleName() + " in the answer of " + url);
        }
        if (!answer.isSuccess()) {
            throw new IOException(url + " answered ret " + answer.getRet() + ": " + answer.getRetInfo());
        }
        return answer;
    }
}
