package com.belnelia.tvliveremote;

import android.app.Activity;

/**
 * Base of the root home screen.
 */
public class BaseActivity extends Activity {
}
