/*
 * Shows a "Network error" snackbar anchored to the yay view of the activity reached through the
 * vote result callback's click listener.
 */
package app.velsavio;

class NetworkErrorRunnable implements Runnable {
    final SingleQuestDetailActivity.VoteResultCallback callback;

    NetworkErrorRunnable(SingleQuestDetailActivity.VoteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.showSnackbar(callback.clickListener.activity.yayView, "Network error", false);
    }
}
