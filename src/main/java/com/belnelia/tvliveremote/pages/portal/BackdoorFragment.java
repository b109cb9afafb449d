/*
 * Dialog fragment that shows the maintenance items as text. setPresenter must run before the
 * dialog resumes, since onResume calls the presenter's start each time. The presenter then fills
 * the text through showBackdoorInfo or showError, and both do nothing until onCreateView has made
 * the text view.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.BaseDialogFragment;
import com.belnelia.tvliveremote.pages.portal.model.BackdoorInfo;

import java.util.List;

/**
 * Maintenance dialog: one "name: value" line per item the presenter gives.
 */
public class BackdoorFragment extends BaseDialogFragment implements BackdoorContract.View {

    private BackdoorContract.Presenter mPresenter;

    private TextView mInfoText;

    public static BackdoorFragment newInstance() {
        return new BackdoorFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen translucent style with no title, so the dialog covers the whole screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_backdoor, container, false);
        mInfoText = (TextView) root.findViewById(R.id.backdoor_info);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so start runs again each time the dialog comes back to the front;
        // a presenter that was never set makes this throw.
        mPresenter.start();
    }

    @Override
    public void setPresenter(BackdoorContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showBackdoorInfo(List<BackdoorInfo> infos) {
        // The presenter may answer before onCreateView has run; the items are then dropped.
        if (mInfoText == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (BackdoorInfo info : infos) {
            text.append(info.getName()).append(": ").append(info.getValue()).append('\n');
        }
        mInfoText.setText(text.toString());
    }

    @Override
    public void showError(String message) {
        if (mInfoText != null) {
            mInfoText.setText(getString(R.string.backdoor_error, message));
        }
    }
}
