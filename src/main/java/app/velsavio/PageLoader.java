/*
 * Sends signed multipart POST requests for one API path and hands the raw response text to a
 * PageCallback. Filters fixed at construction (tag, category id, quest id, category slug) are
 * added as form fields when set, and each request adds its own page, or its own start and limit
 * values. All three request methods share deliverBody and deliverResult: a readable body goes to
 * listener.onResult, and most failure paths deliver an empty string instead, after which loading
 * is cleared. Network callbacks arrive on an OkHttp worker thread. Only requestPageOnly keeps its
 * Call, so cancel affects that method's latest request alone.
 */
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

import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class PageLoader {

    private Context context;
    private String path;
    private String tag = "";
    private String categorySlug = null;
    /**
     * True while a request is in flight; requestRange reads it to drop a repeated request for the
     * same start.
     */
    private Boolean loading = false;
    private Boolean allLoaded = false;
    private String categoryId = "";
    String questId = "";
    /**
     * Receives every non-null result, including the empty string used for failures.
     */
    PageCallback listener;
    /**
     * Only requestPageOnly stores its Call here, and each such call replaces the previous one.
     */
    private Call call = null;

    /**
     * Leaves categorySlug null, so requestPage sends no cat_slug field.
     */
    PageLoader(PageCallback listener, Context context, String path, String tag, String categoryId, String questId) {
        this.context = context;
        this.path = path;
        this.listener = listener;
        this.tag = tag;
        this.categoryId = categoryId;
        this.questId = questId;
    }

    /**
     * Leaves categoryId and questId at "", so neither a category id nor a quest id field is sent.
     */
    PageLoader(PageCallback listener, Context context, String path, String tag, String categorySlug) {
        this.context = context;
        this.path = path;
        this.listener = listener;
        this.tag = tag;
        this.categorySlug = categorySlug;
    }

    /**
     * null results are skipped, but an empty string still reaches the listener. Exceptions thrown
     * by the listener are logged and not rethrown, and loading is cleared in every case.
     */
    private void deliverResult(String result) {
        if(result != null) {
            try {
                listener.onResult(result);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.log(e);
            }
        }
        loading = false;
    }

    /**
     * Sets loading, then posts the page number and every non-empty filter, plus cat_slug when the
     * loader was built with a slug.
     */
    public void requestPage(String page) {
        try {
            Log.d("hey", "req page "+ page);
            loading = true;
            // Each call builds a new client with 30-second connect, write and read timeouts.
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            httpBuilder.connectTimeout(30, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(30, TimeUnit.SECONDS);
            httpBuilder.readTimeout(30, TimeUnit.SECONDS);

            OkHttpClient client = httpBuilder.build();

            // counter runs from 0 to 9 inclusive; a user id of "5" with counter 4 gives "20"
            // before the salt is appended, and counter 0 gives "0" for any id.
            int counter = (new Random()).nextInt(10);
            String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            // auth_key is a hash of the user id times the counter plus a shared salt
            String key = String.valueOf(Integer.parseInt(userId)*counter)+ AppUtils.AUTH_SALT;
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(context.getString(R.string.API_KEY_USER_ID), userId);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(key));
            formBuilder.addFormDataPart("counter", String.valueOf(counter));
            // An empty page, tag, category id or quest id is left out of the form rather than sent
            // blank.
            if(!page.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_PAGE), page);
            }
            if(!tag.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_TAG), tag);
            }
            if(!categoryId.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_CAT_ID), categoryId);
            }
            if(!questId.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_QUEST_ID), questId);
            }
            if(categorySlug != null) {
                formBuilder.addFormDataPart("cat_slug", categorySlug);
            }

            MultipartBody formBody = formBuilder.build();
            // post replaces the empty body given to method, so the multipart form is what is sent.
            Request request = (new Request.Builder()).url(context.getString(R.string.API_BASE_URL)+path)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        deliverResult("");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        // Passing this lets a failed body read reuse this request's own onFailure.
                        deliverBody(this, call, response);
                    }
                });
            } catch (Exception e) {
                // Synchronous errors from newCall or enqueue are also delivered as an empty
                // result.
                Log.e("hey", e.getMessage());
                deliverResult("");
                loading = false;
                ErrorLogger.log(e);
            }
        } catch (Exception e) {
            // Errors while building the request, such as parseInt on a stored ID that is not a
            // number, also reach the listener as an empty result.
            deliverResult("");
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds the same form as requestPage but without cat_slug. It leaves loading untouched and
     * keeps the Call so that cancel can stop it.
     */
    public void requestPageOnly(String page) {
        try {
            Log.d("hey", "req page "+ page);
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            httpBuilder.connectTimeout(30, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(30, TimeUnit.SECONDS);
            httpBuilder.readTimeout(30, TimeUnit.SECONDS);

            OkHttpClient client = httpBuilder.build();

            int counter = (new Random()).nextInt(10);
            String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            // auth_key is a hash of the user id times the counter plus a shared salt
            String key = String.valueOf(Integer.parseInt(userId)*counter)+ AppUtils.AUTH_SALT;
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(context.getString(R.string.API_KEY_USER_ID), userId);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(key));
            formBuilder.addFormDataPart("counter", String.valueOf(counter));
            if(!page.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_PAGE), page);
            }
            if(!tag.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_TAG), tag);
            }
            if(!categoryId.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_CAT_ID), categoryId);
            }
            if(!questId.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_QUEST_ID), questId);
            }

            MultipartBody formBody = formBuilder.build();
            Request request = (new Request.Builder()).url(context.getString(R.string.API_BASE_URL)+path)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        // A SocketException delivers nothing, so the listener gets no callback for
                        // it and loading keeps its value.
                        if (!(e instanceof SocketException)) {
                            deliverResult("");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        // Body read errors come back to the onFailure above, so its
                        // SocketException filter applies to them too.
                        deliverBody(this, call, response);
                    }
                });
            } catch (Exception e) {
                Log.e("hey", e.getMessage());
                ErrorLogger.log(e);
                deliverResult("");
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            deliverResult("");
        }
    }

    /**
     * Does nothing before the first requestPageOnly call, and never stops requests started by the
     * other methods.
     */
    public void cancel() {
        if(call != null) {
            call.cancel();
            Log.d("hey", "stop: call");
        }
    }

    /**
     * Asks for rows by start and limit instead of by page number. When a tag is set, a call whose
     * from equals SearchedActivity.page while a request is still loading returns without sending,
     * so the same range is not fetched twice.
     */
    void requestRange(String from, String limit) {
        try {
            Log.d("hey", "req "+ from +" to "+ limit);
            if(!tag.equals("")) {
                if(SearchedActivity.page.equals(from) && this.loading) {
                    return;
                }
            }
            loading = true;

            int counter = (new Random()).nextInt(10);
            String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
            // auth_key is a hash of the user id times the counter plus a shared salt
            String key = String.valueOf(Integer.parseInt(userId)*counter)+AppUtils.AUTH_SALT;
            // Uses a default client, so OkHttp's default timeouts apply rather than the 30-second
            // ones above.
            OkHttpClient client = new OkHttpClient();
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(context.getString(R.string.API_KEY_USER_ID), userId);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(key));
            formBuilder.addFormDataPart("counter", String.valueOf(counter));
            if(!from.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_STARTS), from);
            }
            if(!limit.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_LIMIT), limit);
            }
            if(!tag.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_TAG), tag);
            }
            if(!categoryId.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_CAT_ID), categoryId);
            }
            if(!questId.equals("")) {
                formBuilder.addFormDataPart(context.getString(R.string.API_KEY_QUEST_ID), questId);
            }

            MultipartBody formBody = formBuilder.build();
            Request request = (new Request.Builder()).url(context.getString(R.string.API_BASE_URL)+path)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        deliverResult("");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        deliverBody(this, call, response);
                    }
                });
            } catch (Exception e) {
                // Here a synchronous failure only clears loading; the listener is not called.
                Log.e("hey", e.getMessage());
                ErrorLogger.log(e);
                loading = false;
            }
        } catch (Exception e) {
            // Errors before the request is queued are only logged, and loading keeps the value
            // already set.
            ErrorLogger.log(e);
        }
    }

    // a body that can't be read goes to the request's own onFailure
    private void deliverBody(Callback callback, Call call, Response response) {
        String responseData;
        try {
            // string() reads the whole body at once; on IOException control returns right away, so
            // no second result is delivered.
            responseData = response.body().string();
        } catch (IOException e) {
            callback.onFailure(call, e);
            return;
        }
        deliverResult(responseData);
    }

    /**
     * Sends a range request with neither field set, so the form carries no start or limit.
     */
    public void reload() {
        requestRange("", "");
    }

    /**
     * Lets callers set or clear the flag that requestRange checks.
     */
    public void setLoading(Boolean stat) {
        loading = stat;
    }

    public void setAllLoaded(Boolean stat) {
        allLoaded = stat;
    }
}
