/*
 * Tracks two viewing aids stored in App.prefs(). The first is a care reminder: it adds up watch
 * time over repeated onWatching calls and reports each newly crossed multiple of the interval. The
 * second is a clock chime: it reports the time when the current minute is a multiple of the chosen
 * step. onWatching saves the tick, total and crossed count after every call, and the arithmetic
 * lives in the pure advance. clockDue keeps its last fired slot only in a static field, and both
 * entry points are synchronized on the class.
 */
package ink.pengfei.lvguo.care;

import android.content.SharedPreferences;

import ink.pengfei.lvguo.App;

import java.util.Calendar;
import java.util.Locale;

/**
 * 观影关怀。
 *
 * <ul>
 *   <li><b>关怀提醒</b>：累计播放时长，每到间隔的整数倍返回一次提示时长。</li>
 *   <li><b>整点时钟</b>：按固定分钟步长（30/60）在对应时刻返回一次播报时间。</li>
 * </ul>
 *
 * 默认开启关怀提醒（一小时一次），可关闭。
 */
public final class WatchCare {

    /** 两次累计之间超过该间隔视作中断，累计清零。 */
    static final long BREAK_MS = 600000L;

    static final String K_CLOCK = "care_clock";
    static final String K_REMIND = "care_remind";

    /** 关怀提醒：每累计多少分钟记录并提示一次（偏好值：0=关闭，否则=分钟数）。 */
    public static final int REMIND_STEP = 60;

    /** 时钟提醒频率选项（分钟，0=关闭）。 */
    public static final int[] CLOCK_OPTIONS = {0, 30, 60};

    // 会话累计状态持久化 key。
    static final String K_WATCH_MS = "care_watch_ms";
    static final String K_WATCH_SHOWN = "care_watch_shown";
    static final String K_WATCH_TICK = "care_watch_tick";

    private static long lastClockKey;

    private WatchCare() {}

    /* ---------- 关怀提醒 ---------- */

    /** 当前关怀间隔（分钟）；0 = 关闭。默认 {@link #REMIND_STEP}（60 分钟）。 */
    public static int remindMinutes() {
        int m = App.prefs().getInt(K_REMIND, REMIND_STEP);
        // Any stored positive value maps to REMIND_STEP, so a stored 30 still yields 60; zero or
        // negative means off.
        return m > 0 ? REMIND_STEP : 0;
    }

    /**
     * 关怀提醒开关——只做开/关两态，间隔固定为 60 分钟。
     * 存的其它正值一律归一为 60。
     */
    public static boolean remindOn() {
        return remindMinutes() > 0;
    }

    public static void setRemindOn(boolean on) {
        App.prefs().edit().putInt(K_REMIND, on ? REMIND_STEP : 0).apply();
    }

    /* ---------- 整点时钟 ---------- */

    public static int clockStep() {
        // Defaults to 30 when nothing is stored; clockSlot treats any value at or below zero as
        // off.
        return App.prefs().getInt(K_CLOCK, 30);
    }

    public static void setClock(int min) {
        App.prefs().edit().putInt(K_CLOCK, min).apply();
    }

    /* ---------- 共用 ---------- */

    public static String minutesLabel(int min) {
        if (min <= 0) return "关闭";
        // Whole hours print as hours, others as minutes: 120 gives "2 小时", 90 gives "90 分钟".
        return min % 60 == 0 ? (min / 60) + " 小时" : min + " 分钟";
    }

    public static String clockLabel(int min) {
        if (min <= 0) return "关闭";
        return min == 30 ? "每 30 分钟" : "每 60 分钟";
    }

    /* ---------- 关怀提醒：满阈值当次才返回 ---------- */

    /**
     * 从持久化状态按与上次调用的时间差推进累计时长，每次调用最多计入 5 秒；
     * 间隔超过 {@link #BREAK_MS} 或为负则清零。返回本次刚越过的提醒间隔倍数（分钟），
     * 未达新阈值或提醒关闭时返回 0。
     */
    public static synchronized int onWatching(long nowMs) {
        SharedPreferences p = App.prefs();
        long[] r = advance(nowMs,
                p.getLong(K_WATCH_TICK, 0L),
                p.getLong(K_WATCH_MS, 0L),
                p.getInt(K_WATCH_SHOWN, 0),
                remindMinutes());
        // The tick is saved as nowMs even when advance reset the total, so the next call measures
        // its gap from this one.
        p.edit().putLong(K_WATCH_TICK, nowMs).putLong(K_WATCH_MS, r[0]).putInt(K_WATCH_SHOWN, (int) r[1]).apply();
        return (int) r[2];
    }

    /** 每跳最多记 5 秒；间隔超过 {@link #BREAK_MS} 则清零。纯函数。返回 {累计,已跨过的间隔数,本次提示的分钟}。 */
    static long[] advance(long now, long tick, long ms, int shown, int r) {
        // A stored tick of zero means there was no earlier call, so the first call adds nothing.
        long iv = tick <= 0 ? 0 : now - tick;
        if (iv < 0 || iv > BREAK_MS) { ms = 0; shown = 0; iv = 0; } // 中断：清零
        // Example: calls every 2 s add 2 s each, while a 4 minute gap, still under BREAK_MS, adds
        // only 5 s.
        ms += Math.min(iv, 5_000L);                                  // 单跳最多计 5 秒
        if (r <= 0) return new long[]{ms, shown, 0};
        long step = r * 60_000L;
        int multi = (int) (ms / step);
        // With r = 60 the step is 3,600,000 ms. Once ms reaches it, multi is 1 against shown 0, so
        // this returns 60 and stores 1. Later calls stay silent until ms reaches 7,200,000, which
        // returns 120.
        if (multi > shown) return new long[]{ms, multi, (long) multi * r};
        return new long[]{ms, shown, 0};
    }

    /** 把分钟数格式化成"3 小时 12 分钟"等可读时长。 */
    public static String durationLabel(int min) {
        // Example: 192 gives "3 小时 12 分钟"; 45 gives "45 分钟".
        int h = min / 60, m = min % 60;
        if (h == 0) return m + " 分钟";
        return m == 0 ? h + " 小时" : h + " 小时 " + m + " 分钟";
    }

    /* ---------- 整点时钟 ---------- */

    /** 命中返回该时刻的键，否则 -1；同一时刻只命中一次。 */
    static long clockSlot(long now, int step, long lastKey) {
        if (step <= 0) return -1;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        int min = c.get(Calendar.MINUTE);
        // With step 30 only minutes 0 and 30 match; every other minute of the hour returns -1.
        if (min % step != 0) return -1;
        long key = c.get(Calendar.YEAR) * 100000L + c.get(Calendar.DAY_OF_YEAR) * 10000L
                + c.get(Calendar.HOUR_OF_DAY) * 100L + min;
        // Comparing against the previous key keeps repeated calls within the same matching minute
        // from firing twice.
        return key == lastKey ? -1 : key;
    }

    public static synchronized String clockDue(long now) {
        long key = clockSlot(now, clockStep(), lastClockKey);
        if (key < 0) return null;
        lastClockKey = key;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
