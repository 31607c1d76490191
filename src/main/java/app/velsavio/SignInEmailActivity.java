/*
 * Runs an email and password login screen that posts the credentials as a multipart form to a
 * login endpoint built from string resources, and on success saves the returned user fields in the
 * "default" preferences before opening MainActivity as a fresh task. attemptLogin is reached from
 * the keyboard Done action on the password field or from the toolbar's done item. It shows a
 * progress dialog and enqueues an OkHttp call whose callbacks run off the main thread and hand the
 * body back through the shared main-looper handler to handleLoginResponse. That method dismisses
 * the dialog first, then branches on the JSON status fields.
 */
package app.velsavio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Random;

import errors.reporting.core.ErrorLogger;
import okhttp3.MultipartBody;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SignInEmailActivity extends AppCompatActivity {

    /**
     * Back simply finishes this screen; unlike sign-up, no provider sign-out or preference
     * clearing happens here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private EditText usernameField;
    private EditText passwordField;
    /**
     * Bound to the main looper in onCreate, so Runnables posted from OkHttp's worker thread or
     * from the text watcher touch views on the UI thread.
     */
    private Handler handler;
    /**
     * Built once in onCreate and reused for every attempt; it is shown in attemptLogin and
     * dismissed at the start of handleLoginResponse.
     */
    private Dialog progressDialog;
    /**
     * Stays null until onCreateOptionsMenu runs, so the password watcher checks it before changing
     * the done icon.
     */
    private Menu optionsMenu = null;

    /**
     * Takes a View, matching a layout onClick handler; opens ForgotPassActivity on top of this
     * screen.
     */
    public void forgotPassword(View view){
        Intent intent = new Intent(this, ForgotPassActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_email);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Log in");
        AppUtils.setToolbarFont(toolbar);


        usernameField = (EditText) findViewById(R.id.usernameEditText);
        passwordField = (EditText) findViewById(R.id.passwordEditText);
        handler = new Handler(Looper.getMainLooper());

        progressDialog = new Dialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable
                (Color.TRANSPARENT)) ;
        // Centres the dialog and, with the next line, keeps taps outside it from dismissing it
        // while a request is pending.
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        progressDialog.setCanceledOnTouchOutside(false);

        TextView signUpTextView = (TextView) findViewById(R.id.signUpTextView);

        // The sign-up link and the EmailClicked event depend on the "first" preferences only when
        // a "team" key exists; without it nothing is tracked and the link keeps its layout
        // visibility. A true "signup" flag tracks option "signup" and shows the link, otherwise
        // option "login" is tracked and the link is made INVISIBLE, so it still takes its space.
        SharedPreferences sp = getSharedPreferences("first",MODE_PRIVATE);
        if(sp.contains("team")){
            if(sp.getBoolean("signup",false)){
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("option","signup");
                    VelsaVioApplication.analytics.track("EmailClicked",jsonObject);
                }catch(JSONException e){
                    e.printStackTrace();
                    ErrorLogger.log(e);
                }
                signUpTextView.setVisibility(View.VISIBLE);
            }else{
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("option","login");
                    VelsaVioApplication.analytics.track("EmailClicked",jsonObject);
                }catch(JSONException e){
                    e.printStackTrace();
                    ErrorLogger.log(e);
                }
                signUpTextView.setVisibility(View.INVISIBLE);
            }
        }


        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard Done action submits and is consumed with true; other actions
                // return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });


        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit first resets item 0 to the plain done icon, then switches it to the
                // green one only when both fields exceed three characters: "abcd" with "pass"
                // turns green, "abc" with "pass" stays plain. Both updates are posted in order on
                // the same handler, so the green icon is the one left when both run.
                if (optionsMenu != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.doneicon));
                        }
                    });
                }
                if (usernameField.getText().length() > 3 && s.toString().length() > 3 && optionsMenu != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.startasearchdoneicongreen));
                        }
                    });
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_in_email, menu);
        // Kept so the watcher can change item 0, which it takes to be the done item of
        // menu_sign_in_email.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen and the done item starts a login; both cases still fall through
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.doneMenuItem) {
            attemptLogin();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens SignUpActivity with no extras, so it runs in its plain email mode.
     */
    public void signUp(View view){
        Intent intent =  new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    public void attemptLogin(){
        // Either field empty, as judged by AppUtils.isEditTextEmpty, gives a snackbar and sends no
        // request.
        if (AppUtils.isEditTextEmpty(usernameField) || AppUtils.isEditTextEmpty(passwordField)){
            AppUtils.showSnackbar(usernameField, "Missing fields!", false);
        } else {
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dialog);
            String API_BASE_URL = getString(R.string.API_BASE_URL);
            String LOGIN = getString(R.string.API_ROUTE_LOGIN);
            final String URL = API_BASE_URL + LOGIN;

            // Only the AppUtils.md5Hex hash of the typed password is put in the form.
            String password = AppUtils.md5Hex(passwordField.getText().toString());

            Random randomGenerator = new Random();
            // counter is 0 to 9 and is sent alongside the key. Because * binds tighter than +, the
            // product is computed as an int before the salt is appended: stored ID "42" with
            // counter 3 gives "126" followed by AUTH_SALT, then hashed. With no stored ID the
            // default "-1" is used, so counter 3 gives "-3" plus the salt.
            int counter = randomGenerator.nextInt(10);

            SharedPreferences sharedPreferences = getSharedPreferences("default", MODE_PRIVATE);
            String userId = sharedPreferences.getString("ID","-1");
            String AUTH_KEY = Integer.parseInt(userId)* counter + AppUtils.AUTH_SALT;
            String hashed_auth_key = AppUtils.md5Hex(AUTH_KEY);

            // A new client per attempt, using OkHttp's default timeouts.
            OkHttpClient httpClient = new OkHttpClient();

            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(SignInEmailActivity.this.getString(R.string.API_KEY_USER_ID), userId);
            formBuilder.addFormDataPart("auth_key", hashed_auth_key);
            formBuilder.addFormDataPart("counter", String.valueOf(counter));
            formBuilder.addFormDataPart("email", usernameField.getText().toString());
            formBuilder.addFormDataPart("password", password);
            formBuilder.addFormDataPart("account_type", "email");

            // Registration id from the "gcm" preferences; an empty string is sent when none is
            // stored.
            String gcm_regid = SignInEmailActivity.this.getSharedPreferences("gcm",MODE_PRIVATE).getString("gcm","");
            formBuilder.addFormDataPart("gcm_regid", gcm_regid);

            MultipartBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(URL);
            // The empty POST body set here is replaced by the multipart form in the next call, so
            // the built request carries the form.
            requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
            requestBuilder.post(formBody);

            Request request = requestBuilder.build();

            try {
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        SignInEmailActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SignInEmailActivity.this.handleLoginResponse("");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException,
                            ProtocolException, StreamResetException, IOException {
                        // string() reads the whole body and blocks, so it runs here on the
                        // callback thread and only the finished string is posted to the main
                        // thread.
                        final String httpResponse = response.body().string();

                        SignInEmailActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SignInEmailActivity.this.handleLoginResponse(httpResponse);
                            }
                        });
                    }
                });
            }catch (Exception e){
                Log.e("hey", e.getMessage());
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Success needs top-level "status" equal to "200" and result.status equal to "1"; a "200" with
     * any other result status means wrong credentials, and any other top-level status means a
     * network error. A missing key or unparsable body throws JSONException and also shows "Network
     * Error".
     */
    private void handleLoginResponse(String httpResponse) {
        progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(httpResponse);
            if (jsonObject.getString("status").equals("200")){
                if (jsonObject.getJSONObject("result").getString("status").equals("1")){
                    // A "feed_exists" value of "1" sets the "feed" flag in the "default"
                    // preferences; any other value leaves it unchanged.
                    if (jsonObject.getString("feed_exists").equals("1"))
                        getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean("feed",true).apply();

                    try{
                        JSONObject properties = new JSONObject();
                        properties.put("option","email");
                        VelsaVioApplication.analytics.track("SignIn",properties);
                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                    SharedPreferences sharedPreferences = getSharedPreferences("default", MODE_PRIVATE);
                    JSONObject result = jsonObject.getJSONObject("result");
                    String HANDLE = result.getString("HANDLE");
                    // HANDLE and ID are written with commit, which blocks until written; EMAIL and
                    // FROM use apply, which writes in the background.
                    sharedPreferences.edit().putString("HANDLE", HANDLE).commit();
                    sharedPreferences.edit().putString("ID", result.getString("ID")).commit();
                    sharedPreferences.edit().putString("EMAIL", result.getString("EMAIL")).apply();
                    sharedPreferences.edit().putString("FROM","email").apply();
                    // Forwards this screen's extras plus "signin" set to "email"; NEW_TASK with
                    // CLEAR_TASK empties the back stack so back from MainActivity cannot return
                    // here.
                    Intent startMain = new Intent(SignInEmailActivity.this, MainActivity.class).putExtras(getIntent());
                    startMain.putExtra("signin","email").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(startMain);
                    finish();
                }
                else {
                    AppUtils.showSnackbar(usernameField, "Wrong username/password", false);
                }
            }
            else{
                AppUtils.showSnackbar(usernameField, "Network Error", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showSnackbar(usernameField, "Network Error", false);
            ErrorLogger.log(e);
        }
    }



}
