/*
 * Fetches the maintenance screen's name/value lines through one use case and passes either the
 * list or the error text to the view. The constructor registers the presenter with its view, so
 * the view can call start once it is ready. Each start call runs the use case again.
 */
package com.belnelia.tvliveremote.pages.portal;

import com.belnelia.UseCase;
import com.belnelia.UseCaseHandler;
import com.belnelia.tvliveremote.pages.portal.usecase.GetBackdoorInfo;

/**
 * Loads the maintenance screen's lines.
 */
public class BackdoorPresenter implements BackdoorContract.Presenter {

    private final UseCaseHandler mUseCaseHandler;
    private final BackdoorContract.View mView;
    private final GetBackdoorInfo mGetBackdoorInfo;

    public BackdoorPresenter(UseCaseHandler useCaseHandler, BackdoorContract.View view, GetBackdoorInfo getBackdoorInfo) {
        mUseCaseHandler = useCaseHandler;
        mView = view;
        mGetBackdoorInfo = getBackdoorInfo;
        mView.setPresenter(this);
    }

    @Override
    public void start() {
        // A new, empty RequestValues is built on every call because the use case takes no input.
        mUseCaseHandler.execute(mGetBackdoorInfo, new GetBackdoorInfo.RequestValues(),
                new UseCase.UseCaseCallback<GetBackdoorInfo.ResponseValue>() {
                    @Override
                    public void onSuccess(GetBackdoorInfo.ResponseValue response) {
                        mView.showBackdoorInfo(response.getInfos());
                    }

                    @Override
                    public void onError(Exception e) {
                        // Only the exception's message reaches the view, and that message is null
                        // when the exception carries none.
                        mView.showError(e.getMessage());
                    }
                });
    }
}
