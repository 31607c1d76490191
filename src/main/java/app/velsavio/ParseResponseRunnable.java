/*
 * On the fragment's handler, passes an already-read response body to parseSubmission. The dialog
 * is dismissed whether parsing succeeds or throws JSONException, and a JSONException is also
 * logged.
 */
package app.velsavio;

import org.json.JSONException;
import errors.reporting.core.ErrorLogger;

class ParseResponseRunnable implements Runnable {

    final DetailsCallback callback;
    final String body;

    ParseResponseRunnable(DetailsCallback callback, String body) {
        this.callback = callback;
        this.body = body;
    }

    @Override
    public void run() {
        try {
            callback.fragment.parseSubmission(body);
            callback.dialog.dismiss();
        } catch (JSONException e) {
            ErrorLogger.log(e);
            e.printStackTrace();
            callback.dialog.dismiss();
        }
    }
}
