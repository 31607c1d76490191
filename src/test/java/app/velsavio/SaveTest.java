package app.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.libaml.android.view.chip.ChipLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.velsavio.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SaveTest extends AppTestBase {

    /** The quest page as a link, push or notification opens it, once its data has arrived. */
    private static ActivityController<SingleQuestDetailActivity> questPage(String questId) throws Exception {
        ActivityController<SingleQuestDetailActivity> controller = Robolectric.buildActivity(SingleQuestDetailActivity.class,
                new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", questId)).setup();
        SingleQuestDetailActivity page = controller.get();
        waitFor(() -> page.findViewById(R.id.savedByTextView) != null && ((TextView) page.findViewById(R.id.savedByTextView)).length() > 0);
        return controller;
    }

    /** The collections grid once it shows its rows: the "Create" row, then the user's collections as the server answers them. */
    private static RecyclerView grid(Activity form, int rows) throws Exception {
        RecyclerView grid = form.findViewById(R.id.boardsRecycler);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == rows && grid.getChildCount() == rows);
        return grid;
    }

    /** The user's collections on the server, as "name [items]". */
    private static String collections(String userId) {
        StringBuilder b = new StringBuilder();
        synchronized (server.store()) {
            for (Store.Collection c : server.store().collections.values()) if (String.valueOf(c.ownerId).equals(userId)) b.append(c.name).append(" ").append(c.items);
        }
        return b.toString();
    }

    private static int icon(TextView view) {
        return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** Types a name into the save form's new-collection form and taps Create. */
    private static void create(Activity form, String name) {
        ((EditText) form.findViewById(R.id.newBoardEdit)).setText(name);
        form.findViewById(R.id.createBoardText).performClick();
    }

    private static void refused(Activity form, String name, String message) throws Exception {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // earlier snackbars go
        create(form, name);
        waitFor(() -> form.findViewById(R.id.snackbar_text) != null);
        assertEquals(message, ((TextView) form.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void questIsSavedToACollectionAndUnsaved() throws Exception {
        String owner = register("quester", "secret1"), me = register("saver", "secret1");
        String quest = startQuest(owner, "red maxi dress", "tags", "dresses", "item_relation", "2");
        signIn(me, "saver", true);
        ActivityController<SingleQuestDetailActivity> controller = questPage(quest);
        SingleQuestDetailActivity page = controller.get();
        TextView savedBy = page.findViewById(R.id.savedByTextView);
        assertEquals("0", savedBy.getText().toString());
        assertEquals(R.drawable.detailsaveicongrey, icon(savedBy));

        // a new collection: its name is refused when empty, too long or not letters, digits and spaces
        savedBy.performClick();
        Activity form = follow(page);
        RecyclerView grid = grid(form, 1);
        assertEquals("Create a new collection", ((TextView) grid.getChildAt(0).findViewById(R.id.boardNameText)).getText().toString());
        grid.getChildAt(0).performClick();
        refused(form, " ", "Collection name can't be blank!");
        refused(form, "My very long name 123", "Collection name has to be less then 20 characters");
        refused(form, "Party-wear", "Collection name can't have special characters!");
        create(form, "Wedding 2024");
        assertEquals("Wedding 2024", ((TextView) grid(form, 2).getChildAt(1).findViewById(R.id.boardNameText)).getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_submit);
        waitFor(form::isFinishing);
        assertEquals("Wedding 2024 [q" + quest + "]", collections(me));
        controller.pause().resume();
        assertEquals("1", savedBy.getText().toString());
        assertEquals(R.drawable.detailsaveicongreen, icon(savedBy));

        // tapping the saved icon unsaves it
        savedBy.performClick();
        waitFor(() -> savedBy.getText().toString().equals("0"));
        assertEquals(R.drawable.detailsaveicongrey, icon(savedBy));
        assertEquals("Wedding 2024 []", collections(me));

        // saved again into the collection it now has; a taken name is refused
        savedBy.performClick();
        form = follow(page);
        grid = grid(form, 2);
        grid.getChildAt(0).performClick();
        refused(form, "wedding 2024", "Collection with same name already exists!");
        form.findViewById(R.id.cancelCreateBoard).performClick();
        grid(form, 2).getChildAt(1).performClick();
        shadowOf(form).clickMenuItem(R.id.action_submit);
        waitFor(form::isFinishing);
        controller.pause().resume();
        assertEquals("1", savedBy.getText().toString());
        assertEquals("Wedding 2024 [q" + quest + "]", collections(me));
    }

    /** A quest of another user's with a find from a shop's page; answers {quest id, find id}. */
    private static String[] questWithFind(String owner) throws Exception {
        String quest = startQuest(owner, "black block heels", "tags", "heels", "item_relation", "2");
        return new String[]{quest, post("add_find", "user_id", owner, "quest_id", quest, "url", "https://www.shop.example/p/heels",
                "title", "Block heels", "price", "999", "image", "").getJSONObject("result").getString("ID")};
    }

    @Test
    public void findIsHeartedIntoACollectionAndUnsaved() throws Exception {
        String[] ids = questWithFind(register("shopper", "secret1"));
        String me = register("hearter", "secret1");
        signIn(me, "hearter", true);
        ActivityController<SingleQuestDetailActivity> controller = questPage(ids[0]);
        SingleQuestDetailActivity page = controller.get();
        View row = page.findViewById(R.id.findsLinearLayout).findViewWithTag(ids[1]);
        ImageView heart = row.findViewById(R.id.saveButtonImage);
        heart.performClick();
        Activity form = follow(page);
        grid(form, 1).getChildAt(0).performClick();
        create(form, "Shoes");
        shadowOf(form).clickMenuItem(R.id.action_submit);
        waitFor(form::isFinishing);
        assertEquals("Shoes [f" + ids[1] + "]", collections(me));
        controller.pause().resume();
        assertEquals(R.drawable.detailsaveicongreen, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // its page shows what the server holds, and unsaves it
        row.performClick();
        Activity findPage = follow(page);
        TextView saves = findPage.findViewById(R.id.followsText);
        waitFor(() -> saves.getText().toString().equals("1"));
        assertEquals(R.drawable.detailsaveicongreen, icon(saves));
        saves.performClick();
        waitFor(() -> saves.getText().toString().equals("0"));
        assertEquals(R.drawable.detailsaveicongrey, icon(saves));
        assertEquals("Shoes []", collections(me));
    }

    @Test
    public void findPageBuysCopiesThePromoAndGoesBackToTheQuest() throws Exception {
        String[] ids = questWithFind(register("seller", "secret1"));
        signIn(register("buyer", "secret1"), "buyer", true);
        SingleQuestDetailActivity page = questPage(ids[0]).get();
        page.findViewById(R.id.findsLinearLayout).findViewWithTag(ids[1]).performClick();
        Activity find = follow(page);
        assertEquals("shop.example", ((TextView) find.findViewById(R.id.storeText)).getText().toString());
        assertEquals("Block heels", ((TextView) find.findViewById(R.id.productText)).getText().toString());
        ImageView image = find.findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);

        find.findViewById(R.id.buyText).performClick();
        Intent buy = shadowOf(find).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("https://www.shop.example/p/heels", buy.getStringExtra("url"));

        TextView promo = find.findViewById(R.id.promoText);
        assertEquals("CODE: VELSA10", promo.getText().toString());
        promo.performClick();
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) find.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("VELSA10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        find.findViewById(R.id.viewQuest).performClick();
        assertTrue(find.isFinishing()); // back on the quest page it was opened from
    }

    @Test
    public void findIsAddedFromAParsedPageOrWithBlankDetails() throws Exception {
        HttpServer shop = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] jpeg = new OkHttpClient().newCall(new Request.Builder().url("http://localhost:" + server.port() + "/img/avatar.jpg").build()).execute().body().bytes();
        shop.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().equals("/dress.jpg") ? jpeg
                    : "<html><head><title>Red maxi dress | Shop</title><meta property=\"og:image\" content=\"/dress.jpg\"></head><body><b>Rs. 1,499</b></body></html>".getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/dress") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        shop.start();
        String shopUrl = "localhost:" + shop.getAddress().getPort();
        try {
            String quest = startQuest(register("wanter", "secret1"), "red maxi dress", "tags", "dresses", "item_relation", "2");
            signIn(register("helper", "secret1"), "helper", true);
            SingleQuestDetailActivity page = questPage(quest).get();

            // search words become a search in the browser dialog
            Dialog browser = browse(page, "red dress");
            assertEquals("https://www.google.com/search?q=red dress", ((WebView) browser.findViewById(R.id.webView)).getUrl());
            browser.findViewById(R.id.cancel_button).performClick();

            // a page's link: the server reads its title, price, image and tags; the user edits the title
            browser = browse(page, shopUrl + "/dress.html");
            assertEquals("http://" + shopUrl + "/dress.html", ((WebView) browser.findViewById(R.id.webView)).getUrl());
            browser.findViewById(R.id.submitButton).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.titleEditText) != null);
            Dialog confirm = ShadowDialog.getLatestDialog();
            EditText title = confirm.findViewById(R.id.titleEditText);
            assertEquals("Red maxi dress | Shop", title.getText().toString());
            assertEquals("1499", ((EditText) confirm.findViewById(R.id.priceEditText)).getText().toString());
            assertEquals("[maxi dress]", ((ChipLayout) confirm.findViewById(R.id.tagsPresent)).getText().toString());
            title.setText("Red maxi dress");
            confirm.findViewById(R.id.submitButton).performClick();
            waitFor(() -> "Find submitted. Will be live soon".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("[Red maxi dress 1499 http://" + shopUrl + "/dress.jpg [maxi dress]]", finds(quest));

            // a page the parser can't read: "It's taking time", and submitted with blank details
            ShadowToast.reset();
            browse(page, shopUrl + "/gone.html").findViewById(R.id.submitButton).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog slow = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("It's taking time", shadowOf(slow).getTitle().toString());
            slow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> "Find submitted. Will be live soon".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("[Red maxi dress 1499 http://" + shopUrl + "/dress.jpg [maxi dress], localhost http://" + shopUrl + "/gone.html]", finds(quest));
        } finally {
            shop.stop(0);
        }

        // a sponsor's quest shows only the sponsored dialog
        SingleQuestDetailActivity sponsored = questPage(startQuest(register("velsaviostyle", "secret1"), "festive kurtas", "tags", "kurtas", "item_relation", "2")).get();
        sponsored.findViewById(R.id.helpAddFind).performClick();
        Dialog only = ShadowDialog.getLatestDialog();
        assertEquals(null, only.findViewById(R.id.urlEditText));
        only.findViewById(R.id.submitButton).performClick();
        assertTrue(!only.isShowing());
    }

    /** The quest's finds on the server, as "title price image tags" (a blank one as "title url"). */
    private static String finds(String quest) {
        java.util.List<String> l = new java.util.ArrayList<>();
        synchronized (server.store()) {
            for (Store.Find f : server.store().finds.values())
                if (String.valueOf(f.questId).equals(quest)) l.add(f.price.isEmpty() ? f.title + " " + f.url : f.title + " " + f.price + " " + f.image + " " + f.tags);
        }
        return l.toString();
    }

    /** Add find: types the link or words into the first dialog; answers the browser dialog it opens. */
    private static Dialog browse(Activity page, String text) {
        page.findViewById(R.id.helpAddFind).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.urlEditText)).setText(text);
        ask.findViewById(R.id.submitButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void similarQuestStartsFromTheImageOrOpensTheOneStarted() throws Exception {
        String quest = startQuest(register("inspirer", "secret1"), "green saree", "tags", "sarees", "item_relation", "2"), me = register("follower", "secret1");
        signIn(me, "follower", true);
        SingleQuestDetailActivity page = questPage(quest).get();
        shadowOf(page).clickMenuItem(R.id.start);
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Activity create = follow(page);
        assertEquals(StartQuestActivity.class, create.getClass());
        Intent start = create.getIntent();
        assertEquals(quest, start.getStringExtra("src_qid"));
        assertTrue(new File(start.getStringExtra("imagePath")).length() > 0);

        String mine = startQuest(me, "a saree like this", "tags", "sarees", "item_relation", "2", "src_qid", quest);
        SingleQuestDetailActivity again = questPage(quest).get();
        shadowOf(again).clickMenuItem(R.id.start);
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(SingleQuestDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(mine, open.getStringExtra("quest_id"));
    }

    @Test
    public void findThatIsNotTakenSaysSo() throws Exception {
        String owner = register("remover", "secret1");
        String quest = startQuest(owner, "tan loafers", "tags", "flats", "item_relation", "2");
        signIn(register("latecomer", "secret1"), "latecomer", true);
        SingleQuestDetailActivity page = questPage(quest).get();
        Dialog browser = browse(page, "localhost:1/gone.html");
        WebView web = browser.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl()); // the page has loaded: the spinner goes
        assertEquals(View.GONE, browser.findViewById(R.id.progressBar).getVisibility());
        post("delete_quest", "user_id", owner, "quest_id", quest); // the owner removes the quest meanwhile
        assertEquals("No such quest", submitUnread(browser));
        int port = server.port();
        server.stop();
        assertEquals("Network error!", submitUnread(browse(page, "localhost:1/gone.html")));
        server = app.velsavio.server.VelsaVioServer.start(port);
    }

    @Test
    public void startFromTheQuestImageLandsWhileMemoryIsCollected() throws Exception {
        String quest = startQuest(register("muse", "secret1"), "linen shirt", "tags", "shirts", "item_relation", "2");
        signIn(register("copier", "secret1"), "copier", true);
        SingleQuestDetailActivity page = questPage(quest).get();
        assertTrue(new File(startFromImage(page, quest).getStringExtra("imagePath")).length() > 0);
    }
}
