package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import ink.pengfei.lvguo.care.RestActivity;
import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.ui.LoginActivity;
import ink.pengfei.lvguo.ui.RootActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** 强制休息: RestMode.enforce wherever the app checks it, and the rest screen. */
@RunWith(RobolectricTestRunner.class)
public class RestTest {
    private static final TimeZone ZONE = TimeZone.getDefault();

    /**
     * The app reads the wall clock (System.currentTimeMillis, which Robolectric leaves running)
     * in the TV's time zone; a zone whose local time reads the given minute of the day moves the
     * TV's clock there, the seconds running on.
     */
    static void clockAt(int minute) {
        int utc = (int) ((System.currentTimeMillis() / 60_000L) % 1440);
        int off = ((minute - utc) % 1440 + 1440) % 1440;
        if (off > 720) off -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
    }

    /** The TV's local minute of the day. */
    static int minuteNow() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void restAcrossMidnightCoversTheStartSwallowsKeysAndEndsBackHome() {
        RestMode.setEnabled(true);           // the default window, 23:30 ~ 次日 07:00
        clockAt(23 * 60 + 45);
        Tv tv = Tv.launch();
        Activity rest = tv.activity();
        assertTrue(String.valueOf(rest), rest instanceof RestActivity);
        List<String> t = tv.texts();
        assertTrue(t.toString(), t.contains("晚安"));
        assertTrue(t.toString(), t.contains("次日 07:00 恢复观看"));
        assertTrue(t.toString(), t.contains("休息时段 23:30 ~ 次日 07:00"));
        String countdown = t.stream().filter(s -> s.matches("07:1[45]:\\d\\d")).findFirst().orElse(null);
        assertTrue(t.toString(), countdown != null);
        tv.pump(1000);                       // a second later, a second less
        assertFalse(tv.texts().contains(countdown));

        // The d-pad and OK are swallowed; Back puts the task behind and the screen stays.
        tv.press("ok");
        tv.press("left");
        assertEquals(rest, tv.activity());
        tv.press("back");
        assertTrue(shadowOf(rest).isTaskMovedToBack());
        assertFalse(rest.isFinishing());

        // 07:00: the countdown's next tick leaves for the home screen.
        clockAt(7 * 60);
        tv.pump(1200);
        assertTrue(String.valueOf(tv.activity()), tv.activity() instanceof RootActivity);
        assertTrue(tv.activity().getIntent().getBooleanExtra(RestActivity.EXTRA_AFTER_REST, false));
        assertTrue(tv.waitFor("同意并继续", 2000));
    }

    @Test
    public void theHomeScreensWatchCoversItWithinFifteenSeconds() {
        int m = minuteNow();
        RestMode.setStart(m + 10);
        RestMode.setEnd(m + 40);
        RestMode.setEnabled(true);
        Tv tv = SettingsTest.home();
        tv.pump(500);
        assertTrue(tv.activity() instanceof RootActivity);

        clockAt(m + 20);
        for (int i = 0; i < 32 && tv.activity() instanceof RootActivity; i++) tv.pump(500);
        assertTrue(String.valueOf(tv.activity()), tv.activity() instanceof RestActivity);
    }

    @Test
    public void thePlayerWarnsCountsDownThenRests() {
        int m = minuteNow();
        RestMode.setStart(m + 10);
        RestMode.setEnd(m + 40);
        RestMode.setEnabled(true);
        Tv tv = SettingsTest.home();
        tv.press("ok");                        // the first card's detail, whose play action has the focus
        for (int i = 0; i < 30 && !(tv.activity() instanceof PlayerActivity); i++) {
            tv.pump(100);
            if (i == 15) tv.press("ok");
        }
        assertTrue(String.valueOf(tv.activity()), tv.activity() instanceof PlayerActivity);

        // Under a minute (提前预告's default) before the window: the warning, then the seconds. Not
        // in a minute's last seconds, which would run out into the window before the warning.
        while (System.currentTimeMillis() % 60_000 > 55_000) tv.pump(100);
        clockAt(m + 9);
        assertTrue(tv.waitFor("1 分钟后进入强制休息", 1500));
        assertTrue(tv.texts().toString(), tv.texts().stream().anyMatch(s -> s.matches("[1-9]\\d?")));

        clockAt(m + 11);
        tv.pump(1200);
        assertTrue(String.valueOf(tv.activity()), tv.activity() instanceof RestActivity);
    }

    @Test
    public void comingBackToTheHomeScreenInTheWindowRests() {
        if (Session.loggedIn()) Session.logout();   // the login screen is the way out and back
        App.prefs().edit().putInt("resume_on_launch", 2).apply();   // as in SettingsTest.home
        int m = minuteNow();
        RestMode.setStart(m + 10);
        RestMode.setEnd(m + 40);
        RestMode.setEnabled(true);
        Tv tv = Tv.launch();
        for (int i = 0; i < 4 && !tv.focus().equals("同意并继续"); i++) {
            tv.pump(300);
            if (!tv.focus().equals("同意并继续")) tv.press("back");
        }
        tv.press("ok");
        assertTrue(tv.waitFor("立即登录", 5000));
        assertEquals("立即登录", tv.focus());
        tv.press("ok");                        // the login prompt's 立即登录 opens the login screen
        tv.pump(500);
        assertTrue(String.valueOf(tv.activity()), tv.activity() instanceof LoginActivity);

        clockAt(m + 20);
        tv.press("back");
        tv.pump(300);
        assertTrue(String.valueOf(tv.activity()), tv.activity() instanceof RestActivity);
    }
}
