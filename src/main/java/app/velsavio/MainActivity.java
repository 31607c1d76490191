/*
 * Home screen that, on creation, registers the user with analytics and checks a remotely
 * configured minimum version. It then sends users who have not built a feed to the feed-builder
 * screen. Otherwise it clears cached tables, forwards any deep-link extra to a matching activity,
 * and shows a two-page pager of the feed builder and home fragments. Deep-link extras are checked
 * in a fixed order and only the first non-blank one is acted on, both in onCreate and in
 * onNewIntent. onResume repeats the version check and clears a subset of the tables. The pager
 * plays a swipe-hint animation one second after creation, and changes page when the feed builder
 * reports a rebuilt feed.
 */
package app.velsavio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.velsavio.database.DatabaseManager;
import errors.reporting.core.ErrorLogger;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements FeedBuilderFragment.FeedUpdateListener {

    /**
     * Assigned in onCreate only after the feed-builder redirect; read by onBackPressed,
     * onFeedRebuilt and the hint animation.
     */
    private CustomViewPager viewPager;
    /**
     * Set to 1 for the first pass of the hint animation and -1 for its repeat; each animated value
     * is multiplied by it, so the pager is dragged one way and then back.
     */
    private int scrollDirection;
    /**
     * True for two seconds after a first back press; a second press inside that window closes the
     * activity.
     */
    private boolean backPressedOnce = false;
    /**
     * Created in onCreate, which runs on the main thread, so posted work runs on the UI thread.
     */
    private Handler uiHandler;
    /**
     * One animator reused for every hint; startScrollAnimation reconfigures it only while it is
     * not running.
     */
    private ValueAnimator scrollAnimator = new ValueAnimator();

    /**
     * Static so it can be set before this activity exists; onCreate consumes it once, opening
     * StartQuestActivity with the path and then setting it back to null.
     */
    public static String pendingImagePath;

    /**
     * Fetches remote config with a 20-second cache expiry and activates it on success. It then
     * compares min_version as a float against 2.8. If the remote value is larger, for example
     * "2.9", it shows a dialog that cannot be cancelled, and its only button opens the store
     * listing and closes this activity.
     */
    private void checkMinVersion () {
        final com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        // Registering with the activity scopes the listener to this activity's lifecycle.
        remoteConfig.fetch(20L).addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Void>()  {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();

                    try {
                        // A missing or non-numeric min_version makes parseFloat throw; the empty
                        // catch below then skips the dialog.
                        String ver = remoteConfig.getString("min_version");
                        if (Float.parseFloat(ver) > Float.parseFloat("2.8")) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                            builder.setMessage("This version is not supported anymore. Please Update the VelsaVio.");
                            builder.setTitle("Update");
                            builder.setCancelable(false);

                            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The market: URI needs a store app; without one
                                    // ActivityNotFoundException is thrown and the web listing is
                                    // opened instead.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.velsavio")));
                                        finish();
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=app.velsavio")));
                                        finish();
                                    }
                                }
                            });

                            builder.show();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

    /**
     * Returns false only when the feed flag in the default prefs is true; a missing key and a
     * false value both start FeedBuilderActivity, finish this activity and return true, so the
     * caller must stop its setup.
     */
    private boolean redirectToFeedBuilderIfNeeded(){
        SharedPreferences prefs = getSharedPreferences("default", MODE_PRIVATE);
        if (prefs.contains("feed") && prefs.getBoolean("feed", false)) {
            return false;
        }
        startActivity(new Intent(this, FeedBuilderActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();

        return true;
    }

    /**
     * Signs out only when the shared Google API client exists and is connected; otherwise nothing
     * happens.
     */
    private void signOutGoogleClient() {
        if (AppUtils.googleApiClient != null && AppUtils.googleApiClient.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(AppUtils.googleApiClient);
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            VelsaVioApplication.analytics.track("AppClosed", null);

            finish();
        } else {
            AppUtils.showSnackbar(viewPager, "Press back again to exit.", false);

            backPressedOnce = true;
            // A Handler created here uses the main looper; it clears the flag 2000 ms after the
            // first press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Analytics and the version check run before the redirect, so they happen even when the
        // activity immediately hands off to the feed builder.
        initAnalytics();

        checkMinVersion();

        if (redirectToFeedBuilderIfNeeded()) {
            return;
        }

        signOutGoogleClient();

        uiHandler = new Handler(Looper.myLooper());

        // Deletes every row of six cached tables, since a null where clause matches all rows; open
        // and close are paired around the deletes.
        SQLiteDatabase database = DatabaseManager.getInstance().open();
        database.delete("BOARDS", null, null);
        database.delete("COMMON", null, null);
        database.delete("SIMILAR", null, null);
        database.delete("SEARCHED", null, null);
        database.delete("SUPER_COLLECTION", null, null);
        database.delete("TRENDING", null, null);
        DatabaseManager.getInstance().close();

        if (pendingImagePath != null) {
            startActivity(new Intent(MainActivity.this, StartQuestActivity.class).putExtra("imagePath", pendingImagePath));
            pendingImagePath = null;
        }

        // Only the first usable extra is acted on, in the order quest_id, searched, super_col,
        // explore, url. Blank or whitespace-only strings count as absent, and explore uses -1 as
        // its absent value. The searched value is passed on under the key slug.
        if (getIntent() != null && getIntent().getStringExtra("quest_id") != null && !getIntent().getStringExtra("quest_id").trim().equals("")) {

            startActivity(new Intent(MainActivity.this, SingleQuestDetailActivity.class).putExtra("quest_id", getIntent().getStringExtra("quest_id")));

        }
        else if (getIntent() != null && getIntent().getStringExtra("searched") != null && !getIntent().getStringExtra("searched").trim().equals("")) {

            startActivity(new Intent(MainActivity.this, SearchedActivity.class).putExtra("slug", getIntent().getStringExtra("searched")));

        }
        else if (getIntent() != null && getIntent().getStringExtra("super_col") != null && !getIntent().getStringExtra("super_col").trim().equals("")) {

            startActivity(new Intent(MainActivity.this, SuperCollectionActivity.class).putExtra("super_col", getIntent().getStringExtra("super_col")));

        }
        else if (getIntent() != null && getIntent().getIntExtra("explore", -1) != -1) {

            startActivity(new Intent(MainActivity.this, SearchInitialActivity.class).putExtra("explore", getIntent().getIntExtra("explore", -1)));

        }
        else if (getIntent() != null && getIntent().getStringExtra("url") != null && !getIntent().getStringExtra("url").trim().equals("")) {

            startActivity(new Intent(MainActivity.this, WebViewActivity.class).putExtra("url", getIntent().getStringExtra("url")));

        }

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);

        HomePagerAdapter pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Starts on page 1, the HomeFragment; page 0 holds the feed builder.
        viewPager.setCurrentItem(1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // After 1000 ms, drags the pager by a value animating from 10 down to 0 over 400 ms,
        // played twice.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScrollAnimation(viewPager, 10, 400);
            }
        }, 1000);
    }

    /**
     * Reads ID, HANDLE, EMAIL and team from the default prefs, with "0" for a missing key, and
     * registers them with the error logger and analytics before tracking AppStart.
     */
    private void initAnalytics() {
        ErrorLogger.setUserId(getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0"));
        VelsaVioApplication.analytics.identify(getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0"));

        VelsaVioApplication.analytics.getPeople().identify(getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0"));

        VelsaVioApplication.analytics.getPeople().set("user_id", getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0"));
        VelsaVioApplication.analytics.getPeople().set("$name", getSharedPreferences("default", MODE_PRIVATE).getString("HANDLE", "0"));
        VelsaVioApplication.analytics.getPeople().set("$email", getSharedPreferences("default", MODE_PRIVATE).getString("EMAIL", "0"));
        VelsaVioApplication.analytics.getPeople().set("team", getSharedPreferences("default", MODE_PRIVATE).getString("team", "0"));
        VelsaVioApplication.analytics.getPeople().set("cheap phone", VelsaVioApplication.cheapPhone);

        VelsaVioApplication.analytics.track("AppStart", null);
    }

    @Override
    protected void onDestroy() {
        // Flushes queued analytics events before the activity is torn down.
        VelsaVioApplication.analytics.flush();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Same routing as onCreate for an intent delivered to a running instance; only the passed
        // intent is read, since getIntent() still returns the one that started the activity.
        super.onNewIntent(intent);

        if (intent != null && intent.getStringExtra("quest_id") != null && !intent.getStringExtra("quest_id").trim().equals("")) {

            startActivity(new Intent(MainActivity.this, SingleQuestDetailActivity.class).putExtra("quest_id", intent.getStringExtra("quest_id")));

        }
        else if (intent != null && intent.getStringExtra("searched") != null && !intent.getStringExtra("searched").trim().equals("")) {

            startActivity(new Intent(MainActivity.this, SearchedActivity.class).putExtra("slug", intent.getStringExtra("searched")));

        }
        else if (intent != null && intent.getStringExtra("super_col") != null && !intent.getStringExtra("super_col").trim().equals("")) {

            startActivity(new Intent(MainActivity.this, SuperCollectionActivity.class).putExtra("super_col", intent.getStringExtra("super_col")));

        }
        else if (intent != null && intent.getIntExtra("explore", -1) != -1) {

            startActivity(new Intent(MainActivity.this, SearchInitialActivity.class).putExtra("explore", intent.getIntExtra("explore", -1)));

        }
        else if (intent != null && intent.getStringExtra("url") != null && !intent.getStringExtra("url").trim().equals("")) {

            startActivity(new Intent(MainActivity.this, WebViewActivity.class).putExtra("url", intent.getStringExtra("url")));

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so a fresh start runs the version check twice.
        checkMinVersion();

        // Clears four of the six tables cleared in onCreate; COMMON and SIMILAR are kept across
        // resumes.
        SQLiteDatabase database = DatabaseManager.getInstance().open();
        database.delete("BOARDS", null, null);
        database.delete("SEARCHED", null, null);
        database.delete("SUPER_COLLECTION", null, null);
        database.delete("TRENDING", null, null);
        DatabaseManager.getInstance().close();
    }

    // Briefly fake-drags the pager back and forth to hint that it can be swiped.
    private void startScrollAnimation(final ViewPager pager, int dp, int duration) {
        // The animator goes from dp to 0, and with repeat count 1 and RESTART it plays twice. Each
        // frame's value is used directly as a pixel offset for fakeDragBy, positive in the first
        // pass and negative in the repeat, so the pager shifts and then returns. Exceptions are
        // swallowed so the hint cannot disturb the screen.
        try{
            if (!scrollAnimator.isRunning()) {

                // Removes listeners left from an earlier run so callbacks do not pile up on the
                // reused animator.
                scrollAnimator.removeAllUpdateListeners();
                scrollAnimator.removeAllListeners();

                scrollAnimator.setIntValues(dp, 0);
                scrollAnimator.setDuration(duration);
                scrollAnimator.setRepeatCount(1);
                scrollAnimator.setRepeatMode(ValueAnimator.RESTART);

                scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        try {
                            Integer value = (Integer) animation.getAnimatedValue();

                            Integer offset = scrollDirection * value;
                            // fakeDragBy throws unless a fake drag is in progress, so the drag is
                            // begun on the first frame.
                            if (!pager.isFakeDragging()) {
                                pager.beginFakeDrag();
                            }
                            pager.fakeDragBy(offset);

                        } catch (Exception e) {

                        }
                    }
                });

                scrollAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Each run starts forward; onAnimationRepeat flips the direction for the
                        // second pass.
                        scrollDirection = 1;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // Ends the drag so the pager settles on a page; it throws if no fake
                            // drag was begun, hence the catch.
                            pager.endFakeDrag();
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        scrollDirection = -1;
                    }
                });

                scrollAnimator.start();
            }
        }
        catch (Exception e) {

        }
    }

    @Override
    public void onFeedRebuilt() {
        // Posting to uiHandler runs the toast and page change on the main thread whatever thread
        // calls this.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                Toast toast = Toast.makeText(context, "Feed refreshed", Toast.LENGTH_LONG);
                View view = toast.getView();
                if (view != null) { // a text toast has no view of its own when the app targets API 30 and later
                view.setBackgroundResource(R.drawable.toast_pink);

                TextView textView = (TextView)view.findViewById(android.R.id.message);
                // The 3 dp unit gives 12 dp of horizontal and 6 dp of vertical padding around the
                // message.
                int pad = (int) AppUtils.dpToPx(3, MainActivity.this);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setPaddingRelative(4 * pad, 2 * pad, 4 * pad, 2 * pad);

                textView.setTextColor(getResources().getColor(android.R.color.white));
                }
                toast.show();

                viewPager.setCurrentItem(2, true);
            }
        });
    }

    /**
     * Page 0 is FeedBuilderFragment and page 1 is HomeFragment; getItem throws for any other
     * position. FragmentPagerAdapter calls getItem only when no fragment exists yet for that
     * position.
     */
    public class HomePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public HomePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new FeedBuilderFragment();


                case 1:
                    return new HomeFragment();


                default:
                    throw new IllegalArgumentException("Invalid home frag pos");
            }
        }
    }
}
