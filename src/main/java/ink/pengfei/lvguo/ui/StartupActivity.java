/*
 * Shows a branded splash while RootActivity starts underneath, and finishes once the home screen
 * reports its first frame through StartupGate. onCreate builds the views transparent and slightly
 * shrunk, launches RootActivity, then schedules a reveal at 650 ms and a hard deadline at 4000 ms
 * on the main Handler. If the frame arrives before the reveal, the activity finishes unseen;
 * otherwise the splash stays for at least 900 ms and then fades out. Without usage consent it only
 * launches RootActivity and finishes. The splashShown, gateFired and finishing flags, shared by
 * the callbacks, keep the paths from acting twice.
 */
package ink.pengfei.lvguo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.R;
import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.ui.widget.RoundFrame;

public final class StartupActivity extends Activity {
    private static final long SPLASH_DELAY_MS = 650L;
    private static final long MIN_VISIBLE_MS = 900L;
    private static final long HARD_TIMEOUT_MS = 4000L;
    private static final long FADE_IN_MS = 380L;
    private static final long FADE_OUT_MS = 280L;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * StartupGate calls listeners on whatever thread calls drawn, so this hops to the UI thread
     * before touching views or flags.
     */
    private final StartupGate.Listener gate = () -> runOnUiThread(this::onHomeDrawn);
    /**
     * Stored once, so removeCallbacks can match the same Runnable instance, as done for fadeOut.
     */
    private final Runnable reveal = this::revealSplash;
    private final Runnable deadline = this::onDeadline;
    private final Runnable fadeOut = this::fadeOutSplash;

    private View splash;
    private View page;
    private SlimLoader loader;
    /**
     * splashShownAt holds elapsedRealtime at the start of the fade-in and feeds the
     * minimum-visible check.
     */
    private boolean splashShown;
    private long splashShownAt;
    /**
     * gateFired lets the deadline stand down once the frame has arrived. finishing makes reveal,
     * gate and deadline callbacks return early.
     */
    private boolean gateFired;
    private boolean finishing;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When enforce returns true, nothing below runs: no views, no launch and no timers.
        if (RestMode.enforce(this)) return;
        // 预加载历史记录。
        LibrarySync.preloadHistory();
        Ui.adaptScreen(this);
        Ui.applyTheme(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        View aura = new View(this);
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0, 0});
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setGradientRadius(Ui.dp(this, 330f));
        // Both stops use PRIMARY's RGB. The center has alpha 0x38, about 22%, and the edge has
        // alpha 0, so the glow fades out radially.
        glow.setColors(new int[]{(Ui.PRIMARY & 0x00FFFFFF) | 0x38000000,
                Ui.PRIMARY & 0x00FFFFFF});
        aura.setBackground(glow);
        FrameLayout.LayoutParams auraLp = new FrameLayout.LayoutParams(
                Ui.dp(this, 660f), Ui.dp(this, 660f), Gravity.CENTER);
        // The negative margin lifts the centered glow by 70 dp.
        auraLp.topMargin = -Ui.dp(this, 70f);
        root.addView(aura, auraLp);

        LinearLayout content = Ui.column(this);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        RoundFrame logoFrame = new RoundFrame(this, 28f);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_icon);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logoFrame.addView(logo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        content.addView(logoFrame, Ui.lp(Ui.dp(this, 112f), Ui.dp(this, 112f)));

        TextView title = Ui.text(this, "果多", 34f, Ui.TEXT, true);
        LinearLayout.LayoutParams titleP = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleP.topMargin = Ui.dp(this, 22f);
        content.addView(title, titleP);

        loader = new SlimLoader(this);
        LinearLayout.LayoutParams loadP = Ui.lp(Ui.dp(this, 180f), Ui.dp(this, 4f));
        loadP.topMargin = Ui.dp(this, 40f);
        content.addView(loader, loadP);

        TextView subtitle = Ui.text(this, "正在进入果多", 15f, Ui.TEXT_3, false);
        LinearLayout.LayoutParams subP = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        subP.topMargin = Ui.dp(this, 16f);
        content.addView(subtitle, subP);
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        String version = "";
        try {
            // If the lookup throws, the label shows the prefix with an empty version.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        TextView versionText = Ui.text(this, "版本 " + version, 13f, Ui.TEXT_3, false);
        FrameLayout.LayoutParams verP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        verP.bottomMargin = Ui.dp(this, 36f);
        root.addView(versionText, verP);

        setContentView(root);
        splash = root;
        page = content;
        // Starts invisible at 96% scale; revealSplash animates both back to full.
        root.setAlpha(0f);
        content.setScaleX(0.96f);
        content.setScaleY(0.96f);

        Intent go = new Intent(this, RootActivity.class);
        // StartupGate is never reset or watched on this path, so no listener is left registered.
        if (!App.prefs().getBoolean("usage_consent", false)) {
            // 尚未同意使用说明：直接进入主界面，不显示闪屏。
            startActivity(go);
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        // reset clears a flag or listener left from an earlier run, so only this launch's frame
        // can fire gate; if the frame is already drawn by watch time, watch fires at once.
        StartupGate.reset();
        StartupGate.watch(gate);
        startActivity(go);
        overridePendingTransition(0, 0);
        main.postDelayed(reveal, SPLASH_DELAY_MS);
        main.postDelayed(deadline, HARD_TIMEOUT_MS);
    }

    private void revealSplash() {
        // Runs at most once and never after the splash has started finishing.
        if (finishing || splashShown) return;
        splashShown = true;
        splashShownAt = SystemClock.elapsedRealtime();
        splash.animate().alpha(1f).setDuration(FADE_IN_MS)
                .setInterpolator(new DecelerateInterpolator(1.5f)).start();
        page.animate().scaleX(1f).scaleY(1f).setDuration(520)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
    }

    private void onHomeDrawn() {
        // Set before the finishing check, so the deadline stands down even if a fade is already
        // under way.
        gateFired = true;
        if (finishing) return;
        if (!splashShown) {
            // 闪屏露出前首页已画出：跳过品牌闪屏，直接结束。
            finishNow();
            return;
        }
        // If the splash was shown at t=1000 and the frame arrives at t=1300, remaining is
        // 900-300=600 and the fade runs at t=1900; a frame at t=2200 gives -300 and fades now.
        long remaining = MIN_VISIBLE_MS - (SystemClock.elapsedRealtime() - splashShownAt);
        // Clearing a queued fadeOut first keeps at most one pending.
        main.removeCallbacks(fadeOut);
        if (remaining > 0) {
            // 品牌露面不足 MIN_VISIBLE_MS：等够了再淡出。
            main.postDelayed(fadeOut, remaining);
        } else {
            fadeOut.run();
        }
    }

    private void fadeOutSplash() {
        if (finishing) return;
        // Set before the 280 ms animation, so callbacks arriving mid-fade do nothing.
        finishing = true;
        splash.animate().alpha(0f).setDuration(FADE_OUT_MS)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(this::finishNow).start();
    }

    private void onDeadline() {
        // A fired gate also covers the case where fadeOut is still waiting out the minimum time,
        // so that wait is not cut short.
        if (finishing || gateFired) return;
        // 首页迟迟未报告首帧：已露出就淡出收尾，没露出就立刻收掉此页。
        android.util.Log.w("TVStartup", "home first frame not reported in " + HARD_TIMEOUT_MS + "ms; releasing splash");
        if (!splashShown) {
            finishNow();
        } else {
            fadeOutSplash();
        }
    }

    private void finishNow() {
        // The isFinishing check skips a second finish when several paths reach here; the
        // transition override still runs each time.
        if (!isFinishing()) finish();
        overridePendingTransition(0, 0);
    }

    @Override protected void onDestroy() {
        // Drops reveal, deadline and any queued fadeOut. It detaches the listener only if it is
        // still this gate, then stops the loader.
        main.removeCallbacksAndMessages(null);
        StartupGate.clear(gate);
        if (loader != null) loader.stop();
        super.onDestroy();
    }

    /** 启动加载细线：亮段在轨道上往返循环。 */
    static final class SlimLoader extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final android.animation.ValueAnimator anim =
                android.animation.ValueAnimator.ofFloat(0f, 1f);
        /**
         * This value is drawn until the animator's first update replaces it.
         */
        private float progress = 0.35f;

        SlimLoader(Context context) {
            super(context);
            // Runs 0 to 1 over 1300 ms and back again, indefinitely; each update stores the value
            // and redraws.
            anim.setDuration(1300);
            anim.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            anim.setRepeatMode(android.animation.ValueAnimator.REVERSE);
            anim.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
            anim.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidate();
            });
        }

        /**
         * Animates only while attached; detaching and stop both cancel it.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            anim.start();
        }

        @Override protected void onDetachedFromWindow() {
            anim.cancel();
            super.onDetachedFromWindow();
        }

        void stop() { anim.cancel(); }

        @Override protected void onDraw(Canvas canvas) {
            // A corner radius of half the height gives fully rounded ends.
            float w = getWidth(), h = getHeight(), r = h / 2f;
            p.setColor(Ui.FILL); // 轨道
            canvas.drawRoundRect(0, 0, w, h, r, r, p);
            float seg = w * 0.38f;
            // The segment is 38% of the width and slides across the remaining 62%; w=180 gives
            // seg=68.4, and progress 0.5 puts left at 55.8.
            float left = (w - seg) * progress, right = left + seg;
            p.setColor(Ui.PRIMARY); // 流动亮段
            canvas.drawRoundRect(left, 0, right, h, r, r, p);
        }
    }
}
