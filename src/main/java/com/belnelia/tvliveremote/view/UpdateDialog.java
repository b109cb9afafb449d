package com.belnelia.tvliveremote.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.utils.LogUtil;

import java.io.File;

/**
 * Offers a checked self-update: its version code, what is new and its kind. Install opens the
 * system installer on the downloaded APK; a forced update (type 1) cannot be put off.
 */
public class UpdateDialog extends Dialog {

    private static final String TAG = "UpdateDialog";

    /** The update type of a forced update. */
    public static final int TYPE_FORCED = 1;

    private String rcode;
    private String updateDetail;
    private int updateType;
    private File file;

    public UpdateDialog(Context context) {
        super(context);
    }

    public void setRcode(String rcode) {
        this.rcode = rcode;
    }

    public void setUpdateDetail(String updateDetail) {
        this.updateDetail = updateDetail;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        setTitle(R.string.update_title);
        boolean forced = updateType == TYPE_FORCED;
        ((TextView) findViewById(R.id.update_version)).setText(
                getContext().getString(R.string.update_version, rcode));
        ((TextView) findViewById(R.id.update_detail)).setText(updateDetail);
        ((TextView) findViewById(R.id.update_type)).setText(
                forced ? R.string.update_type_forced : R.string.update_type_normal);
        Button install = (Button) findViewById(R.id.update_install);
        Button cancel = (Button) findViewById(R.id.update_cancel);
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                install();
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        cancel.setVisibility(forced ? View.GONE : View.VISIBLE);
        setCancelable(!forced);
        install.requestFocus();
    }

    /** Opens the system installer on the APK. */
    private void install() {
        LogUtil.info(TAG, " install update " + file);
        if (file == null || !file.exists()) {
            return;
        }
        // The installer runs as another app, so it must be able to read the file and its folder.
        file.getParentFile().setReadable(true, false);
        file.getParentFile().setExecutable(true, false);
        file.setReadable(true, false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        getContext().startActivity(intent);
    }
}
