/*
 * Fetches one asset's details from the EPG on the calling worker thread and reports them through
 * the use case callback. ServerUseCase.get does the blocking wait for the EPG address, the request
 * itself and the ret check, and any failure there arrives as onError.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import com.belnelia.UseCase;
import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import com.belnelia.tvliveremote.pages.portal.model.AssetInfo;

/**
 * Asks the EPG for the details of one asset (getAssetInfo?assetId=).
 */
public class GetAssetInfo extends ServerUseCase<GetAssetInfo.RequestValues, GetAssetInfo.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        try {
            Answer answer = get(epgUrl("getAssetInfo"), params("assetId", requestValues.assetId), Answer.class);
            // A success answer without an "asset" object is not an error: the response then
            // carries a null AssetInfo.
            getUseCaseCallback().onSuccess(new ResponseValue(answer.asset));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    /**
     * {"ret":"0","retInfo":"...","asset":{...}}
     */
    static class Answer extends BaseInfo {
        AssetInfo asset;
    }

    public static class RequestValues implements UseCase.RequestValues {
        private final String assetId;

        public RequestValues(String assetId) {
            this.assetId = assetId;
        }
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final AssetInfo assetInfo;

        public ResponseValue(AssetInfo assetInfo) {
            this.assetInfo = assetInfo;
        }

        public AssetInfo getAssetInfo() {
            return assetInfo;
        }
    }
}
