/*
 * Handles refreshed Firebase instance tokens. The first token is only saved in the gcm
 * preferences. Once one is saved, each refresh posts the old and new tokens to the server's update
 * route with the user id and a hashed auth key. The new token is saved only when the server
 * replies with status 1. The request is sent asynchronously with OkHttp and failures are ignored,
 * so the stored token stays the old one until a later refresh succeeds.
 */
package app.velsavio;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    public MyInstanceIDListenerService() {
    }

    /**
     * Called when the InstanceID token is refreshed. Sends the new token to the server
     * if one was stored before, otherwise just stores it.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("hye", "Refreshed token");

        // A non-empty stored token means the server already has one for this user, so it is
        // updated remotely rather than just saved.
        if (!getSharedPreferences("gcm", MODE_PRIVATE).getString("gcm","").equals("")) {

            String url = getString(R.string.API_BASE_URL);
            String route = getString(R.string.API_ROUTE_UPDATE_GCM_KEY);

            // counter is 0 to 9, and seed is counter times the numeric user id. The server gets
            // counter and the MD5 of seed followed by the salt; for id 15 and counter 3, seed is
            // 45. A non-numeric id makes parseInt throw.
            int counter = new Random().nextInt(10);
            String id = getSharedPreferences("default", MODE_PRIVATE).getString("ID","-1");
            int seed = counter * Integer.parseInt(id);
            String authKey = "" + seed + AppUtils.AUTH_SALT;


            OkHttpClient client = new OkHttpClient();

            String userId = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "");

            MultipartBody.Builder formBuilder = new MultipartBody.Builder();

            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), id);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
            formBuilder.addFormDataPart("counter", "" + counter);
            formBuilder.addFormDataPart("old_gcm_key", getSharedPreferences("gcm", MODE_PRIVATE).getString("gcm",""));
            formBuilder.addFormDataPart("new_gcm_key", refreshedToken != null ? refreshedToken : "");

            MultipartBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url + route);
            // post replaces the empty body set by method with the form body.
            requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
            requestBuilder.post(formBody);

            Request request = requestBuilder.build();

            try {
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        try {
                            // A reply without status 1 leaves the stored token unchanged; only
                            // JSONException is caught here.
                            JSONObject json = new JSONObject(response.body().string());

                            if (json.getString("status").equals("1")) {
                                getSharedPreferences("gcm", MODE_PRIVATE).edit().putString("gcm", refreshedToken).commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Exception ex) {

            }

        }
        else {
            getSharedPreferences("gcm", MODE_PRIVATE).edit().putString("gcm", refreshedToken).commit();
        }
    }
}
