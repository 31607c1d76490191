/*
 * Runnable that dismisses the callback's dialog, then has the callback's fragment show the
 * slow-URL dialog for the callback's URL.
 */
package app.velsavio;

class DismissAndShowSlowUrlDialogRunnable implements Runnable {

    final DetailsCallback callback;

    DismissAndShowSlowUrlDialogRunnable(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dialog.dismiss();
        callback.fragment.showSlowUrlDialog(callback.url);
    }
}
