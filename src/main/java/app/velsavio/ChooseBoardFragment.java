/*
 * Lets the user save a quest or find into one of their collections on the server, or into a new
 * collection they name. onCreateView builds the item from the fragment arguments, shows its image
 * and description, and attaches a BoardAdapter, whose constructor fetches the user's collections
 * over HTTP and appends them after a fixed "create" tile at index 0. Tapping a tile sets the
 * shared selectedIndex. The toolbar submit action then passes that collection's id to
 * saveToCollection, which posts it, updates the local COMMON table on success and finishes the
 * activity. Choosing "create" swaps in a name form, and a valid name installs a fresh adapter
 * whose index 1 is the new collection, sent by name because its id is empty.
 */
package app.velsavio;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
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

import app.velsavio.database.DatabaseManager;
import app.velsavio.model.CommonItem;

public class ChooseBoardFragment extends Fragment {

    private RecyclerView boardList;
    private LinearLayout newBoardBox;
    /**
     * Position of the chosen tile in the current adapter's parallel lists, or -1 when nothing is
     * chosen; position 0 is never stored here because the create tile has no selection listener.
     */
    private int selectedIndex = -1;
    /**
     * Both handlers are built from the looper of the thread running onCreateView, so posting to
     * either moves work from OkHttp's callback threads back onto the UI thread.
     */
    private Handler mainHandler, uiHandler;
    /**
     * Stays null until onCreateOptionsMenu runs, so every icon change first checks for null.
     */
    private Menu menu = null;
    private Dialog progressDialog = null;
    private Context context;
    private CommonItem quest;
    /**
     * Guards saveToCollection against a second request while one is still pending; cleared on
     * failure and as soon as a response arrives.
     */
    private boolean followInProgress = false;
    private BoardAdapter boardAdapter;
    /**
     * Null until showNewBoardForm first runs; the submit action checks this before forwarding a
     * click to it.
     */
    private TextView createBoardButton;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Without this call the framework would not call onCreateOptionsMenu, and the submit
        // action would never exist.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu cMenu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.menu_quest_details, cMenu);
        // Kept so the adapter can later swap the icon of item 0 between the plain and green done
        // icons.
        menu = cMenu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments().getString("find_id") != null){ //Request to save find
            quest = new CommonItem();
            quest.setQuestId(getArguments().getString("find_id"));
            quest.setImage(getArguments().getString("find_img"));

            try {
                JSONObject properties = new JSONObject();
                properties.put("id", quest.getQuestId());
                VelsaVioApplication.analytics.track("SaveFindStart", properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // Without find_id, the whole item arrives as a parcelable under "quest"; the image and
            // description below are read from it.
            quest = getArguments().getParcelable("quest");
        }

        // Runs for both branches, so a find also reports SaveQuestStart after its SaveFindStart
        // event.
        try {
            JSONObject properties = new JSONObject();
            properties.put("id", quest.getQuestId());
            VelsaVioApplication.analytics.track("SaveQuestStart", properties);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.fragment_choose_board, container, false);

        context = view.getContext();
        uiHandler = new Handler(Looper.myLooper());

        ImageView questImage = (ImageView) view.findViewById(R.id.imageView);
        boardList = (RecyclerView) view.findViewById(R.id.boardsRecycler);
        newBoardBox = (LinearLayout) view.findViewById(R.id.newBoardBox);
        TextView	quest_desc				= (TextView) view.findViewById(R.id.descTextView);
        final NestedScrollView	mainParent = (NestedScrollView) view.findViewById(R.id.nestedOutside);

        // Hides the keyboard when the scroll area is touched; returning false leaves the touch
        // unconsumed, so scrolling still works.
        mainParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainParent.getWindowToken(), 0);

                return false;
            }
        });

        quest_desc.setText(quest.getDescription());

        boardList.setHasFixedSize(true);
        // Three columns, which matches the tile height that onCreateViewHolder computes as one
        // third of the usable width.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);

        boardList.addItemDecoration(new ItemOffsetDecoration(context, R.dimen.board_suggestion_item_offset));
        boardList.setLayoutManager(layoutManager);

        // The adapter starts loading the user's collections from its constructor, so the grid
        // fills in once the response arrives.
        boardAdapter = new BoardAdapter(context);
        boardList.setAdapter(boardAdapter);

        final RecyclerView.ItemAnimator	mItemAnimator = boardList.getItemAnimator();

        // Turning off change animations lets the notifyItemChanged calls in the click handler
        // toggle the done mark without a crossfade.
        if (mItemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) mItemAnimator).setSupportsChangeAnimations(false);
        }

        mainHandler = new Handler(Looper.myLooper());

        Picasso.with(context).load(quest.getImage()).into(questImage);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_submit) {
            // While the new-name form is showing, submit acts as the form's create button. That
            // only validates the name and installs the new adapter; nothing is saved until submit
            // is pressed again with a tile selected.
            if (newBoardBox.getVisibility() == View.VISIBLE && createBoardButton != null) {
                createBoardButton.callOnClick();
                return true;
            }

            // Reads the id from whichever adapter is attached now; for a just-named collection
            // this is the empty id at index 1.
            if (selectedIndex != -1)
                saveToCollection(((BoardAdapter) boardList.getAdapter()).collectionIds.get(selectedIndex));
            else
                AppUtils.showSnackbar(boardList, "Select a collection!", false);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void saveToCollection(String collectionId) {
        if (followInProgress) {
            return;
        }

        // The content view is set only after show(), and the transparent background leaves only
        // the progress layout visible.
        progressDialog = new Dialog(context);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        progressDialog.show();

        progressDialog.setContentView(R.layout.progress_dialog);

        followInProgress = true;
        String baseUrl = context.getString(R.string.API_BASE_URL);
        String routeUrl = getString(R.string.API_ROUTE_FOLLOW_QUEST);
        String idKey = "quest_id";

        if (quest.getDescription() == null) { //Request to Heart Find
            idKey = "sub_id";
            routeUrl = getString(R.string.API_ROUTE_HEART);
        }

        OkHttpClient client = new OkHttpClient();

        // Request signature: the stored user id times a random counter from 0 to 9, followed by
        // AppUtils.AUTH_SALT and MD5-hashed. For example, id "12" and counter 3 give "36" plus the
        // salt; the counter is sent too so the server can rebuild the key. A missing id falls back
        // to "0", which gives a product of 0.
        int ncounter = new Random().nextInt(10);
        String userid = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
        String authKey = String.valueOf(Integer.parseInt(userid) * ncounter) + AppUtils.AUTH_SALT;
        MultipartBody formBody;

        // A non-empty id means an existing collection. An empty id can only come from index 1 of
        // the adapter built for a new name, so the else branch sends that name with new_collection
        // set.
        if (!collectionId.isEmpty()) {
            formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(getString(R.string.API_KEY_USER_ID), userid)
                    .addFormDataPart("auth_key", AppUtils.md5Hex(authKey))
                    .addFormDataPart("counter", String.valueOf(ncounter))
                    .addFormDataPart(idKey, quest.getQuestId())
                    .addFormDataPart("user_collection_id", collectionId)
                    .build();
        }
        else {
            formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(getString(R.string.API_KEY_USER_ID), userid)
                    .addFormDataPart("auth_key", AppUtils.md5Hex(authKey))
                    .addFormDataPart("counter", String.valueOf(ncounter))
                    .addFormDataPart(idKey, quest.getQuestId())
                    .addFormDataPart("user_collection_name", ((BoardAdapter) boardList.getAdapter()).collectionNames.get(selectedIndex))
                    .addFormDataPart("new_collection", "true")
                    .build();
        }

        // The later post(formBody) replaces the empty body and method given to method(...), so the
        // multipart form is what gets sent.
        Request request = new Request.Builder().url(baseUrl + routeUrl).method("POST", RequestBody.create(null, new byte[0])).post(formBody).build();

        try {

            // OkHttp runs these callbacks on a background thread, so every UI change inside them
            // is posted to mainHandler.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showSnackbar(boardList, "Network Error!", false);
                            followInProgress = false;
                            progressDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    // Cleared before parsing, so any reply, even an error status or bad JSON, lets
                    // the user try again.
                    followInProgress = false;
                    String jSONResponseStr = response.body().string();

                    try {

                        JSONObject jsonObject = new JSONObject(jSONResponseStr);

                        SQLiteDatabase database = DatabaseManager.getInstance().open();

                        if (jsonObject.getString("status").equals("1")) {
                            // The heart route's reply includes heartCount, so that reply updates
                            // the cached find row by FIND_ID. A follow reply instead carries
                            // NUMBER_OF_FOLLOWERS and updates the row by QUEST_ID.
                            if (jsonObject.has("heartCount")) {
                                ContentValues cValue = new ContentValues();
                                cValue.put("USER_FOLLOWSTATUS", "1");
                                cValue.put("NUMBER_OF_FOLLOWERS", jsonObject.getString("heartCount"));
                                database.update("COMMON", cValue, "FIND_ID LIKE ?", new String[]{quest.getQuestId()});

                                try {
                                    JSONObject properties = new JSONObject();
                                    properties.put("id", quest.getQuestId());
                                    VelsaVioApplication.analytics.track("SaveFindEnd", properties);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                try {
                                    JSONObject properties = new JSONObject();
                                    properties.put("id", quest.getQuestId());
                                    VelsaVioApplication.analytics.track("SaveQuestEnd", properties);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                ContentValues cValue = new ContentValues();
                                cValue.put("USER_FOLLOWSTATUS", "1");
                                // Parses the saved response string a second time to read the
                                // follower count; a missing key throws and lands in the generic
                                // "Try again later!" handler below.
                                cValue.put("NUMBER_OF_FOLLOWERS", (new JSONObject(jSONResponseStr).getString("NUMBER_OF_FOLLOWERS")));
                                database.update("COMMON", cValue,
                                        "QUEST_ID LIKE ?", new String[]{quest.getQuestId()});

                                // Flag for UserProfilePageActivity, set after a successful follow.
                                UserProfilePageActivity.profileLoadPending = true;

                                if (quest.getDescription() == null) //Find being heart after save
                                    SingleFindDetailActivity.visible = true;
                            }

                            // On success the dialog is dismissed and the hosting activity closes,
                            // which returns the user to the previous screen.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (progressDialog != null) progressDialog.dismiss();
                                    try {
                                        // getActivity() returns null once the fragment is
                                        // detached, so the resulting exception is logged instead
                                        // of crashing.
                                        getActivity().finish();
                                    } catch (Exception ex) {
                                        ErrorLogger.log(ex);
                                    }
                                }
                            });
                        } else {
                            // When status is not "1", the server's "result" text is shown to the
                            // user as is.
                            final String msg = jsonObject.getString("result");

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showSnackbar(boardList, msg, false);
                                    if (progressDialog != null) progressDialog.dismiss();
                                }
                            });
                        }
                    } catch (Exception e) {

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showSnackbar(boardList, "Try again later!", false);
                                if (progressDialog != null) progressDialog.dismiss();
                            }
                        });
                        e.printStackTrace();
                        ErrorLogger.log(e);
                    }
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.log(ex);
        }
    }

    private void showNewBoardForm() {
        // Clears the selection and detaches the grid so no stale tile stays marked while the form
        // is open.
        selectedIndex = -1;

        boardList.setAdapter(null);
        boardList.setVisibility(View.INVISIBLE);
        newBoardBox.setVisibility(View.VISIBLE);

        final EditText editText = (EditText) newBoardBox.findViewById(R.id.newBoardEdit);
        TextView cancelButton = (TextView) newBoardBox.findViewById(R.id.cancelCreateBoard);
        createBoardButton = (TextView) newBoardBox.findViewById(R.id.createBoardText);

        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the implicit soft-keyboard request has a target.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action runs the same validation as the create button, then
                // closes the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createBoardButton.callOnClick();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(newBoardBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the original adapter, so collections already loaded reappear without a
                // new request.
                boardList.setAdapter(boardAdapter);
                boardList.setVisibility(View.VISIBLE);
                newBoardBox.setVisibility(View.INVISIBLE);

                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(newBoardBox.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        createBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isEditTextEmpty(editText)) {
                    // Names longer than 20 characters are rejected, so a 20-character name is
                    // accepted.
                    if (editText.getText().toString().length() > 20) {
                        AppUtils.showSnackbar(boardList, "Collection name has to be less then 20 characters", false);
                        return;
                    }

                    // Compares trimmed, lower-cased names against the original adapter's list, so
                    // "Beach" clashes with an existing " beach ".
                    for (String name : boardAdapter.collectionNames) {
                        if (name.trim().toLowerCase().equals(editText.getText().toString().trim().toLowerCase())) {
                            AppUtils.showSnackbar(boardList, "Collection with same name already exists!", false);
                            return;
                        }
                    }

                    // Only ASCII letters, digits and spaces are allowed; "Beach trip" passes but
                    // "Beach-trip" is rejected.
                    if (!editText.getText().toString().matches("[A-Za-z0-9 ]+")) {
                        AppUtils.showSnackbar(boardList, "Collection name can't have special characters!", false);
                        return;
                    }

                    // The new adapter puts the pending name at index 1 and selects it, and it
                    // fetches the server collections again after it. The boardAdapter field keeps
                    // the original adapter for Cancel and duplicate checks.
                    boardList.setAdapter(new BoardAdapter(context, editText.getText().toString()));
                    boardList.setVisibility(View.VISIBLE);
                    newBoardBox.setVisibility(View.INVISIBLE);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(newBoardBox.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                } else
                    AppUtils.showSnackbar(boardList, "Collection name can't be blank!", false);
            }
        });
    }

    /**
     * Holds three parallel lists of id, name and image that always grow together, so one position
     * addresses a single collection in all three.
     */
    private class BoardAdapter extends RecyclerView.Adapter<BoardAdapter.BoardViewHolder> {

        Context						context;
        ArrayList<String>			collectionIds, collectionNames, collectionImages;

        public BoardAdapter(Context context) {
            this.context = context;

            collectionIds = new ArrayList<>();
            collectionNames = new ArrayList<>();
            collectionImages = new ArrayList<>();

            // Placeholder entry at index 0 for the "Create a new collection" tile; its empty id
            // and image are never sent.
            collectionIds.add("");
            collectionNames.add("");
            collectionImages.add("");

            loadUserCollections();
        }

        public BoardAdapter(Context context, String newCollectionName) {
            this.context = context;

            collectionIds = new ArrayList<>();
            collectionNames = new ArrayList<>();
            collectionImages = new ArrayList<>();

            collectionIds.add("");
            collectionNames.add("");
            collectionImages.add("");

            // The pending new collection uses an empty id, which tells saveToCollection to send
            // its name instead, and shows the item's own image as its cover.
            collectionIds.add("");
            collectionNames.add(newCollectionName);
            collectionImages.add(quest.getImage());

            // Pre-selecting the new entry means a single submit press saves into it.
            selectedIndex = 1;

            // Posted because this constructor runs inside a click handler; the green icon signals
            // that a collection is selected.
            if (menu != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()  {
                        menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.startasearchdoneicongreen));
                    }
                });
            }

           notifyDataSetChanged();
            // Server collections are appended after the pending entry, so it stays at index 1.
            loadUserCollections();
        }

        class BoardViewHolder extends RecyclerView.ViewHolder {
            View		rootView;
            ImageView	boardImage, gradientImage, doneImage;
            TextView	nameText;

            public BoardViewHolder(View itemView) {
                super(itemView);

                this.rootView = itemView;

                boardImage = (ImageView) itemView.findViewById(R.id.imageView);
                gradientImage = (ImageView) itemView.findViewById(R.id.gradientImage);
                nameText = (TextView) itemView.findViewById(R.id.boardNameText);
                doneImage = (ImageView) itemView.findViewById(R.id.doneImage);
            }
        }

        @Override
        public int getItemCount() {
            // Always at least 1 because of the create tile, even before or without a server reply.
            return collectionIds.size();
        }

        @Override
        public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.single_board_suggestion, parent, false);

            View holderView = view.findViewById(R.id.holder);
            ViewGroup.LayoutParams lp = holderView.getLayoutParams();

            // Usable width is the screen width in dp minus 40, converted to pixels. Each tile is a
            // third of it, so a value of 720 px gives 240 px tall tiles, matching the three-column
            // grid.
            int parentWidth = (int) AppUtils.dpToPx((int) (AppUtils.getScreenWidthDp(context) - 40), context);

            lp.height = parentWidth / 3;
            holderView.setLayoutParams(lp);

            return new BoardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BoardAdapter.BoardViewHolder holder, final int position) {
            // The create tile gets centered black text, a dotted frame and no cover image. It
            // returns early, so it gets neither the selection listener nor the done mark.
            if (position == 0) {
                holder.nameText.setText("Create a new collection");
                holder.nameText.setTextColor(Color.BLACK);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);

                holder.nameText.setLayoutParams(params);
                holder.nameText.setPaddingRelative(10, 0, 10, 0);

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNewBoardForm();
                    }
                });

                Picasso.with(context).load(R.drawable.dotedboxicon).priority(Picasso.Priority.HIGH).into(holder.gradientImage);
                holder.doneImage.setVisibility(View.INVISIBLE);
                holder.boardImage.setImageDrawable(null);
                return;
            }

            // Set on every bind because recycled holders keep the visibility from their previous
            // position.
            if (selectedIndex == position)
                holder.doneImage.setVisibility(View.VISIBLE);
            else
                holder.doneImage.setVisibility(View.INVISIBLE);

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected tile clears the selection and resets the menu icon.
                    // getAdapterPosition() is used because the bound position can be stale after
                    // changes.
                    if (selectedIndex == holder.getAdapterPosition()) {
                        holder.doneImage.setVisibility(View.INVISIBLE);
                        selectedIndex = -1;
                        notifyItemChanged(holder.getAdapterPosition());

                        if (menu != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.doneicon));
                                }
                            });
                        }
                    } else {
                        // The previous tile is refreshed so its done mark disappears after
                        // selectedIndex moves to the new position.
                        int lastSelectedIndex = selectedIndex;
                        selectedIndex = holder.getAdapterPosition();

                        notifyItemChanged(lastSelectedIndex);

                        holder.doneImage.setVisibility(View.VISIBLE);
                        notifyItemChanged(holder.getAdapterPosition());

                        if (menu != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.startasearchdoneicongreen));
                                }
                            });
                        }
                    }
                }
            });

            // Collections without an image show the gradient drawable instead.
            if (!collectionImages.get(position).isEmpty()) {
                Picasso.with(context).load(collectionImages.get(position)).into(holder.boardImage);
            }
            else {
                Picasso.with(context).load(R.drawable.image_gradient).into(holder.boardImage);
            }

            holder.nameText.setText(collectionNames.get(position));
        }

        /**
         * Fetches the user's collections with the same counter-based auth_key as saveToCollection
         * and appends each to the three lists.
         */
        private void loadUserCollections() {
            String baseUrl = getString(R.string.API_BASE_URL);
            String routeUrl = getString(R.string.API_ROUTE_GET_USER_COLL_INFO_FOR_SAVE_FORM);

            OkHttpClient client = new OkHttpClient();

            int ncounter = new Random().nextInt(10);
            String userid = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID","0");
            String authKey = String.valueOf(Integer.parseInt(userid) * ncounter) + AppUtils.AUTH_SALT;

            MultipartBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(getString(R.string.API_KEY_USER_ID), userid)
                    .addFormDataPart("auth_key", AppUtils.md5Hex(authKey))
                    .addFormDataPart("counter", String.valueOf(ncounter))
                    .build();

            Request request = new Request.Builder().url(baseUrl + routeUrl).method("POST", RequestBody.create(null, new byte[0])).post(formBody).build();

            try {
                // A failed request only leaves the grid with whatever entries it already holds.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // No need to notify the user
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        // The body is read on the callback thread, since reading it on the UI
                        // thread would do network I/O there.
                        final String responseString = response.body().string();

                        // the lists change on the UI thread, where the grid reads them
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(responseString);

                                    if (jsonObject.getString("status").equals("1")) {
                                        JSONArray jArr = jsonObject.getJSONArray("result");

                                        // Each result object supplies ID, COLLECTION_NAME and
                                        // IMAGE in turn, keeping the three lists aligned; a
                                        // missing key throws JSONException partway through the
                                        // loop.
                                        for (int i = 0; i < jArr.length(); i++) {
                                            collectionIds.add(jArr.getJSONObject(i).getString("ID"));
                                            collectionNames.add(jArr.getJSONObject(i).getString("COLLECTION_NAME"));
                                            collectionImages.add(jArr.getJSONObject(i).getString("IMAGE"));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Runs even when status is not "1" or parsing fails, so the grid
                                // redraws whatever entries were added.
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
            } catch (Exception ex) {
            }
        }
    }
}
