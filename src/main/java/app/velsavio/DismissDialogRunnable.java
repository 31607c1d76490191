/*
 * After a failed request, closes the progress dialog and opens the slow-loading dialog for the
 * same URL.
 */
package app.velsavio;

class DismissDialogRunnable implements Runnable {
    final ResponseCallback callback;

    DismissDialogRunnable(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dialog.dismiss();

        callback.activity.showSlowLoadingDialog(callback.url);
    }
}
