package com.belnelia.tvliveremote.mplayer;

import com.belnelia.tvliveremote.R;

/**
 * The address could not be played or resolved.
 */
class Type2005Task extends NoteTask {

    Type2005Task(VideoActivity activity) {
        super(activity, R.string.urlError);
    }
}
