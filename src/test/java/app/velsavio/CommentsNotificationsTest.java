package app.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowListPopupWindow;

public class CommentsNotificationsTest extends AppTestBase {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A frame as the device draws it: the swipe callback lays its buttons out while drawing. */
    private static void frame(View v) {
        idle(16);
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View v, int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        frame(v);
    }

    private static String snackbar(Activity screen, String text, View post, MultiAutoCompleteTextView input) throws Exception {
        input.setText(text);
        post.performClick();
        waitFor(() -> screen.findViewById(R.id.snackbar_text) != null);
        String shown = ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString();
        idle(2000);
        return shown;
    }

    @Test
    public void commentsListSendMentionDelete() throws Exception {
        String owner = register("asker", "secret1"), me = register("talker", "secret1"), alina = register("alina", "secret1");
        String quest = startQuest(owner, "a red dress", "tags", "dresses", "item_relation", "2");
        signIn(me, "talker", true);
        SingleQuestDetailActivity page = launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", quest));
        waitFor(() -> page.findViewById(R.id.commentsCountTextView) != null); // its layout is set once the quest arrives
        TextView count = page.findViewById(R.id.commentsCountTextView);
        waitFor(() -> count.getText().toString().equals("0"));
        count.performClick();
        CommentsActivity screen = (CommentsActivity) follow(page);
        waitFor(() -> screen.findViewById(R.id.emptyTextView).getVisibility() == View.VISIBLE);

        MultiAutoCompleteTextView input = screen.findViewById(R.id.commentEditText);
        View post = ((ViewGroup) input.getParent()).getChildAt(1);
        assertEquals("Comment has to be at least 3 characters", snackbar(screen, "ok", post, input));
        assertEquals("Write less", snackbar(screen, new String(new char[500]).replace('\0', 'x'), post, input));
        synchronized (server.store()) {
            assertTrue(server.store().comments.isEmpty());
        }

        // the front window is visible and focused on a device: the suggestions only drop down there
        ViewRootImpl root = screen.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        root.windowFocusChanged(true);
        input.requestFocus();
        input.setText("");
        input.append("Nice @ali");
        waitFor(() -> input.isPopupShowing() && ShadowListPopupWindow.getLatestListPopupWindow().getListView().getChildCount() == 1);
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        assertEquals("alina", ((TextView) suggestions.getChildAt(0)).getText().toString());
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        input.append("look");
        post.performClick();
        RecyclerView list = screen.findViewById(R.id.commentsRecyclerView);
        waitFor(() -> list.getChildCount() == 1);
        synchronized (server.store()) {
            assertEquals("Nice [[@alina]] look", server.store().comments.values().iterator().next().text);
        }
        TextView row = list.getChildAt(0).findViewById(R.id.commentTextView);
        assertEquals("talker  Nice @alina look", row.getText().toString());
        Spanned shown = (Spanned) row.getText();
        for (ClickableSpan span : shown.getSpans(0, shown.length(), ClickableSpan.class))
            if (shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString().contains("@alina")) span.onClick(row);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserProfilePageActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(alina, profile.getStringExtra("profile_id"));
        input.setText("Thanks all");
        post.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        waitFor(() -> !list.getItemAnimator().isRunning()); // a swipe is handed on only once the rows stand still
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("talker  Thanks all", ((TextView) item.findViewById(R.id.commentTextView)).getText().toString());
        new Instrumentation().callActivityOnResume(page); // back on the quest page
        assertEquals("2", count.getText().toString());

        int w = item.getWidth();
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, w - 10, y, down);
        for (int x = w - 20; x >= 10; x -= 10) touch(list, MotionEvent.ACTION_MOVE, x, y, down);
        touch(list, MotionEvent.ACTION_UP, 10, y, down);
        for (int i = 0; i < 30; i++) frame(list);
        down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, w - 20, y, down);
        touch(list, MotionEvent.ACTION_UP, w - 20, y, down);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        synchronized (server.store()) {
            assertEquals("Nice [[@alina]] look", server.store().comments.values().iterator().next().text);
            assertEquals(1, server.store().comments.size());
        }
    }

    @Test
    public void inboxListsTabsOpensByTypeAndMarksRead() throws Exception {
        String me = register("inboxer", "secret1"), voter = register("voter", "secret1"), star = register("star", "secret1");
        String poll = startQuest(me, "a red dress", "tags", "dresses", "item_relation", "6");
        post("vote", "user_id", voter, "quest_id", poll, "vote", "1");
        post("add_find", "user_id", voter, "quest_id", poll, "url", "https://shop.example/p/1", "title", "Red dress", "image", "", "price", "10", "tags", "");
        post("comments_add", "user_id", voter, "quest_id", poll, "comment", "so nice");
        post("follow_user", "user_id", voter, "handle", "inboxer");
        post("follow_user", "user_id", me, "handle", "star");
        post("follow_user", "user_id", star, "handle", "voter");
        signIn(me, "inboxer", true);

        ShadowConnectivityManager net = shadowOf(context().getSystemService(ConnectivityManager.class));
        NetworkInfo online = context().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        net.setActiveNetworkInfo(null);
        NotificationActivity inbox = launch(NotificationActivity.class, new Intent(context(), NotificationActivity.class));
        TextView retry = inbox.findViewById(R.id.retryText);
        retry.performClick();
        assertNotNull(retry.getAnimation());
        net.setActiveNetworkInfo(online);
        retry.performClick();
        assertNull(inbox.findViewById(R.id.retryText));

        ViewGroup strip = (ViewGroup) ((ViewGroup) inbox.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("You", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("FOLLOWING", ((TextView) strip.getChildAt(1)).getText().toString());
        ViewPager pager = inbox.findViewById(R.id.container);
        RecyclerView you = pager.getChildAt(0).findViewById(R.id.recyclerView), following = pager.getChildAt(1).findViewById(R.id.recyclerView);
        waitFor(() -> you.getChildCount() == 4);
        String[][] rows = {{"@voter started following you", FollowerFollowingActivity.class.getName(), "profileID", me},
                {"@voter commented on your quest", SingleQuestDetailActivity.class.getName(), "quest_id", poll},
                {"@voter added a find to your quest", SingleQuestDetailActivity.class.getName(), "quest_id", poll},
                {"@voter voted on your quest", SingleQuestDetailActivity.class.getName(), "quest_id", poll}};
        for (int i = 0; i < 4; i++) {
            TextView text = you.getChildAt(i).findViewById(R.id.textTextView);
            assertTrue(text.getText().toString().startsWith(rows[i][0] + "\n"));
            assertEquals(Typeface.SANS_SERIF, text.getTypeface());
            you.getChildAt(i).performClick();
            Intent next = shadowOf(inbox).getNextStartedActivity();
            assertEquals(rows[i][1], next.getComponent().getClassName());
            assertEquals(rows[i][3], next.getStringExtra(rows[i][2]));
        }
        strip.getChildAt(1).performClick();
        waitFor(() -> pager.getCurrentItem() == 1 && following.getChildCount() == 1);
        assertTrue(((TextView) following.getChildAt(0).findViewById(R.id.textTextView)).getText().toString().startsWith("@star started following @voter\n"));
        following.getChildAt(0).performClick();
        Intent next = shadowOf(inbox).getNextStartedActivity();
        assertEquals(UserProfilePageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(voter, next.getStringExtra("profile_id"));
        waitFor(() -> {
            JSONArray read = post("get_notif", "user_id", me, "ntype", "U").getJSONObject("result").getJSONArray("notifications_data");
            for (int i = 0; i < read.length(); i++) if (!read.getJSONObject(i).getString("status").equals("READ")) return false;
            return read.length() == 4;
        });
    }

    @Test
    public void pushMessagesOpenTheirScreensAndTokenIsSent() throws Exception {
        String me = register("pushed", "secret1");
        String quest = startQuest(me, "a red dress", "tags", "dresses", "item_relation", "6");
        signIn(me, "pushed", true);
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        String[][] pushes = {{"QUEST_VOTE_" + quest, SingleQuestDetailActivity.class.getName(), "quest_id", quest},
                {"SUBMISSION_ADDED_" + quest, SingleQuestDetailActivity.class.getName(), "quest_id", quest},
                {"FOLLOW_USER_" + me, FollowerFollowingActivity.class.getName(), "profileID", me},
                {"COLLECTION_dresses", SearchedActivity.class.getName(), "tag", "dresses"},
                {"BLOG_https://blog.example/post", WebViewActivity.class.getName(), "url", "https://blog.example/post"}};
        for (String[] push : pushes) {
            Bundle sent = new Bundle();
            sent.putString("identifier", push[0]);
            sent.putString("message", "about " + push[0]);
            if (!push[0].startsWith("BLOG")) sent.putString("gcm.notification.title", "News " + push[0]);
            if (push[0].startsWith("QUEST")) sent.putString("image", new JSONObject().put("1", "http://localhost:" + server.port() + "/img/avatar.jpg").toString());
            fcm.onMessageReceived(new RemoteMessage(sent));
            Notification n = shadowOf(manager).getNotification(("about " + push[0]).hashCode());
            assertEquals(push[0].startsWith("BLOG") ? "VelsaVio" : "News " + push[0], n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(push[0].startsWith("QUEST"), n.extras.get(Notification.EXTRA_PICTURE) instanceof Bitmap);
            n.contentIntent.send();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(push[1], next.getComponent().getClassName());
            assertEquals(push[3], next.getStringExtra(push[2]));
            assertEquals(push[1], launch((Class<? extends Activity>) Class.forName(push[1]), next).getClass().getName());
        }
        // a second find push, for another quest, leaves the first notification opening its own quest
        Bundle second = new Bundle();
        second.putString("identifier", "SUBMISSION_ADDED_" + startQuest(me, "blue heels", "tags", "heels", "item_relation", "2"));
        second.putString("message", "a find for your heels");
        fcm.onMessageReceived(new RemoteMessage(second));
        shadowOf(manager).getNotification(("about SUBMISSION_ADDED_" + quest).hashCode()).contentIntent.send();
        assertEquals(quest, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("quest_id"));

        post("login", "email", "pushed@mail.example", "password", AppUtils.md5Hex("secret1"), "gcm_regid", "old-token");
        SharedPreferences gcm = context().getSharedPreferences("gcm", 0);
        gcm.edit().putString("gcm", "old-token").commit();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> gcm.getString("gcm", "").equals(token));
        synchronized (server.store()) {
            assertEquals(token, server.store().users.get(Integer.parseInt(me)).gcm);
        }
    }

    @Test
    public void inboxRecreatedOnRotationListsItsNotifications() throws Exception {
        String me = register("turner", "secret1");
        post("follow_user", "user_id", register("spinner", "secret1"), "handle", "turner");
        signIn(me, "turner", true);
        Intent open = new Intent(context(), NotificationActivity.class);
        org.robolectric.android.controller.ActivityController<NotificationActivity> inbox = Robolectric.buildActivity(NotificationActivity.class, open).setup();
        waitFor(() -> ((RecyclerView) ((ViewPager) inbox.get().findViewById(R.id.container)).getChildAt(0).findViewById(R.id.recyclerView)).getChildCount() == 1);
        Bundle state = new Bundle(); // turned: the system saves its state and starts it again from that
        inbox.saveInstanceState(state).pause().stop().destroy();
        ViewPager pager = Robolectric.buildActivity(NotificationActivity.class, open).setup(state).get().findViewById(R.id.container);
        waitFor(() -> pager.getChildCount() > 0 && ((RecyclerView) pager.getChildAt(0).findViewById(R.id.recyclerView)).getChildCount() == 1);
        TextView text = ((RecyclerView) pager.getChildAt(0).findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.textTextView);
        assertTrue(text.getText().toString().startsWith("@spinner started following you\n"));
    }
}
