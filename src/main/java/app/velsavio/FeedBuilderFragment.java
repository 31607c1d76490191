/*
 * Lets the user pick feed topics and a gender preference, then sends the choice to the server to
 * rebuild their feed. loadFeedTags fetches the topics and the preselected choices, then on the UI
 * thread builds one checkbox per topic and lays them out in wrapped rows with layoutBoxes.
 * Checkbox listeners keep the shared selectedTags and selectedGenders strings and their counters
 * in step, and updateContinueState mirrors those counters in the status text and button style. The
 * continue button calls buildFeed only once at least five topics and one gender are chosen, and a
 * successful rebuild is reported to the host through FeedUpdateListener.
 */
package app.velsavio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBuilderFragment extends Fragment {

    private LinearLayout tagContainer;
    private TextView continueButton;
    private CheckBox menCheckBox;
    private CheckBox womenCheckBox;
    private TextView statusText;

    /**
     * Number of topic boxes now checked; each box's listener raises and lowers it, including for
     * boxes the server marks as checked.
     */
    int selectedTagCount = 0;
    /**
     * Number of the two gender boxes now checked.
     */
    private int genderSelectionCount = 0;

    private View rootView;
    private Handler uiHandler;

    /**
     * Comma-separated tag values of the checked boxes, normally ending in a comma, e.g. "12,34,";
     * buildFeed strips that last comma before sending.
     */
    String selectedTags = "";
    /**
     * Same format for gender ids; each id is appended with a trailing comma.
     */
    String selectedGenders = "";
    /**
     * True while an update request is in flight, so repeated taps on continue don't start a second
     * one.
     */
    private boolean isBuilding = false;

    /**
     * The host activity, set in onAttach; told only after the server confirms the rebuilt feed.
     */
    FeedUpdateListener listener;
    private Dialog progressDialog;

    /**
     * Stored in onAttach and used for resources, animations, preferences and the progress dialog,
     * including from network callbacks.
     */
    Context context;

    interface FeedUpdateListener {
        void onFeedRebuilt();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, so this handler posts to the UI thread; the failure
        // callbacks use it to touch views from OkHttp's worker thread.
        uiHandler = new Handler(Looper.myLooper());
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);

        // Only the visible case is tracked; hiding the fragment sends nothing.
        if(isVisibleToUser) {
            VelsaVioApplication.analytics.track("EditFeedPageOpen", null);
        }
    }

    @Override
    public void onAttach(Context context1) {
        super.onAttach(context1);
        context = context1;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement FeedUpdateListener; any other activity fails here with a
            // ClassCastException at attach time.
            listener = (FeedBuilderFragment.FeedUpdateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_feed_builder, container, false);

        tagContainer = (LinearLayout) rootView.findViewById(R.id.baapLinear);
        continueButton = (TextView) rootView.findViewById(R.id.startTextView);
        menCheckBox = (CheckBox) rootView.findViewById(R.id.menCheckBox);
        womenCheckBox = (CheckBox)rootView.findViewById(R.id.womenCheckBox);
        statusText = (TextView)rootView.findViewById(R.id.chooseText);

        TextView headTextView = (TextView)rootView.findViewById(R.id.headTextView);

        headTextView.setTypeface(Typeface.SANS_SERIF);

        // Starts the asynchronous fetch; the topic boxes appear only when its response arrives, so
        // the container is empty until then.
        loadFeedTags();


        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Topics are checked before gender: with 3 topics chosen the button wobbles and
                // the snackbar reads "Choose at least 2 more", whatever the gender boxes say.
                if(selectedTagCount < 5) {
                    continueButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.wobble));
                    AppUtils.showSnackbar(continueButton,"Choose at least " + (5 - selectedTagCount) + " more",false);
                } else {
                    if (genderSelectionCount < 1) {
                        continueButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.wobble));
                        AppUtils.showSnackbar(continueButton,"Pick your gender preference",false);
                    } else {
                        buildFeed();
                    }
                }

            }

        });

        // gender tag ids: "299" for the women box, "309" otherwise
        CompoundButton.OnCheckedChangeListener genderListener =  new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Adds a separator when the string has content but no trailing comma, which
                // happens after buildFeed has stripped it; e.g. "299" becomes "299," before the
                // next id is appended.
                if(selectedGenders.length() > 1 && selectedGenders.lastIndexOf(",") + 1 != selectedGenders.length()) {
                    selectedGenders += ",";
                }

                if (isChecked) {
                    genderSelectionCount++;
                    // The id is chosen from the box's label text, so a box whose label contains
                    // "Women" maps to the first id and any other box to the second.
                    selectedGenders += (buttonView.getText().toString().contains("Women")? "299" : "309") + ",";
                } else {
                    genderSelectionCount--;
                    // Removes every occurrence of the id followed by a comma; replaceAll treats
                    // the pattern as a regex, which for these digit-only ids matches literally.
                    selectedGenders = selectedGenders.replaceAll((buttonView.getText().toString().contains("Women")? "299" : "309") + "," , "" );
                }
                updateContinueState();

            }
        };

        // One listener serves both boxes and tells them apart by label text, not by view.
        menCheckBox.setOnCheckedChangeListener(genderListener);

        womenCheckBox.setOnCheckedChangeListener(genderListener);


        return rootView;
    }

    // wraps the items into centered rows that fit the screen width
    private void layoutBoxes(LinearLayout tagContainer, View[] feedItems, Context context1) {
        // Usable row width is the display width less 20dp; if dpToPx gives 60px for 20dp, a 1080px
        // display leaves 1020px.
        int sWidth = (int)(getActivity().getWindowManager().getDefaultDisplay().getWidth() - AppUtils.dpToPx(20.0f, context1));

        tagContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rowLayout = new LinearLayout(context1);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rowLayout.setGravity(Gravity.CENTER);
        // Each row gets bottom padding of twice the 5dp item margin, spacing the rows apart.
        rowLayout.setPadding(0,0,0,(int)AppUtils.dpToPx(5.0f,context1) * 2);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);


        int rowWidth = 0;

        for (View feedItem : feedItems) {
            LinearLayout itemLayout = new LinearLayout(context1);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            itemLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // measure(0, 0) passes UNSPECIFIED specs, so the item reports its natural width, which
            // then becomes its fixed width inside the wrapper.
            feedItem.measure(0, 0);

            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(feedItem.getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);

            int margin = (int)AppUtils.dpToPx(5.0f,context1);
            itemLayoutParams.setMargins(margin, 0, margin, 0);
            itemLayout.addView(feedItem,itemLayoutParams);

            itemLayout.measure(0, 0);

            // Only the item's own width is added here, not its margins; after a row break the
            // count restarts from the wrapper's measured width instead.
            rowWidth += feedItem.getMeasuredWidth();

            // The item that reaches or passes the limit opens the next row instead of joining the
            // current one: with sWidth 1000 and items 400, 400, 300, the first two fill row one
            // (800), the third brings the total to 1100, so row one is committed and row two
            // starts with that item.
            if ( rowWidth >= sWidth) {
                tagContainer.addView(rowLayout);
                rowLayout = new LinearLayout(context1);
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.CENTER);
                rowLayout.setPadding(0,0,0,margin * 2);
                rowLayout.addView(itemLayout,new LinearLayout.LayoutParams(itemLayout.getMeasuredWidth(),itemLayout.getMeasuredHeight()));
                rowWidth = itemLayout.getMeasuredWidth();
            } else {
                rowLayout.addView(itemLayout);
            }


        }

        // Commits the last, partly filled row; with no items this adds a single empty row.
        tagContainer.addView(rowLayout);

    }

    private void loadFeedTags() {

        String baseURL = getString(R.string.API_BASE_URL);
        String APIRoute = getString(R.string.API_ROUTE_GET_EDIT_FEED_BUILDER);

        final List<String> names = new ArrayList<>();
        final List<String> tags = new ArrayList<>();
        final List<Boolean> isChecked = new ArrayList<>();

        // A random counter from 0 to 9 is sent with the request and folded into the auth key.
        int random = new Random().nextInt(10);

        SharedPreferences defaultPreference = getContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        // The stored ID must be an integer string; the "-1" default still parses.
        String userId = defaultPreference.getString("ID", "-1");

        // Worked example: ID "12" and counter 3 give 36, so the key is "36" followed by AUTH_SALT,
        // and its MD5 hex is sent as auth_key.
        int factorOfId = Integer.parseInt(userId) * random;

        String key = String.valueOf(factorOfId) + AppUtils.AUTH_SALT;

        final OkHttpClient client = new OkHttpClient();
        MultipartBody formBody;

        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(key));
        formBuilder.addFormDataPart("counter", String.valueOf(random));

        formBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseURL + APIRoute);
        requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
        // post() replaces the empty body set by method(), so the multipart form is what goes out.
        requestBuilder.post(formBody);

        Request request = requestBuilder.build();

        try {

            // enqueue returns at once; both callbacks run later on OkHttp's worker thread, not the
            // UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    // Failure only shows a snackbar, with no retry, and the topic area stays
                    // empty; exceptions from showing it are discarded.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                AppUtils.showSnackbar(rootView,"Network Error!",false);

                            } catch(Exception e) {}
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {

                        // The body is read and parsed on the worker thread; a parse or field error
                        // lands in the outer catch and is logged, leaving the screen without topic
                        // boxes.
                        JSONObject obj = new JSONObject(response.body().string());

                        String status = obj.getString("status");

                        // Only status "1" is handled; any other status ends the callback without a
                        // message.
                        if (status.equals("1")) {
                            // The three lists are filled in the same order, so index i in names,
                            // tags and isChecked refers to the same topic.
                            JSONArray feedTags = obj.getJSONArray("feed_tags");
                            for(int i=0;i<feedTags.length();i++) {
                                names.add(feedTags.getJSONObject(i).getString("display_name"));
                                tags.add(feedTags.getJSONObject(i).getString("tags"));
                                isChecked.add(feedTags.getJSONObject(i).getBoolean("is_checked"));
                            }

                            final JSONArray genderTags = obj.getJSONArray("gender_tags");

                            Log.d("hey","onResponse: gender = " + genderTags.length());

                            // Views are built on the UI thread through the activity, after the
                            // lists are complete.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("hey","onResponse: gender = " + genderTags.length());
                                    for (int i =0; i < genderTags.length(); i++) {
                                        try {
                                            Log.d("hey","onResponse: genderi = " + genderTags.get(0));
                                            // Each gender id from the server checks its box;
                                            // setChecked(true) fires the gender listener, which
                                            // counts it and appends the id just as a user tap
                                            // would.
                                            if (genderTags.getString(i).equals("299")) {
                                                womenCheckBox.setChecked(true);
                                                // Shows the checked drawable at once, without its
                                                // transition animation.
                                                womenCheckBox.jumpDrawablesToCurrentState();
                                                womenCheckBox.callOnClick();
                                            } else if (genderTags.getString(i).equals("309")){
                                                menCheckBox.setChecked(true);
                                                menCheckBox.jumpDrawablesToCurrentState();
                                                menCheckBox.callOnClick();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // One box per topic, collected here for layoutBoxes.
                                    final android.support.v7.widget.AppCompatCheckBox[] boxs = new android.support.v7.widget.AppCompatCheckBox[names.size()];
                                    for(int z = 0 ; z < names.size(); z++) {
                                        final android.support.v7.widget.AppCompatCheckBox box =  (android.support.v7.widget.AppCompatCheckBox)getActivity().getLayoutInflater().inflate(R.layout.feed_item,null);
                                        box.setText(names.get(z));
                                        // The tag value, not the display name, is what goes into
                                        // selectedTags.
                                        box.setTag(tags.get(z));
                                        box.setTypeface(Typeface.SANS_SERIF);
                                        box.setButtonDrawable(getResources().getDrawable(R.drawable.onboardingadd));
                                        // The listener is attached before the setChecked call
                                        // further down, so server-preselected topics are counted
                                        // too.
                                        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                // Adds a missing separator first, as for genders,
                                                // but only once the string is longer than two
                                                // characters.
                                                if(selectedTags.length() > 2 && selectedTags.lastIndexOf(",") + 1 != selectedTags.length()) {
                                                    selectedTags += ",";}
                                                if (isChecked) {
                                                    selectedTagCount++;
                                                    box.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white_fill));
                                                    box.setTextColor(getResources().getColor(R.color.myPinkColor));
                                                    box.setButtonDrawable(getResources().getDrawable(R.drawable.onboardingtick));
                                                    selectedTags += box.getTag().toString() + ",";
                                                } else {
                                                    selectedTagCount--;
                                                    box.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white));
                                                    box.setTextColor(getResources().getColor(android.R.color.white));
                                                    box.setButtonDrawable(getResources().getDrawable(R.drawable.onboardingadd));
                                                    // Wrapping in commas makes the match whole-entry:
                                                    // with "12,34," unchecking 12 turns ",12,34," into
                                                    // ",34," and then "34,"; a tag "2" would not match
                                                    // inside "12".
                                                    selectedTags = ("," + selectedTags).replace("," + box.getTag().toString() + "," , "," ).substring(1);
                                                }
                                                updateContinueState();
                                            }
                                        });

                                        boxs[z] = box;

                                        // Preselects topics the server marks checked; setChecked
                                        // fires the listener above, updating the count, the string
                                        // and the box styling.
                                        if (isChecked.get(z)) {
                                            box.setChecked(true);
                                            box.callOnClick();
                                        }

                                    }

                                    layoutBoxes(tagContainer,boxs,context);
                                }
                            });

                        }
                    } catch(Exception e) {
                        ErrorLogger.log(e);
                        e.printStackTrace();
                    }
                }
            });

        } catch(Exception e) { e.printStackTrace();}
    }

    private void updateContinueState() {
        // Three states: nothing chosen only changes the text; fewer than five topics, or no
        // gender, leave the button outlined; five or more topics with a gender switch it to the
        // filled background with pink text.
        if (selectedTagCount == 0 ) {
            statusText.setText("Choose at least 5");
        } else if (selectedTagCount < 5) {
            statusText.setText("Choose at least " + (5-selectedTagCount)  + " more");
            continueButton.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white_thick));
            continueButton.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            if ( genderSelectionCount > 0) {
                statusText.setText("You can continue");
                continueButton.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white_fill));
                continueButton.setTextColor(getResources().getColor(R.color.myPinkColor));
            } else {
                statusText.setText("Pick your gender preference");
                continueButton.setBackground(getResources().getDrawable(R.drawable.round_corner_drawable_white_thick));
                continueButton.setTextColor(getResources().getColor(android.R.color.white));
            }
        }
    }

    private void buildFeed() {

        // Ignores taps while a request is pending; the flag is cleared again in both callbacks.
        if(isBuilding) {
            return;
        }

        // A blocking progress dialog: transparent window, content set after show(), and no
        // dismissal by tapping outside.
        progressDialog = new Dialog(context);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.setCanceledOnTouchOutside(false);



        isBuilding = true;

        String baseURL = getString(R.string.API_BASE_URL);
        String APIRoute = getString(R.string.API_ROUTE_UPDATE_USER_FEED);

        // Strips one trailing comma from each list before sending, e.g. "12,34," becomes "12,34".
        // This changes the fields themselves, which is why the listeners re-add a separator later;
        // the click checks ensure both strings are non-empty here.
        if(selectedTags.lastIndexOf(",") + 1 == selectedTags.length()) {
            selectedTags = selectedTags.substring(0,selectedTags.length() - 1);
        }

        if(selectedGenders.lastIndexOf(",") + 1 == selectedGenders.length()) {
            selectedGenders = selectedGenders.substring(0,selectedGenders.length() - 1);
        }

        // Same counter and auth key scheme as loadFeedTags.
        int random = new Random().nextInt(10);

        SharedPreferences defaultPreference = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        String userId = defaultPreference.getString("ID", "-1");

        int factorOfId = Integer.parseInt(userId) * random;

        String key = String.valueOf(factorOfId) + AppUtils.AUTH_SALT;

        final OkHttpClient client = new OkHttpClient();

        MultipartBody formBody;


        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(key));
        formBuilder.addFormDataPart("counter", String.valueOf(random));
        // These two parts carry the comma-separated lists built by the checkbox listeners.
        formBuilder.addFormDataPart("tags",selectedTags);
        formBuilder.addFormDataPart("gender_tags",selectedGenders);
        formBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseURL + APIRoute);
        requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
        requestBuilder.post(formBody);



        Request request = requestBuilder.build();

        try {

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failure is handled on the UI thread: a snackbar, then the flag is cleared
                    // and the dialog closed so the user can try again.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppUtils.showSnackbar(tagContainer,"Network Error!",false);
                                isBuilding = false;
                                progressDialog.dismiss();
                            } catch(Exception ex) {}

                        }

                    });

                }
                @Override
                public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    try {

                        JSONObject obj = new JSONObject(response.body().string());

                        String status = obj.getString("status");

                        if (status.equals("1")) {

                            // On success, records in preferences that a feed exists, tracks the
                            // event, and marks HomeFragment to refresh on resume before notifying
                            // the host.
                            context.getSharedPreferences("default",Context.MODE_PRIVATE).edit().putBoolean("feed",true).apply();
                            VelsaVioApplication.analytics.track("FeedReBuilt", null);

                            // These calls run on the worker thread; any exception they raise is
                            // discarded.
                            try {
                                isBuilding = false;
                                progressDialog.dismiss();
                                HomeFragment.refreshOnResume = true;
                                listener.onFeedRebuilt();
                            } catch(Exception ex) {}

                        } else {
                            // A non-success status is only logged; the user sees the dialog close
                            // with no message.
                            ErrorLogger.log(new Exception("Cant build feed") );
                        }

                    } catch(JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.log(e);
                    }
                    // Runs after success, failure status and JSON errors alike, so in each of
                    // those cases the dialog closes and the flag resets.
                    try {
                        isBuilding = false;
                        progressDialog.dismiss();
                    } catch(Exception ex) {}

                }

            });

        } catch(Exception e) {
            // Only errors thrown while enqueueing land here; request failures go to onFailure.
            ErrorLogger.log("createFeed: " + e.getMessage());
        }


    }


}
