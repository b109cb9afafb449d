/*
 * Fetches the recommended videos for this box by its serial number and returns them as a list. The
 * blocking EPG request and its failure checks come from ServerUseCase.get, and any exception ends
 * in onError.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import com.belnelia.UseCase;
import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import com.belnelia.tvliveremote.pages.portal.model.VideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the EPG for this box's recommended videos (getVideoList?id=).
 */
public class GetVideoList extends ServerUseCase<GetVideoList.RequestValues, GetVideoList.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        try {
            Answer answer = get(epgUrl("getVideoList"), params("id", DeviceInfo.getSerialNumber()), Answer.class);
            // A missing "videoList" is replaced by an empty list, so a successful call never hands
            // the caller null.
            getUseCaseCallback().onSuccess(new ResponseValue(answer.videoList == null ? new ArrayList<VideoInfo>() : answer.videoList));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    /**
     * {"ret":"0","retInfo":"...","videoList":[...]}
     */
    static class Answer extends BaseInfo {
        List<VideoInfo> videoList;
    }

    /**
     * Empty: the box's serial number is read inside executeUseCase, so there is nothing to pass
     * in.
     */
    public static class RequestValues implements UseCase.RequestValues {
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final List<VideoInfo> videoInfos;

        public ResponseValue(List<VideoInfo> videoInfos) {
            this.videoInfos = videoInfos;
        }

        public List<VideoInfo> getVideoInfos() {
            return videoInfos;
        }
    }
}
