/*
 * Fetches recommended poster data. It waits on the calling thread until a base URL is stored in
 * shared preferences, then sends a GET request through the shared UseCaseHandler. On success it
 * parses the JSON body into a PostersInfo; on failure it passes the exception on, both through
 * this use case's callback.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import android.text.TextUtils;

import com.belnelia.UseCase;
import com.belnelia.UseCaseDefaultCallback;
import com.belnelia.UseCaseHandler;
import com.belnelia.base.net.http.framework.enums.HttpMethod;
import com.belnelia.base.net.http.framework.usecase.HttpRequest;
import com.belnelia.base.util.JsonUtil;
import com.belnelia.base.util.SPUtil;
import com.belnelia.tvliveremote.bean.portal.response.PostersInfo;

public class GetPostersInfo extends UseCase<GetPostersInfo.RequestValues, GetPostersInfo.ResponseValue> {

    @Override
    protected void executeUseCase(final RequestValues requestValues) {

        // Block until the EPG base URL has been saved, polling once per second
        String iepgUrl = SPUtil.getString("iepg_url", "");
        // There is no timeout, so this thread waits for as long as "iepg_url" stays empty. An
        // interrupt cancels the task and stays set on the thread.
        while (TextUtils.isEmpty(iepgUrl)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Returning here calls neither onSuccess nor onError, so the caller gets no result
                // at all.
                return;
            }
            iepgUrl = SPUtil.getString("iepg_url", "");
        }

        String posterUrl = iepgUrl + "/getRecommendPoster?queryType=230&terminalType=1";
        UseCaseHandler.getInstance().execute(new HttpRequest(),
                new HttpRequest.RequestValues(HttpMethod.GET, posterUrl, null),
                new UseCaseDefaultCallback<HttpRequest.ResponseValue>() {
                    @Override
                    public void onSuccess(HttpRequest.ResponseValue response) {
                        // The text from response.toString() is parsed and the resulting object is
                        // passed through unchecked.
                        PostersInfo postersInfo = JsonUtil.getInstance().fromJson(response.toString(), PostersInfo.class);
                        getUseCaseCallback().onSuccess(new ResponseValue(postersInfo));
                    }

                    @Override
                    public void onError(Exception e) {
                        // HTTP failures are forwarded unchanged, with no retry.
                        getUseCaseCallback().onError(e);
                    }
                });
    }

    /**
     * Carries no inputs; the request URL comes only from preferences.
     */
    public static class RequestValues implements UseCase.RequestValues {
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final PostersInfo postersInfo;

        public ResponseValue(PostersInfo postersInfo) {
            this.postersInfo = postersInfo;
        }

        public PostersInfo getPostersInfo() {
            return postersInfo;
        }
    }
}
