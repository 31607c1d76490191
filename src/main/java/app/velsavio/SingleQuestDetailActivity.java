/*
 * Shows one quest. It posts the quest id and the user's auth fields to the server, then binds the
 * JSON reply on the main thread into one of three views: a vote layout, a regular layout with tags
 * and a horizontal row of finds, or a moderation notice when the quest is not active. The boxed
 * flag isYayNay picks the layout and decides which view fields initViews fills, and so which of
 * them the binding and refresh code may touch. Follow counts are written to the local COMMON table
 * and read back in onResume, so changes made on other screens appear on return.
 */
package app.velsavio;

import android.support.v4.util.Pair;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.libaml.android.view.chip.ChipLayout;
import com.squareup.picasso.Picasso;

import app.velsavio.database.DatabaseManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleQuestDetailActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Parsed from the same reply string as the rest of the binding. Its follow flag decides what
     * toggleFollow does and is rewritten by refreshQuestInfo. Its comments give the count text and
     * the extra handed to CommentsActivity.
     */
    private app.velsavio.model.QuestDetail questData;
    /**
     * Built only for regular quests and left null for vote quests, which is why refreshSaveButtons
     * checks it first. Each find row reads the same position i from every one of its arrays.
     */
    private app.velsavio.model.SubmissionBatch findData;
    /**
     * Comes from the quest_id extra. It is sent with every request, stored as QUEST_ID in COMMON
     * and used as the key for commentCountCache.
     */
    String questId;
    private ImageView questImage;
    private TextView descriptionView;
    private TextView titleView;
    TextView savedByView;
    private TextView handleView;
    private TextView addFindView;
    private ImageView handleImageView;
    private TextView commentsCountView;
    RecyclerView similarRecycler;
    /**
     * Full-size URL of the first quest image. It stays null until a reply is bound, and openQuest
     * skips the download while it is null.
     */
    private String imageUrl;
    /**
     * Set only when the reply carries SAQ_QID. openQuest then opens that quest instead of starting
     * a new one from the image.
     */
    private String redirectQuestId;
    private com.squareup.picasso.Target target; // held here: the image loader keeps its target only weakly
    private LinearLayout findsLayout, tagLayout;
    RelativeLayout yayButton;
    private RelativeLayout nayButton;
    /**
     * These and the other vote views are looked up only in vote mode and stay null for regular
     * quests.
     */
    View voteLoader, yayProgress, nayProgress;
    TextView yayProgressText, nayProgressText, yayView;
    private TextView helpAddFindView;
    LinearLayout voteButtonLayout;
    /**
     * Bound to the main looper. OkHttp callbacks run on worker threads, so they post here before
     * touching any view.
     */
    Handler mainHandler;
    private Toolbar toolbar;
    /**
     * Taken from the yayNay extra, or false when it is absent. bindQuestData replaces it from
     * ITEM_RELATION when the layout has not been built yet. It is boxed and unboxed wherever it is
     * tested.
     */
    Boolean isYayNay;
    /**
     * firstResume makes onResume skip the refresh that follows onCreate, because the network reply
     * does the first binding. moderated blocks later refreshes and empties the menu. enableAddFind
     * turns true when the reply's ENABLE_ADD_FIND is "0", which greys the add-find links and swaps
     * in the sponsored dialog.
     */
    private boolean firstResume = true, moderated = false, enableAddFind = false;
    /**
     * Static and shared by every instance, mapping a quest id to the comment count text. onResume
     * shows the entry for this quest once and then removes it, so a later resume keeps the view's
     * text unless a new entry is put.
     */
    public static ConcurrentHashMap<String, String> commentCountCache = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBooleanExtra gives false both when the extra is missing and when it is false; the
        // hasExtra check below tells those two cases apart.
        this.isYayNay = getIntent().getBooleanExtra("yayNay", false);
        this.questId = getIntent().getStringExtra("quest_id");
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The presence of the extra picks the path, not its value. With the extra, the layout is
        // built at once from the intent's flag and the load starts inside initViews. Without it,
        // the request goes first and bindQuestData builds the layout once ITEM_RELATION tells
        // which kind of quest this is.
        if (getIntent().hasExtra("yayNay")) {
            initViews(false);
        } else {
            loadQuestData();
        }
    }

    /**
     * Sends an analytics event and then an asynchronous POST for the quest. The reply text reaches
     * bindQuestData on the main thread. A network failure, or any exception thrown while binding,
     * shows the failure dialog.
     */
    private void loadQuestData() {

        //based on this call make view
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("quest_id", questId);
            jsonObject.put("page", "single_qd_page");
            VelsaVioApplication.analytics.track("QuestOpened", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log(e);
        }
        String serverUrl = getString(R.string.API_BASE_URL);
        String route = getString(R.string.API_ROUTE_QUEST_DATA);
        OkHttpClient client = new OkHttpClient();
        Random random = new Random();
        // Random counter from 0 to 9, sent as "counter" and multiplied into the key. For example,
        // user "7" with counter 3 gives "21" followed by AUTH_SALT, which md5Hex hashes into
        // auth_key.
        int int_random = random.nextInt(10);

        SharedPreferences prefs = this.getSharedPreferences(
                "default", Context.MODE_PRIVATE);
        // This is the stored user id, or "0" when none is saved. Integer.parseInt reads it as a
        // number to build the key.
        String userId = prefs.getString("ID", "0");
        String authKey = (Integer.parseInt(userId) * int_random) + AppUtils.AUTH_SALT;
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
        formBuilder.addFormDataPart("counter", String.valueOf(int_random));
        formBuilder.addFormDataPart("quest_id", questId);
        MultipartBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(serverUrl + route);
        // The empty body given to method() is replaced by post(formBody) on the next line, so the
        // request carries the multipart form.
        requestBuilder.method("POST", RequestBody.create(null, new byte[]{}));
        requestBuilder.post(formBody);
        Request request = requestBuilder.build();
        try {
            // enqueue returns at once. Both callbacks run later on an OkHttp worker thread, which
            // is why each one posts to mainHandler.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoadFailure();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws EOFException,
                        InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    // The body is read here on the worker thread because reading it is blocking
                    // I/O. The body goes to bindQuestData whatever the response code; text that is
                    // not the expected JSON throws there and leads to the failure dialog.
                    final String responseData = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bindQuestData(responseData);
                            } catch (Exception e) {
                                showLoadFailure();
                                e.printStackTrace();
                                ErrorLogger.log(e);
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
     * Modal message whose only button finishes the activity. It is used for network failures and
     * for any exception thrown during binding.
     */
    private void showLoadFailure() {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(SingleQuestDetailActivity.this);
        alert.setMessage("Sorry we could not load this quest. Please try again later");
        alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.show();
    }

    /**
     * Builds the screen from the reply. The keys ACTIVE, IMAGE, TITLE, DESCRIPTION, USER_PROFILE
     * and the counts for the current mode must be present; a missing one throws JSONException to
     * the caller, which shows the failure dialog. The steps run in order: moderation check, layout
     * creation if needed, vote or follow state, images, text, the COMMON row, tags and finds, and
     * the comment count last.
     */
    private void bindQuestData(String dataString) throws JSONException {
        JSONObject jsonObject = new JSONObject(dataString);
        // SAQ_QID is optional; when it is absent, redirectQuestId keeps its earlier value.
        if (jsonObject.has("SAQ_QID")) {
            redirectQuestId = jsonObject.getString("SAQ_QID");
        }
        // Any ACTIVE other than "Y" shows the moderation layout. "D" shows the removed text and
        // every other value the moderation text. The method returns before any other view field is
        // bound.
        if (!jsonObject.getString("ACTIVE").equals("Y")) {
            setContentView(R.layout.fragment_pager_list_quest_moderation);
            this.moderated = true;
            // moderated is set before invalidateOptionsMenu, so the rebuilt menu comes out empty.
            invalidateOptionsMenu();
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("");
            AppUtils.setToolbarFont(toolbar);
            Picasso.with(SingleQuestDetailActivity.this).load(jsonObject.getJSONArray("IMAGE").getString(0))
                    .into((ImageView) findViewById(R.id.imageView));
            if (jsonObject.getString("ACTIVE").equals("D")) {
                ((TextView) findViewById(R.id.textView)).setText("This quest has been removed.");
            } else {
                ((TextView) findViewById(R.id.textView)).setText("This quest is under moderation.");
            }
            // When initViews ran first, a recycler from the replaced layout still holds an
            // adapter; it is detached here.
            if (this.similarRecycler != null) {
                this.similarRecycler.setAdapter(null);
            }
            return;
        }
        // A null recycler means initViews has not run, that is, onCreate had no yayNay extra.
        // ITEM_RELATION "6" marks a vote quest and any other value a regular one.
        if (this.similarRecycler == null) {
            if (jsonObject.getString("ITEM_RELATION").equals("6")) {
                this.isYayNay = Boolean.valueOf(true);
            } else {
                this.isYayNay = Boolean.valueOf(false);
            }
            initViews(true);
        }
        ((SimilarQuestAdapter) this.similarRecycler.getAdapter()).loadSimilarQuests(this.questId);
        // One listener serves both vote buttons and tells them apart by comparing the clicked view
        // with yayButton.
        VoteClickListener listener = new VoteClickListener(this);
        this.savedByView.setClickable(true);
        if (this.isYayNay.booleanValue()) {
            this.commentsCountView.setVisibility(View.VISIBLE);
            this.voteButtonLayout.setVisibility(View.VISIBLE);
            this.yayView = (TextView) findViewById(R.id.yay);
            TextView naysay = (TextView) findViewById(R.id.nay);
            this.yayButton.setOnClickListener(listener);
            this.nayButton.setOnClickListener(listener);
            // A USER_VOTESTATUS other than "0" means the user has already voted. The buttons are
            // then made INVISIBLE, keeping their space, and the result bars are shown in their
            // place.
            if (!jsonObject.getString("USER_VOTESTATUS").equals("0")) {
                this.voteButtonLayout.setVisibility(View.INVISIBLE);
                this.voteLoader.setVisibility(View.VISIBLE);
                this.yayProgressText.setVisibility(View.VISIBLE);
                this.nayProgressText.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = this.yayProgress.getLayoutParams();
                // Bar width is the percentage times 1.3 dp, so 100% gives 130 dp and 40% gives 52
                // dp. VOTEPER1 and VOTEPER2 arrive as strings that must parse as integers.
                params.width = (int) AppUtils.dpToPx((float) (Integer.parseInt(jsonObject.getString("VOTEPER1")) * 1.3d), this);
                this.yayProgress.setLayoutParams(params);
                this.yayProgressText.setText(Integer.parseInt(jsonObject.getString("VOTEPER1")) + "%");
                params = this.nayProgress.getLayoutParams();
                params.width = (int) AppUtils.dpToPx((float) (Integer.parseInt(jsonObject.getString("VOTEPER2")) * 1.3d), this);
                this.nayProgress.setLayoutParams(params);
                this.nayProgressText.setText(Integer.parseInt(jsonObject.getString("VOTEPER2")) + "%");
            }
        }
        this.imageUrl = jsonObject.getJSONArray("IMAGE").getString(0);
        // Picks a smaller variant to show first. A URL that contains the host named here gets
        // "/web" appended. Any other URL gets "_notif" inserted before its last dot, so
        // ".../pic.jpg" becomes ".../pic_notif.jpg". A URL with no dot makes lastIndexOf return
        // -1, and substring then throws.
        String imageToShow = (this.imageUrl.contains("questsite.example") ? this.imageUrl + "/web" : this.imageUrl.substring(0, this.imageUrl.lastIndexOf('.')) + "_notif" + this.imageUrl.substring(this.imageUrl.lastIndexOf('.')));
        com.squareup.picasso.RequestCreator requestCreator = Picasso.with(this).load(imageToShow);
        requestCreator.noFade();
        requestCreator.transform(new ImageTransform(this));
        // Whether the variant loads or fails, the full imageUrl is loaded next. The view's current
        // drawable is the placeholder, so the variant stays visible until the full image replaces
        // it.
        requestCreator.into(questImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                reloadImage();
            }

            @Override
            public void onError() {
                reloadImage();
            }

            private void reloadImage() {
                com.squareup.picasso.RequestCreator rc = Picasso.with(SingleQuestDetailActivity.this).load(SingleQuestDetailActivity.this.imageUrl);
                rc.placeholder(SingleQuestDetailActivity.this.questImage.getDrawable());
                rc.into(questImage);
            }
        });
        this.questImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared-element transition needs the status-bar background view, which is
                // looked up only on Lollipop and later. On older versions statusBar stays null,
                // validPair turns false and the full-screen activity starts without the animation.
                View statusBar = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    statusBar = findViewById(android.R.id.statusBarBackground);
                boolean validPair = toolbar != null;
                validPair &= questImage != null;
                validPair &= statusBar != null;
                if (validPair) {
                    Pair statusPair = null, toolbarPair, imagePair;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        statusPair = Pair.create(statusBar, "android:status:background");
                    // The pair names must match the transition names on the shared views;
                    // initViews gives the toolbar "toolbar".
                    toolbarPair = Pair.create(toolbar, "toolbar");
                    imagePair = Pair.create(questImage, "full_image");
                    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(SingleQuestDetailActivity.this, statusPair, toolbarPair, imagePair);
                    startActivity(new Intent(SingleQuestDetailActivity.this, FullScreenImageActivity.class).putExtra("image", SingleQuestDetailActivity.this.imageUrl), options.toBundle());
                } else {
                    startActivity(new Intent(SingleQuestDetailActivity.this, FullScreenImageActivity.class).putExtra("image", SingleQuestDetailActivity.this.imageUrl));
                }
            }
        });
        this.descriptionView.setText(jsonObject.getString("DESCRIPTION"));
        this.titleView.setText(jsonObject.getString("TITLE"));
        this.commentsCountView.setTag(this.questId);
        if (this.isYayNay.booleanValue()) {
            // A vote quest shows the total number of votes. TYPE1_COUNT "12" and TYPE2_COUNT "30"
            // are parsed and added to give "42", instead of being joined into "1230".
            this.savedByView.setText("" + (Integer.parseInt(jsonObject.getJSONObject("VOTECOUNT").getString("TYPE1_COUNT")) + Integer.parseInt(jsonObject.getJSONObject("VOTECOUNT").getString("TYPE2_COUNT"))));
        } else {
            this.savedByView.setText("" + jsonObject.getString("NUMBER_OF_FOLLOWERS"));
            // A USER_FOLLOWSTATUS of "1" gets the green icon; any other value gets the grey one.
            if (jsonObject.getString("USER_FOLLOWSTATUS").equals("1")) {
                this.savedByView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongreen, 0, 0, 0);
            } else {
                this.savedByView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongrey, 0, 0, 0);
            }
            // the counters the save form and unsave write to, and onResume reads back, as the list screens keep them
            android.content.ContentValues common = new android.content.ContentValues();
            // Only these three columns are written; other columns of an existing row keep their
            // values.
            common.put("QUEST_ID", this.questId);
            common.put("NUMBER_OF_FOLLOWERS", jsonObject.getString("NUMBER_OF_FOLLOWERS"));
            common.put("USER_FOLLOWSTATUS", jsonObject.getString("USER_FOLLOWSTATUS"));
            android.database.sqlite.SQLiteDatabase database = DatabaseManager.getInstance().open();
            // With CONFLICT_IGNORE, the insert returns -1 when the row is not added, for example
            // when the table's uniqueness rule already holds a row for this quest. The update then
            // writes the same values onto the row matching QUEST_ID.
            if (database.insertWithOnConflict("COMMON", null, common, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE) == -1)
                database.update("COMMON", common, "QUEST_ID = ?", new String[]{this.questId});
            DatabaseManager.getInstance().close();
        }
        this.savedByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
        // The listener is set in both modes, but for vote quests the view is made unclickable
        // here, undoing the setClickable(true) done earlier.
        if (isYayNay) {
            this.savedByView.setClickable(false);
        }
        this.handleView.setText(jsonObject.getJSONObject("USER_PROFILE").getString("HANDLE"));
        // The profile id is kept as the view's tag. handleClick reads it and does nothing while
        // the tag is still null.
        this.handleView.setTag(jsonObject.getJSONObject("USER_PROFILE").getString("ID"));
        // The profile photo is optional; any failure, such as a missing key, leaves the image view
        // empty.
        try {
            Picasso.with(this).load(jsonObject.getJSONObject("USER_PROFILE").getJSONObject("PROFILE_PHOTO").getString("small")).into(this.handleImageView);

        } catch (Exception e) {
            //oh well can't load
        }
        // QuestDetail and SubmissionBatch parse the raw reply string again rather than reusing the
        // JSONObject built above.
        this.questData = new app.velsavio.model.QuestDetail(dataString);
        if (!isYayNay) {
            this.findData = new app.velsavio.model.SubmissionBatch(dataString);
            // Removes the find rows left by an earlier bind before new ones are added.
            findsLayout.removeAllViewsInLayout();

            // Only the exact string "0" sets the flag. A missing key or any other value leaves it
            // as it was.
            if (jsonObject.has("ENABLE_ADD_FIND") && jsonObject.getString("ENABLE_ADD_FIND") != null && jsonObject.getString("ENABLE_ADD_FIND").equals("0")) {
                //sponsord
                enableAddFind = true;
            }
            // getTagValues gives the text shown and getTagNames gives the id stored as the view's
            // tag, both read at the same index, so the names array must be at least as long as the
            // values array.
            String[] tagList = questData.getTagValues();
            int index = 0;
            for (String tag : tagList) {
                TextView tagTextView = new TextView(this);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // All sizes are multiples of 2 dp: a 10 dp end margin, padding of 14, 6, 14 and 4
                // dp, and a 60 dp minimum width.
                int dpInPx = (int) (AppUtils.dpToPx(2, this));
                textParams.setMarginEnd(5 * dpInPx);
                tagTextView.setLayoutParams(textParams);
                tagTextView.setText(tag);
                tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tagTextView.setGravity(Gravity.CENTER);
                tagTextView.setPadding(7 * dpInPx, 3 * dpInPx, 7 * dpInPx, 2 * dpInPx);
                tagTextView.setMinimumWidth(30 * dpInPx);
                tagTextView.setTag(questData.getTagNames()[index]);
                tagTextView.setBackgroundResource(R.drawable.round_corner_drawable);
                tagLayout.addView(tagTextView);
                tagTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens SearchedActivity with the label shown on the chip and the tag id
                        // held on the view.
                        startActivity(new Intent(SingleQuestDetailActivity.this, SearchedActivity.class).putExtra("tag", ((TextView) v).getText().toString()).putExtra("tagID", (String) v.getTag()));
                    }
                });
                index++;
            }
            this.addFindView.setPaintFlags(addFindView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The paint flags are ORed with UNDERLINE_TEXT_FLAG, keeping whatever flags were
            // already set.
            this.helpAddFindView.setPaintFlags(addFindView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            helpAddFindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddFindDialog();
                }
            });
            this.addFindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddFindDialog();
                }
            });
            // When the flag is set, both links turn grey and showAddFindDialog opens the sponsored
            // notice instead of the URL form.
            if (enableAddFind) {
                addFindView.setTextColor(getResources().getColor(R.color.myGray));
                helpAddFindView.setTextColor(getResources().getColor(R.color.myGray));
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int margin = (int) AppUtils.dpToPx(5, this);
            // Adds one find_item row per find, tagged with the find id. refreshSaveButtons finds
            // each row again through findViewWithTag with that id.
            for (int i = 0; i < findData.getCount(); i++) {
                View viewToLoad = inflater.inflate(R.layout.find_item, null);
                viewToLoad.setTag(findData.getIds()[i]);
                ((TextView) viewToLoad.findViewById(R.id.storeText)).setText(findData.getStoreNames()[i]);
                ((TextView) viewToLoad.findViewById(R.id.descriptionTextView)).setText(findData.getTitles()[i]);
                FrameLayout imageFrame = (FrameLayout) viewToLoad.findViewById(R.id.imageFrame);
                final ImageView saveButton = (ImageView) viewToLoad.findViewById(R.id.saveButtonImage);
                final TextView buyText = (TextView) viewToLoad.findViewById(R.id.buyText);
                final ImageView findImage = (ImageView) viewToLoad.findViewById(R.id.imageView);
                // Every find image gets the transition name "full_image"; only the view put in the
                // pair at click time takes part in the animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    findImage.setTransitionName("full_image");
                }
                // The tag string "saved" or "unsaved" is the state that the save click and the
                // detail intent read. The unsaved branch sets only the tag and leaves the layout's
                // own icon.
                if (findData.getFollowStatuses()[i]) {
                    saveButton.setImageDrawable(getResources().getDrawable(R.drawable.detailsaveicongreen));
                    saveButton.setTag("saved");
                } else {
                    saveButton.setTag("unsaved");
                }
                final TextView promoText = viewToLoad.findViewById(R.id.promoText);
                // The promo line is hidden when the offer array is absent or the entry is the
                // literal string "null".
                if (findData.getOfferQuotes() == null || findData.getOfferQuotes()[i].equals("null")) {
                    promoText.setVisibility(View.GONE);
                } else {
                    // "|" separators are shown as spaces.
                    promoText.setText(findData.getOfferQuotes()[i].replaceAll("\\|", " "));
                    final int promoIndex = i;
                    promoText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Only the text after the first ":" is copied, trimmed, so "Code:
                            // SAVE10" copies "SAVE10". With no ":", indexOf gives -1 and the whole
                            // string is copied.
                            ClipData clip = ClipData.newPlainText("Promo code", findData.getOfferQuotes()[promoIndex].substring(findData.getOfferQuotes()[promoIndex].indexOf(":") + 1).trim());
                            Toast.makeText(SingleQuestDetailActivity.this, "Copied!", Toast.LENGTH_LONG).show();
                            clipboard.setPrimaryClip(clip);
                            try {
                                JSONObject prop = new JSONObject();
                                prop.put("code", findData.getOfferQuotes()[promoIndex].substring(findData.getOfferQuotes()[promoIndex].indexOf(":") + 1).trim());
                                prop.put("find_id", findData.getIds()[promoIndex]);
                                prop.put("page", "single_qd");
                                VelsaVioApplication.analytics.track("PromoCodeCopied", prop);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
                // The index is copied into a final local so each row's listeners keep their own
                // position.
                final int findIndex = i;
                viewToLoad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the find's fields by index, plus the saved state read from the
                        // button's tag at click time.
                        startActivity(new Intent(SingleQuestDetailActivity.this, SingleFindDetailActivity.class).putExtra("image", findData.getImages()[findIndex]).putExtra("store", findData.getStoreNames()[findIndex]).putExtra("id", findData.getIds()[findIndex]).putExtra("url", findData.getUrls()[findIndex]).putExtra("saves", findData.getHearts()[findIndex]).putExtra("description", findData.getTitles()[findIndex]).putExtra("promo", findData.getOfferQuotes()[findIndex]).putExtra("page", "single_qd").putExtra("saved", "saved".equals(saveButton.getTag())));
                    }
                });
                buyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("name", findData.getTitles()[findIndex]);
                            object.put("url", findData.getUrls()[findIndex]);
                            object.put("find_id", findData.getIds()[findIndex]);
                            VelsaVioApplication.analytics.track("BuyClicked", object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The analytics event is sent first; the purchase link then opens in
                        // WebViewActivity with the find's title.
                        startActivity(new Intent(SingleQuestDetailActivity.this, WebViewActivity.class).putExtra("url", SingleQuestDetailActivity.this.findData.getUrls()[findIndex]).putExtra("title", findData.getTitles()[findIndex]));
                    }
                });
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A saved find is unsaved through UnheartFindTask. Its result is posted to
                        // the main thread, and refreshSaveButtons re-reads every button from
                        // COMMON whatever the outcome. An unsaved find opens SaveFormActivity
                        // instead, and the change shows on return through onResume.
                        if (saveButton.getTag().equals("saved")) {
                            new AppUtils.UnheartFindTask(findData.getIds()[findIndex], SingleQuestDetailActivity.this, new AppUtils.UnheartFindTask.UnheartCallback() {
                                @Override
                                public void onResult(final boolean success) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!success) {
                                                AppUtils.showSnackbar(saveButton, "Network error!", false);
                                            }
                                            refreshSaveButtons();
                                        }
                                    });
                                }
                            });
                        } else {
                            startActivity(new Intent(SingleQuestDetailActivity.this, SaveFormActivity.class).putExtra("find_id", findData.getIds()[findIndex]).putExtra("find_img", findData.getImages()[findIndex]));
                            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        }
                    }
                });
                float imageViewWidth = AppUtils.dpToPx(124, SingleQuestDetailActivity.this);
                // The frame width is 124 dp divided by height over width, capped at 150 dp. Height
                // 200 and width 100 give 62 dp; height 100 and width 200 give 248 dp, which is
                // capped to 150. Both sizes are strings parsed as floats.
                if (imageViewWidth / (Float.valueOf(findData.getHeights()[i]) / Float.valueOf(findData.getWidths()[i])) > AppUtils.dpToPx(150, SingleQuestDetailActivity.this)) {
                    imageViewWidth = AppUtils.dpToPx(150, SingleQuestDetailActivity.this);
                } else {
                    imageViewWidth = imageViewWidth / (Float.valueOf(findData.getHeights()[i]) / Float.valueOf(findData.getWidths()[i]));
                }
                ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
                layoutParams.width = (int) (imageViewWidth);
                imageFrame.setLayoutParams(layoutParams);
                Picasso.with(this).load(findData.getImages()[i]).into((ImageView) viewToLoad.findViewById(R.id.imageView));
                final int frameIndex = i;
                // Same transition logic as the quest image, but with this row's image and its URL.
                imageFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View statusBar = null;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            statusBar = findViewById(android.R.id.statusBarBackground);
                        boolean validPair = toolbar != null;
                        validPair &= findImage != null;
                        validPair &= statusBar != null;
                        if (validPair) {
                            Pair statusPair = null, toolbarPair, imagePair;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                                statusPair = Pair.create(statusBar, "android:status:background");
                            toolbarPair = Pair.create(toolbar, "toolbar");
                            imagePair = Pair.create(findImage, "full_image");
                            android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(SingleQuestDetailActivity.this, statusPair, toolbarPair, imagePair);
                            startActivity(new Intent(SingleQuestDetailActivity.this, FullScreenImageActivity.class).putExtra("image", findData.getImages()[frameIndex]), options.toBundle());
                        } else {
                            startActivity(new Intent(SingleQuestDetailActivity.this, FullScreenImageActivity.class).putExtra("image", findData.getImages()[frameIndex]));
                        }

                    }
                });
                // A view inflated with a null parent has no layout params until addView gives it
                // LinearLayout ones, so the cast and margin change must follow addView. The end
                // margin is 3 × 5 dp, that is 15 dp.
                this.findsLayout.addView(viewToLoad);
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) viewToLoad.getLayoutParams();
                linearLayoutParams.setMargins(0, 0, 3 * margin, 0);
                viewToLoad.setLayoutParams(linearLayoutParams);
            }
            // The check uses the quest's latest find images, not findData. With none, the row and
            // the underlined link are hidden and the help link is shown.
            if (this.questData.getLatestFindImages().length < 1) {
                this.findsLayout.setVisibility(View.GONE);
                this.addFindView.setVisibility(View.GONE);
                this.helpAddFindView.setVisibility(View.VISIBLE);
            }
        }

        // Shows the length of the comments array from the reply; onResume may replace it with the
        // text from commentCountCache.
        this.commentsCountView.setText("" + this.questData.getComments().length);
        this.commentsCountView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SingleQuestDetailActivity.this, CommentsActivity.class).putExtra("comments", questData.getComments()).putExtra("quest_id", questData.getId()));
            }
        });
    }

    /**
     * Opens one of two dialogs depending on enableAddFind: a sponsored notice that only closes, or
     * a URL form that leads to showWebViewDialog. Both dialogs clear the window background so the
     * layout's own shape shows.
     */
    private void showAddFindDialog() {
        if (enableAddFind) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.setContentView(R.layout.add_find_sponsored_dialog);
            TextView submitButton = dialog.findViewById(R.id.submitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.setContentView(R.layout.add_find_dialog);
            TextView submitButton = dialog.findViewById(R.id.submitButton);
            final EditText urlEditText = dialog.findViewById(R.id.urlEditText);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String goToUrl = urlEditText.getText().toString();
                    // Input that is empty or only spaces is ignored, and the dialog stays open.
                    if (goToUrl.replaceAll(" ", "").isEmpty()) {
                        return;
                    }
                    if (!goToUrl.contains(".")) {
                        goToUrl = "https://www.google.com/search?q=" + goToUrl;
                    } else if (!goToUrl.contains("http")) {
                        goToUrl = "http://" + goToUrl;
                    }
                    showWebViewDialog(goToUrl);
                    dialog.dismiss();
                }
            });
            dialog.show();
            // FindAddStart is sent right after the dialog opens, carrying whatever text the field
            // holds at that moment.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", urlEditText.getText().toString());
                jsonObject.put("page", "single_qd");
                VelsaVioApplication.analytics.track("FindAddStart", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Loads the address in a web view inside a full-screen dialog. Submit sends the page currently
     * shown, which can differ from the address given after redirects or browsing, to parseUrl and
     * closes the dialog.
     */
    private void showWebViewDialog(String url) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.web_view_confirm_dialog);
        TextView submitButton = (TextView) dialog.findViewById(R.id.submitButton);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel_button);
        final WebView webView = (WebView) dialog.findViewById(R.id.webView);
        final ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The second client replaces the first. It shows the progress bar when a navigation starts
        // and hides it when a page finishes. The default shouldOverrideUrlLoading returns false,
        // so links keep loading inside this web view.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    progressBar.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // JavaScript and DOM storage are enabled before loading so scripted pages can render.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled, so each back press counts once.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                // Back steps through the web view's history. With no history left, false lets the
                // dialog handle the key, which closes it.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }

                return false;
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parseUrl(webView.getUrl());
                dialog.dismiss();
            }
        });
        dialog.show();
        // Copies the window's current attributes after show and changes only the size to fill the
        // screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
//This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Package-private, with no caller in this class. Submit posts a find that carries only the
     * URL, with every other field empty.
     */
    final void showSlowLoadingDialog(final String url) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle("It's taking time");
        alert.setMessage("\nURLs can be difficult sometimes!\nYou can anyway go ahead and click submit.");
        alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //submit with blank details
                submitFind("", "", "", url, "", "");
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Builds the confirm form from a URL-parser reply. It does nothing unless status is "1". Each
     * field is read in its own try, so a missing one becomes an empty string. A missing status, or
     * text that is not JSON, throws to the caller.
     */
    final void showConfirmFindDialog(final String dataString) throws JSONException {
        //show edit text boxes
        JSONObject jsonObject = new JSONObject(dataString);
        if (jsonObject.getString("status").equals("1")) {
            String title = "";
            try {
                title = jsonObject.getJSONObject("result").getString("title");
            } catch (Exception e) {
            }
            String price = "";
            try {
                price = jsonObject.getJSONObject("result").getString("price");
            } catch (Exception e) {
            }
            // A JSON null read with getString comes back as the text "null" and is cleared here.
            if (price.equals("null")) {
                price = "";
            }
            String firstImage = "";
            try {
                firstImage = jsonObject.getJSONObject("result").getJSONArray("imgs").getString(0);
            } catch (Exception e) {
            }
            String url = "";
            try {
                url = jsonObject.getJSONObject("result").getString("url");
            } catch (Exception e) {
            }
            // Tags are joined as "a,b,". split(",") drops the trailing empty piece, giving [a, b].
            // A label that itself contains a comma becomes two chips.
            String tagString = "";
            try {
                String tags[] = new String[jsonObject.getJSONObject("result").getJSONArray("tags").length()];

                for (int i = 0; i < tags.length; i++) {
                    tags[i] = jsonObject.getJSONObject("result").getJSONArray("tags").getJSONObject(i).getString("TAG_LABEL");
                    tagString += tags[i] + ",";
                }
            } catch (Exception e) {
            }
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.confirm_find_dialog);
            TextView submitButton = (TextView) dialog.findViewById(R.id.submitButton);
            final EditText titleEditText = (EditText) dialog.findViewById(R.id.titleEditText);
            titleEditText.setText(title);
            final EditText priceEditText = (EditText) dialog.findViewById(R.id.priceEditText);
            priceEditText.setText(price);
            ImageView findImageView = (ImageView) dialog.findViewById(R.id.imageView);
            final ChipLayout tagsPresent = (ChipLayout) dialog.findViewById(R.id.tagsPresent);
            final AutoCompleteTextView tagsEditText = (AutoCompleteTextView) dialog.findViewById(R.id.tagsEditText);
            titleEditText.requestFocus();
            // tagList mirrors the chips: a suggestion is added only if absent, and removing a chip
            // deletes it, so it can be picked again later.
            final List<String> tagList = new ArrayList<>();
            if (!tagString.isEmpty()) {
                Collections.addAll(tagList, tagString.split(","));
                tagsPresent.setText(tagList);
            }
            // The adapter receives mainHandler, which the activity also passes to
            // SimilarQuestAdapter.
            final SearchSuggestAdapter suggestionAdapter
                    = new SearchSuggestAdapter(this, mainHandler, android.R.layout.simple_dropdown_item_1line);
            tagsEditText.setAdapter(suggestionAdapter);
            final String findUrl = url;
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!tagList.contains(suggestionAdapter.getItem(position))) {
                        tagList.add(suggestionAdapter.getItem(position));
                        tagsPresent.setText(tagList);
                    }
                    tagsEditText.setText("");
                }
            };
            tagsEditText.setOnItemClickListener(onItemClickListener);
            tagsPresent.setOnChipItemChangeListener(new ChipLayout.ChipItemChangeListener() {
                @Override
                public void onChipRemoved(int position, String s) {
                    tagList.remove(s);
                }

                @Override
                public void onChipAdded(int i, String s) {

                }
            });
            // The image is loaded only when one was found; the same value, possibly empty, is
            // submitted.
            if (!firstImage.equals("")) {
                Picasso.with(SingleQuestDetailActivity.this).load(firstImage).into(findImageView);
            }
            final String imageForSubmit = firstImage;
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The description is always sent empty. The tags are sent as the chips' string
                    // form with any square brackets removed.
                    submitFind(titleEditText.getText().toString(), priceEditText.getText().toString(), "", findUrl,
                            imageForSubmit, tagsPresent.getText().toString().replace("]", "").replace("[", ""));
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * The progress dialog is shown first, cannot be closed by touching outside, and gets its
     * layout after show. The request then goes out with 30 second timeouts, and ResponseCallback
     * receives this activity, that dialog and the address.
     */
    private void parseUrl(String url) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        dialog.setContentView(R.layout.progress_dialog);
        String serverUrl = getString(R.string.API_BASE_URL);
        String route = getString(R.string.API_ROUTE_URL_PARSER);
        // These timeouts are set here; the other requests in this class use a default
        // OkHttpClient.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).
                readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
        Random random = new Random();
        int int_random = random.nextInt(10);

        SharedPreferences prefs = this.getSharedPreferences(
                "default", Context.MODE_PRIVATE);
        String userId = prefs.getString("ID", "0");
        String authKey = (Integer.parseInt(userId) * int_random) + AppUtils.AUTH_SALT;
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
        formBuilder.addFormDataPart("counter", String.valueOf(int_random));
        formBuilder.addFormDataPart("url", url);
        MultipartBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(serverUrl + route);
        requestBuilder.method("POST", RequestBody.create(null, new byte[]{}));
        requestBuilder.post(formBody);
        Request request = requestBuilder.build();
        try {
            client.newCall(request).enqueue(new ResponseCallback(this, dialog, url));
        } catch (Exception e) {
            Log.e("hey", e.getMessage());
            ErrorLogger.log(e);
        }
    }

    /**
     * Sets the layout for the current mode and looks up the views that mode has. It starts the
     * quest load when the data has not arrived yet, then sets up the similar-quests grid. Callers
     * must set isYayNay first, since it decides which view fields are filled.
     */
    private void initViews(boolean dataLoaded) {
        if (isYayNay) {
            setContentView(R.layout.activity_single_quest_detail_yaynay);
        } else {
            setContentView(R.layout.activity_single_quest_detail);
        }
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        AppUtils.setToolbarFont(this.toolbar);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The transition name matches the "toolbar" pair used when opening a full-screen
            // image.
            this.toolbar.setTransitionName("toolbar");
        }
        this.questImage = (ImageView) findViewById(R.id.imageView);
        this.descriptionView = (TextView) findViewById(R.id.descriptionTextView);
        this.titleView = (TextView) findViewById(R.id.titleTextView);
        this.savedByView = (TextView) findViewById(R.id.savedByTextView);
        this.handleView = (TextView) findViewById(R.id.handleTextView);
        this.handleImageView = (ImageView) findViewById(R.id.handleImage);
        this.commentsCountView = (TextView) findViewById(R.id.commentsCountTextView);
        this.similarRecycler = (RecyclerView) findViewById(R.id.similarRecycler);
        Boolean pushNotif = Boolean.valueOf(getIntent().getBooleanExtra("pushNotif", false));
        if (this.isYayNay) {
            this.voteButtonLayout = (LinearLayout) findViewById(R.id.voteButtonLayout);
            this.yayButton = (RelativeLayout) findViewById(R.id.yayButton);
            this.nayButton = (RelativeLayout) findViewById(R.id.nayButton);
            this.voteLoader = findViewById(R.id.voteLoader);
            this.yayProgress = findViewById(R.id.yayProgress);
            this.nayProgress = findViewById(R.id.nayProgress);
            this.yayProgressText = (TextView) findViewById(R.id.yayProgressText);
            this.nayProgressText = (TextView) findViewById(R.id.nayProgressText);
        } else {
            this.tagLayout = (LinearLayout) findViewById(R.id.tagLinearLayout);
            this.findsLayout = (LinearLayout) findViewById(R.id.findsLinearLayout);
            this.addFindView = (TextView) findViewById(R.id.addFind);
            helpAddFindView = (TextView) findViewById(R.id.helpAddFind);
        }
        // Only the onCreate path passes false. The load's result is posted and runs after this
        // method returns, so the adapter set below is ready by then.
        if (!dataLoaded) {
            loadQuestData();
        }
        this.similarRecycler.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_offset));
        // Two columns in a vertical staggered grid, spaced by the item_offset dimension.
        this.similarRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        SimilarQuestAdapter similarQuestAdapter = new SimilarQuestAdapter(this, mainHandler);
        this.similarRecycler.setAdapter(similarQuestAdapter);
    }

    /**
     * Posts a new find for this quest with the usual auth fields. Empty strings stand in for any
     * field the caller does not have. A toast reports the result.
     */
    private void submitFind(String title, String price, String description, String url, String image, String tags) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url);
            VelsaVioApplication.analytics.track("FindAddFinish", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log(e);
        }
        String serverUrl = getString(R.string.API_BASE_URL);
        String route = getString(R.string.API_ROUTE_ADD_FIND);
        OkHttpClient client = new OkHttpClient();
        Random random = new Random();
        int int_random = random.nextInt(10);

        SharedPreferences prefs = this.getSharedPreferences(
                "default", Context.MODE_PRIVATE);
        String userId = prefs.getString("ID", "0");
        String authKey = (Integer.parseInt(userId) * int_random) + AppUtils.AUTH_SALT;
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
        formBuilder.addFormDataPart("counter", String.valueOf(int_random));
        formBuilder.addFormDataPart("title", title);
        formBuilder.addFormDataPart("price", price);
        formBuilder.addFormDataPart("description", description);
        formBuilder.addFormDataPart("quest_id", questId);
        formBuilder.addFormDataPart("url", url);
        formBuilder.addFormDataPart("image", image);
        formBuilder.addFormDataPart("tags", tags);
        MultipartBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(serverUrl + route);
        requestBuilder.method("POST", RequestBody.create(null, new byte[]{}));
        requestBuilder.post(formBody);
        Request request = requestBuilder.build();
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    SingleQuestDetailActivity.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SingleQuestDetailActivity.this, "Network error!", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws EOFException,
                        InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    // AppUtils.refusal reads the reply body. A non-null result is shown as the
                    // toast and nothing else happens; null leads to the success toast.
                    final String error = AppUtils.refusal(response.body().string());
                    SingleQuestDetailActivity.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (error != null) {
                                Toast.makeText(SingleQuestDetailActivity.this, error, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast toast = Toast.makeText(SingleQuestDetailActivity.this, "Find submitted. Will be live soon", Toast.LENGTH_LONG);
                            View view = toast.getView();
                            if (view != null) { // a text toast has no view of its own when the app targets API 30 and later
                            view.setBackgroundResource(R.drawable.toast_pink);
                            TextView text = view.findViewById(android.R.id.message);
                            int dpInPx = (int) (AppUtils.dpToPx(3, SingleQuestDetailActivity.this));
                            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            text.setPaddingRelative(4 * dpInPx, 2 * dpInPx, 4 * dpInPx, 2 * dpInPx);
                            text.setTextColor(getResources().getColor(android.R.color.white));
                            }
                            toast.show();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("hey", e.getMessage());
            ErrorLogger.log(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the resume that follows onCreate and any moderated quest. After that, it re-reads
        // the quest and find states from COMMON so saves, unsaves and votes made elsewhere show
        // up. The single & evaluates both sides, which has no side effects here.
        if ((!this.firstResume) & (!this.moderated)) {
            refreshQuestInfo();
            refreshSaveButtons();
            try {
                // The cached count is used once and removed, so a later resume does not show it
                // again.
                if (!commentCountCache.isEmpty() && commentCountCache.containsKey(questId)) {
                    commentsCountView.setText(commentCountCache.get(questId));
                    commentCountCache.remove(questId);
                }
            } catch (Exception e) {
            }
        }
        this.firstResume = false;
    }

    /**
     * For each find row, reads its COMMON row by FIND_ID and sets the icon and the tag together. A
     * find with no row keeps its current state. The database is opened and closed once per find.
     */
    private void refreshSaveButtons() {
        if (findData != null && findData.getIds() != null) {
            for (String findId : findData.getIds()) {
                // Finds the row by the find-id tag set when the rows were built.
                ImageView saveButton = findsLayout.findViewWithTag(findId).findViewById(R.id.saveButtonImage);
                Cursor cursor = DatabaseManager.getInstance().open().rawQuery("SELECT * FROM COMMON WHERE FIND_ID = ?", new String[]{findId});
                if (cursor.moveToFirst()) {
                    if (cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS")).equals("1")) {
                        saveButton.setImageDrawable(getResources().getDrawable(R.drawable.detailsaveicongreen));
                        saveButton.setTag("saved");
                    } else {
                        saveButton.setImageDrawable(getResources().getDrawable(R.drawable.detailsaveicongrey));
                        saveButton.setTag("unsaved");
                    }
                }
                cursor.close();
                DatabaseManager.getInstance().close();
            }
        }
    }

    /**
     * Refreshes the similar-quests adapter's cursor, then reads this quest's COMMON row. Regular
     * quests get their follower count, icon and questData's follow flag; vote quests get the vote
     * total and result bars. Any exception leaves the views unchanged, and the cursor is closed in
     * every case.
     */
    private void refreshQuestInfo() {
        Cursor c = null;
        try {
            ((SimilarQuestAdapter) this.similarRecycler.getAdapter()).refreshCursor();
            c = DatabaseManager.getInstance().open().rawQuery("SELECT * FROM COMMON WHERE QUEST_ID = ?", new String[]{this.questId});
            if (c.moveToFirst()) {
                if (!this.isYayNay.booleanValue()) {
                    savedByView.setText("" + c.getString(c.getColumnIndex("NUMBER_OF_FOLLOWERS")));
                    // This keeps questData's follow flag in step with the table, so the next
                    // toggleFollow picks unsave or save correctly.
                    if (c.getString(c.getColumnIndex("USER_FOLLOWSTATUS")).equals("1")) {
                        savedByView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongreen, 0, 0, 0);
                        questData.setFollowing(Boolean.valueOf(true));
                    } else {
                        savedByView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongrey, 0, 0, 0);
                        questData.setFollowing(Boolean.valueOf(false));
                    }
                } else {
                    // Vote mode reads the lowercase columns type1_count and type2_count and adds
                    // them, as bindQuestData does with the reply's counts.
                    savedByView.setText("" + (Integer.parseInt(c.getString(c.getColumnIndex("type1_count"))) + Integer.parseInt(c.getString(c.getColumnIndex("type2_count")))));
                    if (!c.getString(c.getColumnIndex("USER_VOTESTATUS")).equals("0")) {
                        this.voteButtonLayout.setVisibility(View.INVISIBLE);
                        this.voteLoader.setVisibility(View.VISIBLE);
                        this.yayProgressText.setVisibility(View.VISIBLE);
                        this.nayProgressText.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = this.yayProgress.getLayoutParams();
                        params.width = (int) AppUtils.dpToPx((float) (Integer.parseInt(c.getString(c.getColumnIndex("VOTEPER1"))) * 1.3d), this);
                        this.yayProgress.setLayoutParams(params);
                        this.yayProgressText.setText(Integer.parseInt(c.getString(c.getColumnIndex("VOTEPER1"))) + "%");
                        params = this.nayProgress.getLayoutParams();
                        params.width = (int) AppUtils.dpToPx((float) (Integer.parseInt(c.getString(c.getColumnIndex("VOTEPER2"))) * 1.3d), this);
                        this.nayProgress.setLayoutParams(params);
                        this.nayProgressText.setText(Integer.parseInt(c.getString(c.getColumnIndex("VOTEPER2"))) + "%");
                    }
                }
            }
        } catch (Exception e) {
            // leave the views as they are
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * An activity that is the root of its task starts MainActivity before finishing, so leaving
     * does not end the app's task.
     */
    private void closeScreen() {
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; closeScreen then may start MainActivity and calls finish
        // again.
        super.onBackPressed();
        closeScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A moderated quest gets no menu items, though true still lets the empty menu show.
        if (!this.moderated) {
            if (this.isYayNay.booleanValue()) {
                getMenuInflater().inflate(R.menu.menu_quest_detail_vote, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_quest_detail, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            closeScreen();
            return true;
        }
        // Share and start are menu items defined in the menu resources inflated above.
        if (id == R.id.share) {
            shareQuest();
            return true;
        }
        if (id == R.id.start) {
            openQuest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries three things in order: the redirect id from the reply, then a pending quest stored for
     * this id in AppUtils.pendingQuests, then downloading the quest image to start a new quest.
     * With none of these, nothing happens.
     */
    private void openQuest() {
        if (this.redirectQuestId != null) {
            startActivity(new Intent(this, SingleQuestDetailActivity.class).putExtra("quest_id", this.redirectQuestId));
        } else if (AppUtils.pendingQuests.containsKey(this.questId)) {
            startActivity(new Intent(this, SingleQuestDetailActivity.class).putExtra("quest_id", AppUtils.pendingQuests.get(this.questId)));
        } else if (this.imageUrl != null) {
            downloadImageForQuest(this.imageUrl);
        }
    }

    private void downloadImageForQuest(String url) {
        // The target is held in a field because the image loader keeps only a weak reference to
        // it. On load, the bitmap is written as a quality-100 JPEG to "abc.jpg" in the app's files
        // directory, replacing any earlier file, and StartQuestActivity gets the path and this
        // quest id. A failed load does nothing.
        target = new com.squareup.picasso.Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    File file = new File(getFilesDir(), "abc.jpg");
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                    startActivity(new Intent(SingleQuestDetailActivity.this, StartQuestActivity.class).putExtra("imagePath", file.getAbsolutePath()).putExtra("src_qid", questId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        Picasso.with(this).load(url).into(target);

    }

    private void shareQuest() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("quest_id", this.questId);
            VelsaVioApplication.analytics.track("ShareQuest", jsonObject);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Questly");
            // The shared text is the velsavio_link string followed by "quest/show/" and the quest
            // id.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hey you have to check this out:\n" + getString(R.string.velsavio_link) + "quest/show/" + this.questId);
            startActivity(Intent.createChooser(sharingIntent, "Choose one"));
        } catch (Exception e) {
            Log.e("share quest", e.getMessage());
        }
    }

    /**
     * Builds a CommonItem from the quest's id, image URL and shown description. A followed quest
     * is unsaved through QuestUnsaver, with the view unclickable until the callback, which then
     * re-reads COMMON. An unfollowed quest opens SaveFormActivity, and its result shows in
     * onResume.
     */
    private void toggleFollow() {
        final app.velsavio.model.CommonItem quest = new app.velsavio.model.CommonItem();
        quest.setQuestId(this.questId);
        quest.setImage(this.imageUrl);
        quest.setDescription(this.descriptionView.getText().toString());

        if (questData.getFollowing()) {
            savedByView.setClickable(false);
            new AppUtils.QuestUnsaver(quest, SingleQuestDetailActivity.this, mainHandler, new AppUtils.QuestUnsaver.UnsaveCallback() {
                @Override
                public void onResult(boolean success) {
                    savedByView.setClickable(true);
                    if (!success) {
                        AppUtils.showSnackbar(savedByView, "Network error!", false);
                    }
                    refreshQuestInfo();
                }
            });
        } else {
            startActivity(new Intent(this, SaveFormActivity.class).putExtra("page", "single_qd").putExtra("quest", quest));
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    /**
     * Holds the activity to reach its vote views and quest id.
     */
    class VoteClickListener implements View.OnClickListener {

        final SingleQuestDetailActivity activity;

        VoteClickListener(SingleQuestDetailActivity activity) {

            this.activity = activity;

        }

        @Override
        public void onClick(View v) {

            // Acts only while the yay label reads exactly "YAY"; otherwise the click is ignored.
            if (activity.yayView.getText().toString().equals("YAY")) {

                activity.voteButtonLayout.setVisibility(View.INVISIBLE);

                // The second argument is true only when the clicked view is yayButton. The buttons
                // are hidden before the task starts, and the callback receives this listener.
                new AppUtils.VoteTask(activity.yayView.getContext(), v.equals(activity.yayButton), activity.questId, "single_qd_page", new VoteResultCallback(this));
            }

        }

    }

    /**
     * Reaches the activity through the listener and posts the outcome to the main thread.
     */
    class VoteResultCallback implements AppUtils.VoteTask.VoteCallback {
        final VoteClickListener clickListener;

        VoteResultCallback(VoteClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onResult(boolean success, final int yayPercent, final int nayPercent, final int yayCount, final int nayCount) {
            // Success posts ResultAnimationRunnable with both percentages and counts; failure
            // posts NetworkErrorRunnable.
            if (success)

                clickListener.activity.mainHandler.post(new ResultAnimationRunnable(this, yayPercent, nayPercent, yayCount, nayCount));
            else

                clickListener.activity.mainHandler.post(new NetworkErrorRunnable(this));
        }
    }

    /**
     * Public with a single View parameter, the form an XML onClick attribute needs. It opens the
     * author's profile with the handle text and the id tag, and returns while the tag is null,
     * before a reply has been bound.
     */
    public void handleClick(View view) {
        String handle = (String) handleView.getTag();
        if (handle == null) {
            return;
        }
        startActivity(new Intent(SingleQuestDetailActivity.this, UserProfilePageActivity.class)
                .putExtra("handle", handleView.getText().toString()).putExtra("profile_id", (String) handleView.getTag()));
    }
}
