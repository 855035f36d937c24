package ink.pengfei.lvguo;

import static org.junit.Assert.assertTrue;

import ink.pengfei.lvguo.care.WatchCare;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** 观影关怀 in the playing player: the reminder after an hour of watching, and the clock at the marks. */
@RunWith(RobolectricTestRunner.class)
public class PlayerCareTest {
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreClock() {
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void thePlayingPlayerRemindsAfterAnHourAndShowsTheClockAtTheHalfHour() {
        // The viewer has been watching for 59:59 up to this start (the player's care ticks, 5 s
        // apart: the most one tick counts).
        long now = System.currentTimeMillis();
        for (long at = now - 3_600_000L; at < now; at += 5000) WatchCare.onWatching(at);
        WatchCare.onWatching(now - 1000);

        Tv tv = Play.home();
        Play.play(tv);
        assertTrue(tv.texts().toString(), tv.waitFor("已连续观看 1 小时，请适当休息", 2000));

        // 20:30 on the TV's clock: 整点报时 (每 30 分钟 by default) shows the time top right.
        RestTest.clockAt(20 * 60 + 30);
        assertTrue(tv.texts().toString(), tv.waitFor("20:30", 1500));
    }
}
