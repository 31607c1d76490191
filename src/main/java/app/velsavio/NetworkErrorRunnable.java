package app.velsavio;

class NetworkErrorRunnable implements Runnable {
    final VoteResultCallback callback;

    NetworkErrorRunnable(VoteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.showSnackbar(callback.clickListener.activity.yayView, "Network error", false);
    }
}
