/*
 * Runs the player panel's use cases through the UseCaseHandler and passes each answer to the view.
 * getDeviceInfo chains two requests: the link code is asked for only after the device info has
 * arrived and been shown, so a failed device lookup means no link code either. getProgram and
 * getProgramList run independently and can finish in either order. None of the callbacks override
 * onError, so failures go to UseCaseDefaultCallback's own handling.
 */
package com.belnelia.tvliveremote.pages.portal;

import com.belnelia.UseCaseDefaultCallback;
import com.belnelia.UseCaseHandler;
import com.belnelia.tvliveremote.pages.portal.usecase.GetDeviceInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetLinkcode;
import com.belnelia.tvliveremote.pages.portal.usecase.GetProgram;
import com.belnelia.tvliveremote.pages.portal.usecase.GetProgramList;

/**
 * Loads a program's episodes and related programs for the player; answers reach the view on the
 * main thread.
 */
public class ProgramPresenter implements ProgramContract.Presenter {

    private final UseCaseHandler mUseCaseHandler;
    private final ProgramContract.View mView;
    private final GetDeviceInfo mGetDeviceInfo;
    private final GetLinkcode mGetLinkcode;
    private final GetProgram mGetProgram;
    private final GetProgramList mGetProgramList;

    public ProgramPresenter(UseCaseHandler useCaseHandler, ProgramContract.View view, GetDeviceInfo getDeviceInfo,
                            GetLinkcode getLinkcode, GetProgram getProgram, GetProgramList getProgramList) {
        mUseCaseHandler = useCaseHandler;
        mView = view;
        mGetDeviceInfo = getDeviceInfo;
        mGetLinkcode = getLinkcode;
        mGetProgram = getProgram;
        mGetProgramList = getProgramList;
        // The view gets its presenter here, so the view must exist before the presenter is built
        // and must not call the presenter earlier.
        mView.setPresenter(this);
    }

    @Override
    public void getDeviceInfo() {
        mUseCaseHandler.execute(mGetDeviceInfo, new GetDeviceInfo.RequestValues(),
                new UseCaseDefaultCallback<GetDeviceInfo.ResponseValue>() {
                    @Override
                    public void onSuccess(GetDeviceInfo.ResponseValue response) {
                        mView.refreshDeviceInfo(response.getDeviceInfo());
                        // The second request is started from inside the first one's success
                        // callback, and that is what orders the two. Calling getDeviceInfo again
                        // starts a second, separate chain.
                        mUseCaseHandler.execute(mGetLinkcode, new GetLinkcode.RequestValues(),
                                new UseCaseDefaultCallback<GetLinkcode.ResponseValue>() {
                                    @Override
                                    public void onSuccess(GetLinkcode.ResponseValue response) {
                                        mView.refreshLinkcode(response.getLinkCodeInfo());
                                    }
                                });
                    }
                });
    }

    @Override
    public void getProgram(String assetId) {
        mUseCaseHandler.execute(mGetProgram, new GetProgram.RequestValues(assetId),
                new UseCaseDefaultCallback<GetProgram.ResponseValue>() {
                    @Override
                    public void onSuccess(GetProgram.ResponseValue response) {
                        // A null program is dropped, so the view keeps showing whatever it showed
                        // before.
                        if (response.getProgramInfo() != null) {
                            mView.refreshProgram(response.getProgramInfo());
                        }
                    }
                });
    }

    @Override
    public void getProgramList(String id) {
        mUseCaseHandler.execute(mGetProgramList, new GetProgramList.RequestValues(id),
                new UseCaseDefaultCallback<GetProgramList.ResponseValue>() {
                    @Override
                    public void onSuccess(GetProgramList.ResponseValue response) {
                        // The list is passed on exactly as received. Unlike getProgram, there is
                        // no null check here, so the view gets a null or empty list as is.
                        mView.reFreshProgramList(response.getProgramList());
                    }
                });
    }
}
