package app.velsavio;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Random;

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
    public void a() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.g().b();
        Log.d("hye", "Refreshed token");

        if (!getSharedPreferences("gcm", MODE_PRIVATE).getString("gcm","").equals("")) {

            String url = getString(R.string.API_BASE_URL);
            String route = getString(R.string.API_ROUTE_UPDATE_GCM_KEY);

            int counter = new Random().nextInt(10);
            String n = getSharedPreferences("default", MODE_PRIVATE).getString("ID","-1");
            int md5int = counter * Integer.parseInt(n);
            String md5 = "" + md5int + "YOUR_AUTH_SALT";


            c.v client = new c.v();

            String userId = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "");

            c.u.a_2 headersBuilder = new c.u.a_2();

            headersBuilder.a(c.u.f_3);
            headersBuilder.a(getString(R.string.API_KEY_USER_ID), n);
            headersBuilder.a("auth_key", AppUtils.md5Hex(md5));
            headersBuilder.a("counter", "" + counter);
            headersBuilder.a("old_gcm_key", getSharedPreferences("gcm", MODE_PRIVATE).getString("gcm",""));
            headersBuilder.a("new_gcm_key", refreshedToken != null ? refreshedToken : "");

            c.u headers = headersBuilder.a();

            c.y.a_2 requestBuilder = new c.y.a_2();
            requestBuilder.b(url + route);
            requestBuilder.a("POST", c.z.a(null, new byte[0]));
            requestBuilder.a(headers);

            c.y request = requestBuilder.a();

            try {
                c.e call = client.a(request);
                call.a(new c.f() {
                    @Override
                    public void a(c.e call, IOException e) {

                    }

                    @Override
                    public void a(c.e call, c.a0 response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
                        try {
                            JSONObject j = new JSONObject(response.j().n());

                            if (j.getString("status").equals("1")) {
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
