/*
 * Shows one find from intent extras (store, description, image, optional promo code and save
 * count) and wires its actions: copying the promo code, saving or unsaving, opening the quest,
 * buying through a web view and viewing the image full screen. The saved flag and savesCount are
 * shared by the save click handler and fetchSavedStatus, which runs on every resume and turns the
 * icon green when the server reports the find as saved. Network and task callbacks reach the views
 * only through handler. Analytics events are tracked for page open, promo copy and buy clicks.
 */
package app.velsavio;

import android.support.v4.util.Pair;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Random;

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

import errors.reporting.core.ErrorLogger;

public class SingleFindDetailActivity extends android.support.v7.app.AppCompatActivity {

    public static boolean visible = false;
    private TextView viewQuestText;
    private Toolbar toolbar;
    private Context context;
    /**
     * Bound to the looper of the thread running onCreate, the UI thread, so runnables posted from
     * OkHttp and task callbacks update views there.
     */
    private Handler handler;
    private String findId;
    /**
     * The save count as text, first from the "saves" extra; the unsave path rewrites it after
     * decrementing the shown number.
     */
    private String savesCount;
    /**
     * Decides which branch a tap on the count takes; fetchSavedStatus sets it true and a
     * successful unsave sets it false.
     */
    private boolean saved;
    private TextView saveCountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_find_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        handler = new Handler(Looper.myLooper());

        // Each extra is read once here; the ones the click listeners below use are final so the
        // anonymous classes can capture them, and a missing string extra gives null.
        final String questId = getIntent().getStringExtra("quest_id");
        final String imageUrl = getIntent().getStringExtra("image");
        String store = getIntent().getStringExtra("store");
        final String promo = getIntent().getStringExtra("promo");
        findId = getIntent().getStringExtra("id");
        final String description = getIntent().getStringExtra("description");
        final String url = getIntent().getStringExtra("url");
        savesCount = getIntent().getStringExtra("saves");
        saved  = getIntent().getBooleanExtra("saved", false);
        final String page = getIntent().getStringExtra("page");

        setTitle("");

        AppUtils.setToolbarFont(toolbar);

        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        TextView buyText = (TextView) findViewById(R.id.buyText);

        // This view shows the save count and also acts as the save button.
        saveCountText = (TextView) findViewById(R.id.followsText);

        saveCountText.setText(savesCount);

        // The green icon marks a saved find; the grey one is set after unsaving.
        if(saved) {
            saveCountText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detailsaveicongreen), null, null, null);
        }

        TextView storeText = (TextView) findViewById(R.id.storeText);

        storeText.setText(store);

        TextView productText = (TextView) findViewById(R.id.productText);
        final TextView promoText = (TextView) findViewById(R.id.promoText);

        productText.setMaxLines(2);
        productText.setEllipsize(TextUtils.TruncateAt.END);
        productText.setText(description);


        // Promo text can arrive as null, the literal string "null" or blank; each of these hides
        // the promo view.
        if (promo == null || promo.equals("null") || promo.trim().equals("")) {

            promoText.setVisibility(View.GONE);
        } else {

            promoText.setVisibility(View.VISIBLE);
            // Pipes become spaces and each pair of spaces is then collapsed once, so "Code:|
            // SAVE10" shows as "Code: SAVE10".
            promoText.setText(promo.replaceAll("\\|", " ").replaceAll("  ", " "));

            promoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied code is what follows the first colon of the raw extra, trimmed,
                    // e.g. "Code: SAVE10" gives "SAVE10"; without a colon indexOf is -1 and the
                    // whole trimmed promo is copied.
                    android.content.ClipData clip = ClipData.newPlainText("Promo code", promo.substring(promo.indexOf(":") + 1).trim());

                    Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show();

                    clipboard.setPrimaryClip(clip);

                    // The clip is already set, so an analytics error is only printed and does not
                    // undo the copy.
                    try {

                        JSONObject properties = new JSONObject();

                        properties.put("code", promo.substring(promo.indexOf(":") + 1).trim());
                        properties.put("find_id", findId);
                        properties.put("page","single_find_detail");
                        VelsaVioApplication.analytics.track("PromoCodeCopied", properties);

                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        viewQuestText = (TextView) findViewById(R.id.viewQuest);

        // A saved find is unsaved in place; an unsaved one opens SaveFormActivity, and on return
        // onResume re-queries the saved state.
        final View.OnClickListener saveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View clickedView) {

                if(saved) {

                    // Only a true result changes the view, posted to handler; false shows a
                    // snackbar on the tapped view instead.
                    new AppUtils.UnheartFindTask(findId, context, new AppUtils.UnheartFindTask.UnheartCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if(result) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveCountText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detailsaveicongrey), null, null, null);
                                        saved = false;

                                        // The new count is read back from the view rather than
                                        // from savesCount, e.g. "12" becomes "11".
                                        savesCount = (Integer.parseInt(saveCountText.getText().toString())-1)+"";

                                        saveCountText.setText(savesCount);
                                    }
                                });

                            }else {
                                AppUtils.showSnackbar(clickedView, "Network error!", false);
                            }
                        }
                    });
                }else {

                    // The find id and image go with the form, and the slide-up animation replaces
                    // the default activity transition.
                    startActivity(new Intent(context, SaveFormActivity.class).putExtra("page","single_find_detail").putExtra("find_id", findId).putExtra("find_img", imageUrl));

                    ((Activity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

                }

            }
        };

        saveCountText.setOnClickListener(saveClickListener);

        viewQuestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a quest id this button just closes the screen.
                if(questId != null) {

                    startActivity(new Intent(SingleFindDetailActivity.this, SingleQuestDetailActivity.class).putExtra("quest_id", questId));

                }else {
                    finish();
                }

            }
        });

         buyText.setText("Buy");
            // The buy event carries the description, url and find id; an analytics error is
            // printed and still lets the web view open with the same url and description as title.
            buyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        JSONObject properties = new JSONObject();

                        properties.put("name", description);
                        properties.put("url", url);
                        properties.put("find_id", findId);

                        VelsaVioApplication.analytics.track("BuyClicked", properties);

                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    startActivity(new Intent(SingleFindDetailActivity.this, WebViewActivity.class).putExtra("url", url).putExtra("title", description));

                }
            });

        // load the image; tapping it opens the full screen view
        Picasso.with(this).load(imageUrl).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View statusBar = null;
                // status bar should be removed from animation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusBar = findViewById(android.R.id.statusBarBackground);
                }
                if (toolbar != null & imageView != null) {
                    // Before Lollipop the status bar pair is null; from Lollipop on the status bar
                    // background is passed under its system transition name, while the toolbar and
                    // image are shared under "toolbar" and "full_image".
                    Pair statusBarPair = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
                    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(SingleFindDetailActivity.this, statusBarPair,
                            Pair.create(toolbar, "toolbar"),
                            Pair.create(imageView, "full_image"));


                    startActivity(new Intent(SingleFindDetailActivity.this, FullScreenImageActivity.class).putExtra("image", imageUrl), options.toBundle());

                } else {

                    // With no toolbar or image view there is nothing to share, so the image opens
                    // without scene transition options.
                    startActivity(new Intent(SingleFindDetailActivity.this, FullScreenImageActivity.class).putExtra("image", imageUrl));

                }
            }
        });

        // The page-open event records the url, find id, store and the "page" extra; a JSON error
        // is printed and ignored.
        try {
            JSONObject properties = new JSONObject();

            properties.put("url", url);
            properties.put("id", findId);
            properties.put("store", store);
            properties.put("page", page);

            VelsaVioApplication.analytics.track("FindPageOpen", properties);

        }catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up in the toolbar closes the activity; the item is still passed to super.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running on every resume lets the saved state catch up with anything done while another
        // screen was on top.
        fetchSavedStatus();
    }

    /**
     * Asks the server whether the current user saved this find and, when it did, turns the icon
     * green, shows the server's total count and sets saved. The request is a multipart POST of
     * user id, auth key, the counter used to build the key and the find id as sub_id.
     */
    private void fetchSavedStatus() {

        String baseUrl = getString(R.string.API_BASE_URL);
        String saveRoute = getString(R.string.API_ROUTE_IS_SUBMISSION_SAVED);

        // The counter is 0 to 9 and is sent alongside the key it was used to build.
        int randCounter = (new Random()).nextInt(10);

        // Defaults to "0" when no user is stored, which makes the product below 0 whatever the
        // counter.
        String userId = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0");

        // auth key is a hash of (user id * counter) with the salt appended
        String raw = (Integer.parseInt(userId) * randCounter)+AppUtils.AUTH_SALT;

        try {

            OkHttpClient client = new OkHttpClient();
            String token = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "");

            MultipartBody.Builder paramsBuilder = new MultipartBody.Builder();

            paramsBuilder.setType(MultipartBody.FORM);
            paramsBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
            // The key is md5Hex of raw, e.g. for user 42 and counter 3 of "126" followed by
            // AUTH_SALT.
            paramsBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(raw));
            paramsBuilder.addFormDataPart("counter", String.valueOf(randCounter));
            paramsBuilder.addFormDataPart("sub_id", findId);

            MultipartBody params = paramsBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(baseUrl + saveRoute);
            requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
            // post(params) sets the multipart form as the body, taking the place of the empty body
            // from the line above.
            requestBuilder.post(params);

            Request request = requestBuilder.build();
            Call call = client.newCall(request);

            // onFailure does nothing, so a failed check leaves the icon and count as they were.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {

                    try {
                        // The body is read and parsed on OkHttp's callback thread; only the view
                        // changes are posted to handler.
                        JSONObject responseJson = new JSONObject(response.body().string());

                        // Only status "1" with res 1 changes anything; every other reply leaves
                        // the view as is and never sets saved to false.
                        if(responseJson.getString("status").equals("1")) {

                            if(responseJson.getInt("res") == 1) {
                                final String totalCount = responseJson.getString("total_count");

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        saveCountText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detailsaveicongreen), null, null, null);
                                        saveCountText.setText(totalCount);
                                        saved = true;

                                    }
                                });
                            }
                        }

                    } catch (JSONException e) {
                        // A malformed reply, or one missing status, res or total_count, is printed
                        // and ignored.
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e) {
            // Errors thrown while building or enqueuing the request are logged with a getFindSaved
            // prefix and the screen stays as it was.
            ErrorLogger.log("getFindSaved: "+e.getMessage());
        }
    }
}
