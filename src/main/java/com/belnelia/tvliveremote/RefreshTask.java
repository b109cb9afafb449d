package com.belnelia.tvliveremote;

/**
 * The poster pager's automatic advance: moves to the next poster, wrapping after the last. Runs on
 * the refresh executor; the pager is moved on the main thread.
 */
class RefreshTask implements Runnable {

    private final TVLiveActivity activity;

    RefreshTask(TVLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int count = activity.posters.size();
        if (count == 0) {
            return;
        }
        final int next = (activity.currentIndex + 1) % count;
        activity.currentIndex = next;
        TVLiveActivity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.adPager.setCurrentItem(next);
            }
        });
    }
}
