package com.belnelia.tvliveremote.mplayer;

import com.belnelia.tvliveremote.R;

/**
 * The player failed.
 */
class Type2002Task extends NoteTask {

    Type2002Task(VideoActivity activity) {
        super(activity, R.string.playError);
    }
}
