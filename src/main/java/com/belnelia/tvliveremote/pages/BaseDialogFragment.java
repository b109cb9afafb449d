package com.belnelia.tvliveremote.pages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

/**
 * Base of the portal dialogs. Keys go to the dialog's window, so each key is offered to
 * dispatchKeyEvent before the dialog handles it.
 */
public class BaseDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                return dispatchKeyEvent(event);
            }
        });
        return dialog;
    }

    /**
     * Returns true when the dialog has used the key; by default it uses none.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
