package app.velsavio;

class DismissAndRefreshRunnable implements Runnable {

    final DetailsCallback callback;

    DismissAndRefreshRunnable(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dialog.dismiss();
        callback.fragment.showSlowUrlDialog(callback.url);
    }
}
