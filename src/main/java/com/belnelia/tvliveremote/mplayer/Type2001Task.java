package com.belnelia.tvliveremote.mplayer;

import com.belnelia.tvliveremote.R;

/**
 * Played to the end.
 */
class Type2001Task extends NoteTask {

    Type2001Task(VideoActivity activity) {
        super(activity, R.string.playOver);
    }
}
