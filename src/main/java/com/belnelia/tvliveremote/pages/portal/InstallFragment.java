/*
 * Asks for confirmation before installing one missing source app, described by an AssetSrcInfo.
 * newInstance stores that info in the arguments as Serializable, onCreate reads it back, and
 * onCreateView fills in the logo (through Glide) and a message with the app's name. A click on
 * install hands the APK address, package, name and logo to AppManager.sendDownloadMsg and shows a
 * toast. Either button then closes the dialog.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnelia.base.util.ToastUtil;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.BaseDialogFragment;
import com.belnelia.tvliveremote.pages.portal.model.AssetSrcInfo;
import com.belnelia.tvliveremote.webserver.AppManager;
import com.bumptech.glide.Glide;

/**
 * Asks whether to install a source app that is missing; on yes the app's download and install
 * pipeline fetches and installs its APK.
 */
public class InstallFragment extends BaseDialogFragment implements View.OnClickListener {

    private static final String KEY_SRC_INFO = "SRC_INFO";

    private AssetSrcInfo mSrcInfo;

    private Button mInstallButton;

    public static InstallFragment newInstance(AssetSrcInfo assetSrcInfo) {
        Bundle args = new Bundle();
        // Keeping the info in the arguments bundle lets the framework hand it back when it
        // recreates the fragment.
        args.putSerializable(KEY_SRC_INFO, assetSrcInfo);
        InstallFragment fragment = new InstallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Requires the fragment to have been built through newInstance. Without arguments,
        // getArguments returns null and this line throws.
        mSrcInfo = (AssetSrcInfo) getArguments().getSerializable(KEY_SRC_INFO);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_install, container, false);
        ImageView logo = (ImageView) root.findViewById(R.id.install_logo);
        TextView message = (TextView) root.findViewById(R.id.install_message);
        mInstallButton = (Button) root.findViewById(R.id.install_ok);
        Button cancel = (Button) root.findViewById(R.id.install_cancel);
        message.setText(getString(R.string.install_message, mSrcInfo.getName()));
        Glide.with(getContext()).load(mSrcInfo.getLogo()).into(logo);
        mInstallButton.setOnClickListener(this);
        cancel.setOnClickListener(this);
        // Install starts with the focus, so the remote's OK key confirms unless the user moves to
        // cancel first.
        mInstallButton.requestFocus();
        return root;
    }

    @Override
    public void onClick(View v) {
        // Every other click, which here means cancel, only closes the dialog.
        if (v == mInstallButton) {
            AppManager.sendDownloadMsg(null, mSrcInfo.getApkUrl(), mSrcInfo.getPkgName(), mSrcInfo.getName(),
                    true, mSrcInfo.getLogo(), null);
            ToastUtil.showToastMsg(getString(R.string.install_started, mSrcInfo.getName()));
        }
        // The dialog closes right after the request is handed over and does not wait for the
        // download.
        dismiss();
    }
}
