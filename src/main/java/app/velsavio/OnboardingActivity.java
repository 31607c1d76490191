package app.velsavio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

public class OnboardingActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final int GOOGLE_SIGN_IN = 9001;

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // an image shared while signed out: MainActivity starts the quest after sign-in
        MainActivity.pendingImagePath = getIntent().getStringExtra("imagePath");

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        AppUtils.googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).build();

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                socialSignUp("facebook", loginResult.getAccessToken().getUserId(), null, null);
            }

            @Override
            public void onCancel() {
                Toast.makeText(OnboardingActivity.this, "No Facebook account to sign in with", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(OnboardingActivity.this, "No Facebook account to sign in with", Toast.LENGTH_SHORT).show();
            }
        });
        VelsaVioApplication.analytics.track("OnboardingPageOpen", null);
    }

    public void signInEmail(View view) {
        getSharedPreferences("first", MODE_PRIVATE).edit().putString("team", "email").putBoolean("signup", true).apply();
        startActivity(new Intent(this, SignInEmailActivity.class).putExtras(getIntent()));
    }

    public void signUp(View view) {
        startActivity(new Intent(this, SignUpActivity.class).putExtras(getIntent()).putExtra("invite_code", getIntent().getStringExtra("invite")));
    }

    public void signInGoogle(View view) {
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(AppUtils.googleApiClient), GOOGLE_SIGN_IN);
    }

    public void signInFacebook(View view) {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void socialSignUp(String type, String socialId, String email, String name) {
        startActivity(new Intent(this, SignUpActivity.class).putExtras(getIntent())
                .putExtra("invite_code", getIntent().getStringExtra("invite"))
                .putExtra("type", type).putExtra("sid", socialId).putExtra("email", email).putExtra("name", name));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GOOGLE_SIGN_IN) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            socialSignUp("google", account.getId(), account.getEmail(), account.getDisplayName());
        } else {
            Toast.makeText(this, "No Google account to sign in with", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
