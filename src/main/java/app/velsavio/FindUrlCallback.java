package app.velsavio;

import android.app.Dialog;

import java.io.IOException;

import org.json.JSONException;

import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class FindUrlCallback implements Callback {

    final QuestDetailsActivity.QuestPageFragment fragment;
    final Dialog dialog;
    final String url;

    FindUrlCallback(QuestDetailsActivity.QuestPageFragment fragment, Dialog dialog, String url) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.url = url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        fragment.handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                fragment.showSlowParsingDialog(url);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final String body = response.body().string();
        fragment.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    fragment.showFindConfirmDialog(body);
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    ErrorLogger.log(e);
                }
            }
        });
    }
}
