package com.belnelia.tvliveremote.mplayer;

import com.belnelia.tvliveremote.R;

/**
 * The address could not be played or resolved.
 */
class UrlErrorTask extends NoteTask {

    UrlErrorTask(VideoActivity activity) {
        super(activity, R.string.urlError);
    }
}
