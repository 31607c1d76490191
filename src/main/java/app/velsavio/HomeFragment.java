/*
 * Shows the home feed as a two-column staggered grid that reads its rows from the local SQLite
 * table QUESTS. A PageLoader fetches one page at a time and hands the response back through
 * onResult. handleFeedResponse then writes each card into QUESTS, and quest counters into COMMON,
 * and posts the adapter update to the main-thread handler. The static fields pageNumber,
 * loadedCount and isLoading track paging and allow only one page request at a time; refreshFeed
 * clears the table and restarts from page 0. The toolbar buttons, the unread-notification badge
 * check over OkHttp and the floating button that starts a quest once storage permission is granted
 * sit alongside the feed.
 */
package app.velsavio;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.velsavio.database.DatabaseManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import errors.reporting.core.ErrorLogger;

/**
 * Acts as the PageCallback of its own PageLoader, so every fetched page comes back into this
 * fragment through onResult.
 */
public class HomeFragment extends Fragment implements PageCallback {

    /**
     * Request code passed to requestPermissions in startQuest and matched again in
     * onRequestPermissionsResult to finish the same flow.
     */
    private static final int PERMISSION_ACCESS_EXTERNAL_STORAGE_PHOTOS = 9190;
    private  RecyclerView recyclerView;
    /**
     * These three fields are static, so they outlive any single fragment instance and are shared
     * with EndlessScrollListener. isLoading stays true from the moment a page is requested until
     * its response has been applied, which stops scrolling from firing overlapping requests.
     */
    static Boolean isLoading = false;
    /**
     * Kept as a string because it is handed straight to requestPageOnly. After each page is stored
     * it is advanced by parsing, adding one and converting back.
     */
    static String pageNumber = "0";
    /**
     * Count of rows written to QUESTS for the current feed. New row IDs and the range passed to
     * notifyItemRangeInserted are both derived from it.
     */
    static int loadedCount = 0;
    private FeedAdapter feedAdapter;
    PageLoader feedLoader;
    private Context context;
    /**
     * Bound to the main looper, so every runnable posted from a network or loader callback touches
     * views on the UI thread.
     */
    private Handler handler;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageButton notificationButton;
    Toolbar toolbar;

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static paging state is reset on each creation because a new instance could otherwise
        // inherit a half-finished page count from an earlier one.
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        pageNumber = "0";
        loadedCount = 0;
        isLoading = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The logo stands in for the title, which is set to an empty string so that only the logo
        // appears.
        toolbar.setLogo(R.drawable.s_logo);
        toolbar.setTitle("");

        ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        notificationButton = (ImageButton) toolbar.findViewById(R.id.action_user_notifications);

        View button = toolbar.findViewById(R.id.action_user_profile);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile screen receives the stored handle and user ID from the "default"
                // preferences. If the ID was never saved, the fixed fallback string in the call is
                // sent instead.
                SharedPreferences prefs = context.getSharedPreferences(
                        "default", Context.MODE_PRIVATE);
                startActivity(new Intent(context, UserProfilePageActivity.class).putExtra("handle", prefs.getString("HANDLE", ""))
                        .putExtra("profile_id",prefs.getString("ID", "59")));
            }
        });
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, NotificationActivity.class));
            }
        });

        button = toolbar.findViewById(R.id.action_search);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, SearchInitialActivity.class));
            }
        });

        // checkNotifications parses the stored user ID with Integer.parseInt, so a non-numeric ID
        // throws NumberFormatException. Any such exception is caught here and the view is still
        // built.
        try {
            checkNotifications();
        }catch(Exception e){

        }

        FloatingActionButton fabButton =
                (FloatingActionButton) view.findViewById(R.id.fab);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startQuest();
            }
        });
        // The flag is written only after the first display, so the "Create a post" tooltip
        // anchored to the floating button appears just once per app data.
        SharedPreferences prefs = context.getSharedPreferences(
                "default", Context.MODE_PRIVATE);
        boolean tooltip = prefs.getBoolean("tooltip_start", false);

        if(!tooltip){
            Context c = context;

            Tooltip.Builder builder = new Tooltip.Builder(101);
            builder.withStyleId(R.style.CustomTooltipLayout);
            builder.anchor(fabButton, Tooltip.Gravity.TOP);
            Tooltip.ClosePolicy closePolicy = new Tooltip.ClosePolicy();
            // A touch inside or outside the tooltip dismisses it, and the 5000 ms timeout closes
            // it even without a touch.
            closePolicy.insidePolicy(true, false);
            closePolicy.outsidePolicy(true, false);
            builder.closePolicy(closePolicy, 5000); // 5s
            builder.activateDelay(1000L);
            builder.showDelay(300L);
            builder.text("Create a post");
            // The 160 dp limit is converted to pixels because maxWidth takes a pixel value.
            builder.maxWidth((int) AppUtils.dpToPx(160f,context));
            builder.withArrow(true);
            builder.withOverlay(true);
            builder.typeface(Typeface.MONOSPACE);
            builder.floatingAnimation(Tooltip.AnimationBuilder.DEFAULT);
            builder.build();
            Tooltip.make(c, builder).show();
            prefs.edit().putBoolean("tooltip_start",true).apply();

        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Context.getColor(int) exists only from API 23, so older devices keep the default refresh
        // colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int colorAccent = getContext().getColor(R.color.colorAccent);

            swipeRefreshLayout.setColorSchemeColors(colorAccent);
        }

        feedAdapter = new FeedAdapter(context, handler);

        // Two vertical columns; with GAP_HANDLING_NONE the manager does not move items to fill
        // gaps on its own, which is why the scroll listener invalidates span assignments near the
        // top.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.item_offset);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.setHasFixedSize(true);
        // Up to 20 off-screen item views are kept bound, so short scrolls back do not rebind them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


        // The loader posts to the feed-quests route and returns its raw response string to
        // onResult.
        feedLoader = new PageLoader(this, getContext(), getString(R.string.API_ROUTE_USER_FEED_QUESTS),
                "", "", "");

        // The spinner is shown straight away, but the first page is requested from onResume. There
        // pageNumber is still "0" and isLoading is false, so refreshFeed runs.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                    @Override
                                                    public void onRefresh() {
                                                        refreshFeed();
                                                    }
                                                }

        );

        recyclerView.addOnScrollListener(new EndlessScrollListener(context));

        return view;

    }

    /**
     * Posts the user ID with a derived key to the unread-notification route and swaps the bell
     * icon to match the reply. It is called when the view is built and again one second after each
     * ordinary resume.
     */
    private void checkNotifications(){
        Log.d("hey", "checkNotification: ");
        String baseUrl =  getString(R.string.API_BASE_URL);
        String unreadNotificationsRoute = getString(R.string.API_ROUTE_HAS_UNREAD_NOTIF);
        // counter is a random value from 0 to 9 and is sent along with the key, so each request
        // can carry a different key.
        Random rn = new Random();
        int counter = rn.nextInt(10);
        String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE)
                .getString("ID", "0");
        // For example, ID "59" with counter 3 gives seed 177, and the MD5 hex of "177" followed by
        // AUTH_SALT becomes auth_key. With counter 0 the seed is always 0. The product uses int
        // arithmetic, so a very large ID wraps around.
        int seed = Integer.parseInt(userId) * counter;
        String keyVal = String.valueOf(seed) + AppUtils.AUTH_SALT;

        OkHttpClient okHttpClient = new OkHttpClient();
        SharedPreferences prefs = context.getSharedPreferences(
                "default", Context.MODE_PRIVATE);
        String currentUserId = prefs.getString("ID", "0");

        // The form carries three fields: the user ID under the configured key name, the hashed
        // key, and the counter needed to rebuild the seed.
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(getString(R.string.API_KEY_USER_ID), userId)
                .addFormDataPart("auth_key", AppUtils.md5Hex(keyVal))
                .addFormDataPart("counter", String.valueOf(counter))
                .build();

        Request.Builder builder = new Request.Builder();
        // Put together the request
        Request request  = builder.url(baseUrl + unreadNotificationsRoute)
                .method("POST",
                        RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();
        // enqueue returns at once and OkHttp runs the callbacks on its own worker thread. A
        // network failure is simply ignored, leaving the current icon in place.
        try {
            // Send the request
            okHttpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) { }
                        // Response callback
                        @Override
                        public void onResponse(Call call, final Response response) {
                            try {
                                // Only a reply whose "status" is "1" changes the icon. A "res" of
                                // 1 means unread notifications exist; any other value restores the
                                // plain icon.
                                JSONObject mainObject = new JSONObject(response.body().string());
                                String status = mainObject.getString("status");
                                if (status.equals("1")) {
                                    if (mainObject.getInt("res")==1){

                                        // The icon change is posted to the main handler because
                                        // this callback is not on the UI thread.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    if(notificationButton!=null){
                                                        notificationButton.setImageDrawable(getResources().getDrawable(R.drawable.notificationnewiconalert));
                                                    }
                                                } catch (Exception e){ }
                                            }
                                        });
                                    }else{
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    if(notificationButton!=null){
                                                        notificationButton.setImageDrawable((getResources().getDrawable(R.drawable.notificationnewicon)));
                                                    }
                                                } catch (Exception e){ }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e){
            ErrorLogger.log("checkNotification: " + e.getMessage());
        }
    }

    /**
     * Does nothing while a page is in flight. Otherwise it wipes QUESTS, detaches the adapter,
     * resets the paging counters and requests page 0. handleFeedResponse then sees page "0" and
     * builds a fresh adapter and layout manager.
     */
    private void refreshFeed(){
        Log.d("hey", "onRefresh: ");
        if(!isLoading){
            DatabaseManager.getInstance().open()
                    .delete("QUESTS", null, null);
            DatabaseManager.getInstance().close();

            feedAdapter = null;
            // Detaching the adapter before the table is refilled keeps the list from showing rows
            // from a cursor over deleted data.
            recyclerView.setAdapter(feedAdapter);

            // The loader's own loading flag is cleared so it accepts the new page-0 request right
            // away.
            this.feedLoader.setLoading(false);
            pageNumber = "0";
            loadedCount = 0;
            this.swipeRefreshLayout.setRefreshing(true);
            this.feedLoader.requestPageOnly(pageNumber);
            // Set after the request is issued; it is cleared again only when handleFeedResponse
            // has applied, or given up on, the response.
            isLoading = true;
        }
    }

    /**
     * Without read access to external storage the permission is requested, and the quest screen is
     * then opened from onRequestPermissionsResult. With access, the event is tracked and the
     * screen opens at once.
     */
    private void startQuest(){
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_ACCESS_EXTERNAL_STORAGE_PHOTOS);
        }else{
            VelsaVioApplication.analytics.track("StartQuest",null);
            startActivity(new Intent(context,StartQuestActivity.class));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The stored context is used by the click listeners, the adapter and the preference reads.
        // The fragment lifecycle runs onAttach before onCreateView, so it is set before any of
        // them use it.
        this.context = context;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner so it does not keep spinning while the fragment is hidden.
        this.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Both flags are public statics that other screens can set. refreshOnResume asks for a full
     * reload on the next resume or visibility change. resumedFromNotification skips the badge
     * check, because notifications were just viewed.
     */
    public static boolean refreshOnResume=false,resumedFromNotification = false;

    @Override
    public void onResume() {
        super.onResume();

        // Any request left pending across the pause is treated as abandoned, so scrolling or a
        // refresh can issue a new one.
        isLoading = false;

        // After coming back from notifications the bell is reset to the plain icon and the flag is
        // consumed. Otherwise the server check runs one second later.
        if(!resumedFromNotification){
            try {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            checkNotifications();
                        }catch(Exception e){

                        }
                    }
                }, 1000);

            }catch (Exception e){

            }
        }else{
            Log.d("hey", "onResume: from notif");
            resumedFromNotification=false;
            if(notificationButton!=null){
                notificationButton.setImageDrawable((getResources().getDrawable(R.drawable.notificationnewicon)));
            }
        }
        // With no connection a blocking dialog is shown and no feed work is done on this resume.
        if(!checkConnection()){
            return;
        }
        if(refreshOnResume){
            refreshOnResume=false;
            refreshFeed();
        } else {

            // This is posted, so it runs after onResume returns, and thus after the page-0 refresh
            // and adapter re-attach below.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Cursor countCursor = DatabaseManager.getInstance().open()
                            .query("QUESTS",null,null,null,null,null,null);
                    // Rows written while the fragment was paused are passed to the adapter as a
                    // range. For example, 40 rows in QUESTS and 30 adapter items gives
                    // updateRange(31, 10).
                    if(countCursor!=null && recyclerView.getAdapter()!=null &&  countCursor.getCount()>recyclerView.getAdapter().getItemCount()){
                        ((FeedAdapter)recyclerView.getAdapter()).updateRange(recyclerView.getAdapter().getItemCount()+1,countCursor.getCount()-recyclerView.getAdapter().getItemCount());
                    }
                    if(countCursor!=null){
                        countCursor.close();
                        DatabaseManager.getInstance().close();
                    }
                }
            });


            // A feed that never finished its first page is loaded again here. This is also how the
            // initial load starts after onCreate sets pageNumber to "0".
            if(pageNumber.equals("0") && !isLoading){
                this.swipeRefreshLayout.setRefreshing(true);
                this.refreshFeed();
            }
            if(recyclerView!=null){

                // Re-attaches the kept adapter, or makes a new one, if refreshFeed detached it and
                // no page response has installed a replacement.
                if(recyclerView.getAdapter()==null){
                    if(feedAdapter==null){
                        feedAdapter = new FeedAdapter(context,handler);
                    }
                    recyclerView.setAdapter(feedAdapter);
                }
                ((FeedAdapter)recyclerView.getAdapter()).refreshCursor();
            }
        }

    }

    /**
     * The hosting pager calls this when the page becomes visible or hidden. A pending
     * refreshOnResume request then cancels the loader's current request and reloads the feed. In
     * that branch the superclass method is not called.
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        if (isVisibleToUser && refreshOnResume) {
            refreshOnResume=false;
            isLoading=false;
            this.feedLoader.cancel();
            refreshFeed();
        } else {
            super.setMenuVisibility(isVisibleToUser);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ACCESS_EXTERNAL_STORAGE_PHOTOS: {
                // An empty result array means the request was interrupted, which is treated the
                // same as a denial and only shows a snackbar.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    VelsaVioApplication.analytics.track("StartQuest",null);
                    startActivity(new Intent(context,StartQuestActivity.class));
                } else {
                    AppUtils.showSnackbar(recyclerView,
                            "Can't start quest without permission!",false);
                }
                return;
            }

        }
    }

    /**
     * Pages the feed: scrolling down near the end requests the next page. It also pauses Picasso
     * image loading during flings.
     */
    private class EndlessScrollListener extends RecyclerView.OnScrollListener {

        Context context;

        public EndlessScrollListener(Context context) {

            this.context = context;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only downward scrolls, or calls with dy 0 such as the one after a layout, can
            // trigger a load.
            if (dy >= 0){

                // The first completely visible position of the first span is used as the scroll
                // position. It is RecyclerView.NO_POSITION, which is -1, when no item is fully
                // visible.
                int[] arr = ((StaggeredGridLayoutManager)HomeFragment.this.recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPositions(null);

                // A load starts once fewer than 30 items lie past the first visible one. For
                // example, with 50 items and first position 21, 51 > 50 requests the next page.
                if(arr[0]+30 > HomeFragment.this.recyclerView.getAdapter().getItemCount()){
                    // Near the end of the list

                    Log.d("hey", "getData again load " + isLoading + " page " + pageNumber);
                    if(!isLoading) {
                        feedLoader.requestPageOnly(pageNumber);
                        isLoading = true;
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Requests tagged with this context are resumed when idle or dragging and paused while
            // settling after a fling, so images do not load during fast scrolls.
            Picasso picasso =
                    Picasso.with(context);
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    || newState == RecyclerView.SCROLL_STATE_DRAGGING ) {
                picasso.resumeTag(context);
                // When either of the first two positions is visible, span assignments are
                // recomputed. Under GAP_HANDLING_NONE this lets items at the top re-lay without
                // leftover gaps.
                if(((StaggeredGridLayoutManager)recyclerView.getLayoutManager())
                        .findFirstVisibleItemPositions(null)[0]==0
                        ||((StaggeredGridLayoutManager)recyclerView.getLayoutManager())
                        .findFirstVisibleItemPositions(null)[0]==1){
                    ((StaggeredGridLayoutManager)HomeFragment.this.recyclerView
                            .getLayoutManager()).invalidateSpanAssignments();
                }
            }else{
                picasso.pauseTag(context);
            }
        }
    }

    /**
     * Turns one page of JSON into rows. Each card becomes a row in QUESTS, and quest cards also
     * upsert their counters into COMMON. It then advances pageNumber and posts either a range
     * insert or a full adapter rebuild. A JSON error instead leads to a retry dialog.
     */
    private void handleFeedResponse(final String response){

        SQLiteDatabase database = DatabaseManager.getInstance().open();
        JSONObject resultObject = null;
        Log.d("hey", "check response");
        // The count before this page is kept so the new rows' IDs and the range to notify start
        // right after the rows already stored.
        int originalCount = loadedCount;

        try {

            // Page 0 replaces the whole feed, so the table is cleared and IDs restart at 1.
            if (pageNumber.equals("0")){
                database.delete("QUESTS",null,null);
                originalCount = 0;
            }
            resultObject = new JSONObject(response);
            JSONArray array = resultObject.getJSONArray("result");

            for (int i = 0; i < array.length(); i++) {
                ContentValues numberValues = new ContentValues();
                ContentValues stringValues = new ContentValues();
                // IDs follow on from earlier pages. For example, with 20 rows already stored,
                // items 0 to 2 of this page get IDs 21, 22 and 23, and loadedCount reaches 23.
                int ID = originalCount+i+1;

                stringValues.put(BaseColumns._ID, String.valueOf(ID));
                loadedCount++;

                // CARD_TYPE picks the column mapping. Collection, blog, ad and video cards are
                // marked IS_QUEST "N" and fill only QUESTS; any other type is treated as a quest.
                if (array.getJSONObject(i)
                        .getString("CARD_TYPE").equals("collection")) {

                    stringValues.put("IMAGE", array.getJSONObject(i).getString("IMAGE"));
                    stringValues.put("DESCRIPTION", array.getJSONObject(i).getString("TITLE"));
                    stringValues.put("IS_QUEST", "N");
                    stringValues.put("CLICK",
                            array.getJSONObject(i).getString("TAG"));
                    stringValues.put("IMAGE_HEIGHT",
                            array.getJSONObject(i).getString("IMAGE_HEIGHT"));
                    stringValues.put("IMAGE_WIDTH",
                            array.getJSONObject(i).getString("IMAGE_WIDTH"));

                    // The first six entries of QUEST_IMAGES are joined with commas into EXTRA.
                    // Fewer than six entries throws JSONException, which ends the whole page in
                    // the error path.
                    String collectionImages = array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(0) + ","
                            + array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(1) + ","
                            +   array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(2) + ","
                            +   array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(3) + ","
                            +   array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(4) + ","
                            +   array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(5);

                    stringValues.put("EXTRA", collectionImages);

                } else if (array.getJSONObject(i)
                        .getString("CARD_TYPE").equals("blog")) {

                    stringValues.put("IMAGE", array.getJSONObject(i).getString("IMAGE"));
                    stringValues.put("TITLE", array.getJSONObject(i).getString("POST_NAME"));
                    stringValues.put("DESCRIPTION", array.getJSONObject(i).getString("POST_EXCERPT"));
                    stringValues.put("IS_QUEST", "N");
                    stringValues.put("CLICK", array.getJSONObject(i).getString("POST_URL"));
                    stringValues.put("IMAGE_HEIGHT",
                            array.getJSONObject(i).getString("IMAGE_HEIGHT"));
                    stringValues.put("IMAGE_WIDTH",
                            array.getJSONObject(i).getString("IMAGE_WIDTH"));

                } else if (array.getJSONObject(i)
                        .getString("CARD_TYPE").equals("ad")) {
                    stringValues.put("IMAGE", array.getJSONObject(i).getString("IMAGE"));
                    stringValues.put("DESCRIPTION", array.getJSONObject(i).getString("TITLE").trim());
                    stringValues.put("IS_QUEST", "N");
                    stringValues.put("USER_HANDLE", array.getJSONObject(i).getString("SUB_TITLE").trim());
                    stringValues.put("EXTRA", array.getJSONObject(i).getString("BTN_LABEL").trim());
                    stringValues.put("CLICK", array.getJSONObject(i).getString("LINK").trim());
                    stringValues.put("IMAGE_HEIGHT",
                            array.getJSONObject(i).getString("IMAGE_HEIGHT"));
                    stringValues.put("IMAGE_WIDTH",
                            array.getJSONObject(i).getString("IMAGE_WIDTH"));

                } else if (array.getJSONObject(i)
                        .getString("CARD_TYPE").equals("video")) {
                    stringValues.put("ITEM_RELATION", "video");
                    stringValues.put("IMAGE", array.getJSONObject(i).getString("IMAGE"));
                    stringValues.put("DESCRIPTION", array.getJSONObject(i).getString("TITLE").trim());
                    stringValues.put("IS_QUEST", "N");
                    stringValues.put("EXTRA", array.getJSONObject(i).getString("ID").trim());
                    stringValues.put("CLICK", array.getJSONObject(i).getString("YOUTUBE_ID").trim());
                    stringValues.put("IMAGE_HEIGHT",
                            array.getJSONObject(i).getString("IMAGE_HEIGHT"));
                    stringValues.put("IMAGE_WIDTH",
                            array.getJSONObject(i).getString("IMAGE_WIDTH"));

                } else {
                    // Quest cards split their data. Display fields go into QUESTS, while counters
                    // and vote state go into numberValues for COMMON, keyed by QUEST_ID.
                    stringValues.put("DESCRIPTION", array.getJSONObject(i).getString(
                            "DESCRIPTION"));
                    stringValues.put("IMAGE", array.getJSONObject(i).getString("IMAGE"));
                    numberValues.put("NUMBER_OF_FOLLOWERS", array.getJSONObject(i).getString("NUMBER_OF_FOLLOWERS"));
                    numberValues.put("NUMBER_OF_VIEWS", array.getJSONObject(i).getString("NUMBER_OF_VIEWS"));

                    stringValues.put("QUEST_ID", array.getJSONObject(i).getString("ID"));
                    // QUEST_ID is written to both tables, which links a feed row to its shared
                    // counters. It is also the key for the COMMON update further on.
                    numberValues.put("QUEST_ID", array.getJSONObject(i).getString("ID"));

                    stringValues.put("TITLE", array.getJSONObject(i).getString("TITLE"));
                    stringValues.put("ITEM_RELATION", array.getJSONObject(i).getString("ITEM_RELATION"));


                    numberValues.put("USER_VOTESTATUS",
                            array.getJSONObject(i).getInt("USER_VOTESTATUS"));

                    // A missing USER_FOLLOWSTATUS defaults to "0", and a missing NUMBER_OF_FINDS
                    // is only logged. Any other missing quest field throws and abandons the page.
                    try {
                        numberValues.put("USER_FOLLOWSTATUS",
                                array.getJSONObject(i).getString("USER_FOLLOWSTATUS"));
                    }catch (JSONException e){
                        numberValues.put("USER_FOLLOWSTATUS","0");
                    }

                    numberValues.put("VOTEPER1", array.getJSONObject(i).getInt("VOTEPER1"));
                    numberValues.put("VOTEPER2", array.getJSONObject(i).getInt("VOTEPER2"));

                    numberValues.put("type1_count", array.getJSONObject(i).getJSONObject("VOTECOUNT").getString("TYPE1_COUNT"));
                    numberValues.put("type2_count", array.getJSONObject(i).getJSONObject("VOTECOUNT").getString("TYPE2_COUNT"));

                    stringValues.put("IMAGE_HEIGHT",
                            array.getJSONObject(i).getString("IMAGE_HEIGHT"));
                    stringValues.put("IMAGE_WIDTH",
                            array.getJSONObject(i).getString("IMAGE_WIDTH"));
                    stringValues.put("IS_QUEST", "Y");

                    try {
                        stringValues.put("NUMBER_OF_FINDS",
                                array.getJSONObject(i).getString("NUMBER_OF_FINDS"));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                try {
                    Log.d("hey", "insrt " + ID);

                    // Each row gets its own transaction, so a failure rolls back only the current
                    // row. Rows already written for this page stay committed.
                    database.beginTransaction();
                    database.insert("QUESTS", null, stringValues);
                    // numberValues is empty for non-quest cards, so COMMON is left alone. For
                    // quests, an insert that conflicts returns -1 and the existing COMMON row is
                    // updated in place instead.
                    if (numberValues.size() != 0 && (int) database.insertWithOnConflict("COMMON",
                            null, numberValues, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                        database.update("COMMON", numberValues, "QUEST_ID = ?", new String[]{numberValues.getAsString("QUEST_ID")});
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e){
                    // On failure the row is not counted, loading is released and pageNumber is not
                    // advanced, so the next scroll asks for the same page again. The finally block
                    // still ends the transaction before the return.
                    Log.d("hey", "insrt failed " + ID  + " " +e.getMessage());
                    loadedCount--;
                    isLoading = false;
                    return;
                } finally {
                    database.endTransaction();
                }
            }
            final int prevId = originalCount;
            DatabaseManager.getInstance().close();
            // pageNumber is advanced only after every row of the page was stored. For example, "2"
            // becomes "3".
            pageNumber = String.valueOf(Integer.parseInt(pageNumber) + 1);
            // A non-zero starting count means this page was appended to a feed already on screen;
            // zero means the feed was rebuilt from page 0.
            if(prevId != 0){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        if(recyclerView.getAdapter()!=null){
                            ((FeedAdapter)recyclerView.getAdapter()).refreshCursor();
                        }
                        if(recyclerView.getAdapter()!=null){
                            // Only the newly appended rows are announced. For example, prevId 20
                            // and loadedCount 35 reports 15 items inserted at position 20.
                            recyclerView.getAdapter().notifyItemRangeInserted(prevId, loadedCount - prevId);
                        }
                        Log.d("hey", "adapter refreshed");
                        isLoading = false;
                    }
                });
                return;

            } else {
                // For a first page a new adapter and a new two-column layout manager are
                // installed, so no stale positions from an earlier feed survive.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);

                        if(feedAdapter!=null){
                            feedAdapter=null;
                        }
                        feedAdapter = new FeedAdapter(context,handler);

                        recyclerView.setAdapter(feedAdapter);
                        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

                        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

                        recyclerView.setLayoutManager(staggeredGridLayoutManager);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setItemViewCacheSize(20);
                        recyclerView.setDrawingCacheEnabled(true);
                        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                        Log.d("hey", "adapter set");
                        feedAdapter.refreshCursor();
                        // isLoading is cleared only inside the posted runnable, so no further page
                        // can be requested until the list shows this one.
                        isLoading = false;
                    }
                });
            }
            return;

        } catch (JSONException e) {
            // Reached only through JSONException, because every successful path returns above. Up
            // to the first 30 characters of the response are logged to help diagnose the failure.
            e.printStackTrace();
            DatabaseManager.getInstance().close();
            String error = response.substring(0, Math.min(30, response.length()));

            ErrorLogger.log("Didnt gt feed: " + error);
        }

        // resultObject stays null if the text was not valid JSON. It is non-null if it parsed but
        // lacked a usable result array, in which case its "status" picks the dialog.
        final JSONObject jsonObject = resultObject;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(!checkConnection()){
                        isLoading = false;
                        return;
                    }
                    // A status of "2" shows the generic error dialog; any other failure shows the
                    // "back soon" dialog. Both are non-cancelable and retry the same pageNumber.
                    if (jsonObject != null && jsonObject.has("status") &&
                            jsonObject.getString("status").equals("2")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Something went wrong");
                        builder.setMessage(
                                "Hey we noticed that something went wrong. Please try again later and if this error continues please email us.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                feedLoader.requestPageOnly(pageNumber);
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops! Sorry for the error");
                        builder.setMessage(
                                "Promise we'll be back soon. Please try again in a bit.");

                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                feedLoader.requestPageOnly(pageNumber);
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                }catch (Exception e){

                }
            }
        });
        // Loading is released right away, so scrolling can also retry the page while the dialog is
        // up.
        isLoading = false;

    }
    @Override
    public void onResult(final String response) {
        // Called by the PageLoader with the raw body of the requested page.
        handleFeedResponse(response);
    }

    private Boolean checkConnection(){
        // Needs an attached activity, both for the system service and for the dialog it may show.
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        boolean status = (networkInfo != null && networkInfo.isConnectedOrConnecting());
        if(!status){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Connectivity!");
            builder.setMessage("Device is not connected to the internet!");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Retry simply checks again; if the device is still offline, another
                    // non-cancelable dialog appears. The method itself has already returned its
                    // result to the caller.
                    checkConnection();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
        return status;
    }
}
