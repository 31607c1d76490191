/*
 * Shows trending cards in a two-column staggered grid, paging them from the server into the local
 * TRENDING table. PageLoader fetches a page, and onResult hands it to storeResponse. storeResponse
 * writes one row per card, plus quest vote and follow stats into COMMON, then posts to the
 * main-thread handler to refresh the grid and the Explore adapter. The loading flag allows one
 * request at a time, and page holds the next page number to request. Scrolling, pull-to-refresh,
 * onResume and loadMore each start a request only when loading is false.
 */
package app.velsavio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.velsavio.database.DatabaseManager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import errors.reporting.core.ErrorLogger;

public class TrendingFragment extends Fragment implements PageCallback {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private Context context;
    private Handler handler;
    /**
     * Static quest ids whose rows onResume re-notifies. The list is created in onCreate and
     * emptied in onDestroy, so it is shared by every instance.
     */
    static ArrayList<String> questIds;
    /**
     * True between onResume and onPause.
     */
    static Boolean UPDATE = false;
    private RecyclerView.Adapter adapter;
    TrendingAdapter explore; // the Explore tab's grid on the same TRENDING rows, re-read after each stored page
    PageLoader presenter;
    /**
     * Next page to request, kept as a string. Page "0" means the stored table is replaced, and the
     * number goes up by one after each stored response.
     */
    String page = "0";

    /**
     * Rows stored so far, and so also the last _id written; the next card gets itemCount + 1.
     */
    int itemCount = 0;
    /**
     * Set when a request is sent and cleared once its rows are shown or a database insert fails;
     * while it is true, every trigger skips requesting.
     */
    Boolean loading= false;

    @Override
    public void onDestroy() {
        questIds.clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        UPDATE = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        UPDATE = true;
        // Page "0" here means nothing has been stored yet, so the first resume starts the first
        // request.
        if (page.equals("0") && !loading) {
            presenter.requestPageOnly(page);
            loading = true;
        }

        if (questIds.size() != 0) {
            for (int i = 0; i < questIds.size(); i++) {

                // Looks up the grid position of each listed quest by its _id and refreshes that
                // item only; the database is opened and closed for each id.
                Cursor cursor = DatabaseManager.getInstance().open().query("TRENDING", null, "QUEST_ID = ?", new String[]{questIds.get(i)}, null, null, null);
                if (cursor != null) {
                    // Row ids start at 1, adapter positions at 0.
                    if (cursor.moveToNext())
                        adapter.notifyItemChanged(cursor.getInt(cursor.getColumnIndex("_id")) - 1);
                    cursor.close();
                    DatabaseManager.getInstance().close();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the table so that rows written while the fragment was stopped are shown.
        if (recyclerView.getAdapter() != null)
            ((TrendingAdapter)recyclerView.getAdapter()).reload();
    }

    @Override
    public void setMenuVisibility(boolean value) {
        super.setMenuVisibility(value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main-looper handler, so the runnables storeResponse posts touch views on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        questIds = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trending, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            refreshLayout.setColorSchemeColors(getContext().getColor(R.color.colorAccent));
        }
        // context is set in onAttach, which runs before onCreateView, so it is non-null here.
        adapter = new TrendingAdapter(context, handler);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(getContext(), R.dimen.item_offset));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        presenter = new PageLoader(this, getContext(),getString(R.string.API_ROUTE_TRENDING_QUESTS),"","","");
        // Shows the spinner until the first page is stored; the request itself is sent from
        // onResume.
        refreshLayout.setRefreshing(true);
        page = "0";
        itemCount = 0;

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!loading) {
                    // A refresh empties TRENDING and detaches the adapter, then requests page 0.
                    // With page at "0", storeResponse takes its new-adapter branch.
                    DatabaseManager.getInstance().open().delete("TRENDING", null, null);
                    DatabaseManager.getInstance().close();
                    adapter = null;

                    recyclerView.setAdapter(adapter);
                    presenter.setAllLoaded(false);
                    page = "0";
                    itemCount = 0;
                    refreshLayout.setRefreshing(true);
                    presenter.requestPageOnly(page);
                    loading = true;
                }
            }
        });
        // The listener uses the attached context as the Picasso tag for pausing and resuming image
        // loads.
        recyclerView.addOnScrollListener(new ScrollListener(context));
        return  view;
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        Context context;
        public ScrollListener(Context context) {
            this.context = context;
        }

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);
            int[] firstVisible = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPositions(null);
            // Pages hold 15 items; request the next one 20 items ahead of the loaded end.
            int pageSize = 15;
            // Page "2" means 30 items are loaded, so a request goes out once the first fully
            // visible position plus 20 exceeds 30, that is at position 11. At page "0", 0 is
            // always exceeded, so the first scroll requests if nothing is loading.
            if (firstVisible[0] + 20 > Integer.parseInt(page) * pageSize) {
                if (!loading) {
                    presenter.requestPageOnly(page);
                    loading = true;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Picasso picasso = Picasso.with(context);
            // Image loading pauses while the list flings or settles and resumes when it is idle or
            // being dragged.
            if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING){
                picasso.resumeTag(context);
                int [] firstVisible =  ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPositions(null);
                // When the top two items are visible, the span assignments are recomputed so that
                // the columns realign at the start of the list.
                if (firstVisible[0] == 0 || firstVisible[0] == 1)
                    ((StaggeredGridLayoutManager) TrendingFragment.this.recyclerView.getLayoutManager()).invalidateSpanAssignments();
            }
            else {
                picasso.pauseTag(context);
            }
        }
    }

    /**
     * Parses one page of cards and appends them to TRENDING with consecutive _id values, then
     * refreshes the grid on the handler. A database error stops the page early without moving page
     * forward.
     */
    private void storeResponse(String response) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().open();
        Log.d("hey", "check response");
        // The count before this page decides the UI path: 0 rebuilds the adapter, and anything
        // else notifies just the inserted range.
        int startCount = itemCount;
        try {
            // The first page replaces everything stored, so numbering restarts at 1.
            if (page.equals("0")) {
                sqLiteDatabase.delete("TRENDING", null, null);
                startCount = 0;
                itemCount = 0;
            }
            JSONObject object = new JSONObject(response);
            JSONArray array = object.getJSONArray("result");
            for (int i = 0; i < array.length(); i++) try {
                Log.d("hey", "trending: " + itemCount);
                ContentValues contentValues = new ContentValues();
                ContentValues cv = new ContentValues();
                // _id values run 1, 2, 3 and so on, matching adapter positions 0, 1, 2; onResume
                // depends on this to map a row to its position.
                contentValues.put("_id", String.valueOf(itemCount + 1));
                itemCount += 1;
                // Four card kinds are handled: collection, blog, ad, and any other value as a
                // quest. Only the quest branch fills cv, so only quests write to COMMON.
                if (array.getJSONObject(i).getString("CARD_TYPE").equals("collection"))
                {
                    contentValues.put("IMAGE", array.getJSONObject(i).getString("IMAGE"));
                    contentValues.put("DESCRIPTION", array.getJSONObject(i).getString("TITLE"));
                    contentValues.put("IS_QUEST", "N");
                    contentValues.put("CLICK", array.getJSONObject(i).getString("TAG"));
                    contentValues.put("IMAGE_HEIGHT", array.getJSONObject(i).getString("IMAGE_HEIGHT"));
                    contentValues.put("IMAGE_WIDTH", array.getJSONObject(i).getString("IMAGE_WIDTH"));
                    // Joins the first six QUEST_IMAGES with commas. A card with fewer than six
                    // throws JSONException and is skipped by the catch below.
                    String questImages = array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(0) +","+
                            array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(1)+","+
                            array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(2)+","+
                            array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(3)+","+
                            array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(4)+","+
                            array.getJSONObject(i).getJSONArray("QUEST_IMAGES").getString(5);
                    contentValues.put("EXTRA",questImages);
                }
                else if (array.getJSONObject(i).getString("CARD_TYPE").equals("blog"))
                {
                    contentValues.put("IMAGE", array.getJSONObject(i).getString("IMAGE"));
                    contentValues.put("TITLE", array.getJSONObject(i).getString("POST_NAME"));
                    contentValues.put("DESCRIPTION", array.getJSONObject(i).getString("POST_EXCERPT"));
                    contentValues.put("IS_QUEST", "N");
                    contentValues.put("CLICK", array.getJSONObject(i).getString("POST_URL"));
                    contentValues.put("IMAGE_HEIGHT", array.getJSONObject(i).getString("IMAGE_HEIGHT"));
                    contentValues.put("IMAGE_WIDTH", array.getJSONObject(i).getString("IMAGE_WIDTH"));
                }
                else if (array.getJSONObject(i).getString("CARD_TYPE").equals("ad"))
                {
                    contentValues.put("IMAGE", array.getJSONObject(i).getString("IMAGE"));
                    contentValues.put("DESCRIPTION", array.getJSONObject(i).getString("TITLE"));
                    contentValues.put("IS_QUEST", "N");
                    contentValues.put("USER_HANDLE", array.getJSONObject(i).getString("SUB_TITLE"));
                    contentValues.put("EXTRA", array.getJSONObject(i).getString("BTN_LABEL"));
                    contentValues.put("CLICK", array.getJSONObject(i).getString("LINK"));
                    contentValues.put("IMAGE_HEIGHT", array.getJSONObject(i).getString("IMAGE_HEIGHT"));
                    contentValues.put("IMAGE_WIDTH", array.getJSONObject(i).getString("IMAGE_WIDTH"));
                }
                else {
                    contentValues.put("DESCRIPTION", array.getJSONObject(i).getString("DESCRIPTION"));
                    contentValues.put("IMAGE", array.getJSONObject(i).getString("IMAGE"));
                    cv.put("NUMBER_OF_FOLLOWERS", array.getJSONObject(i).getString("NUMBER_OF_FOLLOWERS"));
                    cv.put("NUMBER_OF_VIEWS", array.getJSONObject(i).getString("NUMBER_OF_VIEWS"));
                    contentValues.put("QUEST_ID", array.getJSONObject(i).getString("ID"));
                    cv.put("QUEST_ID", array.getJSONObject(i).getString("ID"));
                    contentValues.put("TITLE", array.getJSONObject(i).getString("TITLE"));
                    contentValues.put("ITEM_RELATION", array.getJSONObject(i).getString("ITEM_RELATION"));
                    cv.put("USER_VOTESTATUS", array.getJSONObject(i).getInt("USER_VOTESTATUS"));
                    try {
                        // A missing follow status is stored as "0" rather than dropping the card.
                        cv.put("USER_FOLLOWSTATUS", array.getJSONObject(i).getString("USER_FOLLOWSTATUS"));

                    } catch (JSONException e1) {
                        cv.put("USER_FOLLOWSTATUS", "0");
                    }
                    cv.put("VOTEPER1", array.getJSONObject(i).getInt("VOTEPER1"));
                    cv.put("VOTEPER2", array.getJSONObject(i).getInt("VOTEPER2"));
                    cv.put("type1_count", array.getJSONObject(i).getJSONObject("VOTECOUNT").getString("TYPE1_COUNT"));
                    cv.put("type2_count", array.getJSONObject(i).getJSONObject("VOTECOUNT").getString("TYPE2_COUNT"));
                    contentValues.put("IMAGE_HEIGHT", array.getJSONObject(i).getString("IMAGE_HEIGHT"));
                    contentValues.put("IMAGE_WIDTH", array.getJSONObject(i).getString("IMAGE_WIDTH"));
                    contentValues.put("IS_QUEST", "Y");

                    // NUMBER_OF_FINDS is optional; when it is absent the column is simply not set.
                    try { contentValues.put("NUMBER_OF_FINDS", array.getJSONObject(i).getString("NUMBER_OF_FINDS")); }
                    catch (Exception e) {e.printStackTrace();
                    }
                }
                try {
                    Log.d("hey", "trending insrt: " + itemCount);
                    // Each card gets its own transaction, so its TRENDING row and COMMON row are
                    // committed together or not at all.
                    sqLiteDatabase.beginTransaction();
                    sqLiteDatabase.insert("TRENDING", null, contentValues);
                    if (cv.size() != 0) {
                        // An existing quest row is kept on insert, so update it instead.
                        int rowId = (int) sqLiteDatabase.insertWithOnConflict("COMMON", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                        if (rowId == -1) {
                            sqLiteDatabase.update("COMMON", cv, "QUEST_ID = ?", new String[]{cv.getAsString("QUEST_ID")});
                        }
                    }
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Undoing the count and returning here skips the page increment and the UI
                    // post, so the same page is requested again on the next trigger.
                    itemCount -= 1;
                    loading = false;
                    return;
                }
                finally {
                    sqLiteDatabase.endTransaction();
                }
            } catch (JSONException e) {
                // a card that can't be read is skipped, and the rest of the page still stored
                itemCount -= 1;
                // The counter was decremented above so the next card reuses this _id; if card 3
                // fails, card 4 is stored as _id 3 and the ids stay gap-free.
                ErrorLogger.log(e);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log(e);
        }
        DatabaseManager.getInstance().close();
        // The page advances even when the whole response failed to parse, because the outer catch
        // falls through to here.
        page = String.valueOf(Integer.parseInt(page) + 1);
        if (startCount != 0) {
            // Copy of startCount kept for the runnable; for example, startCount 15 and itemCount
            // 30 notify 15 items inserted at position 15.
            final int oldCount = startCount;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    ((TrendingAdapter)recyclerView.getAdapter()).reload();
                    // The Explore grid shows the same rows, so it re-reads them after every stored
                    // page.
                    if (explore != null) explore.reload();
                    if (recyclerView.getAdapter()!=null) {
                        recyclerView.getAdapter().notifyItemRangeInserted(oldCount, itemCount - oldCount);
                    }
                    loading = false;
                }
            });
        }
        else {
            // For a first page, a fresh adapter and layout manager are installed, because a
            // refresh has detached the old adapter.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    if (adapter != null)
                        adapter= null;
                    adapter = new TrendingAdapter(context, handler);
                    recyclerView.setAdapter(adapter);
                    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setItemViewCacheSize(20);
                    recyclerView.setDrawingCacheEnabled(true);
                    recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    Log.d("hey", "adapter set");
                    adapter.notifyDataSetChanged();
                    if (explore != null) explore.reload();

                    loading = false;
                }
            });
        }
    }

    // the Explore tab has reached its end
    void loadMore() {
        // Same one-request guard as the scroll listener, and it requests the next page number.
        if (!loading) {
            presenter.requestPageOnly(page);
            loading = true;
        }
    }

    @Override
    public void onResult(String result) {
        // Called by PageLoader with the raw response body; view changes happen later through the
        // handler.
        storeResponse(result);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Kept for the adapters and the scroll listener created later.
        this.context = activity;

    }
}
