/*
 * Shows a swipeable series of feed rows read from a local SQLite table, one page fragment per row,
 * and builds a different layout for each kind of row: video, ad, quest, vote quest, blog link or
 * image collection. The activity opens the database and stores the table name, toolbar, page name
 * and search tags. The first three are static fields that fragments read, so the activity's
 * onCreate must run before any page builds its query. Each quest page binds its cursor row to
 * views, then posts to the server for author, finds and comments, and fills those in on the main
 * thread through a Handler. Follow, vote, find-save and add-find actions call helper tasks or post
 * forms, then rebind from the database or show a toast.
 */
package app.velsavio;

import android.animation.ValueAnimator;
import android.support.v4.util.Pair;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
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

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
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

import app.velsavio.database.DatabaseManager;
import app.velsavio.model.CommonItem;
import app.velsavio.model.QuestDetail;
import app.velsavio.model.SubmissionBatch;

/**
 * Hosts the pager of row pages and owns the state the pages share. The static fields are written
 * here and by the pages themselves, so all open pages see the same toolbar, database, table name
 * and tooltip flags.
 */
public class QuestDetailsActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Holds the QuestPagerAdapter; onStart reads the adapter back from it to refresh the page
     * count.
     */
    private ViewPager pager;
    String page;
    /**
     * Comment-count text keyed by quest id, waiting to be picked up by a page. onResume copies a
     * matching entry into that page's comment count view and then removes it, so each entry is
     * applied once. Being public and static, any screen can leave an entry here.
     */
    public static ConcurrentHashMap<String, String> updatedTexts = new ConcurrentHashMap<>();
    /**
     * Opened once in the activity's onCreate and shared by every fragment and the pager adapter.
     * Fragments query it in their own onCreate, so it must be set first.
     */
    static SQLiteDatabase database;
    /**
     * Found one second after the activity is created. While it is still null, image clicks open
     * the full-screen viewer without the shared-element transition.
     */
    private static View statusBarView;
    /**
     * Set in onCreate and toggled by whichever page becomes the menu-visible one, so quest pages
     * show it and other rows hide it.
     */
    private static Toolbar toolbar;
    /**
     * Taken from the intent extra "table". It decides both the fragment row query and how the
     * adapter counts rows, with "SEARCHED" filtered by the tags extra.
     */
    private static String tableName;
    private String tags;
    /**
     * Whether the save and vote tooltips have been shown. They are loaded from the "default"
     * preferences in onCreate and written back when a tooltip appears, so each is shown once and
     * then suppressed on later launches.
     */
    static Boolean tooltipSaveShown = false, tooltipVoteShown = false;
    /**
     * Becomes true once the user scrolls the pager (persisted as tooltip_swipe) or once a page
     * starts the swipe hint animation. The save and vote tooltips wait for it.
     */
    static boolean tooltipSwipeShown = false;
    /**
     * Last position reported by onPageScrolled. It is compared with a page's lastPosition so the
     * save and vote tooltips wait until the pager has moved away from the page where the swipe
     * hint ran.
     */
    static int currentPosition = 0;

    /**
     * Exceptions are swallowed, so a call made while the static toolbar is not set does nothing.
     */
    private static void hideToolbar(){
        try {
            toolbar.setVisibility(View.INVISIBLE);
        }catch (Exception e){}
    }

    /**
     * Same pattern as hideToolbar: any failure leaves the toolbar as it was.
     */
    private static void showToolbar(){
        try {
            toolbar.setVisibility(View.VISIBLE);
        } catch (Exception e){}
    }


    /**
     * Opens the profile of the quest author shown in the handleTextView inside the clicked view.
     * populateFromJson stores the author's user id as that view's tag. Until the server reply
     * arrives the tag is null and the click is ignored.
     */
    public void handleClick (View v){

        TextView handleText = (TextView)v.findViewById(R.id.handleTextView);
        String tag = (String) handleText.getTag();
        if(tag == null){return;}
        Intent intent = new Intent(QuestDetailsActivity.this, UserProfilePageActivity.class);
        intent.putExtra("handle",handleText.getText().toString());
        intent.putExtra("profile_id",(String) handleText.getTag());
        startActivity(intent);

    }


    /**
     * One pager page backed by a single database row. onCreate runs the row query and, for quests,
     * starts the server request. onCreateView inflates the layout matching the row type and binds
     * it, and the network reply later fills in author, tags, finds and comments. The cursor field
     * is replaced after an unfollow and on every resume after the first, and bindCursor always
     * reads the current row of that field.
     */
    public static class QuestPageFragment extends Fragment {

        /**
         * Row number passed in by the pager adapter as position plus one; it is concatenated into
         * the row query.
         */
        String localId;

        /**
         * Positioned on the page's row. query and queryArgs are kept alongside it so the row can
         * be re-read after a change.
         */
        private Cursor cursor;
        private String query;
        private String[] queryArgs;

        private SubmissionBatch findsData;
        private TextView descriptionView, titleView, commentsCountView;
        private TextView handleView;
        private ImageView handleImage;
        private ImageView questImage;
        private String tags;

        /**
         * Parsed quest-data reply; the comments click listener reads its comments and id when
         * tapped, so it must stay set after populateFromJson.
         */
        private QuestDetail questData;
        /**
         * Built from the cursor row in onCreateView. toggleFollow passes it to the unsave task and
         * the save form, and the tooltip check reads its follow and vote status.
         */
        private CommonItem questItem;
        private LinearLayout tagLayout;
        private LinearLayout findsLayout;

        private RelativeLayout yayButton, nayButton;
        LinearLayout voteLayout;
        View voteContainer;
        TextView yayText;
        View yayProgressBar;
        View nayProgressBar;
        TextView yayProgressText;
        TextView nayProgressText;

        private TextView addFindText;
        private TextView helpAddFindView;

        TextView saveButton;
        /**
         * Null until onCreateView sees a quest row, then true when ITEM_RELATION is "6". Code that
         * unboxes it relies on the page being a quest. setUserVisibleHint tests for null first
         * because it can run before the view exists.
         */
        Boolean isVoteQuest = null;
        Context context;
        String questId;
        Handler handler;
        String page;

        TextView swipeTooltip;
        ImageView swipeTooltipIcon;

        private String imageUrl;

        private String savedQuestId;
        private com.squareup.picasso.Target target; // held here: the image loader keeps its target only weakly

        /**
         * Lets onResume skip the rebind that would follow right after onCreateView has already
         * bound the row.
         */
        private boolean firstResume=true;
        /**
         * Set by populateFromJson when the server sends ENABLE_ADD_FIND as "0". It switches both
         * add-find links to the sponsored dialog and greys their text.
         */
        private boolean addFindEnabled = false;
        RecyclerView similarRecycler;
        /**
         * Pager position recorded when this page starts the swipe hint; setUserVisibleHint
         * compares it with currentPosition.
         */
        private int lastPosition;

        /**
         * Shows one of two dialogs depending on addFindEnabled: a plain dialog whose button only
         * closes it, or a URL entry dialog that leads to the in-app browser. Both use a
         * transparent window with no title so the layout's own background shows.
         */
        private void showAddFindDialog(){
            if (addFindEnabled){

                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.add_find_sponsored_dialog);
                TextView submitButton = dialog.findViewById(R.id.submitButton);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();


            }else {
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.add_find_dialog);
                TextView submitButton = dialog.findViewById(R.id.submitButton);
                final EditText url = dialog.findViewById(R.id.urlEditText);

                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String urlString = url.getText().toString();
                        // Input that is empty or only spaces leaves the dialog open and does
                        // nothing.
                        if (!urlString.replaceAll(" ", "").isEmpty()) {

                            if (!urlString.contains(".")) {
                                urlString = "https://www.google.com/search?q=" + urlString;
                            } else {
                                if (!urlString.contains("http")) {
                                    urlString = "http://" + urlString;
                                }
                            }
                            // The browser dialog opens before this one is dismissed; the user
                            // picks the final page inside the browser.
                            showWebViewDialog(urlString);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();

                // Tracked as soon as the dialog opens, so the url property holds the field's text
                // at that moment, before the user types.
                try {
                    JSONObject prop = new JSONObject();
                    prop.put("url", url.getText().toString());
                    prop.put("page", page);
                    VelsaVioApplication.analytics.track("FindAddStart", prop);
                    } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorLogger.log(e);
                }
            }
        }

        /**
         * Posts the quest id, the user id and a derived auth key to the quest-data route, then
         * hands the reply body to populateFromJson on the main thread. It needs the cursor on its
         * row and context set by onAttach, so it runs from onCreate after moveToNext.
         */
        private void loadQuestData (){
            final String API_BASE_URL = context.getString(R.string.API_BASE_URL);
            final String API_ROUTE_QUEST_DATA = context.getString(R.string.API_ROUTE_QUEST_DATA);

            // Also stored in the field used later by sharing, voting, similar quests, image
            // download and find submission.
            questId = cursor.getString(cursor.getColumnIndex("QUEST_ID"));
            // The open event is tracked only while the fragment is attached; the request is sent
            // either way.
            if(isAdded()){
                    try {
                        JSONObject prop = new JSONObject();
                        prop.put("quest_id", questId);
                        prop.put("page", page);
                        VelsaVioApplication.analytics.track("QuestOpened", prop);
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
            }
            final OkHttpClient client = new OkHttpClient();

            // The counter is drawn from 0..9 and is sent as its own field. Example: stored ID "42"
            // with counter 3 gives "126" followed by AUTH_SALT, which is hashed with md5Hex. The
            // stored ID defaults to "0" and must parse as an int.
            int counter = new Random().nextInt(10);
            String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID","0");
            String auth_key = String.valueOf(Integer.parseInt(userId)*counter).concat(AppUtils.AUTH_SALT);

            try {

                Request request;

                MultipartBody.Builder formBuilder = new MultipartBody.Builder();
                formBuilder.setType(MultipartBody.FORM);
                // The user id field name comes from a string resource, while the other field names
                // are literals.
                formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID),userId);
                formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(auth_key));
                formBuilder.addFormDataPart("counter", String.valueOf(counter));
                formBuilder.addFormDataPart("quest_id", questId);
                MultipartBody formBody = formBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(API_BASE_URL+API_ROUTE_QUEST_DATA);
                // The empty body set here is replaced by the form body on the next line, so the
                // request goes out as a multipart POST.
                requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
                requestBuilder.post(formBody);
                request = requestBuilder.build();

                // enqueue runs the call off the main thread. Both callbacks post their work to
                // handler, because populateFromJson touches views.
                client.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            populateFromJson("");
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            ErrorLogger.log(e1);
                                        }
                                    }
                                });
                            }
                            @Override
                            public void onResponse(Call call, final Response response) throws EOFException,
                                    InterruptedIOException, ProtocolException, StreamResetException, IOException {
                                // The body is read on the OkHttp callback thread; only the view
                                // work is posted to the main-thread handler.
                                final String finalBody = response.body().string();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            populateFromJson(finalBody);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ErrorLogger.log(e);
                                        }
                                    }
                                });
                            }
                        });

            } catch (Exception e) {
                // Log.e is guarded because getMessage can be null; the exception is reported
                // either way.
                if(e.getMessage() != null){
                    Log.e("hey",e.getMessage());
                }
                ErrorLogger.log(e);
            }
        }

        /**
         * Re-reads each find's save state from the COMMON table and sets its icon and tag, and the
         * tag is what the find's save click checks. Finds are located by the id tag set in
         * populateFromJson. A find with no row keeps its icon, and any exception, such as a find
         * view that is not present, ends the update silently.
         */
        private void updateSaveButtons(){
            try {
                if (findsData != null) {
                    if (findsData.getIds() != null) {
                        for (String id : findsData.getIds()) {
                            View findImageHolder = findsLayout.findViewWithTag(id);
                            ImageView saveImage = findImageHolder.findViewById(R.id.saveButtonImage);
                            Cursor dbCursor;
                            String query = "SELECT * FROM " + "COMMON" + " WHERE FIND_ID = " + id;
                            dbCursor = database.rawQuery(query, null);
                            // Only USER_FOLLOWSTATUS exactly "1" counts as saved; null or any
                            // other value shows the grey icon and the "unsaved" tag.
                            if (dbCursor.moveToFirst()) {
                                if (dbCursor.getString(dbCursor.getColumnIndex("USER_FOLLOWSTATUS")) != null
                                        && dbCursor.getString(dbCursor.getColumnIndex("USER_FOLLOWSTATUS")).equals("1")) {
                                    saveImage.setImageDrawable(context.getResources().getDrawable(R.drawable.detailsaveicongreen));
                                    saveImage.setTag("saved");
                                } else {
                                    saveImage.setImageDrawable(context.getResources().getDrawable(R.drawable.detailsaveicongrey));
                                    saveImage.setTag("unsaved");
                                }
                            }
                            // Each per-find cursor is closed inside the loop, after its row is
                            // read.
                            dbCursor.close();
                        }
                    }
                }
            }catch (Exception e){
            }
        }

        /**
         * Unfollows through QuestUnsaver when the row says the user follows the quest, and
         * otherwise opens the save form. The button is disabled first. The unsave callback
         * re-enables it, and on the form path the rebind in onResume re-enables it after the user
         * returns.
         */
        private void toggleFollow (){
            saveButton.setClickable(false);
            // check if user is following quest
            if ("1".equals(cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS")))) {

                new AppUtils.QuestUnsaver(questItem, context, handler, new AppUtils.QuestUnsaver.UnsaveCallback() {
                    @Override
                    public void onResult(boolean success) {
                        try {
                            saveButton.setClickable(true);
                            if (!success) {
                                AppUtils.showSnackbar(saveButton,
                                        "Network error!", false);
                            }
                            // A fresh cursor starts before its first row, so moveToNext below
                            // moves onto the row and the page is rebound with the new follow
                            // status and count. The rebind happens whether or not the network call
                            // succeeded.
                            cursor = database.rawQuery(query, queryArgs);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.log(e);
                        }
                        if (cursor.moveToNext()) {
                            bindCursor();
                        }
                    }
                });
            } else {
                // The save form gets the page name and the whole quest item. Its result reaches
                // this page only through the database, via onResume.
                startActivity(new Intent(context, SaveFormActivity.class)
                        .putExtra("page", page).putExtra("quest", questItem));
            }
            ((Activity) context).overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up);
        }

        /**
         * Sends a plain-text share of the quest link, built from the velsavio_link string plus
         * "quest/show/" and the id, through a chooser after tracking the share. Any failure is
         * only logged.
         */
        private void shareQuest(){
            try {
                JSONObject prop = new JSONObject();
                prop.put("quest_id", questId);
                VelsaVioApplication.analytics.track("ShareQuest", prop);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Questly");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey you have to check this out:\n"+
                        getString(R.string.velsavio_link)+"quest/show/"+questId);
                startActivity(Intent.createChooser(sendIntent, "Choose one"));


            } catch (Exception e){
                Log.e("share quest", e.getMessage());
            }
        }

        /**
         * Picks where the start action goes. It opens the quest the server says the user already
         * started (SAQ_QID) first, then a locally pending quest mapped to this id. Otherwise it
         * downloads the quest image to begin a new one. With no image URL nothing happens.
         */
        private void openQuestDetail(){
            Intent intent;
            if (savedQuestId != null){
                intent = new Intent(context,
                        SingleQuestDetailActivity.class).putExtra("quest_id", savedQuestId);
                startActivity(intent);
            } else {
                // AppUtils.pendingQuests maps this quest id to a quest id that is opened instead;
                // populateFromJson removes the entry when the reply arrives.
                if (AppUtils.pendingQuests.containsKey(questId)){
                    intent = new Intent(context,
                            SingleQuestDetailActivity.class)
                            .putExtra("quest_id", AppUtils.pendingQuests.get(questId));
                    startActivity(intent);
                } else {
                    String image = imageUrl;
                    if (image != null) {
                        downloadImageForQuest(image);
                    }
                }
            }

        }


        /**
         * Clears the similar-quests adapter and detaches it before the view goes away; bindCursor
         * makes a new adapter when the view is rebuilt.
         */
        @Override
        public void onDestroyView() {
            if (similarRecycler != null &&
                    similarRecycler.getAdapter() != null) {
                ((SimilarQuestAdapter) similarRecycler.getAdapter()).clear();
                similarRecycler.setAdapter(null);
            }
            super.onDestroyView();
        }

        /**
         * Applies any comment count left in updatedTexts for this quest. On every resume except
         * the first, it then re-reads the row and rebinds, so changes made on the save form or
         * elsewhere show when the user returns. Cursor errors in the first step are ignored.
         */
        @Override
        public void onResume() {
            super.onResume();
            try {
                if (!updatedTexts.isEmpty() && updatedTexts.containsKey(cursor.getString(cursor.getColumnIndex("QUEST_ID")))) {
                    commentsCountView.setText(updatedTexts.get(cursor.getString(cursor.getColumnIndex("QUEST_ID"))));
                    updatedTexts.remove(cursor.getString(cursor.getColumnIndex("QUEST_ID")));
                }
            } catch (Exception e) {

            }

            // The first resume follows onCreateView, which has already bound the row.
            if (!firstResume) {
                if (isAdded()) {
                    // Replaces the cursor field, so later follow toggles and binds read this fresh
                    // row.
                    cursor = database.rawQuery(query, queryArgs);
                    if (cursor.moveToFirst()) {
                        bindCursor();
                    }
                    // Find icons are refreshed as well, because the save form may have saved a
                    // find.
                    updateSaveButtons();
                }
            }
            firstResume = false;
        }

        /**
         * Fills the quest views from the cursor's current row and wires their clicks. Rows with
         * IS_QUEST "N" are skipped, while a null IS_QUEST is bound like a quest. It expects
         * onCreateView to have found the views and set isVoteQuest, and it reuses the
         * similar-quests adapter if one is attached.
         */
        void bindCursor(){
            if (cursor.getString(cursor.getColumnIndex("IS_QUEST"))!=null) {
                if (cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("N")){
                    return;
                }
            }
            final SimilarQuestAdapter adapter;
            if (similarRecycler.getAdapter() == null) {
                adapter = new SimilarQuestAdapter(context, handler);
            } else {
                adapter = (SimilarQuestAdapter) similarRecycler.getAdapter();
            }


            // One listener instance serves both vote buttons; it tells them apart by the clicked
            // view.
            final VoteClickListener voteClickListener = new VoteClickListener(this);

            // Re-enables the button after toggleFollow disabled it.
            saveButton.setClickable(true);

            // The swipe hint runs on the first page bound while no swipe has been recorded: the
            // icon slides 60dp left over two seconds and stays there. Marking the static flag here
            // stops other pages from repeating it in this session. The preference is written only
            // when the user actually scrolls.
            if (!tooltipSwipeShown){
                lastPosition = currentPosition;
                tooltipSwipeShown = true;
                swipeTooltip.setVisibility(View.VISIBLE);
                swipeTooltipIcon.setVisibility(View.VISIBLE);
                TranslateAnimation anim = new TranslateAnimation(0,-AppUtils.dpToPx(60, context),0,0);
                anim.setDuration(2000);
                anim.setFillAfter(true);
                // The listener receives the similar-quests adapter, which is not loaded below
                // until the swipe preference is set.
                anim.setAnimationListener(new SwipeAnimationListener(this, adapter));
                swipeTooltipIcon.startAnimation(anim);
            }
            // For vote quests the buttons are always wired. If the user has already voted, meaning
            // a status that is present and not "0", the buttons are hidden and the result bars are
            // shown instead.
            if (isVoteQuest){
                voteLayout.setVisibility(View.VISIBLE);
                yayText = voteLayout.findViewById(R.id.yay);
                final TextView nayText = voteLayout.findViewById(R.id.nay);
                yayButton.setOnClickListener(voteClickListener);
                nayButton.setOnClickListener(voteClickListener);
                if (cursor.getString(cursor.getColumnIndex("USER_VOTESTATUS"))!=null){
                    if (!cursor.getString(cursor.getColumnIndex("USER_VOTESTATUS")).equals("0")){
                        voteLayout.setVisibility(View.INVISIBLE);
                        voteContainer.setVisibility(View.VISIBLE);
                        yayProgressText.setVisibility(View.VISIBLE);
                        nayProgressText.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = yayProgressBar.getLayoutParams();
                        // Bar width is 1.3dp per percent, so 100% is 130dp and a VOTEPER1 of 40
                        // gives 52dp. Both percentages must be integer strings.
                        params.width = (int) AppUtils.dpToPx((float) (1.3*Integer.parseInt(cursor.getString(cursor.getColumnIndex("VOTEPER1")))),context);
                        yayProgressBar.setLayoutParams(params);
                        yayProgressText.setText(Integer.parseInt(cursor.getString(cursor.getColumnIndex("VOTEPER1")))+"%");

                        params = nayProgressBar.getLayoutParams();
                        params.width = (int) AppUtils.dpToPx((float) (1.3*Integer.parseInt(cursor.getString(cursor.getColumnIndex("VOTEPER2")))),context);
                        nayProgressBar.setLayoutParams(params);
                        nayProgressText.setText(Integer.parseInt(cursor.getString(cursor.getColumnIndex("VOTEPER2")))+"%");
                    }
                }
            }

            // Kept in a field for the full-screen viewer and for openQuestDetail.
            imageUrl = cursor.getString(cursor.getColumnIndex("IMAGE"));
            // A smaller variant is loaded first. URLs on the host named in the check get "/web"
            // appended, and others get "_notif" inserted before the last dot, so ".../pic.jpg"
            // becomes ".../pic_notif.jpg". The URL must contain a dot.
            String imgUrl = imageUrl.contains("questly.example") ? imageUrl + "/web" : imageUrl.substring(0, imageUrl.lastIndexOf('.')) + "_notif" + imageUrl.substring(imageUrl.lastIndexOf('.'));
            Picasso.with(context).load(imgUrl)
                    .noFade().transform(new ImageTransform(context)).into(questImage, new com.squareup.picasso.Callback() {
                private void loadFullImage(){
                    // Whether the smaller image loads or fails, the full image follows with the
                    // current drawable as placeholder, so the view does not go blank between the
                    // two loads.
                    com.squareup.picasso.RequestCreator requestCreator  = Picasso.with(context).load(imageUrl);
                    requestCreator.placeholder(questImage.getDrawable());
                    requestCreator.into(questImage);
                }

                @Override
                public void onSuccess() {
                    loadFullImage();
                }

                @Override
                public void onError() {
                    loadFullImage();
                }
            });

            questImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared-element transition needs the status bar view, which is found one
                    // second after launch. Before that, or without a toolbar or image, the viewer
                    // opens plainly. Below Lollipop the status-bar pair is null.
                    if (statusBarView != null && toolbar != null && questImage != null) {
                        Pair statusPair;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            statusPair = Pair.create(statusBarView, "android:status:background");
                        } else {
                            statusPair = null;
                        }
                        Pair toolbarPair = Pair.create(toolbar, "toolbar");
                        Pair imagePair = Pair.create(questImage, "full_image");

                        // The transition names must match those in FullScreenImageActivity's
                        // layout for the views to animate across; the context is cast to the
                        // hosting activity.
                        android.support.v4.app.ActivityOptionsCompat activityOptions = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((QuestDetailsActivity) context, statusPair, toolbarPair, imagePair);
                        context.startActivity(new Intent(context, FullScreenImageActivity.class).putExtra("image", imageUrl),
                                activityOptions.toBundle());
                    } else {

                        context.startActivity(new Intent(context, FullScreenImageActivity.class).putExtra("image", imageUrl));
                    }
                }
            });

            descriptionView.setText(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));

            titleView.setText(cursor.getString(cursor.getColumnIndex("TITLE")));

            commentsCountView.setTag(app.velsavio.R.id.questID, cursor.getString(cursor.getColumnIndex("QUEST_ID")));


            // For vote quests the button shows total votes (type1 plus type2), and for other
            // quests it shows the follower count. Vote quests make it unclickable below, so there
            // it is display only.
            if(isVoteQuest){
                saveButton.setText("" + (Integer.parseInt(cursor.
                        getString(cursor.getColumnIndex("type1_count"))) + Integer.parseInt(cursor.
                        getString(cursor.getColumnIndex("type2_count")))));
            } else {
                saveButton.setText("" + cursor.
                        getString(cursor.getColumnIndex("NUMBER_OF_FOLLOWERS")));
                // Green icon only when USER_FOLLOWSTATUS is exactly "1"; null or any other value
                // shows grey.
                if (cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS"))!=null) {
                    if (cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS")).equals("1")) {
                        saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongreen, 0, 0, 0);
                    } else {
                        saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongrey, 0, 0, 0);
                    }
                } else {
                    saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongrey, 0, 0, 0);
                }
            }

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFollow();
                }
            });
            // The click listener is set for every quest, but vote quests turn clicks off again
            // here.
            if (isVoteQuest) {
                saveButton.setClickable(false);
            }

            // Similar quests load here only once the tooltip_swipe preference is set. Before that
            // the adapter is handed to the swipe animation listener instead.
            if (context.getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("tooltip_swipe",false)) {
                if (isAdded()) {
                    adapter.loadSimilarQuests(questId);
                }
            }

            // Attached after loading starts. setMenuVisibility also asks for more whenever the
            // adapter holds fewer than five items.
            similarRecycler.setAdapter(adapter);
        }


        /**
         * Shows a progress dialog and posts the chosen URL to the URL-parser route with 30-second
         * connect, read and write timeouts. The dialog and URL are handed to FindUrlCallback,
         * which receives the reply.
         */
        private void submitUrlForParsing(final String urlString){
            final Dialog progressDialog = new Dialog(getContext());
            // The dialog is shown before its content view is set, and touches outside it do not
            // close it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();

            progressDialog.setContentView(R.layout.progress_dialog);
            final String API_BASE_URL = context.getString(R.string.API_BASE_URL);
            final String API_ROUTE_URL_PARSER = context.getString(R.string.API_ROUTE_URL_PARSER);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30L, TimeUnit.SECONDS);
            builder.readTimeout(30L, TimeUnit.SECONDS);
            builder.writeTimeout(30L, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            // Same counter, user id and hashed key fields as loadQuestData.
            int counter = new Random().nextInt(10);
            String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID","0");
            String auth_key = String.valueOf(Integer.parseInt(userId)*counter).concat(AppUtils.AUTH_SALT);


            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID),userId);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(auth_key));
            formBuilder.addFormDataPart("counter", String.valueOf(counter));
            formBuilder.addFormDataPart("url", urlString);
            MultipartBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(API_BASE_URL+API_ROUTE_URL_PARSER);
            requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
            requestBuilder.post(formBody);

            Request request = requestBuilder.build();

            try {
                client.newCall(request)
                        .enqueue(new FindUrlCallback(this,progressDialog, urlString));
            } catch (Exception e) {
                Log.e("hey",e.getMessage());
                ErrorLogger.log(e);
            }
        }

        /**
         * Loads the image into a Picasso target and writes it as a full-quality JPEG to a fixed
         * file in the app's files directory, overwriting the previous one. It then opens
         * StartQuestActivity with that path and this quest's id. Failure to load or write does
         * nothing visible.
         */
        private void downloadImageForQuest (String url){
            target = new com.squareup.picasso.Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom e) {
                    try {
                        // getContext here can be null if the fragment has detached before the
                        // bitmap arrives; the outer catch covers that case.
                        File filesDir = getContext().getFilesDir();
                        File imageFile = new File(filesDir, "abc.jpg");

                        OutputStream os;
                        try {
                            imageFile.createNewFile();
                            os = new FileOutputStream(imageFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                            os.close();
                            startActivity(new Intent(context,
                                    StartQuestActivity.class).putExtra("imagePath",imageFile.getAbsolutePath())
                                    .putExtra("src_qid", questId));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // Picasso is handed the field target, so the target stays reachable until the bitmap
            // arrives.
            Picasso.with(context)
                    .load(url)
                    .into(target);

        }

        /**
         * Called when this page becomes or stops being the pager's current page;
         * FragmentStatePagerAdapter calls it for the primary item. On becoming current it asks for
         * more similar quests if fewer than five are loaded. It shows the shared toolbar only for
         * quest rows.
         */
        @Override
        public void setMenuVisibility(boolean menuVisible) {
            super.setMenuVisibility(menuVisible);
            if (menuVisible) {
                if (similarRecycler!=null && similarRecycler.getAdapter()!=null
                        && similarRecycler.getAdapter().getItemCount()<5) {
                    ((SimilarQuestAdapter) similarRecycler.getAdapter()).loadSimilarQuests(questId);
                }
                try {
                    if (cursor != null) {
                        // A null IS_QUEST throws here and is ignored, so the toolbar stays as the
                        // previous page left it.
                        if (cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("Y")) {
                            showToolbar();
                        } else {
                            hideToolbar();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * Shows the save tooltip on a non-vote quest, or the vote tooltip on a vote quest, the
         * first time such a page becomes visible after the swipe hint and a move away from
         * lastPosition. It only does so if the user has not already saved or voted. Pages with a
         * null isVoteQuest are skipped. The shown flag is set in memory and in preferences, so
         * neither tooltip appears again.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            // handler is null before onCreate, so early visibility calls skip the tooltip logic
            // and go straight to super.
            if(isVisibleToUser && handler!=null ) {
                if (isVoteQuest!=null){
                    if(!isVoteQuest){
                        // All three checks must pass: the tooltip was not shown before, the swipe
                        // hint has happened, and currentPosition differs from this page's
                        // lastPosition. lastPosition is set only on the page that ran the hint and
                        // stays 0 elsewhere.
                        if(!tooltipSaveShown && tooltipSwipeShown && currentPosition!=lastPosition){
                            if(questItem!=null){
                                // Anything other than follow status "1", including null, counts as
                                // not saved.
                                if(!"1".equals(questItem.getUserFollowStatus())){
                                    Context activity = this.getContext();
                                    // The tooltip anchors above the save button. Touches inside or
                                    // outside it close it, and it closes itself after 20 seconds.
                                    it.sephiroth.android.library.tooltip.Tooltip.Builder builder =
                                            new it.sephiroth.android.library.tooltip.Tooltip.Builder(101)
                                                    .anchor(saveButton, it.sephiroth.android.library.tooltip.Tooltip.Gravity.TOP)
                                                    .withStyleId(R.style.CustomTooltipLayout)
                                                    .closePolicy(new it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), 20000L)
                                                    .activateDelay(0L).showDelay(0L).text("Click here to save a quest").maxWidth(400).withArrow(true).withOverlay(true)
                                                    .typeface(Typeface.MONOSPACE).floatingAnimation(it.sephiroth.android.library.tooltip.Tooltip.AnimationBuilder.DEFAULT).build();
                                    it.sephiroth.android.library.tooltip.Tooltip.make(activity, builder).show();
                                    tooltipSaveShown = true;
                                    context.getSharedPreferences("default", Context.MODE_PRIVATE)
                                            .edit().putBoolean("tooltip_save", true).apply();
                                }
                            }
                        }
                    } else {
                        if(!tooltipVoteShown && tooltipSwipeShown && currentPosition!=lastPosition){
                            if(questItem!=null){
                                // Only a vote status of exactly "1" suppresses the vote tooltip.
                                if(!"1".equals(questItem.getUserVoteStatus())){
                                    Context activity = this.getContext();
                                    it.sephiroth.android.library.tooltip.Tooltip.Builder builder =
                                            new it.sephiroth.android.library.tooltip.Tooltip.Builder(101)
                                                    .anchor(yayText, it.sephiroth.android.library.tooltip.Tooltip.Gravity.TOP)
                                                    .withStyleId(R.style.CustomTooltipLayout)
                                                    .closePolicy(new it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), 20000L)
                                                    .activateDelay(0L).showDelay(0L).text("Click here to vote").maxWidth(500).withArrow(true).withOverlay(true)
                                                    .typeface(Typeface.MONOSPACE).floatingAnimation(it.sephiroth.android.library.tooltip.Tooltip.AnimationBuilder.DEFAULT).build();
                                    it.sephiroth.android.library.tooltip.Tooltip.make(activity, builder).show();
                                    tooltipVoteShown = true;
                                    context.getSharedPreferences("default", Context.MODE_PRIVATE)
                                            .edit().putBoolean("tooltip_vote", true).apply();
                                }
                            }
                        }
                    }
                }
            }
            // super is called after the tooltip logic, for every call.
            super.setUserVisibleHint(isVisibleToUser);
        }

        /**
         * Applies the quest-data reply: saved-quest id, author photo and handle, then for non-vote
         * quests the tags, finds and add-find links, and the comment count for every quest. Any
         * JSON error propagates to the caller, which logs it. It expects onCreateView to have
         * found the views for the matching quest type.
         */
        private void populateFromJson(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            // Reset first, so a reply without SAQ_QID clears an id left by an earlier reply.
            savedQuestId = null;
            if (json.has("SAQ_QID")) {
                savedQuestId = json.getString("SAQ_QID");
            }
            // Once the reply arrives, any locally pending quest for this id is removed, so
            // openQuestDetail no longer opens it.
            if (AppUtils.pendingQuests.containsKey(questId)) {
                AppUtils.pendingQuests.remove(questId);
            }
            questData = new QuestDetail(response);
            try {
                // Errors loading the author photo are ignored, and the current drawable stays as
                // placeholder.
                com.squareup.picasso.RequestCreator requestCreator = Picasso.with(context).load(questData.getProfilePhotoUrl());
                requestCreator.placeholder(handleImage.getDrawable());
                requestCreator.into(handleImage);
            } catch (Exception e) {
            }
            handleView.setText(questData.getHandle());
            // This tag is what handleClick reads to open the author's profile.
            handleView.setTag(questData.getUserId());
            if (!isVoteQuest) {
                findsData = new SubmissionBatch(response);
                // Old find views are removed before the list is rebuilt.
                findsLayout.removeAllViewsInLayout();
                // Only the exact string "0" turns on the sponsored add-find path; a missing key
                // leaves the flag as it was.
                if (json.has("ENABLE_ADD_FIND") && json.getString("ENABLE_ADD_FIND") != null
                        && json.getString("ENABLE_ADD_FIND").equals("0")) {
                    addFindEnabled = true;
                }
                String[] tagLabels = questData.getTagValues();
                int tagIndex = 0;
                // Tag labels and tag names are parallel arrays indexed by tagIndex. The name is
                // stored as the view tag, and a click sends it as tagID along with the label.
                for (String tagLabel : tagLabels) {
                    TextView tagView = new TextView(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // unit is 2dp, which gives a 10dp end margin, 14dp side padding, 6dp top and
                    // 4dp bottom padding, and a 60dp minimum width.
                    int unit = (int) AppUtils.dpToPx(2, context);
                    params.setMarginEnd(unit * 5);
                    tagView.setLayoutParams(params);
                    tagView.setText(tagLabel);
                    tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tagView.setGravity(Gravity.CENTER);
                    int horizontalPadding = unit * 7;
                    tagView.setPadding(horizontalPadding, unit * 3, horizontalPadding, unit * 2);
                    tagView.setMinimumWidth(unit * 30);
                    tagView.setTag(questData.getTagNames()[tagIndex]);
                    tagView.setBackgroundResource(R.drawable.round_corner_drawable);
                    tagLayout.addView(tagView);
                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(context, SearchedActivity.class)
                                    .putExtra("tag", ((TextView) v).getText().toString())
                                    .putExtra("tagID", (String) v.getTag()));
                        }
                    });
                    tagIndex++;
                }
                // Both add-find links are underlined to read as links, and both open the same
                // dialog.
                addFindText.setPaintFlags(addFindText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                helpAddFindView.setPaintFlags(addFindText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                helpAddFindView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddFindDialog();
                    }
                });
                addFindText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddFindDialog();
                    }
                });
                // When the sponsored path is on, both links are greyed but stay clickable.
                if (addFindEnabled) {
                    addFindText.setTextColor(getResources().getColor(R.color.myGray));
                    helpAddFindView.setTextColor(getResources().getColor(R.color.myGray));
                }
                // Spacing is 5dp; each find gets three times that, 15dp, as its right margin.
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int spacing = (int) AppUtils.dpToPx(5, context);
                // Builds one view per find from parallel arrays in findsData. Each view is tagged
                // with its find id so updateSaveButtons can find it again.
                for (int i = 0; i < findsData.getCount(); i++) {
                    View findView = layoutInflater.inflate(R.layout.find_item, null);
                    findView.setTag(findsData.getIds()[i]);
                    ((TextView) findView.findViewById(R.id.storeText)).setText(findsData.getStoreNames()[i]);
                    ((TextView) findView.findViewById(R.id.descriptionTextView)).setText(findsData.getTitles()[i]);
                    FrameLayout imageFrame = (FrameLayout) findView.findViewById(R.id.imageFrame);
                    final ImageView saveImage = (ImageView) findView.findViewById(R.id.saveButtonImage);
                    TextView buyText = (TextView) findView.findViewById(R.id.buyText);
                    final ImageView findImage = (ImageView) findView.findViewById(R.id.imageView);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Every find image gets the same transition name; the click below pairs
                        // only the tapped image with it.
                        findImage.setTransitionName("full_image");
                    }
                    // Only saved finds change the icon. Unsaved ones keep the layout's default
                    // image and get the "unsaved" tag that the save click tests.
                    if (findsData.getFollowStatuses()[i]) {
                        saveImage.setImageDrawable(context.getResources().getDrawable(R.drawable.detailsaveicongreen));
                        saveImage.setTag("saved");
                    } else {
                        saveImage.setTag("unsaved");
                    }
                    // Copied to a final local so the click listeners index the arrays for this
                    // find.
                    final int findIndex = i;
                    TextView promoText = (TextView) findView.findViewById(R.id.promoText);
                    // The offer is shown only when the array exists and the entry is not the
                    // literal string "null". Pipes become spaces for display.
                    if (findsData.getOfferQuotes() != null && !findsData.getOfferQuotes()[i].equals("null")) {
                        promoText.setText(findsData.getOfferQuotes()[i].replaceAll("\\|", " "));
                        promoText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                // The copied code is the text after the first colon, trimmed, so
                                // "Use code: SAVE10" copies "SAVE10". With no colon indexOf gives
                                // -1, so the whole text is copied.
                                ClipData clip = ClipData.newPlainText("Promo code",
                                        findsData.getOfferQuotes()[findIndex]
                                                .substring(findsData.getOfferQuotes()[findIndex].indexOf(":") + 1).trim());
                                Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show();
                                clipboard.setPrimaryClip(clip);
                                try {
                                    JSONObject prop = new JSONObject();
                                    prop.put("code", findsData.getOfferQuotes()[findIndex]
                                            .substring(findsData.getOfferQuotes()[findIndex].indexOf(":") + 1).trim());
                                    // The same trimmed code is tracked along with the find id and
                                    // page name.
                                    prop.put("find_id", findsData.getIds()[findIndex]);
                                    prop.put("page", page);
                                    VelsaVioApplication.analytics.track("PromoCodeCopied", prop);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        promoText.setVisibility(View.GONE);
                    }
                    findView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the find detail with all its fields and with whether its icon
                            // currently reads as saved, so the detail screen starts in the same
                            // state.
                            startActivity(new Intent(context, SingleFindDetailActivity.class)
                                    .putExtra("image", findsData.getImages()[findIndex])
                                    .putExtra("store", findsData.getStoreNames()[findIndex])
                                    .putExtra("id", findsData.getIds()[findIndex])
                                    .putExtra("url", findsData.getUrls()[findIndex])
                                    .putExtra("saves", findsData.getHearts()[findIndex])
                                    .putExtra("description", findsData.getTitles()[findIndex])
                                    .putExtra("promo", findsData.getOfferQuotes()[findIndex])
                                    .putExtra("page", page).putExtra("saved", "saved".equals(saveImage.getTag())));
                        }
                    });
                    // Tracks the buy click with the find's title, url and id, then opens the find
                    // URL in the app's web view activity.
                    buyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                JSONObject prop = new JSONObject();
                                prop.put("name", findsData.getTitles()[findIndex]);
                                prop.put("url", findsData.getUrls()[findIndex]);
                                prop.put("find_id", findsData.getIds()[findIndex]);
                                VelsaVioApplication.analytics.track("BuyClicked", prop);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(new Intent(context, WebViewActivity.class)
                                    .putExtra("url", findsData.getUrls()[findIndex])
                                    .putExtra("title", findsData.getTitles()[findIndex]));
                        }
                    });
                    saveImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The icon tag decides the action. Saved finds are unhearted, and the
                            // icons are re-read from the database on the main thread; unsaved
                            // finds open the save form for this find.
                            if (saveImage.getTag().equals("saved")) {
                                new AppUtils.UnheartFindTask(findsData.getIds()[findIndex], context,
                                        new AppUtils.UnheartFindTask.UnheartCallback() {
                                    @Override
                                    public void onResult(final boolean success) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!success) {
                                                    AppUtils.showSnackbar(saveImage, "Network error!", false);
                                                }
                                                // Runs after success or failure, so the icons always
                                                // reflect what the database now holds.
                                                updateSaveButtons();
                                            }
                                        });
                                    }
                                });
                            } else {
                                startActivity(new Intent(context, SaveFormActivity.class)
                                        .putExtra("find_id", findsData.getIds()[findIndex])
                                        .putExtra("find_img", findsData.getImages()[findIndex]));
                                ((Activity) context).overridePendingTransition(R.anim.slide_in_up,
                                        R.anim.slide_out_up);
                            }
                        }
                    });
                    // frame width follows the image's aspect ratio, capped at 150dp
                    float frameWidth = AppUtils.dpToPx(124, context)
                            / (Float.valueOf(findsData.getHeights()[i]) / Float.valueOf(findsData.getWidths()[i]));
                    // Example: a find 200 tall and 100 wide has ratio 2 and gets 62dp; one 200
                    // tall and 300 wide gets 186dp, which is capped to 150dp. Heights and widths
                    // are parsed as floats from strings.
                    if (frameWidth > AppUtils.dpToPx(150, context)) {
                        frameWidth = AppUtils.dpToPx(150, context);
                    }
                    ViewGroup.LayoutParams frameParams = imageFrame.getLayoutParams();
                    frameParams.width = (int) frameWidth;
                    imageFrame.setLayoutParams(frameParams);
                    Picasso.with(context).load(findsData.getImages()[i]).into((ImageView) findView.findViewById(R.id.imageView));
                    // Opens the tapped find's image full screen, with the same shared-element
                    // fallback as the quest image.
                    imageFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (statusBarView != null && toolbar != null && findImage != null) {
                                Pair statusPair = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                        ? Pair.create(statusBarView, "android:status:background") : null;
                                Pair toolbarPair = Pair.create(toolbar, "toolbar");
                                Pair imagePair = Pair.create(findImage, "full_image");
                                android.support.v4.app.ActivityOptionsCompat activityOptions = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((QuestDetailsActivity) context, statusPair, toolbarPair, imagePair);
                                context.startActivity(new Intent(context, FullScreenImageActivity.class)
                                        .putExtra("image", findsData.getImages()[findIndex]), activityOptions.toBundle());
                            } else {
                                context.startActivity(new Intent(context, FullScreenImageActivity.class)
                                        .putExtra("image", findsData.getImages()[findIndex]));
                            }
                        }
                    });
                    // Layout params exist only after addView, because the view was inflated
                    // without a parent, so the margin is set afterwards.
                    findsLayout.addView(findView);
                    LinearLayout.LayoutParams itemParams = (LinearLayout.LayoutParams) findView.getLayoutParams();
                    itemParams.setMargins(0, 0, spacing * 3, 0);
                    findView.setLayoutParams(itemParams);
                }
                // With no latest find images, the find strip and add link are hidden and only the
                // help link for adding a first find is shown.
                if (questData.getLatestFindImages().length < 1) {
                    findsLayout.setVisibility(View.GONE);
                    addFindText.setVisibility(View.GONE);
                    helpAddFindView.setVisibility(View.VISIBLE);
                }
            }
            // The count is the length of the comments array in the reply; onResume may later
            // replace it from updatedTexts.
            commentsCountView.setText("" + questData.getComments().length);
            // CommentsActivity gets the comments array and quest id from the reply held in
            // questData.
            commentsCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), CommentsActivity.class)
                            .putExtra("comments", questData.getComments())
                            .putExtra("quest_id", questData.getId()));
                }
            });
        }

        /**
         * Shows the parsed find for confirmation when the parser reply has status "1"; any other
         * status shows nothing, and a missing status throws JSONException. Title, price, first
         * image, url and tags are each optional and default to empty, and a price of "null" is
         * shown as empty.
         */
        void showFindConfirmDialog(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            if (json.getString("status").equals("1")) {
                String title = "";
                try {
                    title = json.getJSONObject("result").getString("title");
                } catch (Exception e) {}
                String price = "";
                try {
                    price = json.getJSONObject("result").getString("price");
                } catch (Exception e) {}
                if (price.equals("null")) {
                    price = "";
                }
                String image = "";
                try {
                    // Only the first image of the imgs array is used.
                    image = json.getJSONObject("result").getJSONArray("imgs").getString(0);
                } catch (Exception e) {}
                String url = "";
                try {
                    url = json.getJSONObject("result").getString("url");
                } catch (Exception e) {}
                // Labels are joined with a trailing comma, such as "Shoes,Leather,". String.split
                // drops the trailing empty piece, which gives two chips.
                String tagString = "";
                try {
                    String[] tagLabels = new String[json.getJSONObject("result").getJSONArray("tags").length()];
                    tagString = "";
                    for (int i = 0; i < tagLabels.length; i++) {
                        tagLabels[i] = json.getJSONObject("result").getJSONArray("tags").getJSONObject(i)
                                .getString("TAG_LABEL");
                        tagString = tagString + tagLabels[i] + ",";
                    }
                } catch (Exception e) {}
                final Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.confirm_find_dialog);
                TextView submitButton = dialog.findViewById(R.id.submitButton);
                final EditText titleText = dialog.findViewById(R.id.titleEditText);
                titleText.setText(title);
                final EditText priceText = dialog.findViewById(R.id.priceEditText);
                priceText.setText(price);
                ImageView imageView = dialog.findViewById(R.id.imageView);
                final ChipLayout chipLayout = dialog.findViewById(R.id.tagsPresent);
                final AutoCompleteTextView tagInput = dialog.findViewById(R.id.tagsEditText);
                titleText.requestFocus();
                // The chip list and this list are kept in step: suggestions add labels not already
                // present, and removing a chip deletes its label here.
                final List tagList = new ArrayList<>();
                if (!tagString.isEmpty()) {
                    Collections.addAll(tagList, tagString.split(","));
                    chipLayout.setText(tagList);
                }
                final SearchSuggestAdapter tagAdapter = new SearchSuggestAdapter(context, handler,
                        android.R.layout.simple_dropdown_item_1line);
                tagInput.setAdapter(tagAdapter);
                final String findUrl = url;
                tagInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!tagList.contains(tagAdapter.getItem(position))) {
                            tagList.add(tagAdapter.getItem(position));
                            chipLayout.setText(tagList);
                        }
                        // The input is cleared after each pick so the next tag can be typed.
                        tagInput.setText("");
                    }
                });
                chipLayout.setOnChipItemChangeListener(new ChipLayout.ChipItemChangeListener() {
                    @Override
                    public void onChipRemoved(int position, String text) {
                        tagList.remove(text);
                    }

                    @Override
                    public void onChipAdded(int position, String text) {}
                });
                // An empty image string skips the load and leaves the layout's image.
                if (!image.equals("")) {
                    Picasso.with(context).load(image).into(imageView);
                }
                final String findImage = image;
                // Submits with an empty description. The chip text's string form has its square
                // brackets removed before it is sent as the tags field.
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitFind(titleText.getText().toString(), priceText.getText().toString(), "", findUrl,
                                findImage, chipLayout.getText().toString().replace("]", "").replace("[", ""));
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }

        /**
         * Builds the row query and runs it. SEARCHED rows are matched on column ID with the search
         * tags bound as a parameter, and other tables are matched on _id. For example, position 0
         * gives localId "1" and selects the row with _id 1, joined to its COMMON data by QUEST_ID.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            localId = getArguments().getString("localId");
            page = getArguments().getString("page");
            tags = getArguments().getString("tags");
            if(tableName.equals("SEARCHED")){
                query = "SELECT * FROM "+ tableName + " q " +
                        "LEFT JOIN " + "COMMON"+" c " +
                        "ON q.QUEST_ID = c.QUEST_ID " +
                        "WHERE q.ID = "+
                        localId + " AND q.SEARCHED = ?";
                queryArgs = new String[]{tags};
            } else {
                query = "SELECT * FROM "+ tableName + " q " +
                        "LEFT JOIN " + "COMMON"+" c " +
                        "ON q.QUEST_ID = c.QUEST_ID " +
                        "WHERE q._id = "+
                        localId;
                queryArgs = null;
            }
            // Main-thread handler that every network and task callback uses to touch views.
            handler = new Handler (Looper.getMainLooper());
            try {
                cursor = database.rawQuery(query, queryArgs);


            } catch (Exception e){
                e.printStackTrace();
                ErrorLogger.log(e);
            }

            // If the query failed, nothing more is set up here.
            if (cursor == null){
                return;
            }

            // moveToNext puts the fresh cursor on its first row. An empty result is only logged
            // here and then returns below.
            if (!cursor.moveToNext()){
                Log.d("hey1",localId);
            }
            // An empty result stops here without an options menu or server request.
            if (cursor.getCount()==0){
                return;
            }
            // Only quest rows get an options menu and the server request.
            if (cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("Y")){
                setHasOptionsMenu(true);
                loadQuestData();
            }
        }

        /**
         * Arguments go in a Bundle so the fragment manager can recreate the page with the same
         * row, page name and tags.
         */
        public static Fragment newInstance(String localId, String page, String tags) {

            Fragment fragment = new QuestPageFragment();
            Bundle args = new Bundle();
            args.putString("localId", localId);
            args.putString("page", page);
            args.putString("tags", tags);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * In-app browser for choosing a find. JavaScript and DOM storage are on, the spinner shows
         * while a link loads, and the back key walks the browser history before the dialog handles
         * it. Submit sends whatever page the user ended on, not the starting URL, to the parser.
         */
        private void showWebViewDialog(final String url){

            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.web_view_confirm_dialog);
            TextView submitButton = dialog.findViewById(R.id.submitButton);
            TextView cancelButton = dialog.findViewById(R.id.cancel_button);
            final WebView webView = dialog.findViewById(R.id.webView);
            final ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e){}
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        progressBar.setVisibility(View.VISIBLE);
                    } catch (Exception e){}
                    // Returning the default lets the WebView itself load the link, so navigation
                    // stays inside the dialog.
                    return super.shouldOverrideUrlLoading(view, url);

                }
            });
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            webView.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Back is consumed only on key-down when the WebView has history; otherwise it
                    // falls through to the dialog.
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        switch(keyCode)
                        {
                            case KeyEvent.KEYCODE_BACK:
                                if(webView.canGoBack()){
                                    webView.goBack();
                                    return true;
                                }
                        }
                    }
                    return false;
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getUrl reads the page showing at submit time, after any navigation.
                    submitUrlForParsing(webView.getUrl());
                    dialog.dismiss();
                }
            });
            dialog.show();
            // The window size is set after show so the dialog fills the screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);

        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Kept for all later work. Most methods use it instead of getContext(), and several
            // cast it to Activity or QuestDetailsActivity, so the host must be that activity.
            this.context = context;
        }


        /**
         * Posts a find for this quest to the add-find route, using the same user id, counter and
         * hashed key fields as the other requests. A network failure shows a generic error toast.
         */
        private void submitFind(String title, String price, String description,
                                String url, String imageUrl, String tagString){
            try {
                JSONObject prop = new JSONObject();
                prop.put("url", url);
                VelsaVioApplication.analytics.track("FindAddFinish", prop);
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.log(e);
            }

            final String API_BASE_URL = context.getString(R.string.API_BASE_URL);
            final String API_ROUTE_ADD_FIND = context.getString(R.string.API_ROUTE_ADD_FIND);

            int counter = new Random().nextInt(10);
            String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID","0");
            String auth_key = String.valueOf(Integer.parseInt(userId)*counter).concat(AppUtils.AUTH_SALT);

            // A plain client with default timeouts, unlike the 30-second client used for parsing.
            OkHttpClient client = new OkHttpClient();

            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID),userId);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(auth_key));
            formBuilder.addFormDataPart("counter", String.valueOf(counter));
            formBuilder.addFormDataPart("title", title);
            formBuilder.addFormDataPart("price", price);
            formBuilder.addFormDataPart("description", description);
            formBuilder.addFormDataPart("quest_id", questId);
            formBuilder.addFormDataPart("url", url);
            formBuilder.addFormDataPart("image", imageUrl);
            formBuilder.addFormDataPart("tags", tagString);
            MultipartBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(API_BASE_URL+API_ROUTE_ADD_FIND);
            requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
            requestBuilder.post(formBody);

            Request request = requestBuilder.build();

            try {
                client.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "Network error!", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            @Override
                            public void onResponse(Call call, final Response response) throws EOFException,
                                    InterruptedIOException, ProtocolException, StreamResetException, IOException {
                                // AppUtils.refusal turns the reply body into an error message, or
                                // null when the reply carries none. It runs on the callback
                                // thread, so only the toasts are posted.
                                final String error = AppUtils.refusal(response.body().string());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A non-null message is shown as the error, and the
                                        // success toast is skipped.
                                        if (error != null) {
                                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                        Toast toast = Toast.makeText(context, "Find submitted. Will be live soon", Toast.LENGTH_LONG);
                                        View view = toast.getView();
                                        if (view != null) { // a text toast has no view of its own when the app targets API 30 and later
                                        view.setBackgroundResource(R.drawable.toast_pink);
                                        TextView text = (TextView) view.findViewById(android.R.id.message);
                                        int basePadding = (int) AppUtils.dpToPx(3, context);
                                        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                        text.setPaddingRelative(basePadding * 4, basePadding*2,
                                                basePadding * 4, basePadding*2);
                                        text.setTextColor(context.getResources().getColor(android.R.color.white));
                                        }
                                        toast.show();
                                    }
                                });
                            }
                        });

            } catch (Exception e) {
                Log.e("hey",e.getMessage());
                ErrorLogger.log(e);
            }
        }

        /**
         * Shared listener for both vote buttons. It holds the fragment to reach its views and
         * handler, and the clicked view decides the side.
         */
        class VoteClickListener implements View.OnClickListener {

            final QuestPageFragment fragment;

            VoteClickListener(QuestPageFragment fragment) {
                this.fragment = fragment;
            }

            @Override
            public void onClick(View v) {
                // Votes only while the yay label still reads "YAY"; any other text blocks the
                // click.
                if (!fragment.yayText.getText().toString().equals("YAY")) return;

                // The buttons are hidden before the request. On failure only a snackbar appears
                // and they stay hidden.
                fragment.voteLayout.setVisibility(View.INVISIBLE);
                // The second argument is true only when the yay button was clicked; "qd_page"
                // names this screen to the task.
                new AppUtils.VoteTask(fragment.context, v.equals(fragment.yayButton), fragment.questId, "qd_page", new AppUtils.VoteTask.VoteCallback() {
                    @Override
                    public void onResult(boolean success, final int yayTarget, final int nayTarget, final int yayCount, final int nayCount) {
                        if (!success) {
                            AppUtils.showSnackbar(fragment.yayText, "Network error", false);
                            return;
                        }
                        // Only the success path is posted to the fragment's main-thread handler.
                        fragment.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fragment.voteContainer.setVisibility(View.VISIBLE);
                                fragment.yayProgressText.setVisibility(View.VISIBLE);
                                fragment.nayProgressText.setVisibility(View.VISIBLE);
                                // Both bars animate at the same time. The save button, which shows
                                // the vote total on vote quests, is set to the new sum.
                                animateBar(fragment.yayProgressBar, fragment.yayProgressText, yayTarget);
                                animateBar(fragment.nayProgressBar, fragment.nayProgressText, nayTarget);
                                //set total vote count
                                fragment.saveButton.setText("" + (yayCount + nayCount));
                            }
                        });
                    }
                });
            }

            /**
             * Animates the bar and its label from the bar's measured width to the target
             * percentage over one second. Each step sets the width to 1.3dp per unit and the label
             * to the value with a percent sign. A target of 0 keeps the bar at 1dp so it stays
             * visible.
             */
            private void animateBar(final View bar, final TextView percentText, final int target) {
                ValueAnimator animator = ValueAnimator.ofInt(bar.getMeasuredWidth(), target);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams lp = bar.getLayoutParams();
                        lp.width = (int) AppUtils.dpToPx((int) (value * 1.3), fragment.context);
                        if (target == 0) lp.width = (int) AppUtils.dpToPx(1.0F, fragment.context);
                        percentText.setText(value + "%");
                        bar.setLayoutParams(lp);
                    }
                });
                animator.setDuration(1000);
                animator.start();
            }
        }

        /**
         * Offers to submit the raw URL with an empty title, price, image and tags. Errors while
         * building the dialog are ignored.
         */
        void showSlowParsingDialog(final String url){
            try {
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);
                alert.setTitle("It's taking time");
                alert.setMessage("\nURLs can be difficult sometimes!\nYou can anyway go ahead and click submit.");
                alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        submitFind("", "", "", url, "", "");
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        dialog.dismiss();
                    }
                });
                alert.show();
            } catch (Exception e) {

            }
        }

        /**
         * Picks one of six layouts from the row: video, ad, vote quest, quest, blog link or image
         * collection. Video and ad rows are non-quests with ITEM_RELATION "video" or with a
         * USER_HANDLE. Other non-quests are blogs when CLICK contains "http" and collections
         * otherwise. Any exception inflates the error layout and records the failure in AppState
         * and analytics.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView;

            try {
                // Built from the cursor's current row; its getQuest decides between the quest and
                // non-quest layouts.
                questItem = new CommonItem(cursor, 0);

                if (!questItem.getQuest()
                        && cursor.getString(cursor.getColumnIndex("ITEM_RELATION"))!=null
                        && cursor.getString(cursor.getColumnIndex("ITEM_RELATION")).equals("video")){

                    rootView = inflater.inflate(
                            R.layout.fragment_pager_list_video, container, false);
                    TextView title = (TextView) rootView.findViewById(R.id.titleTextView);
                    // For video rows, EXTRA is passed as the id extra and CLICK as the video_id
                    // extra, with DESCRIPTION as the title.
                    final String videoId = cursor.getString(cursor.getColumnIndex("EXTRA"));
                    final String videoUrl = cursor.getString(cursor.getColumnIndex("CLICK"));
                    final String description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
                    title.setText(description);
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                JSONObject prop = new JSONObject();
                                prop.put("title", description);
                                prop.put("video_id", videoId);
                                prop.put("page","qd_page");
                                VelsaVioApplication.analytics.track("VideoOpen", prop);
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                            context.startActivity(new Intent(context, VideoDetailActivity.class)
                                    .putExtra("title", description)
                                    .putExtra("video_id", videoUrl)
                                    .putExtra("id", videoId));
                        }
                    });
                    title.setTypeface(Typeface.SANS_SERIF);
                    Picasso.with(context)
                            .load(cursor.getString(cursor.getColumnIndex("IMAGE")))
                            .into((ImageView) rootView.findViewById(R.id.imageView));

                } else if (!questItem.getQuest() &&
                        cursor.getString(cursor.getColumnIndex("USER_HANDLE"))!=null) {

                    // Ad rows show DESCRIPTION as the title, USER_HANDLE as the subtitle, EXTRA as
                    // the visit text, and open CLICK in the web view.
                    rootView = inflater.inflate(
                            R.layout.fragment_pager_list_ad, container, false);

                    TextView visitText = (TextView) rootView.findViewById(R.id.visitTextView);
                    TextView title = (TextView) rootView.findViewById(R.id.titleTextView);
                    TextView description = (TextView) rootView.findViewById(R.id.descriptionTextView);
                    title.setText(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
                    description.setText(cursor.getString(cursor.getColumnIndex("USER_HANDLE")));
                    visitText.setText(cursor.getString(cursor.getColumnIndex("EXTRA")));
                    final String url = cursor.getString(cursor.getColumnIndex("CLICK"));
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                JSONObject prop = new JSONObject();
                                prop.put("name", cursor.getString(cursor.getColumnIndex("USER_HANDLE")));
                                prop.put("url", url);
                                prop.put("page","qd_page");
                                VelsaVioApplication.analytics.track("AdOpen", prop);
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                            context.startActivity(new Intent(context,
                                    WebViewActivity.class).putExtra("url", url)
                                    .putExtra("title", questItem.getDescription()));


                        }
                    });
                    title.setTypeface(Typeface.SANS_SERIF);
                    visitText.setTypeface(Typeface.SANS_SERIF);
                    Picasso.with(context)
                            .load(cursor.getString(cursor.getColumnIndex("IMAGE")))
                            .into((ImageView) rootView.findViewById(R.id.imageView));

                } else {

                    if (questItem.getQuest()) {

                        // ITEM_RELATION "6" marks a vote quest. The layout and every later vote or
                        // regular branch follow this flag.
                        isVoteQuest = cursor.getString(cursor.getColumnIndex("ITEM_RELATION")).equals("6");
                        if (isVoteQuest) {
                            rootView = inflater.inflate(
                                    R.layout.fragment_pager_list_yaynay, container, false);
                        } else {
                            rootView = inflater.inflate(
                                    R.layout.fragment_pager_list, container, false);
                        }
                        questImage = (ImageView) rootView.findViewById(R.id.imageView);
                        descriptionView = (TextView) rootView.findViewById(R.id.descriptionTextView);
                        titleView = (TextView) rootView.findViewById(R.id.titleTextView);
                        saveButton = (TextView) rootView.findViewById(R.id.savedByTextView);
                        handleView = (TextView) rootView.findViewById(R.id.handleTextView);
                        handleImage = (ImageView) rootView.findViewById(R.id.handleImage);
                        commentsCountView = (TextView) rootView.findViewById(R.id.commentsCountTextView);
                        similarRecycler = (RecyclerView) rootView.findViewById(R.id.similarRecycler);
                        swipeTooltip = (TextView) rootView.findViewById(R.id.swipeTooltip);
                        swipeTooltipIcon = (ImageView) rootView.findViewById(R.id.swipeTooltipIcon);
                        // Similar quests show in a two-column staggered grid.
                        similarRecycler.addItemDecoration(new ItemOffsetDecoration(getContext(), R.dimen.item_offset));
                        similarRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

                        // Only the views of the chosen layout are looked up. Vote pages leave the
                        // find and tag fields null, and regular pages leave the vote fields null.
                        if (isVoteQuest) {
                            voteLayout = (LinearLayout) rootView.findViewById(R.id.voteButtonLayout);
                            yayButton = (RelativeLayout) rootView.findViewById(R.id.yayButton);
                            nayButton = (RelativeLayout) rootView.findViewById(R.id.nayButton);
                            voteContainer = rootView.findViewById(R.id.voteLoader);
                            yayProgressBar = rootView.findViewById(R.id.yayProgress);
                            nayProgressBar = rootView.findViewById(R.id.nayProgress);
                            yayProgressText = (TextView) rootView.findViewById(R.id.yayProgressText);
                            nayProgressText = (TextView) rootView.findViewById(R.id.nayProgressText);
                        } else {
                            tagLayout = (LinearLayout) rootView.findViewById(R.id.tagLinearLayout);
                            findsLayout = (LinearLayout) rootView.findViewById(R.id.findsLinearLayout);
                            addFindText = (TextView) rootView.findViewById(R.id.addFind);
                            helpAddFindView = (TextView) rootView.findViewById(R.id.helpAddFind);
                        }

                        // An empty result returns the bare layout without binding.
                        if (cursor.getCount() == 0) {
                            return rootView;
                        }

                        // Binds once here; onResume rebinds on later returns.
                        bindCursor();
                    } else {
                        // A CLICK containing "http" marks a blog link opened in the web view. Any
                        // other value is treated as a collection tag.
                        if (questItem.getClick().contains("http")){

                            rootView = inflater.inflate(
                                    R.layout.fragment_pager_list_blog, container, false);

                            TextView textView = (TextView) rootView.findViewById(R.id.textView);
                            TextView descriptionText = (TextView) rootView.findViewById(R.id.descText);
                            TextView titleText = (TextView) rootView.findViewById(R.id.titleText);
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        JSONObject prop = new JSONObject();
                                        prop.put("name",questItem.getTitle());
                                        prop.put("url",questItem.getClick());
                                        prop.put("page","qd_page");
                                        VelsaVioApplication.analytics.track("BlogOpen", prop);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    context.startActivity(new Intent(context,
                                            WebViewActivity.class).putExtra("url", questItem.getClick())
                                            .putExtra("title", questItem.getTitle()));
                                }
                            });

                            titleText.setText(questItem.getTitle());
                            descriptionText.setText(questItem.getDescription().trim());
                            descriptionText.setTypeface(Typeface.SANS_SERIF);
                            titleText.setTypeface(Typeface.SANS_SERIF);
                            textView.setTypeface(Typeface.SANS_SERIF);
                            Picasso.with(context)
                                    .load(questItem.getImage())
                                    .into((ImageView) rootView.findViewById(R.id.imageView));
                        } else {
                            rootView = inflater.inflate(
                                    R.layout.fragment_pager_list_coll, container, false);
                            TextView openFeed = (TextView) rootView.findViewById(R.id.textView);
                            openFeed.setText("visit collection");
                            FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frame);
                            // The collection frame opens SearchedActivity with the CLICK value as
                            // its tag.
                            frame.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    context.startActivity(new Intent(context,
                                            SearchedActivity.class)
                                            .putExtra("tag",questItem.getClick()));
                                }
                            });
                            TextView title = (TextView) rootView.findViewById(R.id.titleTextView);
                            title.setText(questItem.getDescription());
                            title.setTypeface(Typeface.SANS_SERIF);
                            openFeed.setTypeface(Typeface.SANS_SERIF);

                            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
                            StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                            // With gap handling off, the grid does not move items between columns
                            // to fill gaps.
                            manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                            recyclerView.addItemDecoration(new ItemOffsetDecoration(getContext(),
                                    R.dimen.item_offset_dummy));
                            recyclerView.setLayoutManager(manager);
                            // EXTRA holds the collection's image URLs separated by commas.
                            recyclerView.setAdapter(new ImageStripAdapter(cursor.getString(cursor.getColumnIndex("EXTRA"))));
                        }
                    }

                    return rootView;
                }

            } catch (Exception e){
                // Any failure above ends here, so a broken row shows the error layout instead of
                // crashing the pager.
                VelsaVioApplication.analytics.track("ChappalPage", null);
                e.printStackTrace();
                AppState.hasError = true;
                return inflater.inflate(app.velsavio.R.layout.fragment_pager_list_error, container, false);
            }
            return rootView;

        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Vote quests use their own menu resource.
            if (isVoteQuest) {
                inflater.inflate(R.menu.menu_quest_detail_vote, menu);
            } else {
                inflater.inflate(R.menu.menu_quest_detail, menu);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            // share sends the quest link, and start runs openQuestDetail; other items go to the
            // default handling.
            if (id == R.id.share) {
                shareQuest();
                return true;
            } else if (id == R.id.start) {
                openQuestDetail();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Shows a fixed list of image URLs, and the count is the number of comma-separated pieces.
         */
        private class ImageStripAdapter extends RecyclerView.Adapter<ImageStripAdapter.ImageViewHolder> {
            String[] imageUrls;

            public ImageStripAdapter(String image){
                this.imageUrls = image.split(",");
            }

            class ImageViewHolder extends RecyclerView.ViewHolder {
                ImageView imageView;
                public ImageViewHolder(View itemView) {
                    super(itemView);
                    imageView = (ImageView) itemView.findViewById(R.id.imageView);
                }
            }
            @Override
            public void onBindViewHolder(ImageViewHolder holder, int position) {
                com.squareup.picasso.RequestCreator requestCreator  = Picasso.with(context).load(imageUrls[position]);
                // The recycled view's current image is the placeholder, so rebinding does not
                // flash empty.
                requestCreator.placeholder(holder.imageView.getDrawable());
                requestCreator.into(holder.imageView);
            }

            @Override
            public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_dummy, parent, false);
                return new ImageViewHolder(view);
            }

            @Override
            public int getItemCount() {
                return imageUrls == null ? 0 : imageUrls.length;
            }
        }

    }


    /**
     * Sets the shared statics before the pager creates any page, because page fragments read
     * tableName, database and the toolbar in their own lifecycle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        QuestDetailsActivity.toolbar = toolbar;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        AppUtils.setToolbarFont(toolbar);

        // tableName, page and tags come from the intent; the adapter and every fragment use them
        // to find rows.
        tableName = getIntent().
                getStringExtra("table");
        page = getIntent().getStringExtra("page");
        tags = getIntent().getStringExtra("tags");

        database = DatabaseManager.getInstance().open();
        pager = (ViewPager) findViewById(R.id.container);

        int previewViewId = pager.getId();
        // The tooltip flags are reloaded from preferences each time the activity is created.
        tooltipSwipeShown = getSharedPreferences("default",
                android.content.Context.MODE_PRIVATE).getBoolean("tooltip_swipe",false);
        tooltipSaveShown = getSharedPreferences("default",
                android.content.Context.MODE_PRIVATE).getBoolean("tooltip_save",false);
        tooltipVoteShown = getSharedPreferences("default",
                android.content.Context.MODE_PRIVATE).getBoolean("tooltip_vote",false);
        QuestPagerAdapter adapterPreview = new QuestPagerAdapter(getSupportFragmentManager(),this,getIntent().getIntExtra("position", 0), page);
        pager.setAdapter(adapterPreview);
        // Opens at the position passed by the caller, and page p shows the row numbered p+1.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tooltipSwipeShown = true;
                getSharedPreferences("default", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("tooltip_swipe",true).apply();
                currentPosition = position;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The status bar background view is looked up after one second; on older platforms it
        // stays null.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusBarView = findViewById(android.R.id.statusBarBackground);
                }
            }
        },1000);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Recounts rows each time the activity starts, so the pager reflects rows added or removed
     * while it was hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        QuestPagerAdapter adapterPreview = (QuestPagerAdapter)pager.getAdapter();
        adapterPreview.refreshCount();
    }

    /**
     * Supplies one QuestPageFragment per table row, numbering rows from 1. The row count is cached
     * in cachedCount, where -1 means not yet counted. getCount fills it on first use, and
     * refreshCount recounts and notifies the pager.
     */
    public class QuestPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        int cachedCount = -1;
        String page;
        public QuestPagerAdapter(android.support.v4.app.FragmentManager fm, Context context, int position, String page) {
            super(fm);
            new Handler(Looper.getMainLooper());

            this.page = page;
        }

        @Override
        public int getCount() {
            if (cachedCount==-1) {
                if (tableName.equals("SEARCHED")) {
                    // SEARCHED is filtered by the tags the activity was opened with; other tables
                    // are counted whole.
                    Cursor cursor = database.query(tableName,
                            null, "SEARCHED = ?", new String[]{tags}, null, null, null);
                    cachedCount = cursor.getCount();
                } else {
                    Cursor cursor = database.query(tableName,
                            null, null, null, null, null, null);
                    cachedCount = cursor.getCount();
                }
            }
            // Later calls return the cached value without querying, until refreshCount runs again.
            return cachedCount;
        }

        @Override
        public Fragment getItem(int position) {
            // The table must number its rows 1..count by _id, or by ID for SEARCHED, so that each
            // position finds its row.
            return QuestPageFragment.newInstance(String.valueOf(position+1), page, tags);
        }

        void refreshCount() {
            if (tableName.equals("SEARCHED")) {
                Cursor cursor = database.query(tableName,
                        null, "SEARCHED = ?", new String[]{tags}, null, null, null);
                cachedCount = cursor.getCount();
            } else {
                Cursor cursor = database.query(tableName,
                        null, null, null, null, null, null);
                cachedCount = cursor.getCount();
            }
            // notifyDataSetChanged makes the pager call getCount again and pick up the new count.
            notifyDataSetChanged();
        }

    }
}
