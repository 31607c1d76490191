/*
 * Shows live search suggestions in three lists (quest texts, collections and users) and refreshes
 * them whenever the hosting SearchActivity reports new text. Each text goes through
 * SearchSuggestionFilter. Its performFiltering runs on the filter's worker thread, enqueues a form
 * POST to the suggester route and returns at once. The reply is parsed and then applied on the
 * main thread through the shared handler, which fills the filter's nine reusable lists and hands
 * those same list objects to the three adapters. Tapping a row opens SearchedActivity or
 * UserProfilePageActivity with that row's tag or id.
 */
package app.velsavio;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SearchSuggestionsFragment extends Fragment implements SearchTextListener {

    Context context;
    /**
     * Bound to the looper of the thread that creates the fragment's view state, the main thread
     * for lifecycle callbacks, so runnables posted from the network callback touch the adapters
     * only on that thread.
     */
    Handler handler;
    TextSuggestionAdapter suggestionsAdapter;
    ImageSuggestionAdapter collectionsAdapter;
    ImageSuggestionAdapter usersAdapter;

    /**
     * Registers this fragment as the activity's text listener so that later typing reaches
     * onSearchTextChanged. The cast assumes the host is always a SearchActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        ((SearchActivity)getActivity()).setSearchTextListener(this);
        handler = new Handler(Looper.myLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_suggestions, container, false);

        // Covers the case where onAttach(Context) has not run: it does the same listener
        // registration and handler setup, taking the context from the inflated view.
        if(context == null) {
            context = view.getContext();
            ((SearchActivity)getActivity()).setSearchTextListener(this);
            handler = new Handler(Looper.myLooper());
        }

        RecyclerView mRecyclerView = (RecyclerView)view.findViewById( R.id.listView );
        RecyclerView mRecyclerViewCollections = (RecyclerView)view.findViewById(R.id.collectionsList);
        RecyclerView mRecyclerViewUsers= (RecyclerView)view.findViewById(R.id.usersList);


        // The first search uses the "txt" argument. Its reply is applied in a runnable posted to
        // the main-thread handler, which cannot run until this method has returned, so the
        // adapters assigned below exist by the time it runs.
        filter = new SearchSuggestionFilter();
        filter.filter( getArguments().getString( "txt" ) );

        suggestionsAdapter = new TextSuggestionAdapter( context );
        collectionsAdapter = new ImageSuggestionAdapter( context );
        usersAdapter = new ImageSuggestionAdapter( context );

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(suggestionsAdapter);
        mRecyclerViewCollections.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerViewCollections.setAdapter(collectionsAdapter);
        mRecyclerViewUsers.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerViewUsers.setAdapter(usersAdapter);

        // log the screen view
        VelsaVioApplication.analytics.track( "SearchSuggestionsPage", null );

        return view;
    }

    /**
     * Stays null until onCreateView runs, so text that arrives earlier is dropped by
     * onSearchTextChanged instead of starting a request.
     */
    private SearchSuggestionFilter filter = null;

    @Override
    public void onSearchTextChanged(String input) {
        if( filter != null )
            filter.filter( input );
    }

    /**
     * Shows titles, subtitles, images and ids as four parallel lists indexed by adapter position.
     * searchType 2 marks collections and searchType 3 marks users. The type selects both the
     * subtitle format and the screen a tap opens.
     */
    private class ImageSuggestionAdapter extends RecyclerView.Adapter<ImageSuggestionAdapter.ImageSuggestionViewHolder>{

        Context context;
        ArrayList<String> titles, imageUrls, subtitles, ids;
        /**
         * With the default type 0, subtitles are shown as given and a tap does nothing.
         */
        int searchType = 0;

        public ImageSuggestionAdapter( Context context ) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder( final ImageSuggestionViewHolder holder, int position ) {

            // A title made only of spaces counts as blank (for example "  " becomes ""). Its name
            // row is collapsed to height 0 and the details get a 7dp top padding instead. The else
            // branch restores both settings because holders are recycled between rows.
            if (titles.get(position).replaceAll(" ", "").isEmpty()) {

                ViewGroup.LayoutParams params = holder.nameText.getLayoutParams();
                params.height = 0;
                holder.nameText.setLayoutParams(params);

                holder.detailsText.setPadding(0, (int) AppUtils.dpToPx(7,holder.detailsText.getContext()),0,0);

            }
            else {

                ViewGroup.LayoutParams params = holder.nameText.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.nameText.setLayoutParams(params);

                holder.detailsText.setPadding(0, 0,0,0);
            }

            holder.nameText.setText(titles.get(position));



            // For collections the subtitle is the count string from the reply, so "12" is shown as
            // "12 quests".
            if(searchType == 2) {
                holder.detailsText.setText(subtitles.get(position)+" quests");
            }
            else {
                holder.detailsText.setText(subtitles.get(position));
            }

            // A path without "http" is treated as relative to the velsavio_link string, so
            // "img/a.png" loads from that link plus "img/a.png". Any URL containing "http" is
            // loaded unchanged.
            if (!imageUrls.get(position).contains("http")) {
                Picasso
                        .with(holder.detailsText.getContext())
                        .load(getString(R.string.velsavio_link) + imageUrls.get(position))
                        .into(holder.image);
            }
            else {
                Picasso
                        .with(holder.detailsText.getContext())
                        .load(imageUrls.get(position))
                        .into(holder.image);

            }

            /** on clicking the Collection/User **/
            holder.container.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    // The id is looked up by getAdapterPosition at tap time, not by the bound
                    // position, because rows can move after binding. Any exception here, such as a
                    // stale index, is logged and the tap does nothing.
                    try {
                        if (searchType == 2) {
                            startActivity(new Intent(context, SearchedActivity.class).putExtra("tag", ids.get(holder.getAdapterPosition())));
                        } else if (searchType == 3) {
                            startActivity(new Intent(context, UserProfilePageActivity.class).putExtra("profile_id", ids.get(holder.getAdapterPosition())));
                        }
                    }
                    catch ( Exception ex ) {
                        ErrorLogger.log( "clicked " + ex.getMessage() );
                    }
                }
            } );


        }

        @Override
        public ImageSuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.search_suggestion_listview_item_image, parent, false);

            return new ImageSuggestionViewHolder(itemView);

        }

        @Override
        public int getItemCount() {

            // Lists are null until the first setSuggestions call, so the list shows no rows before
            // then.
            if(titles==null)
                return 0;

            return titles.size();

        }

        /**
         * Stores the caller's lists themselves. Later clear and add calls on them by the filter
         * therefore change what this adapter shows, and they show up on the next
         * notifyDataSetChanged.
         */
        public void setSuggestions(ArrayList<String> titles, ArrayList<String> subtitles, ArrayList<String> imageUrls, ArrayList<String> ids, int type) {

            this.titles = titles;
            this.subtitles = subtitles;
            this.imageUrls = imageUrls;
            this.ids = ids;
            this.notifyDataSetChanged();
            this.searchType = type;

        }

        /**
         * Caches the four views of one row so that binding avoids a findViewById call each time.
         */
        public class ImageSuggestionViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout container;
            ImageView image;
            TextView nameText,detailsText;

            public ImageSuggestionViewHolder(View itemView) {

                super(itemView);

                container = (RelativeLayout) itemView.findViewById(R.id.outside);
                image = (ImageView) itemView.findViewById(R.id.imageView);
                nameText = (TextView) itemView.findViewById(R.id.nameText);
                detailsText = (TextView) itemView.findViewById(R.id.detailsText);

            }

        }

    }
    
    /**
     * Shows plain quest suggestion strings. A tap searches for the tapped text itself by passing
     * it as the "tag" extra.
     */
    private class TextSuggestionAdapter extends RecyclerView.Adapter<TextSuggestionAdapter.TextSuggestionViewHolder> {

        Context context;
        ArrayList<String> items;

        public TextSuggestionAdapter( Context context ) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(TextSuggestionViewHolder holder, int position) {

            holder.textView.setText(items.get(position));

            /** on clicking the suggestion **/
            holder.textView.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The tag comes from the clicked TextView's current text, so it always matches
                    // what the row displays.
                    startActivity(new Intent(context, SearchedActivity.class).putExtra("tag", ((TextView)v).getText().toString()));

                }
            } );
            // The "No results found!" placeholder that the filter inserts is made non-clickable.
            // Clickability is reset for every other row because holders are recycled.
            if(items.get(position).equals("No results found!"))
                holder.textView.setClickable(false);
            else
                holder.textView.setClickable(true);

        }

        @Override
        public TextSuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.search_suggestion_listview_item, parent, false);

            return new TextSuggestionViewHolder(itemView);

        }

        @Override
        public int getItemCount() {

            if(items==null)
                return 0;

            return items.size();

        }

        /**
         * Keeps a reference to the filter's list, like the image adapter does, and asks for a full
         * rebind.
         */
        public void setSuggestions(ArrayList<String> items) {

            this.items = items;
            this.notifyDataSetChanged();

        }

        class TextSuggestionViewHolder extends RecyclerView.ViewHolder {

            TextView textView;

            public TextSuggestionViewHolder(View itemView) {

                super(itemView);
                // The row layout's root view is the TextView itself, so no child lookup is needed.
                textView = (TextView) itemView;

            }

        }

    }

    /**
     * Turns each text change into a network request and applies only the reply to the newest text.
     * Results reach the UI through the handler, not through publishResults.
     */
    private class SearchSuggestionFilter extends Filter {

        /**
         * These lists live for the whole life of the filter. Each accepted reply clears and
         * refills them, always on the main thread.
         */
        private ArrayList<String> questTexts = new ArrayList<>();


        private ArrayList<String> collectionTexts = new ArrayList<>();
        private ArrayList<String> collectionCounts = new ArrayList<>();
        private ArrayList<String> collectionTags = new ArrayList<>();
        private ArrayList<String> collectionPhotos = new ArrayList<>();

        private ArrayList<String> userTexts = new ArrayList<>();
        private ArrayList<String> userCounts = new ArrayList<>();
        private ArrayList<String> userPhotos = new ArrayList<>();
        private ArrayList<String> userTags = new ArrayList<>();

        // the text last asked for: an answer to an older one arrives too late to show
        private volatile CharSequence latest;

        public SearchSuggestionFilter() {
        }

        /**
         * Runs on the Filter worker thread. It only builds and enqueues the request. The returned
         * FilterResults therefore point at the lists as they are now, before this request's reply
         * has been applied.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null constraint sends no request and returns empty results.
            if(constraint != null) {
                latest = constraint;

                try {

                    String url = getString(R.string.API_BASE_URL), route = getString(R.string.API_ROUTE_SEARCH_SUGGESTER);

                    // auth key: user id multiplied by a random counter, followed by a salt
                    int counter = new Random().nextInt(10);
                    // Reads the stored user id, "0" if none. A non-numeric id makes parseInt
                    // throw, which the outer catch logs, and no request is sent.
                    String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
                    // The counter is 0 to 9. With id "42" and counter 3 the product is "126", to
                    // which the salt is appended before md5Hex. The counter is sent as well, so
                    // the receiving side can redo the same calculation.
                    String authKey = String.valueOf(Integer.parseInt(userId) * counter) + AppUtils.AUTH_SALT;

                    OkHttpClient client = new OkHttpClient();

                    MultipartBody.Builder formBuilder = new MultipartBody.Builder();
                    formBuilder.setType(MultipartBody.FORM);
                    formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
                    formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
                    formBuilder.addFormDataPart("counter", String.valueOf(counter));
                    formBuilder.addFormDataPart("text", constraint.toString());
                    MultipartBody formBody = formBuilder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url + route);
                    // The empty-body POST set here is replaced by the post(formBody) call on the
                    // next line, so the multipart form is what gets sent.
                    requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
                    requestBuilder.post(formBody);
                    Request request = requestBuilder.build();

                    try {
                        Log.d("call", "new call");
                        // enqueue runs the call on OkHttp's own threads, so neither the worker
                        // thread nor the UI thread waits on the network.
                        client.newCall(request).enqueue(new Callback() {
                            // A failed call changes nothing, and the lists keep the last accepted
                            // suggestions.
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException, IllegalStateException {

                                try {

                                    // The body is read and parsed on the OkHttp callback thread.
                                    // Only applying the result is moved to the main thread.
                                    final JSONObject responseJson = new JSONObject(response.body().string());

                                    // Posting to the handler serialises every list update on the
                                    // main thread, where the adapters are also read.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {

                                                // A reply is dropped unless its status is "1" and it
                                                // answers the most recent text. If "ab" and then
                                                // "abc" are typed, a late reply for "ab" finds
                                                // latest equal to "abc" and is ignored.
                                                if( !responseJson.getString( "status" ).equals( "1" ) || !constraint.equals( latest ) )
                                                    return;

                                                // All nine lists are cleared together so that a
                                                // reply never mixes with leftovers from an earlier
                                                // one.
                                                questTexts.clear();

                                                collectionTexts.clear();
                                                collectionCounts.clear();
                                                collectionPhotos.clear();
                                                collectionTags.clear();

                                                userTexts.clear();
                                                userCounts.clear();
                                                userPhotos.clear();
                                                userTags.clear();

                                                // Takes at most three entries of each kind. Each
                                                // kind has its own try, so running past the end of
                                                // one array stops only that kind: with two quests,
                                                // i=2 throws, that exception is swallowed, and
                                                // quests end with two entries while collections and
                                                // users go on.
                                                for(int i = 0; i < 3; ++i) {

                                                    // Quest Suggestions
                                                    try {

                                                        // An empty quest array gives the single placeholder
                                                        // row at i=0. At i=1 and i=2 getJSONObject fails and
                                                        // is swallowed, so the placeholder stays the only
                                                        // quest row.
                                                        if( responseJson.getJSONObject( "result" ).getJSONArray( "quest" ).length() == 0 && i == 0 ) {
                                                            questTexts.add("No results found!");
                                                        }
                                                        else {
                                                            questTexts.add(responseJson.getJSONObject("result").getJSONArray("quest").getJSONObject(i).getString("text"));
                                                        }

                                                    }
                                                    catch( Exception ex ) {

                                                    }


                                                     // Collection Suggestions
                                                    try {

                                                        // Four fields are read one after another, so an
                                                        // exception on a later field leaves the earlier
                                                        // lists one entry longer for that index.
                                                        collectionTexts.add(responseJson.getJSONObject("result").getJSONArray("collection").getJSONObject(i).getString("text"));
                                                        collectionCounts.add(responseJson.getJSONObject("result").getJSONArray("collection").getJSONObject(i).getString("count"));
                                                        collectionPhotos.add(responseJson.getJSONObject("result").getJSONArray("collection").getJSONObject(i).getString("photo"));
                                                        collectionTags.add(responseJson.getJSONObject("result").getJSONArray("collection").getJSONObject(i).getString("tag"));

                                                    }
                                                    catch( Exception ex ) {
                                                    }


                                                     // User Suggestions
                                                    try {

                                                        userTexts.add(responseJson.getJSONObject("result").getJSONArray("user").getJSONObject(i).getString("text"));
                                                        userCounts.add(responseJson.getJSONObject("result").getJSONArray("user").getJSONObject(i).getString("count"));
                                                        userPhotos.add(responseJson.getJSONObject("result").getJSONArray("user").getJSONObject(i).getString("photo"));
                                                        userTags.add(responseJson.getJSONObject("result").getJSONArray("user").getJSONObject(i).getString("tag"));

                                                    }
                                                    catch( Exception ex ) {}

                                                }

                                                // Type 2 is passed for collections and type 3 for
                                                // users; these are the values the image adapter
                                                // checks to choose subtitle format and click target.
                                                suggestionsAdapter.setSuggestions(questTexts);
                                                collectionsAdapter.setSuggestions(collectionTexts, collectionCounts, collectionPhotos,collectionTags,2);
                                                usersAdapter.setSuggestions(userTexts, userCounts, userPhotos,userTags,3);


                                                Log.d("hey", "got data");

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ErrorLogger.log( e );
                                }

                            }
                        });
                    } catch( Exception e ) {
                        Log.e("hey", e.getMessage());
                        ErrorLogger.log( e );
                    }

                } catch( Exception e ) {
                    Log.e("myException", e.getMessage());
                    ErrorLogger.log( e );
                }

                // Now assign the values and count to the FilterResults we created earlier
                results.values = questTexts;
                // The count reflects the quest list at the moment the request is enqueued, not the
                // pending reply.
                results.count = questTexts.size();

            }
            return results;
        }

        /**
         * Does nothing: display is driven entirely by the handler runnable inside
         * performFiltering.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }
    }

}
