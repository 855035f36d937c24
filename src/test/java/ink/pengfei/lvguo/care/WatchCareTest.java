package ink.pengfei.lvguo.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ink.pengfei.lvguo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * 观影关怀 as the player's one-second care tick drives it while a video plays: the reminder after
 * each hour of continuous watching, and the clock at each 30- or 60-minute mark.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCareTest {

    private static long at(int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 14, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The watching state the player keeps across ticks: so much watched, the last tick at tick. */
    private static void watched(long ms, long tick) {
        App.prefs().edit().putLong(WatchCare.K_WATCH_MS, ms).putLong(WatchCare.K_WATCH_TICK, tick)
                .putInt(WatchCare.K_WATCH_SHOWN, (int) (ms / 3_600_000L)).commit();
    }

    @Test
    public void remindsOnceAnHourOfContinuousWatchingAndStartsOverAfterABreak() {
        long t = at(20, 0, 0);
        watched(3_595_000L, t);                            // 59:55 so far
        assertEquals(0, WatchCare.onWatching(t + 1000));   // 59:56
        // A five-minute pause counts as one tick of at most 5 s: 60:01, the hour's reminder, once.
        long back = t + 1000 + 300_000L;
        assertEquals(60, WatchCare.onWatching(back));
        assertEquals("1 小时", WatchCare.durationLabel(60));
        assertEquals(0, WatchCare.onWatching(back + 1000));

        watched(7_199_000L, back);                         // 1:59:59
        assertEquals(120, WatchCare.onWatching(back + 1000));
        assertEquals("2 小时", WatchCare.durationLabel(120));

        // More than ten minutes away: the count starts over.
        long later = back + 1000 + 11 * 60_000L;
        assertEquals(0, WatchCare.onWatching(later));
        assertEquals(0L, App.prefs().getLong(WatchCare.K_WATCH_MS, -1));

        // 久看提醒 off: no reminder at the hour.
        WatchCare.setRemindOn(false);
        watched(3_599_000L, later);
        assertEquals(0, WatchCare.onWatching(later + 1000));
    }

    @Test
    public void theClockShowsOnceAtEachMarkOfItsStep() {
        assertEquals(30, WatchCare.clockStep());           // 每 30 分钟 until changed
        assertEquals("21:30", WatchCare.clockDue(at(21, 30, 0)));
        assertNull(WatchCare.clockDue(at(21, 30, 1)));     // once a mark
        assertNull(WatchCare.clockDue(at(21, 31, 0)));
        assertEquals("22:00", WatchCare.clockDue(at(22, 0, 2)));

        WatchCare.setClock(60);
        assertNull(WatchCare.clockDue(at(22, 30, 0)));
        assertEquals("23:00", WatchCare.clockDue(at(23, 0, 0)));
        WatchCare.setClock(0);
        assertNull(WatchCare.clockDue(at(0, 0, 0)));
    }
}
