/*
 * Holds the app's shared look: it resolves a theme mode (light, dark, follow the system, or a
 * daily dark window) from shared preferences, loads the matching palette into public static color
 * fields, rescales display density toward a fixed design canvas, and builds styled drawables, text
 * views, buttons and layouts. Builders read the color fields when they are called, so applyTheme
 * or applyDark must run before views are built; views created earlier keep the old colors. The
 * schedule result is cached in scheduledDark until saveMode or saveDarkWindow clears it.
 */
package ink.pengfei.lvguo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ink.pengfei.lvguo.App;

import java.util.Calendar;
import java.util.Locale;

public final class Ui {
    private Ui() {}

    /**
     * Consumes back, escape and gamepad B in the dialog so the default handling never runs, and
     * dismisses only after a full press: a first key-down followed by a key-up that was not
     * canceled.
     */
    public static void closeOnBack(Dialog dialog) {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // records that a fresh key-down was seen.
        boolean[] armed = {false};
        // The timestamp is taken when this method is called, so it should be called no later than
        // when the dialog is shown.
        long openedAt = SystemClock.uptimeMillis();
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_BUTTON_B) return false;
            // Ignore key presses that started before the dialog was shown
            if (event.getDownTime() < openedAt) return true;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) armed[0] = true;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // The flag is reset on every key-up, so each close needs its own new key-down; a
                // canceled key-up clears it without closing.
                boolean close = armed[0] && !event.isCanceled();
                armed[0] = false;
                if (close) dialog.dismiss();
            }
            // Returning true for all three keys, on both down and up, keeps the dialog's own back
            // handling from dismissing on key-down.
            return true;
        });
    }

    /**
     * Mode values are saved under "theme_mode"; any value other than light, dark or schedule falls
     * through to the system branch of resolveDark.
     */
    public static final int MODE_SYSTEM = 0;
    public static final int MODE_LIGHT  = 1;
    public static final int MODE_DARK   = 2;
    public static final int MODE_SCHEDULE = 3;
    private static final int DEFAULT_MODE = MODE_DARK;

    /**
     * Times of day are minutes after midnight: 19 * 60 = 1140 is 19:00 and 7 * 60 = 420 is 07:00.
     */
    private static final int DEFAULT_DARK_START = 19 * 60;
    private static final int DEFAULT_DARK_END = 7 * 60;
    /**
     * Start and end hours, indexed by the old "dark_window" preference and turned into minutes by
     * migrateDarkWindow.
     */
    private static final int[][] LEGACY_DARK_WINDOWS = {
            {18, 7}, {19, 7}, {20, 7}, {21, 7}, {22, 6}
    };

    public static int currentMode = DEFAULT_MODE;
    /**
     * Cached schedule result; null means it has not been computed yet. Once set, it does not
     * change as the clock crosses the window until a save clears it.
     */
    private static Boolean scheduledDark;

    public static int savedMode() { return App.prefs().getInt("theme_mode", DEFAULT_MODE); }

    /**
     * Runs only while the new key is absent and the legacy key is present. The index is clamped
     * into the table, so 9 becomes 4 and gives 1320 and 360. Removing "dark_window" makes later
     * calls do nothing.
     */
    private static void migrateDarkWindow() {
        SharedPreferences prefs = App.prefs();
        if (!prefs.contains("dark_start") && prefs.contains("dark_window")) {
            int window = Math.max(
                    0,
                    Math.min(LEGACY_DARK_WINDOWS.length - 1, prefs.getInt("dark_window", 1)));
            prefs.edit()
                    .putInt("dark_start", LEGACY_DARK_WINDOWS[window][0] * 60)
                    .putInt("dark_end", LEGACY_DARK_WINDOWS[window][1] * 60)
                    .remove("dark_window")
                    .apply();
        }
    }

    /**
     * Migrates first so a user who has only the legacy setting gets the converted value instead of
     * the default.
     */
    public static int darkStart() {
        migrateDarkWindow();
        return App.prefs().getInt("dark_start", DEFAULT_DARK_START);
    }

    public static int darkEnd() {
        migrateDarkWindow();
        return App.prefs().getInt("dark_end", DEFAULT_DARK_END);
    }

    public static String darkWindowLabel() {
        return timeRange(darkStart(), darkEnd());
    }

    /**
     * Wraps any minute count, including negatives, into one day: -30 % 1440 is -30, plus 1440 is
     * 1410, giving "23:30"; 1500 gives "01:00". Locale.US keeps the digits ASCII.
     */
    public static String clock(int minutes) {
        minutes %= 24 * 60;
        if (minutes < 0) minutes += 24 * 60;
        int hour = minutes / 60;
        int minute = minutes % 60;
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    public static String timeRange(int start, int end) {
        // An end at or before the start is taken to fall on the next day, so 1140 to 420 reads
        // "19:00 – 次日 07:00". Equal times also get the prefix.
        String next = end <= start ? "次日 " : "";
        return clock(start) + " – " + next + clock(end);
    }

    /**
     * The double modulo also maps negative input into range: -60 becomes (-60 + 1440) % 1440 =
     * 1380. Removing the legacy key keeps the migration from ever overwriting these values.
     */
    public static void saveDarkWindow(int startMinutes, int endMinutes) {
        App.prefs().edit()
                .putInt("dark_start", (startMinutes % (24 * 60) + 24 * 60) % (24 * 60))
                .putInt("dark_end", (endMinutes % (24 * 60) + 24 * 60) % (24 * 60))
                .remove("dark_window")
                .apply();
        // Clears the cache so the next schedule resolve checks the new window.
        scheduledDark = null;
    }

    private static boolean inDarkWindow() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = darkStart();
        int end = darkEnd();
        // Equal start and end means an empty window, never dark.
        if (start == end) return false;
        // A window that crosses midnight is split at midnight. With 1140 to 420, 23:00 (1380) and
        // 05:00 (300) are dark and 10:00 (600) is not. The end minute is always excluded.
        return start > end ? minute >= start || minute < end : minute >= start && minute < end;
    }

    public static void saveMode(int mode) {
        // Cleared before saving so a switch back into schedule mode recomputes instead of reusing
        // an old result.
        scheduledDark = null;
        App.prefs().edit().putInt("theme_mode", mode).apply();
    }

    public static boolean resolveDark(Context c, int mode) {
        if (mode == MODE_LIGHT) return false;
        if (mode == MODE_DARK) return true;
        if (mode == MODE_SCHEDULE) {
            if (scheduledDark == null) scheduledDark = inDarkWindow();
            return scheduledDark;
        }
        // Follows the system night flag. Anything other than an explicit "not night", including an
        // undefined state, counts as dark.
        return (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                != android.content.res.Configuration.UI_MODE_NIGHT_NO;
    }

    /**
     * Stores the saved mode in currentMode and loads the palette that mode resolves to.
     */
    public static void applyTheme(Context c) {
        currentMode = savedMode();
        isDark = resolveDark(c, currentMode);
        if (isDark) loadDark(); else loadLight();
    }

    /**
     * Forces the dark palette without reading or changing currentMode or the saved preference.
     */
    public static void applyDark() {
        isDark = true;
        loadDark();
    }

    public static boolean isDark = true;

    /**
     * Overwrites every palette field, so no value from the light palette or the initial values
     * survives a switch.
     */
    private static void loadDark() {
        BG = 0xFF0F0F12;
        BG_RAIL = 0xFF0F0F12;
        GROUPED_BG = 0xFF0F0F12;
        SURFACE = 0xFF1C1C1F;
        SURFACE_2 = 0xFF29292E;
        SURFACE_3 = 0xFF34343A;
        ELEVATED = 0xFF1C1C1F;
        FILL = 0x1FFFFFFF;
        FILL_2 = 0x14FFFFFF;
        SEPARATOR = 0x1FFFFFFF;
        PRIMARY = 0xFFED3B45;
        PRIMARY_DIM = 0xFFB52E36;
        ACCENT_TEXT = 0xFFFF5A63;
        TINT_PRIMARY = 0x33ED3B45;
        ON_ACCENT = 0xFFFFFFFF;
        ACCENT = 0xFFFF8A80;
        GOLD = 0xFFED3B45;
        TEXT = 0xFFF5F5F5;
        TEXT_2 = 0xFFB5B5BA;
        TEXT_3 = 0xFF8E8E93;
        TEXT_4 = 0xFF636366;
        SKELETON = 0xFF232327;
        FOCUS_FILL = 0xFFF5F5F7;
        ON_FOCUS = 0xFF111113;
        FOCUS_RING = 0xFFFFFFFF;
    }

    /**
     * The last three fields copy PRIMARY and ON_ACCENT as set above in this method, so those
     * assignments must stay ahead of them.
     */
    private static void loadLight() {
        BG = 0xFFF2F2F7;
        BG_RAIL = 0xFFF7F7FB;
        GROUPED_BG = 0xFFF2F2F7;
        SURFACE = 0xFFFFFFFF;
        SURFACE_2 = 0xFFF2F3F5;
        SURFACE_3 = 0xFFE7E8EC;
        ELEVATED = 0xFFFFFFFF;
        FILL = 0x14000000;
        FILL_2 = 0x0A000000;
        SEPARATOR = 0x333C3C43;
        PRIMARY = 0xFF2DB35A;
        PRIMARY_DIM = 0xFF6CCB86;
        ACCENT_TEXT = 0xFF1C9A47;
        TINT_PRIMARY = 0x242DB35A;
        ON_ACCENT = 0xFFFFFFFF;
        ACCENT = 0xFF3C7A6B;
        GOLD = 0xFFB07A14;
        TEXT = 0xFF1C1C1E;
        TEXT_2 = 0xFF55555A;
        TEXT_3 = 0xFF8A8A8E;
        TEXT_4 = 0xFFB0B0B5;
        SKELETON = 0xFFE3E3E8;
        FOCUS_FILL = PRIMARY;
        ON_FOCUS = ON_ACCENT;
        FOCUS_RING = PRIMARY;
    }

    public static final int RAIL_W = 108;
    public static final int RAIL_OPEN_W = 252;
    public static final int CARD_W = 104;
    public static final int CARD_H = 130;
    public static final int GRID_CARD_W = 104;
    public static final int GRID_CARD_H = 130;

    /**
     * These starting colors match neither loadDark nor loadLight; they are in effect only until
     * applyTheme or applyDark first runs.
     */
    public static int BG = 0xFF0D1110;
    public static int SURFACE = 0xFF1A1F1D;
    public static int SURFACE_2 = 0xFF242B28;
    public static int SURFACE_3 = 0xFF2F3833;
    public static int ELEVATED = 0xFF1A1F1D;
    public static int BG_RAIL = 0xFF0D1110;
    public static int GROUPED_BG = 0xFF0D1110;
    public static int FILL = 0x1FFFFFFF;
    public static int FILL_2 = 0x14FFFFFF;
    public static int SEPARATOR = 0x1FFFFFFF;
    public static int PRIMARY = 0xFFC6ED92;
    public static int PRIMARY_DIM = 0xFF9CBF6D;
    public static int ACCENT_TEXT = 0xFFC6ED92;
    public static int TINT_PRIMARY = 0x24C6ED92;
    public static int ON_ACCENT = 0xFF14200B;
    public static int ACCENT = 0xFFB8D9CE;
    public static int GOLD = 0xFFE8B65A;
    public static int TEXT = 0xFFF5F7F6;
    public static int TEXT_2 = 0xFFBFC8C4;
    public static int TEXT_3 = 0xFF8A938F;
    public static int TEXT_4 = 0xFF6E756F;
    public static int SKELETON = 0xFF252929;
    public static int FOCUS_FILL = 0xFFF5F5F7;
    public static int ON_FOCUS = 0xFF111113;
    public static int FOCUS_RING = 0xFFFFFFFF;

    /**
     * Replaces the alpha byte and keeps RGB, for alpha in 0..255: alpha(0xFFED3B45, 0x80) gives
     * 0x80ED3B45.
     */
    public static int alpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The int cast truncates toward zero: 1 dp at density 1.5 becomes 1 px. The result depends on
     * the density that adaptScreen may have written.
     */
    public static int dp(Context c, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    public static int dp(View v, float dp) { return dp(v.getContext(), dp); }

    /**
     * The system's own density values, captured on the first adaptScreen call before any are
     * overwritten, so later calls can restore them.
     */
    private static float sSysDensity = -1, sSysScaledDensity = -1;
    private static int sSysDensityDpi = -1;

    public static void enforceLandscape(Activity a) {
        if (a == null) return;
        try {
            // Only requests a change when the orientation differs, avoiding a repeat request. Any
            // throwable is ignored.
            if (a.getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } catch (Throwable ignored) {}
    }

    /**
     * Writes a density into both the activity's and the application's display metrics so dp()
     * gives the same result with either context.
     */
    public static void adaptScreen(Activity a) {
        if (a == null) return;
        enforceLandscape(a);
        android.util.DisplayMetrics sys =
                a.getApplication().getResources().getDisplayMetrics();
        android.util.DisplayMetrics ad = a.getResources().getDisplayMetrics();
        // Only the first call records the system values; later calls would otherwise read metrics
        // already changed here.
        if (sSysDensity <= 0) {
            sSysDensity = sys.density;
            sSysScaledDensity = sys.scaledDensity;
            sSysDensityDpi = sys.densityDpi;
        }
        int longSide = Math.max(ad.widthPixels, ad.heightPixels);
        int shortSide = Math.min(ad.widthPixels, ad.heightPixels);
        // Scale the layout to a 960x540 dp design canvas
        float factor = Math.min(longSide / 960f, shortSide / 540f);
        float density;
        float scaled;
        int dpi;
        // Only lowers density. For 1920x1080 px the factor is min(2.0, 2.0) = 2.0; with a system
        // density of 3.0 the density becomes 2.0 and the dpi 320. A factor of 0.4 or less, or one
        // not below the system density, restores the system values.
        if (factor > 0.4f && factor < sSysDensity - 0.01f) {
            // Keeps the user's font scale as a ratio clamped to 0.85..1.15, so text scales with
            // the new density.
            float sysFont = sSysDensity > 0 ? (sSysScaledDensity / sSysDensity) : 1f;
            sysFont = Math.max(0.85f, Math.min(1.15f, sysFont));
            density = factor;
            scaled = density * sysFont;
            dpi = Math.max(120, Math.round(160f * density));
        } else {
            density = sSysDensity;
            scaled = sSysScaledDensity;
            dpi = sSysDensityDpi;
        }
        ad.density = density;
        ad.scaledDensity = scaled;
        ad.densityDpi = dpi;
        sys.density = density;
        sys.scaledDensity = scaled;
        sys.densityDpi = dpi;
    }

    /**
     * The radius is in dp and is converted with the given context.
     */
    public static GradientDrawable round(Context c, int fill, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    public static GradientDrawable roundStroke(Context c, int fill, float radius, int stroke, float strokeDp) {
        GradientDrawable d = round(c, fill, radius);
        d.setStroke(dp(c, strokeDp), stroke);
                return d;
    }

    /**
     * Reads SURFACE_2 and PRIMARY at call time; when unfocused, both fill and stroke are
     * transparent.
     */
    public static GradientDrawable focusRing(Context c, boolean focused) {
        return roundStroke(c,
                focused ? SURFACE_2 : Color.TRANSPARENT,
                12,
                focused ? PRIMARY : Color.TRANSPARENT,
                2);
    }

    /**
     * Uses fixed colors that ignore the palette. The stroke is at least 1 px even when 1 dp rounds
     * down to 0.
     */
    public static GradientDrawable glass(Context c, float radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCC26262B, 0xB31A1A1E});
        g.setCornerRadius(dp(c, radius));
        g.setStroke(Math.max(1, dp(c, 1)), 0x26FFFFFF);
                return g;
    }

    /**
     * Uses fixed colors like glass, with three stops and a brighter stroke.
     */
    public static GradientDrawable liquidGlass(Context c, float radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xA6505058, 0xB32E2E34, 0xBF1F1F24});
        g.setCornerRadius(dp(c, radius));
        g.setStroke(Math.max(1, dp(c, 1)), 0x47FFFFFF);
        return g;
    }

    /**
     * Runs from near-opaque at the bottom to fully transparent at the top.
     */
    public static GradientDrawable scrimBottom(Context c) {
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xF20B0E11, 0xCC0B0E11, 0x400B0E11, 0x000B0E11});
    }

    /**
     * Runs from near-opaque on the left to fully transparent on the right.
     */
    public static GradientDrawable scrimLeft(Context c) {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF20B0E11, 0xE00B0E11, 0x800B0E11, 0x000B0E11});
    }

    /**
     * GradientDrawable clamps the radius to half the size, so 100 dp fully rounds both ends of any
     * view up to 200 dp tall.
     */
    public static GradientDrawable pill(Context c, int fill) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 100));
        return d;
    }

    /**
     * Null text becomes empty; the size is in sp, and 5 dp of extra line spacing is added.
     */
    public static android.widget.TextView text(Context c, String s, float sp, int color, boolean bold) {
        android.widget.TextView t = new android.widget.TextView(c);
        t.setText(s == null ? "" : s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        t.setTypeface(android.graphics.Typeface.defaultFromStyle(
                bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setLineSpacing(dp(c, 5), 1f);
        return t;
    }

    public static android.widget.TextView ellipsis(Context c, String s, float sp, int color, int lines) {
        android.widget.TextView t = text(c, s, sp, color, false);
        t.setMaxLines(lines);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * setCompoundDrawables uses the bounds as given, so they are set first to a square of sizeDp
     * on each side. The icon goes on the left with 8 dp padding.
     */
    public static void icon(android.widget.TextView t, int glyph, int color, int sizeDp) {
        IconDrawable icon = new IconDrawable(glyph, color);
        int px = dp(t, sizeDp);
        icon.setBounds(0, 0, px, px);
        t.setCompoundDrawables(icon, null, null, null);
        t.setCompoundDrawablePadding(dp(t, 8));
    }

    /**
     * Start gravity lays the icon and text out from the left edge; ActionText.onDraw then shifts
     * them together to the center.
     */
    public static android.widget.TextView actionCentered(Context c, String s, int glyph, boolean primary) {
        android.widget.TextView a = action(c, s, glyph, primary);
        if (a instanceof ActionText) ((ActionText) a).centerGroup = true;
        a.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        return a;
    }

    /**
     * Keeps its icons tinted to the text color whenever either one changes.
     */
    private static final class ActionText extends android.widget.TextView {
        boolean centerGroup;
        ActionText(Context c) { super(c); }

        @Override
        public void setTextColor(int color) {
            super.setTextColor(color);
            tintIcons(this, color);
        }

        @Override
        public void setCompoundDrawables(android.graphics.drawable.Drawable left,
                android.graphics.drawable.Drawable top, android.graphics.drawable.Drawable right,
                android.graphics.drawable.Drawable bottom) {
            super.setCompoundDrawables(left, top, right, bottom);
            tintIcons(this, getCurrentTextColor());
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            android.graphics.drawable.Drawable[] dr = getCompoundDrawables();
            // Center the icon and text together as one group
            if (centerGroup && dr[0] != null && getText() != null) {
                float text = getPaint().measureText(getText().toString());
                float group = dr[0].getIntrinsicWidth() + getCompoundDrawablePadding() + text;
                float avail = getWidth() - getPaddingLeft() - getPaddingRight();
                // For 200 px of space and an 18 px icon, 8 px padding and 100 px of text, the
                // group is 126 and the shift is 37. Text wider than the space gives no shift.
                float shift = Math.max(0f, (avail - group) / 2f);
                if (shift > 0f) {
                    canvas.save();
                    canvas.translate(shift, 0f);
                    super.onDraw(canvas);
                    canvas.restore();
                    return;
                }
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Only icons of type IconDrawable are recolored; other compound drawables are left alone.
     */
    public static void tintIcons(android.widget.TextView t, int color) {
        for (android.graphics.drawable.Drawable d : t.getCompoundDrawables())
            if (d instanceof IconDrawable) ((IconDrawable) d).setColor(color);
    }

    public static void buttonState(android.widget.TextView b, boolean focused, boolean primary) {
        Context c = b.getContext();
        // Resets scale and elevation when focused, or when a scale is still left over from an
        // earlier state.
        if (focused || b.getScaleX() != 1f) focus(b);
        // Focus wins over primary: a focused button gets FOCUS_FILL with ON_FOCUS text, an
        // unfocused primary one gets TINT_PRIMARY with ACCENT_TEXT, and any other gets FILL_2 with
        // TEXT.
        b.setBackground(pill(c,
                focused ? FOCUS_FILL : primary ? TINT_PRIMARY : FILL_2));
        int text = focused ? ON_FOCUS
                : primary ? ACCENT_TEXT : TEXT;
        b.setTextColor(text);
        tintIcons(b, text);
        b.setTypeface(android.graphics.Typeface.defaultFromStyle(
                focused || primary ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
    }

    /**
     * Same choice as buttonState with active in place of primary, but on a rounded rectangle with
     * the given dp radius and without the scale reset.
     */
    public static void tile(android.widget.TextView t, boolean focused, boolean active, float radius) {
        Context c = t.getContext();
        t.setBackground(round(c,
                focused ? FOCUS_FILL : active ? TINT_PRIMARY : FILL_2, radius));
        int text = focused ? ON_FOCUS
                : active ? ACCENT_TEXT : TEXT;
        t.setTextColor(text);
        t.setTypeface(android.graphics.Typeface.defaultFromStyle(
                focused || active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
        tintIcons(t, t.getCurrentTextColor());
    }

    public static android.widget.TextView action(Context c, String s, int glyph, boolean primary) {
        android.widget.TextView a = new ActionText(c);
        a.setText(s);
        a.setTextSize(14);
        a.setIncludeFontPadding(false);
        a.setTypeface(android.graphics.Typeface.defaultFromStyle(android.graphics.Typeface.NORMAL));
        a.setSingleLine(true);
        a.setEllipsize(android.text.TextUtils.TruncateAt.END);
        a.setGravity(android.view.Gravity.CENTER);
        a.setFocusable(true);
        a.setMinHeight(dp(c, 44));
        padding(a, 20, 0, 20, 0);
        // A negative glyph means no icon. The initial TEXT tint is replaced by the buttonState
        // call below.
        if (glyph >= 0) icon(a, glyph, TEXT, 18);
        else a.setCompoundDrawables(null, null, null, null);
        buttonState(a, false, primary);
        // The focus listener restyles with the same primary flag, whatever styling was applied later.
        a.setOnFocusChangeListener((v, hasFocus) -> buttonState(a, hasFocus, primary));
        return a;
    }

    /**
     * Cancels any running animation and puts scale and elevation back to rest.
     */
    public static void focus(View v) {
        v.animate().cancel();
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setTranslationZ(0f);
    }

    private static boolean inDialog(View v) {
        Context c = v.getContext();
        // Unwraps context wrappers until an Activity is found. Any other context means the view is
        // not counted as in a dialog.
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
            c = ((android.content.ContextWrapper) c).getBaseContext();
        if (!(c instanceof Activity)) return false;
        // A view whose root is not the activity's decor view lives in some other window, such as a
        // dialog.
        return v.getRootView() != ((Activity) c).getWindow().getDecorView();
    }

    public static void enter(View v, float xDp, float yDp, long duration) {
        v.animate().cancel();
        v.setAlpha(0f);
        // The offsets are cast to int before conversion, so 12.7 dp moves by 12 dp.
        v.setTranslationX(dp(v.getContext(), (int) xDp));
        v.setTranslationY(dp(v.getContext(), (int) yDp));
        v.animate().alpha(1f).translationX(0).translationY(0).setDuration(duration).withLayer()
                .setInterpolator(new android.view.animation.DecelerateInterpolator(2f)).start();
    }

    /**
     * Fades in while growing from 94% to full size over 200 ms.
     */
    public static void popIn(View v) {
        v.setAlpha(0f);
        v.setScaleX(0.94f);
        v.setScaleY(0.94f);
        v.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(200).withLayer()
                .setInterpolator(new android.view.animation.DecelerateInterpolator(2f)).start();
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l;
    }

    /**
     * Children are centered vertically.
     */
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(android.view.Gravity.CENTER_VERTICAL);
        return l;
    }

    public static View spacer(Context c) { return new View(c); }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    public static View blank(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Color.TRANSPARENT);
        return v;
    }

    /**
     * Both accept null. GONE also frees the view's layout space.
     */
    public static void hide(View v) { if (v != null) v.setVisibility(View.GONE); }
    public static void show(View v) { if (v != null) v.setVisibility(View.VISIBLE); }

    public static void padding(View v, float l, float t, float r, float b) {
        v.setPadding(dp(v, l), dp(v, t), dp(v, r), dp(v, b));
    }

    /**
     * Scroll listeners live on the window's observer, so this one is held only while the view is
     * attached: a page replaced in the same window neither stays reachable nor keeps loading.
     */
    public static void onScrollWhileAttached(View v, android.view.ViewTreeObserver.OnScrollChangedListener l) {
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Registers again on each attach, so the listener returns after a detach and
                // reattach, even if the observer has changed.
                view.getViewTreeObserver().addOnScrollChangedListener(l);
            }

            @Override public void onViewDetachedFromWindow(View view) {
                view.getViewTreeObserver().removeOnScrollChangedListener(l);
            }
        });
    }

    public static void margin(View v, float l, float t, float r, float b) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Does nothing unless the view already has margin layout params, which is the case once it
        // has been added to a parent such as a LinearLayout. Setting them again triggers a new
        // layout.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
            mp.setMargins(dp(v, l), dp(v, t), dp(v, r), dp(v, b));
            v.setLayoutParams(mp);
        }
    }
}
