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

import com.squareup.picasso.t;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Random;

import okhttp3.internal.http2.StreamResetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosFragment extends Fragment {

    private Context context;
    private LinearLayout contentLayout;
    private Handler mainHandler;
    private View progressBar;

    private void loadVideos() {
        String apiUrl = context.getString(R.string.API_BASE_URL);
        String path = a(R.string.API_ROUTE_GET_ALL_VIDEOS);
        int counter = (new Random()).nextInt(10);
        String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
        // auth_key is a hash of the user id times the counter plus a shared salt
        String hash = String.valueOf(Integer.parseInt(userId)*counter)+ "YOUR_AUTH_SALT";
        c.v client = new c.v();
        c.u.a_2 hb = new c.u.a_2();
        hb.a(c.u.f_3);
        hb.a(a(R.string.API_KEY_USER_ID), userId);
        hb.a("auth_key", AppUtils.md5Hex(hash));
        hb.a("limit", "30");
        hb.a("counter", String.valueOf(counter));

        c.u h = hb.a();
        c.y request = (new c.y.a_2()).b(apiUrl+path)
                .a("POST", c.z.a(null, new byte[0]))
                .a(h)
                .a();
        try {
            c.e call = client.a(request);
            call.a(new c.f() {
                @Override
                public void a(c.e call, IOException e) {

                }

                @Override
                public void a(c.e call, c.a0 response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
                    String responseData = response.j().n();
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        if(jsonObject.getString("status").equals("1")) {
                            final JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                final JSONObject object = jsonArray.getJSONObject(i);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        addVideoRow(object);
                                    }
                                });

                            }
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
    public void h(boolean isVisibleToUser) {
        if(isVisibleToUser) {
            VelsaVioApplication.analytics
                    .b("VideoPage");
        }
        super.h(isVisibleToUser);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_videos, container, false);
        progressBar = root.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) root.findViewById(R.id.linearLayout);
        context = root.getContext();
        mainHandler = new Handler(Looper.getMainLooper());
        loadVideos();
        return root;
    }

    private void addVideoRow(JSONObject object) {
        progressBar.setVisibility(View.GONE);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout) vi.inflate(R.layout.contests_row, null);
        contentLayout.addView(v);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // horizontal orientation
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, 0, false);
        recyclerView.setLayoutManager(layoutManager);

        TextView title = (TextView) v.findViewById(R.id.title);
        try {
            title.setPadding(0, (int)AppUtils.dpToPx(5, context), 0, 0);
            title.setText(object.getString("TITLE"));
            VideosAdapter adapter = new VideosAdapter(object.getJSONArray("VIDEOS"), context);
            recyclerView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        title.setTypeface(Typeface.SANS_SERIF);
    }

    private class VideosAdapter extends RecyclerView.g<VideosAdapter.VideoViewHolder> {
        String[] images;
        String[] titles;
        String[] productCounts;
        String[] youtubeIds;
        String[] videoIds;
        Context context;

        public VideosAdapter(JSONArray jsonArray, Context context) {
            images = new String[jsonArray.length()];
            titles = new String[jsonArray.length()];
            productCounts = new String[jsonArray.length()];
            youtubeIds = new String[jsonArray.length()];
            videoIds = new String[jsonArray.length()];
            for(int i = 0; i < jsonArray.length(); i++) {
                try {
                    images[i] = jsonArray.getJSONObject(i).getString("PLACEHOLDER_IMAGE");
                    titles[i] = jsonArray.getJSONObject(i).getString("TITLE");
                    productCounts[i] = jsonArray.getJSONObject(i).getString("PRODUCT_COUNT");
                    youtubeIds[i] = jsonArray.getJSONObject(i).getString("YOUTUBE_ID");
                    videoIds[i] = jsonArray.getJSONObject(i).getString("VIDEO_ID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            c();
        }

        @Override
        public void b(final VideoViewHolder holder, int position) {
            holder.title.setText(titles[position]);
            holder.countText.setText(productCounts[position] + " Products");
            com.squareup.picasso.x imageCreator = t.a(context)
                    .a(images[position]);
            imageCreator.a(R.drawable.image_gradient);
            imageCreator.c();
            imageCreator.a();
            imageCreator.a(holder.image);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideosFragment.this.a(new Intent(context, VideoDetailActivity.class)
                                    .putExtra("title", titles[holder.f()])
                                    .putExtra("video_id", youtubeIds[holder.f()])
                                    .putExtra("id", videoIds[holder.f()])
                    );
                }
            });
        }

        @Override
        public VideoViewHolder b(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.video_items, parent, false);
            context = view.getContext();
            return new VideoViewHolder(view);
        }

        @Override
        public int a() {
            return images == null? 0 : images.length;
        }

        class VideoViewHolder extends RecyclerView.d0 {
            ImageView image;
            TextView title, countText;
            View root;
            public VideoViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.imageView);
                title = (TextView) itemView.findViewById(R.id.categoryText);
                countText = (TextView) itemView.findViewById(R.id.countText);
                this.root = itemView;
            }
        }
    }

}
