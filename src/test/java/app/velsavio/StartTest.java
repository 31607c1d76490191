package app.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTestBase {

    private Activity splashThen(Intent intent) {
        SplashScreen splash = launch(SplashScreen.class, intent);
        assertTrue(splash.findViewById(R.id.videoView) instanceof ImageView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertTrue(splash.isFinishing());
        return follow(splash);
    }

    @Test
    public void signedOutStartOpensOnboarding() {
        Activity next = splashThen(new Intent(context(), SplashScreen.class));
        assertEquals(OnboardingActivity.class, next.getClass());
    }

    @Test
    public void signedInWithoutFeedOpensTheFeedBuilder() throws Exception {
        signIn(register("nofeed", "secret1"), "nofeed", false);
        Activity main = splashThen(new Intent(context(), SplashScreen.class));
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(FeedBuilderActivity.class, follow(main).getClass());
    }

    @Test
    public void signedInWithFeedShowsHomeFeed() throws Exception {
        signIn(register("withfeed", "secret1"), "withfeed", true);
        MainActivity main = (MainActivity) splashThen(new Intent(context(), SplashScreen.class));
        CustomViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void deepLinkReachesTheQuest() throws Exception {
        signIn(register("linked", "secret1"), "linked", true);
        Activity main = splashThen(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.velsavio.in/quest/show/12")));
        Activity quest = follow(main);
        assertEquals(SingleQuestDetailActivity.class, quest.getClass());
        assertEquals("12", quest.getIntent().getStringExtra("quest_id"));
    }
}
