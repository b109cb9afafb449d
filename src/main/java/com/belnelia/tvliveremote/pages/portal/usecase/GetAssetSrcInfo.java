/*
 * Looks up the source apps that can play a resource code and hands their list to the callback.
 * ServerUseCase.get performs the blocking request and turns a failed request or a non-success ret
 * into an exception, which ends in onError.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import com.belnelia.UseCase;
import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import com.belnelia.tvliveremote.pages.portal.model.AssetSrcInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the EPG which apps play an asset (getAssetSrcInfo?resourceCode=).
 */
public class GetAssetSrcInfo extends ServerUseCase<GetAssetSrcInfo.RequestValues, GetAssetSrcInfo.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        try {
            Answer answer = get(epgUrl("getAssetSrcInfo"), params("resourceCode", requestValues.resourceCode), Answer.class);
            // A missing "srcList" becomes an empty list, so on success callers always receive a
            // non-null list and can treat "no sources" and an omitted field alike.
            getUseCaseCallback().onSuccess(new ResponseValue(answer.srcList == null ? new ArrayList<AssetSrcInfo>() : answer.srcList));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    /**
     * {"ret":"0","retInfo":"...","srcList":[...]}
     */
    static class Answer extends BaseInfo {
        List<AssetSrcInfo> srcList;
    }

    public static class RequestValues implements UseCase.RequestValues {
        /**
         * Sent unchanged as the resourceCode query parameter.
         */
        private final String resourceCode;

        public RequestValues(String resourceCode) {
            this.resourceCode = resourceCode;
        }
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final List<AssetSrcInfo> assetSrcInfos;

        public ResponseValue(List<AssetSrcInfo> assetSrcInfos) {
            this.assetSrcInfos = assetSrcInfos;
        }

        public List<AssetSrcInfo> getAssetSrcInfos() {
            return assetSrcInfos;
        }
    }
}
