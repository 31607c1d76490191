package app.velsavio;

import org.json.JSONException;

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
            BoardDetailsActivity.BoardItemFragment.bindQuestJson(callback.fragment, body);
            callback.dialog.dismiss();
        } catch (JSONException e) {
            b.a.a.a_2.a(e);
            e.printStackTrace();
            callback.dialog.dismiss();
        }
    }
}
