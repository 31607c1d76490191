/*
 * Posted from TitleUpdateCallback.onFailure to close its dialog on the UI thread; the title is
 * left unchanged.
 */
package app.velsavio;

class DismissOnFailureRunnable implements Runnable {

    final TitleUpdateCallback callback;

    DismissOnFailureRunnable(TitleUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dialog.dismiss();
    }
}
