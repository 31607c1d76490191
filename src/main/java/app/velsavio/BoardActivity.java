package app.velsavio;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import errors.reporting.core.ErrorLogger;

import java.io.IOException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.velsavio.database.DatabaseManager;
import app.velsavio.model.CommonItem;

public class BoardActivity extends AppCompatActivity {

    Handler handler;
    String title;
    RecyclerView recyclerView;
    private BoardAdapter adapter;
    private Dialog progressDialog;
    private boolean myProfile;
    private String collectionId;
    private String profileId;
    private int boardCount;
    private int page = 0;
    private boolean loading = false;
    private boolean allLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myProfile = getIntent().getBooleanExtra("myProfile", false);
        title = getIntent().getStringExtra("title");
        // a real collection id, or "-1" (quests the profile started) / "-2" (finds it added)
        collectionId = getIntent().getStringExtra("user_collection_id");
        boardCount = getIntent().getIntExtra("boardCount", 0);
        profileId = getIntent().getStringExtra("profile_id");
        setTitle(title);
        AppUtils.setToolbarFont(toolbar);

        handler = new Handler(Looper.getMainLooper());
        progressDialog = new Dialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        progressDialog.setCanceledOnTouchOutside(false);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_offset));
        adapter = new BoardAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // pages hold 15 items
                if (layoutManager.findLastVisibleItemPosition() + 10 > 15 * page) {
                    loadItems();
                }
            }
        });
        reloadBoard();

        try {
            JSONObject properties = new JSONObject();
            properties.put("id", collectionId);
            properties.put("handle", getIntent().getStringExtra("profile_handle"));
            VelsaVioApplication.analytics.track("BoardPageOpen", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // only the owner edits a real collection
        if (myProfile && !collectionId.startsWith("-")) {
            getMenuInflater().inflate(R.menu.menu_board, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.editBoard) {
            showEditDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && "deleted".equals(String.valueOf(data.getData()))) {
            reloadBoard();
        }
    }

    private void reloadBoard() {
        SQLiteDatabase database = DatabaseManager.getInstance().open();
        database.delete("BOARDS", "WHOS_COLL = ? AND COLL_ID = ?", new String[]{profileId, collectionId});
        DatabaseManager.getInstance().close();
        page = 0;
        allLoaded = false;
        adapter.reload();
        loadItems();
    }

    private MultipartBody.Builder form() {
        int counter = new Random().nextInt(10);
        String userId = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0");
        // auth key is the hash of (user id * counter) plus the salt
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(getString(R.string.API_KEY_USER_ID), userId)
                .addFormDataPart("auth_key", AppUtils.md5Hex(Integer.parseInt(userId) * counter + AppUtils.AUTH_SALT))
                .addFormDataPart("counter", String.valueOf(counter));
    }

    private Call post(int route, MultipartBody.Builder form) {
        return new OkHttpClient().newCall(new Request.Builder()
                .url(getString(R.string.API_BASE_URL) + getString(route))
                .post(form.build())
                .build());
    }

    private void loadItems() {
        if (loading || allLoaded) {
            return;
        }
        loading = true;
        post(R.string.API_ROUTE_GET_COLL_ITEMS, form()
                .addFormDataPart("profile_id", profileId)
                .addFormDataPart("user_collection_id", collectionId)
                .addFormDataPart(getString(R.string.API_KEY_PAGE), String.valueOf(page)))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        loading = false;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        storeItems(response.body().string());
                    }
                });
    }

    private void storeItems(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONArray items = json.optJSONArray("result");
            if (!json.getString("status").equals("1") || items == null || items.length() == 0) {
                allLoaded = true;
                items = new JSONArray();
            }
            SQLiteDatabase database = DatabaseManager.getInstance().open();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ContentValues values = new ContentValues();
                ContentValues common = new ContentValues();
                values.put("WHOS_COLL", profileId);
                values.put("COLL_ID", collectionId);
                values.put("IMAGE", item.getString("IMAGE"));
                if (item.getString("TYPE").equals("quest")) {
                    values.put("IS_QUEST", "Y");
                    values.put("QUEST_ID", item.getString("ID"));
                    values.put("TITLE", item.getString("TITLE"));
                    values.put("DESCRIPTION", item.getString("DESCRIPTION"));
                    values.put("IMAGE_WIDTH", item.getString("IMAGE_WIDTH"));
                    values.put("IMAGE_HEIGHT", item.getString("IMAGE_HEIGHT"));
                    values.put("ITEM_RELATION", item.getString("ITEM_RELATION"));
                    values.put("ACTIVE", item.getString("ACTIVE"));
                    values.put("USER_ID", item.getString("USERID"));
                    values.put("USER_HANDLE", item.getString("USER_HANDLE"));
                    values.put("NUMBER_OF_FINDS", item.getString("NUMBER_OF_FINDS"));
                    common.put("QUEST_ID", item.getString("ID"));
                    common.put("NUMBER_OF_VIEWS", item.getString("NUMBER_OF_VIEWS"));
                    common.put("USER_VOTESTATUS", item.getInt("USER_VOTESTATUS"));
                    common.put("VOTEPER1", item.getInt("VOTEPER1"));
                    common.put("VOTEPER2", item.getInt("VOTEPER2"));
                    common.put("type1_count", item.getJSONObject("VOTECOUNT").getString("TYPE1_COUNT"));
                    common.put("type2_count", item.getJSONObject("VOTECOUNT").getString("TYPE2_COUNT"));
                    common.put("NUMBER_OF_FOLLOWERS", item.getString("NUMBER_OF_FOLLOWERS"));
                } else {
                    // a find: TITLE holds the quest it answers, CLICK the buy url
                    values.put("IS_QUEST", "N");
                    values.put("ACTIVE", "Y");
                    values.put("FIND_ID", item.getString("ID"));
                    values.put("TITLE", item.getString("QUEST_ID"));
                    values.put("DESCRIPTION", item.getString("TITLE"));
                    values.put("IMAGE_WIDTH", item.getString("WIDTH"));
                    values.put("IMAGE_HEIGHT", item.getString("HEIGHT"));
                    values.put("CLICK", item.getString("URL"));
                    values.put("STORE_NAME", item.getJSONObject("store_details").getString("NAME"));
                    values.put("OFFER_QUOTE", item.getJSONObject("store_details").getString("OFFER_QUOTE"));
                    common.put("FIND_ID", item.getString("ID"));
                    common.put("NUMBER_OF_FOLLOWERS", item.getString("HEARTS"));
                }
                common.put("USER_FOLLOWSTATUS", item.getString("USER_FOLLOWSTATUS"));
                database.insert("BOARDS", null, values);
                if (database.insertWithOnConflict("COMMON", null, common, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    database.update("COMMON", common, values.get("QUEST_ID") != null ? "QUEST_ID = ?" : "FIND_ID = ?", new String[]{item.getString("ID")});
                }
            }
            DatabaseManager.getInstance().close();
            page++;
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.reload();
                loading = false;
            }
        });
    }

    void renameBoard(String name) {
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
        UserProfilePageActivity.profileLoadPending = true;
        post(R.string.API_ROUTE_RENAME_COLL, form()
                .addFormDataPart("user_collection_id", collectionId)
                .addFormDataPart("user_collection_name", name.trim()))
                .enqueue(new TitleUpdateCallback(this, progressDialog, name));
    }

    // delete the collection; moveTo = "" just deletes, else the collection that first gets its items
    void deleteBoard(String moveTo) {
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
        post(R.string.API_ROUTE_DELETE_COLL, form()
                .addFormDataPart("user_collection_id", collectionId)
                .addFormDataPart("move_to", moveTo))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDeleteResult("");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String body = response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDeleteResult(body);
                            }
                        });
                    }
                });
    }

    private void showDeleteResult(String body) {
        progressDialog.dismiss();
        try {
            JSONObject json = new JSONObject(body);
            if (json.getString("status").equals("1")) {
                UserProfilePageActivity.profileLoadPending = true;
                Toast.makeText(this, "Board deleted", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                AppUtils.showSnackbar(recyclerView, json.getString("result"), false);
            }
        } catch (JSONException e) {
            AppUtils.showSnackbar(recyclerView, "Network Error!", false);
        }
    }

    void showEditDialog() {
        new EditBoardSheet().show(getSupportFragmentManager(), "edit_board");
    }

    void showDeleteDialog() {
        EmptyBoardDialog dialog = new EmptyBoardDialog();
        Bundle args = new Bundle();
        // no other collection to move the posts into
        args.putBoolean("empty", boardCount < 2);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "delete_board");
    }

    void showMoveDialog() {
        MoveDeleteSheet sheet = new MoveDeleteSheet();
        Bundle args = new Bundle();
        args.putString("coll_id", collectionId);
        sheet.setArguments(args);
        sheet.show(getSupportFragmentManager(), "move_board");
    }

    class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;
        Handler handler;
        BoardActivity activity;
        private final SQLiteDatabase database;
        private Cursor cursor;

        BoardAdapter(BoardActivity activity) {
            this.activity = activity;
            this.context = activity;
            this.handler = activity.handler;
            database = DatabaseManager.getInstance().open();
        }

        void reload() {
            cursor = database.rawQuery("SELECT * FROM BOARDS q LEFT JOIN COMMON c ON CASE WHEN q.QUEST_ID IS NULL THEN q.FIND_ID = c.FIND_ID ELSE q.QUEST_ID = c.QUEST_ID END WHERE COLL_ID = ? AND WHOS_COLL = ? ORDER BY q._id",
                    new String[]{collectionId, profileId});
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public int getItemViewType(int position) {
            cursor.moveToPosition(position);
            return cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("Y") ? 1 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_board_item, parent, false);
            return viewType == 1 ? new SavedViewHolder(view) : new FindViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            final SavedViewHolder holder = (SavedViewHolder) viewHolder;
            CommonItem item = new CommonItem(cursor, position);
            boolean active = "Y".equals(cursor.getString(cursor.getColumnIndex("ACTIVE")));
            boolean saved = "1".equals(item.getUserFollowStatus());
            holder.descriptionText.setText(item.getDescription());
            Picasso.with(context).load(item.getImage()).into(holder.imageView);
            holder.saveButton.setImageDrawable(context.getResources().getDrawable(saved ? R.drawable.saveicongreen : R.drawable.save_icon));
            if (holder instanceof FindViewHolder) {
                holder.saveButton.setTag(saved);
                holder.saveButton.setOnClickListener(new UnsaveButtonClickListener(this, !active, item.getFindId(), (FindViewHolder) holder, item));
            } else {
                holder.saveButton.setTag(saved ? "saved" : "unsaved");
                holder.saveButton.setOnClickListener(new SavedButtonClickListener(this, item, holder));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(context, BoardDetailsActivity.class)
                            .putExtra("profile", profileId)
                            .putExtra("coll_id", collectionId)
                            .putExtra("position", holder.getAdapterPosition()), 1);
                }
            });
        }

        class SavedViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView descriptionText;
            ImageView saveButton;

            SavedViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                descriptionText = (TextView) itemView.findViewById(R.id.descriptionTextView);
                saveButton = (ImageView) itemView.findViewById(R.id.saveButtonImage);
            }
        }

        class FindViewHolder extends SavedViewHolder {
            FindViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
