/*
 * Full-screen rest screen shown while RestMode reports a rest window. onCreate builds the view
 * tree once with empty texts. The check runnable runs on the main handler, starting in onResume
 * and stopping in onPause. Each second it reads RestMode, re-themes the screen only when the
 * time-of-day period changes, and updates the countdown, the resume-time text and the progress
 * bar. When RestMode no longer reports resting, it starts RootActivity in a fresh task with the
 * after_rest extra and finishes. Key handling keeps the user on this screen: Back only sends the
 * task to the background.
 */
package ink.pengfei.lvguo.care;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.RootActivity;
import ink.pengfei.lvguo.ui.Ui;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * 休息护眼幕。无按钮、无菜单；休息时段内每秒刷新倒计时，时段结束后回到主页。
 */
public final class RestActivity extends Activity {

    /** 休息结束回到主页时附带的标记。 */
    public static final String EXTRA_AFTER_REST = "after_rest";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.adaptScreen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF080B14));
        // Hides the status and navigation bars. With immersive sticky, a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        backdrop = new Backdrop(this);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // 图标 + 发光晕。
        FrameLayout badge = new FrameLayout(this);
        glow = new View(this);
        // The glow is as large as the badge, and applyPeriod gives it a radial gradient with an
        // 85dp radius, half of 170dp, so it fades out at the badge edge.
        badge.addView(glow, new FrameLayout.LayoutParams(dp(170), dp(170), Gravity.CENTER));
        icon = new IconView(this, IconView.SUN, 72);
        badge.addView(icon, new FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER));
        col.addView(badge, new LinearLayout.LayoutParams(dp(170), dp(170)));

        // The texts start empty; applyPeriod and the check runnable fill them in.
        title = text("", 32, TEXT, true);
        // The negative margin pulls the title up into the transparent lower part of the 170dp
        // badge.
        LinearLayout.LayoutParams tl = lp(); tl.topMargin = dp(-8);
        col.addView(title, tl);

        sub = text("", 18, TEXT_2, false);
        LinearLayout.LayoutParams sl = lp(); sl.topMargin = dp(10);
        col.addView(sub, sl);

        // 大倒计时。tnum 让数字等宽不抖。
        countdown = text("", 68, TEXT, true);
        countdown.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams cl = lp(); cl.topMargin = dp(24);
        col.addView(countdown, cl);

        // 时间进度：已休息的时长占整个休息窗口的比例。不可操作。
        FrameLayout bar = new FrameLayout(this);
        track = new View(this);
        track.setBackground(pill(0x33FFFFFF));
        bar.addView(track, new FrameLayout.LayoutParams(-1, -1));
        fill = new View(this);
        // The fill starts at zero width; the check runnable sets its width as a share of 360dp,
        // the same width as the bar.
        bar.addView(fill, new FrameLayout.LayoutParams(0, -1));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(360), dp(5));
        bl.topMargin = dp(22);
        col.addView(bar, bl);

        until = text("", 20, TEXT_2, false);
        LinearLayout.LayoutParams ul = lp(); ul.topMargin = dp(22);
        col.addView(until, ul);

        range = text("", 15, TEXT_3, false);
        LinearLayout.LayoutParams rl = lp(); rl.topMargin = dp(10);
        col.addView(range, rl);

        root.addView(col, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        Ui.enforceLandscape(this);
        // Removing before posting keeps a repeated resume from starting two tick loops at once.
        ui.removeCallbacks(check);
        ui.post(check);
    }

    @Override protected void onPause() {
        // Stops the ticks while the screen is not in the foreground; onResume restarts them at
        // once.
        ui.removeCallbacks(check);
        super.onPause();
    }

    /**
     * A main-looper handler, because the runnable changes views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Backdrop backdrop;
    private View glow;
    private IconView icon;
    private TextView title, sub, countdown, until, range;
    private View track, fill;
    /**
     * -1 matches no period (period returns 0 to 3), so the first tick always applies a theme.
     */
    private int periodShown = -1;

    /** Time-of-day period: 0 night, 1 dawn, 2 day, 3 dusk. */
    static int period(long at) {
        int h = RestMode.minuteOfDay(at) / 60;
        if (h >= 5 && h < 8) return 1;
        if (h >= 8 && h < 17) return 2;
        if (h >= 17 && h < 20) return 3;
        return 0;
    }

    /**
     * p indexes PALETTE, TITLES and SUBS, so it must be in 0–3. Night gets the filled icon and the
     * star field.
     */
    private void applyPeriod(int p) {
        periodShown = p;
        int[] c = PALETTE[p];
        backdrop.set(c[0], c[1], p == 0);
        icon.setType(p == 0 ? 42 : 43);
        icon.setFilled(p == 0);
        icon.setColor(c[2]);
        countdown.setTextColor(c[2]);
        title.setText(TITLES[p]);
        sub.setText(SUBS[p]);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0});
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g.setGradientRadius(dp(85));
        // The center is the accent color at alpha 0x40, fading to the same RGB at alpha 0. For
        // example, 0xFFF4E6BE becomes 0x40F4E6BE fading to 0x00F4E6BE.
        g.setColors(new int[]{(c[2] & 0xFFFFFF) | 0x40000000, c[2] & 0xFFFFFF});
        glow.setBackground(g);
        fill.setBackground(pill(c[2]));
    }

    private final Runnable check = new Runnable() {
        @Override public void run() {
            // Skips a tick that runs after leave() or any other finish.
            if (isFinishing()) return;
            long now = System.currentTimeMillis();
            // This also ends the screen when rest is turned off or the window is changed. It
            // returns without reposting, so the loop stops.
            if (!RestMode.isResting()) {    // rest is over → back to the home screen
                leave();
                return;
            }
            int p = period(now);
            if (p != periodShown) applyPeriod(p);
            // Rebuilt on every tick, so a change to the settings shows up within a second.
            range.setText("休息时段 " + RestMode.windowLabel());

            long end = RestMode.restEndsAt();
            // restEndsAt reads the clock again and returns -1 when not resting, so this guard
            // covers that result.
            if (end > 0) {
                long msLeft = Math.max(0, end - now);
                // For example, 3_600_500 ms gives 3601 s, shown as 01:00:01; 1 ms left still shows
                // 00:00:01.
                long s = (msLeft + 999L) / 1000L;        // round up to whole seconds
                countdown.setText(String.format(Locale.US, "%02d:%02d:%02d",
                        s / 3600, (s / 60) % 60, s % 60));

                Calendar ce = Calendar.getInstance();
                Calendar cn = Calendar.getInstance();
                ce.setTimeInMillis(end);
                cn.setTimeInMillis(now);
                // If the end falls on a different calendar day than now, the text gets the
                // next-day prefix.
                boolean tomorrow = ce.get(Calendar.DAY_OF_YEAR) != cn.get(Calendar.DAY_OF_YEAR);
                until.setText((tomorrow ? "次日 " : "") + RestMode.label(RestMode.minuteOfDay(end))
                        + " 恢复观看");

                int wStart = RestMode.startMinute();
                // Window length in minutes, wrapping past midnight. For 23:30–07:00, (420 − 1410)
                // % 1440 = −990, then +1440 gives 450 minutes. With 225 minutes left, done is 0.5
                // and the fill is 180dp wide. Equal start and end give length 0, so done stays 0.
                int wLen = ((RestMode.endMinute() - wStart) % 1440 + 1440) % 1440;
                long window = wLen * 60000L;
                float done = window > 0 ? Math.max(0f, Math.min(1f, 1f - (float) msLeft / window)) : 0f;
                FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) fill.getLayoutParams();
                int w = Math.round(dp(360) * done);
                // Layout params are set only when the width changes, which avoids a layout pass on
                // every tick.
                if (fl.width != w) { fl.width = w; fill.setLayoutParams(fl); }
            }
            ui.postDelayed(this, 1000);
        }
    };

    /** 返回键把任务退到后台；Home、电源和音量键照常交给系统，其余按键一律吞掉。 */
    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back moves the whole task to the background instead of finishing, so the rest screen
        // stays underneath.
        if (keyCode == KeyEvent.KEYCODE_BACK) { moveTaskToBack(true); return true; }
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) return super.onKeyDown(keyCode, e);
        return true;
    }

    @Override public void onBackPressed() { moveTaskToBack(true); }

    @SuppressWarnings("deprecation")
    private void leave() {
        // CLEAR_TASK together with NEW_TASK removes this screen's task, so RootActivity does not
        // sit above a leftover rest screen.
        startActivity(new Intent(this, RootActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(EXTRA_AFTER_REST, true));
        finish();
        // Turns off the transition animation for the switch.
        overridePendingTransition(0, 0);
    }

    // 每个时段的配色：渐变两端 + 强调色。
    private static final int[][] PALETTE = {
            {0xFF0B1022, 0xFF05070D, 0xFFF4E6BE},
            {0xFF2A3560, 0xFFC1735F, 0xFFFFE2B8},
            {0xFF1D4F8F, 0xFF62A7D8, 0xFFFFF0C4},
            {0xFF2B2557, 0xFFC95B4B, 0xFFFFD8A6}};
    /**
     * Indexed by period, in the same order as the PALETTE rows: night, dawn, day, dusk.
     */
    private static final String[] TITLES = {"晚安", "早安", "歇一歇", "傍晚好"};
    private static final String[] SUBS = {"明天再继续吧", "先放松一会儿", "让眼睛放松一下", "先休息一会儿"};
    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_2 = 0xCCFFFFFF;
    private static final int TEXT_3 = 0xB3FFFFFF;

    private static GradientDrawable pill(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // A radius far larger than half of any pill's height here, so both ends come out fully
        // round.
        g.setCornerRadius(1000);
        return g;
    }

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return t;
    }

    private LinearLayout.LayoutParams lp() { return new LinearLayout.LayoutParams(-2, -2); }
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /** 竖向渐变底；夜间时段再撒上星点。 */
    private static final class Backdrop extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int top = 0xFF0B1022, bot = 0xFF05070D;
        private boolean stars = true;

        Backdrop(Activity activity) { super(activity); }

        /**
         * Invalidates so the next draw uses the new colors and star setting.
         */
        void set(int t, int b, boolean s) { top = t; bot = b; stars = s; invalidate(); }

        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // The last star leaves a translucent color on the paint, so alpha is reset to make the
            // gradient opaque.
            p.setAlpha(255);
            p.setShader(new LinearGradient(0, 0, 0, h, top, bot, Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, w, h, p);
            // The shader is removed so the stars are drawn in their own solid colors.
            p.setShader(null);
            if (!stars) return;
            // 固定种子：每次绘制的星点位置都一样。
            Random r = new Random(20261103L);
            float s = getResources().getDisplayMetrics().density;
            // 70 stars placed in the top 85% of the height, with radius 0.6–1.7 dp and alpha
            // 40–129 (nextInt(90) gives 0–89).
            for (int i = 0; i < 70; i++) {
                float x = r.nextFloat() * w, y = r.nextFloat() * h * 0.85f;
                float rr = (0.6f + r.nextFloat() * 1.1f) * s;
                p.setColor(Color.argb(40 + r.nextInt(90), 230, 235, 255));
                cv.drawCircle(x, y, rr, p);
            }
        }
    }
}
