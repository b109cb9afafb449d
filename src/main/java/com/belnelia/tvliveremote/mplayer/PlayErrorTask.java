/*
 * NoteTask fixed to the play-error text, skipped while another note shows.
 */
package com.belnelia.tvliveremote.mplayer;

import com.belnelia.tvliveremote.R;

/**
 * The player failed.
 */
class PlayErrorTask extends NoteTask {

    PlayErrorTask(VideoActivity activity) {
        super(activity, R.string.playError);
    }
}
