/*
 * Shows a two-column grid of quests for one category or collection slug, with a horizontal strip
 * of collections as the first row and a footer as the last. fetchQuests posts a form to the
 * explore endpoint and, when the reply's status is "1", storeQuests writes each quest into the
 * SUPER_COLLECTION and COMMON tables while the reply's collections are appended to
 * CollectionAdapter. QuestAdapter draws its rows from the activity's shared cursor over a join of
 * those two tables, and that cursor is replaced whenever new rows are stored or the activity
 * resumes. The page counter, the stored-row count and the loading flag are shared by the network
 * callback, the scroll listener and the handler. onStart must create the handler before
 * fetchQuests runs, because every UI update from a background thread is posted through it.
 */
package app.velsavio;

import android.view.inputmethod.InputMethodManager;
import android.app.Activity;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Random;

import lombok.SneakyThrows;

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

import app.velsavio.database.DatabaseManager;
import app.velsavio.model.CommonItem;

/**
 * Also implements PageCallback: onResult hands a reply string to storeQuests, which parses and
 * stores it the same way as a reply fetched here.
 */
public class SuperCollectionActivity extends android.support.v7.app.AppCompatActivity implements PageCallback {

    /**
     * Set to this activity in onCreate. It is used for the error toast and as the Picasso tag for
     * collection images, so the scroll listener can pause and resume those requests together.
     */
    Context context;
    /**
     * Slug from the "super_col" extra. It is only sent when tag is null, and on a successful reply
     * it also replaces the toolbar title.
     */
    private String superCollection;

    /**
     * Shared by storeQuests and QuestAdapter. Item counts, view types and bound data all come from
     * whichever cursor was assigned here last.
     */
    private Cursor cursor;
    /**
     * Index of the next page to request, kept as a string because it goes straight into the form.
     * When it is "0", the next storeQuests call empties the table first. It only ever increases,
     * by one for each stored reply.
     */
    private String page = "0";

    private QuestAdapter adapter = null;

    /**
     * This default is replaced in onCreate by the "tag" extra, which is null when the intent lacks
     * it. In that case fetchQuests uses the slug instead.
     */
    private String tag = "12";

    /**
     * True from the moment a request starts until its reply is handled or fails. While it is true,
     * fetchQuests returns at once, so scroll events cannot start duplicate requests.
     */
    private boolean loading = false;

    RecyclerView recyclerView;

    Handler handler;

    private CollectionAdapter collectionAdapter = null;

    /**
     * Running total of quest rows handled by storeQuests in this instance. Its value before a page
     * is stored becomes that page's _id offset.
     */
    private int storedCount;

    /**
     * The LEFT JOIN keeps every SUPER_COLLECTION row even when COMMON has no matching QUEST_ID.
     * The adapter reads columns from both tables by name, such as ITEM_RELATION, NUMBER_OF_FINDS
     * and type1_count.
     */
    private String questQuery = "SELECT * FROM SUPER_COLLECTION q LEFT JOIN COMMON c ON q.QUEST_ID = c.QUEST_ID";

    /**
     * The QuestAdapter constructor already queried the cursor, so the first onResume skips the
     * reload.
     */
    private boolean firstResume = true;

    /**
     * Builds a multipart POST for the current page and sends it asynchronously. It is called from
     * onStart, from the scroll listener, and from storeQuests right after the first page is
     * stored.
     */
    private void fetchQuests() {
        if (loading) return;
        loading = true;

        String url = getString(R.string.API_BASE_URL);
        String route = getString(R.string.API_ROUTE_EXPLORE_SHOW);

        OkHttpClient httpClient = new OkHttpClient();
        String userId, authKey;
        String counter;

        // r is a random digit from 0 to 9. The same r is sent as the counter and is multiplied
        // into the auth key. For example, ID "25" with r=3 gives "75" followed by the salt, and
        // that string is sent MD5-hashed. A stored ID that is not numeric makes parseInt throw
        // here.
        Random random = new Random();
        int r = random.nextInt(10);
        counter = String.valueOf(r);
        userId = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0");
        authKey = String.valueOf(Integer.parseInt(userId) * r) + AppUtils.AUTH_SALT;

        MultipartBody formBody = null;

        // A category id takes precedence over a slug. The two branches differ only in the field
        // name and value: the category-id key with tag, or "cat_slug" with the slug.
        if (tag != null) {
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
            formBuilder.addFormDataPart("counter", counter);
            formBuilder.addFormDataPart(getString(R.string.API_KEY_CAT_ID), tag);
            formBuilder.addFormDataPart("page", page);
            formBody = formBuilder.build();

        } else if (superCollection != null) {
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
            formBuilder.addFormDataPart("counter", counter);
            formBuilder.addFormDataPart("cat_slug", superCollection);
            formBuilder.addFormDataPart("page", page);
            formBody = formBuilder.build();
        } else {
            // With neither a tag nor a slug there is nothing to request, so the user sees a toast
            // and no call is made.
            Toast.makeText(context, "Sorry we encountered an error", Toast.LENGTH_SHORT).show();
            return; // neither a category nor a slug to ask for
        }

        Request.Builder requestBuilder = new Request.Builder();
        // post() sets the method again and attaches the form, so the empty body given to method()
        // is not the one sent.
        requestBuilder.url(url + route);
        requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
        requestBuilder.post(formBody);
        Request request = requestBuilder.build();

        try {
            // enqueue runs the call on OkHttp's worker threads, so both callbacks run off the main
            // thread. That is why the UI work below is posted to the handler.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Clearing the flag lets the next scroll or onStart try again.
                    loading = false;
                }

                @Override
                public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {

                    // A response body can be read only once, so it is kept as a string and passed
                    // whole to storeQuests, which parses it again.
                    final String responseString = response.body().string();

                    JSONObject categoryJson;
                    try {
                        categoryJson = new JSONObject(responseString);
                        // Only status "1" is handled. The database writes happen here on the
                        // worker thread, before the UI runnable is queued.
                        if (categoryJson.getString("status").equals("1")) {
                            storeQuests(responseString);
                            // Runs on the looper the handler was created with in onStart. addItems
                            // appends rather than replaces, so each page's collection list is
                            // added to the strip.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (superCollection != null)
                                            setTitle(superCollection);
                                        collectionAdapter
                                                .addItems(categoryJson.getJSONObject("result").getJSONArray("allcollections"));
                                    } catch (JSONException e) {
                                        // Reached when "result" or "allcollections" is missing, or
                                        // when addItems hits a bad entry (its sneaky-thrown
                                        // JSONException is caught here).
                                        loading = false;
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Covers an unparseable body or any missing field that storeQuests reads
                        // with a throwing getter.
                        e.printStackTrace();
                        loading = false;
                    }

                }
            });
        } catch (Exception e) {
            // Catches failures thrown while building or enqueuing the call itself, as opposed to
            // failures reported through onFailure.
            Log.e("hey",e.getMessage());
            ErrorLogger.log(e);
            loading = false;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_collection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Overwrites the field default. A missing extra yields null, which sends fetchQuests down
        // the slug branch.
        tag = getIntent().getStringExtra("tag");


        setTitle(getIntent().getStringExtra("title"));


        AppUtils.setToolbarFont(toolbar);

        recyclerView = (RecyclerView) findViewById(R.id.questsRecyclerView);
        context = this;

        // Must exist before QuestAdapter creates its header row, because onCreateViewHolder
        // attaches this same adapter to the horizontal strip.
        collectionAdapter = new CollectionAdapter();

        // Two vertical columns. GAP_HANDLING_NONE stops the layout manager from moving items on
        // its own to close gaps; the scroll listener calls invalidateSpanAssignments at idle or
        // drag instead.
        StaggeredGridLayoutManager sglm =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        sglm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        recyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_offset));
        recyclerView.setLayoutManager(sglm);
        // The constructor opens the database and assigns the shared cursor, so the grid shows rows
        // stored earlier even before any reply arrives.
        adapter = new QuestAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ScrollListener(this));

        // On every touch, the parent is asked not to intercept the gesture. Returning false still
        // lets the RecyclerView handle the event itself.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Read after the adapters are built but before onStart, which is where it is first used.
        superCollection = getIntent().getStringExtra("super_col");

        // Records an "SuperCollectionOpen" event named by the title extra. A JSON error only
        // prints a stack trace and does not stop the screen.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", getIntent().getStringExtra("title"));
            VelsaVioApplication.analytics.track("SuperCollectionOpen", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow closes the screen, the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On every resume after the first, the cursor is queried again so rows changed while the
        // activity was in the background are shown.
        if (!firstResume) {
            adapter.reloadCursor();
        }
        firstResume = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on the main thread, so this handler is bound to the main looper. A new
        // handler is made on each start.
        handler = new Handler(Looper.myLooper());

        // Called on every start. page is not reset, so a restarted activity asks for the page
        // after the last one stored.
        fetchQuests();
    }

    /**
     * Parses a reply and inserts each quest, then queues a UI refresh on the handler. It is called
     * on the OkHttp thread and through onResult. A missing required key throws JSONException,
     * which stops the loop partway.
     */
    private void storeQuests(String result) throws JSONException {
        // The offset for this page's _id values. For page 0 it is forced to 0 after the table is
        // emptied.
        int previousCount = storedCount;
        // store in db
        SQLiteDatabase database = DatabaseManager.getInstance().open();
        // A first page replaces any earlier contents, so numbering restarts at 1.
        if (page.equals("0")) {
            database.delete("SUPER_COLLECTION", null, null);
            previousCount = 0;
        }

        JSONObject jsonObject = new JSONObject(result);
        JSONArray quests = jsonObject.getJSONObject("result").getJSONArray("quests");

        for (int i = 0; i < quests.length(); i++) {

            ContentValues questContentValue = new ContentValues();
            ContentValues commonValues = new ContentValues();

            // The local _id is the offset plus the index plus one. For example, with previousCount
            // 20 the rows get "21", "22", and so on.
            questContentValue.put("_id", String.valueOf(previousCount + (i) + 1));

            // Counts every quest read, whether or not its insert below succeeds.
            storedCount++;
            questContentValue.put("DESCRIPTION",
                    quests.getJSONObject(i).getString("DESCRIPTION"));
            questContentValue.put("IMAGE",
                    quests.getJSONObject(i).getString("IMAGE"));
            commonValues.put("NUMBER_OF_FOLLOWERS",
                    quests.getJSONObject(i).getString("NUMBER_OF_FOLLOWERS"));
            commonValues.put("NUMBER_OF_VIEWS",
                    quests.getJSONObject(i).getString("NUMBER_OF_VIEWS"));

            questContentValue.put("QUEST_ID",
                    quests.getJSONObject(i).getString("ID"));
            commonValues.put("QUEST_ID",
                    quests.getJSONObject(i).getString("ID"));

            questContentValue.put("TITLE",
                    quests.getJSONObject(i).getString("TITLE"));
            questContentValue.put("USER_ID",
                    quests.getJSONObject(i).getString("USERID"));
            questContentValue.put("ITEM_RELATION",
                    quests.getJSONObject(i).getString("ITEM_RELATION"));

            // getInt throws when the key is missing or not numeric, and the whole rest of the page
            // is then skipped. Only USER_FOLLOWSTATUS and NUMBER_OF_FINDS fall back to "0".
            commonValues.put("USER_VOTESTATUS",
                    quests.getJSONObject(i).getInt("USER_VOTESTATUS"));
            try {
                commonValues.put("USER_FOLLOWSTATUS",
                        quests.getJSONObject(i).getString("USER_FOLLOWSTATUS"));
            } catch (JSONException e) {
                commonValues.put("USER_FOLLOWSTATUS", "0");
            }

            commonValues.put("VOTEPER1",
                    quests.getJSONObject(i).getInt("VOTEPER1"));
            commonValues.put("VOTEPER2",
                    quests.getJSONObject(i).getInt("VOTEPER2"));

            // Both vote counts come from the nested VOTECOUNT object and are stored as strings.
            // The yay/nay card later parses them back to int.
            commonValues.put("type1_count",
                    quests.getJSONObject(i).getJSONObject("VOTECOUNT").getString("TYPE1_COUNT"));
            commonValues.put("type2_count",
                    quests.getJSONObject(i).getJSONObject("VOTECOUNT").getString("TYPE2_COUNT"));

            questContentValue.put("IMAGE_HEIGHT",
                    quests.getJSONObject(i).getString("IMAGE_HEIGHT"));
            questContentValue.put("IMAGE_WIDTH",
                    quests.getJSONObject(i).getString("IMAGE_WIDTH"));
            questContentValue.put("IS_QUEST", "Y");
            try {
                questContentValue.put("NUMBER_OF_FINDS",
                        quests.getJSONObject(i).getString("NUMBER_OF_FINDS"));
            } catch (Exception e) {
                e.printStackTrace();
                questContentValue.put("NUMBER_OF_FINDS", "0");
            }

            // One transaction per quest, covering the SUPER_COLLECTION insert and the COMMON
            // upsert. The COMMON insert with CONFLICT_IGNORE returns -1 when a conflicting row
            // already exists, and that row is then updated by QUEST_ID. For example, a second page
            // repeating quest 42 updates 42's counts.
            try {
                database.beginTransaction();
                database.insert("SUPER_COLLECTION", null, questContentValue);
                // QUEST_ID and the other COMMON fields are always put above, so this test passes
                // for every quest that reaches it.
                if (commonValues.size() != 0) {

                    int rowId = (int) database.insertWithOnConflict("COMMON", null, commonValues, SQLiteDatabase.CONFLICT_IGNORE);

                    if (rowId == -1) {
                        database.update("COMMON", commonValues, "QUEST_ID = ?", new String[]{commonValues.getAsString("QUEST_ID")});
                    }

                }

                // Without this call, endTransaction in the finally block rolls the quest's writes
                // back.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d("heyd", e.getMessage());
                Log.d("heyd", "start " + page);
                Log.d("heyd", "end ");
                Log.d("heyd", "value " + questContentValue.toString());
                ErrorLogger.log(e);
            } finally {
                database.endTransaction();
            }

        }

        // Advanced once per stored reply, after all its rows are written.
        page = String.valueOf(Integer.parseInt(page) + 1);

        // Zero only after a first page, or when no rows were counted before this one. That value
        // picks the branch in the runnable.
        final int countBeforeLoad = previousCount;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // For later pages, the shared cursor is re-queried and the grid's adapter is told
                // to redraw. For a first page, the adapter reloads and the next page is fetched at
                // once, so two pages load on open.
                if (countBeforeLoad != 0) {
                    cursor = database.rawQuery(questQuery, null);

                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    loading = false;
                } else {
                    // First page stored: refresh the list and load the next page right away
                    if (adapter != null)
                        adapter.reloadCursor();

                    Log.d("hey", "adapter set");
                    loading = false;

                    // loading must be false before this call, or the guard at the top of
                    // fetchQuests would return immediately.
                    fetchQuests();
                }

            }
        });


    }

    /**
     * PageCallback entry point. The string goes through the same parse-and-store path as a fetched
     * reply, and JSON errors are only printed.
     */
    @Override
    public void onResult(String result) {
        try {
            storeQuests(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads more when the grid nears its end, and pauses Picasso requests tagged with the context
     * passed to it.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        Context context;

        public ScrollListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);


            StaggeredGridLayoutManager layoutManager = ((StaggeredGridLayoutManager) SuperCollectionActivity.this.recyclerView.getLayoutManager());


            // Returns one position per span, and only the first column is checked. For example,
            // with 30 items, a first fully visible item at 21 gives 31 > 30, which triggers a
            // fetch. The loading flag ignores the repeated calls made while a request is pending.
            int[] firstVisible = layoutManager.findFirstCompletelyVisibleItemPositions(null);
            if ((firstVisible[0] + 10) > SuperCollectionActivity.this.recyclerView.getAdapter().getItemCount()) {
                fetchQuests();
            }


        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Requests tagged with this context are paused or resumed together. In this class,
            // that includes the quest images, which QuestAdapter tags with the same activity.
            Picasso picasso = Picasso.with(context);

            switch (newState) {
                // While settling, keep the image fetches paused

                default:
                    // Case order in a switch does not matter, so default here covers every state
                    // other than idle and dragging, including settling.
                    picasso.pauseTag(context);
                    break;

                // When idle or dragging, make sure they resume again.
                case RecyclerView.SCROLL_STATE_IDLE:
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    picasso.resumeTag(context);
                    ((StaggeredGridLayoutManager) SuperCollectionActivity.this.recyclerView.getLayoutManager()).invalidateSpanAssignments();
                    break;

            }
        }
    }

    /**
     * The header strip's adapter. It keeps four parallel lists with one entry per collection at
     * the same index, always appended together by addItems.
     */
    class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CategoryHolder> {

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> tagIds = new ArrayList<>();
        ArrayList<String> tagLabels = new ArrayList<>();

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_recycler_items, viewGroup, false);
            return new CategoryHolder(view);
        }


        @Override
        public void onBindViewHolder(final CategoryHolder holder, int i) {

            // The index is read back from the view tag when clicked, so the label and id come from
            // whatever position was bound to this view last. Together they open SearchedActivity.
            holder.outside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(holder.outside.getContext(), SearchedActivity.class).putExtra("tag", tagLabels.get(Integer.parseInt((String) view.getTag()))).putExtra("tagID", tagIds.get(Integer.parseInt((String) view.getTag()))));
                }
            });

            // Stored as a string because the click listener parses it with Integer.parseInt.
            holder.outside.setTag("" + i);

            String s = images.get(i);
            RequestCreator picasso = Picasso.with(holder.outside.getContext()).load(s);
            // Tagged with the activity so the scroll listener's pauseTag and resumeTag also apply
            // to these images.
            picasso.tag(SuperCollectionActivity.this.context);
            picasso.into(holder.imageView);
            holder.categoryText.setText(titles.get(i));

        }

        @Override
        public int getItemCount() {
            if (images == null) {
                return 0;
            }
            return images.size();
        }

        @SneakyThrows
        public void addItems(JSONArray array) {
            int count = array.length();
            for (int i = 0; i < count; i++) {
                titles.add(array.getJSONObject(i).getString("TITLE"));
                images.add(array.getJSONObject(i).getString("IMAGE"));
                tagIds.add(array.getJSONObject(i).getString("TAG_ID"));
                tagLabels.add(array.getJSONObject(i).getString("TAG_LABELS"));
            }
            notifyDataSetChanged();
        }

        /**
         * All three views are looked up inside the "outside" layout, which is also the click
         * target.
         */
        class CategoryHolder extends RecyclerView.ViewHolder {
            RelativeLayout outside;
            ImageView imageView;
            TextView categoryText;

            public CategoryHolder(View view) {
                super(view);
                outside = (RelativeLayout) view.findViewById(R.id.outside);
                imageView = (ImageView) outside.findViewById(R.id.imageView);
                categoryText = (TextView) outside.findViewById(R.id.categoryText);
            }
        }
    }

    /**
     * Main grid adapter. Position 0 is the collection strip, positions 1 to n map to cursor rows 0
     * to n-1, and n+1 is the footer. An empty or missing cursor shows only a footer.
     */
    class QuestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View-type ids compared in onCreateViewHolder; they only need to differ from one another.
         */
        private static final int CARD_COLLECTION = 6;
        private static final int CARD_QUEST = 7;
        private static final int CARD_FOOTER = 9;
        private static final int CARD_QUEST_YAYNAY = 11;

        private final SQLiteDatabase database;
        Context context;
        /**
         * The outer activity, kept so SaveClickListener can reach its handler, recyclerView and
         * system services.
         */
        final SuperCollectionActivity activity = SuperCollectionActivity.this;

        /**
         * Opens the database through DatabaseManager and sets the activity's shared cursor. The
         * adapter itself keeps only the database.
         */
        QuestAdapter(Context context) {
            this.database = DatabaseManager.getInstance().open();
            this.context = context;

            cursor = database.rawQuery(questQuery, null);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // The header layout's root is itself a RecyclerView. It is given the activity's
            // collectionAdapter and a horizontal linear layout.
            if (viewType == CARD_COLLECTION) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.single_coll_recycler, viewGroup, false);
                RecyclerView recyclerView = (RecyclerView) view;
                recyclerView.setAdapter(collectionAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                return new CollectionHolder(view);
            }
            if (viewType == CARD_QUEST) {

                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.single_quest, viewGroup, false);

                return new QuestHolder(view);

            } else if (viewType == CARD_QUEST_YAYNAY) {

                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.single_quest_yaynay, viewGroup, false);

                return new YayNayHolder(view);

            } else if (viewType == CARD_FOOTER) {

                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_footer, viewGroup, false);

                return new FooterHolder(view);


            } else {
                // Any type other than the four constants is rejected.
                throw new IllegalArgumentException("Invalid ViewType: " + viewType);
            }
        }

        /**
         * Replaces the shared cursor with a fresh query and redraws every row. onResume and
         * storeQuests use it after the first page.
         */
        public void reloadCursor() {

            cursor = database.rawQuery(questQuery, null);

            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            // For example, 10 rows give 12 items: the header, the 10 rows and the footer. An empty
            // cursor gives 1 item, the footer.
            if (cursor == null || cursor.getCount() == 0) return 1;
            return cursor.getCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With 10 rows, position 11 (> 10) is the footer. An empty cursor makes position 0 a
            // footer instead of the header.
            if (cursor == null || cursor.getCount() == 0 || position > cursor.getCount())
                return CARD_FOOTER;
            if (position == 0) return CARD_COLLECTION;
            // Moves the shared cursor to row position-1. Rows whose ITEM_RELATION is "6" get the
            // yay/nay card, and all others get the plain quest card.
            if (cursor.moveToPosition((position - 1)) && cursor.getString(cursor.getColumnIndex("ITEM_RELATION")).equals("6")) {
                return CARD_QUEST_YAYNAY;
            }
            return CARD_QUEST;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            if (viewHolder instanceof QuestHolder) {
                // Shifts past the header so position is a cursor row index.
                position -= 1;
                final QuestHolder questHolder = (QuestHolder) viewHolder;

                Log.d("hey", "bind view");

                final CommonItem item = new CommonItem(cursor, position);

                // Captured in an array for the click listener. The click moves the shared cursor
                // back to this row before reading QUEST_ID and _id, since binding other rows moves
                // it.
                final int[] posR = {position};

                questHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cursor.moveToPosition(posR[0]);
                        context.startActivity(new Intent(context, QuestDetailsActivity.class).putExtra("page", "super_coll_page").putExtra("table","SUPER_COLLECTION").putExtra("tags", tag).putExtra("quest_id", cursor.getString(cursor.getColumnIndex("QUEST_ID"))).putExtra("localId", cursor.getString(cursor.getColumnIndex("_id"))).putExtra("position", posR[0]));
                    }
                });

                // The listener is set before the early return below, so even a row with no follow
                // status gets a working save button.
                View.OnClickListener saveClickListener = new SaveClickListener(this, item, questHolder);

                questHolder.descriptionView.setText(item.getDescription());
                questHolder.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                questHolder.viewsView.setText(item.getNumberOfViews());

                questHolder.saveButton.setOnClickListener(saveClickListener);

                // With no follow status, binding stops here, leaving the icon, image height, image
                // and answer count as the view had them.
                if (item.getUserFollowStatus() == null) {
                    Log.d("heys", item.getDescription());
                    return;
                }
                // "1" shows the green icon with the tag "saved". Any other value shows the plain
                // icon with the tag "unsaved".
                if (item.getUserFollowStatus().equals("1")) {
                    questHolder.saveButton.setImageDrawable(getResources().getDrawable(R.drawable.saveicongreen));
                    questHolder.saveButton.setTag("saved");
                } else {
                    questHolder.saveButton.setImageDrawable(getResources().getDrawable(R.drawable.save_icon));
                    questHolder.saveButton.setTag("unsaved");
                }


                // Any parse failure gives a ratio of 1. A height of "0" does not throw: float
                // division gives Infinity, the computed height becomes 0, and the 200dp floor
                // applies. For example, width 360 and a 1000×500 image give 180, raised to
                // dpToPx(200) whenever that is larger.
                float aspectRatio;
                try {
                    aspectRatio = Float.valueOf(item.getImageWidth()) / Float.valueOf(item.getImageHeight());
                } catch (Exception e) {
                    aspectRatio = 1;
                }
                float deviceWidth = AppUtils.getScreenWidthDp(context);
                float questImageHeight = (deviceWidth / (aspectRatio));

                if (questImageHeight < AppUtils.dpToPx(200, context))
                    questImageHeight = AppUtils.dpToPx(200, context);

                ViewGroup.LayoutParams imgLayoutParam = questHolder.imageView.getLayoutParams();

                imgLayoutParam.height = (int) questImageHeight;
                questHolder.imageView.setLayoutParams(imgLayoutParam);

                final String imageUrl = item.getImage();

                final String notificationImageUrl;
                // URLs containing that host get "/web" appended. Any other URL gets "_notif"
                // before its last dot: "a/pic.jpg" becomes "a/pic_notif.jpg". A URL with no dot
                // makes substring throw.
                if (imageUrl.contains("images.example"))
                    notificationImageUrl = imageUrl + "/web";
                else {
                    notificationImageUrl = imageUrl.substring(0, imageUrl.lastIndexOf('.')) + "_notif" + imageUrl.substring(imageUrl.lastIndexOf('.'));
                }

                // With original images on, only the full URL is loaded. Otherwise the variant
                // loads first, and on either success or error the full URL is loaded with the
                // current drawable as placeholder, so the variant stays visible until the full
                // image arrives.
                if (VelsaVioApplication.useOriginalImages) {
                    final RequestCreator r = Picasso.with(context).load(imageUrl);
                    r.tag(context);
                    r.into(questHolder.imageView);
                } else {

                    final RequestCreator r = Picasso.with(context).load(notificationImageUrl);
                    r.tag(context);
                    r.noFade();
                    r.transform(new ImageTransform(context));
                    r.into(questHolder.imageView, new com.squareup.picasso.Callback() {
                        private void reload() {
                            RequestCreator r = Picasso.with(context).load(imageUrl);
                            r.tag(context);
                            r.placeholder(questHolder.imageView.getDrawable());
                            r.into(questHolder.imageView);
                        }

                        @Override
                        public void onSuccess() {
                            reload();
                        }

                        @Override
                        public void onError() {
                            reload();
                        }
                    });
                }

                questHolder.saveButton.setOnClickListener(saveClickListener);

                String findsCount = SuperCollectionActivity.this.cursor.getString(SuperCollectionActivity.this.cursor.getColumnIndex("NUMBER_OF_FINDS"));
                // "1" reads "1 Answer" and "0" reads "Needs help (0 Answers)". Anything else, such
                // as "5", reads "5 Answers".
                questHolder.findsCountView.setText(findsCount.equals("1") ? "1 Answer" : (findsCount.equals("0") ? "Needs help (0 Answers)" : findsCount + " Answers"));

                questHolder.findsCountView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.hangericon), null, null, null);
            } else if (viewHolder instanceof YayNayHolder) {
                // Same row shift, click handling, image sizing and image loading as the quest
                // card, but with vote controls instead of a save button.
                position -= 1;
                final YayNayHolder yayNayHolder = (YayNayHolder) viewHolder;

                Log.d("hey", "bind view");

                final CommonItem item = new CommonItem(cursor, position);

                final int[] posR = {position};

                yayNayHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cursor.moveToPosition(posR[0]);
                        context.startActivity(new Intent(context, QuestDetailsActivity.class).putExtra("page", "super_coll_page").putExtra("table","SUPER_COLLECTION").putExtra("tags", tag).putExtra("quest_id", cursor.getString(cursor.getColumnIndex("QUEST_ID"))).putExtra("localId", cursor.getString(cursor.getColumnIndex("_id"))).putExtra("position", posR[0]));

                    }
                });


                yayNayHolder.descriptionView.setText(item.getDescription());
                yayNayHolder.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                yayNayHolder.viewsView.setText(item.getNumberOfViews());

                if (item.getUserFollowStatus() == null) {
                    Log.d("heys", item.getDescription());
                    return;
                }


                float aspectRatio;
                try {
                    aspectRatio = Float.valueOf(item.getImageWidth()) / Float.valueOf(item.getImageHeight());
                } catch (Exception e) {
                    aspectRatio = 1;
                }
                float deviceWidth = AppUtils.getScreenWidthDp(context);
                float questImageHeight = (deviceWidth / (aspectRatio));

                if (questImageHeight < AppUtils.dpToPx(200, context))
                    questImageHeight = AppUtils.dpToPx(200, context);

                ViewGroup.LayoutParams imgLayoutParam = yayNayHolder.imageView.getLayoutParams();

                imgLayoutParam.height = (int) questImageHeight;
                yayNayHolder.imageView.setLayoutParams(imgLayoutParam);

                final String imageUrl = item.getImage();

                final String notificationImageUrl;
                if (imageUrl.contains("images.example"))
                    notificationImageUrl = imageUrl + "/web";
                else {
                    notificationImageUrl = imageUrl.substring(0, imageUrl.lastIndexOf('.')) + "_notif" + imageUrl.substring(imageUrl.lastIndexOf('.'));
                }


                if (VelsaVioApplication.useOriginalImages) {
                    final RequestCreator r = Picasso.with(context).load(imageUrl);
                    r.tag(context);
                    r.into(yayNayHolder.imageView);
                } else {

                    final RequestCreator r = Picasso.with(context).load(notificationImageUrl);
                    r.tag(context);
                    r.noFade();
                    r.transform(new ImageTransform(context));
                    r.into(yayNayHolder.imageView, new com.squareup.picasso.Callback() {
                        private void reload() {
                            RequestCreator r = Picasso.with(context).load(imageUrl);
                            r.tag(context);
                            r.placeholder(yayNayHolder.imageView.getDrawable());
                            r.into(yayNayHolder.imageView);
                        }

                        @Override
                        public void onSuccess() {
                            reload();
                        }

                        @Override
                        public void onError() {
                            reload();
                        }
                    });
                }

                // Hides the vote box and sends true for the yes button, false for the no button.
                // The result arrives through the callback and is posted to the handler before
                // touching views. On failure, the only change is a "Network error" snackbar.
                View.OnClickListener voteButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        yayNayHolder.voteBox.setVisibility(View.INVISIBLE);
                        boolean vote = v.equals(yayNayHolder.yesButton); // true for yay, false for nay

                        new AppUtils.VoteTask(context, vote, item.getQuestId(), "super_collections", new AppUtils.VoteTask.VoteCallback() {
                            @Override
                            public void onResult(boolean success, final int yayPercent, final int nayPercent, final int type1Count, final int type2Count) {

                                if (success) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            yayNayHolder.voteLoader.setVisibility(View.VISIBLE);

                                            // Each bar animates for one second to its new percent.
                                            // Width is value × 2.5, so 100% becomes 250 and 40%
                                            // becomes 100. A target of 0 pins the width at 2 on
                                            // every frame.
                                            ValueAnimator yayAnimator = ValueAnimator.ofInt(yayNayHolder.yayProgress.getMeasuredWidth(), yayPercent);
                                            yayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                @Override
                                                public void onAnimationUpdate(ValueAnimator animation) {
                                                    int value = (int) animation.getAnimatedValue();
                                                    ViewGroup.LayoutParams layoutParams = yayNayHolder.yayProgress.getLayoutParams();

                                                    layoutParams.width = (int) (value * 2.5);
                                                    if (yayPercent == 0)
                                                        layoutParams.width = 2;
                                                    yayNayHolder.yayProgressText.setText(value + "%");

                                                    yayNayHolder.yayProgress.setLayoutParams(layoutParams);
                                                }
                                            });
                                            yayAnimator.setDuration(1000);

                                            ValueAnimator nayAnimator = ValueAnimator.ofInt(yayNayHolder.nayProgress.getMeasuredWidth(), nayPercent);
                                            nayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                @Override
                                                public void onAnimationUpdate(ValueAnimator animation) {
                                                    int value = (int) animation.getAnimatedValue();
                                                    ViewGroup.LayoutParams layoutParams = yayNayHolder.nayProgress.getLayoutParams();

                                                    layoutParams.width = (int) (value * 2.5);
                                                    if (nayPercent == 0)
                                                        layoutParams.width = 2;

                                                    yayNayHolder.nayProgressText.setText(value + "%");

                                                    yayNayHolder.nayProgress.setLayoutParams(layoutParams);

                                                }
                                            });
                                            nayAnimator.setDuration(1000);


                                            yayAnimator.start();
                                            nayAnimator.start();

                                            // The total shown is the sum of the two counts
                                            // returned by the vote call, not the stored ones.
                                            yayNayHolder.findsCountView.setText((type1Count + type2Count) + " Votes");
                                        }
                                    });


                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtils.showSnackbar(yayNayHolder.itemView, "Network error", false);
                                        }
                                    });
                                }


                            }
                        });
                    }
                };

                // A vote status other than "0" means the user already voted, so stored percentages
                // are shown with the vote box hidden. Each width is percent × 2.5 with a floor of
                // 3: 40% gives 100, and 1% gives 2, raised to 3.
                if (!item.getUserVoteStatus().equals("0")) {
                    yayNayHolder.voteLoader.setVisibility(View.VISIBLE);
                    yayNayHolder.voteBox.setVisibility(View.INVISIBLE);

                    ViewGroup.LayoutParams layoutParams = yayNayHolder.yayProgress.getLayoutParams();
                    int progress = (int) (Integer.parseInt(item.getYayPercent()) * 2.5);

                    layoutParams.width = progress < 3 ? 3 : progress;
                    yayNayHolder.yayProgress.setLayoutParams(layoutParams);

                    yayNayHolder.yayProgressText.setText(item.getYayPercent() + "%");
                    yayNayHolder.nayProgressText.setText(item.getNayPercent() + "%");

                    layoutParams = yayNayHolder.nayProgress.getLayoutParams();
                    progress = (int) (Integer.parseInt(item.getNayPercent()) * 2.5);
                    layoutParams.width = progress < 3 ? 3 : progress;
                    yayNayHolder.nayProgress.setLayoutParams(layoutParams);

                } else {
                    // No vote yet: both bars are set to zero width, the buttons are enabled and
                    // wired, and the labels are reset to YAY and NAY.
                    yayNayHolder.voteBox.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = yayNayHolder.yayProgress.getLayoutParams();
                    layoutParams.width = 0;
                    yayNayHolder.yayProgress.setLayoutParams(layoutParams);
                    yayNayHolder.yayProgressText.setText("0");

                    layoutParams = yayNayHolder.nayProgress.getLayoutParams();
                    layoutParams.width = 0;
                    yayNayHolder.nayProgress.setLayoutParams(layoutParams);
                    yayNayHolder.nayProgressText.setText("0");

                    yayNayHolder.voteLoader.setVisibility(View.INVISIBLE);

                    yayNayHolder.yesButton.setEnabled(true);
                    yayNayHolder.noButton.setEnabled(true);

                    yayNayHolder.yesButton.setOnClickListener(voteButtonClickListener);
                    yayNayHolder.noButton.setOnClickListener(voteButtonClickListener);

                    TextView yay = (TextView) yayNayHolder.yesButton.findViewById(R.id.yay);
                    TextView nay = (TextView) yayNayHolder.noButton.findViewById(R.id.nay);
                    yay.setText("YAY");
                    nay.setText("NAY");
                }

                // Read from the shared cursor and parsed as int. A non-numeric stored count makes
                // parseInt throw during binding.
                int type1Count = Integer.parseInt(SuperCollectionActivity.this.cursor.getString(SuperCollectionActivity.this.cursor.getColumnIndex("type1_count")));
                int type2Count = Integer.parseInt(SuperCollectionActivity.this.cursor.getString(SuperCollectionActivity.this.cursor.getColumnIndex("type2_count")));

                yayNayHolder.findsCountView.setText((type1Count + type2Count) + " Votes");

                yayNayHolder.findsCountView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.yaynayhomepageicon), null, null, null);
            } else if (viewHolder instanceof CollectionHolder) {
                // The header's root is its RecyclerView, so those are the item's layout params. A
                // full span makes the strip cross both columns.
                StaggeredGridLayoutManager.LayoutParams
                        params = (StaggeredGridLayoutManager.LayoutParams) ((CollectionHolder) viewHolder).recyclerView.getLayoutParams();
                params.setFullSpan(true);
            } else {
                // Only the footer reaches this branch. It gets new full-span params 50dp tall.
                StaggeredGridLayoutManager.LayoutParams
                        params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(50, context));
                params.setFullSpan(true);
                viewHolder.itemView.setLayoutParams(params);
            }
        }

        /**
         * Save-button handler for a plain quest card. A quest with follow status "1" is unsaved
         * through AppUtils.QuestUnsaver. Any other quest opens SaveFormActivity after hiding the
         * keyboard.
         */
        class SaveClickListener implements View.OnClickListener {

        	final SuperCollectionActivity.QuestAdapter
        			adapter;
        	final CommonItem
        			quest;
        	final SuperCollectionActivity.QuestAdapter.QuestHolder
        			holder;

        	SaveClickListener(SuperCollectionActivity.QuestAdapter adapter, CommonItem quest, SuperCollectionActivity.QuestAdapter.QuestHolder holder) {
        		this.adapter = adapter;
        		this.quest = quest;
        		this.holder = holder;
        	}

        	@Override
        	public void onClick(View view) {
        		if (quest.getUserFollowStatus().equals("1")) {
        			new AppUtils.QuestUnsaver(this.quest, this.adapter.context, this.adapter.activity.handler, new SaveCallbackListener(this));
        		} else {
        			((InputMethodManager) this.adapter.activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.adapter.activity.recyclerView.getWindowToken(), 0);
        			// Passing the CommonItem as an extra compiles only because it is Serializable
        			// or Parcelable. The cast below works because the adapter's context is the
        			// activity itself.
        			this.adapter.context.startActivity(new Intent(this.adapter.context, SaveFormActivity.class).putExtra("page", "super_collection").putExtra("quest", this.quest));
        			((Activity)this.adapter.context).overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up);
        		}
        	}
        }

        /**
         * The view passed in is the RecyclerView root inflated for CARD_COLLECTION, kept so its
         * layout params can be set at bind time.
         */
        public class CollectionHolder extends RecyclerView.ViewHolder {

            RecyclerView recyclerView;

            public CollectionHolder(View view) {
                super(view);
                recyclerView = (RecyclerView) view;

            }
        }


        /**
         * Lookups are made inside card_view, which is also the click target that opens the quest
         * details.
         */
        class QuestHolder extends RecyclerView.ViewHolder {

            RelativeLayout cardView;
            TextView descriptionView;
            ImageView imageView;
            TextView viewsView;
            TextView findsCountView;
            ImageView saveButton;

            QuestHolder(View view) {
                super(view);
                cardView = (RelativeLayout) view.findViewById(R.id.card_view);
                descriptionView = (TextView) cardView.findViewById(R.id.descriptionTextView);
                viewsView = (TextView) cardView.findViewById(R.id.viewsTextView);

                imageView = (ImageView) cardView.findViewById(R.id.imageView);

                saveButton = (ImageView) cardView.findViewById(R.id.saveButtonImage);

                findsCountView = (TextView) cardView.findViewById(R.id.findsCount);
            }
        }

        /**
         * No views of its own; its height and full span are set in onBindViewHolder.
         */
        public class FooterHolder extends RecyclerView.ViewHolder {
            public FooterHolder(View view) {
                super(view);
            }
        }

        /**
         * Holds the vote controls as well as the card fields. The two progress views are resized
         * by changing their layout width.
         */
        private class YayNayHolder extends RecyclerView.ViewHolder {
            private final TextView yayProgressText;
            private final TextView nayProgressText;
            RelativeLayout cardView;
            TextView descriptionView;
            TextView viewsView;
            ImageView imageView;
            RelativeLayout yesButton;
            RelativeLayout noButton;
            TextView findsCountView;
            private final View voteBox;
            private final LinearLayout voteLoader;
            private final View yayProgress;
            private final View nayProgress;

            public YayNayHolder(View view) {
                super(view);

                cardView = (RelativeLayout) view.findViewById(R.id.card_view);
                descriptionView = (TextView) cardView.findViewById(R.id.descriptionTextView);
                viewsView = (TextView) cardView.findViewById(R.id.viewsTextView);

                imageView = (ImageView) cardView.findViewById(R.id.imageView);

                findsCountView = (TextView) cardView.findViewById(R.id.findsCount);

                yesButton = (RelativeLayout) cardView.findViewById(R.id.yesButton);
                noButton = (RelativeLayout) cardView.findViewById(R.id.noButton);

                voteBox = cardView.findViewById(R.id.voteBox);
                voteLoader = (LinearLayout) cardView.findViewById(R.id.voteLoader);
                yayProgress = cardView.findViewById(R.id.yayProgress);
                nayProgress = cardView.findViewById(R.id.nayProgress);

                yayProgressText = (TextView) cardView.findViewById(R.id.yayProgressText);
                nayProgressText = (TextView) cardView.findViewById(R.id.nayProgressText);

            }
        }
    }
}
