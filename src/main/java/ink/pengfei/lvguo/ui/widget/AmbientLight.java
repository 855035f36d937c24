package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import ink.pengfei.lvguo.App;

/**
 * The picture around the picture.
 *
 * This stretches whatever the player is drawing into the two panels that the
 * black bars leave, softened so nothing inside them resolves into a shape.
 *
 * There is no second decoder. The video is copied off the very surface that is
 * showing it, so the two panels and the frame sitting between them are one
 * image and change together.
 */
public final class AmbientLight extends View {
    /** The selectable levels; index 0 is off. */
    public static final int[] LEVELS = {0, 35, 55, 72};
    /**
     * Indexed in parallel with LEVELS and GAIN by the value of level().
     */
    public static final String[] LABELS = {"关闭", "亮", "中", "暗"};

    /** Mean per-sample change at or above which a frame counts as a cut and is not smoothed. */
    private static final float CUT = 24f;

    /** Share of the capture width each panel samples inward from its edge. */
    private static final float STRIP = 0.3f;

    /** Width in pixels of each generated side panel. */
    private static final int SIDE = 32;

    /** Width of the dark wash laid over each seam. */
    private static final float SEAM_DP = 48f;

    /** Opacity of that wash where it meets the picture. */
    private static final float SEAM_ALPHA = 0.6f;

    /** Weight of the previous frame when smoothing. */
    private static final float SMOOTH = 0.45f;

    /** Largest change below which a smoothed frame is not rebuilt. */
    private static final float STILL = 1.5f;

    /** Width of the captured frame; its height follows the aspect. */
    private static final int CAP_W = 36;
    /** Brightness at the outer edge of the panels, per level. */
    private static final float[] GAIN = {0.0f, 0.6f, 0.42f, 0.26f};

    private static final long INTERVAL_MS = 66; // ~15 fps

    /** The Settings key; 0 is off, one to three the levels above. */
    public static final String KEY = "ambient_level";

    public static int level() {
        // Defaults to level 2 and is clamped to 0..3, so GAIN[level()] and LABELS stay in range
        // even if a stored value is out of range.
        int v = App.prefs().getInt(KEY, 2);
        return Math.max(0, Math.min(LEVELS.length - 1, v));
    }

    /** Re-read the level after a Settings change. */
    public void applyLevel() { update(); }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private SurfaceView source;
    private HandlerThread thread;
    private Handler work;

    /** True while the picture is letterboxed. */
    private boolean wanted;

    private boolean running;
    /** One copy on the wire and one render in flight at most. */
    private boolean copying, busy;

    private Frame cur;
    private int failures;

    /** Consecutive frames with nothing lit, so a dark cut can be read as a cut. */
    private int blankRun;
    /**
     * The 32-pixel-wide panel bitmaps are stretched to the width of each bar, and filtering keeps
     * that stretch smooth rather than blocky.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    /** Gradients fading outward from each edge of the picture, rebuilt only when that edge moves. */
    private final Paint seamL = new Paint();
    private final Paint seamR = new Paint();
    private float seamKeyL = Float.NaN, seamKeyR = Float.NaN;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            grab();
            ui.postDelayed(this, INTERVAL_MS);
        }
    };

    public AmbientLight(Context ctx) {
        super(ctx);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
        setVisibility(GONE);
    }

    /** Follow the player's surface. */
    public void attach(SurfaceView surface) {
        source = surface;
    }

    /** Tell it whether the picture no longer fills the screen. */
    public void setLetterboxed(boolean on) { wanted = on; update(); }

    /** Stop with the player. */
    public void stop() { wanted = false; update(); }

    private void update() {
        // PixelCopy needs API 24 (N), so on older devices it never starts.
        boolean on = wanted && level() > 0 && source != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // Acts only on a change of state, so repeated calls with the same inputs don't restart the
        // tick.
        if (on == running) return;
        running = on;
        if (on) {
            failures = 0;
            blankRun = 0;
            if (thread == null) {
                thread = new HandlerThread("ambient-extend");
                thread.start();
                work = new Handler(thread.getLooper());
            }
            animate().cancel();
            setAlpha(cur == null ? 0f : 1f); // fade in once the first frame arrives
            setVisibility(VISIBLE);
            // Removed first so that turning on twice never leaves two ticks running.
            ui.removeCallbacks(tick);
            ui.post(tick);
        } else {
            ui.removeCallbacks(tick);
            animate().cancel();
            // It may be switched on again during the 220ms fade. The end action hides the view and
            // drops the frame only if it is still off, and clearing cur makes the next start fade
            // in again.
            animate().alpha(0f).setDuration(220).withEndAction(() -> {
                if (!running) {
                    setVisibility(GONE);
                    cur = null;
                    setAlpha(1f);
                }
            }).start();
        }
    }

    private void grab() {
        if (copying || busy || work == null || source == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        final Surface surface = source.getHolder().getSurface();
        final int sw = source.getWidth(), sh = source.getHeight();
        if (surface == null || !surface.isValid() || sw <= 0 || sh <= 0) {
            // No surface means nothing to copy.
            return;
        }
        // The capture keeps the surface's aspect at 36 wide. For example, 1920x1080 gives
        // round(20.25) = 20 rows, and never fewer than 8. The bitmap is reused until that height
        // changes.
        int ch = Math.max(8, Math.round(sh * CAP_W / (float) sw));
        if (cap == null || cap.getHeight() != ch) {
            cap = Bitmap.createBitmap(CAP_W, ch, Bitmap.Config.ARGB_8888);
        }
        // The same bitmap is reused for every copy. busy stays set until the render has read it,
        // and grab() refuses to start a copy meanwhile, so it is never overwritten mid-render.
        final Bitmap out = cap;
        final float gain = GAIN[level()];
        // Gain and the previous accumulation are taken here on the UI thread and handed to the
        // worker, rather than read there.
        final float[] prevAcc = (cur == null) ? null : cur.acc;
        copying = true;
        try {
            final float[] prevFinal = prevAcc;
            PixelCopy.request(source, out, r -> {
                copying = false;
                // A copy that completes after the light was switched off is discarded.
                if (!running) return;
                if (r != PixelCopy.SUCCESS) {
                    // Occasional failures are tolerated; give up after more
                    // than 20 in a row.
                    if (++failures > 20) { running = false; setVisibility(GONE); }
                    return;
                }
                failures = 0;
                busy = true;
                work.post(() -> {
                    Frame f = null;
                    try {
                        // A skipped blank frame, a still frame or a thrown error all leave f null,
                        // and the frame already on screen stays.
                        if (!blankSkip(out)) f = render(out, gain, prevFinal);
                    } catch (Throwable ignored) {
                        // rim is cosmetic
                    }
                    final Frame made = f;
                    ui.post(() -> {
                        // Cleared on the UI thread in every outcome, so the next tick can request
                        // a copy again.
                        busy = false;
                        if (made != null && running) present(made);
                    });
                });
            }, ui);
        } catch (Throwable t) {
            // If the request throws, clearing copying lets later ticks try again instead of
            // stalling.
            copying = false;
        }
    }

    private Bitmap cap;

    /**
     * A frame with nothing luminous in it is often a brief transition to
     * black. Skip up to three such frames in a row before showing the dark.
     */
    private boolean blankSkip(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        long lum = 0;
        for (int p : px) lum += ((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff);
        // Blank means an average channel value under 4. A 36x20 capture must sum under 720 x 3 x 4
        // = 8640.
        boolean blank = lum < (long) w * h * 3L * 4;
        blankRun = blank ? blankRun + 1 : 0;
        // blankRun counts from 1, so runs 1 to 3 are skipped and the fourth consecutive dark frame
        // is shown.
        return blank && blankRun < 4;
    }

    /** Load the first frame at once instead of waiting out the first copy. */
    public void seed(Bitmap bmp) {
        if (!running || bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) return;
        try {
            blankRun = 0;
            // With no previous accumulation, render skips smoothing and always returns a frame.
            present(render(bmp, GAIN[level()], null));
        } catch (Throwable ignored) { /* rim is cosmetic */ }
    }

    private void present(Frame f) {
        boolean first = cur == null;
        cur = f;
        // The first frame fades the view in from the alpha 0 set when it was switched on.
        if (first) {
            animate().cancel();
            animate().alpha(1f).setDuration(300).start();
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        final Frame f = cur;
        if (f == null || source == null) return;
        float l = source.getLeft(), r = source.getRight(), t = source.getTop(), b = source.getBottom();
        if (r - l <= 0 || b - t <= 0) return;
        // Right panel as is; left panel mirrored about the picture's left edge.
        dst.set(r, t, getWidth(), b);
        canvas.drawBitmap(f.right, null, dst, paint);
        canvas.save();
        // Mirroring about x = l maps the target l..2l onto l..0. The bitmap's first column,
        // sampled at the picture edge, therefore sits against it. For example, l = 240 draws from
        // 240 down to 0.
        canvas.scale(-1f, 1f, l, 0f);
        dst.set(l, t, l + l, b);
        canvas.drawBitmap(f.left, null, dst, paint);
        canvas.restore();
        // A dark wash fading outward from each edge of the picture, built once
        // against the current edge and reused until it moves.
        float seam = SEAM_DP * getResources().getDisplayMetrics().density;
        // 0.6 x 255 rounds to 153, giving black at alpha 153 as the inner colour of the wash.
        int wash = Math.round(255 * SEAM_ALPHA) << 24;
        // The keys start as NaN, which compares unequal to any edge, so the first draw always
        // builds both gradients.
        if (l != seamKeyL) {
            seamKeyL = l;
            seamL.setShader(new LinearGradient(
                    l, 0, l - seam, 0, wash, 0x00000000, Shader.TileMode.CLAMP));
        }
        if (r != seamKeyR) {
            seamKeyR = r;
            seamR.setShader(new LinearGradient(
                    r, 0, r + seam, 0, wash, 0x00000000, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(Math.max(0, l - seam), t, l, b, seamL);
        canvas.drawRect(r, t, Math.min(getWidth(), r + seam), b, seamR);
    }

    static final class Frame { Bitmap left, right; float[] acc; }

    static Frame render(Bitmap src, float gain, float[] prev) {
        int w = src.getWidth(), h = src.getHeight();
        int[] argb = new int[w * h];
        src.getPixels(argb, 0, w, 0, 0, w, h);
        int[][] ch = new int[3][w * h];
        for (int i = 0; i < ch[0].length; i++) {
            int p = argb[i];
            ch[0][i] = (p >> 16) & 0xff;
            ch[1][i] = (p >> 8) & 0xff;
            ch[2][i] = p & 0xff;
        }
        // Two blur strengths. The light one feeds columns near the picture and the wide one the
        // outer columns, blended by frand so the panels soften outward.
        blur(ch, w, h, 1, 2);
        int[][] wide = { ch[0].clone(), ch[1].clone(), ch[2].clone() };
        blur(wide, w, h, 3, 3);
        // acc holds h rows of SIDE columns of 3 channels, each stored as a left/right pair. h = 20
        // gives 20 x 32 x 3 x 2 = 3840 floats.
        final int dead = h * SIDE * 3 * 2;
        // With w = 36 this is 9.8, so the outermost left column samples x = 9.8 and the outermost
        // right column x = 25.2.
        final float run = Math.max(1f, w * STRIP - 1f); // how far inward the outermost column samples
        float[] acc = new float[dead];
        for (int j = 0; j < SIDE; j++) {
            float k = j / (float) (SIDE - 1);
            float frand = (float) Math.sqrt(k);
            // Column 0 keeps full brightness and the last column reaches gain. With gain 0.42, k =
            // 0.25 gives frand 0.5 and g = 0.71.
            float g = 1f - (1f - gain) * frand; // fades to gain at the outer edge
            // Columns further from the picture sample further inside it, reflecting the frame
            // outward about each edge.
            float shift = k * run, mirror = (w - 1) - shift;
            for (int y = 0; y < h; y++) {
                for (int c = 0; c < 3; c++) {
                    int o = ((y * SIDE + j) * 3 + c) * 2;
                    float s0 = lerpX(ch[c], w, y, shift)   * (1 - frand) + lerpX(wide[c], w, y, shift)   * frand;
                    float s1 = lerpX(ch[c], w, y, mirror)  * (1 - frand) + lerpX(wide[c], w, y, mirror)  * frand;
                    acc[o]     = s0 * g; // left panel, sampled from the left edge
                    acc[o + 1] = s1 * g; // right panel, sampled from the right edge
                }
            }
        }
        // A change in capture height changes the length, so that frame is taken fresh without
        // smoothing.
        if (prev != null && prev.length == dead) {
            // Smooth against the previous frame unless the change is large
            // enough to be a cut.
            float meanAbs = 0;
            for (int i = 0; i < dead; i++) meanAbs += Math.abs(acc[i] - prev[i]);
            if (meanAbs / dead < CUT) {
                // Returning null below leaves cur unchanged, so the next frame is still smoothed
                // against the one on screen.
                float still = 0;
                for (int i = 0; i < dead; i++) {
                    // 45% previous plus 55% new, per sample.
                    acc[i] = prev[i] * SMOOTH + acc[i] * (1 - SMOOTH);
                    still = Math.max(still, Math.abs(acc[i] - prev[i]));
                }
                // A wash that has stopped moving has nothing new to show: don't
                // rebuild two bitmaps to draw the colours already on screen.
                if (still < STILL) return null;
            }
        }
        int[] lp = new int[SIDE * h], rp = new int[SIDE * h];
        for (int i = 0; i < lp.length; i++) {
            // Pixel i = y*SIDE + j owns acc[i*6 .. i*6+5]. Even offsets hold red, green and blue
            // of the left panel, odd offsets the right.
            int o = i * 6;
            int lr = clamp(acc[o]), lgg = clamp(acc[o + 2]), lb = clamp(acc[o + 4]);
            int rr = clamp(acc[o + 1]), rgg = clamp(acc[o + 3]), rb = clamp(acc[o + 5]);
            lp[i] = 0xff000000 | (lr << 16) | (lgg << 8) | lb;
            rp[i] = 0xff000000 | (rr << 16) | (rgg << 8) | rb;
        }
        Frame f = new Frame();
        f.left  = Bitmap.createBitmap(lp, SIDE, h, Bitmap.Config.ARGB_8888);
        f.right = Bitmap.createBitmap(rp, SIDE, h, Bitmap.Config.ARGB_8888);
        f.acc = acc;
        return f;
    }

    private static float lerpX(int[] c, int w, int y, float x) {
        // x must lie in 0..w-1. The right neighbour is clamped to the last column.
        int x0 = (int) x, x1 = Math.min(w - 1, x0 + 1);
        float t = x - x0;
        int base = y * w;
        return c[x0 + base] * (1 - t) + c[x1 + base] * t;
    }

    private static int clamp(float v) { return v <= 0 ? 0 : v >= 255 ? 255 : (int) v; }

    /** Separable box blur of each channel, repeated {@code passes} times. */
    private static void blur(int[][] ch, int w, int h, int rad, int passes) {
        int[] tmp = new int[w * h];
        int span = rad * 2 + 1;
        for (int[] c : ch) {
            for (int p = 0; p < passes; p++) {
                for (int y = 0; y < h; y++) {
                    int row = y * w, s = 0;
                    // Samples outside the row repeat the edge pixel. Integer division rounds each
                    // average down.
                    for (int x = -rad; x <= rad; x++) s += c[row + Math.min(w - 1, Math.max(0, x))];
                    for (int x = 0; x < w; x++) {
                        tmp[row + x] = s / span;
                        s += c[row + Math.min(w - 1, x + rad + 1)] - c[row + Math.max(0, x - rad)];
                    }
                }
                for (int x = 0; x < w; x++) {
                    int s = 0;
                    for (int y = -rad; y <= rad; y++) s += tmp[Math.min(h - 1, Math.max(0, y)) * w + x];
                    for (int y = 0; y < h; y++) {
                        c[y * w + x] = s / span;
                        s += tmp[Math.min(h - 1, y + rad + 1) * w + x] - tmp[Math.max(0, y - rad) * w + x];
                    }
                }
            }
        }
    }

    @Override protected void onDetachedFromWindow() {
        running = false;
        ui.removeCallbacks(tick);
        if (thread != null) {
            // quitSafely lets an already queued render finish. Clearing work makes grab() stop
            // posting to the finished thread.
            thread.quitSafely();
            thread = null;
            work = null;
        }
        super.onDetachedFromWindow();
    }
}
