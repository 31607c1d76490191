package app.velsavio;

class NetworkErrorToastRunnable implements Runnable {

    final VoteResultCallback callback;

    NetworkErrorToastRunnable(VoteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.showSnackbar(callback.listener.fragment.yayText, "Network error", false);
    }
}
