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

import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestAdapter extends ArrayAdapter<String> {
    Context context;
    Handler handler;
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
    public Filter getFilter() {

        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();

                if (constraint != null)
                {
                    try {
                        String url = context.getString(R.string.API_BASE_URL) + context.getString(R.string.API_ROUTE_SEARCH_SUGGESTER);
                        String miner = new Random().nextInt(10)+"";
                        SharedPreferences prefs = context.getSharedPreferences("default", context.MODE_PRIVATE);
                        String id = prefs.getString("ID", "0");
                        String curr = String.valueOf(Integer.parseInt(id) * Integer.parseInt(miner)) + "YOUR_AUTH_SALT";
                        c.v client = new c.v();
                        c.u.a_2 headersBuilder = new c.u.a_2();
                        headersBuilder.a(c.u.f_3);

                        headersBuilder.a(context.getString(R.string.API_KEY_USER_ID), id);
                        headersBuilder.a("auth_key", AppUtils.md5Hex(curr));
                        headersBuilder.a("counter", miner);
                        headersBuilder.a("text", constraint.toString());
                        c.u headers = headersBuilder.a();

                        c.z formBody = c.z.a(null, new byte[]{});
                        c.y request = new c.y.a_2()
                                .b(url)
                                .a("POST",formBody)
                                .a(headers)
                                .a();
                        try {
                            Log.d("call", "new call");
                            client.a(request).a(new c.f() {
                                @Override
                                public void a(c.e call, IOException e) {

                                }

                                @Override
                                public void a(c.e call, c.a0 response) throws EOFException, InterruptedIOException,
                                        ProtocolException, StreamResetException {
                                    final String body = response.j().n();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject result = new JSONObject(body);
                                                if (result.getString("status").equals("1")) {
                                                    items.clear();
                                                    for (int i = 0; i < result.getJSONObject("result").getJSONArray("quest").length(); i++) {
                                                        if (result.getJSONObject("result").getJSONArray("quest").getJSONObject(i).getString("count").equals("0"))
                                                            items.add("No results found!");
                                                        else
                                                            items.add(result.getJSONObject("result").getJSONArray("quest").getJSONObject(i).getString("tag"));
                                                    }
                                                    Log.d("hey", "got data");
                                                }
                                                ((SearchSuggestAdapter)SearchSuggestAdapter.this).notifyDataSetChanged();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                b.a.a.a_2.a(e);
                                            }

                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {Log.e("hey", e.getMessage());
                            b.a.a.a_2.a(e);}
                    }
                    catch(Exception e)
                    {
                        Log.e("myException", e.getMessage());
                        b.a.a.a_2.a(e);
                    }
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                Log.d("hey", "notify data");
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }
}
