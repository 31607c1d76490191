package app.velsavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.velsavio.profile.ProfileImageActivity;
import app.velsavio.server.Store;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

    private static String text(Activity a, int id) {
        TextView view = a.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The view with the given id in the list's row at the position, once the rows are bound. */
    private static View row(RecyclerView list, int position, int id) throws Exception {
        waitFor(() -> {
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > position) list.scrollToPosition(position);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder != null && holder.itemView.findViewById(id) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The view with the given id in the dialog (a bottom sheet) shown last, once it shows. */
    private static View sheetView(int id) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static UserProfilePageActivity ownProfile(String id, String handle) throws Exception {
        signIn(id, handle, true);
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("explore", -1));
        main.findViewById(R.id.action_user_profile).performClick();
        UserProfilePageActivity profile = (UserProfilePageActivity) follow(main);
        waitFor(() -> !text(profile, R.id.followersTextView).isEmpty());
        return profile;
    }

    @Test
    public void profilesShowServerDataAndFollowToggles() throws Exception {
        String me = register("pam", "secret1"), bob = register("bob", "secret1");
        Store.User b = user(bob);
        b.firstName = "Bob";
        b.lastName = "Brown";
        b.bio = "Loves denim";
        b.website = "https://bob.example";
        String quest = startQuest(bob, "a denim jacket", "item_relation", "2", "gender", "women", "user_collection_name", "Jackets", "new_collection", "true");
        post("follow_user", "user_id", bob, "handle", "pam");

        UserProfilePageActivity own = ownProfile(me, "pam");
        assertEquals("Settings", text(own, R.id.followSettingImage));
        assertEquals("1", text(own, R.id.followersTextView));
        own.findViewById(R.id.followSettingImage).performClick();
        assertEquals(SettingsActivity.class, follow(own).getClass());

        SingleQuestDetailActivity detail = launch(SingleQuestDetailActivity.class,
                new Intent(context(), SingleQuestDetailActivity.class).putExtra("quest_id", quest));
        waitFor(() -> "bob".equals(text(detail, R.id.handleTextView)));
        ((View) detail.findViewById(R.id.handleTextView).getParent()).performClick();
        UserProfilePageActivity other = (UserProfilePageActivity) follow(detail);
        waitFor(() -> text(other, R.id.firstNameTextView).equals("Bob Brown"));
        assertEquals("Loves denim", text(other, R.id.bioTextView));
        assertEquals("https://bob.example", text(other, R.id.websiteTextView));
        assertEquals("0", text(other, R.id.followersTextView));
        assertEquals("1", text(other, R.id.followingTextView));
        RecyclerView collections = other.findViewById(R.id.collectionRecycler);
        assertEquals("Jackets", ((TextView) row(collections, 2, R.id.boardName)).getText().toString());
        assertEquals("1 items", ((TextView) row(collections, 0, R.id.itemsText)).getText().toString());

        TextView followButton = other.findViewById(R.id.followSettingImage);
        assertEquals("follow", followButton.getText().toString());
        followButton.performClick();
        waitFor(() -> "following".equals(followButton.getText().toString()));
        assertEquals("1", text(other, R.id.followersTextView));
        assertTrue(user(bob).followers.contains(Integer.parseInt(me)));
        followButton.performClick();
        waitFor(() -> "follow".equals(followButton.getText().toString()));
        assertEquals("0", text(other, R.id.followersTextView));
        assertFalse(user(bob).followers.contains(Integer.parseInt(me)));
    }

    @Test
    public void ownPhotoIsCroppedAndUploadedAndAnothersOpensFullScreen() throws Exception {
        String me = register("ann", "secret1"), kim = register("kim", "secret1");
        UserProfilePageActivity own = ownProfile(me, "ann");
        shadowOf(own.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        own.findViewById(R.id.userImageView).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(own).getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        File picked = new File(context().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(own).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(own).getNextStartedActivityForResult();
        Activity cropper = launch(CropImageActivity.class, crop.intent);
        Intent cropped = shadowOf(cropper).getResultIntent();
        assertEquals(120, CropImage.getActivityResult(cropped).getCropRect().width());
        shadowOf(own).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);
        assertEquals("Uploading...", text(own, R.id.snackbar_text));
        waitFor(() -> "Updated!".equals(text(own, R.id.snackbar_text)));
        String photo = user(me).photo;
        assertNotNull(photo);
        byte[] held = new OkHttpClient().newCall(new Request.Builder().url(photo).build()).execute().body().bytes();
        assertArrayEquals(Files.readAllBytes(new File(CropImage.getActivityResult(cropped).getUri().getPath()).toPath()), held);

        UserProfilePageActivity other = launch(UserProfilePageActivity.class,
                new Intent(context(), UserProfilePageActivity.class).putExtra("profile_id", kim));
        waitFor(() -> "0".equals(text(other, R.id.followersTextView)));
        other.findViewById(R.id.userImageView).performClick();
        Activity full = follow(other);
        assertEquals(ProfileImageActivity.class, full.getClass());
        assertEquals(post("user_profile", "profile_id", kim).getJSONObject("result").getJSONObject("user_data")
                .getJSONObject("PROFILE_PHOTO").getString("normal"), full.getIntent().getStringExtra("profileImageUrl"));
        full.findViewById(R.id.rlMainView).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void followerAndFollowingListsOpenProfilesAndFollow() throws Exception {
        String me = register("lee", "secret1"), max = register("max", "secret1");
        post("follow_user", "user_id", max, "handle", "lee");
        UserProfilePageActivity own = ownProfile(me, "lee");
        own.findViewById(R.id.followingTextView).performClick();
        FollowerFollowingActivity following = (FollowerFollowingActivity) follow(own);
        waitFor(() -> "You aren't following anyone.".equals(text(following, R.id.textView)));

        own.findViewById(R.id.followersTextView).performClick();
        FollowerFollowingActivity followers = (FollowerFollowingActivity) follow(own);
        RecyclerView list = followers.findViewById(R.id.recyclerView);
        assertEquals("max", ((TextView) row(list, 0, R.id.followNameText)).getText().toString());
        TextView button = (TextView) row(list, 0, R.id.followingTextView);
        assertEquals("Follow", button.getText().toString());
        button.performClick();
        waitFor(() -> "Following".equals(button.getText().toString()));
        assertTrue(user(me).following.contains(Integer.parseInt(max)));
        button.performClick();
        waitFor(() -> "Follow".equals(button.getText().toString()));
        assertFalse(user(me).following.contains(Integer.parseInt(max)));

        row(list, 0, R.id.followNameText).performClick();
        Activity profile = follow(followers);
        assertEquals(UserProfilePageActivity.class, profile.getClass());
        waitFor(() -> "max".equals(profile.getTitle().toString()));
    }

    @Test
    public void inviteSharesTheInviteLink() throws Exception {
        String me = register("ivy", "secret1");
        UserProfilePageActivity own = ownProfile(me, "ivy");
        Menu menu = ((Toolbar) own.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> menu.findItem(R.id.share) != null);
        assertTrue(menu.findItem(R.id.share).isVisible());
        menu.performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(own).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Hi, Have you tried VelsaVio yet? I think you'll love it: \n"
                + post("user_profile", "profile_id", me).getJSONObject("result").getString("invite_link"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ownCollectionShowsItsItemsAndIsRenamedAndDeleted() throws Exception {
        String me = register("zoe", "secret1"), other = register("yan", "secret1");
        String dress = startQuest(me, "a red dress", "item_relation", "2", "gender", "women", "user_collection_name", "Summer", "new_collection", "true");
        String hat = startQuest(me, "a straw hat", "item_relation", "2", "gender", "women", "user_collection_name", "Summer", "new_collection", "true");
        startQuest(me, "a wool scarf", "item_relation", "2", "gender", "women", "user_collection_name", "Winter", "new_collection", "true");
        String find = post("add_find", "user_id", other, "quest_id", dress, "url", "https://shop.example/bag", "title", "Red bag")
                .getJSONObject("result").getString("ID");
        post("heart", "user_id", me, "sub_id", find, "user_collection_name", "Summer", "new_collection", "true");
        synchronized (server.store()) {
            server.store().quests.get(Integer.parseInt(hat)).active = "N"; // under moderation
        }

        UserProfilePageActivity own = ownProfile(me, "zoe");
        View summer = row(own.findViewById(R.id.collectionRecycler), 3, R.id.boardName);
        assertEquals("Summer", ((TextView) summer).getText().toString());
        ((View) summer.getParent()).performClick();
        BoardActivity board = (BoardActivity) follow(own);
        RecyclerView grid = board.findViewById(R.id.recyclerView);
        assertEquals("Red bag", ((TextView) row(grid, 0, R.id.descriptionTextView)).getText().toString());
        assertEquals("a straw hat", ((TextView) row(grid, 1, R.id.descriptionTextView)).getText().toString());
        assertEquals("a red dress", ((TextView) row(grid, 2, R.id.descriptionTextView)).getText().toString());

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult open = shadowOf(board).getNextStartedActivityForResult();
        BoardDetailsActivity pager = launch(BoardDetailsActivity.class, open.intent);
        ViewPager pages = pager.findViewById(R.id.container);
        waitFor(() -> pager.findViewById(R.id.storeText) != null);
        assertEquals("shop.example", text(pager, R.id.storeText));
        assertEquals("Red bag", text(pager, R.id.productText));
        pages.setCurrentItem(1);
        waitFor(() -> "zoe".equals(text(pager, R.id.handleTextView))); // the dress's quest page, next to the hat's
        shadowOf(pager).clickMenuItem(R.id.deleteQuest);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(pager::isFinishing);
        assertEquals("Quest Deleted", ShadowToast.getTextOfLatestToast());
        shadowOf(board).receiveResult(open.intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        synchronized (server.store()) {
            assertEquals("D", server.store().quests.get(Integer.parseInt(hat)).active);
        }

        shadowOf(board).clickMenuItem(R.id.editBoard);
        EditText name = (EditText) sheetView(R.id.newBoardName);
        name.setText("ab");
        sheetView(R.id.saveButton).performClick();
        assertEquals("Board name has to be more then 3 characters", ShadowToast.getTextOfLatestToast());
        name.setText("Beach days");
        sheetView(R.id.saveButton).performClick();
        waitFor(() -> "Beach days".equals(board.getTitle().toString()));
        synchronized (server.store()) {
            assertEquals("Beach days", server.store().collections.get(Integer.parseInt(open.intent.getStringExtra("coll_id"))).name);
        }

        shadowOf(board).clickMenuItem(R.id.editBoard);
        sheetView(R.id.deleteBoard).performClick();
        sheetView(R.id.movePosts).performClick();
        View winter = row((RecyclerView) sheetView(R.id.boardsRecycler), 0, R.id.boardNameText);
        assertEquals("Winter", ((TextView) winter).getText().toString());
        ((View) winter.getParent()).performClick();
        waitFor(board::isFinishing);
        assertEquals("Board deleted", ShadowToast.getTextOfLatestToast());
        synchronized (server.store()) {
            assertEquals(1, server.store().collections.size());
            assertEquals(3, server.store().collections.values().iterator().next().items.size());
        }
    }

    @Test
    public void followerListScrolledFastListsEachFollowerOnce() throws Exception {
        String star = register("starlet", "secret1");
        for (int i = 0; i < 20; i++) post("follow_user", "user_id", register("fan" + i, "secret1"), "handle", "starlet");
        signIn(star, "starlet", true);
        FollowerFollowingActivity followers = launch(FollowerFollowingActivity.class, new Intent(context(), FollowerFollowingActivity.class)
                .putExtra("what", "followers").putExtra("profileID", star).putExtra("profileHandle", "starlet"));
        RecyclerView list = followers.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < 5; i++) list.scrollBy(0, 100);
        waitFor(() -> list.getAdapter().getItemCount() >= 20);
        Thread.sleep(500); // the answers to the other scrolls land too
        waitFor(() -> true);
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void followerListRefusedClosesTheSpinner() throws Exception {
        signIn(register("asker", "secret1"), "asker", true);
        launch(FollowerFollowingActivity.class, new Intent(context(), FollowerFollowingActivity.class)
                .putExtra("what", "followers").putExtra("profileID", "9999").putExtra("profileHandle", "gone"));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void collectedQuestStartsFromItsImageAndSaysAFindWasNotSent() throws Exception {
        String quest = startQuest(register("idea", "secret1"), "a velvet blazer", "item_relation", "2", "tags", "blazers");
        String me = register("collector", "secret1"), coll = "";
        post("follow_quest", "user_id", me, "quest_id", quest, "user_collection_name", "Ideas", "new_collection", "true");
        synchronized (server.store()) {
            for (Store.Collection c : server.store().collections.values()) if (String.valueOf(c.ownerId).equals(me)) coll = String.valueOf(c.id);
        }
        signIn(me, "collector", true);
        BoardActivity board = launch(BoardActivity.class, new Intent(context(), BoardActivity.class).putExtra("myProfile", true)
                .putExtra("title", "Ideas").putExtra("user_collection_id", coll).putExtra("boardCount", 1).putExtra("profile_id", me));
        RecyclerView grid = board.findViewById(R.id.recyclerView);
        row(grid, 0, R.id.descriptionTextView);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        BoardDetailsActivity pager = launch(BoardDetailsActivity.class, shadowOf(board).getNextStartedActivity());
        waitFor(() -> pager.findViewById(R.id.helpAddFind) != null && pager.findViewById(R.id.helpAddFind).getVisibility() == View.VISIBLE);
        startFromImage(pager, quest);

        // offline, a link submitted as it is says it was not sent
        int port = server.port();
        server.stop();
        pager.findViewById(R.id.helpAddFind).performClick();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.urlEditText)).setText("localhost:1/gone.html");
        ask.findViewById(R.id.submitButton).performClick();
        assertEquals("Network error!", submitUnread(ShadowDialog.getLatestDialog()));
        server = app.velsavio.server.VelsaVioServer.start(port);
    }
}
