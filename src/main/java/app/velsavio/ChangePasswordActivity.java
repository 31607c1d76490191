/*
 * Lets the signed-in user set a new password. Both fields are checked locally, then OkHttp sends a
 * multipart POST carrying the user ID, a derived auth key, its counter and the new password. The
 * menu's done icon turns green while both fields hold more than four trimmed characters. The done
 * menu item and the keyboard's Done action both lead to the same submit method. Network callbacks
 * run off the main thread, so every view change and the reset of the in-flight flag are posted to
 * a handler bound to the creating thread's looper.
 */
package app.velsavio;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Random;

import errors.reporting.core.ErrorLogger;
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

public class ChangePasswordActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Null until onCreateOptionsMenu runs; the text watcher checks it, so typing before the menu
     * exists skips the icon change.
     */
    private Menu optionsMenu = null;
    private EditText passwordField;
    private EditText confirmPasswordField;
    /**
     * Created in onCreate on the UI thread's looper, so OkHttp callbacks can post view work onto
     * it.
     */
    Handler handler;
    private Dialog progressDialog;
    /**
     * Set just before the request is enqueued and cleared in the failure and response handlers, so
     * repeated taps while waiting send nothing.
     */
    private boolean requestInFlight = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
       AppUtils.setToolbarFont(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Change Password");
        AppUtils.setToolbarFont(toolbar);

        passwordField = (EditText) findViewById(R.id.pass1EditText);
        confirmPasswordField = (EditText) findViewById(R.id.pass2EditText);
        handler = new Handler(Looper.myLooper());

        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done IME action submits; returning false for other actions leaves them
                // to the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPasswordChange();
                    return true;
                }
                return false;
            }
        });

        confirmPasswordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {

                // The icon turns green only when both trimmed fields exceed four characters. A
                // short first field restores the plain icon. A short confirm field with a long
                // first field leaves the icon unchanged.
                if (passwordField.getText().toString().trim().length() > 4) {
                    if (s.toString().trim().length() > 4 && optionsMenu != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.startasearchdoneicongreen));
                            }
                        });
                    }
                } else if (optionsMenu != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.doneicon));
                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        VelsaVioApplication.analytics.track("ChangePasswordPageOpen", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_pass, menu);
        // Kept so the text watcher can change the icon of item 0 of this menu.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.doneMenuItem){
            submitPasswordChange();
            return true;
        }

        if(id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order: both fields non-empty, first field at least six trimmed characters,
     * then the trimmed fields equal. The first failing check shows a snackbar and stops. For
     * example, "abcde" typed twice turns the icon green but stops here with "Password has to be
     * longer!". A request is sent only if none is already pending.
     */
    private void submitPasswordChange() {

        if (AppUtils.isEditTextEmpty(passwordField) ||AppUtils.isEditTextEmpty(confirmPasswordField)) {
            AppUtils.showSnackbar(passwordField, "No field can be empty!", false);
            return;
        }
        if (passwordField.getText().toString().trim().length() < 6) {
            AppUtils.showSnackbar(passwordField,"Password has to be longer!", false);
            return;
        }
        if (!passwordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
            AppUtils.showSnackbar(passwordField,"Password's don't match!", false);
            return;
        }
        if (requestInFlight) return;

        // The transparent-backed dialog gets its layout after show(). Tapping outside does not
        // close it; the callbacks dismiss it.
        progressDialog = new Dialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.setCanceledOnTouchOutside(false);

        requestInFlight = true;

        //make okhttp call and pass the data
        String base_url = getString(R.string.API_BASE_URL);
        String route = getString(R.string.API_ROUTE_CHANGE_PASSWORD);

        OkHttpClient client = new OkHttpClient();

        //generate app credentials
        int counter = new Random().nextInt(10);
        String app_log_salt = AppUtils.AUTH_SALT;
        // User ID comes from the "default" preferences file, falling back to "0" when absent.
        String userId = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0");
        // The auth key is the MD5 hex of (user ID × counter) followed by the salt, and the counter
        // is sent with it. For example, ID 12 and counter 3 hash "36" plus the salt. The counter
        // is 0–9, so with counter 0 or the default ID "0" the product is 0. The multiplication is
        // int arithmetic and wraps for very large IDs. A stored ID that is not an integer makes
        // parseInt throw NumberFormatException.
        String unhashed = String.valueOf(Integer.parseInt(userId) * counter) + app_log_salt;
        String auth_key = AppUtils.md5Hex(unhashed);

        MultipartBody.Builder paramsBuilder = new MultipartBody.Builder();
        paramsBuilder.setType(MultipartBody.FORM);
        paramsBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID),  userId);
        paramsBuilder.addFormDataPart("auth_key",  auth_key);
        paramsBuilder.addFormDataPart("counter",  String.valueOf(counter));
        paramsBuilder.addFormDataPart("password",  passwordField.getText().toString().trim());
        MultipartBody params = paramsBuilder.build();
        Request.Builder builder = new Request.Builder();
        builder.url(base_url + route);
        // The empty POST body set here is replaced by the multipart form on the next line.
        builder.method("POST", RequestBody.create(null, new byte[0]));
        builder.post(params);
        Request request = builder.build();

        try {
            // enqueue runs the call on OkHttp's threads, so both callbacks post to handler before
            // touching views or state.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    try{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                requestInFlight = false;
                                Toast.makeText(ChangePasswordActivity.this,"Network Error!",Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception ignored) { }
                }

                @Override
                public void onResponse(Call call, final Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {

                    try {
                        // The body is read and parsed on the network thread; only the parsed
                        // object is handed to the UI runnable.
                        final JSONObject result = new JSONObject(response.body().string());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Status "1" shows "Updated!" and closes the screen. Any other
                                    // status shows the server's "result" text in an alert and
                                    // keeps the screen open.
                                    if (!result.getString("status").equals("1")) {
                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ChangePasswordActivity.this);
                                        builder.setMessage(result.getString("result"));
                                        builder.show();
                                    } else {
                                        Toast.makeText(ChangePasswordActivity.this,"Updated!",Toast.LENGTH_LONG).show();
                                        finish();
                                    }

                                    // Runs for both outcomes, so the dialog and flag are reset
                                    // whether the screen closes or stays.
                                    progressDialog.dismiss();
                                    requestInFlight = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorLogger.log(e);
                                    progressDialog.dismiss();
                                    requestInFlight = false;
                                }

                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON goes through onFailure, so the same cleanup and toast
                        // run.
                        onFailure(call, new IOException(e));
                    }
                }
            });
        } catch (Exception e) {
            // Catches only errors thrown synchronously by newCall or enqueue; errors inside the
            // callbacks are handled there.
            ErrorLogger.log(e);
        }

    }
}
