package com.belnelia.tvliveremote.utils;

import android.content.Context;

/**
 * The app's older command helper; the work is done by com.belnelia.base.util.AmUtils.
 */
public class AmUtils {

    /** The mode that splits the command on the separator and runs each part in turn. */
    public static final int MODE_SPLIT = 1;

    /** The plain "am" command line of a hidden command. */
    public static String getHiddenCmd(String cmd) {
        return com.belnelia.base.util.AmUtils.getHiddenCmd(cmd);
    }

    /**
     * Runs the command; with MODE_SPLIT every part between separators is its own "am" command,
     * otherwise the whole text is one command.
     */
    public static boolean execCmd(Context context, String cmd, String sep, int mode) {
        return com.belnelia.base.util.AmUtils.execCmd(context, cmd, mode == MODE_SPLIT ? sep : null);
    }
}
