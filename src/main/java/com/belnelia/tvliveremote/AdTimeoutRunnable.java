package com.belnelia.tvliveremote;

/**
 * Ends the start screen's ad: opens the home screen.
 */
class AdTimeoutRunnable implements Runnable {

    private final TransitionActivity activity;

    AdTimeoutRunnable(TransitionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.launchMainActivity();
    }
}
