package app.velsavio;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.velsavio.database.DatabaseManager;

public class SearchedActivity extends AppCompatActivity implements PageCallback {

    static String page = "0";

    private PageLoader presenter;
    private String searched;
    private TrendingAdapter adapter;
    private TextView emptyText;
    private Handler handler;
    private boolean loading = false;
    private boolean allLoaded = false;
    private int itemCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searched);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // a tag label (or comma list, or collection tag), a tag id, or a collection slug
        String tag = getIntent().getStringExtra("tag");
        String slug = getIntent().getStringExtra("slug");
        searched = getIntent().getStringExtra("tagID") != null ? getIntent().getStringExtra("tagID") : tag != null ? tag : slug;
        setTitle(tag != null ? tag : slug.replace("-", " "));
        AppUtils.setToolbarFont(toolbar);

        handler = new Handler(Looper.getMainLooper());
        emptyText = (TextView) findViewById(R.id.emptyText);
        presenter = new PageLoader(this, this, getString(R.string.API_ROUTE_SEARCH_RESULTS), slug == null ? searched : "", slug);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_offset));
        adapter = new TrendingAdapter(this, handler, searched);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // pages hold 15 quests; ask for the next one 20 items ahead of the loaded end
                if (layoutManager.findLastVisibleItemPositions(null)[0] + 20 > Integer.parseInt(page) * 15) {
                    requestPage();
                }
            }
        });

        page = "0";
        requestPage();
        VelsaVioApplication.analytics.track("SearchedPageOpen", null);
    }

    private void requestPage() {
        if (!loading && !allLoaded) {
            loading = true;
            presenter.requestPage(page);
        }
    }

    @Override
    public void onResult(String result) throws JSONException {
        loading = false;
        JSONArray quests = new JSONObject(result).optJSONArray("result");
        if (quests == null || quests.length() == 0) {
            allLoaded = true;
        }
        SQLiteDatabase database = DatabaseManager.getInstance().open();
        if (page.equals("0")) {
            database.delete("SEARCHED", "SEARCHED = ?", new String[]{searched});
        }
        for (int i = 0; quests != null && i < quests.length(); i++) {
            JSONObject quest = quests.getJSONObject(i);
            ContentValues values = new ContentValues();
            ContentValues common = new ContentValues();
            // ID is the 1-based position QuestDetailsActivity pages by
            values.put("ID", itemCount + 1);
            values.put("SEARCHED", searched);
            values.put("QUEST_ID", quest.getString("ID"));
            values.put("TITLE", quest.getString("TITLE"));
            values.put("DESCRIPTION", quest.getString("DESCRIPTION"));
            values.put("IMAGE", quest.getString("IMAGE"));
            values.put("IMAGE_WIDTH", quest.getString("IMAGE_WIDTH"));
            values.put("IMAGE_HEIGHT", quest.getString("IMAGE_HEIGHT"));
            values.put("USER_ID", quest.optString("USERID"));
            values.put("ITEM_RELATION", quest.getString("ITEM_RELATION"));
            values.put("NUMBER_OF_FINDS", quest.optString("NUMBER_OF_FINDS", "0"));
            values.put("IS_QUEST", "Y");
            common.put("QUEST_ID", quest.getString("ID"));
            common.put("NUMBER_OF_FOLLOWERS", quest.getString("NUMBER_OF_FOLLOWERS"));
            common.put("NUMBER_OF_VIEWS", quest.getString("NUMBER_OF_VIEWS"));
            common.put("USER_FOLLOWSTATUS", quest.optString("USER_FOLLOWSTATUS", "0"));
            common.put("USER_VOTESTATUS", quest.getInt("USER_VOTESTATUS"));
            common.put("VOTEPER1", quest.getInt("VOTEPER1"));
            common.put("VOTEPER2", quest.getInt("VOTEPER2"));
            common.put("type1_count", quest.getJSONObject("VOTECOUNT").getString("TYPE1_COUNT"));
            common.put("type2_count", quest.getJSONObject("VOTECOUNT").getString("TYPE2_COUNT"));
            database.insert("SEARCHED", null, values);
            if (database.insertWithOnConflict("COMMON", null, common, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                database.update("COMMON", common, "QUEST_ID = ?", new String[]{common.getAsString("QUEST_ID")});
            }
            itemCount++;
        }
        page = String.valueOf(Integer.parseInt(page) + 1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.reload();
                emptyText.setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
