package app.velsavio;

class NetworkErrorToastRunnable implements Runnable {

    final BoardDetailsActivity.BoardItemFragment.VoteResultCallback callback;

    NetworkErrorToastRunnable(BoardDetailsActivity.BoardItemFragment.VoteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.showSnackbar(callback.listener.fragment.yayText, "Network error", false);
    }
}
