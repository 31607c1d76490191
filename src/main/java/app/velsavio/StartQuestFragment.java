/*
 * Builds and sends a quest post made of an image, a description, tags and an optional collection,
 * as a multipart POST. setQuestImage stores the chosen image and its pixel size, and submitQuest
 * refuses to send while the stored height is zero. onCreateView wires the description watchers,
 * the tag autocomplete and a three-column collections grid, and onResume installs the
 * BoardsAdapter that loads the user's collections. Typing a space after the third character of the
 * description runs DescriptionFilter, which merges server tag suggestions into selectedTags and
 * the chips. selectedBoardIndex is shared by the grid, the create-collection form and submitQuest,
 * and network callbacks hand their UI work to handler.
 */
package app.velsavio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.libaml.android.view.chip.ChipLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartQuestFragment extends Fragment {

    /**
     * Stays null until onCreateOptionsMenu runs, so the icon watcher in onCreateView checks it
     * before touching an item.
     */
    private Menu menu = null;
    private Context context;
    private Dialog progressDialog;
    private ImageView questImage;
    private EditText descriptionEdit;
    private AutoCompleteTextView tagsEdit;
    private ChipLayout tagsChips;
    private RecyclerView boardsRecycler;
    private LinearLayout newBoardBox;
    private Uri imageUri;
    private View chipParent;
    private TextView createBoardText = null;
    /**
     * Zero until setQuestImage runs. The done icon turns green only when this is above 10, and
     * submitQuest sends it as text.
     */
    private int imageWidth = 0;
    /**
     * submitQuest compares its string form with "0" to tell that no image has been set.
     */
    private int imageHeight = 0;
    /**
     * Built in onCreateView from the looper of the thread running it. OkHttp callbacks run
     * elsewhere, so UI changes from them are posted here.
     */
    private Handler handler;
    /**
     * Position in whichever adapter the grid currently holds, or -1 for no selection. Position 0
     * is the create tile, so a real choice is 1 or more. showCreateBoardForm resets it, and the
     * BoardsAdapter(Context, String) constructor sets it to 1.
     */
    private int selectedBoardIndex = -1;
    /**
     * Set when loading into questImage throws, so onResume repeats the load with the stored Uri.
     */
    private boolean imageFailed = false;
    /**
     * Taken from the "what" argument. A value containing "search" changes the header text, but
     * only the exact value "search" sends item_relation 2.
     */
    private String questType;
    /**
     * When non-null, the image stops being clickable, the request carries src_qid, and the new
     * quest id is stored in AppUtils.pendingQuests under this key.
     */
    private String srcQuestId;
    /**
     * Tags shown as chips. Autocomplete picks and description suggestions add to it, and removing
     * a chip takes the value out.
     */
    private final ArrayList<String> selectedTags = new ArrayList<String>();

    /**
     * Replaces the grid with the new-collection form, focuses its field and shows the keyboard,
     * then wires Done, cancel and create.
     */
    private void showCreateBoardForm() {
        // The old index belongs to the adapter being detached. Clearing it keeps a stale position
        // from being read against the adapter that the form later installs.
        selectedBoardIndex = -1;
        boardsRecycler.setAdapter(null);
        boardsRecycler.setVisibility(View.INVISIBLE);
        newBoardBox.setVisibility(View.VISIBLE);
        final EditText newBoardEdit = (EditText) newBoardBox.findViewById(R.id.newBoardEdit);
        TextView cancelCreateBoard = (TextView) newBoardBox.findViewById(R.id.cancelCreateBoard);
        createBoardText = (TextView) newBoardBox.findViewById(R.id.createBoardText);

        newBoardEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(newBoardEdit, InputMethodManager.SHOW_IMPLICIT);

        // The keyboard Done key behaves like tapping the create text. Returning true only for
        // IME_ACTION_DONE leaves other editor actions to their default handling.
        newBoardEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int imeId, KeyEvent keyEvent) {
                if (imeId == EditorInfo.IME_ACTION_DONE) {
                    createBoardText.callOnClick();

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(newBoardBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }
        });

        // Puts back the fetched boardsAdapter. The selection stays -1 because opening the form
        // cleared it.
        cancelCreateBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(newBoardBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                boardsRecycler.setAdapter(boardsAdapter);
                boardsRecycler.setVisibility(View.VISIBLE);
                newBoardBox.setVisibility(View.INVISIBLE);
            }
        });

        // Checks run in order: blank, longer than 20 characters (so exactly 20 passes), an
        // existing name, then any character outside letters, digits and spaces. For example,
        // "Summer Looks" passes, "Eid-2" fails on the hyphen, and "summer looks " fails as a
        // duplicate of "Summer Looks".
        createBoardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isEditTextEmpty(newBoardEdit)) {
                    if (newBoardEdit.getText().toString().length() > 20) {
                        AppUtils.showSnackbar(boardsRecycler, "Collection name has to be less then 20 characters", false);
                        return;
                    }

                    // The comparison trims and lowercases both sides. It runs over the fetched
                    // adapter's names, including its blank first entry.
                    for (String name : boardsAdapter.names) {
                        if (name.trim().toLowerCase().equals(newBoardEdit.getText().toString().trim().toLowerCase())) {
                            AppUtils.showSnackbar(boardsRecycler, "Collection with same name already exists!", false);
                            return;
                        }
                    }

                    // matches needs the whole string to fit the class, so a single hyphen anywhere
                    // rejects the name.
                    if (!newBoardEdit.getText().toString().matches("[A-Za-z0-9 ]+")) {
                        AppUtils.showSnackbar(boardsRecycler, "Collection name can't have special characters!", false);
                        return;
                    }

                    // The new adapter puts the typed name at index 1 and preselects it, then
                    // fetches the user's collections again and appends them. The boardsAdapter
                    // field still holds the old adapter.
                    boardsRecycler.setAdapter(new BoardsAdapter(context, newBoardEdit.getText().toString()));
                    boardsRecycler.setVisibility(View.VISIBLE);
                    newBoardBox.setVisibility(View.INVISIBLE);

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(newBoardBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    AppUtils.showSnackbar(boardsRecycler, "Collection name can't be blank!", false);
                }
            }
        });
    }

    /**
     * On the first resume, creates the adapter that starts the collections request. On any resume
     * after a failed image load, tries the load again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // once only: the grid and selectedBoardIndex stay as the user left them when the screen comes back
        if (boardsAdapter == null) {
            boardsAdapter = new BoardsAdapter(context);
            boardsRecycler.setAdapter(boardsAdapter);
        }
        // Repeats the Picasso call from setQuestImage, including the rule that a source quest
        // makes the image unclickable.
        if (imageFailed) {
            try {
                questImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso picasso = Picasso.with(context);
                picasso.load(imageUri).into(questImage);
                if (srcQuestId != null) {
                    questImage.setClickable(false);
                }
            } catch (Exception e) {
                imageFailed = true;
            }
        }
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_start_quest, container, false);
        // This context is used by every later callback, including the network ones.
        context = rootView.getContext();
        // Requires arguments carrying a "what" string. If it is missing, questType is null and the
        // contains check below throws.
        questType = getArguments().getString("what");

        // A single dialog is reused for every submit. Touches outside it don't close it; only
        // showSnackbar or the error alert dismisses it.
        progressDialog = new Dialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        questImage = (ImageView) rootView.findViewById(R.id.imageView);
        TextView headTextView = (TextView) rootView.findViewById(R.id.headTextView);
        descriptionEdit = (EditText) rootView.findViewById(R.id.descriptionEditText);
        tagsEdit = (AutoCompleteTextView) rootView.findViewById(R.id.tagsEditText);
        chipParent = rootView.findViewById(R.id.chipParent);
        tagsChips = (ChipLayout) rootView.findViewById(R.id.tagsChips);
        boardsRecycler = (RecyclerView) rootView.findViewById(R.id.boardsRecycler);
        newBoardBox = (LinearLayout) rootView.findViewById(R.id.newBoardBox);
        tagsChips.setTextSize(12);
        final DescriptionFilter descriptionFilter = new DescriptionFilter();

        // Uses contains here, while submitQuest uses equals to pick the item relation.
        if (questType.contains("search")) {
            headTextView.setText("What are you looking for?");
            descriptionEdit.setHint("e.g. I'm looking for a similar red dress with sequins");
        } else {
            headTextView.setText("What do you want to ask?");
            descriptionEdit.setHint("e.g. What do you think of my emerald green lehenga?");
        }

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Asks for suggestions only when the text is longer than two characters and the
                // last one typed is a space. For example, "red " sends "red " and "red" sends
                // nothing. Each later space sends the full text again.
                if (editable.toString().length() > 2) {
                    char lastChar = editable.toString().charAt(editable.length() - 1);
                    if (lastChar == ' ') {
                        descriptionFilter.filter(editable.toString());
                    }
                }
            }
        });
        NestedScrollView nestedOutside = (NestedScrollView) rootView.findViewById(R.id.nestedOutside);
        // Touching the scroll area hides the keyboard. Returning false lets the scroll view still
        // handle the touch.
        nestedOutside.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nestedOutside.getWindowToken(), 0);
                return false;
            }
        });

        // Three columns match the tile height set in onCreateViewHolder, which is a third of the
        // usable screen width.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);

        boardsRecycler.addItemDecoration(new ItemOffsetDecoration(getContext(), R.dimen.board_suggestion_item_offset));
        boardsRecycler.setLayoutManager(gridLayoutManager);


        // Looper.myLooper returns the looper of the thread calling onCreateView, and all posts
        // from callbacks land on it.
        handler = new Handler(Looper.myLooper());
        final SearchSuggestAdapter autoCompleteTagsAdapter =
                new SearchSuggestAdapter(context, handler, R.layout.simple_dropdown_item_1line);
        tagsEdit.setAdapter(autoCompleteTagsAdapter);
        tagsEdit.setDropDownVerticalOffset((int) AppUtils.dpToPx(5, context));
        descriptionEdit.requestFocus();

        // Adds the picked suggestion only if it isn't already chosen, then redraws the chips. It
        // grows the chip row to 25dp, then empties the field and its suggestion list for the next
        // tag.
        tagsEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!selectedTags.contains(autoCompleteTagsAdapter.getItem(i))) {
                    selectedTags.add(autoCompleteTagsAdapter.getItem(i));
                    tagsChips.setText(selectedTags);
                }
                chipParent.getLayoutParams().height = (int) AppUtils.dpToPx(25, context);
                tagsEdit.setText("");
                tagsEdit.requestFocus();
                ((SearchSuggestAdapter) tagsEdit.getAdapter()).clear();
            }
        });

        // Keeps selectedTags in step when a chip is removed. Note that submit reads the tags from
        // the chip text, not from this list.
        tagsChips.setOnChipItemChangeListener(new ChipLayout.ChipItemChangeListener() {
            @Override
            public void onChipRemoved(int position, String value) {
                selectedTags.remove(value);
            }

            @Override
            public void onChipAdded(int position, String value) {

            }
        });

        // Switch the done icon once the description is long enough and an image is set
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Both thresholds are exclusive: four characters and an image wider than 10 pixels
                // are needed for the green icon. imageWidth is only read here, so setting the
                // image later changes the icon on the next edit, not at once.
                if (editable.toString().length() > 3 && imageWidth > 10) {
                    if (menu != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.startasearchdoneicongreen));
                            }
                        });
                    }
                } else {
                    if (menu != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.doneicon));
                            }
                        });
                    }
                }
            }
        });
        // The chip row takes neither focus nor clicks, so focus stays with the text fields.
        tagsChips.setFocusable(false);
        tagsChips.setClickable(false);


        return rootView;
    }

    /**
     * Loads the image into the view and records the Uri, size and source quest id. The fields are
     * stored even when the load throws, so onResume can retry with the stored Uri.
     */
    public void setQuestImage(final Uri imageUri, int width, int height, String srcQuestId) {
        try {
            questImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Picasso picasso = Picasso.with(context);
            picasso.load(imageUri).into(questImage);
            if (srcQuestId != null) {
                questImage.setClickable(false);
            }
        } catch (Exception e) {
            imageFailed = true;
        }
        this.imageUri = imageUri;
        this.imageHeight = height;
        this.imageWidth = width;
        this.srcQuestId = srcQuestId;
    }

    /**
     * Submit either confirms the open create-collection form or sends the quest. Other items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_submit) {
            // Base condition to handle button click when the create board UI is visible
            if (newBoardBox.getVisibility() == View.VISIBLE) {
                if (createBoardText != null) {
                    createBoardText.callOnClick();
                    return true;
                }
            }

            String boardId = "";
            // Reads the id from whichever adapter is current. The just-created entry at index 1
            // has an empty id, which submitQuest treats as a new collection.
            if (selectedBoardIndex != -1) {
                boardId = ((BoardsAdapter) boardsRecycler.getAdapter()).ids.get(selectedBoardIndex);
            }

            // Removes every square bracket from the chip text, so text such as "[red, dress]" is
            // sent as "red, dress". Width and height go as decimal strings.
            submitQuest(descriptionEdit.getText().toString(),
                    tagsChips.getText().toString().replace("[", "").replaceAll("]", ""),
                    String.valueOf(imageWidth),
                    String.valueOf(imageHeight),
                    boardId);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Keeps the menu so the description watcher can swap the first item's icon.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_quest_details, menu);
        this.menu = menu;
    }

    /**
     * The adapter with the fetched collections, created once in onResume and put back by the
     * form's cancel. After a collection is created the grid holds a different adapter, so
     * selection lookups go through boardsRecycler.getAdapter().
     */
    private BoardsAdapter boardsAdapter;

    /**
     * Validates, shows the progress dialog, checks the file size, builds the signed multipart form
     * and enqueues it. All outcomes either finish the activity or dismiss the dialog through
     * showSnackbar or the error alert.
     */
    private void submitQuest(String description, String tags, String width, String height, String boardId) {
        String baseURL = getString(R.string.API_BASE_URL);
        String apiRoute = getString(R.string.API_ROUTE_START_QUEST);
        // Checks the description field itself, not the description argument.
        if (AppUtils.isEditTextEmpty(descriptionEdit)) {
            showSnackbar("Please give a valid description.");
        } else if (height.equals("0")){
            showSnackbar("Please select a valid image.");
        } else {
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dialog);
            OkHttpClient client = new OkHttpClient();
            String retrievedID = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            // The file is built from the Uri's path. Its length feeds the size check and its bytes
            // become the image part.
            File imageFile = new File(imageUri.getPath());
            // Integer division truncates. For example, 5,000,000 bytes gives 4 and passes, while
            // 5,242,880 bytes gives 5 and is refused. showSnackbar also dismisses the dialog shown
            // above.
            int mb = Integer.parseInt(String.valueOf(imageFile.length() / (1024 * 1024)));
            if (mb > 4) {
                showSnackbar("File size has to be less then 4MB.");
                return;
            }
            // The auth key is an MD5 hex of the stored ID multiplied by a counter from 0 to 9,
            // with AppUtils.AUTH_SALT appended. The counter itself is sent alongside. For example,
            // ID 12 and counter 3 hash "36" plus the salt. The stored ID must parse as an int.
            Random rand = new Random();
            int counter = rand.nextInt(10);
            String tempString = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            int num = (Integer.parseInt(tempString) * counter);
            tempString = String.valueOf(num);
            tempString += AppUtils.AUTH_SALT;
            tempString = AppUtils.md5Hex(tempString);
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), retrievedID);
            formBuilder.addFormDataPart("auth_key", tempString);
            formBuilder.addFormDataPart("counter", String.valueOf(counter));
            formBuilder.addFormDataPart("gender", "women");
            // Only the exact type "search" sends 2; any other type sends 6.
            formBuilder.addFormDataPart("item_relation", questType.equals("search") ? "2" : "6");
            formBuilder.addFormDataPart("description", description);
            formBuilder.addFormDataPart("tags", tags);
            formBuilder.addFormDataPart("image_width", width);
            formBuilder.addFormDataPart("image_height", height);
            // The part is named by the Uri's last path segment and labelled image/jpeg whatever
            // the file holds.
            formBuilder.addFormDataPart("image", imageUri.getLastPathSegment(), RequestBody.create(MediaType.parse("image/jpeg"), imageFile));
            if (srcQuestId != null) {
                formBuilder.addFormDataPart("src_qid", srcQuestId);
            }
            // Decides the collection fields. For example, after creating "Summer" the grid holds
            // ["", "Summer", fetched...] with selection 1 and an empty id, so it sends
            // user_collection_name=Summer and new_collection=true. Choosing a fetched collection
            // sends its ID, and no choice sends an empty user_collection_id.
            if (selectedBoardIndex == 1 && boardId.equals("")) {
                formBuilder.addFormDataPart("user_collection_name",
                        ((BoardsAdapter) boardsRecycler.getAdapter()).names.get(selectedBoardIndex));
                formBuilder.addFormDataPart("new_collection", "true");
            } else if (selectedBoardIndex != -1) {
                formBuilder.addFormDataPart("user_collection_id", boardId);
            } else {
                formBuilder.addFormDataPart("user_collection_id", "");
            }
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(baseURL + apiRoute);
            requestBuilder.method("POST", RequestBody.create(null, new byte[]{}));
            // post() replaces the empty body set on the previous line with the built form.
            requestBuilder.post(formBuilder.build());
            Request request = requestBuilder.build();
            try {
                Call call = client.newCall(request);
                // Callbacks arrive on an OkHttp worker thread, so UI work is posted through
                // handler.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showSnackbar("Network Error");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        String responseText = response.body().string();
                        try {
                            final JSONObject json = new JSONObject(responseText);
                            // A status of "1" means success, with the new quest id under result.d.
                            // Any other status shows the server's result text in an alert.
                            if (json.getString("status").equals("1")) {
                                if (srcQuestId != null) {
                                    AppUtils.pendingQuests.put(srcQuestId, json.getJSONObject("result").getString("d"));
                                }
                                JSONObject eventProperties = new JSONObject();
                                // If d can't be read, the event is still tracked, just without
                                // properties.
                                try {
                                    eventProperties.put("quest_id", json.getJSONObject("result").getString("d"));
                                } catch (Exception e) {
                                }
                                VelsaVioApplication.analytics.track("QuestStarted", eventProperties);
                                // The context must be a StartQuestActivity, because the success
                                // path finishes it after showing the toast.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(context, "Post submitted. Will be live soon", Toast.LENGTH_LONG);
                                        View view = toast.getView();
                                        if (view != null) { // a text toast has no view of its own when the app targets API 30 and later
                                        view.setBackgroundResource(R.drawable.toast_pink);
                                        TextView text = (TextView) view.findViewById(android.R.id.message);

                                        // 3dp gives 12dp of padding on the sides and 6dp on the
                                        // top and bottom around the toast text.
                                        int padding = (int) AppUtils.dpToPx(3, context);
                                        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                        text.setPaddingRelative(4 * padding, 2 * padding, 4 * padding, 2 * padding);
                                        text.setTextColor(getResources().getColor(android.R.color.white));
                                        }
                                        toast.show();
                                        ((StartQuestActivity)context).finish();
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The dialog is dismissed before the alert, so the
                                            // user can edit and submit again.
                                            progressDialog.dismiss();
                                            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                                            alertBuilder.setMessage(json.getString("result"));
                                            alertBuilder.show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // showSnackbar does its own posting, so it can be called from this
                            // worker-thread callback.
                            showSnackbar("Network Error");
                            ErrorLogger.log(e);
                        }
                    }
                });
            } catch (Exception e) {
                // Catches errors thrown while creating or enqueueing the call, not errors from the
                // response.
                Log.e("hey", e.getMessage());
                showSnackbar("Network Error");
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Posts to handler so callers on any thread can use it. Dismissing the progress dialog first
     * means every error message also ends the spinner.
     */
    private void showSnackbar(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Snackbar snackbar = Snackbar.make(questImage, message, Snackbar.LENGTH_SHORT);
                final TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                snackbar.show();
            }
        });
    }

    /**
     * Feeds the collections grid from three lists kept in the same order. Index 0 is always a
     * blank entry drawn as the create tile. Both constructors start a fetch that appends the
     * user's collections after their fixed entries.
     */
    private class BoardsAdapter extends RecyclerView.Adapter<BoardsAdapter.BoardViewHolder> {

        /**
         * An empty id marks an entry with no server id: the create tile, or a collection not yet
         * created.
         */
        ArrayList<String> ids;
        ArrayList<String> names;
        ArrayList<String> images;

        Context context;

        /**
         * Starts with only the create tile, then fetches the user's collections.
         */
        public BoardsAdapter(Context context) {
            this.context = context;
            ids = new ArrayList<String>();
            names = new ArrayList<String>();
            images = new ArrayList<String>();

            ids.add("");
            names.add("");
            images.add("");

            fetchBoards();
        }

        /**
         * Adds the typed name as a second fixed entry and selects it on the outer fragment, so it
         * becomes the submit target unless the user picks another.
         */
        public BoardsAdapter(Context context, String name) {
            this.context = context;
            ids = new ArrayList<String>();
            names = new ArrayList<String>();
            images = new ArrayList<String>();

            ids.add("");
            names.add("");
            images.add("");

            // Placeholder entry for the collection being created, selected at index 1
            ids.add("");
            names.add(name);
            // The new entry shows the quest image, or the gradient fallback when no image Uri is
            // set.
            images.add("" + (imageUri != null ? imageUri.toString() : ""));
            selectedBoardIndex = 1;
            fetchBoards();
        }

        /**
         * Sends the same signed user fields as submitQuest, with nothing else. Network failures
         * are ignored, so the grid keeps only its fixed entries.
         */
        private void fetchBoards() {
            String baseURL = StartQuestFragment.this.getString(R.string.API_BASE_URL);
            String apiRoute = StartQuestFragment.this.getString(R.string.API_ROUTE_GET_USER_COLL_INFO_FOR_SAVE_FORM);
            OkHttpClient client = new OkHttpClient();
            Random rand = new Random();
            int counter = rand.nextInt(10);
            String retrievedID = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            String tempString = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            int num = (Integer.parseInt(tempString) * counter);
            tempString = String.valueOf(num);
            tempString += AppUtils.AUTH_SALT;
            tempString = AppUtils.md5Hex(tempString);
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(StartQuestFragment.this.getString(R.string.API_KEY_USER_ID), retrievedID);
            formBuilder.addFormDataPart("auth_key", tempString);
            formBuilder.addFormDataPart("counter", String.valueOf(counter));
            MultipartBody formBody = formBuilder.build();
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(baseURL + apiRoute);
            requestBuilder.method("POST", RequestBody.create(null, new byte[]{}));
            requestBuilder.post(formBody);
            Request request = requestBuilder.build();
            try {
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        final String responseText = response.body().string();
                        // the lists change on the UI thread, where the grid reads them
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject result = new JSONObject(responseText);
                                    // Entries are appended in array order, and only when the
                                    // status is "1". notifyDataSetChanged runs in every case,
                                    // including after a parse error.
                                    if (result.getString("status").equals("1")) {
                                        JSONArray jsonArray = result.getJSONArray("result");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            ids.add(jsonArray.getJSONObject(i).getString("ID"));
                                            names.add(jsonArray.getJSONObject(i).getString("COLLECTION_NAME"));
                                            images.add(jsonArray.getJSONObject(i).getString("IMAGE"));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                BoardsAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                });
            } catch (Exception e) {
            }
        }

        class BoardViewHolder extends RecyclerView.ViewHolder {
            View root;
            ImageView boardImage;
            ImageView gradientImage;
            TextView boardName;
            ImageView doneImage;

            public BoardViewHolder(View view) {
                super(view);
                root = view;
                boardImage = (ImageView) view.findViewById(R.id.imageView);
                gradientImage = (ImageView) view.findViewById(R.id.gradientImage);
                boardName = (TextView) view.findViewById(R.id.boardNameText);
                doneImage = (ImageView) view.findViewById(R.id.doneImage);
            }
        }

        @Override
        public BoardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.single_board_suggestion,
                    viewGroup, false);
            View holderLayout = rootView.findViewById(R.id.holder);
            ViewGroup.LayoutParams params = holderLayout.getLayoutParams();
            // Tile height is the screen width less 40dp, converted to pixels and divided by three.
            // For example, a 360dp screen gives 320dp worth of pixels, split across the three
            // columns.
            params.height = (int) AppUtils.dpToPx((int) (AppUtils.getScreenWidthDp(context) - 40), context) / 3;
            holderLayout.setLayoutParams(params);
            return new BoardViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(final BoardViewHolder holder, final int position) {
            // Position 0 is the create tile: centered black label, dotted box image, no image, and
            // no done mark. Tapping it opens the form.
            if (position == 0) {
                holder.boardName.setText("Create a new collection");
                holder.boardName.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.boardName.setLayoutParams(params);
                holder.boardName.setPaddingRelative(10, 0, 10, 0);

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCreateBoardForm();
                    }
                });
                RequestCreator requestCreator = Picasso.with(context).load(R.drawable.dotedboxicon);
                requestCreator.priority(Picasso.Priority.HIGH);
                requestCreator.into(holder.gradientImage);
                holder.boardImage.setImageDrawable(null);
                holder.doneImage.setVisibility(View.INVISIBLE);
            } else {
                // Shows the done mark only on the selected position.
                if (selectedBoardIndex == position) {
                    holder.doneImage.setVisibility(View.VISIBLE);
                } else {
                    holder.doneImage.setVisibility(View.INVISIBLE);
                }

                // Tapping the selected tile clears the selection. Tapping another one moves the
                // selection there and rebinds the old position to clear its mark.
                // getAdapterPosition is read at click time, so the position is current even if
                // items were added after binding.
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedBoardIndex == holder.getAdapterPosition()) {
                            holder.doneImage.setVisibility(View.INVISIBLE);
                            selectedBoardIndex = -1;
                            notifyItemChanged(holder.getAdapterPosition());
                        } else {
                            int prevIndex = selectedBoardIndex;
                            selectedBoardIndex = holder.getAdapterPosition();
                            notifyItemChanged(prevIndex);
                            holder.doneImage.setVisibility(View.VISIBLE);
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    }
                });

                // An empty image string falls back to the gradient drawable.
                if (!images.get(position).isEmpty()) {
                    Picasso.with(context).load(images.get(position)).into(holder.boardImage);
                } else {
                    Picasso.with(context).load(R.drawable.image_gradient).into(holder.boardImage);
                }
                holder.boardName.setText(names.get(position));
            }
        }

        /**
         * Counts the create tile, so the grid always shows at least one item.
         */
        @Override
        public int getItemCount() {
            return ids.size();
        }
    }

    /**
     * Used only to reach a worker thread. performFiltering starts an async request and returns
     * empty results, and the suggestions are applied later from the OkHttp callback.
     */
    private class DescriptionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            if (charSequence != null) {
                try {
                    String baseURL = getString(R.string.API_BASE_URL);
                    String apiRoute = getString(R.string.API_ROUTE_DESC_SUGGESTER);

                    Random rand = new Random();
                    int counter = rand.nextInt(10);
                    String retrievedID = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
                    String tempString = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
                    int num = (Integer.parseInt(tempString) * counter);
                    tempString = String.valueOf(num);
                    tempString += AppUtils.AUTH_SALT;
                    tempString = AppUtils.md5Hex(tempString);
                    OkHttpClient client = new OkHttpClient();
                    MultipartBody.Builder formBuilder = new MultipartBody.Builder();
                    formBuilder.setType(MultipartBody.FORM);
                    formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), retrievedID);
                    formBuilder.addFormDataPart("auth_key", tempString);
                    formBuilder.addFormDataPart("counter", String.valueOf(counter));
                    // The whole description is sent, not just the last word.
                    formBuilder.addFormDataPart("text", charSequence.toString());
                    MultipartBody formBody = formBuilder.build();
                    final Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(baseURL + apiRoute);
                    requestBuilder.method("POST", RequestBody.create(null, new byte[]{}));
                    requestBuilder.post(formBody);
                    Request request = requestBuilder.build();
                    try {
                        Log.d("call", "new call");
                        Call call = client.newCall(request);
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                                String responseText = response.body().string();
                                try {
                                    // Parses on the callback thread and applies the result on
                                    // handler, because the tag list and chips are UI state.
                                    final JSONObject json = new JSONObject(responseText);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (json.getString("status").equals("1")) {
                                                    // The res value is comma-separated. The parts are
                                                    // added to selectedTags, deduplicated through a
                                                    // HashSet with "" removed, then written back in the
                                                    // set's order. For example, [red] plus "red,,dress"
                                                    // becomes red and dress in any order. Parts are not
                                                    // trimmed, so " dress" differs from "dress".
                                                    String suggestedTags = json.getString("res");
                                                    Set<String> selectedTagsHS = new HashSet<String>();
                                                    selectedTags.addAll(Arrays.asList(suggestedTags.split(",")));
                                                    selectedTagsHS.addAll(selectedTags);
                                                    selectedTagsHS.remove("");
                                                    selectedTags.clear();
                                                    selectedTags.addAll(selectedTagsHS);
                                                    tagsChips.setText(selectedTags);
                                                    tagsChips.clearFocus();
                                                    // The chip row grows to 25dp only when there is at
                                                    // least one tag.
                                                    if (selectedTags.size() > 0) {
                                                        chipParent.getLayoutParams().height = (int) AppUtils.dpToPx(25, context);
                                                    }
                                                    // Focus goes back to the description so typing
                                                    // carries on after the chips redraw.
                                                    descriptionEdit.requestFocus();
                                                    Log.d("hey", "got data");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ErrorLogger.log(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e("hey", e.getMessage());
                        ErrorLogger.log(e);
                    }
                } catch (Exception e) {
                    Log.e("myException", e.getMessage());
                    ErrorLogger.log(e);
                }
            }
            // The results are always empty; the real output comes through the callback above.
            return new FilterResults();
        }

        /**
         * Left empty because suggestions are applied in the network callback, not here.
         */
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

        }
    }
}
