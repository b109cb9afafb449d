package com.belnelia.tvliveremote;

/**
 * Shows count dots under the poster pager of the current home screen, the selected page's dot
 * focused. Runs on the main thread.
 */
class ShowDotsTask implements Runnable {

    private final int count;

    ShowDotsTask(int count) {
        this.count = count;
    }

    @Override
    public void run() {
        TVLiveActivity activity = (TVLiveActivity) TVLiveActivity.bgLayout.getContext();
        activity.showDots(count);
        for (int i = 0; i < activity.dotViews.size(); i++) {
            activity.dotViews.get(i).setBackgroundResource(
                    i == activity.selectedPage ? R.drawable.dot_focused : R.drawable.dot_normal);
        }
    }
}
