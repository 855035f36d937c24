/*
 * Draws a poster card for a horizontal row: a rounded frame holding a cover pinned to its right
 * edge, plus a hidden blurred backdrop, gradient shade and title block. Gaining focus widens the
 * frame from the collapsed width to the expanded width and fades those layers in; losing focus
 * reverses this. A positive rank is painted as a large outlined number in the left padding, behind
 * the frame. Covers load lazily through ensureLoaded, on focus or on the row's visibility
 * callback, and are released when the card turns inactive without focus.
 */
package ink.pengfei.lvguo.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.R;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.OtherSources;
import ink.pengfei.lvguo.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * 行内海报卡：静止态竖封面，可带排名数字；获焦点时展开，模糊封面底图渐显并展示标题 / 副标题。
 */
public final class NfCard extends FrameLayout implements HScrollRow.Visible {

    // 静止态尺寸、展开宽度与间距（dp）
    public static final int W = 112, H = 150, EXPANDED = 290, GAP = 14;

    private final RoundFrame frame;
    private final ImageView blur, poster;
    private final View shade;
    private final LinearLayout text;
    private final TextView title, sub;
    private final TextView badge;
    private final int w, h, ew, pad, rankPad, rank;
    private final String url, seriesId;
    private ValueAnimator anim;
    private boolean loaded, blurLoaded;
    private Paint rankFill, rankStroke;
    /** 焦点落在本卡时回调 */
    private Runnable onFocused;

    /**
     * Runs after ensureLoaded each time the card gains focus. Each call replaces the previous
     * callback.
     */
    public void setOnFocused(Runnable r) {
        onFocused = r;
    }

    public NfCard(Context ctx, Series s, int rank) {
        super(ctx);
        this.rank = rank;
        this.w = Ui.dp(ctx, W);
        this.h = Ui.dp(ctx, H);
        this.ew = Ui.dp(ctx, EXPANDED);
        this.pad = Ui.dp(ctx, 3);
        // Left room for the rank: none when rank is 0 or less, 48dp for ranks 1 to 9, and 78dp
        // from 10 upward.
        this.rankPad = rank <= 0 ? 0 : Ui.dp(ctx, rank >= 10 ? 78 : 48);
        this.url = s == null ? null : s.cover;
        this.seriesId = s == null ? null : s.seriesId;

        setFocusable(true);
        setFocusableInTouchMode(false);
        setClipChildren(false);
        setClipToPadding(false);
        if (Build.VERSION.SDK_INT >= 26)
            setDefaultFocusHighlightEnabled(false);
        // 左侧留出排名数字的位置
        setPadding(pad + rankPad, pad, pad, pad);

        frame = new RoundFrame(ctx, 10);
        frame.setBackground(Ui.round(ctx, Ui.SURFACE, 10));

        // 展开态：模糊封面底图 + 横向渐变压暗
        blur = new ImageView(ctx);
        blur.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blur.setAlpha(0f);
        frame.addView(blur, new FrameLayout.LayoutParams(-1, -1));
        shade = new View(ctx);
        shade.setBackground(
                new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[] { 0xE6101014, 0xB3101014, 0x40101014 }));
        shade.setAlpha(0f);
        frame.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        // 左侧文字块（展开态显示）
        text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.BOTTOM);
        text.setPadding(Ui.dp(ctx, 14), 0, Ui.dp(ctx, 10), Ui.dp(ctx, 14));
        title = Ui.ellipsis(ctx, s == null ? "" : s.title, 16, 0xFFFFFFFF, 3);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setShadowLayer(Ui.dp(ctx, 4), 0, Ui.dp(ctx, 1), 0x99000000);
        text.addView(title, new LinearLayout.LayoutParams(-1, -2));
        sub = Ui.text(ctx, "", 12, 0xCCFFFFFF, false);
        sub.setSingleLine(true);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = Ui.dp(ctx, 6);
        text.addView(sub, subLp);
        text.setAlpha(0f);
        // Spans ew - w, the part of the expanded frame left of the poster. At rest the poster,
        // added later and so drawn on top, covers the frame, and the text is also at zero alpha.
        frame.addView(text, new FrameLayout.LayoutParams(ew - w, -1, Gravity.START));

        // 右侧静止竖封面
        poster = new ImageView(ctx);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // END gravity keeps the poster on the right edge while the frame width animates.
        frame.addView(poster, new FrameLayout.LayoutParams(w, -1, Gravity.END));

        // 右下角角标，默认隐藏
        badge = Ui.text(ctx, "", 11, 0xFFFFFFFF, true);
        badge.setBackground(Ui.pill(ctx, 0xB3000000));
        badge.setPadding(Ui.dp(ctx, 7), Ui.dp(ctx, 2), Ui.dp(ctx, 7), Ui.dp(ctx, 2));
        badge.setVisibility(GONE);
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        bl.setMargins(0, 0, Ui.dp(ctx, 6), Ui.dp(ctx, 8));
        frame.addView(badge, bl);
        addView(frame, new FrameLayout.LayoutParams(w, h));

        // 副标题：总集数 + 播放文案
        if (s != null) {
            List<String> parts = new ArrayList<>();
            // Each part is added only when present, so with neither an episode count nor play text
            // the subtitle stays empty.
            if (s.episodeCount > 0)
                parts.add("全 " + s.episodeCount + " 集");
            String play = s.playText();
            if (!play.isEmpty())
                parts.add(play);
            sub.setText(TextUtils.join(" · ", parts));
        }

        // 其它源的来源角标
        if (s != null && OtherSources.is(s.seriesId))
            setBadge(OtherSources.label(OtherSources.sourceOf(s.seriesId)));

        // The fill and stroke paints share the typeface, right alignment and a text size of 90% of
        // the card height. The stroke copy draws only the outline.
        if (rank > 0) {
            Typeface nc = Typeface.create("sans-serif-condensed", Typeface.BOLD);
            rankFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            rankFill.setTypeface(nc);
            rankFill.setColor(Ui.BG);
            rankFill.setTextAlign(Paint.Align.RIGHT);
            rankStroke = new Paint(rankFill);
            rankStroke.setStyle(Paint.Style.STROKE);
            rankStroke.setStrokeWidth(Ui.dp(ctx, 2.5f));
            rankStroke.setColor(0xFFBDBDC2);
            rankStroke.setStrokeJoin(Paint.Join.ROUND);
            rankFill.setTextSize(h * 0.9f);
            rankStroke.setTextSize(h * 0.9f);
            setWillNotDraw(false);
        }
    }

    /** 本卡对应的剧 ID，可能为 null。 */
    public String seriesId() {
        return seriesId;
    }

    /** 静止态卡宽（含左侧排名留白与封面 padding） */
    public int collapsedWidth() {
        // Example: a 112dp poster, rank 5 (48dp) and 3dp padding on each side give 112 + 48 + 6 =
        // 166dp.
        return w + rankPad + pad * 2;
    }

    /** 右下角角标：null/empty 隐藏。 */
    public void setBadge(String text) {
        badge.setText(text == null ? "" : text);
        // A null or empty text hides the badge.
        badge.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    /** 观看进度条（0~1）：底部细条；负值不画。只在首次调用时创建。 */
    private android.view.View progressFill, progressTrack;

    public void setProgress(float p) {
        Context ctx = getContext();
        if (p < 0)
            return;
        // Only the first non-negative call builds the bar; later calls return without changing its
        // width.
        if (progressTrack == null) {
            progressTrack = new android.view.View(ctx);
            progressTrack.setBackgroundColor(0x59FFFFFF);
            progressFill = new android.view.View(ctx);
            progressFill.setBackgroundColor(Ui.PRIMARY);
            FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(w, Ui.dp(ctx, 3),
                    Gravity.END | Gravity.BOTTOM);
            frame.addView(progressTrack, tl);
            // The fill width is p times the poster width, with p clamped to 1 and the width held
            // to at least 4dp.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    Math.max(Ui.dp(ctx, 4), (int) (w * Math.min(1f, p))),
                    Ui.dp(ctx, 3), Gravity.END | Gravity.BOTTOM);
            // With END gravity, a right margin of w - width pushes the fill against the track's
            // left end, so it grows left to right. For example, w = 300px and p = 0.25 give width
            // 75 and margin 225.
            fl.rightMargin = w - fl.width;
            frame.addView(progressFill, fl);
            // 进度条在 frame 底部；badge 略抬高避免重叠
            FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams) badge.getLayoutParams();
            bl.bottomMargin = Ui.dp(ctx, 12);
            badge.setLayoutParams(bl);
        }
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        if (rank > 0) {
            String t = String.valueOf(rank);
            // 排名数字右对齐在封面左侧，先画填充再画描边
            float bx = getPaddingLeft() + Ui.dp(getContext(), 22);
            float by = pad + h - Ui.dp(getContext(), 4);
            c.drawText(t, bx, by, rankFill);
            c.drawText(t, bx, by, rankStroke);
        }
        super.dispatchDraw(c);
    }

    @Override
    protected void onFocusChanged(boolean f, int dir, Rect prev) {
        super.onFocusChanged(f, dir, prev);
        frame.setRing(f, Ui.FOCUS_RING, 3);
        expand(f);
        if (f) {
            ensureLoaded();
            if (onFocused != null)
                onFocused.run();
        }
    }

    private void expand(boolean f) {
        // Cancelling the running animator and reading the current width lets a reversal start
        // wherever the previous animation stopped.
        if (anim != null)
            anim.cancel();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        int from = lp.width, to = f ? ew : w;
        // The backdrop is requested at most once until onActiveChanged releases the images and
        // resets blurLoaded.
        if (f && !blurLoaded && url != null && !url.isEmpty()) {
            blurLoaded = true;
            ImageLoader.load(url, blur, 24, 32); // 模糊底图按需加载（小尺寸）
        }
        anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator(1.8f));
        anim.addUpdateListener(a -> {
            lp.width = (int) a.getAnimatedValue();
            frame.setLayoutParams(lp);
        });
        if (f) {
            // 展开动画结束后确保整卡在屏幕内可见
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    // onAnimationEnd also fires after a cancel, so the focus check skips the
                    // scroll when the card collapsed in between. post waits for the layout at the
                    // final width.
                    if (hasFocus())
                        post(() -> requestRectangleOnScreen(new Rect(0, 0, getWidth(), getHeight()), false));
                }
            });
        }
        anim.start();
        // Expanding fades in over 220ms, with the text delayed 90ms. Collapsing fades out faster
        // and sets the text delay to 0, so the fade-out starts at once.
        float a = f ? 1f : 0f;
        blur.animate().cancel();
        blur.animate().alpha(a).setDuration(f ? 220 : 120).start();
        shade.animate().cancel();
        shade.animate().alpha(a).setDuration(f ? 220 : 120).start();
        text.animate().cancel();
        text.animate().alpha(a).setStartDelay(f ? 90 : 0).setDuration(f ? 180 : 80).start();
    }

    private void ensureLoaded() {
        // loaded keeps the same cover from being requested twice. A null or empty url leaves the
        // poster blank.
        if (loaded || url == null || url.isEmpty())
            return;
        loaded = true;
        ImageLoader.load(url, poster, w, h);
    }

    /** 可见性回调：变为可见时加载封面；不可见且未聚焦时释放图片。 */
    @Override
    public void onActiveChanged(boolean active) {
        if (active) {
            ensureLoaded();
        } else if (loaded && !hasFocus()) {
            // Resetting both flags lets ensureLoaded and the next expand request the images again.
            loaded = false;
            blurLoaded = false;
            // 同时清掉 R.id.img_tag 与图片内容
            poster.setTag(R.id.img_tag, null);
            poster.setImageDrawable(null);
            blur.setTag(R.id.img_tag, null);
            blur.setImageDrawable(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the width animator so it no longer sets layout params after the view leaves the
        // window.
        if (anim != null)
            anim.cancel();
        super.onDetachedFromWindow();
    }
}
