package app.velsavio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class QuestTest extends AppTestBase {

    /** Signs in a new user whose feed holds the tag (one per test: the server lives for the class), answers the laid out feed. */
    private static RecyclerView feed(String handle, String tagId) throws Exception {
        String me = register(handle, "secret1");
        post("set_feed", "user_id", me, "tags", tagId);
        signIn(me, handle, true);
        RecyclerView list = launch(MainActivity.class, new Intent(context(), MainActivity.class)).findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static QuestDetailsActivity open(RecyclerView feed, int card) {
        feed.getChildAt(card).findViewById(R.id.card_view).performClick();
        return (QuestDetailsActivity) follow((Activity) feed.getContext());
    }

    private static View page(ViewPager pager, int position) {
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((android.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void pagerShowsTheQuestThenTheNextRows() throws Exception {
        String owner = register("asker", "secret1"), helper = register("helper", "secret1");
        startQuest(owner, "red maxi dress for a wedding", "tags", "dresses, maxi dress", "item_relation", "2");
        String second = startQuest(owner, "a dress like this", "tags", "dresses", "item_relation", "2");
        post("add_find", "user_id", helper, "quest_id", second, "url", "https://shop.example/p/1", "title", "Red dress", "image", "", "price", "", "tags", "");
        post("comments_add", "user_id", helper, "quest_id", second, "comment", "love it");
        QuestDetailsActivity pager = open(feed("viewer", "101"), 0);
        ViewPager rows = pager.findViewById(R.id.container);
        View page = page(rows, 0);
        waitFor(() -> text(page, R.id.handleTextView).equals("asker"));
        assertEquals("a dress like this", text(page, R.id.descriptionTextView));
        assertEquals("1", text(page, R.id.commentsCountTextView));
        waitFor(() -> ((ImageView) page.findViewById(R.id.handleImage)).getDrawable() != null);
        assertEquals("Red dress", text(((ViewGroup) page.findViewById(R.id.findsLinearLayout)).getChildAt(0), R.id.descriptionTextView));
        TextView tag = (TextView) ((LinearLayout) page.findViewById(R.id.tagLinearLayout)).getChildAt(0);
        assertEquals("dresses", tag.getText().toString());
        tag.performClick();
        assertEquals("101", started(pager, SearchedActivity.class).getStringExtra("tagID"));
        ((View) page.findViewById(R.id.handleTextView).getParent()).performClick();
        assertEquals(owner, started(pager, UserProfilePageActivity.class).getStringExtra("profile_id"));

        View next = page(rows, 1);
        assertEquals("red maxi dress for a wedding", text(next, R.id.descriptionTextView));
        RecyclerView similar = next.findViewById(R.id.similarRecycler);
        waitFor(() -> similar.getChildCount() > 0 && similar.getChildAt(0).findViewById(R.id.descriptionTextView) != null);
        assertEquals("a dress like this", text(similar.getChildAt(0), R.id.descriptionTextView));
        similar.getChildAt(0).performClick();
        assertEquals(second, started(pager, SingleQuestDetailActivity.class).getStringExtra("quest_id"));

        page(rows, 2).findViewById(R.id.frame).performClick();
        assertEquals("dresses", started(pager, SearchedActivity.class).getStringExtra("tag"));
        page(rows, 3).performClick();
        assertEquals("https://www.velsavio.in/blog/ten-ways-to-wear-a-saree", started(pager, WebViewActivity.class).getStringExtra("url"));
        page(rows, 4).performClick();
        assertEquals("https://www.velsavio.in/offers/monsoon", started(pager, WebViewActivity.class).getStringExtra("url"));
        page(rows, 5).performClick();
        assertEquals("festive01", started(pager, VideoDetailActivity.class).getStringExtra("video_id"));
    }

    @Test
    public void singleQuestShowsItsStateOrTheLoadFailure() throws Exception {
        String owner = register("owner", "secret1");
        String live = startQuest(owner, "blue denim jacket", "tags", "jeans", "item_relation", "2"), removed = startQuest(owner, "old heels", "tags", "heels", "item_relation", "2");
        String held = startQuest(owner, "a saree", "tags", "sarees", "item_relation", "2");
        post("delete_quest", "user_id", owner, "quest_id", removed);
        synchronized (server.store()) {
            server.store().quests.get(Integer.parseInt(held)).active = "M"; // an admin holds it for moderation
        }
        signIn(register("reader", "secret1"), "reader", true);
        Activity quest = launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", live));
        waitFor(() -> quest.findViewById(R.id.handleTextView) != null && text(quest, R.id.handleTextView).equals("owner"));
        assertEquals("blue denim jacket", text(quest, R.id.descriptionTextView));
        assertEquals("jeans", ((TextView) ((ViewGroup) quest.findViewById(R.id.tagLinearLayout)).getChildAt(0)).getText().toString());
        Activity gone = launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", removed));
        waitFor(() -> gone.findViewById(R.id.textView) != null);
        assertEquals("This quest has been removed.", text(gone, R.id.textView));
        Activity moderated = launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", held));
        waitFor(() -> moderated.findViewById(R.id.textView) != null);
        assertEquals("This quest is under moderation.", text(moderated, R.id.textView));
        launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", "999"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Sorry we could not load this quest. Please try again later",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void votesCountOnceAndStayAfterReopening() throws Exception {
        String owner = register("poller", "secret1");
        String poll = startQuest(owner, "this top or not?", "tags", "tops", "item_relation", "6");
        String other = startQuest(owner, "this crop top?", "tags", "tops", "item_relation", "6"), linked = startQuest(owner, "this tee?", "tags", "jeans", "item_relation", "6");
        for (String nay : new String[]{"nay1", "nay2"}) post("vote", "user_id", register(nay, "secret1"), "quest_id", poll, "vote", "2");
        RecyclerView feed = feed("voter", "103");
        View card = feed.getChildAt(1);
        card.findViewById(R.id.yesButton).performClick();
        waitFor(() -> text(card, R.id.findsCount).equals("3 Votes"));
        waitFor(() -> text(card, R.id.yayProgressText).equals("33%"));
        assertEquals("67%", text(card, R.id.nayProgressText));
        synchronized (server.store()) {
            assertEquals(3, server.store().quests.get(Integer.parseInt(poll)).votes.size());
        }
        QuestDetailsActivity pager = open(feed, 1);
        ViewPager rows = pager.findViewById(R.id.container);
        View page = page(rows, 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.voteLoader).getVisibility());
        assertEquals("33%", text(page, R.id.yayProgressText));
        assertEquals("3", text(page, R.id.savedByTextView));
        View first = page(rows, 0);
        waitFor(() -> first.findViewById(R.id.voteButtonLayout).getVisibility() == View.VISIBLE);
        first.findViewById(R.id.nayButton).performClick();
        waitFor(() -> text(first, R.id.savedByTextView).equals("1"));
        waitFor(() -> text(first, R.id.nayProgressText).equals("100%"));
        Activity again = launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", other).putExtra("yayNay", true));
        waitFor(() -> text(again, R.id.nayProgressText).equals("100%"));
        assertEquals("1", text(again, R.id.savedByTextView));
        synchronized (server.store()) {
            assertEquals(Integer.valueOf(2), server.store().quests.get(Integer.parseInt(other)).votes.values().iterator().next());
        }
        Activity single = launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", linked));
        waitFor(() -> single.findViewById(R.id.voteButtonLayout) != null && single.findViewById(R.id.voteButtonLayout).getVisibility() == View.VISIBLE);
        single.findViewById(R.id.yayButton).performClick();
        waitFor(() -> text(single, R.id.yayProgressText).equals("100%"));
        assertEquals("1", text(single, R.id.savedByTextView));
        synchronized (server.store()) {
            assertEquals(Integer.valueOf(1), server.store().quests.get(Integer.parseInt(linked)).votes.values().iterator().next());
        }
    }

    @Test
    public void shareSendsTheQuestLink() throws Exception {
        String quest = startQuest(register("sharer", "secret1"), "green kurta", "tags", "kurtas", "item_relation", "2");
        QuestDetailsActivity pager = open(feed("friend", "105"), 0);
        Activity single = launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", quest));
        for (Activity screen : new Activity[]{pager, single}) {
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Hey you have to check this out:\nhttps://www.velsavio.in/quest/show/" + quest,
                    ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void tappingTheQuestImageOpensItFullScreen() throws Exception {
        String quest = startQuest(register("pictured", "secret1"), "black handbag", "tags", "handbags", "item_relation", "2");
        signIn(register("looker", "secret1"), "looker", true);
        Activity single = launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", quest));
        waitFor(() -> single.findViewById(R.id.handleTextView) != null && text(single, R.id.handleTextView).length() > 0);
        single.findViewById(R.id.imageView).performClick();
        Activity full = follow(single);
        assertEquals(FullScreenImageActivity.class, full.getClass());
        synchronized (server.store()) {
            assertEquals(server.store().quests.get(Integer.parseInt(quest)).image, full.getIntent().getStringExtra("image"));
        }
        waitFor(() -> ((ImageView) full.findViewById(R.id.fullImage)).getDrawable() != null);
    }

    @Test
    public void offlineTheQuestScreensStillAnswer() throws Exception {
        startQuest(register("keeper", "secret1"), "steel watch", "tags", "watches", "item_relation", "2");
        feed("commuter", "113");
        int port = server.port();
        server.stop();
        // the app opened again while offline keeps its feed but clears the saved states; Retry once the device is online
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        RecyclerView kept = launch(MainActivity.class, new Intent(context(), MainActivity.class)).findViewById(R.id.recyclerView);
        shadowOf(network).setActiveNetworkInfo(online);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> kept.getAdapter() != null && kept.getAdapter().getItemCount() > 2);
        kept.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        kept.layout(0, 0, 1080, 4000);
        QuestDetailsActivity pager = open(kept, 0);
        page(pager.findViewById(R.id.container), 0).findViewById(R.id.savedByTextView).performClick(); // saving a quest opens the save form
        started(pager, SaveFormActivity.class);
        // a quest's link that can't be loaded says so
        launch(SingleQuestDetailActivity.class, new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", "1"));
        waitFor(() -> "Sorry we could not load this quest. Please try again later".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        server = app.velsavio.server.VelsaVioServer.start(port);
    }

    /** Add find on the page: a link the server's parser can't read, submitted as it is from "It's taking time"; answers the toast. */
    private static String addUnreadLink(View page) throws Exception {
        page.findViewById(R.id.helpAddFind).performClick();
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) ask.findViewById(R.id.urlEditText)).setText("localhost:1/gone.html");
        ask.findViewById(R.id.submitButton).performClick();
        return submitUnread(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void findOnTheQuestPagerThatIsNotTakenSaysSo() throws Exception {
        String owner = register("seller", "secret1");
        String quest = startQuest(owner, "pearl necklace", "tags", "necklaces", "item_relation", "2");
        QuestDetailsActivity pager = open(feed("gifter", "111"), 0);
        View page = page(pager.findViewById(R.id.container), 0);
        waitFor(() -> page.findViewById(R.id.helpAddFind).getVisibility() == View.VISIBLE);
        post("delete_quest", "user_id", owner, "quest_id", quest); // the owner removes the quest meanwhile
        assertEquals("No such quest", addUnreadLink(page));
        int port = server.port();
        server.stop();
        assertEquals("Network error!", addUnreadLink(page));
        server = app.velsavio.server.VelsaVioServer.start(port);
    }
}
