package app.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;


import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppTestBase {

    private static List<CheckBox> boxes(View v, List<CheckBox> into) {
        if (v instanceof CheckBox) into.add((CheckBox) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) boxes(((ViewGroup) v).getChildAt(i), into);
        return into;
    }

    private static CheckBox box(View root, String text) {
        for (CheckBox b : boxes(root, new ArrayList<>())) if (b.getText().toString().equals(text)) return b;
        throw new AssertionError("no box " + text);
    }

    @Test
    public void firstRunBuilderRefusesTooFewThenStoresTheFeed() throws Exception {
        String id = register("builder", "secret1");
        signIn(id, "builder", false);
        Activity builder = follow(launch(MainActivity.class, new Intent(context(), MainActivity.class)));
        assertEquals(FeedBuilderActivity.class, builder.getClass());
        View interests = builder.findViewById(R.id.baapLinear), start = builder.findViewById(R.id.startTextView);
        JSONArray offered = post("get_feed_builder", "user_id", id).getJSONArray("result");
        waitFor(() -> boxes(interests, new ArrayList<>()).size() == offered.length());
        for (int i = 0; i < 4; i++) box(interests, offered.getJSONObject(i).getString("display_name")).performClick();
        builder.<CheckBox>findViewById(R.id.womenCheckBox).performClick();
        start.performClick();
        assertNotNull(start.getAnimation());
        box(interests, offered.getJSONObject(4).getString("display_name")).performClick();
        builder.<CheckBox>findViewById(R.id.womenCheckBox).performClick();
        start.clearAnimation();
        start.performClick();
        assertNotNull(start.getAnimation());
        assertEquals("Pick your gender preference", builder.<TextView>findViewById(R.id.chooseText).getText().toString());
        assertTrue(user(id).tags.isEmpty());

        builder.<CheckBox>findViewById(R.id.menCheckBox).performClick();
        start.performClick();
        waitFor(() -> shadowOf(builder).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(builder).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(user(id).feedExists);
        assertEquals(List.of("101", "102", "103", "104", "105", "106", "107", "108", "109"), new ArrayList<>(user(id).tags));
        assertEquals(List.of("309"), new ArrayList<>(user(id).genderTags));
        MainActivity main = (MainActivity) follow(builder);
        assertEquals(1, main.<CustomViewPager>findViewById(R.id.viewpager).getCurrentItem());
    }

    /** Cards on screen, top to bottom, by their description text. */
    private static List<String> cards(Activity main) {
        List<String> l = new ArrayList<>();
        ViewGroup list = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView d = list.getChildAt(i).findViewById(R.id.descriptionTextView);
            if (d != null) l.add(d.getText().toString());
        }
        return l;
    }

    @Test
    public void editingInterestsStoresThemAndReloadsTheFeed() throws Exception {
        String id = register("editor", "secret1"), other = register("watcher", "secret1");
        post("set_feed", "user_id", id, "tags", "101,102,103,104,105,106,107,108,109", "gender_tags", "299");
        startQuest(other, "A steel watch like this", "tags", "watches", "gender", "women");
        signIn(id, "editor", true);
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
        View interests = main.findViewById(R.id.baapLinear);
        waitFor(() -> boxes(interests, new ArrayList<>()).size() == 10 && !cards(main).isEmpty());
        assertFalse(cards(main).contains("A steel watch like this"));
        for (CheckBox b : boxes(interests, new ArrayList<>()))
            assertEquals(b.getText().toString(), List.of("Dresses", "Tops", "Ethnic wear", "Footwear", "Bags").contains(b.getText().toString()), b.isChecked());
        assertTrue(main.<CheckBox>findViewById(R.id.womenCheckBox).isChecked());
        assertFalse(main.<CheckBox>findViewById(R.id.menCheckBox).isChecked());

        CustomViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        box(interests, "Watches").performClick();
        main.findViewById(R.id.startTextView).performClick();
        waitFor(() -> "Feed refreshed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(user(id).tags.contains("113"));
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> cards(main).contains("A steel watch like this"));
    }

    @Test
    public void updateDialogOnlyWhenMinVersionIsAbove28() throws Exception {
        signIn(register("updater", "secret1"), "updater", true);
        launch(MainActivity.class, new Intent(context(), MainActivity.class));
        waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("min_version", "2.9"));
        try {
            MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("This version is not supported anymore. Please Update the VelsaVio.", shadowOf(update).getMessage().toString());
            update.onBackPressed();
            assertTrue(update.isShowing());
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(main::isFinishing);
            assertEquals("market://details?id=app.velsavio", shadowOf(main).getNextStartedActivity().getDataString());
        } finally {
            FirebaseRemoteConfig.getInstance().setDefaults(Collections.emptyMap());
        }
    }

    /** Pulls the list down by hand, as a finger does. */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 600, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    @Test
    public void homeFeedPagesRefreshesAndOpensAQuest() throws Exception {
        String id = register("reader", "secret1"), other = register("poster", "secret1");
        post("set_feed", "user_id", id, "tags", "116", "gender_tags", "299");
        for (int i = 1; i <= 40; i++) startQuest(other, "Sneaker number " + i, "tags", "sneakers", "gender", "women");
        signIn(id, "reader", true);
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        View first = list.getChildAt(0);
        assertEquals("Sneaker number 40", text(first, R.id.descriptionTextView));
        assertEquals("0", text(first, R.id.viewsTextView));
        assertEquals("Needs help (0 Answers)", text(first, R.id.findsCount));
        waitFor(() -> ((ImageView) first.findViewById(R.id.imageView)).getDrawable() != null);
        // 40 quests and 4 cards in pages of 15, then the footer
        waitFor(() -> { list.scrollBy(0, 100000); return list.getAdapter().getItemCount() == 45; });

        String fresh = startQuest(other, "A fresh pair", "tags", "sneakers", "gender", "women");
        list.scrollToPosition(0);
        waitFor(() -> !list.canScrollVertically(-1));
        pull(main.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> list.getChildCount() > 0 && cards(main).get(0).equals("A fresh pair"));
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent quest = shadowOf(main).peekNextStartedActivity();
        assertEquals(QuestDetailsActivity.class.getName(), quest.getComponent().getClassName());
        assertEquals(fresh, quest.getStringExtra("quest_id"));
        assertEquals(0, ((ViewPager) follow(main).findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void homeFeedCardsToolbarAndBellOpenTheirScreensOfflineSaysSo() throws Exception {
        String id = register("tapper", "secret1"), other = register("fan", "secret1");
        post("set_feed", "user_id", id, "tags", "101", "gender_tags", "299");
        for (int i = 1; i <= 4; i++) startQuest(other, "Dress " + i, "tags", "dresses", "gender", "women");
        post("follow_user", "user_id", other, "handle", "tapper");
        signIn(id, "tapper", true);
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
        ImageButton bell = main.findViewById(R.id.action_user_notifications);
        waitFor(() -> bell.getDrawable() != null && shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.notificationnewiconalert);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 9); // 4 quests, 4 seed cards, the footer
        String[][] opens = {{SearchedActivity.class.getName(), "tag", "dresses"},
                {WebViewActivity.class.getName(), "url", "https://www.velsavio.in/blog/ten-ways-to-wear-a-saree"},
                {WebViewActivity.class.getName(), "url", "https://www.velsavio.in/offers/monsoon"},
                {VideoDetailActivity.class.getName(), "video_id", "festive01"}};
        for (int p = 4; p < 8; p++) {
            int at = p;
            list.scrollToPosition(at);
            waitFor(() -> list.findViewHolderForAdapterPosition(at) != null);
            list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.card_view).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(opens[p - 4][0], next.getComponent().getClassName());
            assertEquals(opens[p - 4][2], next.getStringExtra(opens[p - 4][1]));
        }
        main.findViewById(R.id.action_user_profile).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfilePageActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id, profile.getStringExtra("profile_id"));
        bell.performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.action_search).performClick();
        assertEquals(SearchInitialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(MainActivity.class, new Intent(context(), MainActivity.class));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No Connectivity!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void builderSendsEveryPickAfterAFailedSubmit() throws Exception {
        signIn(register("retrier", "secret1"), "retrier", false);
        FeedBuilderActivity builder = launch(FeedBuilderActivity.class, new Intent(context(), FeedBuilderActivity.class));
        View interests = builder.findViewById(R.id.baapLinear);
        waitFor(() -> boxes(interests, new ArrayList<>()).size() == 10);
        for (String name : List.of("Dresses", "Tops", "Ethnic wear", "Footwear", "Bags")) box(interests, name).performClick();
        builder.<CheckBox>findViewById(R.id.womenCheckBox).performClick();
        int port = server.port();
        server.stop();
        builder.findViewById(R.id.startTextView).performClick();
        waitFor(() -> builder.findViewById(R.id.snackbar_text) != null);
        assertEquals("Network Error!", builder.<TextView>findViewById(R.id.snackbar_text).getText().toString());
        server = app.velsavio.server.VelsaVioServer.start(port);
        String id = register("retrier", "secret1");
        signIn(id, "retrier", false);
        box(interests, "Jewellery").performClick();
        builder.findViewById(R.id.startTextView).performClick();
        waitFor(() -> user(id).feedExists);
        assertEquals(List.of("101", "102", "103", "104", "105", "106", "107", "108", "109", "110", "111"), new ArrayList<>(user(id).tags));
    }
}
