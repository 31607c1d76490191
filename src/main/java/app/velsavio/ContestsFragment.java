/*
 * Fetches up to 30 contest groups from the API in one signed multipart POST and shows each group
 * as a titled row holding a horizontal list of contest cards. onCreateView binds the views, the
 * context and a main-thread Handler, then starts loadContests. The request runs on an OkHttp
 * worker thread, and every change to the views is posted back through that Handler. Each group in
 * the result becomes one addContestRow call, which builds a ContestsAdapter from the group's
 * CONTESTS array. Tapping a card logs an analytics event and opens the contest link in
 * WebViewActivity.
 */
package app.velsavio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class ContestsFragment extends Fragment {

    /**
     * These four fields are set in onCreateView before loadContests runs, and the network
     * callbacks read them, so that order must be kept.
     */
    private Context context;
    private LinearLayout contentLayout;
    private Handler mainHandler;
    private View progressBar;

    private void loadContests() {
        String apiUrl = context.getString(R.string.API_BASE_URL);
        String path = getString(R.string.API_ROUTE_GET_ALL_CONTESTS);
        // counter runs from 0 to 9 inclusive and is also sent as its own field; a user id of "7"
        // with counter 3 gives "21" before the salt is appended, and counter 0 gives "0" for any
        // id.
        int counter = (new Random()).nextInt(10);
        // ID falls back to "0" when none is stored, which makes the product below 0.
        String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
        // auth_key is a hash of the user id times the counter plus a shared salt
        String authKey = String.valueOf(Integer.parseInt(userId)*counter)+ AppUtils.AUTH_SALT;
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
        // The number of groups asked for is fixed at 30.
        formBuilder.addFormDataPart("limit", "30");
        formBuilder.addFormDataPart("counter", String.valueOf(counter));

        MultipartBody formBody = formBuilder.build();
        // post replaces the empty body given to method, so the multipart form is what is actually
        // sent.
        Request request = (new Request.Builder()).url(apiUrl+path)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();
        try {
            Call call = client.newCall(request);
            // enqueue returns at once, and both callbacks run on an OkHttp worker thread, which is
            // why every view change below goes through mainHandler.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Hides the spinner and shows the error snackbar on the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.showSnackbar(contentLayout, "Network Error!", false);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    // Reads the whole body into a string on the worker thread, so JSON parsing
                    // also stays off the main thread.
                    String responseData = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        // Only status "1" produces rows; any other status leaves the progress bar
                        // showing and the layout empty.
                        if(jsonObject.getString("status").equals("1")) {
                            final JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                final JSONObject object = jsonArray.getJSONObject(i);
                                // Each group is posted as its own task, and the Handler runs them
                                // in order, so rows appear in the same order as the result array.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        addContestRow(object);
                                    }
                                });

                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON only prints the trace: no message is shown and the
                        // progress bar stays visible.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contests, container, false);
        progressBar = root.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) root.findViewById(R.id.linearLayout);
        context = root.getContext();
        mainHandler = new Handler(Looper.getMainLooper());
        loadContests();
        return root;
    }

    private void addContestRow(JSONObject object) {
        // Hiding the spinner again on later rows has no further effect; it stays up only if no row
        // is ever added.
        progressBar.setVisibility(View.GONE);
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent and appended at once, so it stays in the layout
        // even if the JSON reads below fail.
        RelativeLayout v = (RelativeLayout) vi.inflate(R.layout.contests_row, null);
        contentLayout.addView(v);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // horizontal orientation
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        TextView title = (TextView) v.findViewById(R.id.title);
        try {
            title.setPadding(0, (int)AppUtils.dpToPx(5, context), 0, 0);
            title.setText(object.getString("LABEL"));
            // A missing LABEL or CONTESTS key jumps to the catch and leaves this row without title
            // text or an adapter.
            ContestsAdapter adapter = new ContestsAdapter(object.getJSONArray("CONTESTS"), context);
            recyclerView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This sits outside the try so the typeface is set even when the JSON reads fail.
        title.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * Holds three parallel arrays indexed by adapter position: image URL, title, and the link
     * built from the contest slug.
     */
    private class ContestsAdapter extends RecyclerView.Adapter<ContestsAdapter.ContestViewHolder> {
        String[] images;
        String[] titles;
        String[] urls;
        /**
         * The constructor does not set this field, because its parameter of the same name shadows
         * it. onCreateViewHolder assigns it, and a holder is always created before it is bound, so
         * onBindViewHolder finds it set.
         */
        Context context;

        public ContestsAdapter(JSONArray jsonArray, Context context) {
            images = new String[jsonArray.length()];
            titles = new String[jsonArray.length()];
            urls = new String[jsonArray.length()];
            for(int i = 0; i < jsonArray.length(); i++) {
                // A failure on one entry leaves that index null, or only partly filled if earlier
                // keys were read, and the loop goes on with the next entry.
                try {
                    images[i] = jsonArray.getJSONObject(i).getString("IMAGE");
                    titles[i] = jsonArray.getJSONObject(i).getString("TITLE");
                    // For a slug of "spring-fair", the link is the velsavio_link string followed
                    // by "contests/spring-fair".
                    urls[i] = context.getResources().getString(R.string.velsavio_link)
                            + "contests/"
                            + jsonArray.getJSONObject(i).getString("SLUG");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final ContestViewHolder holder, int position) {
            holder.title.setText(titles[position]);
            // Picasso fits and center-crops the image to the size of the card's ImageView.
            com.squareup.picasso.RequestCreator imageCreator = Picasso.with(context)
                    .load(images[position]);
            imageCreator.fit();
            imageCreator.centerCrop();
            imageCreator.into(holder.image);
            // The listener reads holder.getAdapterPosition at click time rather than the bound
            // position, so it follows the card if items shift.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A JSON failure here only skips the tracking; the activity below still
                        // starts.
                        JSONObject object = new JSONObject();
                        object.put("name", titles[holder.getAdapterPosition()]);
                        object.put("url", urls[holder.getAdapterPosition()]);
                        VelsaVioApplication.analytics.track("ContestOpen", object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Opens the contest link in WebViewActivity, with the contest title as the
                    // screen title.
                    ContestsFragment.this.startActivity(new Intent(context, WebViewActivity.class)
                                    .putExtra("title", titles[holder.getAdapterPosition()])
                                    .putExtra("url", urls[holder.getAdapterPosition()])
                    );
                }
            });
        }

        @Override
        public ContestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contests_items, parent, false);
            context = view.getContext();
            return new ContestViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // images is always set by the constructor, so the count equals the length of the
            // CONTESTS array.
            return images == null? 0 : images.length;
        }

        class ContestViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView title;
            View root;
            public ContestViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.imageView);
                title = (TextView) itemView.findViewById(R.id.categoryText);
                this.root = itemView;
            }
        }
    }

}
