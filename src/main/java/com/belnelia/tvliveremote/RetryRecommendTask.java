package com.belnelia.tvliveremote;

/**
 * Asks for the recommended posters again once the EPG address may be known.
 */
class RetryRecommendTask implements Runnable {

    private final TVLiveActivity activity;

    RetryRecommendTask(TVLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.requestRecommendPosters(TVLiveApplication.getEpgUrl());
        }
    }
}
