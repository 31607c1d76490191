/*
 * Registers an account either by email and password or by finishing a social sign-in whose details
 * arrive as Intent extras, posting a multipart form to a register endpoint. onCreate copies the
 * extras into fields with empty-string defaults; an "email" extra locks the email field and hides
 * the password so only the handle is typed. signUpNext validates the fields, builds one of two
 * form shapes depending on whether both social id and type are set, and enqueues an OkHttp call
 * whose callbacks post handleSignUpResponse to the main thread. Status "1" saves the user in
 * "default" preferences and starts MainActivity as a new task. Leaving by back or up signs out of
 * Facebook and Google and clears those preferences.
 */
package app.velsavio;

import android.app.Dialog;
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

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

public class SignUpActivity extends AppCompatActivity {
    private EditText emailField;
    private EditText usernameField;
    private EditText passwordField;
    private Handler handler;
    /**
     * Both socialType and socialId are empty for plain email sign-up; that pair selects the form
     * shape in signUpNext.
     */
    private String socialType;
    private String socialId;
    /**
     * These profile values come from Intent extras and are replaced by "" when absent; only the
     * social branch sends them.
     */
    private String birthday;
    private String inviteCode;
    private String profileImageUrl;
    private String coverImageUrl;
    private String fullName;
    private String gender;
    /**
     * Never null after onCreate; a missing "friends" extra becomes an empty list, which joins to
     * "" in the form.
     */
    private ArrayList<String> friendIds;
    private Dialog progressDialog;
    /**
     * Null until onCreateOptionsMenu runs; both text watchers check it before changing the done
     * icon.
     */
    private Menu optionsMenu = null;

    /**
     * Signs out only when the shared AppUtils.googleApiClient exists and is connected; otherwise
     * nothing happens.
     */
    private void signOutGoogle() {
        if (AppUtils.googleApiClient != null) {
            if (AppUtils.googleApiClient.isConnected()) {
                com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(AppUtils.googleApiClient);
            }
        }
    }

    /**
     * Logs out of Facebook, signs out of Google the same way as signOutGoogle, clears every key in
     * "default" with a blocking commit, then finishes. If any step throws, the remaining steps are
     * skipped but the screen still finishes.
     */
    private void signOutAndExit() {
        try {
            com.facebook.login.LoginManager.getInstance().logOut();                   // Facebook login cleanup
            if (AppUtils.googleApiClient != null) {
                if (AppUtils.googleApiClient.isConnected()) {
                    com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(AppUtils.googleApiClient);
                }
            }
            SharedPreferences sharedPreferences = getSharedPreferences("default", MODE_PRIVATE);
            sharedPreferences.edit().clear().commit();
            finish();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Back takes the same sign-out-and-clear path as the Up button.
     */
    @Override
    public void onBackPressed() {
        signOutAndExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Sign up");
        AppUtils.setToolbarFont(toolbar);

        emailField = (EditText) findViewById(R.id.emailEditText);
        usernameField = (EditText) findViewById(R.id.usernameEditText);
        passwordField = (EditText) findViewById(R.id.passwordEditText);
        RelativeLayout parentRelative = (RelativeLayout) findViewById(R.id.parentRelative);
        ImageView passImView = (ImageView) findViewById(R.id.passImageView);
        handler = new Handler(Looper.getMainLooper());

        // A missing "sid" blanks socialType too, even if a "type" extra was given, so the screen
        // falls back to the email form.
        socialId = getIntent().getStringExtra("sid");
        socialType = getIntent().getStringExtra("type");
        if (socialId == null) {
            socialId = "";
            socialType = "";
        }
        // With an email extra, the email is fixed, the password is disabled and hidden, and the
        // container shrinks to 101dp, converted through AppUtils.dpToPx. The watcher added here
        // turns the icon green on a handle longer than three characters alone, since no password
        // is typed in this mode.
        if(getIntent().getStringExtra("email") != null){
            emailField.setText(getIntent().getStringExtra("email"));
            emailField.setEnabled(false);
            passwordField.setEnabled(false);
            ViewGroup.LayoutParams params = parentRelative.getLayoutParams();
            params.height = (int)AppUtils.dpToPx(101f,SignUpActivity.this);
            parentRelative.setLayoutParams(params);
            passImView.setVisibility(View.INVISIBLE);
            passwordField.setVisibility(View.INVISIBLE);
            usernameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    if (optionsMenu != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.doneicon));
                            }
                        });
                    }
                    if (usernameField.getText().toString().length() > 3 && optionsMenu != null) {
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
        // May stay null here; signUpNext replaces null with "" before building the form.
        inviteCode = getIntent().getStringExtra("invite_code");

        // Runs on every creation of this screen; the Google profile data already received through
        // the extras is read afterwards and kept.
        signOutGoogle();

        birthday = getIntent().getStringExtra("dob");
        if (birthday == null) birthday = "";

        fullName = getIntent().getStringExtra("name");
        if (fullName == null) fullName = "";

        gender = getIntent().getStringExtra("gender");
        if (gender == null) gender = "";

        friendIds = getIntent().getStringArrayListExtra("friends");
        if (friendIds == null) {
            friendIds = new ArrayList<>();
        }
        profileImageUrl = getIntent().getStringExtra("profileImg");
        if (profileImageUrl == null) profileImageUrl = "";

        coverImageUrl = getIntent().getStringExtra("coverImg");
        if (coverImageUrl == null) coverImageUrl = "";

        progressDialog = new Dialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable
                (Color.TRANSPARENT)) ;
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        progressDialog.setCanceledOnTouchOutside(false);


        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard Done action submits through signUpNext, passing null because
                    // the View argument is not used.
                    signUpNext(null);
                    return true;
                }
                return false;
            }
        });


        // Same icon logic as the handle watcher, but both the handle and the password must exceed
        // three characters.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (optionsMenu != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.doneicon));
                        }
                    });
                }
                if (usernameField.getText().toString().length() > 3 && s.toString().length() > 3 && optionsMenu != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.startasearchdoneicongreen));
                        }
                    });
                }
            }
        });

        // Tracked with no properties each time the screen is created.
        VelsaVioApplication.analytics.track("SignUpPageOpen", null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_up_email, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        // Asks the analytics client to flush its queued events before the activity is torn down.
        VelsaVioApplication.analytics.flush();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            signOutAndExit();
        }
        if (item.getItemId() == R.id.doneMenuItem) {
            signUpNext(null);
        }
        return super.onOptionsItemSelected(item);
    }

    public void signUpNext(View view){
        final String API_BASE_URL = getString(R.string.API_BASE_URL);
        String REGISTER = getString(R.string.API_ROUTE_REGISTER);
        final String URL = API_BASE_URL + REGISTER;
        if (AppUtils.isEditTextEmpty(emailField) || (AppUtils.isEditTextEmpty(passwordField) && socialId.equals("")) || AppUtils.isEditTextEmpty(usernameField)){
            AppUtils.showSnackbar(usernameField, "No field can be blank!", false);
        } else {
            if (emailField.getText().toString().contains("@")==false || emailField.getText().toString().contains(".")==false){
                AppUtils.showSnackbar(usernameField, "Invalid email!", false);
            }
            else {
                progressDialog.show();
                progressDialog.setContentView(R.layout.progress_dialog);

                String email = emailField.getText().toString();
                // The password is hashed even when the field is hidden or empty; only the email
                // branch puts it in the form.
                String password = AppUtils.md5Hex(passwordField.getText().toString());
                String handle = usernameField.getText().toString();


                if(inviteCode == null){
                    inviteCode = "";
                }

                SharedPreferences sharedPreferences = SignUpActivity.this.getSharedPreferences("gcm",MODE_PRIVATE);
                String gcm_regid = sharedPreferences.getString("gcm","");



                Random randomGenerator = new Random();
                int counter = randomGenerator.nextInt(10);

                // Same auth scheme as login: ID times counter (0 to 9) with AUTH_SALT appended,
                // hashed, with counter sent so both values go together; an unsaved ID uses "-1".
                sharedPreferences = getSharedPreferences("default", MODE_PRIVATE);
                final String userId = sharedPreferences.getString("ID","-1");
                String AUTH_KEY = Integer.parseInt(userId)* counter + AppUtils.AUTH_SALT;
                String hashed_auth_key = AppUtils.md5Hex(AUTH_KEY);

                // Unlike login, this client sets explicit 30-second connect, write and read
                // timeouts.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(30, TimeUnit.SECONDS);
                builder.writeTimeout(30, TimeUnit.SECONDS);
                builder.readTimeout(30, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();

                MultipartBody formBody;

                // The email form is used when either social value is empty; it carries the hashed
                // password and account_type "email".
                if (socialId.equals("") || socialType.equals("")) {
                    MultipartBody.Builder formBuilder = new MultipartBody.Builder();
                    formBuilder.setType(MultipartBody.FORM);
                    formBuilder.addFormDataPart(SignUpActivity.this.getString(R.string.API_KEY_USER_ID), userId);
                    formBuilder.addFormDataPart("auth_key", hashed_auth_key);
                    formBuilder.addFormDataPart("counter", String.valueOf(counter));
                    formBuilder.addFormDataPart("email", email);
                    formBuilder.addFormDataPart("password", password);
                    formBuilder.addFormDataPart("handle", handle);
                    formBuilder.addFormDataPart("account_type", "email");
                    formBuilder.addFormDataPart("gcm_regid", gcm_regid);
                    formBuilder.addFormDataPart("invite_code", inviteCode);


                    formBody = formBuilder.build();
                }
                else {

                    // The social form sends sid and the social type as account_type with no
                    // password, plus the profile data read from the extras.
                    MultipartBody.Builder formBuilder = new MultipartBody.Builder();
                    formBuilder.setType(MultipartBody.FORM);
                    formBuilder.addFormDataPart(SignUpActivity.this.getString(R.string.API_KEY_USER_ID), userId);
                    formBuilder.addFormDataPart("auth_key", hashed_auth_key);
                    formBuilder.addFormDataPart("counter", String.valueOf(counter));
                    formBuilder.addFormDataPart("email", email);
                    formBuilder.addFormDataPart("handle", handle);
                    formBuilder.addFormDataPart("sid", socialId);
                    formBuilder.addFormDataPart("gcm_regid", gcm_regid);
                    formBuilder.addFormDataPart("account_type", socialType);


                    formBuilder.addFormDataPart("birthday", birthday);
                    String name = fullName;
                    // Splits at the first space only: "Ana Maria Lopez" becomes first "Ana" and
                    // last "Maria Lopez".
                    int spaceIndex = name.indexOf(" ");
                    // a name without a space is sent whole as the first name
                    formBuilder.addFormDataPart("first_name", spaceIndex >= 0 ? name.substring(0, spaceIndex) : name);
                    formBuilder.addFormDataPart("last_name", spaceIndex >= 0 ? name.substring(spaceIndex + 1) : "");
                    String genderValue;
                    // Only the exact, case-sensitive values "male" and "female" are passed on;
                    // anything else, such as "Male", is sent as "".
                    if(gender.equals("male")){
                        genderValue = "male";
                    }else{
                        genderValue=gender.equals("female")?"female":"";
                    }
                    formBuilder.addFormDataPart("gender",genderValue);
                    formBuilder.addFormDataPart("picture", profileImageUrl);
                    formBuilder.addFormDataPart("cover", coverImageUrl);

                    formBuilder.addFormDataPart("invite_code", inviteCode);
                    formBuilder.addFormDataPart("friends_fbid", TextUtils.join(",", friendIds));        // adding the friendIds separated by commas

                    formBody = formBuilder.build();
                }
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(URL);
                // The empty body set here is replaced by the form in the next call.
                requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
                requestBuilder.post(formBody);

                Request request = requestBuilder.build();

                try {
                    httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            SignUpActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SignUpActivity.this.handleSignUpResponse("");
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException,
                                ProtocolException, StreamResetException, IOException {
                            // The blocking body read stays on the callback thread; only the
                            // resulting string is posted to the main thread.
                            final String httpResponse = response.body().string();

                            SignUpActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SignUpActivity.this.handleSignUpResponse(httpResponse);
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
    }

    /**
     * Success here is a top-level "status" of "1", unlike login's "200". The event option is the
     * social type when set, otherwise "email".
     */
    private void handleSignUpResponse(String httpResponse) {
        progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(httpResponse);
            if (jsonObject.getString("status").equals("1")) {
                try{
                    JSONObject properties = new JSONObject();
                    if(!socialType.equals("")){
                        properties.put("option", socialType);
                    }else{
                        properties.put("option","email");
                    }
                    VelsaVioApplication.analytics.track("SignUp",properties);
                }catch(JSONException e){
                    e.printStackTrace();
                }
                SharedPreferences sharedPreferences = getSharedPreferences("default", MODE_PRIVATE);
                JSONObject result = jsonObject.getJSONObject("result");
                // HANDLE is taken from the typed handle rather than the response, while ID and
                // EMAIL come from the result object.
                sharedPreferences.edit().putString("HANDLE", usernameField.getText().toString()).commit();
                sharedPreferences.edit().putString("ID", result.getString("ID")).commit();
                sharedPreferences.edit().putString("EMAIL", result.getString("EMAIL")).apply();
                // FROM is stored as "", whereas login stores "email".
                sharedPreferences.edit().putString("FROM", "").apply();
                // Forwards the incoming extras and clears the task, as login does, so back from
                // MainActivity cannot return to sign-up.
                Intent startMain = new Intent(SignUpActivity.this, MainActivity.class).putExtras(getIntent());
                startMain.putExtra("signin","email").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(startMain);
                finish();
            }
            else {
                // On failure the server's "result" value is shown as the snackbar text; a missing
                // key or unparsable body falls to "Network Error".
                AppUtils.showSnackbar(usernameField, jsonObject.getString("result"), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showSnackbar(usernameField, "Network Error", false);
            ErrorLogger.log(e);
        }
    }



}
