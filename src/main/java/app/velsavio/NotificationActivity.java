/*
 * Shows the user's notifications in two swipeable tabs, titled "You" and "FOLLOWING", filled from
 * a server. With a network connection, the pager and its two fragments are built once, a progress
 * dialog is shown, and two asynchronous multipart POST requests are sent, one for ntype U and one
 * for F. Each callback is posted to the main thread, where parseNotifications hands the array to
 * the fragment at page 0 or 1, and that fragment fills a RecyclerView through a
 * NotificationAdapter. Without a network, an offline view with a retry control is laid over the
 * layout instead. Tapping a row opens a screen chosen by its link type and marks the notification
 * read.
 */
package app.velsavio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;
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

public class NotificationActivity extends AppCompatActivity {

    /**
     * Holds the two notification pages. parseNotifications reaches the fragments through this
     * pager's adapter, so the adapter must be set before any response is parsed.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Bound to the main looper. OkHttp runs its callbacks on its own threads, and they post their
     * UI work through this handler.
     */
    private Handler handler;
    /**
     * One progress dialog is shared by both requests, and each callback dismisses it. Whichever
     * response comes first closes it, and the second dismiss finds nothing left to close.
     */
    private Dialog dialog;

    private RelativeLayout parentView;
    /**
     * Non-null only while the offline view is attached to parentView. onResume uses it to remove
     * that view before checking the network again.
     */
    private View internetIssueView = null;
    /**
     * Set once the pager is built and the first requests are sent. Later resumes then only refetch
     * and do not build the pager again.
     */
    private boolean notificationsLoaded = false;

    @Override
    public void onBackPressed() {
        // Sets a static flag on HomeFragment before leaving. The home action in
        // onOptionsItemSelected sets it the same way, so both exits leave it true.
        HomeFragment.resumedFromNotification = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Notifications");
        AppUtils.setToolbarFont(toolbar);
        parentView = (RelativeLayout) findViewById(R.id.parentView);

        viewPager = (ViewPager) findViewById(R.id.container);

        tabLayout = (TabLayout) findViewById(R.id.tabs);


        handler = new Handler(Looper.getMainLooper());
        dialog = new Dialog(this);


        // The transparent window background and centred gravity leave only the progress layout,
        // set in loadNotificationsOnce, visible in mid-screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        // Touches outside the dialog do not close it. In this class, only the request callbacks
        // dismiss it.
        dialog.setCanceledOnTouchOutside(false);

        // Loading starts here only when a network is present; otherwise onResume, which runs after
        // onCreate, shows the offline view. With a network, onResume then finds
        // notificationsLoaded true and fetches both tabs a second time.
        if (AppUtils.isNetworkAvailable(NotificationActivity.this)) {

            loadNotificationsOnce();

        }
        // Records a page-open analytics event, with null properties, each time the activity is
        // created.
        VelsaVioApplication.analytics.track("NotificationPageOpen", null);
    }

    /**
     * Routes one server response to its tab. Only a status of "1" is acted on. result.ntype "U"
     * goes to page 0 and "F" to page 1, and any other ntype is ignored. Unparsable text throws
     * JSONException to the caller, whose catch leaves the tab as it was.
     */
    private void parseNotifications(String body) throws JSONException {

        JSONObject json = new JSONObject(body);
        if(json.getString("status").equals("1")) {
            JSONArray notificationsData = json.getJSONObject("result").getJSONArray("notifications_data");
            if(json.getJSONObject("result").getString("ntype").equals("U")){
                // The cast relies on setupViewPager having added YouFragment first. getItem
                // returns the instance stored by instantiateItem, which is the one attached to the
                // pager.
                YouFragment frag = ((YouFragment)((NotificationPagerAdapter)viewPager.getAdapter()).getItem(0));

                frag.showNotifications(notificationsData);
            }else{
                if(json.getJSONObject("result").getString("ntype").equals("F")){
                    FollowingFragment frag = ((FollowingFragment)((NotificationPagerAdapter)viewPager.getAdapter()).getItem(1));
                    frag.showNotifications(notificationsData);
                }
            }
        }

    }

    /**
     * Sends one asynchronous request for a single ntype and returns as soon as it is enqueued, so
     * callers cannot rely on the data being shown yet. The result arrives on an OkHttp thread and
     * is handed to the main thread for parsing.
     */
    private void fetchNotifications(String ntype) {
        String baseUrl = getString(R.string.API_BASE_URL);
        String getNotificationRoute = getString(R.string.API_ROUTE_GET_NOTIF);
        Random random = new Random();
        // counter is a random value from 0 to 9. It is sent in the form next to the hash built
        // from it.
        int counter = random.nextInt(10);
        int uid = 0;
        String userid = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0");
        // The stored ID is read with a default of "0", so a missing ID is treated as user 0.
        uid = Integer.parseInt(userid);
        String authKey = "";
        // The key text is the decimal product of user id and counter, followed by AUTH_SALT, and
        // it is passed through AppUtils.md5Hex below. For ID "42" and counter 3, the text is "126"
        // followed by the salt. A counter of 0 always gives "0" followed by the salt.
        authKey = "" + (uid * (counter)) + AppUtils.AUTH_SALT;
        OkHttpClient okclient = new OkHttpClient();
        userid = getSharedPreferences("default", MODE_PRIVATE).getString("ID", "0");
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(getString(R.string.API_KEY_USER_ID), userid)
                .addFormDataPart("auth_key", AppUtils.md5Hex(authKey))
                .addFormDataPart("counter", String.valueOf(counter))
                .addFormDataPart("ntype", ntype)// U - You / F - Following
                .build();
        // The later post(formBody) replaces the empty body given to method("POST", ...), so the
        // multipart form is the body that is sent.
        Request request = new Request.Builder()
                .url(baseUrl + getNotificationRoute)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();
        try {
            okclient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // On failure, the dialog is closed and an empty string is parsed. That text is
                    // not JSON, so parseNotifications throws and the catch below absorbs it,
                    // leaving both tabs unchanged.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.dismiss();
                                parseNotifications("");
                            } catch (Exception ec) {
                                ec.printStackTrace();
                            }

                        }
                    });

                }


                @Override
                public void onResponse(Call call, final Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    // The body is read to a string on the callback thread. Only that string is
                    // passed into the main-thread runnable.
                    final String respBody = response.body().string();
                    handler.post(new Runnable() {
                        public void run() {
                            try {

                                dialog.dismiss();
                                parseNotifications(respBody);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }
            });


        } catch (Exception e) {
            // This catch covers exceptions raised while enqueueing. Errors during the call itself
            // go to onFailure instead.
            Log.e("hey", e.getMessage());
            ErrorLogger.log(e);
        }
    }


    /**
     * Turns a JSON array of notifications into parallel arrays indexed by list position, filled
     * once in the constructor and read when rows are bound. Every array has the input's length,
     * and getItemCount reports that length.
     */
    static class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
        String[] texts;
        String[] types;
        String[] targetIds;
        String[] statuses;
        int[] icons;
        String[] images;
        String[] times;
        Boolean[] yayNay;
        String[] identifiers;
        private boolean highlightNew = false;
        private Context context;
        String[] notificationIds;
        /**
         * For each element it reads text, status, time_in_words, identifier, id, linkdetails.type
         * with its target id, and activity_image "1". A JSONException stops filling only that
         * element: its later fields stay null (icons 0), and the loop moves on.
         */
        public NotificationAdapter(JSONArray notificationsData, Context ctx) {
            texts = new String[notificationsData.length()];
            types = new String[notificationsData.length()];
            targetIds = new String[notificationsData.length()];
            statuses = new String[notificationsData.length()];
            icons = new int[notificationsData.length()];
            images = new String[notificationsData.length()];
            times = new String[notificationsData.length()];
            yayNay = new Boolean[notificationsData.length()];
            identifiers = new String[notificationsData.length()];
            notificationIds = new String[notificationsData.length()];
            context = ctx;
            for (int i = 0; i < texts.length; i++) {
                try {
                    texts[i] = notificationsData.getJSONObject(i).getString("text");
                    statuses[i] = notificationsData.getJSONObject(i).getString("status");
                    times[i] = notificationsData.getJSONObject(i).getString("time_in_words");
                    identifiers[i] = notificationsData.getJSONObject(i).getString("identifier");
                    notificationIds[i] = notificationsData.getJSONObject(i).getString("id");

                    try {
                        // is_yaynay equal to 1 gives true, and any other number gives false. A
                        // missing linkdetails or key is caught and also gives false, so this entry
                        // is always set.
                        yayNay[i] = notificationsData.getJSONObject(i).getJSONObject("linkdetails").getInt("is_yaynay")==1?true:false;
                    } catch (Exception e) {
                        yayNay[i] = false;
                    }
                    types[i] = notificationsData.getJSONObject(i).getJSONObject("linkdetails").getString("type");
                    // QUEST, QUEST_COMMENT and SUBMISSION take quest_id, and the two profile types
                    // take user_id. SETTINGS has no target. Any other type leaves targetIds null
                    // and icons 0 at this position.
                    switch (types[i]) {
                        case "QUEST":
                            targetIds[i] = notificationsData.getJSONObject(i).getJSONObject("linkdetails").getString("quest_id");
                            icons[i] = R.drawable.notifhangericon;
                            break;
                        case "MY_PROFILE_FOLLOWER":
                            targetIds[i] = notificationsData.getJSONObject(i).getJSONObject("linkdetails").getString("user_id");
                            icons[i] = R.drawable.notiffollowericon;
                            break;
                        case "SETTINGS":
                            targetIds[i] = "";
                            icons[i] = R.drawable.notifwelcomeicon;
                            break;
                        case "PROFILE":
                            targetIds[i] = notificationsData.getJSONObject(i).getJSONObject("linkdetails").getString("user_id");
                            icons[i] = R.drawable.notiffollowericon;
                            break;
                        case "QUEST_COMMENT":
                            targetIds[i] = notificationsData.getJSONObject(i).getJSONObject("linkdetails").getString("quest_id");
                            icons[i] = R.drawable.notifcommenticon;
                            break;
                        case "SUBMISSION":
                            targetIds[i] = notificationsData.getJSONObject(i).getJSONObject("linkdetails").getString("quest_id");
                            icons[i] = R.drawable.notifquestliveicon;
                            break;
                    }

                    // The row image URL comes from key "1" of activity_image. A missing key throws
                    // and leaves images null for this row.
                    images[i] = notificationsData.getJSONObject(i).getJSONObject("activity_image").getString("1");
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorLogger.log(e);
                }


            }
            Handler handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.single_notification, parent, false);
            return new NotificationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
            if (texts == null) {
                return;
            }
            holder.textView.setText(texts[position]);
            // Puts the text and time on two lines and greys everything from the end of the text
            // onward. For text "Hi" and time "5m", the string is "Hi\n5m" and the span runs from 2
            // to 5, covering the newline and the time.
            SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                    texts[position] + "\n" + times[position]);
            spanTxt.setSpan(new ForegroundColorSpan(Color.rgb(160, 160, 160)), texts[position].length(), texts[position].length() + times[position].length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.textView.setText(spanTxt);
            // With highlightNew false, status NEW gets SANS_SERIF and every other status gets
            // MONOSPACE. Both branches set a typeface, so a recycled holder never keeps the face
            // of its previous row.
            if (statuses[position].equals("NEW") && !highlightNew) {

                holder.textView.setTypeface(Typeface.SANS_SERIF);

            } else {
                holder.textView.setTypeface(Typeface.MONOSPACE);
            }

            // The listener reads holder.getAdapterPosition() at click time rather than the
            // captured position, so it follows the row if items shift after binding.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (types[holder.getAdapterPosition()]) {
                        case "QUEST":
                            context.startActivity(
                                    new Intent(
                                            context,
                                            SingleQuestDetailActivity.class
                                    )
                                            .putExtra(
                                                    "quest_id",
                                                    targetIds[holder.getAdapterPosition()]
                                            ).putExtra("yayNay",yayNay[holder.getAdapterPosition()])
                            );
                            break;
                        case "MY_PROFILE_FOLLOWER":
                            context.startActivity(
                                    new Intent(
                                            context,
                                            FollowerFollowingActivity.class
                                    )
                                            .putExtra(
                                                    "user_id",
                                                    targetIds[holder.getAdapterPosition()]
                                            ).putExtra("profileID", targetIds[holder.getAdapterPosition()])
                                            .putExtra("what", "followers")
                            );
                            break;
                        case "PROFILE":
                            context.startActivity(
                                    new Intent(
                                            context,
                                            UserProfilePageActivity.class
                                    )
                                            .putExtra(
                                                    "profile_id",
                                                    targetIds[holder.getAdapterPosition()]
                                            )
                            );
                            break;
                        case "SETTINGS":
                            context.startActivity(
                                    new Intent(
                                            context,
                                            SettingsActivity.class
                                    )
                            );
                            break;
                        case "QUEST_COMMENT":
                            context.startActivity(
                                    new Intent(
                                            context,
                                            SingleQuestDetailActivity.class
                                    )
                                            .putExtra(
                                                    "quest_id",
                                                    targetIds[holder.getAdapterPosition()]
                                            ).putExtra("yayNay",yayNay[holder.getAdapterPosition()])
                            );
                            break;
                        case "SUBMISSION":
                            context.startActivity(
                                    new Intent(
                                            context,
                                            SingleQuestDetailActivity.class
                                    )
                                            .putExtra(
                                                    "quest_id",
                                                    targetIds[holder.getAdapterPosition()]
                                            ).putExtra("yayNay",yayNay[holder.getAdapterPosition()])
                            );
                            break;
                    }
                    // Runs after the switch for every type, including types with no case, marking
                    // the notification read by its identifier and id.
                    AppUtils.markNotificationRead(context, identifiers[holder.getAdapterPosition()], notificationIds[holder.getAdapterPosition()]);

                }
            });

            try
            {
                // Any exception thrown while starting the Picasso load is swallowed, and the image
                // view is left as it was.
                Picasso.with(holder.textView.getContext())
                        .load(images[position])
                        .into(holder.imageView);
            }
            catch(Exception ex){}
        }

        @Override
        public int getItemCount() {
            return texts.length;
        }

        /**
         * Looks up the text and image views once per inflated row, so binding reuses them.
         */
        class NotificationViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView textView;
            ImageView imageView;

            NotificationViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                textView = (TextView) itemView.findViewById(R.id.textTextView);
                imageView = (ImageView) itemView.findViewById(R.id.notifMainImage);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Calls markNotificationRead on the application context with an empty identifier and id
        // "-1" whenever the activity is destroyed, which includes recreation on configuration
        // changes.
        AppUtils.markNotificationRead(getApplicationContext(), "", "-1");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar up arrow sets the same HomeFragment flag as onBackPressed, then finishes
            // this activity.
            case android.R.id.home:
                HomeFragment.resumedFromNotification = true;
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes any earlier offline view first, so repeated resumes or retries never stack two
        // copies.
        if (internetIssueView != null) {
            parentView.removeView(internetIssueView);
            internetIssueView = null;
        }
        // Each resume checks the network again. If it is missing, the offline view covers the
        // layout and no request is sent.
        if (!(AppUtils.isNetworkAvailable(NotificationActivity.this))) {
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            internetIssueView = inflater.inflate(R.layout.internet_issue_activity_layout, parentView, false);
            parentView.addView(internetIssueView);
            final TextView retryText = (TextView) internetIssueView.findViewById(R.id.retryText);
            retryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(NotificationActivity.this)) {
                        // When the network is back, re-running onResume removes the offline view
                        // and then loads or refetches. While it is still missing, the retry text
                        // wobbles and nothing else happens.
                        onResume();
                    } else {
                        retryText.startAnimation(AnimationUtils.loadAnimation(NotificationActivity.this, R.anim.wobble));
                    }
                }
            });
        }else{
            // Once set up, both tabs are refetched on every connected resume without showing the
            // progress dialog. The else branch covers the first connected resume after the
            // activity was opened offline.
            if(notificationsLoaded){
                fetchNotifications("U");
                fetchNotifications("F");
            }else{
                loadNotificationsOnce();
            }
        }
    }

    /**
     * Builds the pager and tabs, shows the progress dialog and sends both requests, but only on
     * its first effective call; the flag turns later calls into no-ops. The pager is set before
     * the requests because their responses find the fragments through its adapter.
     */
    private void loadNotificationsOnce(){
        if(!notificationsLoaded) {
            setupViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);
            dialog.show();
            dialog.setContentView(R.layout.progress_dialog);
            fetchNotifications("U");
            fetchNotifications("F");
            notificationsLoaded = true;
        }
    }

    /**
     * The order of addFragment fixes the page indices: YouFragment at 0 receives ntype U and
     * FollowingFragment at 1 receives F, matching the casts in parseNotifications.
     */
    private void setupViewPager(ViewPager viewPager) {
        NotificationPagerAdapter adapter = new NotificationPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new YouFragment(), "You");
        adapter.addFragment(new FollowingFragment(), "FOLLOWING");
        viewPager.setAdapter(adapter);
    }

    /**
     * The Following tab. Unlike YouFragment, it keeps its empty-state text view and shows it when
     * the list is empty.
     */
    public static class FollowingFragment extends Fragment {
        private RecyclerView recyclerView;
        TextView emptyView;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_notifications, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            emptyView =  (TextView) view.findViewById(R.id.textView);
            return view;
        }

        public void showNotifications(JSONArray notificationsData){
            // Returns early when the fragment is not attached, so a response that arrives then is
            // dropped.
            if (getContext() == null) {
                return;
            }
            NotificationAdapter adapter = new NotificationAdapter(notificationsData, getContext());
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            // An empty array shows emptyView. Otherwise it is set INVISIBLE, which still keeps its
            // layout space.
            if(notificationsData.length()<1){
                emptyView.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The You tab. Its empty-state text is hidden in onCreateView and never shown again.
     */
    public static class YouFragment extends Fragment {
        private RecyclerView recyclerView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_notifications, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            TextView emptyView =  (TextView) view.findViewById(R.id.textView);
            emptyView.setVisibility(View.INVISIBLE);
            return view;
        }

        public void showNotifications(JSONArray notificationsData){
            // Any exception while building or attaching the adapter is printed and logged, and the
            // tab keeps whatever it showed before.
            try {
                NotificationAdapter adapter = new NotificationAdapter(notificationsData, getContext());
                recyclerView.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
            }catch(Exception ec){
                ec.printStackTrace();
                ErrorLogger.log(ec);
            }
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists, appended in order by addFragment. A page's
     * position is its index in both lists.
     */
    class NotificationPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public NotificationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is the number of fragments added, which is two after setupViewPager.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // after the activity is recreated the pager shows the fragments restored by the fragment manager: those get the data
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Storing the instance returned by the fragment manager means later getItem calls
            // reach that same attached fragment, not the one created in setupViewPager.
            fragments.set(position, fragment);
            return fragment;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles line up with the fragments by index, so a position past the added pages
            // throws IndexOutOfBoundsException.
            return titles.get(position);
        }
    }
}
