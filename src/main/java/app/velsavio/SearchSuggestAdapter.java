/*
 * Gives an AutoCompleteTextView-style list its search suggestions by posting the typed text to the
 * server's suggest route and showing the returned tags. The adapter keeps its own items list, and
 * getCount, getItem and clear all read or reset it. The Filter sends each request asynchronously
 * with OkHttp. When the response arrives, its runnable is posted to the shared Handler, which
 * refills items and notifies the view. The list is filled by that runnable, not by
 * performFiltering, so the results performFiltering returns reflect whatever items held when the
 * request was sent.
 */
package app.velsavio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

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

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestAdapter extends ArrayAdapter<String> {
    Context context;
    /**
     * Handler whose thread runs the response parsing, so items is only refilled and notified
     * there.
     */
    Handler handler;
    /**
     * Backing list the adapter serves instead of ArrayAdapter's own storage, which is why
     * getCount, getItem and clear are overridden.
     */
    private ArrayList<String> items;

    public SearchSuggestAdapter(Context cxt, Handler handler, int resource) {
        super(cxt,resource);
        context = cxt;
        items = new ArrayList<String>();
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int index) {
        return items.get(index);
    }

    @Override
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {

        // The filter runs performFiltering on the Filter's worker thread and publishResults on the
        // UI thread, and it is created anew on each getFilter call.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();

                // A null constraint sends nothing and returns empty FilterResults, so
                // publishResults calls notifyDataSetInvalidated.
                if (constraint != null)
                {
                    try {
                        String url = context.getString(R.string.API_BASE_URL) + context.getString(R.string.API_ROUTE_SEARCH_SUGGESTER);
                        // Random digit from 0 to 9, sent as counter and folded into the auth key
                        // so the key varies between requests.
                        String counter = new Random().nextInt(10)+"";
                        SharedPreferences prefs = context.getSharedPreferences("default", context.MODE_PRIVATE);
                        // An unset ID falls back to "0", which makes the product below 0 whatever
                        // the counter is.
                        String id = prefs.getString("ID", "0");
                        // Key input is id times counter, followed by the salt; for example id "7"
                        // and counter "3" give "21" plus AUTH_SALT. A non-numeric ID throws
                        // NumberFormatException, which the outer catch logs.
                        String authKey = String.valueOf(Integer.parseInt(id) * Integer.parseInt(counter)) + AppUtils.AUTH_SALT;
                        OkHttpClient client = new OkHttpClient();
                        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
                        formBuilder.setType(MultipartBody.FORM);

                        formBuilder.addFormDataPart(context.getString(R.string.API_KEY_USER_ID), id);
                        formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(authKey));
                        formBuilder.addFormDataPart("counter", counter);
                        formBuilder.addFormDataPart("text", constraint.toString());
                        MultipartBody form = formBuilder.build();

                        RequestBody formBody = RequestBody.create(null, new byte[]{});
                        // The later post(form) replaces the empty body set by method(), so the
                        // multipart form is what gets sent.
                        Request request = new Request.Builder()
                                .url(url)
                                .method("POST",formBody)
                                .post(form)
                                .build();
                        try {
                            Log.d("call", "new call");
                            // enqueue returns at once, and the callback runs on an OkHttp thread
                            // after performFiltering has already returned.
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {

                                }

                                @Override
                                public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException,
                                        ProtocolException, StreamResetException, IOException {
                                    // The body is read to a string here, off the UI thread, so
                                    // that only parsing and list changes run on the handler.
                                    final String body = response.body().string();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject result = new JSONObject(body);
                                                // Only status "1" replaces the list; any other
                                                // status keeps the old items but still notifies
                                                // below.
                                                if (result.getString("status").equals("1")) {
                                                    items.clear();
                                                    for (int i = 0; i < result.getJSONObject("result").getJSONArray("quest").length(); i++) {
                                                        // An entry whose count is "0" is shown as the fixed
                                                        // "No results found!" line instead of its tag.
                                                        if (result.getJSONObject("result").getJSONArray("quest").getJSONObject(i).getString("count").equals("0"))
                                                            items.add("No results found!");
                                                        else
                                                            items.add(result.getJSONObject("result").getJSONArray("quest").getJSONObject(i).getString("tag"));
                                                    }
                                                    Log.d("hey", "got data");
                                                }
                                                SearchSuggestAdapter.this.notifyDataSetChanged();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                ErrorLogger.log(e);
                                            }

                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {Log.e("hey", e.getMessage());
                            ErrorLogger.log(e);}
                    }
                    catch(Exception e)
                    {
                        Log.e("myException", e.getMessage());
                        ErrorLogger.log(e);
                    }
                    // items is handed over by reference, and count is its size now, before the
                    // pending response changes it.
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                Log.d("hey", "notify data");
                // A count above zero refreshes the list; zero or null results mark the data
                // invalid so the dropdown can close.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
    }
}
