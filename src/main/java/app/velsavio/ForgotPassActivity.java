/*
 * Lets a user ask for a password-reset email: the done menu item, or forgotPasswordSubmit called
 * directly, validates the email field, shows a progress dialog and posts a signed multipart form,
 * and showResetResult handles the reply on the main thread. A text watcher turns the done icon
 * green once the field holds more than three characters, touching the menu only after
 * onCreateOptionsMenu has stored it. The single progress dialog built in onCreate is reused for
 * each submit and dismissed in both the failure and response paths.
 */
package app.velsavio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import errors.reporting.core.ErrorLogger;

public class ForgotPassActivity extends AppCompatActivity {
    private EditText emailField;
    private Handler handler;
    private Dialog progressDialog;
    /**
     * Null until onCreateOptionsMenu runs; the text watcher checks it before changing the icon.
     */
    private Menu menu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_pass);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Reset Password");
        AppUtils.setToolbarFont(toolbar);
        emailField = findViewById(R.id.emailEditText);
        handler = new Handler(Looper.getMainLooper());

        progressDialog = new Dialog(this);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // Touching outside the dialog does not close it while a request is pending.
        progressDialog.setCanceledOnTouchOutside(false);
        VelsaVioApplication.analytics.track("ForgotPassPageOpen", null);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // More than three characters turns the first menu item's icon green, e.g. "abcd";
                // three or fewer sets the plain done icon back.
                if (editable.toString().length() > 3) {
                    if (menu != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.startasearchdoneicongreen));
                            }
                        });
                    }
                } else {
                    if (menu != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.doneicon));
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_forgot_pass, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        if (item.getItemId() == R.id.doneMenuItem) {
            // The menu path passes no view, which forgotPasswordSubmit never reads.
            forgotPasswordSubmit(null);
        }
        return super.onOptionsItemSelected(item);
    }

    public void signUp(View view) {
        startActivity(new Intent(this, SignUpActivity.class));
    }

    public void forgotPasswordSubmit(View view) {
        // Validation order: an empty field stops here; a text missing either "@" or "." (e.g.
        // "a@b") gets "Invalid email!"; only text with both is sent.
        if (AppUtils.isEditTextEmpty(emailField)) {
            AppUtils.showSnackbar(emailField, "Missing email address!", false);
            return;
        } else if (!emailField.getText().toString().contains("@") || !emailField.getText().toString().contains(".")) {
            AppUtils.showSnackbar(emailField, "Invalid email!", false);
        } else {
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dialog);
            String baseUrl = getString(R.string.API_BASE_URL);
            String resetPassRoute = getString(R.string.API_ROUTE_FORGOT_PASSWORD);

            final int counter = new Random().nextInt(10);

            // Uses the stored user id, or "-1" when none is saved, e.g. -1 times counter 3 gives
            // "-3" before the salt is appended; the id must parse as an int.
            String userId = emailField.getContext().getSharedPreferences("default", MODE_PRIVATE).getString("ID", "-1");
            // Same signing scheme as the other requests: MD5 hex of id times a random 0 to 9
            // counter plus AUTH_SALT, with the counter sent alongside.
            String authKey = String.valueOf(Integer.parseInt(userId) * counter) + AppUtils.AUTH_SALT;

            OkHttpClient client = new OkHttpClient();

            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("email", emailField.getText().toString())
                    .addFormDataPart(getString(R.string.API_KEY_USER_ID), userId)
                    .addFormDataPart("auth_key", AppUtils.md5Hex(authKey))
                    .addFormDataPart("counter", String.valueOf(counter));

            MultipartBody formBody = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder
                    .url(baseUrl + resetPassRoute)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody);

            Request request = requestBuilder.build();
            try {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                AppUtils.showSnackbar(emailField, "Network Error!", false);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read on the network thread and only the string is passed to
                        // the main thread for showResetResult.
                        final String body = response.body().string();
                        handler.post(new Runnable() {
                            public void run() {
                                showResetResult(body);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                Log.e("hey", e.getMessage());
                ErrorLogger.log( e );
            }
        }
    }

    private void showResetResult(String body) {
        // Runs on the main thread; the dialog is closed before the reply is parsed so every branch
        // below leaves it dismissed.
        progressDialog.dismiss();
        JSONObject eventData;
        try {
            eventData = new JSONObject();
            eventData.put("email", emailField.getText().toString());
            VelsaVioApplication.analytics.track("ForgotPass", eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Status "1" confirms with a toast and closes the screen; any other status shows the
            // server's "result" text, and unparseable JSON shows a generic retry message.
            if (new JSONObject(body).getString("status").equals("1")) {
                Toast.makeText(this, "Reset link sent via email", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                AppUtils.showSnackbar(emailField, new JSONObject(body).getString("result"), false);
            }
        } catch (JSONException e) {
            AppUtils.showSnackbar(emailField, "Try again later", false);
            e.printStackTrace();
            ErrorLogger.log( e );
        }
    }
}
