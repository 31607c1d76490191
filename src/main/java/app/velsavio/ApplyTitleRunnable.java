/*
 * On the activity's handler, stores the trimmed new title on the board activity and shows it as
 * the window title.
 */
package app.velsavio;

class ApplyTitleRunnable implements Runnable {

    final TitleUpdateCallback callback;

    ApplyTitleRunnable(TitleUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.title = callback.newTitle.trim();
        callback.activity.setTitle(callback.activity.title);
    }
}
