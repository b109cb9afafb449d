/*
 * NoteTask with the play-over text; NoteTask clears playing and hides the controls.
 */
package com.belnelia.tvliveremote.mplayer;

import com.belnelia.tvliveremote.R;

/**
 * Played to the end.
 */
class PlayOverTask extends NoteTask {

    PlayOverTask(VideoActivity activity) {
        super(activity, R.string.playOver);
    }
}
