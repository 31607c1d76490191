/*
 * OkHttp callback for a board title change. Every response first posts a runnable that closes the
 * dialog, and a failure posts one too. The body is then parsed on the network thread. Status "1"
 * posts ApplyTitleRunnable to apply the trimmed new title; any other status shows the server's "m"
 * text in a snackbar on the recycler view.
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

import org.json.JSONException;
import org.json.JSONObject;

class TitleUpdateCallback implements Callback {

    final BoardActivity activity;
    final Dialog dialog;
    final String newTitle;

    TitleUpdateCallback(BoardActivity activity, Dialog dialog, String newTitle) {
        this.activity = activity;
        this.dialog = dialog;
        this.newTitle = newTitle;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.handler.post(new DismissOnFailureRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
        // Posted before parsing, so the dialog closes even when the body is not valid JSON.
        activity.handler.post(new DismissOnSuccessRunnable(this));
        String body = response.body().string();
        try {
            JSONObject json = new JSONObject(body);
            if (json.getString("status").equals("1")) {
                activity.handler.post(new ApplyTitleRunnable(this));
            } else {
                AppUtils.showSnackbar(activity.recyclerView, json.getString("m"), false);
            }
        } catch (JSONException e) {
            // Malformed JSON only prints a stack trace; the title stays as it was.
            e.printStackTrace();
        }
    }
}
