package app.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.velsavio.server.Store;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AuthTest extends AppTestBase {

    private static ArrayList<View> withText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** Waits until the screen shows the text (a snackbar, a label). */
    private static void shows(Activity a, String text) throws Exception {
        waitFor(() -> !withText(a, text).isEmpty());
    }

    private static Activity tap(Activity a, String text) {
        withText(a, text).get(0).performClick();
        return follow(a);
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void done(Activity a) {
        shadowOf(a).clickMenuItem(R.id.doneMenuItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("default", 0);
    }

    private static Activity start() {
        SplashScreen splash = launch(SplashScreen.class, new Intent(context(), SplashScreen.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        return follow(splash);
    }

    private static Store.User userNamed(String handle) {
        synchronized (server.store()) {
            for (Store.User u : server.store().users.values()) if (handle.equals(u.handle)) return u;
        }
        return null;
    }

    private static Activity signUp(String email, String handle, String password) {
        Activity signUp = tap(start(), "New here? Sign up");
        fill(signUp, R.id.emailEditText, email);
        fill(signUp, R.id.usernameEditText, handle);
        fill(signUp, R.id.passwordEditText, password);
        done(signUp);
        return signUp;
    }

    private static Activity settings(String handle) throws Exception {
        signIn(register(handle, "secret1"), handle, true);
        Activity profile = launch(UserProfilePageActivity.class, new Intent(context(), UserProfilePageActivity.class)
                .putExtra("handle", handle).putExtra("profile_id", prefs().getString("ID", "")));
        waitFor(() -> { profile.findViewById(R.id.followSettingImage).performClick(); return shadowOf(profile).peekNextStartedActivity() != null; });
        return follow(profile);
    }

    @Test
    public void onboardingSignUpCreatesTheAccountAndOpensTheFeedBuilder() throws Exception {
        Activity signUp = signUp("newbie@mail.example", "newbie", "secret1");
        waitFor(signUp::isFinishing);
        Store.User u = userNamed("newbie");
        assertEquals("newbie@mail.example", u.email);
        assertEquals(AppUtils.md5Hex("secret1"), u.password);
        assertEquals(String.valueOf(u.id), prefs().getString("ID", null));
        assertEquals("newbie", prefs().getString("HANDLE", null));
        assertEquals("newbie@mail.example", prefs().getString("EMAIL", null));
        Activity main = follow(signUp);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(FeedBuilderActivity.class, follow(main).getClass());
    }

    @Test
    public void signInWithEmail() throws Exception {
        String id = register("reader", "secret1");
        post("set_feed", "user_id", id, "tags", "101,103", "gender_tags", "299");
        Activity signIn = tap(start(), "Log in with email");
        fill(signIn, R.id.usernameEditText, "reader@mail.example");
        done(signIn);
        shows(signIn, "Missing fields!");
        assertNull(ShadowDialog.getLatestDialog()); // the progress dialog shows only once a request is sent
        fill(signIn, R.id.passwordEditText, "secret2");
        done(signIn);
        shows(signIn, "Wrong username/password");
        assertFalse(prefs().contains("ID"));
        fill(signIn, R.id.passwordEditText, "secret1");
        done(signIn);
        waitFor(signIn::isFinishing);
        assertEquals(id, prefs().getString("ID", null));
        MainActivity main = (MainActivity) follow(signIn);
        assertFalse(main.isFinishing());
        assertEquals(1, ((CustomViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void signUpRefusals() throws Exception {
        register("taken", "secret1");
        Activity signUp = signUp("other@mail.example", "taken", "secret1");
        shows(signUp, "The handle taken is taken");
        fill(signUp, R.id.emailEditText, "taken@mail.example");
        fill(signUp, R.id.usernameEditText, "fresh");
        done(signUp);
        shows(signUp, "This email is already registered");
        fill(signUp, R.id.emailEditText, "fresh@mailexample");
        done(signUp);
        shows(signUp, "Invalid email!");
        assertNull(userNamed("fresh"));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void forgotPassword() throws Exception {
        register("forgetful", "secret1");
        Activity forgot = tap(tap(start(), "Log in with email"), "Forgot password?");
        fill(forgot, R.id.emailEditText, "nobody@mail.example");
        done(forgot);
        shows(forgot, "No account found with this email");
        fill(forgot, R.id.emailEditText, "forgetful@mail.example");
        done(forgot);
        waitFor(forgot::isFinishing);
        assertEquals("Reset link sent via email", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        Activity change = tap(settings("changer"), "Change password");
        fill(change, R.id.pass1EditText, "newpass1");
        fill(change, R.id.pass2EditText, "newpass2");
        done(change);
        shows(change, "Password's don't match!");
        fill(change, R.id.pass1EditText, "short");
        fill(change, R.id.pass2EditText, "short");
        done(change);
        shows(change, "Password has to be longer!");
        fill(change, R.id.pass1EditText, "newpass1");
        fill(change, R.id.pass2EditText, "newpass1");
        done(change);
        waitFor(change::isFinishing);
        assertEquals("Updated!", ShadowToast.getTextOfLatestToast());
        String email = "changer@mail.example";
        assertEquals("1", post("login", "email", email, "password", AppUtils.md5Hex("newpass1")).getJSONObject("result").getString("status"));
        assertEquals("0", post("login", "email", email, "password", AppUtils.md5Hex("secret1")).getJSONObject("result").getString("status"));
    }

    @Test
    public void signOutFromSettings() throws Exception {
        Activity settings = settings("leaver");
        withText(settings, "Log out").get(0).performClick();
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(OnboardingActivity.class, follow(settings).getClass());
        assertEquals(OnboardingActivity.class, start().getClass());
    }

    @Test
    public void socialSignUpWithoutAGenderRecordsNone() throws Exception {
        Activity signUp = launch(SignUpActivity.class, new Intent(context(), SignUpActivity.class)
                .putExtra("type", "google").putExtra("sid", "g-77").putExtra("email", "sam@mail.example").putExtra("name", "Sam Lee"));
        fill(signUp, R.id.usernameEditText, "sam");
        done(signUp);
        waitFor(signUp::isFinishing);
        assertEquals("Sam", userNamed("sam").firstName);
        assertEquals("", userNamed("sam").gender);
    }

    @Test
    public void forgotPasswordNetworkErrorClosesTheSpinner() throws Exception {
        Activity forgot = launch(ForgotPassActivity.class, new Intent(context(), ForgotPassActivity.class));
        fill(forgot, R.id.emailEditText, "someone@mail.example");
        int port = server.port();
        server.stop();
        done(forgot);
        shows(forgot, "Network Error!");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server = app.velsavio.server.VelsaVioServer.start(port);
    }
}
