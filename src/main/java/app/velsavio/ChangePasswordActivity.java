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

import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends android.support.v7.app.d_2 {

    private Menu optionsMenu = null;
    private EditText passwordField;
    private EditText confirmPasswordField;
    Handler handler;
    private Dialog progressDialog;
    private boolean requestInFlight = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
       AppUtils.setToolbarFont(toolbar);
        a(toolbar);
        l().d(true);
        setTitle("Change Password");
        AppUtils.setToolbarFont(toolbar);

        passwordField = (EditText) findViewById(R.id.pass1EditText);
        confirmPasswordField = (EditText) findViewById(R.id.pass2EditText);
        handler = new Handler(Looper.myLooper());

        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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

        VelsaVioApplication.analytics.logEvent("ChangePasswordPageOpen", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_pass, menu);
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

        progressDialog = new Dialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.setCanceledOnTouchOutside(false);

        requestInFlight = true;

        //make okhttp call and pass the data
        String base_url = getString(R.string.API_BASE_URL);
        String route = getString(R.string.API_ROUTE_CHANGE_PASSWORD);

        c.v client = new c.v();

        //generate app credentials
        int counter = new Random().nextInt(10);
        String app_log_salt = "YOUR_AUTH_SALT";
        String userId = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0");
        String unhashed = String.valueOf(Integer.parseInt(userId) * counter) + app_log_salt;
        String auth_key = AppUtils.md5Hex(unhashed);

        c.u.a_2 paramsBuilder = new c.u.a_2();
        paramsBuilder.a(c.u.f_3);
        paramsBuilder.a(getString(R.string.API_KEY_USER_ID),  userId);
        paramsBuilder.a("auth_key",  auth_key);
        paramsBuilder.a("counter",  String.valueOf(counter));
        paramsBuilder.a("password",  passwordField.getText().toString().trim());
        c.u params = paramsBuilder.a();
        c.y.a_2 builder = new c.y.a_2();
        builder.b(base_url + route);
        builder.a("POST", c.z.a(null, new byte[0]));
        builder.a(params);
        c.y request = builder.a();

        try {
            client.a(request).a(new c.f() {

                @Override
                public void a(c.e call, IOException e) {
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
                public void a(c.e call, final c.a0 response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {

                    try {
                        final JSONObject result = new JSONObject(response.j().n());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!result.getString("status").equals("1")) {
                                        android.support.v7.app.c_2.a_2 builder = new android.support.v7.app.c_2.a_2(ChangePasswordActivity.this);
                                        builder.a(result.getString("result"));
                                        builder.c();
                                    } else {
                                        Toast.makeText(ChangePasswordActivity.this,"Updated!",Toast.LENGTH_LONG).show();
                                        finish();
                                    }

                                    progressDialog.dismiss();
                                    requestInFlight = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    b.a.a.a_2.a(e);
                                }

                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            b.a.a.a_2.a(e);
        }

    }
}
