package app.velsavio;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.velsavio.database.DatabaseManager;
import app.velsavio.model.CommonItem;
import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUtils {

    // appended to (user id * counter) before hashing the auth_key
    static final String AUTH_SALT = "VELSAVIO_AUTH_SALT";

    static GoogleApiClient googleApiClient;

    // source quest id -> the user's own quest started from it, still pending
    static ConcurrentHashMap<String, String> pendingQuests = new ConcurrentHashMap<>();

    static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    static float pxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    static float getScreenWidthDp(Context context) {
        return pxToDp(context.getResources().getDisplayMetrics().widthPixels, context);
    }

    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            ErrorLogger.log(e);
            return "";
        }
    }

    static void showSnackbar(final View view, final String message, boolean unused) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                if (tv != null) tv.setTextColor(Color.WHITE);
                snackbar.show();
            }
        });
    }

    static void setToolbarFont(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                ((TextView) toolbar.getChildAt(i)).setTypeface(Typeface.SANS_SERIF);
            }
        }
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    static boolean isEditTextEmpty(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }

    static void markNotificationRead(Context context, String identifier, String notificationId) {
        post(context, R.string.API_ROUTE_MARK_NOTIF_READ, new String[]{"identifier", identifier, "notif_id", notificationId}, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    // null when the answer's status is "1"; else what to tell the user: the server's reason, or "Network error!" when none can be read
    static String refusal(String body) {
        try {
            JSONObject answer = new JSONObject(body);
            return answer.getString("status").equals("1") ? null : answer.optString("result", "Network error!");
        } catch (JSONException e) {
            return "Network error!";
        }
    }

    // multipart POST to API_BASE_URL + route with user_id, auth_key, counter and the given name/value parts
    static void post(Context context, int route, String[] parts, Callback callback) {
        int counter = new Random().nextInt(10);
        String userId = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
        String authKey = String.valueOf(Integer.parseInt(userId) * counter) + AUTH_SALT;
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(context.getString(R.string.API_KEY_USER_ID), userId)
                .addFormDataPart("auth_key", md5Hex(authKey))
                .addFormDataPart("counter", String.valueOf(counter));
        for (int i = 0; i < parts.length; i += 2) {
            builder.addFormDataPart(parts[i], parts[i + 1]);
        }
        Request request = new Request.Builder()
                .url(context.getString(R.string.API_BASE_URL) + context.getString(route))
                .post(builder.build())
                .build();
        new OkHttpClient().newCall(request).enqueue(callback);
    }

    private static void updateCommon(ContentValues values, String idColumn, String id) {
        DatabaseManager.getInstance().open().update("COMMON", values, idColumn + " = ?", new String[]{id});
        DatabaseManager.getInstance().close();
    }

    // Un-saves a quest from all the user's collections; calls back on the given handler.
    static class QuestUnsaver {

        interface UnsaveCallback {
            void onResult(boolean success);
        }

        QuestUnsaver(final CommonItem quest, Context context, final Handler handler, final UnsaveCallback callback) {
            post(context, R.string.API_ROUTE_UNFOLLOW_QUEST, new String[]{"quest_id", quest.getQuestId()}, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    boolean success = false;
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.getString("status").equals("1")) {
                            ContentValues values = new ContentValues();
                            values.put("USER_FOLLOWSTATUS", "0");
                            values.put("NUMBER_OF_FOLLOWERS", json.getString("NUMBER_OF_FOLLOWERS"));
                            updateCommon(values, "QUEST_ID", quest.getQuestId());
                            UserProfilePageActivity.profileLoadPending = true;
                            success = true;
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    deliver(success);
                }

                private void deliver(final boolean success) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(success);
                        }
                    });
                }
            });
        }
    }

    // Sends a yay (isYay) or nay vote; calls back on the network thread.
    static class VoteTask {

        interface VoteCallback {
            void onResult(boolean success, int yayPercent, int nayPercent, int yayCount, int nayCount);
        }

        VoteTask(Context context, boolean isYay, final String questId, String page, final VoteCallback callback) {
            post(context, R.string.API_ROUTE_VOTE, new String[]{"quest_id", questId, "vote", isYay ? "1" : "2", "page", page}, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onResult(false, 0, 0, 0, 0);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.getString("status").equals("1")) {
                            ContentValues values = new ContentValues();
                            values.put("USER_VOTESTATUS", json.getInt("USER_VOTESTATUS"));
                            values.put("VOTEPER1", json.getInt("VOTEPER1"));
                            values.put("VOTEPER2", json.getInt("VOTEPER2"));
                            values.put("type1_count", json.getJSONObject("VOTECOUNT").getString("TYPE1_COUNT"));
                            values.put("type2_count", json.getJSONObject("VOTECOUNT").getString("TYPE2_COUNT"));
                            updateCommon(values, "QUEST_ID", questId);
                            callback.onResult(true, values.getAsInteger("VOTEPER1"), values.getAsInteger("VOTEPER2"),
                                    Integer.parseInt(values.getAsString("type1_count")), Integer.parseInt(values.getAsString("type2_count")));
                            return;
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    callback.onResult(false, 0, 0, 0, 0);
                }
            });
        }
    }

    // Un-saves (un-hearts) a find; calls back on the network thread.
    static class UnheartFindTask {

        interface UnheartCallback {
            void onResult(boolean success);
        }

        UnheartFindTask(final String findId, Context context, final UnheartCallback callback) {
            post(context, R.string.API_ROUTE_UNHEART, new String[]{"sub_id", findId}, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onResult(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    boolean success = false;
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.getString("status").equals("1")) {
                            ContentValues values = new ContentValues();
                            values.put("USER_FOLLOWSTATUS", "0");
                            values.put("NUMBER_OF_FOLLOWERS", json.getString("heartCount"));
                            updateCommon(values, "FIND_ID", findId);
                            success = true;
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    callback.onResult(success);
                }
            });
        }
    }

    // Deletes the user's own quest; calls back on the network thread with the server's reason on failure.
    static class QuestDeleter {

        interface DeleteCallback {
            void onResult(boolean success, String msg);
        }

        QuestDeleter(Context context, String questId, final DeleteCallback callback) {
            post(context, R.string.API_ROUTE_DELETE_QUEST, new String[]{"quest_id", questId}, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onResult(false, "Network Error!");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.getString("status").equals("1")) {
                            callback.onResult(true, "");
                        } else {
                            callback.onResult(false, json.getString("result"));
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        callback.onResult(false, "Try again later!");
                    }
                }
            });
        }
    }
}
