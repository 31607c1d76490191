/*
 * Shows the confirm dialog for a response body; the progress dialog is dismissed either way, and a
 * JSONException from showConfirmFindDialog is printed and logged rather than rethrown.
 */
package app.velsavio;

import org.json.JSONException;

import errors.reporting.core.ErrorLogger;

class HandleResponseRunnable implements Runnable {
    final ResponseCallback callback;
    final String result;

    HandleResponseRunnable(ResponseCallback callback, String result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        try {

            callback.activity.showConfirmFindDialog(result);
            callback.dialog.dismiss();

        } catch (JSONException e) {

            e.printStackTrace();
            callback.dialog.dismiss();

            ErrorLogger.log(e);

        }
    }
}
