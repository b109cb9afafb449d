/*
 * Asks the GetQrcode use case for a square code of the size fixed at construction and hands the
 * bitmap to the view. The constructor also registers the presenter with that view. Each start call
 * draws the code again.
 */
package com.belnelia.tvliveremote.pages.portal;

import com.belnelia.UseCaseDefaultCallback;
import com.belnelia.UseCaseHandler;
import com.belnelia.tvliveremote.pages.portal.usecase.GetQrcode;

/**
 * Draws the QR code in the size its dialog asks for.
 */
public class QRCodePresenter implements QRCodeContract.Presenter {

    private final UseCaseHandler mUseCaseHandler;
    private final QRCodeContract.View mView;
    private final GetQrcode mGetQrcode;
    private final int mSize;

    /**
     * @param size width and height of the QR code in pixels
     */
    public QRCodePresenter(UseCaseHandler useCaseHandler, QRCodeContract.View view, GetQrcode getQrcode, int size) {
        mUseCaseHandler = useCaseHandler;
        mView = view;
        mGetQrcode = getQrcode;
        mSize = size;
        mView.setPresenter(this);
    }

    @Override
    public void start() {
        // Every call uses the same mSize, so a different size needs a new presenter. Only
        // onSuccess is overridden, and failures go to UseCaseDefaultCallback's own handling.
        mUseCaseHandler.execute(mGetQrcode, new GetQrcode.RequestValues(mSize),
                new UseCaseDefaultCallback<GetQrcode.ResponseValue>() {
                    @Override
                    public void onSuccess(GetQrcode.ResponseValue response) {
                        mView.refreshQrcode(response.getQrcode());
                    }
                });
    }
}
