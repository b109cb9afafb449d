package com.belnelia.tvliveremote.pages;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

/**
 * Base of the portal fragments. The hosting activity offers each key to its fragment first.
 */
public class BaseFragment extends Fragment {

    /**
     * Returns true when the fragment has used the key; by default it uses none.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
