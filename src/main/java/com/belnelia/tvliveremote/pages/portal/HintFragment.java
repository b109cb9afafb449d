/*
 * Shows the phone app's QR code in a full-screen, title-less dialog and records on disk that the
 * dialog has been shown. Its presenter arrives through setPresenter and is asked for the code on
 * every resume, and the bitmap comes back through refreshQrcode. The marker file has the same name
 * in the app's files directory that TVLivePresenter.showHint looks for before it shows the hint
 * again.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnelia.base.util.LogUtil;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.BaseDialogFragment;

import java.io.File;
import java.io.IOException;

/**
 * First-run hint: how to pair a phone, with the QR code of the phone app. Once shown it writes
 * hint.lock, so it is not shown again.
 */
public class HintFragment extends BaseDialogFragment implements QRCodeContract.View {

    private static final String TAG = "HintFragment";

    private QRCodeContract.Presenter mPresenter;

    private ImageView mQRCodeImage;

    private ImageView mCodeLogo;

    public static HintFragment newInstance() {
        return new HintFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_hint, container, false);
        mQRCodeImage = (ImageView) root.findViewById(R.id.qr_code_hint);
        mCodeLogo = (ImageView) root.findViewById(R.id.code_logo_hint);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setPresenter must have been called before the fragment resumes, or this line throws a
        // NullPointerException.
        mPresenter.start();
        File hintLock = new File(getContext().getFilesDir(), "hint.lock");
        // The marker is written the first time the dialog resumes. Later resumes find it and skip
        // the write.
        if (!hintLock.exists()) {
            try {
                hintLock.createNewFile();
            } catch (IOException e) {
                // A failed write is only logged, so the hint can be offered again on a later
                // check.
                LogUtil.e(TAG, "hint.lock not written: " + e.getMessage());
            }
        }
    }

    @Override
    public void setPresenter(QRCodeContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void refreshQrcode(Bitmap qrCode) {
        // A bitmap that arrives before onCreateView has set the image view is dropped, not kept
        // for later. The logo only becomes visible together with a code.
        if (mQRCodeImage != null) {
            mQRCodeImage.setImageBitmap(qrCode);
            mCodeLogo.setVisibility(View.VISIBLE);
        }
    }
}
