package app.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import app.velsavio.database.DatabaseManager;

import java.time.Duration;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ExploreTest extends AppTestBase {

    private static final String SITE = "https://www.velsavio.in/";
    private static String maker;

    /** Someone else's quests on the server: 16 kurtas and, newest, a saree poll. */
    @Before
    public void seedQuests() throws Exception {
        synchronized (server.store()) {
            if (maker != null && server.store().users.containsKey(Integer.parseInt(maker))) return;
        }
        maker = register("maker", "secret1");
        for (int i = 1; i <= 16; i++) startQuest(maker, "Kurta number " + i, "tags", "kurtas", "item_relation", "2");
        startQuest(maker, "Which saree for the wedding?", "tags", "sarees", "item_relation", "6");
    }

    private static Activity signedInStart(String handle, Intent intent) throws Exception {
        signIn(register(handle, "secret1"), handle, true);
        SplashScreen splash = launch(SplashScreen.class, intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        return follow(splash); // the main screen
    }

    /** The card at the adapter position, scrolled into view. */
    private static View card(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View tab(Activity hub, int position) {
        return hub.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    /** The quest pager the last click opened, showing the quest. */
    private static void opensQuest(Activity from, String table, String description) throws Exception {
        Activity pager = follow(from);
        assertEquals(table, pager.getIntent().getStringExtra("table"));
        waitFor(() -> hasText(pager.getWindow().getDecorView(), description));
    }

    private static boolean hasText(View view, String text) {
        boolean found = view instanceof TextView && ((TextView) view).getText().toString().equals(text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found |= hasText(((ViewGroup) view).getChildAt(i), text);
        return found;
    }

    @Test
    public void exploreHubFromHomeAndLinks() throws Exception {
        Activity main = signedInStart("hubber", new Intent(context(), SplashScreen.class));
        main.findViewById(R.id.action_search).performClick();
        Activity hub = follow(main);
        assertEquals(SearchInitialActivity.class, hub.getClass());
        assertEquals(0, ((ViewPager) hub.findViewById(R.id.container)).getCurrentItem());
        RecyclerView explore = tab(hub, 0).findViewById(R.id.trendingRecycler);
        waitFor(() -> explore.getAdapter().getItemCount() >= 16); // the Quests tab's first page of 15 cards and the footer
        Cursor quest = DatabaseManager.getInstance().open().rawQuery("SELECT _id, DESCRIPTION FROM TRENDING WHERE IS_QUEST = 'Y' LIMIT 1", null);
        quest.moveToFirst();
        assertTrue(hasText(card(explore, quest.getInt(0) - 1), quest.getString(1)));
        quest.close();
        DatabaseManager.getInstance().close();
        hub.findViewById(R.id.searchBox).performClick();
        started(hub, SearchActivity.class);

        Activity linked = follow(signedInStart("linker", new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "explore/quests"))));
        assertEquals(1, ((ViewPager) linked.findViewById(R.id.container)).getCurrentItem());
        linked = follow(signedInStart("linker2", new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "contests/all"))));
        assertEquals(3, ((ViewPager) linked.findViewById(R.id.container)).getCurrentItem());
        linked = follow(signedInStart("linker3", new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "blog"))));
        assertEquals(SITE + "blog", started(linked, WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void trendingPagesRefreshesOpensVotesAndSaves() throws Exception {
        String me = register("trender", "secret1");
        signIn(me, "trender", true);
        Activity hub = launch(SearchInitialActivity.class, new Intent(context(), SearchInitialActivity.class).putExtra("explore", 1));
        SwipeRefreshLayout refresh = tab(hub, 1).findViewById(R.id.swipeRefreshLayout);
        RecyclerView cards = refresh.findViewById(R.id.recyclerView);
        waitFor(() -> cards.getAdapter().getItemCount() >= 16); // a page of 15 cards and the footer
        cards.scrollBy(0, 2000);
        waitFor(() -> cards.getAdapter().getItemCount() == 21); // 17 quests and 3 seed cards

        startQuest(maker, "Fresh heels", "tags", "heels", "item_relation", "2");
        cards.scrollToPosition(0);
        waitFor(() -> !cards.canScrollVertically(-1));
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 800, 0));
        waitFor(() -> {
            Cursor c = DatabaseManager.getInstance().open().rawQuery("SELECT * FROM TRENDING WHERE DESCRIPTION = 'Fresh heels'", null);
            boolean stored = c.getCount() == 1;
            c.close();
            DatabaseManager.getInstance().close();
            return stored && cards.getAdapter() != null;
        });

        boolean voted = false, opened = false;
        for (int i = 0; !voted || !opened; i++) {
            View c = card(cards, i);
            if (!voted && c.findViewById(R.id.yesButton) != null) {
                c.findViewById(R.id.yesButton).performClick();
                waitFor(() -> {
                    synchronized (server.store()) {
                        return server.store().quests.values().stream().anyMatch(q -> q.votes.containsKey(Integer.parseInt(me)));
                    }
                });
                voted = true;
            } else if (!opened && c.findViewById(R.id.saveButtonImage) != null) {
                c.findViewById(R.id.saveButtonImage).performClick();
                assertEquals("trending_page", started(hub, SaveFormActivity.class).getStringExtra("page"));
                c.findViewById(R.id.card_view).performClick();
                opensQuest(hub, "TRENDING", text(c, R.id.descriptionTextView));
                opened = true;
            }
        }
    }

    @Test
    public void searchSuggestsRemembersAndClears() throws Exception {
        String fan = post("register", "user_id", "-1", "email", "kurtfan@mail.example", "handle", "kurtfan", "password", "x",
                "first_name", "Kurt", "last_name", "Fan").getJSONObject("result").getString("ID");
        signIn(fan, "kurtfan", true);
        SearchActivity search = launch(SearchActivity.class, new Intent(context(), SearchActivity.class));
        EditText box = search.findViewById(R.id.searchEditText);
        box.setText("kurt");
        RecyclerView quests = search.findViewById(R.id.listView), collections = search.findViewById(R.id.collectionsList),
                users = search.findViewById(R.id.usersList);
        waitFor(() -> users.getChildCount() == 1 && collections.getChildCount() == 1 && quests.getChildCount() == 1);
        assertEquals("kurtas", ((TextView) quests.getChildAt(0)).getText().toString());
        assertEquals("Kurtas", text(collections.getChildAt(0), R.id.nameText));
        assertEquals("16 quests", text(collections.getChildAt(0), R.id.detailsText));
        assertEquals("Kurt Fan", text(users.getChildAt(0), R.id.nameText));
        assertEquals("kurtfan", text(users.getChildAt(0), R.id.detailsText));
        quests.getChildAt(0).performClick();
        assertEquals("kurtas", started(search, SearchedActivity.class).getStringExtra("tag"));
        collections.getChildAt(0).performClick();
        assertEquals("kurtas", started(search, SearchedActivity.class).getStringExtra("tag"));
        users.getChildAt(0).performClick();
        assertEquals(fan, started(search, UserProfilePageActivity.class).getStringExtra("profile_id"));

        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity results = follow(search);
        assertEquals("kurt", results.getIntent().getStringExtra("tag"));
        waitFor(() -> ((RecyclerView) results.findViewById(R.id.recyclerView)).getAdapter().getItemCount() >= 16);

        box.setText("zzqx");
        waitFor(() -> quests.getChildCount() == 1 && ((TextView) quests.getChildAt(0)).getText().toString().equals("No results found!"));

        box.setText("");
        RecyclerView recent = search.findViewById(R.id.recentSearchLinear), trending = search.findViewById(R.id.trendingSearchLinear);
        waitFor(() -> recent.getChildCount() == 1 && trending.getChildCount() > 0);
        assertEquals("kurt", text(recent.getChildAt(0), R.id.textView));
        boolean listed = false; // the search counts among the trending searches
        for (int i = 0; i < trending.getChildCount(); i++) listed |= text(trending.getChildAt(i), R.id.textView).equals("kurt");
        assertTrue(listed);
        search.findViewById(R.id.clearRecents).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertFalse(search.getSharedPreferences("recents", Context.MODE_PRIVATE).contains("0"));
    }

    @Test
    public void searchedPagesTagCollectionAndSlug() throws Exception {
        signIn(register("seeker", "secret1"), "seeker", true);
        Activity tag = launch(SearchedActivity.class, new Intent(context(), SearchedActivity.class).putExtra("tag", "kurtas"));
        RecyclerView list = tag.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() >= 16);
        list.scrollBy(0, 3000);
        waitFor(() -> list.getAdapter().getItemCount() == 17); // 16 kurtas and the footer
        assertEquals("Kurta number 16", text(card(list, 0), R.id.descriptionTextView));
        card(list, 0).findViewById(R.id.card_view).performClick();
        opensQuest(tag, "SEARCHED", "Kurta number 16");

        Activity collection = launch(SearchedActivity.class, new Intent(context(), SearchedActivity.class).putExtra("tag", "kurtas").putExtra("tagID", "105"));
        waitFor(() -> ((RecyclerView) collection.findViewById(R.id.recyclerView)).getAdapter().getItemCount() >= 16);
        // a link's slug: explore/ethnic-wear/kurtas
        Activity slug = launch(SearchedActivity.class, new Intent(context(), SearchedActivity.class).putExtra("slug", "kurtas"));
        waitFor(() -> ((RecyclerView) slug.findViewById(R.id.recyclerView)).getAdapter().getItemCount() >= 16);
    }

    @Test
    public void categoryLinkShowsCollectionsAndQuests() throws Exception {
        Activity category = follow(signedInStart("browser", new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "explore/ethnic-wear"))));
        assertEquals(SuperCollectionActivity.class, category.getClass());
        RecyclerView list = category.findViewById(R.id.questsRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 19); // the strip, 17 quests and the footer
        RecyclerView strip = (RecyclerView) card(list, 0);
        waitFor(() -> strip.getChildCount() == 2);
        assertEquals("Sarees", text(strip.getChildAt(1), R.id.categoryText));
        card(list, 1).findViewById(R.id.card_view).performClick();
        opensQuest(category, "SUPER_COLLECTION", "Which saree for the wedding?");
        strip.getChildAt(1).performClick();
        Intent results = started(category, SearchedActivity.class);
        assertEquals("sarees", results.getStringExtra("tag"));
        assertEquals("106", results.getStringExtra("tagID"));
    }

    @Test
    public void videoRevealsProductsAsItPlays() throws Exception {
        signIn(register("watcher", "secret1"), "watcher", true);
        Activity hub = launch(SearchInitialActivity.class, new Intent(context(), SearchInitialActivity.class));
        ((ViewGroup) ((ViewGroup) hub.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        ViewGroup rows = tab(hub, 2).findViewById(R.id.linearLayout);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Lookbooks", text(rows.getChildAt(0), R.id.title));
        RecyclerView videos = rows.getChildAt(0).findViewById(R.id.recyclerView);
        waitFor(() -> videos.getChildCount() == 2);
        assertEquals("3 Products", text(videos.getChildAt(0), R.id.countText));
        videos.getChildAt(0).performClick();
        Activity video = follow(hub);
        assertEquals("festive01", video.getIntent().getStringExtra("video_id"));
        RecyclerView products = video.findViewById(R.id.recyclerView);
        Thread.sleep(500); // the products arrive while the video starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, products.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> products.getAdapter().getItemCount() == 1);
        assertEquals("Silk kurta", text(card(products, 0), R.id.textView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor(() -> products.getAdapter().getItemCount() == 2);
        card(products, 1).performClick();
        assertEquals("https://shop.velsavio.in/p/jhumka", started(video, WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void contestsOpenTheirPage() throws Exception {
        signIn(register("contender", "secret1"), "contender", true);
        Activity hub = launch(SearchInitialActivity.class, new Intent(context(), SearchInitialActivity.class).putExtra("explore", 3));
        ViewGroup rows = tab(hub, 3).findViewById(R.id.linearLayout);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Live contests", text(rows.getChildAt(0), R.id.title));
        RecyclerView live = rows.getChildAt(0).findViewById(R.id.recyclerView);
        waitFor(() -> live.getChildCount() == 1);
        assertEquals("Style your saree", text(live.getChildAt(0), R.id.categoryText));
        live.getChildAt(0).performClick();
        Activity web = follow(hub);
        assertEquals(SITE + "contests/style-your-saree?source=mobile", shadowOf((WebView) web.findViewById(R.id.activity_web_view)).getLastLoadedUrl());
    }

    @Test
    public void browserLoadsHandsOnLinksAndGoesBack() throws Exception {
        signIn(register("reader", "secret1"), "reader", true);
        String page = SITE + "blog/ten-ways-to-wear-a-saree";
        Activity web = launch(WebViewActivity.class, new Intent(context(), WebViewActivity.class).putExtra("url", page).putExtra("title", "Blog"));
        WebView view = web.findViewById(R.id.activity_web_view);
        assertEquals(page + "?source=mobile", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        Object[][] links = {{"quest/show/7", SingleQuestDetailActivity.class, "quest_id", "7"},
                {"explore/ethnic-wear", SuperCollectionActivity.class, "super_col", "ethnic-wear"},
                {"explore/quests/maxi-dress", SearchedActivity.class, "tag", "maxi,dress"},
                {"explore/ethnic-wear/kurtas", SearchedActivity.class, "slug", "kurtas"},
                {"explore", SearchInitialActivity.class, "explore", 0}, {"blog", SearchInitialActivity.class, "explore", 2},
                {"contests/all", SearchInitialActivity.class, "explore", 3}};
        for (Object[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(view, SITE + link[0]));
            assertEquals(link[3], started(web, (Class<?>) link[1]).getExtras().get((String) link[2]));
        }
        String other = SITE + "contests/sneaker-week";
        assertFalse(client.shouldOverrideUrlLoading(view, other));
        shadowOf(view).pushEntryToHistory(page);
        shadowOf(view).pushEntryToHistory(other); // the browser went on to it

        shadowOf(web).clickMenuItem(R.id.openBrowser);
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page + "?source=mobile", browser.getDataString());

        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(page, view.getOriginalUrl());
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void trendingRefreshedAndLeftBeforeItsAnswer() throws Exception {
        signIn(register("refresher", "secret1"), "refresher", true);
        org.robolectric.android.controller.ActivityController<SearchInitialActivity> controller = org.robolectric.Robolectric.buildActivity(SearchInitialActivity.class,
                new Intent(context(), SearchInitialActivity.class).putExtra("explore", 1)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        SwipeRefreshLayout refresh = tab(controller.get(), 1).findViewById(R.id.swipeRefreshLayout);
        RecyclerView cards = refresh.findViewById(R.id.recyclerView);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() >= 16);
        waitFor(() -> { // pulls until no page is on its way, so the pull refreshes
            long t = SystemClock.uptimeMillis();
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 800, 0));
            return cards.getAdapter() == null;
        });
        controller.pause().stop().restart().start().resume(); // the user leaves the app and comes back before the answer
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() >= 16);
    }

    @Test
    public void videoPlayingAgainStopsWithTheScreen() throws Exception {
        signIn(register("rewatcher", "secret1"), "rewatcher", true);
        org.robolectric.android.controller.ActivityController<VideoDetailActivity> controller = org.robolectric.Robolectric.buildActivity(VideoDetailActivity.class, new Intent(context(),
                VideoDetailActivity.class).putExtra("video_id", "festive01").putExtra("id", "1").putExtra("title", "Festive lookbook")).setup();
        VideoDetailActivity video = controller.get();
        RecyclerView products = video.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        java.lang.reflect.Field listener = video.youTubePlayer.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        ((com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener) listener.get(video.youTubePlayer)).onPlaying(); // paused and played again
        Thread.sleep(500); // the products arrive
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, products.getAdapter().getItemCount());
    }

    @Test
    public void videosAndContestsShowANetworkFailure() throws Exception {
        signIn(register("offline", "secret1"), "offline", true);
        server.stop();
        Activity hub = launch(SearchInitialActivity.class, new Intent(context(), SearchInitialActivity.class).putExtra("explore", 3));
        waitFor(() -> tab(hub, 2).findViewById(R.id.progressBar).getVisibility() == View.GONE
                && tab(hub, 3).findViewById(R.id.progressBar).getVisibility() == View.GONE && hasText(hub.getWindow().getDecorView(), "Network Error!"));
        server = app.velsavio.server.VelsaVioServer.start(server.port());
    }

    @Test
    public void startQuestLinkStartsFromItsImageWhileMemoryIsCollected() throws Exception {
        signIn(register("copycat", "secret1"), "copycat", true);
        Activity web = launch(WebViewActivity.class, new Intent(context(), WebViewActivity.class).putExtra("url", SITE + "blog").putExtra("title", "Blog"));
        WebView view = web.findViewById(R.id.activity_web_view);
        String image = "http://localhost:" + server.port() + "/img/blog_saree.jpg?w=600";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, SITE + "blog?start_quest=true&image_url=" + image));
        waitFor(() -> {
            System.gc(); // the image arrives while memory is collected
            return shadowOf(web).peekNextStartedActivity() != null;
        });
        assertTrue(new java.io.File(started(web, StartQuestActivity.class).getStringExtra("imagePath")).length() > 0);
    }

    @Test
    public void categoryPageWithNeitherCategoryNorSlugSaysSo() throws Exception {
        signIn(register("stray", "secret1"), "stray", true);
        launch(SuperCollectionActivity.class, new Intent(context(), SuperCollectionActivity.class));
        assertEquals("Sorry we encountered an error", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
