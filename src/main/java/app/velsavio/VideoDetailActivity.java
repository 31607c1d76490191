/*
 * Plays one YouTube video and reveals a horizontal strip of related products as playback passes
 * each product's VIDEO_TIME. onCreate reads the ids from the intent, sets up the reversed
 * horizontal list and the player, and starts an asynchronous POST that fills videos. Once playback
 * starts, a 500 ms handler loop compares the current position with the next unrevealed product,
 * then grows visibleCount by one and inserts that item into the adapter, which shows exactly
 * visibleCount entries of videos. Each reveal either scrolls to the new item or, if the user has
 * scrolled away, shows a button that jumps back; onStop cancels the loop.
 */
package app.velsavio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.makeramen.roundedimageview.RoundedImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Set from the intent's video_id extra in onCreate; being static, one value is shared by every
     * instance of this screen, and it is what the player loads and the web fallback link uses.
     */
    public static String videoId;
    RecyclerView recyclerView;
    private Handler handler;
    private LinearLayoutManager layoutManager;
    private ImageView moveStartImage;
    private YouTubePlayerFragment playerFragment;
    com.google.android.youtube.player.YouTubePlayer youTubePlayer;
    /**
     * Hidden as soon as a product is revealed; nothing in this class shows it again.
     */
    private View waitingText;
    /**
     * Product list from the server, assigned on an OkHttp worker thread; it stays null until a
     * response with status "1" arrives, and adapter position n reads element n.
     */
    private JSONArray videos;
    /**
     * Count of products revealed so far; it is both the adapter's item count and the index of the
     * next product the polling loop checks.
     */
    private int visibleCount = 0;
    private VideoAdapter adapter;
    private String itemId, title;
    /**
     * True when the newest revealed product is off screen, so a new reveal shows the jump button
     * instead of auto-scrolling.
     */
    private boolean moreToScroll = false;

    /**
     * Posts a multipart form with the user id, item id, a limit of 30, the random counter and the
     * hashed auth key, and stores the result array in videos when the server's status is "1"; any
     * other status or a parse error leaves videos as it was.
     */
    private void loadVideoProducts() {
        String URL = getString(R.string.API_BASE_URL), route = getString(R.string.API_ROUTE_GET_VIDEO_PRODUCTS);
        // A value from 0 to 9, sent as a plain field and also folded into the hashed key. Example:
        // uid "42" and counter 3 hash the string "126" followed by the salt.
        int counter = (new Random().nextInt(10));
        // Falls back to "0" when no user id has been saved.
        String uid = getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
        // The server checks a hash of the user id times the counter plus a salt
        String auth_key = String.valueOf((Integer.parseInt(uid) * counter)) + AppUtils.AUTH_SALT;
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), uid);
        formBuilder.addFormDataPart("video_id", itemId);
        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(auth_key));
        formBuilder.addFormDataPart("limit", "30");
        formBuilder.addFormDataPart("counter", String.valueOf(counter));
        MultipartBody formBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(URL + route);
        // The empty POST body set here is replaced by post(formBody) on the next line, so the
        // multipart form is what gets sent.
        requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
        requestBuilder.post(formBody);
        Request request = requestBuilder.build();
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    // Runs on an OkHttp worker thread; the body is read once, as a string, before
                    // parsing.
                    String json = response.body().string();
                    try {
                        JSONObject object = new JSONObject(json);
                        if (object.getString("status").equals("1")) {
                            // Only this assignment publishes the data; the main-thread polling
                            // loop picks it up on its next tick.
                            videos = object.getJSONArray("result");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        AppUtils.setToolbarFont(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        String YOUTUBE_DEV_KEY = getString(R.string.YOUTUBE_DEV_KEY);
        videoId = getIntent().getStringExtra("video_id");
        itemId = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        setTitle(title);
        AppUtils.setToolbarFont(toolbar);
        waitingText = findViewById(R.id.waitingText);
        playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtubeFragment);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        moveStartImage = (ImageView) findViewById(R.id.moveStartImage);
        moveStartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter holds visibleCount items, so this jumps to the newest revealed
                // product and hides the button until another reveal happens while the user is
                // scrolled away.
                recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                moveStartImage.setVisibility(View.INVISIBLE);
            }
        });
        // Horizontal and reversed, with stack-from-end; the scroll calls and visible-position
        // checks below still work in adapter positions.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_offset));
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);
        // Initialization is asynchronous; one of the two callbacks below runs later.
        playerFragment.initialize(YOUTUBE_DEV_KEY, new com.google.android.youtube.player.YouTubePlayer.OnInitializedListener() {


            @Override
            public void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubeInitializationResult youTubeInitializationResult) {
                // Shown for any initialization failure: Yes opens the site's page for this video
                // in WebViewActivity and No just closes; both choices finish this activity.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(VideoDetailActivity.this);
                builder.setTitle("YouTube not installed");
                builder.setMessage("Looks like you don't have YouTube installed. Check this out on the web ?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(VideoDetailActivity.this, WebViewActivity.class).putExtra("url", getString(R.string.velsavio_link) + "videos?video_id=" + videoId));
                        finish();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            }

            @Override
            public void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubePlayer youTubePlayer, boolean wasRestored) {
                // On a restored player none of this setup runs, so the field, the video load and
                // the playback listener are set only on a fresh initialization.
                if (!wasRestored) {
                    VideoDetailActivity.this.youTubePlayer = youTubePlayer;
                    youTubePlayer.loadVideo(videoId);
                    youTubePlayer.setPlayerStyle(com.google.android.youtube.player.YouTubePlayer.PlayerStyle.MINIMAL);
                    VideoDetailActivity.this.youTubePlayer.setPlaybackEventListener(new com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener() {
                        @Override
                        public void onBuffering(boolean b) {

                        }

                        @Override
                        public void onPlaying() {
                            // Called on each start or resume of playback; startPlaybackPolling
                            // cancels any earlier loop first, so repeated calls keep a single loop
                            // running.
                            startPlaybackPolling();
                        }

                        @Override
                        public void onPaused() {

                        }

                        @Override
                        public void onStopped() {

                        }

                        @Override
                        public void onSeekTo(int i) {

                        }
                    });
                }

            }


        });
        // The page-view event is tracked even if building these properties fails.
        JSONObject properties = new JSONObject();
        try {
            properties.put("name", title);
            properties.put("id", itemId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VelsaVioApplication.analytics.track("VideoDetailPage", properties);
        // Started last, after the adapter exists; the products arrive asynchronously while the
        // player initializes.
        loadVideoProducts();
    }

    // Every 500 ms, reveals the next product once the video has played past its VIDEO_TIME
    private void startPlaybackPolling() {
        // Drops any pending tick from an earlier call so that only one loop runs.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Bound to the looper of the thread calling this method, so every tick runs on that thread
        // alongside the views it touches.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Compares the last visible position with the newest revealed one. Example:
                // visibleCount 3 and last visible position 1 gives 1 < 2, so the user has scrolled
                // away and moreToScroll becomes true.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() < (visibleCount - 1)) {
                    moreToScroll = true;
                } else {
                    moreToScroll = false;
                }
                if (!moreToScroll) {
                    moveStartImage.setVisibility(View.INVISIBLE);
                }
                try {
                    // Checks only the next unrevealed product, so at most one appears per 500 ms
                    // tick. Playback time is in whole seconds by integer division: with VIDEO_TIME
                    // "30", 30,999 ms gives 30 and waits, while 31,000 ms gives 31 and reveals.
                    // Before videos arrives or after the last product the lookup throws, and the
                    // catch below skips this tick.
                    if (Integer.parseInt(videos.getJSONObject(visibleCount).getString("VIDEO_TIME")) < (youTubePlayer.getCurrentTimeMillis() / 1000)) {
                        waitingText.setVisibility(View.INVISIBLE);
                        if (moreToScroll) {
                            moveStartImage.setVisibility(View.VISIBLE);
                        } else {
                            // Auto-scrolls only when the user was already at the newest item.
                            recyclerView.scrollToPosition(visibleCount);
                        }
                        visibleCount++;
                        // After the increment, a count of 2 means the second product was just
                        // revealed; the jump button is then placed 35% down the list, for example
                        // 140 px on a 400 px tall list.
                        if (adapter.getItemCount() == 2) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moveStartImage.getLayoutParams();
                            layoutParams.setMargins(0, (int) (recyclerView.getMeasuredHeight() * 0.35), 0, 0);
                            moveStartImage.setLayoutParams(layoutParams);
                        }
                        // The adapter's count already equals visibleCount, so the new item is
                        // announced at the last position, visibleCount - 1.
                        adapter.notifyItemInserted(visibleCount - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reschedules itself whether or not a product was revealed or an error occurred;
                // only removeCallbacksAndMessages stops it.
                handler.postDelayed(this, 500);
            }
        }, 500);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation closes the screen, and the call still falls through to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Stops the polling loop; it restarts only on the next onPlaying.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    /**
     * Shows the first visibleCount entries of videos, so revealing a product is just a matter of
     * growing the count and notifying an insert.
     */
    private class VideoAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return visibleCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.recycler_find_youtube, parent, false);
            return new VideoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                // Context comes from the bound view and is also captured by the click listener
                // below.
                Context context = ((VideoViewHolder) holder).titleText.getContext();
                ((VideoViewHolder) holder).titleText.setText(videos.getJSONObject(position).getString("TITLE"));
                ((VideoViewHolder) holder).storeText.setText(videos.getJSONObject(position).getString("STORE_NAME"));
                ((VideoViewHolder) holder).buyText.setTypeface(Typeface.SANS_SERIF);
                // Reads the position at click time through getAdapterPosition, so a recycled
                // holder opens the URL of the item it currently shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            startActivity(new Intent(context, WebViewActivity.class)
                                    .putExtra("url", videos.getJSONObject(holder.getAdapterPosition()).getString("URL")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Width follows the image's aspect ratio at the card's height and is then clamped.
                // Example: IMAGE_HEIGHT 300 and IMAGE_WIDTH 600 give a ratio of 0.5, so a height
                // value of 150 yields 300 before clamping; a card not yet laid out has height 0
                // and ends at the lower bound.
                float cardHeight = AppUtils.pxToDp(((VideoViewHolder) holder).cardView.getHeight(), context);
                float imageRatio = (Float.valueOf(videos.getJSONObject(position).getString("IMAGE_HEIGHT"))
                        / Float.valueOf(videos.getJSONObject(position).getString("IMAGE_WIDTH")));
                float thumbWidth = cardHeight / imageRatio;
                // The bounds are dpToPx(200) and dpToPx(350); the same width is then applied to
                // both the image frame and the card.
                if (thumbWidth < AppUtils.dpToPx(200, context)) {
                    thumbWidth = AppUtils.dpToPx(200, context);
                }
                if (thumbWidth > AppUtils.dpToPx(350, context)) {
                    thumbWidth = AppUtils.dpToPx(350, context);
                }
                ViewGroup.LayoutParams layoutParams = ((VideoViewHolder) holder).imageFrame.getLayoutParams();
                layoutParams.width = (int) thumbWidth;
                ((VideoViewHolder) holder).imageFrame.setLayoutParams(layoutParams);
                layoutParams = ((VideoViewHolder) holder).cardView.getLayoutParams();
                layoutParams.width = (int) thumbWidth;
                ((VideoViewHolder) holder).cardView.setLayoutParams(layoutParams);
                Picasso.with(context).load(videos.getJSONObject(position).getString("IMAGE")).into(((VideoViewHolder) holder).thumbnail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the views of one recycler_find_youtube item, looked up once per created holder.
         */
        private class VideoViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView thumbnail;
            TextView titleText, storeText, buyText;
            FrameLayout imageFrame;
            RelativeLayout cardView;

            public VideoViewHolder(View view) {
                super(view);
                thumbnail = (RoundedImageView) view.findViewById(R.id.imageView);
                titleText = (TextView) view.findViewById(R.id.textView);
                storeText = (TextView) view.findViewById(R.id.textViewStore);
                buyText = (TextView) view.findViewById(R.id.buyText);
                imageFrame = (FrameLayout) view.findViewById(R.id.imageFrame);
                cardView = (RelativeLayout) view.findViewById(R.id.card_view);
            }
        }
    }
}
