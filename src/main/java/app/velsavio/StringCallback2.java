package app.velsavio;

import org.json.JSONException;

interface StringCallback2 {
    public void onResult(String result) throws JSONException;
}
