package com.belnelia.player;

// The player as mplayer.PlayerService serves it (DlnaManager binds it).
interface IPlayerInterface {

    boolean isPlaying();

    // 0 playing, 1 paused, 2 stopped, 3 error, 4 loading.
    int getPlayStatus();

    // Milliseconds.
    int getDuration();

    int getCurrentPosition();

    // Closes the player screen.
    void pullBack();
}
