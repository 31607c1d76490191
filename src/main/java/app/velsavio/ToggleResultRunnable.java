/*
 * On the adapter's handler, shows a "Network error!" snackbar on failure. On success it resets the
 * find's button to the save icon with a Boolean false tag, which UnsaveButtonClickListener reads
 * as not saved.
 */
package app.velsavio;

class ToggleResultRunnable implements Runnable {

    final ToggleResultCallback callback;
    final boolean success;

    ToggleResultRunnable(ToggleResultCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        if (!success) {
            AppUtils.showSnackbar(callback.view, "Network error!", false);
            return;
        }

        callback.listener.holder.saveButton.setImageDrawable(callback.listener.adapter.activity.getResources().getDrawable(R.drawable.save_icon));
        callback.listener.holder.saveButton.setTag(false);
    }
}
