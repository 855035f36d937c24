/*
 * Paints a two-layer tint behind a page, a radial glow from near the top right and a top-to-bottom
 * wash, in a colour taken from the current poster. showCover delays and collapses requests,
 * answers from a shared LRU cache when it can, and otherwise asks ImageLoader.load for a 72 by 96
 * image into the hidden Probe view. Probe runs dominant(), caches the result and calls setTint,
 * which animates from the colour on screen to the new one through paint(). A generation counter,
 * bumped on each new request and on detach, together with the wanted url, lets late callbacks and
 * deliveries be discarded. The cache is static and shared by every instance, so each access to it
 * is synchronized.
 */
package ink.pengfei.lvguo.ui.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.ui.Ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** Page backdrop tinted with the poster's dominant colour. The colour
 *  comes from a small decode and is cached per URL. */
public final class CoverBackdrop extends FrameLayout {

    /** theme and url → dominant colour; access-ordered, capped at 200 entries. */
    private static final Map<String, Integer> CACHE
            = new LinkedHashMap<String, Integer>(64, 0.75f, true) {
        // With access order, returning true once size passes 200 evicts the least recently used
        // entry.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> e) {
            return size() > 200;
        }
    };

    /**
     * Main-looper handler, so pending requests and their tinting run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View wash, glow;
    private final GradientDrawable washDrawable, glowDrawable;
    /**
     * Invisible 1x1 image target; a decoded cover reaches the colour logic through its
     * setImageBitmap.
     */
    private final Probe probe;
    private Runnable pending;
    private ValueAnimator anim;
    /**
     * Most recent url asked for; results are compared against it to drop stale ones.
     */
    private String wanted = "";
    /**
     * Url whose tint was last applied; asking for it again only cancels other pending work.
     */
    private String shown = "";
    /**
     * Bumped on each new request and on detach; pending runnables and Probe deliveries carrying an
     * older value are dropped.
     */
    private int generation;
    // Tint intensity; full in hero mode.
    private float strength = 0.45f;
    /**
     * Target of the latest tint, used to skip animating to a colour already targeted.
     */
    private int color = 0x00000000;
    /**
     * Colour currently painted, including intermediate animation values; animations and strength
     * changes start from it.
     */
    private int shownColor = 0x00000000;

    public CoverBackdrop(Context ctx) {
        super(ctx);
        setFocusable(false);

        // Radial glow centred at the top edge, towards the right.
        glowDrawable = new GradientDrawable();
        glowDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glowDrawable.setGradientCenter(0.82f, 0f);
        glow = new View(ctx);
        glow.setBackground(glowDrawable);
        addView(glow, new LayoutParams(-1, -1));

        washDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0, 0, 0});
        wash = new View(ctx);
        wash.setBackground(washDrawable);
        // The wash is added after the glow, so it draws over it.
        addView(wash, new LayoutParams(-1, -1));

        probe = new Probe(ctx);
        // Index 0 puts the probe beneath both layers.
        addView(probe, 0, new LayoutParams(1, 1));

        // Starts fully transparent.
        paint(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The glow reaches 85% of the longer side, e.g. 1632 px on a 1920 by 1080 view.
        glowDrawable.setGradientRadius(Math.max(w, h) * 0.85f);
    }

    /** Hero mode paints the backdrop at full strength. */
    public void setHero(boolean hero) {
        float s = hero ? 1f : 0.45f;
        if (s == strength) return;
        strength = s;
        // Repaints the colour already on screen at the new strength, without animating.
        paint(shownColor);
    }

    /** Shows a cover without delay, unless one was already requested. */
    public void seed(String coverUrl) {
        // Applies only while no cover has been requested yet; later changes go through showCover.
        if (wanted.isEmpty()) showCover(coverUrl, true);
    }

    /** Tints to the given cover; unless immediate, after a 300 ms delay. */
    public void showCover(String coverUrl, boolean immediate) {
        // Null, empty or already-requested urls change nothing, so repeated calls for the same
        // cover do not restart the delay.
        if (coverUrl == null || coverUrl.isEmpty() || coverUrl.equals(wanted))
            return;
        wanted = coverUrl;
        // Each new url invalidates the previous request before anything else, so even a return to
        // the shown url cancels a tint still pending for another one.
        generation++;
        if (pending != null) handler.removeCallbacks(pending);
        if (coverUrl.equals(shown)) return;

        final Integer cached;
        synchronized (CACHE) {
            // The cache is read when the request is made, not when the delayed runnable runs.
            cached = CACHE.get(cacheKey(coverUrl));
        }
        final int gen = generation;
        // The runnable rechecks the generation because a newer request may arrive before it fires.
        pending = () -> {
            if (gen != generation) return;
            if (cached != null) {
                setTint(cached, coverUrl);
                return;
            }
            // A small decode is enough for the colour.
            probe.requestGeneration = gen;
            probe.requestUrl = coverUrl;
            ImageLoader.load(coverUrl, probe, 72, 96);
        };
        // The 300 ms delay lets quick successive requests collapse into the last one, since each
        // new request removes the pending runnable.
        handler.postDelayed(pending, immediate ? 0L : 300L);
    }

    private void setTint(int target, String url) {
        // shown is recorded even when the colour is unchanged, so the url counts as displayed.
        shown = url;
        if (target == color) return;
        color = target;
        // A running animation is cancelled and the new one starts from whatever colour it had
        // reached, avoiding a jump.
        if (anim != null) anim.cancel();
        int from = shownColor;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(520);
        ArgbEvaluator evaluator = new ArgbEvaluator();
        anim.addUpdateListener(a -> paint((Integer) evaluator.evaluate(
                a.getAnimatedFraction(), from, target)));
        anim.start();
    }

    private void paint(int c) {
        shownColor = c;
        float k = strength;
        // Alphas scale with strength: at 0.45 the glow stops are 79, 38 and 0 and the wash stops
        // 39, 14 and 0; in hero mode they are 176, 85, 0 and 88, 32, 0.
        glowDrawable.setColors(new int[]{
                withAlpha(c, (int) (176 * k)), withAlpha(c, (int) (85 * k)),
                withAlpha(c, 0)});
        washDrawable.setColors(new int[]{
                withAlpha(c, (int) (88 * k)), withAlpha(c, (int) (32 * k)),
                withAlpha(c, 0)});
        glow.invalidate();
        wash.invalidate();
    }

    private static int withAlpha(int rgb, int a) {
        // Keeps the RGB bits and replaces alpha with a value clamped to 0..255.
        return (rgb & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
    }

    private static String cacheKey(String url) {
        // Theme is part of the key because dominant() returns different colours for light and
        // dark.
        return (Ui.isDark ? "dark:" : "light:") + url;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A cover wanted but not shown, for example one cancelled by detaching, is requested
        // again; wanted is cleared first because showCover ignores a url equal to wanted.
        if (!wanted.isEmpty() && !wanted.equals(shown)) {
            String u = wanted;
            wanted = "";
            showCover(u, true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The bump makes any decode still in flight be ignored; end() jumps a running animation to
        // its final colour.
        generation++;
        if (pending != null) handler.removeCallbacks(pending);
        if (anim != null) anim.end();
        super.onDetachedFromWindow();
    }

    private final class Probe extends android.widget.ImageView {
        private int requestGeneration;
        private String requestUrl = "";

        Probe(Context ctx) {
            super(ctx);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            // Ignore stale deliveries.
            if (bitmap == null || requestGeneration != generation
                    || !requestUrl.equals(wanted)) return;
            int tint = dominant(bitmap);
            synchronized (CACHE) {
                CACHE.put(cacheKey(requestUrl), tint);
            }
            CoverBackdrop.this.setTint(tint, requestUrl);
            // The bitmap is never handed to the superclass and the drawable is cleared, so the
            // probe itself displays nothing.
            super.setImageDrawable(null);
        }
    }

    /** Averaged colour of the strongest hue bin, ignoring dark and grey
     *  pixels, clamped to a muted range. */
    static int dominant(Bitmap source) {
        Bitmap down;
        try {
            // Hardware bitmaps do not allow pixel reads, so they are copied to ARGB_8888 first;
            // any failure in copying or scaling returns the fallback colour.
            Bitmap input = source.getConfig() == Bitmap.Config.HARDWARE
                    ? source.copy(Bitmap.Config.ARGB_8888, false) : source;
            // 16 by 20 gives 320 samples.
            down = Bitmap.createScaledBitmap(input, 16, 20, true);
        } catch (Throwable failure) {
            return 0xFF2A2A33;   // fallback colour
        }
        // Saturation×value weighted colour sums in twelve 30° hue bins.
        float[] weight = new float[12];
        float[] red = new float[12];
        float[] green = new float[12];
        float[] blue = new float[12];
        float[] hsv = new float[3];
        for (int y = 0; y < down.getHeight(); y++) {
            for (int x = 0; x < down.getWidth(); x++) {
                int color = down.getPixel(x, y);
                Color.colorToHSV(color, hsv);
                // Dark pixels, with value under 0.12, and greyish ones, with saturation under
                // 0.18, are skipped.
                if (hsv[2] < 0.12f || hsv[1] < 0.18f) continue;
                float w = hsv[1] * hsv[2];
                // Hue 200 falls in bin 6; the min keeps the index within the twelve bins.
                int bin = Math.min(11, (int) (hsv[0] / 30f));
                weight[bin] += w;
                red[bin] += Color.red(color) * w;
                green[bin] += Color.green(color) * w;
                blue[bin] += Color.blue(color) * w;
            }
        }
        int bin = -1;
        float best = 0f;
        for (int i = 0; i < weight.length; i++) {
            if (weight[i] > best) {
                best = weight[i];
                bin = i;
            }
        }
        // With no qualifying pixels, or a winning bin weight under 1.2 (fewer than two pixels at
        // full saturation and value), the fallback colour is returned.
        if (bin < 0 || best < 1.2f) return 0xFF2A2A33;
        // The bin's weighted average RGB, so vivid pixels count more than dull ones.
        int dominant = Color.rgb(
                (int) (red[bin] / weight[bin]),
                (int) (green[bin] / weight[bin]),
                (int) (blue[bin] / weight[bin]));
        Color.colorToHSV(dominant, hsv);
        // Clamp saturation and brightness.
        hsv[1] = Math.min(hsv[1], 0.72f);
        // The base clamp keeps saturation at most 0.72 and value within 0.38..0.62; a value of 0.9
        // becomes 0.62.
        hsv[2] = Math.max(0.38f, Math.min(hsv[2], 0.62f));
        // Light theme: a paler, brighter tint.
        if (!Ui.isDark) {
            hsv[1] = Math.min(hsv[1], 0.45f);
            // The light theme then lowers saturation further and raises value, so a value of 0.62
            // becomes 0.80.
            hsv[2] = Math.max(hsv[2], 0.80f);
        }
        return Color.HSVToColor(hsv);
    }
}
