/*
 * Shows a large QR code in a full-screen, title-less dialog. Whoever builds the dialog must hand
 * it a QRCodeContract.Presenter through setPresenter before it resumes. Each onResume asks the
 * presenter again, and the bitmap comes back through refreshQrcode. Unlike HintFragment, it writes
 * no marker file.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.BaseDialogFragment;

/**
 * Full-screen dialog with the big QR code of the phone app's download page.
 */
public class QRCodeFragment extends BaseDialogFragment implements QRCodeContract.View {

    private QRCodeContract.Presenter mPresenter;

    private ImageView mQRCodeImage;

    private ImageView mCodeLogo;

    public static QRCodeFragment newInstance() {
        return new QRCodeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_qrcode, container, false);
        mQRCodeImage = (ImageView) root.findViewById(R.id.qr_code_big);
        mCodeLogo = (ImageView) root.findViewById(R.id.code_logo_big);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back to the dialog draws the code again. A
        // presenter that was never set makes this line throw.
        mPresenter.start();
    }

    @Override
    public void setPresenter(QRCodeContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void refreshQrcode(Bitmap qrCode) {
        // A code that arrives before onCreateView has run is dropped rather than stored. The logo
        // only appears once a code is shown.
        if (mQRCodeImage != null) {
            mQRCodeImage.setImageBitmap(qrCode);
            mCodeLogo.setVisibility(View.VISIBLE);
        }
    }
}
