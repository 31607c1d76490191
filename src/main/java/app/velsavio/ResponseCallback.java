package app.velsavio;

import android.app.Dialog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.internal.http2.StreamResetException;

class ResponseCallback implements c.f {
    final SingleQuestDetailActivity activity;
    final Dialog dialog;
    final String questId;

    ResponseCallback(SingleQuestDetailActivity activity, Dialog dialog, String questId) {
        this.activity = activity;
        this.dialog = dialog;
        this.questId = questId;
    }

    @Override
    public void a(c.e call, IOException e) {
        activity.mainHandler.post(new DismissDialogRunnable(this));
    }

    @Override
    public void a(c.e call, c.a0 response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {

        final String result = response.j().n();

        activity.mainHandler.post(new HandleResponseRunnable(this, result));
    }
}
