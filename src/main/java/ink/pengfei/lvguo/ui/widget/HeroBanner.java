/*
 * Shows one featured series as a banner: a blurred, darkened cover background, a text column, and
 * a portrait poster on the right. show updates the text on every call, but reloads images and
 * restarts the preview only when the series id changes. After PREVIEW_DELAY_MS the io executor
 * looks up a playable gear, then a CompatMediaPlayer is attached on the main thread and draws into
 * a SurfaceView under the poster. An int token, bumped on every schedule and stop, lets each
 * delayed or background step notice it is stale and drop its work. On the first frame the poster
 * fades out and the frame resizes to the video's aspect; stopPreview restores both.
 */
package ink.pengfei.lvguo.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.media.VideoDecoderSupport;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页精选大卡：背景=封面小图放大+暗化；左侧=标签/片名/元数据/简介/提示；
 * 右侧=竖版封面，停留 1.2s 后在封面位置播放预览，封面框随视频比例调整。
 */
public final class HeroBanner extends FrameLayout {

    public static final long PREVIEW_DELAY_MS = 1200;
    /** 预览上限，超时暂停 */
    private static final long PREVIEW_MAX_MS = 90_000;

    /**
     * Main-looper handler: delayed starts, retries, attach and the pause timer all run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView blur;
    private final TextView eyebrow;
    private final TextView title;
    private final TextView meta;
    private final TextView intro;
    private final TextView hint;
    private final RoundFrame posterFrame;
    private final SurfaceView video;
    private final ImageView poster;

    private final int posterW;
    private final int posterH;
    /**
     * Read from the "home_preview" preference, defaulting to true; setActive(true) reads it again.
     */
    private boolean previewOn;

    private Runnable pendingPreview;
    private CompatMediaPlayer player;
    private StreamingSource source;
    private boolean surfaceReady;
    /**
     * Generation counter: each pending start, background lookup and retry captures a value and
     * proceeds only while it still matches.
     */
    private int token;
    private Series current;
    private String coverUrl = "";
    /** 同片判定只认 id */
    private String seriesId = "";
    private LinearLayout textCol;

    public HeroBanner(Context c, int heightPx) {
        super(c);
        setClipChildren(true);
        // With heightPx 400 and a density of 1, posterH is 372 and posterW is 372 × 3 / 4 = 279.
        posterH = heightPx - Ui.dp(c, 28);
        posterW = posterH * 3 / 4;
        previewOn = App.prefs().getBoolean("home_preview", true);

        // 模糊背景：封面小图放大铺满，整体 0.9 透明
        blur = new ImageView(c);
        blur.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blur.setAlpha(0.9f);
        addView(blur, new FrameLayout.LayoutParams(-1, -1));
        // 暗化：左实右虚，文字区保证对比
        View scrim = new View(c);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF0101014, 0xD9101014, 0x8C101014, 0x40101014}));
        addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        View fade = new View(c); // 底部淡出到背景色
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, Ui.alpha(Ui.BG, 0xFF)}));
        addView(fade, new FrameLayout.LayoutParams(-1, Ui.dp(c, 40), Gravity.BOTTOM));

        LinearLayout col = Ui.column(c);
        col.setGravity(Gravity.CENTER_VERTICAL);
        eyebrow = Ui.text(c, "", 12, Ui.ACCENT_TEXT, true);
        eyebrow.setLetterSpacing(0.06f);
        col.addView(eyebrow, Ui.lp(-2, -2));
        title = Ui.text(c, "", 30, Color.WHITE, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setShadowLayer(Ui.dp(c, 6), 0, Ui.dp(c, 2), 0x80000000);
        LinearLayout.LayoutParams lpt = Ui.lp(-1, -2);
        lpt.topMargin = Ui.dp(c, 8);
        col.addView(title, lpt);
        meta = Ui.text(c, "", 13, 0xD9FFFFFF, false);
        meta.setSingleLine(true);
        LinearLayout.LayoutParams lpm = Ui.lp(-1, -2);
        lpm.topMargin = Ui.dp(c, 8);
        col.addView(meta, lpm);
        intro = Ui.ellipsis(c, "", 13, 0xCCFFFFFF, 3);
        intro.setLineSpacing(Ui.dp(c, 3), 1f);
        LinearLayout.LayoutParams lpi = Ui.lp(-1, -2);
        lpi.topMargin = Ui.dp(c, 10);
        col.addView(intro, lpi);
        hint = Ui.text(c, "按 OK 进入详情", 12, 0x99FFFFFF, false);
        LinearLayout.LayoutParams lph = Ui.lp(-2, -2);
        lph.topMargin = Ui.dp(c, 14);
        col.addView(hint, lph);

        textCol = col;
        LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        lp.leftMargin = Ui.dp(c, 48);
        // Reserves the poster width, its 48dp right margin and a 36dp gap (84dp in total) so the
        // text never runs under the poster.
        lp.rightMargin = posterW + Ui.dp(c, 84);
        addView(col, lp);

        // 媒体层：底层视频、上层封面，封面盖住首帧
        posterFrame = new RoundFrame(c, 12);
        posterFrame.setBackground(Ui.round(c, Ui.SURFACE, 12));
        video = new SurfaceView(c);
        // The surface still sits behind the window's own content, so the poster ImageView drawn
        // over it hides the video until it fades.
        video.setZOrderMediaOverlay(true);
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                if (player != null) {
                    // A player created before the surface existed gets its display here.
                    try { player.setDisplay(holder); } catch (Exception ignored) { }
                }
            }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                // Losing the surface ends the preview completely rather than pausing it.
                stopPreview();
            }
        });
        posterFrame.addView(video, new FrameLayout.LayoutParams(-1, -1));
        poster = new ImageView(c);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        posterFrame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        posterFrame.setElevation(Ui.dp(c, 12));
        LayoutParams lpc = new LayoutParams(posterW, posterH, Gravity.END | Gravity.CENTER_VERTICAL);
        lpc.rightMargin = Ui.dp(c, 48);
        addView(posterFrame, lpc);
    }

    public void show(Series s, String eyebrowText) {
        if (s == null) return;
        eyebrow.setText(eyebrowText == null ? "" : eyebrowText);
        String id = s.seriesId == null ? "" : s.seriesId;
        // A null id maps to "", so two series without ids count as the same and only their text is
        // refreshed.
        boolean same = id.equals(seriesId);
        title.setText(s.title == null ? "" : s.title);
        meta.setText(metaText(s));
        String ix = s.intro == null ? "" : s.intro.trim();
        intro.setText(ix);
        intro.setVisibility(ix.isEmpty() ? GONE : VISIBLE);
        current = s;
        if (same) return; // 同片只更新文字，不动媒体
        seriesId = id;
        // Any running or pending preview for the previous series is dropped before the new media
        // loads.
        stopPreview();
        String cover = s.cover == null ? "" : s.cover;
        // 封面 URL 没变就不重载
        if (!cover.equals(coverUrl)) {
            coverUrl = cover;
            poster.animate().cancel();
            // Resets the alpha because an earlier preview may have faded the poster out.
            poster.setAlpha(1f);
            ImageLoader.load(cover, poster, posterW, posterH);
            // A 40×54 image upscaled by CENTER_CROP gives the soft, blurred look.
            ImageLoader.load(cover, blur, 40, 54); // 背景用小图
        }
        schedulePreview(s);
    }

    private static String metaText(Series s) {
        List<String> parts = new ArrayList<>();
        String play = s.playText();
        if (!play.isEmpty()) parts.add(play);
        if (s.episodeCount > 0) parts.add("全 " + s.episodeCount + " 集");
        if (s.category != null && !s.category.isEmpty()) {
            int n = 0; // 最多取前 3 个分类
            // Only non-empty names count toward the limit: "A, B,,C|D" yields A, B and C.
            for (String g : s.category.split("[,，|/]")) {
                String t = g.trim();
                if (!t.isEmpty() && n++ < 3) parts.add(t);
            }
        }
        return TextUtils.join("  ·  ", parts);
    }

    /** 停用时停止预览；重新激活时重读预览开关 */
    public void setActive(boolean active) {
        this.active = active;
        // Deactivating stops the preview but does not schedule a new one on reactivation; that
        // needs replay or show.
        if (!active) stopPreview();
        else previewOn = App.prefs().getBoolean("home_preview", true);
    }

    /** 当前没有在播时重新排一轮预览 */
    public void replay() {
        // Does nothing while a player exists, so a running preview is not restarted.
        if (current != null && player == null) schedulePreview(current);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) stopPreview();
        else if (active) replay(); // 仅激活时重排预览
    }

    private boolean active = true;

    private void schedulePreview(Series s) {
        // Cancels the earlier delayed start even when previews are now disabled.
        if (pendingPreview != null) handler.removeCallbacks(pendingPreview);
        if (!previewOn || !active) return;
        // The captured token makes the delayed start a no-op if stopPreview or another schedule
        // runs first.
        int t = ++token;
        retries = 0;
        pendingPreview = () -> startPreview(s, t);
        handler.postDelayed(pendingPreview, PREVIEW_DELAY_MS);
    }

    private void startPreview(Series s, int t) {
        // If the surface is not ready or the view is hidden, the preview is skipped, with no later
        // retry from here.
        if (t != token || !active || !surfaceReady || !isShown()) return;
        String sid = s.seriesId;
        // 没有首集 vid 时从详情里取
        App.io().execute(() -> {
            try {
                String vid = s.firstVid;
                if (vid == null || vid.isEmpty()) {
                    Repo.Detail d = Repo.detail(sid);
                    // A series with no episodes gets no preview, silently.
                    if (d.episodes.isEmpty()) return;
                    vid = d.episodes.get(0).vid;
                }
                // The token is re-checked after each network call, so a stale lookup never builds
                // a source.
                if (t != token) return;
                List<Gear> gears = VideoDecoderSupport.compatible(Repo.play(vid, 2));
                Gear g = Repo.pickGear(gears, "540p", 540); // 优先 540p
                // Tries the 540p gear first and falls back to a 720 one; if neither exists, there
                // is no preview.
                if (g == null) g = Repo.pickGear(gears, null, 720); // 无 540 档兜底 720
                if (g == null || t != token) return;
                StreamingSource src = new StreamingSource(g);
                final String playVid = vid;
                // The player must be created on the main thread, so only the finished source
                // crosses over.
                handler.post(() -> attach(src, playVid, t));
            } catch (Throwable e) {
                Log.w("HeroPreview", "preview skipped: " + e);
            }
        });
    }

    private void attach(StreamingSource src, String vid, int t) {
        // A stale source is closed here because no player owns it yet.
        if (t != token || !active || !surfaceReady) {
            src.close();
            return;
        }
        // Frees any previous player and source before this one takes the fields.
        releasePlayer();
        try {
            CompatMediaPlayer mp = new CompatMediaPlayer(getContext());
            player = mp;
            source = src;
            mp.setDisplay(video.getHolder());
            // 首帧渲染后封面淡出，露出预览
            mp.setOnInfoListener((m, what, extra) -> {
                // The player == mp checks make callbacks from an already released player do
                // nothing.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && player == mp) {
                    poster.animate().cancel();
                    poster.animate().alpha(0f).setDuration(380).start();
                }
                return false;
            });
            // 按视频实际比例调整封面框尺寸
            mp.setOnVideoSizeChangedListener((m, w, hgt) -> {
                if (player == mp && w > 0 && hgt > 0) fitVideo(w, hgt);
            });
            // 播完即停预览
            mp.setOnCompletionListener(m -> {
                if (player == mp) stopPreview();
            });
            // 出错时停预览，首次失败 0.7s 后重试一次
            mp.setOnErrorListener((m, w, x) -> {
                if (player != mp) return true;
                Series cs = current;
                boolean canRetry = retries++ < 1;
                stopPreview();
                if (canRetry && cs != null) {
                    // The token is read after stopPreview has bumped it, so any later stop or show
                    // cancels the retry, as does a change of current series.
                    int tk = token;
                    handler.postDelayed(() -> {
                        if (tk == token && cs == current) startPreview(cs, tk);
                    }, 700);
                }
                return true;
            });
            mp.setDataSource(src, vid);
            mp.prepareAsync();
            // 超过上限时暂停，避免预览长时间播放
            handler.postDelayed(() -> {
                if (player == mp) {
                    try { mp.pause(); } catch (Exception ignore) { }
                }
            }, PREVIEW_MAX_MS);
        } catch (Throwable e) {
            Log.w("HeroPreview", "attach failed: " + e);
            stopPreview();
        }
    }

    /** 按视频比例算封面框尺寸：高度保持封面高，宽度最多占整体 0.52，超出时按比例压低高度。 */
    private void fitVideo(int vw, int vh) {
        int maxW = Math.round(getWidth() * 0.52f);
        int targetH = posterH;
        // posterH 372 with a 1920×1080 video gives targetW 661; a 1000px banner caps it at 520, so
        // targetH = round(520 × 1080 / 1920) = 293.
        int targetW = Math.round((float) posterH * vw / vh);
        if (maxW > 0 && targetW > maxW) { // 太宽按最大宽度压回去，高度随比例缩
            targetW = maxW;
            targetH = Math.round((float) targetW * vh / vw);
        }
        resizeFrame(targetW, targetH, true);
    }

    /** 改封面框尺寸，文字列的右边距随之调整；可选动画过渡 */
    private void resizeFrame(int targetW, int targetH, boolean animate) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) posterFrame.getLayoutParams();
        int curW = lp.width;
        int curH = lp.height;
        // Skips the update when the frame already has the target size.
        if (curW == targetW && curH == targetH) return;
        FrameLayout.LayoutParams ltx = (FrameLayout.LayoutParams) textCol.getLayoutParams();
        // The same 84dp offset as the constructor, so the text column keeps its gap as the frame
        // resizes.
        int margin = Ui.dp(getContext(), 84);
        if (!animate) {
            lp.width = targetW;
            lp.height = targetH;
            posterFrame.setLayoutParams(lp);
            ltx.rightMargin = targetW + margin;
            textCol.setLayoutParams(ltx);
            return;
        }
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(320);
        a.setInterpolator(new DecelerateInterpolator());
        // Interpolates from the size captured at start, updating the same LayoutParams objects in
        // place on every frame.
        a.addUpdateListener(an -> {
            float f = an.getAnimatedFraction();
            lp.width = Math.round(curW + (targetW - curW) * f);
            lp.height = Math.round(curH + (targetH - curH) * f);
            posterFrame.setLayoutParams(lp);
            ltx.rightMargin = lp.width + margin;
            textCol.setLayoutParams(ltx);
        });
        a.start();
    }

    public void stopPreview() {
        // Bumping the token invalidates pending starts, background lookups and scheduled retries
        // all at once.
        ++token;
        if (pendingPreview != null) {
            handler.removeCallbacks(pendingPreview);
            pendingPreview = null;
        }
        poster.animate().cancel();
        poster.setAlpha(1f);
        releasePlayer();
        // 预览曾改过比例 → 复原封面框
        if (posterFrame.getLayoutParams().width != posterW) {
            resizeFrame(posterW, posterH, true);
        }
    }

    private void releasePlayer() {
        CompatMediaPlayer mp = player;
        player = null;
        if (mp != null) {
            // reset then release; failures are ignored so the source below is still closed.
            try { mp.reset(); mp.release(); } catch (Throwable ignored) { }
        }
        StreamingSource src = source;
        source = null;
        if (src != null) src.close();
    }

    private int retries; // 预览失败重试计数（≤1 次）

    @Override
    protected void onDetachedFromWindow() {
        // Stops and releases the preview before the view leaves the window.
        stopPreview();
        super.onDetachedFromWindow();
    }

}
