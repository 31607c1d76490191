package app.velsavio;

import android.content.Context;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

// User handles for @-mentions in a comment, asked from the search suggester as the user types.
public class MentionAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final Handler handler;
    private final ArrayList<String> items = new ArrayList<>();

    public MentionAdapter(Context context, Handler handler, int resource) {
        super(context, resource);
        this.context = context;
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
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    String text = constraint.toString().replaceFirst("^@", "");
                    AppUtils.post(context, R.string.API_ROUTE_SEARCH_SUGGESTER, new String[]{"text", text}, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String body = response.body().string();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject result = new JSONObject(body);
                                        if (result.getString("status").equals("1")) {
                                            JSONArray users = result.getJSONObject("result").getJSONArray("user");
                                            items.clear();
                                            for (int i = 0; i < users.length(); i++) {
                                                items.add(users.getJSONObject(i).getString("count")); // the handle; "text" is the name
                                            }
                                        }
                                        notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        ErrorLogger.log(e);
                                    }
                                }
                            });
                        }
                    });
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
