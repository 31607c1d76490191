package app.velsavio;

import android.content.Context;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.http2.StreamResetException;

public class PageLoader {

    private Context context;
    private String path;
    private String tag = "";
    private String categorySlug = null;
    private Boolean loading = false;
    private String categoryId = "";
    String questId = "";
    StringCallback2 listener;
    private c.e call = null;

    PageLoader(StringCallback2 listener, Context context, String path, String tag, String categoryId, String questId) {
        this.context = context;
        this.path = path;
        this.listener = listener;
        this.tag = tag;
        this.categoryId = categoryId;
        this.questId = questId;
    }

    PageLoader(StringCallback2 listener, Context context, String path, String tag, String categorySlug) {
        this.context = context;
        this.path = path;
        this.listener = listener;
        this.tag = tag;
        this.categorySlug = categorySlug;
    }

    private void deliverResult(String result) {
        if(result != null) {
            try {
                listener.onResult(result);
            } catch (Exception e) {
                e.printStackTrace();
                b.a.a.a_2.a(e);
            }
        }
        loading = false;
    }

    public void requestPage(String page) {
        try {
            Log.d("hey", "req page "+ page);
            loading = true;
            c.v.b_2 httpBuilder = new c.v.b_2();
            httpBuilder.a(30, TimeUnit.SECONDS);
            httpBuilder.c(30, TimeUnit.SECONDS);
            httpBuilder.b(30, TimeUnit.SECONDS);

            c.v client = httpBuilder.a();

            int counter = (new Random()).nextInt(10);
            String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            // auth_key is a hash of the user id times the counter plus a shared salt
            String hash = String.valueOf(Integer.parseInt(userId)*counter)+ "YOUR_AUTH_SALT";
            c.u.a_2 hb = new c.u.a_2();
            hb.a(c.u.f_3);
            hb.a(context.getString(R.string.API_KEY_USER_ID), userId);
            hb.a("auth_key", AppUtils.md5Hex(hash));
            hb.a("counter", String.valueOf(counter));
            if(!page.equals("")) {
                hb.a(context.getString(R.string.API_KEY_PAGE), page);
            }
            if(!tag.equals("")) {
                hb.a(context.getString(R.string.API_KEY_TAG), tag);
            }
            if(!categoryId.equals("")) {
                hb.a(context.getString(R.string.API_KEY_CAT_ID), categoryId);
            }
            if(!questId.equals("")) {
                hb.a(context.getString(R.string.API_KEY_QUEST_ID), questId);
            }
            if(categorySlug != null) {
                hb.a("cat_slug", categorySlug);
            }

            c.u h = hb.a();
            c.y request = (new c.y.a_2()).b(context.getString(R.string.API_BASE_URL)+path)
                    .a("POST", c.z.a(null, new byte[0]))
                    .a(h)
                    .a();
            try {
                client.a(request).a(new c.f() {
                    @Override
                    public void a(c.e call, IOException e) {
                        e.printStackTrace();
                        deliverResult("");
                    }

                    @Override
                    public void a(c.e call, c.a0 response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
                        String responseData = response.j().n();
                        deliverResult(responseData);
                    }
                });
            } catch (Exception e) {
                Log.e("hey", e.getMessage());
                deliverResult("");
                loading = false;
                b.a.a.a_2.a(e);
            }
        } catch (Exception e) {
            deliverResult("");
            b.a.a.a_2.a(e);
        }
    }

    public void requestPageOnly(String page) {
        try {
            Log.d("hey", "req page "+ page);
            c.v.b_2 httpBuilder = new c.v.b_2();
            httpBuilder.a(30, TimeUnit.SECONDS);
            httpBuilder.c(30, TimeUnit.SECONDS);
            httpBuilder.b(30, TimeUnit.SECONDS);

            c.v client = httpBuilder.a();

            int counter = (new Random()).nextInt(10);
            String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            // auth_key is a hash of the user id times the counter plus a shared salt
            String hash = String.valueOf(Integer.parseInt(userId)*counter)+ "YOUR_AUTH_SALT";
            c.u.a_2 hb = new c.u.a_2();
            hb.a(c.u.f_3);
            hb.a(context.getString(R.string.API_KEY_USER_ID), userId);
            hb.a("auth_key", AppUtils.md5Hex(hash));
            hb.a("counter", String.valueOf(counter));
            if(!page.equals("")) {
                hb.a(context.getString(R.string.API_KEY_PAGE), page);
            }
            if(!tag.equals("")) {
                hb.a(context.getString(R.string.API_KEY_TAG), tag);
            }
            if(!categoryId.equals("")) {
                hb.a(context.getString(R.string.API_KEY_CAT_ID), categoryId);
            }
            if(!questId.equals("")) {
                hb.a(context.getString(R.string.API_KEY_QUEST_ID), questId);
            }

            c.u h = hb.a();
            c.y request = (new c.y.a_2()).b(context.getString(R.string.API_BASE_URL)+path)
                    .a("POST", c.z.a(null, new byte[0]))
                    .a(h)
                    .a();
            try {
                call = client.a(request);
                call.a(new c.f() {
                    @Override
                    public void a(c.e call, IOException e) {
                        e.printStackTrace();
                        if (!(e instanceof SocketException)) {
                            deliverResult("");
                        }
                    }

                    @Override
                    public void a(c.e call, c.a0 response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
                        String responseData = response.j().n();
                        deliverResult(responseData);
                    }
                });
            } catch (Exception e) {
                Log.e("hey", e.getMessage());
                b.a.a.a_2.a(e);
                deliverResult("");
            }
        } catch (Exception e) {
            b.a.a.a_2.a(e);
            deliverResult("");
        }
    }

    public void cancel() {
        if(call != null) {
            call.cancel();
            Log.d("hey", "stop: call");
        }
    }

    void requestRange(String from, String next) {
        try {
            Log.d("hey", "req "+ from +" to "+ next);
            if(!tag.equals("")) {
                if(SearchedActivity.page.equals(from) && this.loading) {
                    return;
                }
            }
            loading = true;

            int counter = (new Random()).nextInt(10);
            String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            // auth_key is a hash of the user id times the counter plus a shared salt
            String hash = String.valueOf(Integer.parseInt(userId)*counter)+"YOUR_AUTH_SALT";
            c.v client = new c.v();
            c.u.a_2 hb = new c.u.a_2();
            hb.a(c.u.f_3);
            hb.a(context.getString(R.string.API_KEY_USER_ID), userId);
            hb.a("auth_key", AppUtils.md5Hex(hash));
            hb.a("counter", String.valueOf(counter));
            if(!from.equals("")) {
                hb.a(context.getString(R.string.API_KEY_STARTS), from);
            }
            if(!next.equals("")) {
                hb.a(context.getString(R.string.API_KEY_LIMIT), next);
            }
            if(!tag.equals("")) {
                hb.a(context.getString(R.string.API_KEY_TAG), tag);
            }
            if(!categoryId.equals("")) {
                hb.a(context.getString(R.string.API_KEY_CAT_ID), categoryId);
            }
            if(!questId.equals("")) {
                hb.a(context.getString(R.string.API_KEY_QUEST_ID), questId);
            }

            c.u h = hb.a();
            c.y request = (new c.y.a_2()).b(context.getString(R.string.API_BASE_URL)+path)
                    .a("POST", c.z.a(null, new byte[0]))
                    .a(h)
                    .a();
            try {
                client.a(request).a(new c.f() {
                    @Override
                    public void a(c.e call, IOException e) {
                        e.printStackTrace();
                        deliverResult("");
                    }

                    @Override
                    public void a(c.e call, c.a0 response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
                        String responseData = response.j().n();
                        deliverResult(responseData);
                    }
                });
            } catch (Exception e) {
                Log.e("hey", e.getMessage());
                b.a.a.a_2.a(e);
                loading = false;
            }
        } catch (Exception e) {
            b.a.a.a_2.a(e);
        }
    }

    public void reload() {
        requestRange("", "");
    }

    public void setLoading(Boolean stat) {
        loading = stat;
    }
}
