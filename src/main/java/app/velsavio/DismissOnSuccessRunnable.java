/*
 * Posted as soon as a title-update response arrives, closing the dialog on the UI thread before
 * the status is checked.
 */
package app.velsavio;

class DismissOnSuccessRunnable implements Runnable {

    final TitleUpdateCallback callback;

    DismissOnSuccessRunnable(TitleUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dialog.dismiss();
    }
}
