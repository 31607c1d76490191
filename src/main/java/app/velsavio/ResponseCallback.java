/*
 * Receives the outcome of an OkHttp call on OkHttp's callback thread and hands the dialog work to
 * the activity's mainHandler instead of touching the dialog there. A failure becomes a
 * DismissDialogRunnable that swaps in the slow-loading dialog. A response has its body read here
 * and passed as a string to a HandleResponseRunnable.
 */
package app.velsavio;

import android.app.Dialog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

class ResponseCallback implements Callback {
    final SingleQuestDetailActivity activity;
    final Dialog dialog;
    final String url;

    ResponseCallback(SingleQuestDetailActivity activity, Dialog dialog, String url) {
        this.activity = activity;
        this.dialog = dialog;
        this.url = url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.mainHandler.post(new DismissDialogRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {

        // The body is read in full before posting, so the runnable gets plain text and does no
        // network reads itself.
        final String result = response.body().string();

        activity.mainHandler.post(new HandleResponseRunnable(this, result));
    }
}
