/*
 * Runs an onboarding screen where the user picks interest options fetched from a server plus a
 * gender preference, then posts those choices back. onCreate wires the start button and the two
 * gender checkboxes, then loadFeedOptions requests the options. If the server reports an existing
 * feed, the screen jumps straight to MainActivity; otherwise it inflates one checkbox per option
 * and lays them out with arrangeInRows. Checkbox listeners update shared counters and
 * comma-terminated tag strings, which updateStatus turns into the hint and button look. submitFeed
 * sends the tags once at least five options and one gender are ticked, and network callbacks post
 * UI work through handler.
 */
package app.velsavio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FeedBuilderActivity extends AppCompatActivity {
    private LinearLayout containerLayout;
    private Handler handler;
    private TextView startTextView, chooseTextView;
    /**
     * Number of interest checkboxes currently ticked; the start button refuses to submit until
     * this reaches 5.
     */
    int selectedCount = 0;
    /**
     * Number of gender checkboxes currently ticked, from 0 to 2; at least one is required to
     * submit.
     */
    private int genderCount = 0;
    /**
     * Tags of the ticked options in tick order, each followed by a comma, for example "12,56,".
     */
    String tags = "";
    /**
     * Gender tags in the same comma-terminated form, holding one or both of the two fixed codes.
     */
    String genderTags = "";
    private Dialog progressDialog;
    /**
     * Set while a submit request is in flight so further taps on start are ignored until a
     * callback clears it.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_builder);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Built on the thread running onCreate, the main thread, so runnables posted from OkHttp
        // callbacks run where views may be touched.
        handler = new Handler(Looper.myLooper());
        containerLayout = (LinearLayout) findViewById(R.id.baapLinear);
        startTextView = (TextView) findViewById(R.id.startTextView);
        CheckBox menCheckBox = (CheckBox) findViewById(R.id.menCheckBox);
        CheckBox womenCheckBox = (CheckBox) findViewById(R.id.womenCheckBox);
        chooseTextView = (TextView) findViewById(R.id.chooseText);
        TextView headTV = (TextView) findViewById(R.id.headTextView);
        headTV.setTypeface(Typeface.SANS_SERIF);
        // The request is asynchronous, so the option checkboxes appear only after the response is
        // parsed.
        loadFeedOptions();
        startTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The option count is checked before gender, so the snackbar names just one
                // missing requirement at a time.
                if(selectedCount<5){
                    startTextView.startAnimation(AnimationUtils.loadAnimation(FeedBuilderActivity.this,R.anim.wobble));
                    AppUtils.showSnackbar(startTextView,"Choose at least "+(5-selectedCount)+" more",false);
                    return;
                }
                if(genderCount<1){
                    startTextView.startAnimation(AnimationUtils.loadAnimation(FeedBuilderActivity.this,R.anim.wobble));
                    AppUtils.showSnackbar(startTextView,"Pick your gender preference",false);
                    return;
                }
                submitFeed();
            }
        });
        // One listener serves both gender boxes; it tells them apart only by whether the box text
        // contains "Women", which maps to "299", and anything else maps to "309".
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String tag;
                if(isChecked){
                    genderCount++;
                    tag = (buttonView.getText().toString().contains("Women")?"299":"309")+",";
                    genderTags+=tag;
                }else {
                    genderCount--;
                    tag = (buttonView.getText().toString().contains("Women")?"299":"309")+",";
                    // replaceAll reads the tag as a regex, but digits and a comma have no special
                    // meaning there, so this removes that code literally from the list.
                    genderTags = genderTags.replaceAll(tag,"");
                }
                updateStatus();
            }
        };
        menCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        womenCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        VelsaVioApplication.analytics.track("FeedBuilderPageOpen", null);
    }

    /**
     * Posts the user ID and a hashed auth key, then either fills the screen with one checkbox per
     * returned option or, if a feed already exists, moves on to MainActivity.
     */
    private void loadFeedOptions() {
        String baseURL = getString(R.string.API_BASE_URL), route = getString(R.string.API_ROUTE_GET_FEED_BUILDER);
        final List<String> optionNames = new ArrayList<>();
        final List<String> optionsTags = new ArrayList<>();
        Random myRandom = new Random();
        // counter is 0 to 9; it is multiplied into the auth key and also sent as its own form
        // field.
        int counter = myRandom.nextInt(10);
        String userid = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "-1");
        // Example: ID "42" with counter 3 gives "126" followed by the salt, which md5Hex then
        // hashes; with no stored ID the default "-1" gives -3.
        String authKey = String.valueOf(Integer.parseInt(userid) * counter) + AppUtils.AUTH_SALT;
        OkHttpClient httpClient = new OkHttpClient();

        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userid);
        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
        formBuilder.addFormDataPart("counter", String.valueOf(counter));
        MultipartBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseURL + route);
        // The post call below replaces this empty body with the form, so the request carries the
        // three form fields.
        requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
        requestBuilder.post(formBody);
        Request req = requestBuilder.build();
        try {
            httpClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showSnackbar(containerLayout,"Network Error!",false);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        String result = jsonObject.getString("status");
                        // Any status other than "1" leaves the screen empty with no message shown.
                        if (result.equals("1")) {
                            String feedExists = jsonObject.getString("feed_exists");
                            // Only a feed_exists value of "0" builds the options; any other value
                            // marks the feed as done and leaves this screen.
                            if(feedExists.equals("0")){
                                JSONArray body = jsonObject.getJSONArray("result");
                                // Names and tags are gathered on the callback thread into the
                                // final lists, and views are built from them only inside the
                                // runnable posted to the main thread.
                                for(int i=0;i<body.length();i++){
                                    optionNames.add(body.getJSONObject(i).getString("display_name"));
                                    optionsTags.add(body.getJSONObject(i).getString("tags"));
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCompatCheckBox[] checkBoxes = new AppCompatCheckBox[optionNames.size()];
                                        for(int i=0;i<optionNames.size();i++){
                                            // Inflated without a parent; arrangeInRows later
                                            // supplies the layout params that size each box.
                                            final AppCompatCheckBox box = (AppCompatCheckBox) getLayoutInflater().inflate(R.layout.feed_item,null);
                                            box.setText(optionNames.get(i));
                                            // The option's tags string rides on the view as its
                                            // tag and is appended to the tags field when the box
                                            // is ticked.
                                            box.setTag(optionsTags.get(i));
                                            box.setTypeface(Typeface.SANS_SERIF);
                                            box.setButtonDrawable(getResources().getDrawable(R.drawable.onboardingadd));
                                            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                    // Ticking swaps to the filled background, pink text
                                                    // and tick icon; unticking restores the outline look
                                                    // and the add icon.
                                                    if(isChecked){
                                                        selectedCount++;
                                                        box.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white_fill));
                                                        box.setTextColor(getResources().getColor(R.color.myPinkColor));
                                                        box.setButtonDrawable(getResources().getDrawable(R.drawable.onboardingtick));
                                                        tags+=box.getTag().toString()+",";
                                                    }else {
                                                        selectedCount--;
                                                        box.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white));
                                                        box.setTextColor(getResources().getColor(android.R.color.white));
                                                        box.setButtonDrawable(getResources().getDrawable(R.drawable.onboardingadd));
                                                        // A comma is prepended so the first entry also
                                                        // matches as a whole token; for example, removing
                                                        // "34" from "12,34,56," gives ",12,56," and then
                                                        // "12,56,", while a tag "4" cannot match inside
                                                        // "34".
                                                        tags=(","+tags).replace(","+box.getTag().toString()+",",",").substring(1);
                                                    }
                                                    updateStatus();
                                                }
                                            });
                                            checkBoxes[i] = box;
                                        }
                                        arrangeInRows(containerLayout,checkBoxes,FeedBuilderActivity.this);
                                    }
                                });
                            }else {
                                // Records the feed flag, then replaces this screen with
                                // MainActivity.
                                getSharedPreferences("default",MODE_PRIVATE).edit().putBoolean("feed", true).apply();
                                startActivity(new Intent(FeedBuilderActivity.this,MainActivity.class));
                                finish();
                            }
                        }
                    } catch (JSONException jsonex) {
                        jsonex.printStackTrace();
                    }
                }
            });
        } catch (Exception io) {
            io.printStackTrace();
        }
    }

    /**
     * Drives the hint and button from the two counters: none picked, fewer than 5, 5 or more
     * without a gender, and 5 or more with a gender, which is the only state with the filled,
     * pink-text button.
     */
    private void updateStatus() {
        if(selectedCount==0){
            chooseTextView.setText("Choose at least 5");
        }else {
            if(selectedCount<5){
                chooseTextView.setText("Choose at least "+(5-selectedCount)+" more");
                // The outline style here and in the no-gender branch shows that start is not yet
                // accepted.
                startTextView.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white_thick));
                startTextView.setTextColor(getResources().getColor(android.R.color.white));
            }else {
                if(genderCount>0){
                    chooseTextView.setText("You can continue");
                    startTextView.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white_fill));
                    startTextView.setTextColor(getResources().getColor(R.color.myPinkColor));
                }else {
                    chooseTextView.setText("Pick your gender preference");
                    startTextView.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white_thick));
                    startTextView.setTextColor(getResources().getColor(android.R.color.white));
                }
            }
        }
    }

    // Lays the views out in centered horizontal rows, starting a new row when the screen width is reached.
    private void arrangeInRows(LinearLayout container, View[] childs,Context context) {
        Display display = getWindowManager().getDefaultDisplay();
        container.removeAllViews();
        // Usable row width is the screen width less 20dp, measured in pixels.
        int maxWidth = (int)(display.getWidth()- AppUtils.dpToPx(20,FeedBuilderActivity.this));
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout parentLinearLayout = new LinearLayout(context);
        parentLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parentLinearLayout.setGravity(Gravity.CENTER);
        // Gaps between rows come from bottom padding on each row, twice the 5dp margin used
        // between boxes.
        parentLinearLayout.setPadding(0,0,0,(int) AppUtils.dpToPx(5,FeedBuilderActivity.this)*2);
        parentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        int netWidth = 0;
        for (View child : childs) {
            // Each box gets its own wrapper, and the wrapper, not the box, is what is placed into
            // a row.
            LinearLayout linInside = new LinearLayout(context);
            linInside.setOrientation(LinearLayout.HORIZONTAL);
            linInside.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            linInside.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Measuring with 0 specs means unspecified size, so the box reports its natural width,
            // which is then fixed into its layout params.
            child.measure(0, 0);
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(child.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = (int) AppUtils.dpToPx(5, FeedBuilderActivity.this);
            tvParams.setMargins(margin, 0, margin, 0);
            linInside.addView(child, tvParams);
            linInside.measure(0, 0);
            // The running width adds only the boxes' own widths, not the 5dp margins on either
            // side.
            netWidth += child.getMeasuredWidth();
            // Example: with maxWidth 1000 and boxes 400, 400 and 300 wide, the third makes 1100,
            // so the first two stay in the closed row and the third opens the next one.
            if (netWidth >= maxWidth) {
                container.addView(parentLinearLayout);
                parentLinearLayout = new LinearLayout(context);
                parentLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                parentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                parentLinearLayout.setGravity(Gravity.CENTER);
                parentLinearLayout.setPadding(0,0,0,margin*2);
                // The overflowing box starts the new row, and the count restarts at its wrapper's
                // width, which includes its margins.
                parentLinearLayout.addView(linInside, new LinearLayout.LayoutParams(linInside.getMeasuredWidth(), linInside.getMeasuredHeight()));
                netWidth = linInside.getMeasuredWidth();
            } else {
                parentLinearLayout.addView(linInside);
            }
        }
        // Adds the last, still-open row; with no children this is a single empty row.
        container.addView(parentLinearLayout);
    }

    /**
     * Shows a progress dialog, then posts the chosen option and gender tags with the same ID and
     * auth key scheme as loadFeedOptions; on success it moves to MainActivity.
     */
    private void submitFeed() {
        // Prevents a second request while one is in flight, because start stays tappable behind
        // the dialog.
        if(loading) return;
        progressDialog = new Dialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
        // Touching outside does not close the dialog; only the callbacks below dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);
        loading = true;

        String baseURL = getString(R.string.API_BASE_URL), route = getString(R.string.API_ROUTE_SET_FEED);

        String tags = this.tags, genderTags = this.genderTags; // the fields keep their trailing commas for the picks after a failed submit
        // Strips only the trailing comma from the local copies, for example "12,56," becomes
        // "12,56".
        if(tags.lastIndexOf(",")+1==tags.length()) tags = tags.substring(0,tags.length()-1);
        if(genderTags.lastIndexOf(",")+1==genderTags.length()) genderTags = genderTags.substring(0,genderTags.length()-1);

        Random myRandom = new Random();
        int counter = myRandom.nextInt(10);
        String userid = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "-1");
        String authKey = String.valueOf(Integer.parseInt(userid) * counter) + AppUtils.AUTH_SALT;
        OkHttpClient httpClient = new OkHttpClient();

        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userid);
        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
        formBuilder.addFormDataPart("counter", String.valueOf(counter));
        formBuilder.addFormDataPart("tags", tags);
        // Tags and gender tags are sent as separate comma-separated fields.
        formBuilder.addFormDataPart("gender_tags", genderTags);
        MultipartBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseURL + route);
        requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
        requestBuilder.post(formBody);
        Request req = requestBuilder.build();
        try {
            httpClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing loading lets the user tap start again after a network
                            // failure, with all picks still in place.
                            try {
                                AppUtils.showSnackbar(containerLayout, "Network Error!",false);
                                loading = false;
                                progressDialog.dismiss();
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        String result = jsonObject.getString("status");
                        // Only status "1" counts as success; the flag write and analytics event
                        // happen before any navigation.
                        if (result.equals("1")) {
                            getSharedPreferences("default",MODE_PRIVATE).edit().putBoolean("feed", true).apply();
                            VelsaVioApplication.analytics.track("FeedBuilt",null);
                            try {
                                loading = false;
                                progressDialog.dismiss();
                            } catch (Exception ignored) {
                            }
                            // Navigation runs on the main thread, and finish is held back one
                            // second so the slide transition into MainActivity can start first.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(FeedBuilderActivity.this,MainActivity.class));
                                    overridePendingTransition(R.anim.slide_in_left,R.anim.slide_in_right);
                                }
                            });
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            },1000);
                        } else {
                            // A non-success status is only logged; the dismiss below re-enables
                            // start so the user can retry.
                            ErrorLogger.log(new Exception("Cant build feed"));
                        }
                    } catch (JSONException jsonex) {
                        jsonex.printStackTrace();
                        ErrorLogger.log(jsonex);
                    }
                    // Reached after every response, whether success, error status or unparsable
                    // JSON, so loading is cleared here even on paths that already cleared it; any
                    // exception from dismiss is swallowed.
                    try {
                        loading = false;
                        progressDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception io) {
            // Only errors raised while creating or enqueuing the call reach here, and they are
            // logged with their message.
            ErrorLogger.log("createFeed: "+io.getMessage());
        }
    }
}
