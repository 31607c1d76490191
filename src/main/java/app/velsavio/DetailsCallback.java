package app.velsavio;

import android.app.Dialog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.internal.http2.StreamResetException;

class DetailsCallback implements c.f {

    final BoardDetailsActivity.BoardItemFragment fragment;
    final Dialog dialog;
    final String url;

    DetailsCallback(BoardDetailsActivity.BoardItemFragment fragment, Dialog dialog, String url) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.url = url;
    }

    @Override
    public void a(c.e call, IOException e) {
        fragment.handler.post(new DismissAndRefreshRunnable(this));
    }

    @Override
    public void a(c.e call, c.a0 response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
        String body = response.j().n();
        fragment.handler.post(new ParseResponseRunnable(this, body));
    }
}
