/*
 * OkHttp callback that hands its results to the fragment's handler. A failure posts
 * DismissAndShowSlowUrlDialogRunnable with this callback. A response has its body read here on the
 * network thread, and the resulting string is posted to ParseResponseRunnable.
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

class DetailsCallback implements Callback {

    final BoardDetailsActivity.BoardItemFragment fragment;
    final Dialog dialog;
    final String url;

    DetailsCallback(BoardDetailsActivity.BoardItemFragment fragment, Dialog dialog, String url) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.url = url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        fragment.handler.post(new DismissAndShowSlowUrlDialogRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
        // OkHttp lets a body be read only once, and reading it here keeps that I/O off the UI
        // thread; only the string crosses to the handler.
        String body = response.body().string();
        fragment.handler.post(new ParseResponseRunnable(this, body));
    }
}
