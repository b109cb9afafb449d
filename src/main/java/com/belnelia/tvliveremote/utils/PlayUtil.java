package com.belnelia.tvliveremote.utils;

import com.belnelia.base.util.DESCoder;

public class PlayUtil {

    private static final PlayUtil INSTANCE = new PlayUtil();

    public static PlayUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The title to show for the title extra of the player: casts hand it on encrypted with
     * DESCoder, so it is decrypted (a plain title stays as it is); null gives "".
     */
    public String formatTitle(String title) {
        if (title == null) {
            return "";
        }
        return DESCoder.getInstance().ebotongDecrypto(title);
    }
}
