/*
 * Tests the startup resume prompt for each value of the TV's "resume" setting. With 0, the prompt
 * offers the last watched title and continues it. With 1, the player opens without asking. With 2,
 * the home screen stays as it is. Each test seeds history and progress through Store, sets the
 * value, clears the private static shownThisLaunch flag by reflection, then launches. The @Before
 * and @After methods save and restore that flag and remove the seeded history, so later tests in
 * the same process find things as they were.
 */
package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.remote.TvSettings;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.RootActivity;
import ink.pengfei.lvguo.ui.widget.ResumePrompt;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumePromptTest {
    private static final String ID = "7430000000000001008";

    /** The prompt is offered once per process; each start here stands for a new process. */
    private Field once;
    private boolean shownBefore;

    @Before public void signedOut() throws Exception {
        if (Session.loggedIn()) Session.logout();
        // The field is static, so getBoolean and setBoolean take null as the instance.
        once = ResumePrompt.class.getDeclaredField("shownThisLaunch");
        once.setAccessible(true);
        shownBefore = once.getBoolean(null);
    }

    /** Later tests of this process find the library and the one prompt as they were. */
    @After public void asBefore() throws Exception {
        Store.remove("history", ID);
        once.setBoolean(null, shownBefore);
    }

    private static void assertResumesWhereItStopped(Tv tv) {
        // The player opens asynchronously, so this polls for up to five seconds of wall-clock
        // time, pumping 100 ms at a time.
        for (long end = System.currentTimeMillis() + 5000; !(tv.activity() instanceof PlayerActivity) && System.currentTimeMillis() < end; ) tv.pump(100);
        assertTrue(String.valueOf(tv.activity()), tv.activity() instanceof PlayerActivity);
        Intent it = tv.activity().getIntent();
        assertEquals(ID, it.getStringExtra("series_id"));
        // Episode 3 is stored as index 2, and 65_000 ms is the 01:05 that the prompt shows.
        assertEquals(2, it.getIntExtra("index", -1));
        assertEquals(ID + "_003", it.getStringExtra("vid"));
        assertEquals(65_000, it.getIntExtra("position_ms", -1));
    }

    /** Watched on this TV: episode 3, stopped at 1:05; the setting as the phone sets it; then a new start. */
    private Tv startAfterWatching(int resumeOnLaunch) throws Exception {
        Store.markHistory(ID, "我的猫咪是神明", 3, 2, ID + "_003", null);
        Store.progress(ID, 2, 65_000, 600_000);
        TvSettings.set("resume", resumeOnLaunch);
        // Clearing the flag is what lets this launch count as a new process that may show the
        // prompt.
        once.setBoolean(null, false);
        Tv tv = Tv.launch();
        tv.pump(1000);
        // Presses Back up to three times until 同意并继续 has the focus; the OK after it accepts that
        // screen.
        for (int i = 0; i < 3 && !tv.focus().equals("同意并继续"); i++) tv.press("back");
        tv.press("ok");
        return tv;
    }

    @Test
    public void zeroOffersTheLastWatchedTitleAndContinuesWhereItStopped() throws Exception {
        Tv tv = startAfterWatching(0);
        assertTrue(tv.waitFor("第 3 集 · 看到 01:05", 3000));
        assertTrue(tv.texts().contains("我的猫咪是神明"));
        MePageTest.pressUntil(tv, "down", "继续观看");
        tv.press("ok");
        assertResumesWhereItStopped(tv);
    }

    @Test
    public void oneResumesAtOnceWithoutAsking() throws Exception {
        Tv tv = startAfterWatching(1);
        assertResumesWhereItStopped(tv);
    }

    @Test
    public void twoLeavesHomeAsItIs() throws Exception {
        Tv tv = startAfterWatching(2);
        assertTrue(tv.waitFor("今日热播 Top 10", 5000));
        tv.pump(1500);
        assertTrue(tv.activity() instanceof RootActivity);
        assertFalse(tv.texts().contains("第 3 集 · 看到 01:05"));
    }
}
