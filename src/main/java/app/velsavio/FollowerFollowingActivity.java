/*
 * Shows a paged list of the accounts following, or followed by, one profile, taking the profile
 * id, handle and list kind from the launching intent. onResume either overlays an offline retry
 * view or opens a progress dialog and calls fetchFollowers, which posts a signed multipart form
 * and, back on the main thread, builds or extends a FollowingAdapter from the JSON reply. The page
 * counter and the loading flag are shared by the scroll listener and the network callbacks: page
 * advances only after a successful reply, and loading stops a second request from starting while
 * one is in flight. Leaving goes through exitToMain, so a task with nothing beneath this screen
 * lands on MainActivity.
 */
package app.velsavio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import errors.reporting.core.ErrorLogger;

public class FollowerFollowingActivity extends AppCompatActivity {

    private String profileId;
    private RelativeLayout parentView;
    private RecyclerView recyclerView;
    private Handler handler;
    private FollowingAdapter adapter;
    /**
     * Zero-based page number kept as a string; it is sent as the "page" form field and multiplied
     * by 15 in the scroll check, so it must always parse as an int.
     */
    private String page = "0";
    private TextView emptyText;
    /**
     * List kind from the intent; it sets the title, and the same extra is read again in
     * fetchFollowers as the API route appended to the base URL.
     */
    private String what;
    /**
     * Cleared in onCreate when the profile id differs from the stored user id; only used to word
     * the empty-list message.
     */
    private boolean isOwnProfile = true;
    private String profileHandle;
    /**
     * Created once by showLoadingAndFetch and reused; every callback path in fetchFollowers
     * dismisses it.
     */
    private Dialog progressDialog;
    private View offlineView = null;
    /**
     * Keeps showLoadingAndFetch from building a new dialog on every resume.
     */
    private boolean dialogShown = false;
    /**
     * Set before a request is queued and cleared on the main thread in both callbacks, so scroll
     * events that arrive during a request are ignored.
     */
    private boolean loading = false;

    @Override
    public void onBackPressed() {
        // The default back handling finishes this screen, and exitToMain then adds MainActivity
        // when this was the task's only activity.
        super.onBackPressed();
        exitToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower_following);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        what = getIntent().getStringExtra("what");
        try {
            // Capitalises the first letter of the list kind, e.g. "followers" becomes "Followers";
            // a null or empty extra throws here, the catch swallows it, and the default title and
            // toolbar font remain.
            setTitle(what.substring(0, 1).toUpperCase() + what.substring(1));
            AppUtils.setToolbarFont(toolbar);
        } catch (Exception e) {
        }

        parentView = findViewById(R.id.parentView);
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.textView);
        getIntent().getBooleanExtra("pushNotif", false);

        // Load the next page once the list is scrolled close to the end of what has been loaded
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fetches when the last visible row plus 10 passes 15 times the next page number:
                // with page "1" that happens once row 6 is visible, with page "2" once row 21 is.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 10 > 15 * Integer.parseInt(page)) {
                    fetchFollowers();
                }
            }
        });
        // Network callbacks run off the main thread, so all view and field updates are posted
        // through this handler.
        handler = new Handler(Looper.getMainLooper());
        profileId = getIntent().getStringExtra("profileID");
        profileHandle = getIntent().getStringExtra("profileHandle");
        SharedPreferences defaultPreferences = getSharedPreferences("default", Context.MODE_PRIVATE);
        String myId = defaultPreferences.getString("ID", "");
        // The stored id defaults to "" when none is saved, so a fresh install counts every profile
        // as someone else's.
        if (!profileId.equals(myId)) {
            isOwnProfile = false;
        }

        // Analytics failures are swallowed so they never stop the screen from opening.
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("what", what);
            eventData.put("profile_id", profileId);
            eventData.put("profile_handle", profileHandle);
            VelsaVioApplication.analytics.track("FollowFollowingPageOpen", eventData);
        } catch (Exception e) {

        }
    }

    private void exitToMain() {
        // With no activity beneath this one in the task, finishing alone would leave the app, so
        // MainActivity is started first.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled by exitToMain, and the call still falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            exitToMain();
        }

        return super.onOptionsItemSelected(item);
    }

    private void fetchFollowers() {
        if (loading) return;
        loading = true;
        String baseUrl = getString(R.string.API_BASE_URL);
        String followRelationRoute = getIntent().getStringExtra("what");

        OkHttpClient client = new OkHttpClient();
        // The auth key is the MD5 hex of the user id times a random counter from 0 to 9, followed
        // by AUTH_SALT; e.g. id "42" with counter 3 hashes "126" plus the salt, and the counter is
        // sent beside it. The stored id defaults to "0" and must parse as an int.
        int counter = new Random().nextInt(10);
        SharedPreferences preferences = this.getSharedPreferences("default", MODE_PRIVATE);
        String userId = preferences.getString("ID", "0");
        String authKey = String.valueOf(Integer.parseInt(userId) * counter) + AppUtils.AUTH_SALT;
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder
                .setType(MultipartBody.FORM)
                .addFormDataPart(getString(R.string.API_KEY_USER_ID), userId)
                .addFormDataPart("auth_key", AppUtils.md5Hex(authKey))
                .addFormDataPart("counter", String.valueOf(counter))
                .addFormDataPart("profile_id", profileId)
                .addFormDataPart("page", page);

        MultipartBody formBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        // The later post call replaces the empty body given to method, so the multipart form is
        // what is sent.
        requestBuilder
                .url(baseUrl + followRelationRoute)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody);

        Request request = requestBuilder.build();
        try {
            // enqueue runs the call on OkHttp's own thread and returns at once; the results arrive
            // in the callback below.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Clearing loading lets the next scroll retry the same page, since page was
                    // not advanced.
                    handler.post(new Runnable() {
                        public void run() {
                            loading = false;
                            progressDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here, on the network thread, and only the string is handed
                    // to the main thread.
                    final String output = response.body().string();
                    handler.post(new Runnable() {
                        public void run() {
                            loading = false;
                            JSONArray jsonArray;
                            String[] handles;
                            String[] ids;
                            String[] names;
                            String[] urls;
                            Boolean[] isFollowings;
                            try {
                                JSONObject jsonObject = new JSONObject(output);
                                // Only a status of "1" is treated as success; any other status
                                // just closes the dialog and leaves page unchanged.
                                if (jsonObject.getString("status").equals("1")) {
                                    try {
                                        // The list sits under result.friends_data, or under
                                        // result.followers when that key is missing.
                                        jsonArray = jsonObject.getJSONObject("result").getJSONArray("friends_data");
                                    } catch (JSONException je) {
                                        jsonArray = jsonObject.getJSONObject("result").getJSONArray("followers");
                                    }
                                    if (jsonArray == null)
                                        return;
                                    handles = new String[jsonArray.length()];
                                    ids = new String[jsonArray.length()];
                                    names = new String[jsonArray.length()];
                                    urls = new String[jsonArray.length()];
                                    isFollowings = new Boolean[jsonArray.length()];
                                    // An empty array chooses the message by whether the list kind
                                    // contains "ing", e.g. "following" versus "followers", and by
                                    // whether the profile is the user's own.
                                    if (jsonArray.length() == 0) {
                                        if (what.contains("ing")) {
                                            if (isOwnProfile) {
                                                emptyText.setText("You aren't following anyone.");
                                            } else {
                                                emptyText.setText("@" + profileHandle + " isn't following anyone.");
                                            }
                                        } else {
                                            if (isOwnProfile) {
                                                emptyText.setText("You don't have any followers.");
                                            } else {
                                                emptyText.setText("@" + profileHandle + " doesn't have any followers.");
                                            }
                                        }
                                    } else {
                                        // The placeholder is hidden once any page returns rows.
                                        emptyText.setVisibility(View.INVISIBLE);
                                    }
                                    // All five arrays are filled in parallel by index; a missing
                                    // required field throws JSONException and drops the whole page
                                    // into the catch below.
                                    for (int i = 0; i < handles.length; i++) {
                                        handles[i] = jsonArray.getJSONObject(i).getString("HANDLE");
                                        ids[i] = jsonArray.getJSONObject(i).getString("ID");
                                        names[i] = jsonArray.getJSONObject(i).getString("FIRST_NAME") + " " + jsonArray.getJSONObject(i).getString("LAST_NAME");
                                        urls[i] = jsonArray.getJSONObject(i).getJSONObject("PROFILE_PHOTO").getString("small");
                                        try {
                                            // A missing or non-integer isfollowed_by_me leaves a
                                            // null entry rather than failing the row.
                                            isFollowings[i] = jsonArray.getJSONObject(i).getInt("isfollowed_by_me") == 1;
                                        } catch (Exception e) {
                                            isFollowings[i] = null;
                                        }
                                    }
                                    // The first successful page creates the adapter and layout
                                    // manager; later pages are appended to the same adapter.
                                    if (adapter == null) {
                                        adapter = new FollowingAdapter(ids, handles, names, urls, isFollowings);
                                        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
                                        recyclerView.setLayoutManager(llm);
                                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                                        recyclerView.setAdapter(adapter);
                                    } else {
                                        adapter.addItems(ids, handles, names, urls, isFollowings);
                                    }
                                    progressDialog.dismiss();
                                    // Advancing only here means each page number is counted as
                                    // loaded just after its rows reach the adapter.
                                    page = String.valueOf(Integer.parseInt(page) + 1);
                                } else {
                                    progressDialog.dismiss();
                                }
                            } catch (JSONException e2) {
                                progressDialog.dismiss();
                                e2.printStackTrace();
                                ErrorLogger.log(e2);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            progressDialog.dismiss();
            Log.e("hey", e.getMessage());
            ErrorLogger.log(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any offline overlay from an earlier resume is removed first, so at most one is ever
        // attached.
        if (offlineView != null) {
            parentView.removeView(offlineView);
            offlineView = null;
        }
        // Without a network the list is not fetched; the overlay's retry text calls onResume
        // again, which removes the overlay and fetches.
        if (!AppUtils.isNetworkAvailable(this)) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            offlineView = inflater.inflate(R.layout.internet_issue_activity_layout, parentView, false);
            parentView.addView(offlineView);
            TextView retryText = offlineView.findViewById(R.id.retryText);

            retryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Still offline: the retry text wobbles instead of retrying.
                    if (AppUtils.isNetworkAvailable(FollowerFollowingActivity.this)) {
                        onResume();
                    } else {
                        Animation animation = AnimationUtils.loadAnimation(FollowerFollowingActivity.this, R.anim.wobble);
                        retryText.startAnimation(animation);
                    }
                }
            });
        } else {
            // Each resume with a network calls fetchFollowers with the current page value.
            showLoadingAndFetch();
        }
    }

    private void showLoadingAndFetch() {
        if (!dialogShown) {
            progressDialog = new Dialog(this);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            // The content layout is set after show, over the dialog's transparent window.
            progressDialog.setContentView(R.layout.progress_dialog);
            dialogShown = true;
        }
        fetchFollowers();
    }
}
