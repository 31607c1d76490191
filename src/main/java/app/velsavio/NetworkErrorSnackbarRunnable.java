/*
 * Runnable that shows a "Network error" snackbar anchored on the voting fragment's yay text view,
 * reached through the vote result callback's listener.
 */
package app.velsavio;

class NetworkErrorSnackbarRunnable implements Runnable {

    final BoardDetailsActivity.BoardItemFragment.VoteResultCallback callback;

    NetworkErrorSnackbarRunnable(BoardDetailsActivity.BoardItemFragment.VoteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.showSnackbar(callback.listener.fragment.yayText, "Network error", false);
    }
}
