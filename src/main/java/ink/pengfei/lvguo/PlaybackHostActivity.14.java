package ink.pengfei.lvguo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.media.PlaybackError;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Browse;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.store.FeedRecent;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.widget.AmbientLight;
import java.util.List;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {

    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile boolean destroyed;
    private volatile int sequence;

    private String seriesId;
    private String seriesTitle;
    private List<Episode> episodes;
    private Repo.Detail seriesDetail;
    private int index;

    private SurfaceView surface;
    private ImageView curtain;
    private android.graphics.Bitmap curtainBitmap;
    private FrameLayout root;
    private boolean curtainUp;
    private int curtainToken;
    /**
     * If the curtain is still up after 6000ms, it is dropped at once without animation.
     */
    private final Runnable curtainSafety = () -> { sw("curtain safety drop"); lowerCurtain(null, false); };
    private AmbientLight ambient;
    private FrameLayout feedLayer;
    private TextView feedTitle;
    private TextView feedMeta;
    private TextView feedIntro;
    private TextView feedTags;
    private boolean feedMode;
    private boolean feedLoading;
    private boolean feedMore = true;
    private int feedCursor;
    private int feedErrors;
    private final java.util.List<Series> feedList = new java.util.ArrayList<>();
    private final java.util.Set<String> feedSeen = new java.util.HashSet<>();
    private int feedEmptyPages;
    private int feedIndex = -1;
    private int feedWant = -1;
    private int feedWantDir = 1;
    private String feedShownKey = "";
    private long feedSwitchedAt;
    static long swT0 = SystemClock.elapsedRealtime();
    private int pendingSlideDir;
    private int feedSwitchToken;
    private boolean feedSwitching;
    private boolean firstFrame;
    private MediaPlayer player;
    private boolean prepared;
    private boolean buffering;
    private boolean paused;
    private boolean ended;
    private boolean degraded;
    private boolean letterboxed;
    private boolean foreground;
    public static void swLog(String msg) { sw(msg); }

    static void sw(String msg) {
        android.util.Log.i("GDSW", (SystemClock.elapsedRealtime() - swT0) + "ms " + msg);
    }

    /** 拉取下一页推荐并按需切到目标剧。 */
    private void loadFeed() {
        if (feedLoading || !feedMore) return;
        feedLoading = true;
        // The cursor is captured now, because feedCursor changes only after the page arrives.
        int expect = feedCursor;
        // 只有列表为空且还没出现过空页时才显示加载骨架。
        boolean first = feedList.isEmpty() && feedEmptyPages == 0;
        if (first) setLoading(true, "正在准备刷剧…");
        final boolean showSkeleton = first;
        App.io().execute(() -> {
            Browse.Result r = null;
            Exception err = null;
            try {
                r = Browse.forYou("16", expect, showSkeleton);
            } catch (Exception e) { err = e; }
            Browse.Result fr = r;
            Exception fe = err;
            ui.post(() -> {
                // The activity may be gone by the time the result is posted.
                if (destroyed) return;
                feedLoading = false;
                if (fr == null) {
                    // A failure is shown as an error only when there is nothing to play. Otherwise
                    // it just cancels a pending move.
                    if (feedList.isEmpty()) showError(sequence, PlaybackError.of(PlaybackError.online(this)
                            ? PlaybackError.Kind.SERIES : PlaybackError.Kind.OFFLINE, fe));
                    else if (feedWant >= 0) { feedWant = -1; notice("推荐加载失败"); }
                    return;
                }
                int before = feedList.size();
                // 跳过已看过的和本会话已出现过的剧。
                java.util.List<String> fresh = new java.util.ArrayList<>();
                // 连续 4 页以上没有新剧时，放行最近刷过的剧。
                boolean relax = feedEmptyPages >= 4;
                int softDrop = 0;
                int pageItems = fr.items.size();
                for (Series s : fr.items) {
                    if (s.seriesId == null || feedSeen.contains(s.seriesId)) continue;
                    if (Store.watched(s.seriesId) != null
                            || (!relax && FeedRecent.has(s.seriesId))) { softDrop++; continue; }
                    feedSeen.add(s.seriesId);
                    feedList.add(s);
                    // On the load that showed the skeleton, the first added series is left out of
                    // the prefetch list. feedShow(0, 0) below plays it straight away.
                    if (showSkeleton && feedList.size() <= 1) continue;
                    fresh.add(s.seriesId);
                }
                boolean grew = feedList.size() > before;
                feedEmptyPages = grew ? 0 : feedEmptyPages + 1;
                android.util.Log.i("GDFEED", "page items=" + pageItems
                        + " added=" + (feedList.size() - before)
                        + " skipped=" + softDrop + " emptyRun=" + feedEmptyPages
                        + " relax=" + relax);
                feedCursor = fr.next;
                // Paging stops after five empty pages in a row. Pages one to four may be empty,
                // and the fifth runs with relax on. If that one is also empty, feedEmptyPages
                // reaches 5 and feedMore turns false.
                feedMore = fr.more && (grew || feedEmptyPages <= 4);
                // 本页没有新剧，接着拉下一页。
                if (!grew && feedMore) { loadFeed(); return; }
                if (feedList.isEmpty()) {
                    showError(sequence, PlaybackError.of(PlaybackError.Kind.SERIES,
                            new Exception("推荐暂时没有新剧")));
                    return;
                }
                if (!fresh.isEmpty()) App.io().execute(() -> Repo.prefetch(fresh));
                // The first filled page starts playback at index 0 with no transition.
                if (feedIndex < 0 && !feedList.isEmpty()) feedShow(0, 0);
                else if (feedWant >= 0) {
                    int want = feedWant; int dir = feedWantDir;
                    feedWant = -1;
                    if (want < feedList.size()) feedShow(want, dir);
                    else notice("没有更多了");
                } else refreshFeedInfo();
                // 预拉后两部的封面。
                if (feedIndex >= 0) {
                    if (feedIndex + 1 < feedList.size()) ImageLoader.preload(feedList.get(feedIndex + 1).cover, 1080);
                    if (feedIndex + 2 < feedList.size()) ImageLoader.preload(feedList.get(feedIndex + 2).cover, 1080);
                    // Only warm the next series while the current one is actually playing.
                    if (prepared && !ended && foreground && !paused && !buffering)
                        warmFeedNext(sequence, feedIndex);
                }
            });
        });
    }

    /** 切到推荐列表中的第 target 部。
     *  dir 0 = 不做切换过渡，直接加载。 */
    private void feedShow(int target, int dir) {
        if (!feedMode) return;
        // Timing logs from sw are measured from this switch.
        swT0 = SystemClock.elapsedRealtime();
        sw("feedShow target=" + target + " dir=" + dir
                + " surface=" + (surface == null ? "-" : surface.getWidth() + "x" + surface.getHeight())
                + " letterboxed=" + letterboxed);
        if (dir != 0) hideChrome();
        if (target < 0) { notice("已经是第一部"); return; }
        if (target >= feedList.size()) {
            // While a load is in flight, the target is only stored as feedWant. The call to
            // loadFeed returns at its guard, and the running load picks up feedWant when it lands.
            if (!feedMore && !feedLoading) { notice("没有更多了"); return; }
            feedWant = target; feedWantDir = dir;
            loadFeed();
            return;
        }
        feedIndex = target;
        feedSwitchedAt = SystemClock.elapsedRealtime();
        // Keep at least five series queued ahead of the current one.
        if (feedList.size() - target < 5) loadFeed();   // 稳住缓冲余量
        Series s = feedList.get(target);
        // 预拉相邻几部的封面。
        if (target + 1 < feedList.size())
            ImageLoader.preload(feedList.get(target + 1).cover, 1080);
        if (target + 2 < feedList.size())
            ImageLoader.preload(feedList.get(target + 2).cover, 1080);
        if (target - 1 >= 0)
            ImageLoader.preload(feedList.get(target - 1).cover, 1080);
        Intent it = new Intent(this, PlayerActivity.class)
                .putExtra("series_id", s.seriesId)
                .putExtra("title", s.title)
                .putExtra("cover", s.cover)
                .putExtra("index", 0);
        FeedRecent.mark(s.seriesId);
        // A newer switch changes the token, so an older curtain callback will not start playback.
        final int token = ++feedSwitchToken;
        cancelSlideTransition();
        clearOutgoingFrame();
        // The curtain is used only for a directional switch after a frame has been shown. The
        // first load goes straight to playback.
        if (dir != 0 && firstFrame) {
            raiseCurtain(() -> {
                if (token == feedSwitchToken && !destroyed) beginFeedPlayback(it, s.cover, dir);
            });
        } else {
            beginFeedPlayback(it, s.cover, dir);
        }
    }

    private void raiseCurtain(Runnable after) {
        // The curtain is already covering the screen. Bumping the token voids any reveal poll for
        // the previous series, and the safety timeout is re-armed.
        if (curtainUp) {
            curtainToken++;
            ui.removeCallbacks(curtainSafety);
            ui.postDelayed(curtainSafety, 6000);
            after.run();
            return;
        }
        // PixelCopy needs API 24. Without a valid, laid-out surface there is nothing to capture,
        // so the switch goes ahead with no curtain.
        if (curtain == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || surface == null || root.getWidth() <= 0 || surface.getWidth() <= 0
                || !surface.getHolder().getSurface().isValid()) {
            after.run();
            return;
        }
        final int token = ++curtainToken;
        // after must run only once. It runs either from the copy callback or from the 150ms
        // timeout, whichever comes first.
        final boolean[] once = new boolean[1];
        final Runnable finish = () -> {
            if (once[0]) return;
            once[0] = true;
            after.run();
        };
        Api24.copySurface(surface, ui, bitmap -> {
            // A late or stale copy must not show a curtain. The bitmap is still recycled here.
            if (once[0] || token != curtainToken || destroyed) {
                if (bitmap != null) bitmap.recycle();
                return;
            }
            if (bitmap != null) {
                showCurtain(bitmap);
                // showCurtain draws this bitmap into curtainBitmap, so it is not needed after that
                // call.
                bitmap.recycle();
            }
            sw("curtain raised ok=" + (bitmap != null));
            finish.run();
        });
        // 截图迟迟不回时也不阻断换片。
        ui.postDelayed(finish, 150);
    }

    private static final class Api24 {
        interface CopyCallback { void onBitmap(android.graphics.Bitmap bitmap); }

        static void copySurface(SurfaceView view, Handler handler, CopyCallback callback) {
            int w = view.getWidth();
            int h = view.getHeight();
            if (w <= 0 || h <= 0 || !view.getHolder().getSurface().isValid()) {
                callback.onBitmap(null);
                return;
            }
            final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    w, h, android.graphics.Bitmap.Config.ARGB_8888);
            try {
                // 截图失败时回调 null。
                android.view.PixelCopy.request(view, bitmap, result -> {
                    // On success the bitmap passes to the callback, and the callback must recycle
                    // it.
                    if (result == android.view.PixelCopy.SUCCESS) callback.onBitmap(bitmap);
                    else { bitmap.recycle(); callback.onBitmap(null); }
                }, handler);
            } catch (Throwable t) {
                bitmap.recycle();
                callback.onBitmap(null);
            }
        }
    }

    private void showCurtain(android.graphics.Bitmap bitmap) {
        int w = root.getWidth();
        int h = root.getHeight();
        // curtainBitmap is reused while the root size is unchanged.
        if (curtainBitmap == null || curtainBitmap.getWidth() != w || curtainBitmap.getHeight() != h) {
            // The drawable is detached before recycling, so the view never draws a recycled
            // bitmap.
            curtain.setImageDrawable(null);
            if (curtainBitmap != null) curtainBitmap.recycle();
            curtainBitmap = android.graphics.Bitmap.createBitmap(
                    w, h, android.graphics.Bitmap.Config.ARGB_8888);
        }
        android.graphics.Canvas canvas = new android.graphics.Canvas(curtainBitmap);
        canvas.drawColor(0xFF000000);
        // 把当前可见的氛围层一并画进幕布。
        if (ambient != null && ambient.getVisibility() == View.VISIBLE && ambient.getAlpha() > 0f) {
            // View alpha 0..1 is mapped to the layer alpha 0..255.
            int layer = canvas.saveLayerAlpha(0, 0, w, h,
                    Math.round(ambient.getAlpha() * 255f));
            // The ambient view draws in its own coordinates, so it is shifted to its place in the
            // root.
            canvas.translate(ambient.getLeft(), ambient.getTop());
            ambient.draw(canvas);
            canvas.restoreToCount(layer);
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The surface frame is scaled into the surface's own bounds, with the ambient layer
        // already drawn behind it.
        canvas.drawBitmap(bitmap, null, new android.graphics.Rect(surface.getLeft(), surface.getTop(),
                surface.getLeft() + surface.getWidth(), surface.getTop() + surface.getHeight()), paint);
        curtain.animate().cancel();
        curtain.setImageBitmap(curtainBitmap);
        curtain.invalidate();
        curtain.setAlpha(1f);
        curtain.setVisibility(View.VISIBLE);
        curtainUp = true;
        ui.removeCallbacks(curtainSafety);
        ui.postDelayed(curtainSafety, 6000);   // 安全网：超时强制撤幕
    }

    // 等 surface 尺寸符合新片比例、且截到的画面不是近全黑时再撤幕；超过 900ms 直接撤。
    private void revealWhenVisible(int token, long t0) {
        if (!curtainUp || token != curtainToken || destroyed) return;
        if (SystemClock.elapsedRealtime() - t0 > 900) { sw("curtain reveal timeout"); lowerCurtain(null, true); return; }
        int vw = 0;
        int vh = 0;
        try {
            if (player != null) {
                vw = player.getVideoWidth();
                vh = player.getVideoHeight();
            }
        } catch (Throwable ignored) {}
        // Expected surface width for a video fitted to the root height. For example, a 1080x1920
        // video in a root 1080 tall gives 1080 * 1080 / 1920 = 607.5, rounded to 608. The surface
        // counts as ready within 2px of that.
        int expectSurfaceW = vw > 0 && vh > 0 && root.getHeight() > 0
                ? Math.round(vw * (root.getHeight() / (float) vh)) : -1;
        if (expectSurfaceW <= 0 || Math.abs(surface.getWidth() - expectSurfaceW) > 2
                || !surface.getHolder().getSurface().isValid()) {
            ui.postDelayed(() -> revealWhenVisible(token, t0), 40);
            return;
        }
        // Small probe bitmap, 32 wide with height kept to the surface aspect and at least 8. A
        // 608x1080 surface gives 32 * 1080 / 608 = 56.8, rounded to 57.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                32, Math.max(8, Math.round(32f * surface.getHeight() / Math.max(1, surface.getWidth()))),
                android.graphics.Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(surface, bmp, result -> {
                if (!curtainUp || token != curtainToken || destroyed) { bmp.recycle(); return; }
                if (result == PixelCopy.SUCCESS && hasPicture(bmp)) {
                    sw("curtain reveal after " + (SystemClock.elapsedRealtime() - t0)
                            + "ms surface=" + surface.getWidth() + "x" + surface.getHeight());
                    lowerCurtain(bmp, true);
                    bmp.recycle();
                } else { bmp.recycle(); ui.postDelayed(() -> revealWhenVisible(token, t0), 40); }
            }, ui);
        } catch (Throwable t) { bmp.recycle(); lowerCurtain(null, true); }
    }

    /** 至少 5% 的像素有一个通道亮于 18 时，认为画面已出现。 */
    private static boolean hasPicture(android.graphics.Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight(), lit = 0, thr = 18;
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        for (int c : px) {
            if (((c >> 16) & 0xFF) > thr || ((c >> 8) & 0xFF) > thr
                    || ((c) & 0xFF) > thr) lit++;
        }
        // lit * 20 >= count means at least 5% of pixels are lit. Alpha is ignored. For 32x57 =
        // 1824 pixels, at least 92 must be lit.
        return lit * 20 >= px.length;
    }

    /** 撤下幕布；有揭幕快照且为 letterbox 时先用它刷新氛围层。 */
    private void lowerCurtain(android.graphics.Bitmap revealSnapshot, boolean animate) {
        // The safety runnable is always cancelled and the token bumped, even when no curtain is
        // up. This stops any pending copy or reveal poll from acting later.
        ui.removeCallbacks(curtainSafety);
        curtainToken++;
        if (curtain == null || !curtainUp) return;
        curtainUp = false;
        if (revealSnapshot != null && letterboxed && ambient != null) ambient.seed(revealSnapshot);
        curtain.animate().cancel();
        if (!animate) {
            curtain.setVisibility(View.GONE);
            curtain.setAlpha(1f);
            return;
        }
        curtain.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            // The curtain may have been raised again during the fade. In that case it is left
            // visible.
            if (!curtainUp) {
                curtain.setVisibility(View.GONE);
                curtain.setAlpha(1f);
            }
        }).start();
    }

    private void beginFeedPlayback(Intent intent, String cover, int dir) {
        pendingSlideDir = 0;
        hideIncomingMask(true);
        if (dir != 0 && firstFrame) hideSwitchCover(true);
        else showSwitchCover(cover);
        feedSwitching = true;
        changePlaybackIntent(intent);
        // Clearing the key forces refreshFeedInfo to redraw the panel.
        feedShownKey = "";
        refreshFeedInfo();
    }

    /** 把当前剧的基本信息刷到 feed 面板(有 detail 用 detail,没有回落 Series）。 */
    private void refreshFeedInfo() {
        if (!feedMode || feedLayer == null) return;
        Series s = feedIndex >= 0 && feedIndex < feedList.size() ? feedList.get(feedIndex) : null;
        int total = episodes != null && !degraded ? episodes.size()
                : (s != null ? s.episodeCount : 0);
        int epNo = episodes != null && index >= 0 && index < episodes.size()
                ? episodes.get(index).index : 0;
        // The panel is redrawn only when one of these values changes.
        String key = seriesId + "#" + epNo + "#" + total + "#" + feedIndex + "#" + feedList.size()
                + "#" + (seriesDetail != null);
        if (key.equals(feedShownKey)) return;
        feedShownKey = key;
        feedTitle.setText(seriesTitle != null && !seriesTitle.isEmpty() ? seriesTitle
                : (s != null ? s.title : ""));
        feedMeta.setText(epNo > 0 && total > 0
                ? "第 " + epNo + " 集  /  全 " + total + " 集"
                : (total > 0 ? "全 " + total + " 集" : ""));
        feedMeta.setVisibility(feedMeta.length() > 0 ? View.VISIBLE : View.GONE);
        java.util.List<String> tags = new java.util.ArrayList<>();
        String play = s == null ? "" : s.playText();
        if (!play.isEmpty()) tags.add(play);
        String cats = s == null || s.category == null ? "" : Browse.categoryNames(s.category);
        int shown = 0;
        // Categories are split on ASCII or full-width commas, pipes and slashes. Empty parts are
        // skipped, and only the first three are kept.
        for (String part : cats.split("[,，|/]")) {
            String t = part.trim();
            if (t.isEmpty()) continue;
            if (shown++ < 3) tags.add(t);
        }
        feedTags.setText((feedMeta.length() > 0 && !tags.isEmpty() ? "·  " : "")
                + TextUtils.join("  ·  ", tags));
        feedTags.setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);
        android.widget.LinearLayout.LayoutParams tp =
                (android.widget.LinearLayout.LayoutParams) feedTags.getLayoutParams();
        tp.leftMargin = feedMeta.length() > 0 ? dp(10) : 0;
        feedTags.setLayoutParams(tp);
        String intro = seriesDetail != null && seriesDetail.intro != null
                && !seriesDetail.intro.trim().isEmpty() ? seriesDetail.intro
                : (s == null || s.intro == null ? "" : s.intro);
        intro = intro.trim();
        feedIntro.setText(intro);
        feedIntro.setVisibility(intro.isEmpty() ? View.GONE : View.VISIBLE);
        paintFeedActions();
    }

    private void feedProgress(int pos, int dur) {
    }

    /** feed 模式按键。 */
    private Boolean feedKey(KeyEvent ev, int key) {
        // null means the key is not handled here. true means it was consumed.
        if (overlayOpen()) return null;
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return null;
        // Key repeats and presses within 350ms of the last switch are swallowed, so one press
        // moves exactly one series.
        if (ev.getRepeatCount() > 0 || SystemClock.elapsedRealtime() - feedSwitchedAt < 350) return true;
        feedErrors = 0;                     // 用户主动切换，重置报错计数
        int dir = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
        feedShow(feedIndex + dir, dir);
        return true;
    }

}
