/*
 * Shows a pulsing logo for 2.4 seconds while reading any deep link that opened the app, then
 * starts MainActivity when a user ID is stored or OnboardingActivity otherwise, passing the parsed
 * link values as extras. handleDeepLink fills the quest, explore-tab, collection, search and url
 * fields, and for every case except quest and explore links it also asks the App Invite API for an
 * invitation whose deep link may carry an invite code. That lookup is asynchronous, so the invite
 * code reaches onboarding only if its result arrives before the delayed start fires.
 */
package app.velsavio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class SplashScreen extends android.support.v7.app.AppCompatActivity implements com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    Handler handler;
    String inviteCode = "";
    String questId = "";
    private String superCollection = "";
    private String searchedTerm = "";
    private String url = "";
    /**
     * -1 means no tab was chosen; handleDeepLink sets 0 to 3 from the path.
     */
    private int exploreTab = -1;

    /**
     * Paths are tested in the order quest/show, explore, blog, contests, each as a substring
     * anywhere in the encoded path, so the first match wins.
     */
    private void handleDeepLink() {

        Intent intent = getIntent();

        if (intent != null && intent.getData() != null) {

            if (intent.getData().getEncodedPath().contains("quest/show")) {

                // The quest id is the last path segment; returning here skips the invitation
                // lookup.
                questId = intent.getData().getLastPathSegment();
                return;

            } else if (intent.getData().getEncodedPath().contains("explore")) {

                if (intent.getData().getEncodedPath().contains("explore/")) {

                    if (intent.getData().getEncodedPath().contains("explore/quests")) {

                        exploreTab = 1;
                    } else {
                        String path = intent.getData().getEncodedPath();

                        // One slash after the first means a collection, e.g. /explore/shoes has
                        // both checks at index 8 and gives "shoes"; /explore/shoes/boots finds 8
                        // and 14, so its last segment "boots" becomes the search term.
                        if (path.indexOf("/", 1) == path.lastIndexOf("/")) {

                            superCollection = path.substring(path.lastIndexOf("/") + 1);
                        } else {

                            searchedTerm = intent.getData().getLastPathSegment();
                        }
                    }

                } else {

                    // An explore path with no slash after explore selects tab 0.
                    exploreTab = 0;
                }
                // Explore links also return early, so no invitation is looked up for them.
                return;

            } else if (intent.getData().getEncodedPath().contains("blog")) {

                // A link ending in blog selects tab 2; any deeper blog link is passed on whole as
                // url.
                if (intent.getData().getLastPathSegment().equals("blog")) {

                    exploreTab = 2;

                } else {

                    url = intent.getData().toString();
                }
            } else if (intent.getData().getEncodedPath().contains("contests")) {

                // A contests path containing "all" selects tab 3; other contests links are passed
                // on whole as url.
                if (intent.getData().getEncodedPath().contains("all")) {

                    exploreTab = 3;

                } else {

                    url = intent.getData().toString();
                }
            }
        }

        com.google.android.gms.common.api.GoogleApiClient.Builder googleApiBuilder = new com.google.android.gms.common.api.GoogleApiClient.Builder(this);

        googleApiBuilder.addApi(com.google.android.gms.appinvite.AppInvite.API);

        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // connection failures to onConnectionFailed.
        googleApiBuilder.enableAutoManage(this, this);

        com.google.android.gms.common.api.GoogleApiClient googleApiClient = googleApiBuilder.build();

        // Passing false keeps the API from launching the deep link itself; only the result
        // callback below reads it.
        com.google.android.gms.appinvite.AppInvite.AppInviteApi.getInvitation(googleApiClient, this, false).setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.appinvite.AppInviteInvitationResult>() {
            @Override
            public void onResult(com.google.android.gms.appinvite.AppInviteInvitationResult appInviteResult) {
                if (appInviteResult.getStatus().isSuccess()) {

                    Intent intent = appInviteResult.getInvitationIntent();
                    String deeplink = com.google.android.gms.appinvite.AppInviteReferral.getDeepLink(intent);

                    Log.d("hey", "deep link " + deeplink);

                    if (deeplink.contains("shop.example/invite-code/")) {

                        // Adding 12 skips the 11 characters of "invite-code" plus the slash, so a
                        // link ending in "invite-code/ABC" yields "ABC".
                        inviteCode = deeplink.substring(deeplink.indexOf("invite-code") + 12);

                        Log.d("hey", "invite " + inviteCode);
                    }

                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Hides the status bar while the splash is shown.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        handler = new Handler();

        final ImageView logoView = (ImageView) findViewById(R.id.videoView);

        logoView.setImageResource(R.drawable.splash_logo);

        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.4f);

        fadeOut.setDuration(600);

        final AlphaAnimation fadeIn = new AlphaAnimation(0.4f, 1f);

        fadeIn.setDuration(600);

        // The two fades start each other when they end, so the logo pulses between full and 40%
        // opacity every 600 ms until the activity finishes.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                logoView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation endedAnimation) {

                logoView.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        logoView.startAnimation(fadeOut);

        // Runs before the delayed start is posted, so the link fields are set by the time it
        // fires; only inviteCode depends on a later callback.
        handleDeepLink();

        final SharedPreferences sharedPreferences = getSharedPreferences("default", MODE_PRIVATE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // A stored ID sends the user to MainActivity; otherwise onboarding starts and,
                // unlike MainActivity, also receives the invite code.
                if (sharedPreferences.contains("ID")) {

                    startActivity(new Intent(SplashScreen.this, MainActivity.class).putExtra("quest_id", questId).putExtra("searched",searchedTerm).putExtra("super_col",superCollection).putExtra("url",url).putExtra("explore", exploreTab));

                } else {

                    startActivity(new Intent(SplashScreen.this, OnboardingActivity.class).putExtra("invite", inviteCode).putExtra("quest_id", questId).putExtra("searched",searchedTerm).putExtra("super_col",superCollection).putExtra("url",url).putExtra("explore", exploreTab));
                }

                // Finishing removes the splash so Back does not return to it.
                finish();
            }
        }, 2400);
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }
}
