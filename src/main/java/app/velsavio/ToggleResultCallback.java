/*
 * Callback given to UnheartFindTask. It forwards the success flag to ToggleResultRunnable on the
 * adapter's handler and keeps the clicked view as the snackbar anchor.
 */
package app.velsavio;

import android.view.View;

class ToggleResultCallback implements AppUtils.UnheartFindTask.UnheartCallback {

    final UnsaveButtonClickListener listener;
    final View view;

    ToggleResultCallback(UnsaveButtonClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onResult(boolean success) {
        listener.adapter.handler.post(new ToggleResultRunnable(this, success));
    }
}
