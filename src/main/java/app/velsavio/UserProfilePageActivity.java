/*
 * Shows a user's profile screen: name, follower and following counts, bio, website, photo and a
 * list of collections, either for the signed-in user or for another user named in the launching
 * intent. onCreate wires the views, creates the main-thread handler and calls refreshData.
 * refreshData builds a ProfileCollectionAdapter, which fetches the collections itself, and calls
 * loadProfile once per creation because of the static profileLoadPending flag. Each network call
 * builds a multipart form signed with the stored user ID, a random counter and an MD5 key, and is
 * sent with OkHttp's enqueue. Results are posted back through the handler before any view is
 * touched. The own-profile flow picks an image, crops it square and uploads it with
 * uploadProfileImage.
 */
package app.velsavio;

import android.support.v4.util.Pair;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.velsavio.model.CollectionSummary;
import app.velsavio.profile.ProfileImageActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfilePageActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Static, so it is shared by every instance; onCreate sets it to true and refreshData clears
     * it after the first loadProfile, so later onResume calls rebuild only the collection list.
     */
    public static boolean profileLoadPending = true;
    String profileId;
    private String profileImageUrl;
    private TextView followButton;
    /**
     * True when no handle or profile_id extra was given, or when profile_id matches the stored
     * "ID"; it switches the follow button to Settings and the photo click to the image picker.
     */
    Boolean isMyProfile = false;
    /**
     * Set from the server's "isfollowing" field in loadProfile and flipped by toggleFollow, which
     * also uses it to pick the follow or unfollow route.
     */
    Boolean isFollowing = false;
    CoordinatorLayout parentLayout;
    private TextView firstNameTextView;
    private TextView followingTextView;
    private TextView followersTextView;
    TextView bioTextView;
    TextView websiteTextView;
    RecyclerView collectionRecycler;
    /**
     * Offline overlay added by onResume; null whenever it is not on screen, so onResume knows
     * whether there is one to remove.
     */
    private View internetIssueView = null;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onCreate checks it before showing
     * item 0.
     */
    private Menu optionsMenu = null;
    /**
     * Null until loadProfile parses a response; the Settings click does nothing while it is null.
     */
    private JSONObject userData;
    private Dialog progressDialog;
    private Handler handler;
    private ImageView userImageView;
    private String handle;
    /**
     * Empty until loadProfile stores the server's invite_link, so sharing before then sends the
     * message with no link after it.
     */
    private String inviteLink = "";

    /**
     * Overwritten with the collection count minus two when the collection response arrives, e.g.
     * five collections give 3, and passed to BoardActivity as "boardCount".
     */
    private int boardCount = 2;

    /**
     * Each call makes a new adapter, and the adapter's constructor starts a new collection
     * request, so every refreshData refetches the list. The handler field must already be set,
     * since the adapter posts its result through it.
     */
    private void setupAdapter() {
        ProfileCollectionAdapter profileCollectionAdapter
                = new ProfileCollectionAdapter(this, handler);
        collectionRecycler.setAdapter(profileCollectionAdapter);
        userImageView.requestFocus();
    }

    /**
     * When this activity is the only one in its task, for example when it was opened straight from
     * outside the app, MainActivity is started before finishing so the user lands on it instead of
     * leaving the app.
     */
    private void navigateBack() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Sends a follow or unfollow request for the current handle, choosing the route from
     * isFollowing at call time. The UI changes only after a response whose "status" is "1"; any
     * other status, a network failure or unparseable JSON leaves the button and count as they
     * were.
     */
    private void toggleFollow() {
        String baseUrl = getString(R.string.API_BASE_URL);
        String route = getString(R.string.API_ROUTE_FOLLOW_USER);
        if (isFollowing) {
            route = getString(R.string.API_ROUTE_UNFOLLOW_USER);
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("handle", handle);
            VelsaVioApplication.analytics.track("FollowUnfollow", jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpClient httpClient = new OkHttpClient();
        // Counter is 0 to 9 and goes out in the form next to the key. With ID "42" and counter 3
        // the string hashed is "126" followed by the salt; with counter 0 the product is 0
        // whatever the ID.
        int counter = new Random().nextInt(10);
        SharedPreferences pref = getSharedPreferences("default", MODE_PRIVATE);
        // A stored ID that is not a number makes Integer.parseInt throw NumberFormatException
        // here, before the try blocks, so no request is sent.
        String userID = pref.getString("ID", "0");
        // the auth key is the hash of the user id times a random counter, followed by the salt
        String actualKey = String.valueOf(Integer.parseInt(userID) * counter) + AppUtils.AUTH_SALT;
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(getString(R.string.API_KEY_USER_ID), userID)
                .addFormDataPart("auth_key", AppUtils.md5Hex(actualKey))
                .addFormDataPart("counter", String.valueOf(counter))
                .addFormDataPart("handle", handle)
                .build();
        // The later post call replaces the empty body set by method, so the multipart form is the
        // body actually sent.
        Request request = new Request.Builder()
                .url(baseUrl + route)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();

        try {
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    // The body is read on OkHttp's background thread; the views are changed only
                    // inside the runnable posted to the main-looper handler.
                    final String result = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getString("status").equals("1")) {
                                    if (!isFollowing) {
                                        followButton.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_green));
                                        followButton.setTextColor(getResources().getColor(R.color.colorAccent));
                                        followButton.setText("following");
                                        isFollowing = true;
                                        // The follower count is changed locally by parsing the
                                        // shown text, e.g. "12" becomes "13", rather than
                                        // refetched; text that is not a plain integer throws
                                        // NumberFormatException, which the JSONException catch
                                        // does not cover.
                                        followersTextView.setText("" + (Integer.parseInt(followersTextView.getText().toString()) + 1));
                                    } else {
                                        followButton.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_green_fill));
                                        followButton.setTextColor(getResources().getColor(android.R.color.white));
                                        followButton.setText("follow");
                                        isFollowing = false;
                                        followersTextView.setText("" + (Integer.parseInt(followersTextView.getText().toString()) - 1));
                                    }
                                }
                            } catch (JSONException exc) {
                                exc.printStackTrace();
                                ErrorLogger.log(exc);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("hey", e.getMessage());
            ErrorLogger.log(e);
        }
    }

    /**
     * Shows the progress dialog, posts the profile request for profileId and fills the header from
     * the response. Every path that ends the request dismisses the dialog: network failure,
     * success, any exception while parsing (including a missing key), and an exception while
     * enqueuing.
     */
    private void loadProfile() {
        progressDialog.show();
        // The content view is set after show, so the dialog's window already exists when the
        // progress layout is put in it.
        progressDialog.setContentView(R.layout.progress_dialog);
        String baseUrl = getString(R.string.API_BASE_URL);
        String route = getString(R.string.API_ROUTE_USER_PROFILE);
        OkHttpClient httpClient = new OkHttpClient();
        int counter = new Random().nextInt(10);
        SharedPreferences pref = getSharedPreferences("default", MODE_PRIVATE);
        String userID = pref.getString("ID", "0");
        String actualKey = String.valueOf(Integer.parseInt(userID) * counter) + AppUtils.AUTH_SALT;
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(getString(R.string.API_KEY_USER_ID), userID)
                .addFormDataPart("auth_key", AppUtils.md5Hex(actualKey))
                .addFormDataPart("counter", String.valueOf(counter))
                .addFormDataPart("profile_id", profileId)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + route)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();
        try {
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Dismissal is wrapped because it may run after the activity has gone; any
                    // exception there is ignored.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    final String result = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject resultObj = jsonObject.getJSONObject("result");
                                userData = resultObj.getJSONObject("user_data");
                                JSONObject publicCountObj = resultObj.getJSONObject("public_count");
                                // getString throws if "invite_link" or any other required key is
                                // missing, which jumps to the catch below and leaves the rest of
                                // the header unfilled.
                                inviteLink = resultObj.getString("invite_link");
                                handle = userData.getString("HANDLE");
                                setTitle(handle);
                                if (resultObj.has("invite_code")) {
                                    // Only present in some responses; commit writes the code to
                                    // preferences synchronously on the main thread.
                                    getSharedPreferences("default", MODE_PRIVATE).edit().putString("invite_code", resultObj.getString("invite_code")).commit();
                                }
                                isFollowing = resultObj.getString("isfollowing").equals("1");
                                // On the user's own profile the button keeps the "Settings" text
                                // set in onCreate, so only other users' profiles get follow
                                // styling.
                                if (!isMyProfile) {
                                    if (isFollowing) {
                                        followButton.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_green));
                                        followButton.setTextColor(getResources().getColor(R.color.colorAccent));
                                        followButton.setText("following");
                                    } else {
                                        followButton.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_green_fill));
                                        followButton.setTextColor(getResources().getColor(android.R.color.white));
                                        followButton.setText("follow");
                                    }
                                }
                                String name = userData.getString("FIRST_NAME") + " " + userData.getString("LAST_NAME");
                                firstNameTextView.setText(name);
                                followersTextView.setText(publicCountObj.getString("follower_count"));
                                followingTextView.setText(publicCountObj.getString("following_count"));
                                profileImageUrl = userData.getJSONObject("PROFILE_PHOTO").getString("normal");
                                // Sets a default drawable by gender; for any value but "female"
                                // the second call leaves defaultmicon. That drawable then serves
                                // as Picasso's placeholder while the real photo downloads.
                                if (userData.getString("GENDER").equals("female")) {
                                    userImageView.setImageDrawable(getResources().getDrawable(R.drawable.defaultficon));
                                } else {
                                    userImageView.setImageDrawable(getResources().getDrawable(R.drawable.defaultficon));
                                    userImageView.setImageDrawable(getResources().getDrawable(R.drawable.defaultmicon));
                                }
                                Picasso picassoObj = Picasso.with(UserProfilePageActivity.this);
                                RequestCreator creator = picassoObj.load(profileImageUrl);
                                creator.placeholder(userImageView.getDrawable());
                                creator.into(userImageView);

                                // JSONObject.getString turns a JSON null into the text "null", so
                                // both "" and "null" count as having no bio.
                                if (!userData.getString("BIO").equals("") && !userData.getString("BIO").equals("null")) {
                                    bioTextView.setVisibility(View.VISIBLE);
                                    bioTextView.setText(userData.getString("BIO"));
                                } else {
                                    bioTextView.setVisibility(View.GONE);
                                }
                                if (!userData.getString("WEBSITE").equals("") && !userData.getString("WEBSITE").equals("null")) {
                                    websiteTextView.setText(userData.getString("WEBSITE"));
                                    // The view gets a fixed height of 80 pixels only while it has
                                    // not been measured yet; otherwise its measured height stays.
                                    if (websiteTextView.getMeasuredHeight() == 0) {
                                        websiteTextView.setHeight(80);
                                    }
                                    websiteTextView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject jsonObj = new JSONObject();
                                                jsonObj.put("url", websiteTextView.getText().toString());
                                                VelsaVioApplication.analytics.track("UserWebsiteOpened", jsonObj);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // The URL is read from the view when it is clicked, so
                                            // it is always the text currently shown.
                                            startActivity(new Intent(UserProfilePageActivity.this, WebViewActivity.class)
                                                    .putExtra("url", websiteTextView.getText().toString()));
                                        }
                                    });
                                } else {
                                    // Height 0 hides the website row while keeping it in the
                                    // layout, unlike the bio, which uses GONE.
                                    websiteTextView.setHeight(0);
                                }

                                progressDialog.dismiss();
                            } catch (Exception exc) {
                                exc.printStackTrace();
                                ErrorLogger.log(exc);
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            Log.e("hey", e.getMessage());
            ErrorLogger.log(e);
            progressDialog.dismiss();
        }
    }

    /**
     * Request code 654 must match the case in onRequestPermissionsResult, which starts the same
     * picker once permission is granted.
     */
    private void checkStoragePermissionAndPickImage() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    654);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    private void shareApp() {
        VelsaVioApplication.analytics.track("ShareApp", null);
        try {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "VelsaVio");
            i.putExtra(android.content.Intent.EXTRA_TEXT, "Hi, Have you tried VelsaVio yet? I think you'll love it: \n" + inviteLink);
            startActivity(Intent.createChooser(i, "Choose one"));
        } catch (Exception e) {
            Log.e("ShareApp", e.getMessage());
        }
    }

    /**
     * On a normal start both onCreate and onResume reach here, so the adapter and its collection
     * request are created twice, while the profile request runs only the first time.
     */
    private void refreshData() {
        setupAdapter();
        if (profileLoadPending) {
            loadProfile();
            profileLoadPending = false;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // image picked from the chooser
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // Some content URIs need read permission before the crop library can open them; in
            // that case only a permission request is made and no crop starts.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                CropImage.ActivityBuilder crop = CropImage.activity(imageUri);
                // The crop is fixed at 1:1 and at least 100 by 100, so the uploaded height and
                // width are equal.
                crop.setMinCropResultSize(100, 100);
                crop.setAspectRatio(1, 1);
                crop.setFixAspectRatio(true);
                crop.setGuidelines(CropImageView.Guidelines.OFF);
                crop.setActivityMenuIconColor(Color.BLACK);
                crop.setActivityTitle("Crop Image");
                crop.start(this);
            }
        }
        // result of the crop screen
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The cropped file is shown locally before the upload finishes, so the photo
                // changes even if the upload later fails.
                Picasso.with(this).load(resultUri).into(userImageView);
                uploadProfileImage(resultUri, result.getCropRect().height(), result.getCropRect().width());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity; navigateBack then may start MainActivity and
        // calls finish again.
        super.onBackPressed();
        navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getIntent().getBooleanExtra("pushNotif", false);
        handle = getIntent().getStringExtra("handle");
        profileId = getIntent().getStringExtra("profile_id");
        SharedPreferences pref = getSharedPreferences("default", MODE_PRIVATE);
        // With neither extra given, the screen shows the signed-in user, with handle and ID taken
        // from the "default" preferences.
        if (handle == null && profileId == null) {
            isMyProfile = true;
            handle = pref.getString("HANDLE", "");
            profileId = pref.getString("ID", "");
        }

        if (handle == null) {
            handle = "";
        }
        // An ID passed in that equals the stored ID also counts as the own profile, so opening
        // yourself from a list gets Settings and the photo picker.
        if (profileId != null && profileId.equals(pref.getString("ID", ""))) {
            isMyProfile = true;
        }
        setTitle(handle);
        AppUtils.setToolbarFont(toolbar);
        // Resetting the static flag makes each new instance load its profile once, even if an
        // earlier instance had already cleared it.
        profileLoadPending = true;
        // At this point the options menu has normally not been created yet; onCreateOptionsMenu
        // repeats the check for that case.
        if (isMyProfile && optionsMenu != null) {
            optionsMenu.getItem(0).setVisible(true);
        }
        parentLayout = (CoordinatorLayout) findViewById(R.id.parentView);
        userImageView = (ImageView) findViewById(R.id.userImageView);
        firstNameTextView = (TextView) findViewById(R.id.firstNameTextView);
        firstNameTextView.setTypeface(Typeface.SANS_SERIF);
        followingTextView = (TextView) findViewById(R.id.followingTextView);
        followingTextView.setTypeface(Typeface.SANS_SERIF);
        followersTextView = (TextView) findViewById(R.id.followersTextView);
        followersTextView.setTypeface(Typeface.SANS_SERIF);
        bioTextView = (TextView) findViewById(R.id.bioTextView);
        bioTextView.setTypeface(Typeface.SANS_SERIF);
        websiteTextView = (TextView) findViewById(R.id.websiteTextView);
        websiteTextView.setTypeface(Typeface.SANS_SERIF);
        collectionRecycler = (RecyclerView) findViewById(R.id.collectionRecycler);
        followButton = (TextView) findViewById(R.id.followSettingImage);
        followButton.setTypeface(Typeface.SANS_SERIF);
        if (isMyProfile) {
            followButton.setText("Settings");
        }
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMyProfile) {
                    if (userData != null) {
                        startActivity(new Intent(UserProfilePageActivity.this, SettingsActivity.class)
                                .putExtra("user_data", userData.toString()));
                    }
                } else {
                    toggleFollow();
                }
            }
        });

        followingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserProfilePageActivity.this, FollowerFollowingActivity.class)
                        .putExtra("what", "following").putExtra("profileID", profileId).putExtra("profileHandle", handle));
            }
        });

        followersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserProfilePageActivity.this, FollowerFollowingActivity.class)
                        .putExtra("what", "followers").putExtra("profileID", profileId).putExtra("profileHandle", handle));
            }
        });

        // The own photo opens the picker; another user's photo opens a full-screen view with a
        // shared-element transition named "profileImageTransition", but only after loadProfile has
        // set a non-empty URL.
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMyProfile) {
                    checkStoragePermissionAndPickImage();
                } else {
                    if (profileImageUrl != null && !TextUtils.isEmpty(profileImageUrl)) {
                        Intent myIntent = new Intent(UserProfilePageActivity.this, ProfileImageActivity.class);

                        myIntent.putExtra("profileImageUrl", profileImageUrl);

                        Pair transitionPair = Pair.create(v, "profileImageTransition");
                        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(UserProfilePageActivity.this, transitionPair);

                        UserProfilePageActivity.this.startActivity(myIntent, activityOptions.toBundle());
                    }
                }
            }
        });


        // Created before refreshData because the adapter built there keeps this handler and posts
        // its results through it.
        handler = new Handler(Looper.getMainLooper());
        progressDialog = new Dialog(this);
        // A transparent, centred window so that only the progress layout set in loadProfile is
        // seen.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        LinearLayoutManager collectionManager = new LinearLayoutManager(this);
        collectionRecycler.setLayoutManager(collectionManager);
        refreshData();

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("handle", handle);
            jsonObj.put("profile_id", profileId);
            VelsaVioApplication.analytics.track("ProfilePage", jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user, menu);
        // Kept so that onCreate, when it runs after the menu exists, can reveal item 0 for the own
        // profile.
        optionsMenu = menu;
        if (isMyProfile) {
            optionsMenu.getItem(0).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateBack();
            return true;
        }
        if (id == R.id.share) {
            shareApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 654: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only request code 654, from checkStoragePermissionAndPickImage, is handled;
                    // results for any other code are ignored.
                    CropImage.startPickImageActivity(this);

                } else {
                    AppUtils.showSnackbar(firstNameTextView, "Can't change profile image without storage permission!", false);
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any overlay from an earlier resume is removed first, so repeated resumes or retries
        // never stack overlays.
        if (internetIssueView != null) {
            parentLayout.removeView(internetIssueView);
            internetIssueView = null;
        }
        if (!AppUtils.isNetworkAvailable(UserProfilePageActivity.this)) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            internetIssueView = inflater.inflate(R.layout.internet_issue_activity_layout, parentLayout, false);
            parentLayout.addView(internetIssueView);
            final TextView retryText = (TextView) internetIssueView.findViewById(R.id.retryText);
            retryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(UserProfilePageActivity.this)) {
                        // Retry calls onResume directly, which removes the overlay and, with the
                        // network back, refreshes the data; if still offline the retry text
                        // wobbles and nothing else changes.
                        onResume();
                    } else {
                        retryText.startAnimation(AnimationUtils.loadAnimation(UserProfilePageActivity.this, R.anim.wobble));
                    }
                }
            });
        } else {
            refreshData();
        }
    }

    /**
     * Uploads the cropped file as JPEG with the crop height and width, and shows an indefinite
     * "Uploading..." snackbar that the callback dismisses. Any HTTP response, whatever its status
     * or body, is reported as "Updated!", and only a network failure shows "Network Error".
     */
    private void uploadProfileImage(Uri imgUri, int height, int width) {
        String baseUrl = getString(R.string.API_BASE_URL);
        String route = getString(R.string.API_ROUTE_DP_UPLOAD);
        final Snackbar snackbar = Snackbar.make(firstNameTextView, "Uploading...", Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();

        OkHttpClient httpClient = new OkHttpClient();
        int counter = new Random().nextInt(10);
        SharedPreferences pref = getSharedPreferences("default", MODE_PRIVATE);
        String userID = pref.getString("ID", "0");
        String actualKey = String.valueOf(Integer.parseInt(userID) * counter) + AppUtils.AUTH_SALT;
        // The path is taken from the URI as a plain file path, and the form's file name is its
        // last path segment.
        File file = new File(imgUri.getPath());
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(getString(R.string.API_KEY_USER_ID), userID)
                .addFormDataPart("auth_key", AppUtils.md5Hex(actualKey))
                .addFormDataPart("counter", String.valueOf(counter))
                .addFormDataPart("height", String.valueOf(height))
                .addFormDataPart("width", String.valueOf(width))
                .addFormDataPart("file", imgUri.getLastPathSegment(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + route)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();

        try {
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                snackbar.dismiss();
                                AppUtils.showSnackbar(firstNameTextView, "Network Error", false);
                            } catch (Exception e1) {
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                snackbar.dismiss();
                                AppUtils.showSnackbar(firstNameTextView, "Updated!", false);
                            } catch (Exception e1) {
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Starts its own collection request in the constructor. Until a result arrives it shows one
     * footer row; after that it shows one row per collection, each opening BoardActivity.
     */
    private class ProfileCollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Handler handler;
        CollectionSummary[] collectionItems;

        public ProfileCollectionAdapter(Context context, Handler handler) {
            this.handler = handler;
            String baseUrl = getString(R.string.API_BASE_URL);
            String route = getString(R.string.API_ROUTE_GET_USER_COLL_PROFILE);
            OkHttpClient httpClient;

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // Connect, read and write each get a 30-second timeout, unlike the default clients
            // used by the other requests.
            clientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(30L, TimeUnit.SECONDS);

            httpClient = clientBuilder.build();
            int counter = new Random().nextInt(10);
            SharedPreferences pref = getSharedPreferences("default", MODE_PRIVATE);
            String userID = pref.getString("ID", "0");
            String actualKey = String.valueOf(Integer.parseInt(userID) * counter) + AppUtils.AUTH_SALT;
            MultipartBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(getString(R.string.API_KEY_USER_ID), userID)
                    .addFormDataPart("auth_key", AppUtils.md5Hex(actualKey))
                    .addFormDataPart("counter", String.valueOf(counter))
                    .addFormDataPart("profile_id", profileId)
                    .build();
            Request request = new Request.Builder()
                    .url(baseUrl + route)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();

            try {
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ErrorLogger.log(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        // Parsing happens on the OkHttp thread; only the finished array is handed
                        // to the main thread, where it replaces collectionItems and the list is
                        // redrawn.
                        final String result = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray resultArray = jsonObject.getJSONArray("result");
                            final CollectionSummary[] items = new CollectionSummary[resultArray.length()];
                            for (int i = 0; i < resultArray.length(); i++) {
                                items[i] = new CollectionSummary(resultArray.getJSONObject(i));
                            }
                            boardCount = resultArray.length() - 2;
                            ProfileCollectionAdapter.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    collectionItems = items;
                                    ProfileCollectionAdapter.this.notifyDataSetChanged();
                                }
                            });

                        } catch (JSONException err) {
                            err.printStackTrace();
                            // Only the first 40 characters of the body are logged, or the whole
                            // body if it is shorter.
                            ErrorLogger.log("getUserCollforprofile resp err: " + result.substring(0, Math.min(40, result.length())));
                        }
                    }
                });

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as one row, the footer; an empty result array gives no rows at
            // all, so the footer also disappears.
            return collectionItems == null ? 1 : collectionItems.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            if (viewType == 2) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_footer, parent, false);
                return new FooterViewHolder(itemView);
            } else if (viewType == 1) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.custom_personal_collection, parent, false);
                return new CollectionViewHolder(itemView);
            }
            // Only types 1 and 2 are ever returned by getItemViewType, so this line is not reached
            // in practice.
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The footer row has nothing to bind.
            if (!(holder instanceof CollectionViewHolder)) {
                return;
            }
            CollectionViewHolder collectionViewHolder = (CollectionViewHolder) holder;
            // Each collection shows three cover images; if fewer than three URLs exist, the array
            // index error is swallowed and the remaining images are not loaded, while the name and
            // count below are still set.
            try {
                Picasso.with(collectionViewHolder.coverImage1.getContext())
                        .load(collectionItems[position].getCoverImages()[0]).into(collectionViewHolder.coverImage1);
                Picasso.with(collectionViewHolder.coverImage1.getContext())
                        .load(collectionItems[position].getCoverImages()[1]).into(collectionViewHolder.coverImage2);
                Picasso.with(collectionViewHolder.coverImage1.getContext())
                        .load(collectionItems[position].getCoverImages()[2]).into(collectionViewHolder.coverImage3);
            } catch (Exception e) {
            }
            collectionViewHolder.boardNameText.setText(collectionItems[position].getName());

            collectionViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at click time, not from the captured
                    // position argument, so the click follows the row if items move. Collections
                    // without an ID get "-1" when their name contains "Quests" and "-2" otherwise.
                    if (collectionItems[holder.getAdapterPosition()].getId() != null) {
                        startActivity(new Intent(UserProfilePageActivity.this, BoardActivity.class)
                                .putExtra("myProfile", isMyProfile)
                                .putExtra("title", collectionItems[holder.getAdapterPosition()].getName())
                                .putExtra("user_collection_id", collectionItems[holder.getAdapterPosition()].getId())
                                .putExtra("boardCount", boardCount)
                                .putExtra("profile_id", profileId)
                                .putExtra("profile_handle", handle));
                    } else {
                        startActivity(new Intent(UserProfilePageActivity.this, BoardActivity.class)
                                .putExtra("myProfile", isMyProfile)
                                .putExtra("title", collectionItems[holder.getAdapterPosition()].getName())
                                .putExtra("user_collection_id", collectionItems[holder.getAdapterPosition()].getName().contains("Quests") ? "-1" : "-2")
                                .putExtra("boardCount", boardCount)
                                .putExtra("profile_id", profileId)
                                .putExtra("profile_handle", handle));
                    }
                }
            });

            collectionViewHolder.itemsText.setText(collectionItems[position].getCount() + " items");
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 is the footer shown only while no result has arrived; every real row is type
            // 1.
            if (collectionItems == null) {
                return 2;
            }
            return 1;
        }

        private class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        class CollectionViewHolder extends RecyclerView.ViewHolder {

            View container;
            ImageView coverImage1, coverImage2, coverImage3;
            TextView boardNameText, itemsText;

            public CollectionViewHolder(View itemView) {
                super(itemView);
                container = itemView;
                coverImage1 = (ImageView) itemView.findViewById(R.id.imageView1);
                coverImage2 = (ImageView) itemView.findViewById(R.id.eyeImageView);
                coverImage3 = (ImageView) itemView.findViewById(R.id.imageView3);
                boardNameText = (TextView) itemView.findViewById(R.id.boardName);
                itemsText = (TextView) itemView.findViewById(R.id.itemsText);
            }
        }
    }
}
