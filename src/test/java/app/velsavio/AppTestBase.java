package app.velsavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.velsavio.database.DatabaseManager;
import app.velsavio.server.VelsaVioServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Starts the backend replacement once per test class on the port API_BASE_URL names; waits for the app's calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static VelsaVioServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = VelsaVioServer.start(Uri.parse(context().getString(R.string.API_BASE_URL)).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void pauseFrames() {
        // frames come every 16 ms of the looper's clock, so the app's endless animations (the splash pulse, spinners) can't hold idle()
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void forgetDatabase() throws Exception {
        // the app's calls still on their way post back to the main looper: they land in their own test, while its database is open;
        // an answer can start another call, whose thread takes its name a moment later, so this goes on until none has started
        Callable<Boolean> calling = () -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("OkHttp http://localhost"));
        do {
            waitFor(() -> !calling.call());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        } while (calling.call());
        // one Application per process on a device; here each test has its own, so the app's singleton starts again
        Field instance = DatabaseManager.class.getDeclaredField("instance"), helper = DatabaseManager.class.getDeclaredField("helper");
        instance.setAccessible(true);
        helper.setAccessible(true);
        if (helper.get(null) != null) ((SQLiteOpenHelper) helper.get(null)).close();
        instance.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (OkHttp answers arrive on their own threads), at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Posts a form to the server as the app does, and answers its JSON: used to set up other users' state. */
    protected static JSONObject post(String route, String... fields) throws Exception {
        return post(route, null, fields);
    }

    /** The same with a photo, as the app sends one. */
    protected static JSONObject post(String route, byte[] image, String... fields) throws Exception {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("auth_key", "").addFormDataPart("counter", "0");
        for (int i = 0; i < fields.length; i += 2) form.addFormDataPart(fields[i], fields[i + 1]);
        if (image != null) form.addFormDataPart("image", "q.jpg", RequestBody.create(MediaType.parse("image/jpeg"), image));
        Request request = new Request.Builder().url("http://localhost:" + server.port() + "/" + route).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Registers a user on the server and answers its id. */
    protected static String register(String handle, String password) throws Exception {
        return post("register", "user_id", "-1", "email", handle + "@mail.example", "handle", handle,
                "password", app.velsavio.AppUtils.md5Hex(password), "account_type", "email").getJSONObject("result").getString("ID");
    }

    /** A user starts a quest as StartQuestFragment posts it (the server's own blank image as the photo), with more fields as pairs; answers its id. */
    protected static String startQuest(String userId, String description, String... fields) throws Exception {
        byte[] jpeg = new OkHttpClient().newCall(new Request.Builder().url("http://localhost:" + server.port() + "/img/avatar.jpg").build()).execute().body().bytes();
        String[] form = java.util.Arrays.copyOf(new String[]{"user_id", userId, "description", description}, 4 + fields.length);
        System.arraycopy(fields, 0, form, 4, fields.length);
        return post("start_quest", jpeg, form).getJSONObject("result").getString("d");
    }

    protected static app.velsavio.server.Store.User user(String id) {
        synchronized (server.store()) {
            return server.store().users.get(Integer.parseInt(id));
        }
    }

    /** Stores a signed-in user in the app's preferences, as sign-in does. */
    protected static void signIn(String id, String handle, boolean feed) {
        context().getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("ID", id)
                .putString("HANDLE", handle).putString("EMAIL", handle + "@mail.example").putBoolean("feed", feed).commit();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        T activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return activity;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The intent of the activity the given one started last, which must be of the given type. */
    protected static Intent started(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Submits the add-find browser dialog's link; the parser can't read it, so it goes as it is from "It's taking time"; the toast that answers. */
    protected static String submitUnread(android.app.Dialog browser) throws Exception {
        org.robolectric.shadows.ShadowToast.reset();
        browser.findViewById(R.id.submitButton).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Taps start on a quest's page once its image has left the loader's memory; what it starts when the image arrives while memory is collected. */
    protected static Intent startFromImage(Activity page, String quest) throws Exception {
        synchronized (server.store()) {
            com.squareup.picasso.Picasso.with(page).invalidate(server.store().quests.get(Integer.parseInt(quest)).image);
        }
        shadowOf(page).clickMenuItem(R.id.start);
        waitFor(() -> {
            System.gc();
            return shadowOf(page).peekNextStartedActivity() != null;
        });
        return started(page, StartQuestActivity.class);
    }

    /** The activity the given one started last, launched as the system would. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started by " + from);
        try {
            return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
