package app.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.velsavio.server.Store;

import com.libaml.android.view.chip.ChipLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import javax.imageio.ImageIO;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CreatePostTest extends AppTestBase {

    @Before
    public void deviceWithGallery() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    /** A photo on the device, as the camera leaves it: a MediaStore row and its JPEG file (noise makes a big one). */
    private static Uri devicePhoto(String name, int w, int h, boolean noise) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File file = new File(StartQuestActivity.getRealPathFromUri(context(), uri));
        file.getParentFile().mkdirs();
        ImageIO.write(image(w, h, noise), "jpg", file);
        return uri;
    }

    private static BufferedImage image(int w, int h, boolean noise) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, noise ? random.nextInt() : 0xCC3344);
        return img;
    }

    /** Another user's live quest with these tags (so the tag suggester counts them); answers its id. */
    private static String othersQuest(String handle, String tags) throws Exception {
        return startQuest(register(handle, "secret1"), "Seen this?", "tags", tags);
    }

    interface Act {
        void on(Activity a) throws Exception;
    }

    /** Starts what the caller started for a result, lets the user act on it, and hands its result back. */
    private static void answer(Activity caller, Act act) throws Exception {
        Intent request = shadowOf(caller).peekNextStartedActivity();
        Activity callee = follow(caller);
        act.on(callee);
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        waitFor(() -> true);
    }

    /** Home's button → the gallery (camera tile, then the device's photo) → pick it → crop → the create screen. */
    private StartQuestActivity createScreen(String userId, String handle) throws Exception {
        signIn(userId, handle, true);
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
        main.findViewById(R.id.fab).performClick();
        StartQuestActivity start = (StartQuestActivity) follow(main);
        answer(start, gallery -> {
            RecyclerView grid = gallery.findViewById(R.id.recyclerView);
            waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
            assertEquals(2, grid.getAdapter().getItemCount());
            grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        });
        answer(start, crop -> { });
        return start;
    }

    private static View page(Activity start, int position) {
        return start.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static View cell(View page, int position) throws Exception {
        RecyclerView boards = page.findViewById(R.id.boardsRecycler);
        waitFor(() -> boards.findViewHolderForAdapterPosition(position) != null);
        return boards.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean lists(JSONObject answer, String questId) throws Exception {
        return answer.getJSONArray("result").toString().contains("\"ID\":\"" + questId + "\"");
    }

    private static Store.Quest quest(String id) {
        synchronized (server.store()) {
            return server.store().quests.get(Integer.parseInt(id));
        }
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void submit(StartQuestActivity start) throws Exception {
        shadowOf(start).clickMenuItem(R.id.action_submit);
        waitFor(() -> "Post submitted. Will be live soon".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(start.isFinishing());
    }

    @Test
    public void questFromHomeWithTagsAndNewCollectionReachesFeeds() throws Exception {
        devicePhoto("dress.jpg", 400, 500, false);
        othersQuest("sareefan", "sarees");
        String fan = register("dressfan", "secret1"), me = register("quester", "secret1");
        post("set_feed", "user_id", fan, "tags", "102");
        StartQuestActivity start = createScreen(me, "quester");
        View page = page(start, 0);
        waitFor(() -> ((ImageView) page.findViewById(R.id.imageView)).getDrawable() != null);
        ChipLayout chips = page.findViewById(R.id.tagsChips);
        ((TextView) page.findViewById(R.id.descriptionEditText)).setText("Need this maxi dress with heels ");
        waitFor(() -> new HashSet<>(chips.getText()).equals(new HashSet<>(Arrays.asList("maxi dress", "heels"))));
        AutoCompleteTextView tags = page.findViewById(R.id.tagsEditText);
        tags.setText("sare");
        waitFor(() -> tags.getAdapter().getCount() > 0);
        tags.showDropDown();
        ListView list = (ListView) shadowOf((Application) context()).getLatestPopupWindow().getContentView();
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        for (int i = 0; i < chips.getChildCount(); i++)
            if ("heels".equals(((TextView) chips.getChildAt(i)).getText().toString())) chips.getChildAt(i).performClick();
        assertEquals(new HashSet<>(Arrays.asList("maxi dress", "sarees")), new HashSet<>(chips.getText()));
        cell(page, 0).performClick();
        ((TextView) page.findViewById(R.id.newBoardEdit)).setText("Wishlist");
        page.findViewById(R.id.createBoardText).performClick();
        submit(start);

        String id = post("get_coll_items", "profile_id", me, "user_collection_id", "-1").getJSONArray("result").getJSONObject(0).getString("ID");
        Store.Quest q = quest(id);
        assertEquals("2", q.itemRelation);
        assertEquals("Need this maxi dress with heels", q.description);
        assertEquals(new HashSet<>(Arrays.asList("maxi dress", "sarees")), new HashSet<>(q.tags.values()));
        assertEquals("400x500", q.width + "x" + q.height);
        assertTrue(lists(post("user_feed_quests", "user_id", fan, "page", "0"), id));
        JSONObject boards = post("get_user_coll_info_for_save_form", "user_id", me).getJSONArray("result").getJSONObject(0);
        assertEquals("Wishlist", boards.getString("COLLECTION_NAME"));
        assertTrue(lists(post("get_coll_items", "profile_id", me, "user_collection_id", boards.getString("ID")), id));
    }

    @Test
    public void stylePollTabPostsAPollIntoAChosenCollection() throws Exception {
        devicePhoto("look.jpg", 300, 300, false);
        String seen = othersQuest("lookfan", "kurtas"), me = register("poller", "secret1");
        post("follow_quest", "user_id", me, "quest_id", seen, "new_collection", "true", "user_collection_name", "Looks");
        StartQuestActivity start = createScreen(me, "poller");
        ((ViewGroup) ((ViewGroup) start.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        View page = page(start, 1);
        ((TextView) page.findViewById(R.id.descriptionEditText)).setText("Which kurtas for a wedding?");
        View looks = cell(page, 1);
        assertEquals("Looks", ((TextView) looks.findViewById(R.id.boardNameText)).getText().toString());
        looks.performClick();
        submit(start);

        String id = post("get_coll_items", "profile_id", me, "user_collection_id", "-1").getJSONArray("result").getJSONObject(0).getString("ID");
        assertEquals("6", quest(id).itemRelation);
        String looksId = post("get_user_coll_info_for_save_form", "user_id", me).getJSONArray("result").getJSONObject(0).getString("ID");
        assertTrue(lists(post("get_coll_items", "profile_id", me, "user_collection_id", looksId), id));
    }

    @Test
    public void emptyDescriptionAndBigImageAreRefusedAndBackAsksToDiscard() throws Exception {
        devicePhoto("big.jpg", 2700, 2700, true);
        String me = register("refused", "secret1");
        StartQuestActivity start = createScreen(me, "refused");
        View page = page(start, 0);
        shadowOf(start).clickMenuItem(R.id.action_submit);
        waitFor(() -> "Please give a valid description.".equals(snackbar(start)));
        ((TextView) page.findViewById(R.id.descriptionEditText)).setText("A huge photo");
        shadowOf(start).clickMenuItem(R.id.action_submit);
        waitFor(() -> "File size has to be less then 4MB.".equals(snackbar(start)));
        assertEquals(0, post("get_coll_items", "profile_id", me, "user_collection_id", "-1").getJSONArray("result").length());
        start.onBackPressed();
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard quest?", shadowOf(discard).getTitle().toString());
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(start::isFinishing);
    }

    @Test
    public void sharedImageOpensCreateScreenOrOnboardingFirst() throws Exception {
        Uri photo = devicePhoto("shared.jpg", 300, 400, false);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        assertEquals(StartQuestActivity.class.getName(), context().getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Activity onboarding = follow(launch(StartQuestActivity.class, share));
        assertEquals(OnboardingActivity.class, onboarding.getClass());
        String path = StartQuestActivity.getRealPathFromUri(context(), photo);
        assertEquals(path, onboarding.getIntent().getStringExtra("imagePath"));

        signIn(register("sharer", "secret1"), "sharer", true);
        Activity later = follow(launch(MainActivity.class, new Intent(context(), MainActivity.class)));
        assertEquals(StartQuestActivity.class, later.getClass());
        assertEquals(path, later.getIntent().getStringExtra("imagePath"));
        StartQuestActivity start = launch(StartQuestActivity.class, share);
        answer(start, crop -> { });
        waitFor(() -> ((ImageView) page(start, 0).findViewById(R.id.imageView)).getDrawable() != null);
    }

    @Test
    public void newImagePickedWithPermissionKeepsTheChosenCollection() throws Exception {
        devicePhoto("coat.jpg", 400, 500, false);
        String me = register("repicker", "secret1");
        post("follow_quest", "user_id", me, "quest_id", othersQuest("coatfan", "coats"), "new_collection", "true", "user_collection_name", "Coats");
        signIn(me, "repicker", true);
        org.robolectric.android.controller.ActivityController<StartQuestActivity> controller =
                Robolectric.buildActivity(StartQuestActivity.class, new Intent(context(), StartQuestActivity.class)).setup(); // as Home's button starts it
        StartQuestActivity start = controller.get();
        answer(start, gallery -> {
            RecyclerView grid = gallery.findViewById(R.id.recyclerView);
            waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
            grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        });
        answer(start, crop -> { });
        View page = page(start, 0);
        ((TextView) page.findViewById(R.id.descriptionEditText)).setText("A coat like this one");
        cell(page, 1);
        cell(page, 0).performClick();
        ((TextView) page.findViewById(R.id.newBoardEdit)).setText("Winter");
        page.findViewById(R.id.createBoardText).performClick();

        // another image, from a picker that needs the storage permission: the chooser covers the screen, then the user grants it
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        ImageIO.write(image(300, 400, false), "jpg", jpeg);
        Uri picked = Uri.parse("content://photos.example/scarf.jpg"); // served only while the app may read storage
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(picked, () -> {
            if (context().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) throw new SecurityException();
            return new java.io.ByteArrayInputStream(jpeg.toByteArray());
        });
        shadowOf((Application) context()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        page.findViewById(R.id.imageView).performClick();
        controller.pause();
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        controller.resume();
        assertEquals("Winter", ((TextView) cell(page, 1).findViewById(R.id.boardNameText)).getText().toString());
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(start).getNextStartedActivity().getAction()); // the system asks
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start.onRequestPermissionsResult(shadowOf(start).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        answer(start, crop -> { });
        submit(start);

        String id = post("get_coll_items", "profile_id", me, "user_collection_id", "-1").getJSONArray("result").getJSONObject(0).getString("ID");
        assertEquals("300x400", quest(id).width + "x" + quest(id).height);
        org.json.JSONArray boards = post("get_user_coll_info_for_save_form", "user_id", me).getJSONArray("result");
        assertEquals(2, boards.length());
        for (int i = 0; i < boards.length(); i++) // in Winter, not in Coats
            assertEquals(boards.getJSONObject(i).getString("COLLECTION_NAME").equals("Winter"), lists(post("get_coll_items", "profile_id", me, "user_collection_id", boards.getJSONObject(i).getString("ID")), id));
    }
}
