/*
 * Keeps the rest-window settings in App preferences: an on flag, start and end minute, and warning
 * seconds. It computes rest state from them on every call. Package-private functions take the
 * clock and the settings as parameters; the public no-argument entries read the current time and
 * preferences and pass them on. Windows use minute of day (0–1439), may wrap past midnight, and
 * are half-open: start is inside, end is not. enforce swaps an activity for RestActivity while
 * resting, and RestActivity polls isResting and restEndsAt.
 */
package ink.pengfei.lvguo.care;

import android.app.Activity;
import android.content.Intent;

import ink.pengfei.lvguo.App;

import java.util.Calendar;
import java.util.Locale;

/**
 * 休息护眼：在设定的时段内禁止观看。
 *
 * 状态每次都从 prefs 读取计算，没有缓存。窗口可以跨零点，时分全按分钟算。
 */
public final class RestMode {
    private RestMode() {}

    static final String K_ON = "rest_on";
    static final String K_START = "rest_start";     // minute of day, default 23:30
    static final String K_END = "rest_end";         // minute of day, default 07:00

    public static boolean enabled() { return App.prefs().getBoolean(K_ON, false); }
    public static int startMinute() { return App.prefs().getInt(K_START, DEFAULT_START); }
    public static int endMinute() { return App.prefs().getInt(K_END, DEFAULT_END); }

    /** 休息开始前多少秒给出提醒。 */
    static final String K_WARN = "rest_warn_s";
    static final int DEFAULT_WARN = 60;
    /** The offered warning lengths; seconds until rest. */
    public static final int[] WARN_OPTIONS = {60, 30, 15};
    public static int warnSeconds() { return App.prefs().getInt(K_WARN, DEFAULT_WARN); }
    /** Labels like 1 分钟 / 30 秒 / 15 秒 — under a minute reads in seconds so e.g. 30 isn't shown as "0 分钟". */
    public static String warnLabel(int s) { return (s % 60 == 0) ? (s / 60) + " 分钟" : s + " 秒"; }
    public static void setWarn(int seconds) { App.prefs().edit().putInt(K_WARN, seconds).commit(); }

    static final int DEFAULT_START = 23 * 60 + 30;
    static final int DEFAULT_END = 7 * 60;

    public static void setEnabled(boolean v) { App.prefs().edit().putBoolean(K_ON, v).commit(); }
    /**
     * Wraps the value into 0–1439, so −30 becomes 1410 (23:30) and 1500 becomes 60.
     */
    public static void setStart(int minute) { App.prefs().edit().putInt(K_START, wrap(minute)).commit(); }
    public static void setEnd(int minute) { App.prefs().edit().putInt(K_END, wrap(minute)).commit(); }

    private static int wrap(int m) { return ((m % 1440) + 1440) % 1440; }

    public static String label(int minute) {
        minute = wrap(minute);
        return String.format(Locale.US, "%02d:%02d", minute / 60, minute % 60);
    }

    public static String windowLabel() {
        int s = startMinute(), e = endMinute();
        // An end at or before the start gets the next-day prefix, as in "23:30 ~ 次日 07:00". Equal
        // values also get it.
        return label(s) + " ~ " + (e <= s ? "次日 " : "") + label(e);
    }

    /** "10 小时" / "7 小时 30 分": 休息时段及其总时长。 */
    public static String rangeLabel() {
        // The same wrapped length as on the rest screen: 450 minutes becomes "7 小时 30 分". A length
        // of 0 leaves the span empty.
        int len = ((endMinute() - startMinute()) % 1440 + 1440) % 1440;
        int h = len / 60, m = len % 60;
        String span = (h > 0 ? h + " 小时" : "") + (m > 0 ? (h > 0 ? " " : "") + m + " 分" : "");
        return windowLabel() + " · 共 " + span;
    }

    // ═══════ 纯函数：时钟作参数 ═══════

    static boolean inWindow(int minute, int start, int end) {
        if (start == end) return false;             // a degenerate window locks nothing
        // For a wrapping window of 1410–420, minute 1430 is inside, minute 100 is inside, and
        // minute 420 is outside.
        return start < end ? (minute >= start && minute < end)
                : (minute >= start || minute < end);
    }

    /** {@code at} 当天的 {@code minute} 时刻；若它早于 {@code at} 超过一分钟则取次日。 */
    static long nextAt(long at, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        c.set(Calendar.HOUR_OF_DAY, minute / 60);
        c.set(Calendar.MINUTE, minute % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A target up to one minute in the past stays on the same day. For example, at 23:30:30
        // with minute 1410, the result is 23:30:00 today.
        if (c.getTimeInMillis() <= at - 60_000L) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    static int minuteOfDay(long at) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    static boolean isResting(long at, boolean on, int start, int end) {
        if (!on) return false;
        return inWindow(minuteOfDay(at), start, end);
    }

    /** 距下一次进入休息时段还有几毫秒——已经在休息了就是 0；关掉了或还不到提醒时长内就是 -1。 */
    static long msUntilRest(long at, boolean on, int start, int end, int warnS) {
        if (!on || start == end) return -1;
        if (isResting(at, on, start, end)) return 0;
        long gap = nextAt(at, start) - at;
        // A gap of zero or less means nextAt kept a start time from the last minute, so the next
        // start is a day later.
        if (gap <= 0) gap += 24 * 3600_000L;
        // With a 60 s warning, a gap of 45_000 ms is returned as is, while 90_000 ms gives -1.
        return gap <= warnS * 1000L ? gap : -1;
    }

    /** 当前这轮休息的结束墙钟；不在休息中就是 -1。 */
    static long restEndsAt(long at, boolean on, int start, int end) {
        if (!isResting(at, on, start, end)) return -1;
        long e = nextAt(at, end);
        // Makes sure the result is after at. For example, at 23:45 in a 23:30–07:00 window, 07:00
        // today has passed, so tomorrow's 07:00 is returned.
        return e <= at ? e + 24 * 3600_000L : e;
    }

    // ═══════ 公共入口 ═══════

    public static boolean inWindowNow(int start, int end) {
        return inWindow(minuteOfDay(System.currentTimeMillis()), start, end);
    }

    public static boolean isResting() {
        return isResting(System.currentTimeMillis(), enabled(), startMinute(), endMinute());
    }

    public static long msUntilRest() {
        return msUntilRest(System.currentTimeMillis(), enabled(), startMinute(), endMinute(), warnSeconds());
    }

    public static long restEndsAt() {
        return restEndsAt(System.currentTimeMillis(), enabled(), startMinute(), endMinute());
    }

    /**
     * True only while resting, because msUntilRest returns 0 only in that case.
     */
    public static boolean locked() { return msUntilRest() == 0; }

    /** 休息中就把 {@code activity} 换成护眼幕，返回是否已换。 */
    public static boolean enforce(Activity activity) {
        // Skips RestActivity itself; otherwise the rest screen would keep replacing itself.
        if (!isResting() || activity instanceof RestActivity) return false;
        activity.startActivity(new Intent(activity, RestActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
        activity.overridePendingTransition(0, 0);
        return true;
    }
}
