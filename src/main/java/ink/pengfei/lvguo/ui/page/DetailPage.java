/*
 * Shows one drama on a TV screen and lets the user play it, follow it, read its reviews and intro,
 * reserve it or jump to a sibling season. build() creates the views once; setSeries() resets them
 * for a new drama id, and onEnter() starts load(), which fetches the detail on the io executor and
 * then runs render() or renderDegraded() on the UI thread. render() may start one season-list read
 * per related album; that read calls render() again when it ends, and only then is the episode
 * grid built, in pages of 100 with 8 tiles per row. loadGeneration and mSeriesId are captured by
 * every background callback so that replies for an older load or another drama are dropped.
 */
package ink.pengfei.lvguo.ui.page;

import android.content.Intent;
import android.graphics.Outline;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.PlaybackHostActivity;
import ink.pengfei.lvguo.PlayerActivity;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.IconDrawable;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.Page;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.CommentsDialog;
import ink.pengfei.lvguo.ui.widget.CoverBackdrop;
import ink.pengfei.lvguo.ui.widget.FavoriteActions;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;
import ink.pengfei.lvguo.ui.widget.LoginPrompt;
import ink.pengfei.lvguo.ui.widget.RoundFrame;
import ink.pengfei.lvguo.ui.widget.SkeletonView;
import ink.pengfei.lvguo.ui.widget.TvDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drama overview, stable seasons, episode range tabs, and capped episode grid. */
public class DetailPage extends Page {
    /**
     * Tiles per row in the episode grid: buildEpisodeRange starts a new row at each multiple of it
     * and pads the last row up to it, and showEpisodeSkeleton uses it as the skeleton's column
     * count.
     */
    private static final int COLS = 8;

    /**
     * Id of the drama shown. When it is null, load, play, favorite, comment and reserve do
     * nothing, and background callbacks compare against it to drop results for a drama the page
     * has switched away from.
     */
    private String mSeriesId;
    private Series mSeries;
    /**
     * Title and cover from the Series handed to setSeries, used until the fetched detail gives a
     * title (displayTitle) and as the first cover candidate (usableCover).
     */
    private String mFallbackTitle;
    private String mFallbackCover;
    /**
     * Fetched detail. It is null while loading, after a failure and after resetView; load(false)
     * reuses it without a request when it is present.
     */
    private Repo.Detail mDetail;
    /**
     * Set after a failed detail read; updateReserveState then treats the drama as playable only if
     * firstVid() finds a video id.
     */
    private boolean mDegraded;
    private View mDegradedCard;
    /**
     * Non-empty season lists keyed by related album id. resetView does not clear this, so it lasts
     * as long as the page, and sibling seasons that share an album render their tabs with no new
     * request.
     */
    private final Map<String, List<Repo.Season>> knownSeasonLists =
            new HashMap<String, List<Repo.Season>>();
    /**
     * Bumped by resetView and by each load. Callbacks capture it and return early on a mismatch;
     * for example, a load captures 3, the user opens another drama so resetView makes it 4, and
     * the reply for 3 is ignored.
     */
    private int loadGeneration;
    /**
     * Blocks a second load while one is in flight. It is cleared by the callback of the matching
     * generation, or by resetView when the drama changes.
     */
    private boolean mLoading;
    /**
     * Whether the account has reserved this drama. It is filled in asynchronously by
     * updateReserveState and changed after applyReserve succeeds.
     */
    private boolean mReserved;
    /**
     * True while a reservation change is in flight, so repeated clicks do not send overlapping
     * requests.
     */
    private boolean mReserveBusy;
    /** Tracks one bounded season-list read for the current drama. */
    private String mSeasonRequestAlbum;
    /**
     * True from the start of a season read until its reply or failure; loadSeasons then returns
     * true so render holds back the grid.
     */
    private boolean mSeasonRequestPending;
    /**
     * True once the season read for mSeasonRequestAlbum has ended, whether it failed or returned
     * nothing usable, so a later render does not request it again. Without it, the render() called
     * by the reply would start another read in a loop.
     */
    private boolean mSeasonRequestResolved;
    /**
     * True when the screen is under 480 dp tall; this shrinks paddings and button heights and
     * hides the actor line and the hot tag.
     */
    private boolean compactHeader;

    private CoverBackdrop detailBackdrop;
    private SkeletonView infoSkeleton;
    private ScrollView mScroll;
    private ImageView mPoster;
    private TextView mTitle;
    private TextView mMeta;
    private TextView mIntro;
    private TextView mActors;
    private TextView mIntroBtn;
    private TextView mEpHint;
    private TextView mHotTag;
    private TextView mPlayBtn;
    private TextView mReserveBtn;
    private TextView mFavBtn;
    private TextView mLikeBtn;
    private TextView mCommentBtn;
    private LinearLayout mActions;
    private LinearLayout mEpisodeHeader;
    private TextView mSeasonLabel;
    private LinearLayout mEpisodeHost;
    private LinearLayout mRangeHost;
    private HorizontalScrollView mSeasonScroll;
    private LinearLayout mSeasonTabs;
    /**
     * Tile that receives down focus from the action buttons when the range tabs are hidden;
     * buildEpisodeRange sets it again for each page.
     */
    private View episodeEntry;

    /**
     * Zero-based episode index that the play button starts from. render sets it from history,
     * clamped into the episode list; resetView sets it back to 0.
     */
    private int mContinueIndex = 0;

    @Override
    protected View build() {
        FrameLayout frame = new FrameLayout(ctx);
        frame.setBackgroundColor(Ui.BG);
        detailBackdrop = new CoverBackdrop(ctx);
        frame.addView(detailBackdrop,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // Screen height in dp; for example, 1080 px at density 2.0 gives 540, which is not
        // compact.
        int h = (int) (ctx.getResources().getDisplayMetrics().heightPixels
                / ctx.getResources().getDisplayMetrics().density);
        compactHeader = h < 480;
        LinearLayout root = Ui.column(ctx);
        root.setClipChildren(true);
        root.setPadding(0, Ui.dp(ctx, compactHeader ? 16 : 24), 0, Ui.dp(ctx, 12));
        mScroll = new FocusScrollView(ctx);
        mScroll.setVerticalScrollBarEnabled(false);
        mScroll.setFillViewport(true);
        mScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The scroll child matches the width and wraps its height, so the whole page scrolls as
        // one column.
        mScroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        frame.addView(mScroll,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout header = Ui.row(ctx);
        header.setClipChildren(false);
        header.setClipToPadding(false);
        header.setGravity(Gravity.TOP);
        header.setPadding(Ui.dp(ctx, 48), Ui.dp(ctx, 8), Ui.dp(ctx, 48), 0);
        mPoster = new ImageView(ctx);
        mPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPoster.setBackground(Ui.round(ctx, Ui.SURFACE, 14));
        mPoster.setClipToOutline(true);
        mPoster.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(ctx, 14));
            }
        });
        // Poster height in dp is 30% of the screen height, clamped to 80..180; at 540 dp that
        // gives 162, and the width is round(162 × 0.727) = 118.
        int posterH = Math.max(80, Math.min(180, (int) (h * 0.30f)));
        int posterW = Math.round(posterH * 0.727f);

        int coverRadius = 16;
        FrameLayout coverFrame =
                new RoundFrame(ctx, coverRadius);
        coverFrame.setBackground(Ui.round(ctx, Ui.SURFACE, coverRadius));
        coverFrame.addView(mPoster,
                new FrameLayout.LayoutParams(-1, -1));
        header.addView(coverFrame,
                Ui.lp(Ui.dp(ctx, posterW), Ui.dp(ctx, posterH)));

        LinearLayout info = Ui.column(ctx);
        info.setClipChildren(false);
        info.setClipToPadding(false);
        info.setPadding(Ui.dp(ctx, 20), 0, 0, 0);
        mHotTag = Ui.text(ctx, "", 11, Ui.PRIMARY, true);
        mHotTag.setBackground(Ui.pill(ctx, Ui.TINT_PRIMARY));
        mHotTag.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 4),
                Ui.dp(ctx, 10), Ui.dp(ctx, 4));
        mHotTag.setVisibility(View.GONE);
        LinearLayout titleRow = Ui.row(ctx);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        mTitle = Ui.text(ctx, "", compactHeader ? 20 : 23, Ui.TEXT, true);
        mTitle.setMaxLines(1);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(mTitle, Ui.lp(-2, -2, 1));
        LinearLayout.LayoutParams hotLp = Ui.lp(-2, -2);
        hotLp.leftMargin = Ui.dp(ctx, 12);
        titleRow.addView(mHotTag, hotLp);
        info.addView(titleRow, Ui.lp(-2, -2));

        // Placeholder shown by load() in place of meta, intro and actors while the detail is
        // fetched; the load callback hides it again.
        infoSkeleton = new SkeletonView(ctx, 1, 1, 0, 1);
        info.addView(infoSkeleton, Ui.lp(-1, Ui.dp(ctx, compactHeader ? 32 : 72)));

        mMeta = Ui.text(ctx, "", 13, Ui.TEXT_3, false);
        LinearLayout.LayoutParams metaLp = Ui.lp(-1, -2);
        metaLp.topMargin = Ui.dp(ctx, 6);
        mMeta.setMaxLines(1);
        mMeta.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(mMeta, metaLp);

        mIntro = Ui.ellipsis(ctx, "", 14, Ui.TEXT_2, 2);
        LinearLayout.LayoutParams introLp = Ui.lp(-1, -2);
        introLp.topMargin = Ui.dp(ctx, compactHeader ? 6 : 8);
        info.addView(mIntro, introLp);
        mActors = Ui.text(ctx, "", 13, Ui.TEXT_3, false);
        mActors.setMaxLines(1);
        mActors.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams actorsLp = Ui.lp(-1, -2);
        actorsLp.topMargin = Ui.dp(ctx, 6);
        info.addView(mActors, actorsLp);

        mActions = Ui.row(ctx);
        mActions.setClipChildren(false);
        mActions.setClipToPadding(false);
        LinearLayout.LayoutParams actionsLp = Ui.lp(-1, -2);
        actionsLp.topMargin = Ui.dp(ctx, compactHeader ? 6 : 10);

        mPlayBtn = Ui.action(ctx, "开始播放", IconView.PLAY, false);
        mPlayBtn.setTextSize(15);
        mPlayBtn.setGravity(Gravity.CENTER);
        mPlayBtn.setFocusable(true);
        mPlayBtn.setFocusableInTouchMode(true);
        mPlayBtn.setIncludeFontPadding(false);
        mPlayBtn.setTextColor(Ui.TEXT);
        Ui.buttonState(mPlayBtn, false, false);
        // The play button resumes from history (useHistory true), unlike grid tiles, which always
        // start the chosen episode.
        mPlayBtn.setOnClickListener(v -> play(mContinueIndex, true));
        mActions.addView(mPlayBtn,
                Ui.lp(Ui.dp(ctx, 136), Ui.dp(ctx, compactHeader ? 40 : 46)));

        // 播放不可用时原位切为预约。
        mReserveBtn = Ui.action(ctx, "预约", IconView.STAR, false);
        mReserveBtn.setTextSize(15);
        mReserveBtn.setGravity(Gravity.CENTER);
        mReserveBtn.setFocusable(true);
        mReserveBtn.setFocusableInTouchMode(true);
        mReserveBtn.setIncludeFontPadding(false);
        mReserveBtn.setTextColor(Ui.TEXT);
        Ui.buttonState(mReserveBtn, false, false);
        // Hidden until updateReserveState finds nothing playable; then it takes the play button's
        // place in the same row.
        mReserveBtn.setVisibility(View.GONE);
        mReserveBtn.setOnClickListener(v -> toggleReserve());
        mActions.addView(mReserveBtn,
                Ui.lp(Ui.dp(ctx, 176), Ui.dp(ctx, compactHeader ? 40 : 46)));

        mFavBtn = iconButton("追剧", 7);
        // After FavoriteActions finishes, refreshToggles repaints the label and star, and the
        // toast reads the new state back from Store rather than assuming it flipped.
        mFavBtn.setOnClickListener(v -> {
            if (mSeriesId == null) return;
            FavoriteActions.toggle(host, mSeriesId,
                    displayTitle(), usableCover(), firstVid(), () -> {
                refreshToggles();
                host.toast(Store.isFavorite(mSeriesId) ? "已加入追剧" : "已取消追剧");
            });
        });
        LinearLayout.LayoutParams favLp = Ui.lp(-2, Ui.dp(ctx, compactHeader ? 40 : 52));
        favLp.leftMargin = Ui.dp(ctx, 14);
        mActions.addView(mFavBtn, favLp);

        mCommentBtn = iconButton("剧评", 20);
        // Opens the review dialog for the current id; it does nothing before a drama is set.
        mCommentBtn.setOnClickListener(v -> {
            if (mSeriesId != null)
                CommentsDialog.show(host, mSeriesId);
        });
        LinearLayout.LayoutParams cLp = Ui.lp(-2, Ui.dp(ctx, compactHeader ? 40 : 52));
        cLp.leftMargin = Ui.dp(ctx, 10);
        mActions.addView(mCommentBtn, cLp);

        mIntroBtn = Ui.action(ctx, "完整简介", -1, false);
        // Shown only by renderIntro when the intro is non-blank; the click opens the full text,
        // because the inline preview is cut to two lines.
        mIntroBtn.setVisibility(View.GONE);
        mIntroBtn.setOnClickListener(v -> {
            if (mDetail != null && mDetail.intro != null && !mDetail.intro.trim().isEmpty())
                TvDialog.readText(host, "完整简介", mDetail.intro, v);
        });
        LinearLayout.LayoutParams introBtnLp = Ui.lp(-2,
                Ui.dp(ctx, compactHeader ? 40 : 52));
        introBtnLp.leftMargin = Ui.dp(ctx, 10);
        mActions.addView(mIntroBtn, introBtnLp);

        info.addView(mActions, actionsLp);
        header.addView(info, Ui.lp(0, -2, 1));
        root.addView(header, Ui.lp(-1, -2));

        mSeasonLabel = Ui.text(ctx, "选择季度", 12, Ui.TEXT_3, false);
        // Season label and strip stay hidden until loadSeasons or renderSeasonTabs finds more than
        // one usable season.
        Ui.padding(mSeasonLabel, 48, 18, 48, 8);
        mSeasonLabel.setVisibility(View.GONE);
        root.addView(mSeasonLabel, Ui.lp(-1, -2));

        mSeasonScroll = new HorizontalScrollView(ctx);
        mSeasonScroll.setHorizontalScrollBarEnabled(false);
        mSeasonScroll.setFillViewport(true);
        mSeasonScroll.setVisibility(View.GONE);
        mSeasonTabs = Ui.row(ctx);
        mSeasonScroll.addView(mSeasonTabs);
        LinearLayout.LayoutParams seasonLp = Ui.lp(-1, -2);
        seasonLp.setMargins(Ui.dp(ctx, 48), Ui.dp(ctx, compactHeader ? 6 : 10),
                Ui.dp(ctx, 48), Ui.dp(ctx, compactHeader ? 8 : 14));
        root.addView(mSeasonScroll, seasonLp);

        mEpisodeHeader = Ui.row(ctx);
        mEpisodeHeader.setPadding(Ui.dp(ctx, 48), Ui.dp(ctx, 24),
                Ui.dp(ctx, 48), 0);
        // 4dp 占位竖条，默认隐藏。
        View rail = new View(ctx); rail.setVisibility(View.GONE);
        mEpisodeHeader.addView(rail, Ui.lp(Ui.dp(ctx, 4), Ui.dp(ctx, 18)));
        TextView episodeTitle = Ui.text(ctx, "选集", 21, Ui.TEXT, true);
        LinearLayout.LayoutParams eht = Ui.lp(-2, -2); eht.leftMargin = Ui.dp(ctx, 12);
        mEpisodeHeader.addView(episodeTitle, eht);
        mEpHint = Ui.text(ctx, "", 12, Ui.TEXT_3, false);
        LinearLayout.LayoutParams ehl = Ui.lp(-2, -2); ehl.leftMargin = Ui.dp(ctx, 10);
        mEpisodeHeader.addView(mEpHint, ehl);
        root.addView(mEpisodeHeader, Ui.lp(-1, -2));
        mEpisodeHeader.setVisibility(View.GONE);

        // Holds the range tabs; buildEpisodes makes it visible only for more than 100 episodes.
        mRangeHost = Ui.column(ctx);
        mRangeHost.setPadding(Ui.dp(ctx, 48), Ui.dp(ctx, compactHeader ? 8 : 14),
                Ui.dp(ctx, 48), Ui.dp(ctx, compactHeader ? 4 : 10));
        root.addView(mRangeHost, Ui.lp(-1, -2));

        // Holds either the loading skeleton, the episode grid or the degraded error card; each of
        // those paths clears it first.
        mEpisodeHost = Ui.column(ctx);
        mEpisodeHost.setPadding(Ui.dp(ctx, 48), Ui.dp(ctx, 4), Ui.dp(ctx, 48), Ui.dp(ctx, 24));
        root.addView(mEpisodeHost, Ui.lp(-1, -2));
        return frame;
    }

    /** 内联错误卡：放在详情页自身，带独立的重试入口。 */
    private View buildDegradedCard() {
        LinearLayout card = Ui.column(ctx);
        card.setBackground(Ui.roundStroke(ctx, Ui.FILL_2, 16, 0, 1));
        card.setPadding(Ui.dp(ctx, 26), Ui.dp(ctx, 22), Ui.dp(ctx, 26), Ui.dp(ctx, 22));

        TextView t = Ui.text(ctx, "详情暂时未能加载", 16, Ui.TEXT, true);
        card.addView(t, Ui.lp(-1, -2));
        TextView m = Ui.text(ctx, "请检查网络后重试。", 13, Ui.TEXT_3, false);
        LinearLayout.LayoutParams mLp = Ui.lp(-1, -2); mLp.topMargin = Ui.dp(ctx, 8);
        card.addView(m, mLp);

        TextView retry = new TextView(ctx);
        retry.setText("重新加载");
        retry.setTextSize(13); retry.setGravity(Gravity.CENTER);
        retry.setFocusable(true); retry.setIncludeFontPadding(false); retry.setTextColor(Ui.TEXT);
        Ui.tile(retry, false, true, 100);
        retry.setPadding(Ui.dp(ctx, 22), Ui.dp(ctx, 10), Ui.dp(ctx, 22), Ui.dp(ctx, 10));
        retry.setOnFocusChangeListener((v, f) -> Ui.tile(retry, f, true, 100));
        // Clearing mDegraded and mDetail keeps load() from reusing a stale detail; passing true
        // makes it call Repo.retryDetail instead of Repo.detail.
        retry.setOnClickListener(v -> { mDegraded = false; mDetail = null; load(true); });
        LinearLayout.LayoutParams rLp = Ui.lp(-2, -2); rLp.topMargin = Ui.dp(ctx, 16);
        card.addView(retry, rLp);
        return card;
    }

    private TextView iconButton(String text, int icon) {
        TextView b = Ui.action(ctx, text, icon, false);
        // The focus listener repaints through paintToggle, so the favorite star and its colour
        // follow both focus and favorite state.
        b.setOnFocusChangeListener((v, f) -> paintToggle(v, f));
        return b;
    }

    /**
     * Only the favorite button can be active. When it is active and unfocused, the text takes the
     * accent colour; the star is then redrawn in the current text colour and filled when the drama
     * is a favorite.
     */
    private void paintToggle(View v, boolean focus) {
        TextView b = (TextView) v;
        boolean active = (v == mFavBtn && Store.isFavorite(mSeriesId));
        Ui.buttonState(b, focus, false);
        if (active && !focus) b.setTextColor(Ui.ACCENT_TEXT);
        if (v == mFavBtn) {
            Ui.icon(b, IconView.STAR, b.getCurrentTextColor(), 18);
            if (b.getCompoundDrawables()[0] instanceof IconDrawable)
                ((IconDrawable) b.getCompoundDrawables()[0]).setFilled(active);
        }
    }

    public String seriesId() { return mSeriesId; }

    /**
     * Every call resets the page, even for the same id; resetView advances loadGeneration, so any
     * reply still pending for the previous drama is dropped.
     */
    public void setSeries(Series series) {
        if (series != null && series.seriesId != null && series.seriesId.equals(mSeriesId)) {
        }
        mSeries = series;
        mSeriesId = series == null ? null : series.seriesId;
        mFallbackTitle = series == null ? null : series.title;
        mFallbackCover = series == null ? null : series.cover;
        resetView();
    }

    /**
     * Wraps loose fields into a Series; other fields such as firstVid, episodeCount and
     * durationSec keep their defaults, so degraded mode has less to show.
     */
    public void setSeries(String id, String title, String cover) {
        Series s = new Series(); s.seriesId = id; s.title = title; s.cover = cover;
        setSeries(s);
    }

    /** Best usable cover: stored/fallback cover first, then the first episode's cover. */
    private String usableCover() {
        // Store.usableCover decides validity; the first episode's cover is tried only once mDetail
        // is loaded, so during resetView only the stored or fallback cover applies.
        String c = Store.bestCover(mSeriesId, mFallbackCover);
        if (Store.usableCover(c)) return c;
        if (mDetail != null && !mDetail.episodes.isEmpty()) {
            c = mDetail.episodes.get(0).cover;
            if (Store.usableCover(c)) return c;
        }
        return null;
    }

    /**
     * Puts the page back to its waiting state for the current mSeriesId. It must run after build()
     * because it touches the views, and it clears the season-request flags so the new drama may
     * query its seasons.
     */
    private void resetView() {
        // Advancing the generation makes pending detail and season callbacks return early.
        loadGeneration++;
        mDetail = null; mDegraded = false; mLoading = false; mReserved = false;
        mSeasonRequestAlbum = null;
        mSeasonRequestPending = false;
        mSeasonRequestResolved = false;
        mContinueIndex = 0;
        mTitle.setText(mFallbackTitle == null ? "" : mFallbackTitle);
        mPlayBtn.setText("开始播放"); mPlayBtn.setVisibility(View.VISIBLE);
        if (mReserveBtn != null) mReserveBtn.setVisibility(View.GONE);
        mIntro.setText(""); mIntro.setVisibility(View.VISIBLE); mIntroBtn.setVisibility(View.GONE);
        mActors.setText(""); mActors.setVisibility(View.GONE);
        mMeta.setText(""); mHotTag.setVisibility(View.GONE); mHotTag.setText("");
        if (mSeasonScroll != null) {
            mSeasonScroll.setVisibility(View.GONE);
            mSeasonTabs.removeAllViews();
            setEpisodeHeaderSpacing(false);
        }
        mEpisodeHost.removeAllViews(); mRangeHost.removeAllViews();
        // 移除可能残留的 degraded card 引用，重置为非 degraded 等待态。
        if (mDegradedCard != null) { mEpisodeHost.removeView(mDegradedCard); mDegradedCard = null; }
        mEpHint.setText(""); mPoster.setImageDrawable(null);
        // mDetail is null here, so only the stored or fallback cover can show before the fetch.
        String cover = usableCover();
        if (cover != null) {
            host.setCoverBackground(cover);
            detailBackdrop.showCover(cover, true);
            ImageLoader.load(cover, mPoster, Ui.dp(ctx, 192), Ui.dp(ctx, 264));
            Store.updateCover(mSeriesId, cover);
        }
        refreshToggles();
    }

    public void onEnter() {
        mScroll.scrollTo(0, 0);   // 每次进入归零到顶部，杜绝继承上次焦点造成的偏移
        load(false);
        // Focus is set after layout, and the scroll is reset again because requesting focus can
        // scroll the column.
        mPlayBtn.post(() -> { mPlayBtn.requestFocus(); mScroll.scrollTo(0, 0); });
    }
    public void onLeave() { }

    private void load(final boolean retryDetail) {
        // A second call while loading is ignored; the first load's callback will render.
        if (mSeriesId == null || mLoading) return;
        // 已有详情直接复用，不重发请求。
        if (mDetail != null && !retryDetail) { render(); return; }
        mLoading = true;
        // Captured so the UI callback can tell whether resetView or a newer load has taken over.
        final int generation = ++loadGeneration;
        final String id = mSeriesId;
        // initial/retry both replace stale or degraded content with the same
        // lightweight overview skeleton.
        infoSkeleton.setVisibility(View.VISIBLE);
        mMeta.setVisibility(View.GONE); mIntro.setVisibility(View.GONE);
        mActors.setVisibility(View.GONE); mIntroBtn.setVisibility(View.GONE);
        showEpisodeSkeleton();
        mEpHint.setText("加载中…");
        // The network read runs off the main thread; any Throwable leaves d null and keeps its
        // message for the log in renderDegraded.
        App.io().execute(() -> {
            Repo.Detail d = null; String err = null;
            try { d = retryDetail ? Repo.retryDetail(id) : Repo.detail(id); }
            catch (Throwable t) { err = t.getMessage(); }
            final Repo.Detail fd = d; final String fe = err;
            host.runOnUiThread(() -> {
                // Stale reply: a newer load or a drama change happened, so nothing is touched, and
                // mLoading was already cleared by resetView in that case.
                if (generation != loadGeneration) return;
                infoSkeleton.setVisibility(View.GONE); mMeta.setVisibility(View.VISIBLE);
                mLoading = false;
                if (fd != null) {
                    mDetail = fd; mDegraded = false; render();
                } else {
                    mDegraded = true;
                    renderDegraded(fe);
                }
            });
        });
    }

    /** Prefer the fetched detail title over the fallback title. */
    private String displayTitle() {
        if (mDetail != null && mDetail.title != null && !mDetail.title.isEmpty())
            return mDetail.title;
        return mFallbackTitle;
    }

    /**
     * Looks for a video id in this order: the Series passed in, then the first history entry for
     * this id with a video, then historyItem(), which may be a favorite with progress. It returns
     * null when none has one.
     */
    private String firstVid() {
        if (mSeries != null && mSeries.firstVid != null && !mSeries.firstVid.isEmpty())
            return mSeries.firstVid;
        for (Store.Item it : Store.history())
            if (mSeriesId != null && mSeriesId.equals(it.seriesId)
                    && it.vid != null && !it.vid.isEmpty()) return it.vid;
        Store.Item h = historyItem();
        return h != null && h.vid != null && !h.vid.isEmpty() ? h.vid : null;
    }

    /**
     * Picks the first history entry for this id, and among favorites for this id the one with the
     * largest positive progressTime. The favorite wins only when there is no history entry or its
     * progressTime exceeds that entry's time; with no history and one favorite at progressTime 30,
     * the favorite is returned.
     */
    private Store.Item historyItem() {
        Store.Item best = null;
        for (Store.Item it : Store.history()) {
            if (mSeriesId != null && mSeriesId.equals(it.seriesId)) { best = it; break; }
        }
        Store.Item fav = null;
        for (Store.Item it : Store.favorites()) {
            if (mSeriesId != null && mSeriesId.equals(it.seriesId) && it.progressTime > 0
                    && (fav == null || it.progressTime > fav.progressTime)) fav = it;
        }
        return fav != null && (best == null || fav.progressTime > best.time) ? fav : best;
    }

    /** 正常渲染：封面、基本信息、季度与选集。 */
    private void render() {
        if (mDetail == null) return;
        // 更新封面。
        String cover = usableCover();
        if (cover != null) {
            host.setCoverBackground(cover); detailBackdrop.showCover(cover, true);
            ImageLoader.load(cover, mPoster, Ui.dp(ctx, 192), Ui.dp(ctx, 264));
            Store.updateCover(mSeriesId, cover);
        }
        // 清掉可能残留的 error card（之前 degraded 态进过 mEpisodeHost）。
        if (mDegradedCard != null) {
            mEpisodeHost.removeView(mDegradedCard); mDegradedCard = null;
        }
        mTitle.setText(displayTitle());
        renderIntro();
        // Actors are joined with " / " after the prefix; compact screens never show them.
        if (compactHeader || mDetail.actors.isEmpty()) mActors.setVisibility(View.GONE);
        else {
            StringBuilder a = new StringBuilder("主演：");
            for (int i = 0; i < mDetail.actors.size(); i++) {
                if (i > 0) a.append(" / "); a.append(mDetail.actors.get(i));
            }
            mActors.setText(a); mActors.setVisibility(View.VISIBLE);
        }
        if (compactHeader || mDetail.hotTag == null || mDetail.hotTag.isEmpty())
            mHotTag.setVisibility(View.GONE);
        else { mHotTag.setText(mDetail.hotTag); mHotTag.setVisibility(View.VISIBLE); }
        // True means a season read has just started; the episode count, season and hint are left
        // out and the grid is not built until that read's callback calls render() again.
        boolean seasonLoading = loadSeasons();

        StringBuilder m = new StringBuilder();
        int total = mDetail.episodes.size();
        // For example, 60 episodes, seasonIndex 2, rating "8.5" and payType 0 give "全 60 集   ·   第
        // 2 季   ·   8.5   ·   免费". A negative payType adds nothing.
        if (!seasonLoading && total > 0) m.append("全 ").append(total).append(" 集");
        if (!seasonLoading && mDetail.seasonIndex > 0) {
            if (m.length() > 0) m.append("   ·   ");
            m.append("第 ").append(mDetail.seasonIndex).append(" 季");
        } else if (!seasonLoading && mDetail.multiSeason) {
            if (m.length() > 0) m.append("   ·   "); m.append("多季");
        }
        if (mDetail.rating != null && !mDetail.rating.isEmpty()) {
            if (m.length() > 0) m.append("   ·   "); m.append(mDetail.rating);
        }
        if (mDetail.heatText != null && !mDetail.heatText.isEmpty()) {
            if (m.length() > 0) m.append("   ·   "); m.append("热度 ").append(mDetail.heatText);
        }
        if (mDetail.payType == 0) { if (m.length() > 0) m.append("   ·   "); m.append("免费"); }
        else if (mDetail.payType > 0) { if (m.length() > 0) m.append("   ·   "); m.append("付费"); }
        mMeta.setText(m);

        // 起播位置：首次进入=第1集；继续播放=历史记录的集（无记录则第1集）。
        Store.Item hist = historyItem();
        // Clamps the history episode into the list; with 40 episodes and a history index of 55 it
        // becomes 39. With 0 episodes, min gives -1 and max lifts it to 0.
        if (hist != null) mContinueIndex = Math.max(0, Math.min(total - 1, hist.episodeIndex));
        Episode onlyEp = total > 0 ? mDetail.episodes.get(Math.min(mContinueIndex, total - 1)) : null;
        mPlayBtn.setText(mContinueIndex > 0 ? "继续播放" : "开始播放");
        // The hint shows the episode's own index field, not its position, so for mContinueIndex 4
        // with episode index 5 and 40 total it reads "已看 5/40 集"; otherwise it reads "共 40 集".
        mEpHint.setText(seasonLoading || total <= 0 ? "" :
                (mContinueIndex > 0 ? "已看 " + (onlyEp == null ? mContinueIndex + 1 : onlyEp.index)
                + "/" : "共 ") + total + " 集");
        if (!seasonLoading) buildEpisodes();

        refreshToggles();
        updateReserveState();
    }

    private void renderIntro() {
        // Newlines become spaces so the two-line preview shows more text; the full intro stays in
        // mDetail for the dialog.
        String intro = mDetail == null ? null : mDetail.intro;
        boolean has = intro != null && !intro.trim().isEmpty();
        mIntro.setText(has ? intro.replace("\n", " ") : "");
        mIntro.setVisibility(has ? View.VISIBLE : View.GONE);
        mIntroBtn.setVisibility(has ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows whatever is known without a detail: the title, any intro, an episode count from the
     * detail or the Series, and the duration rounded to minutes (1950 s gives 32.5, which rounds
     * to 33). The grid area holds an error card with its own retry.
     */
    private void renderDegraded(String error) {
        Log.w("DetailPage", "Detail unavailable: " + mSeriesId + " : " + error);
        mRangeHost.removeAllViews(); mRangeHost.setVisibility(View.GONE);
        mSeasonTabs.removeAllViews(); mSeasonScroll.setVisibility(View.GONE);
        setEpisodeHeaderSpacing(false);
        mTitle.setText(displayTitle());
        renderIntro();
        StringBuilder meta = new StringBuilder();
        int known = mDetail != null ? mDetail.episodes.size() : 0;
        if (known <= 0 && mSeries != null) known = mSeries.episodeCount;
        if (known > 0) meta.append("全 ").append(known).append(" 集");
        if (mSeries != null && mSeries.durationSec > 0) {
            int min = Math.round(mSeries.durationSec / 60f);
            if (min > 0) {
                if (meta.length() > 0) meta.append("   ·   ");
                meta.append("约 ").append(min).append(" 分钟");
            }
        }
        meta.append("   ·   短剧");
        mMeta.setText(meta);
        Store.Item h = historyItem();
        // This only chooses the label; play() decides the video and episode from the same history
        // item when mDetail is null.
        boolean cont = h != null && h.vid != null && !h.vid.isEmpty()
                && h.lastEpisode > 1;
        mPlayBtn.setText(cont ? "继续播放" : "开始播放");
        mEpHint.setText("暂不可用");
        // degraded 状态的选集区只放内联错误卡（带独立的重试入口）。
        mEpisodeHost.removeAllViews();
        mDegradedCard = buildDegradedCard();
        mEpisodeHost.addView(mDegradedCard, Ui.lp(-1, -2));
        refreshToggles();
        updateReserveState();
    }

    /** 无可播剧集时把首个动作切为预约并聚焦它，同时读取预约状态。 */
    private void updateReserveState() {
        // In degraded mode the drama counts as playable if any video id can be found, so the play
        // button stays instead of the reserve button.
        boolean hasEpisodes = (mDetail != null && !mDetail.episodes.isEmpty())
                || (mDegraded && firstVid() != null);
        if (mReserveBtn == null || mPlayBtn == null) return;
        mPlayBtn.setVisibility(hasEpisodes ? View.VISIBLE : View.GONE);
        mReserveBtn.setVisibility(hasEpisodes ? View.GONE : View.VISIBLE);
        if (!hasEpisodes) {
            applyReserveLabel();
            // Focus moves to the reserve button only if neither action button already has it, so
            // it does not jump while the user is elsewhere.
            if (!mReserveBtn.hasFocus() && !mPlayBtn.hasFocus())
                mReserveBtn.post(mReserveBtn::requestFocus);
            // 同步预约状态，重进后显示「已预约」而不是「预约」。
            final String id = mSeriesId;
            // The reservation list is read on the pool; any exception leaves the state as not
            // reserved, and the callback is dropped if the drama has changed.
            App.pool().execute(() -> {
                boolean on = false;
                try {
                    for (Account.Entry e : Account.reservations(false).items)
                        if (id != null && id.equals(e.seriesId)) { on = true; break; }
                } catch (Exception ignored) {}
                final boolean f = on;
                host.runOnUiThread(() -> {
                    if (id == null || !id.equals(mSeriesId)) return;
                    mReserved = f; applyReserveLabel();
                });
            });
        }
    }

    private void applyReserveLabel() {
        if (mReserveBtn != null) mReserveBtn.setText(mReserved ? "已预约" : "预约");
    }

    /**
     * Reserving requires login and goes straight to applyReserve; cancelling asks for confirmation
     * first.
     */
    private void toggleReserve() {
        if (mSeriesId == null || mReserveBusy) return;
        if (!Session.loggedIn()) {
            LoginPrompt.showForFeature(host,
                    "登录后可预约上线提醒，开播第一时间在「我的」查看。");
            return;
        }
        if (mReserved) {
            TvDialog.confirm(host, "取消预约？",
                    "《" + displayTitle() + "》上线后将不再提醒。", "取消预约",
                    () -> applyReserve(false));
            return;
        }
        applyReserve(true);
    }

    /**
     * mReserveBusy is cleared in the callback even if the drama has changed, so the button works
     * again; the label and toast change only on success for the same id, and a null error message
     * is replaced with a generic one.
     */
    private void applyReserve(boolean makeReserved) {
        if (mSeriesId == null || mReserveBusy) return;
        mReserveBusy = true;
        final String id = mSeriesId;
        App.pool().execute(() -> {
            String err = null;
            try { Account.setReservation(id, makeReserved); }
            catch (Exception e) { err = e.getMessage() != null ? e.getMessage() : "操作失败，请稍后重试"; }
            final String fe = err;
            host.runOnUiThread(() -> {
                mReserveBusy = false;
                if (!id.equals(mSeriesId)) return;
                if (fe != null) { host.toast(fe); return; }
                mReserved = makeReserved; applyReserveLabel();
                host.toast(makeReserved ? "已预约" : "已取消预约");
            });
        });
    }

    /**
     * Brings the labels and paint of the toggle buttons in line with Store after any change,
     * keeping their current focus look.
     */
    private void refreshToggles() {
        if (mFavBtn != null) {
            mFavBtn.setText(Store.isFavorite(mSeriesId) ? "已追剧" : "追剧");
            paintToggle(mFavBtn, mFavBtn.hasFocus());
        }
        if (mLikeBtn != null) {
            mLikeBtn.setText(Store.isLiked(mSeriesId) ? "已喜欢" : "喜欢");
            paintToggle(mLikeBtn, mLikeBtn.hasFocus());
        }
    }

    // ---------- 选集（含大集数折叠） ----------
    private void buildEpisodes() {
        // Rebuilds the grid and range tabs from mDetail; it is called only from render() once
        // seasons are not loading.
        mEpisodeHost.removeAllViews(); mRangeHost.removeAllViews();
        // 新选集数据到来时归零滚动位置，避免按上次长度继承偏移。
        mScroll.scrollTo(0, 0);
        // Range tabs appear only above 100 episodes; buildEpisodeRange reads this visibility to
        // decide where down focus goes.
        mRangeHost.setVisibility(mDetail != null && mDetail.episodes.size() > 100
                ? View.VISIBLE : View.GONE);
        if (mDetail == null || mDetail.episodes.isEmpty()) return;
        TextView stripTitle = Ui.text(ctx, "选择剧集", 12, Ui.TEXT_3, false);
        Ui.padding(stripTitle, 0, 8, 0, 8);
        mEpisodeHost.addView(stripTitle);
        if (mDetail.episodes.size() > 100) {
            TextView rangeTitle = Ui.text(ctx, "集数范围", 12, Ui.TEXT_3, false);
            Ui.padding(rangeTitle, 0, 0, 0, 8);
            mRangeHost.addView(rangeTitle);
        }
        HorizontalScrollView rs = new HorizontalScrollView(ctx);
        rs.setHorizontalScrollBarEnabled(false);
        LinearLayout range = Ui.row(ctx); rs.addView(range);
        if (mDetail.episodes.size() > 100)
            mRangeHost.addView(rs, Ui.lp(-1, Ui.dp(ctx, 44)));
        final LinearLayout body = Ui.column(ctx);
        mEpisodeHost.addView(body, Ui.lp(-1, -2));

        final List<TextView> tabs = new ArrayList<>();
        // The page holding the continue episode, kept in an array so click lambdas can change it;
        // for example, mContinueIndex 234 gives page 2.
        final int[] selected = {mContinueIndex / 100};
        // Runs only for more than 100 episodes; 250 episodes give the tabs "1～100", "101～200" and
        // "201～250".
        for (int start = 0; mDetail.episodes.size() > 100 && start < mDetail.episodes.size(); start += 100) {
            String label = (start + 1) + "～" + Math.min(start + 100, mDetail.episodes.size());
            TextView tab = Ui.action(ctx, label, IconView.EPISODES, false);
            tab.setCompoundDrawables(null, null, null, null); tab.setCompoundDrawablePadding(0);
            paintRangeTab(tab, false, start / 100 == selected[0]);
            LinearLayout.LayoutParams rp = Ui.lp(Ui.dp(ctx, 104), Ui.dp(ctx, 36));
            rp.rightMargin = Ui.dp(ctx, 10); range.addView(tab, rp); tabs.add(tab);
            final int i = start / 100;
            tab.setOnFocusChangeListener((v, f) -> paintRangeTab(tab, f, i == selected[0]));
            // A click swaps the grid page, repaints every tab so only the clicked one looks
            // selected, and keeps focus on the clicked tab.
            tab.setOnClickListener(v -> {
                selected[0] = i; buildEpisodeRange(body, i);
                mScroll.smoothScrollTo(0, 0);   // 切集数段后保持列表在视口顶部，避免继承上次焦点位置
                for (int j = 0; j < tabs.size(); j++) {
                    TextView t = tabs.get(j); boolean active = (j == i);
                    paintRangeTab(t, t.hasFocus(), active);
                }
                tab.requestFocus();
            });
        }
        if (!tabs.isEmpty()) {
            // The last tab's right focus points to itself, so D-pad right stops there instead of
            // leaving the strip.
            TextView lastRangeTab = tabs.get(tabs.size() - 1);
            lastRangeTab.setId(View.generateViewId());
            lastRangeTab.setNextFocusRightId(lastRangeTab.getId());
            // 操作按钮的向下焦点落到当前段落标签。
            TextView entryTab = tabs.get(selected[0]);
            if (entryTab.getId() == View.NO_ID) entryTab.setId(View.generateViewId());
            View[] actions = { mPlayBtn, mFavBtn, mCommentBtn, mIntroBtn };
            for (View action : actions) if (action != null) action.setNextFocusDownId(entryTab.getId());
        }
        // 标记并滚动到当前段落标签。
        if (!tabs.isEmpty()) {
            TextView current = tabs.get(selected[0]);
            paintRangeTab(current, current.hasFocus(), true);
            // Posted so getLeft() has a value after layout.
            rs.post(() -> rs.smoothScrollTo(current.getLeft(), 0));
        }
        buildEpisodeRange(body, selected[0]);
    }

    private void paintRangeTab(TextView tab, boolean focus, boolean selected) {
        Ui.tile(tab, focus, selected, 100);
    }

    /**
     * Fills body with one page of up to 100 tiles, 8 per row; page 2 of 250 episodes covers
     * indices 200..249.
     */
    private void buildEpisodeRange(LinearLayout body, int range) {
        body.removeAllViews(); episodeEntry = null;
        final int gap = Ui.dp(ctx, 10), tileH = Ui.dp(ctx, 48);
        final int start = range * 100;
        final int end = Math.min(start + 100, mDetail.episodes.size());
        LinearLayout row = null;
        for (int i = start; i < end; i++) {
            int colIdx = (i - start) % COLS;
            if (colIdx == 0) {
                row = Ui.row(ctx);
                LinearLayout.LayoutParams rp = Ui.lp(-1, -2); rp.bottomMargin = gap;
                body.addView(row, rp);
            }
            final Episode ep = mDetail.episodes.get(i);
            final int epIndex = i;
            final boolean cur = (i == mContinueIndex);
            TextView tile = new TextView(ctx);
            // Shows the episode's own number when positive, otherwise its 1-based position.
            tile.setText(String.valueOf((ep.index > 0 ? ep.index : i + 1)));
            tile.setTextSize(16); tile.setGravity(Gravity.CENTER);
            tile.setFocusable(true); tile.setIncludeFontPadding(false);
            tile.setFontFeatureSettings("tnum");
            Ui.tile(tile, false, cur, 12);
            tile.setOnFocusChangeListener((v, f) -> Ui.tile((TextView) v, f, cur, 12));
            // Grid tiles start the chosen episode from its beginning unless history matches;
            // play(int) passes useHistory false.
            tile.setOnClickListener(v -> play(epIndex));
            tile.setId(View.generateViewId());   // 选集网格锚点，便于设为向下焦点目标
            // The last tile of each row and the last tile of the page keep right focus on
            // themselves.
            if (colIdx == COLS - 1 || i == end - 1) tile.setNextFocusRightId(tile.getId());
            // Entry is the continue tile, or the page's first tile when the continue episode lies
            // on another page.
            if (cur || (i == start && (mContinueIndex < start || mContinueIndex >= end))) episodeEntry = tile;
            LinearLayout.LayoutParams tp = Ui.lp(0, tileH, 1);
            if (colIdx != 0) tp.leftMargin = gap;
            row.addView(tile, tp);
        }
        // 范围标签不可见时，把操作按钮的向下焦点接入选集网格入口。
        if (episodeEntry != null && (mRangeHost == null || mRangeHost.getVisibility() != View.VISIBLE)) {
            View[] actions = { mPlayBtn, mFavBtn, mCommentBtn, mIntroBtn };
            for (View action : actions) if (action != null) action.setNextFocusDownId(episodeEntry.getId());
        }
        // 末行补齐，保持 8 列等宽与下边对齐。
        int rem = (end - start) % COLS;
        if (row != null && rem > 0) for (int i = rem; i < COLS; i++) {
            LinearLayout.LayoutParams sp = Ui.lp(0, 1, 1); sp.leftMargin = gap;
            row.addView(new View(ctx), sp);
        }
    }

    /** 只对已识别为多季的短剧发一次相关专辑查询；单季详情不产生季度 I/O。 */
    private boolean loadSeasons() {
        // Without a multi-season flag and a related album, the season area is hidden and nothing
        // is requested.
        if (mDetail == null || !mDetail.multiSeason
                || mDetail.relatedAlbumId == null || mDetail.relatedAlbumId.isEmpty()) {
            mSeasonScroll.setVisibility(View.GONE);
            mSeasonTabs.removeAllViews();
            setEpisodeHeaderSpacing(false);
            return false;
        }
        final String id = mSeriesId, album = mDetail.relatedAlbumId;
        // Captured like load()'s generation so a reply after a reset or a drama change is dropped.
        final int seq = loadGeneration;
        List<Repo.Season> known = knownSeasonLists.get(album);
        // Cached lists render at once and return false, so render builds the grid in the same
        // pass.
        if (known != null) { renderSeasonTabs(known); return false; }
        // For the same album, a read in flight keeps the grid waiting, and an ended read hides the
        // strip and lets render continue without asking again.
        if (album.equals(mSeasonRequestAlbum)) {
            if (mSeasonRequestPending) return true;
            if (mSeasonRequestResolved) {
                mSeasonTabs.removeAllViews();
                mSeasonScroll.setVisibility(View.GONE);
                setEpisodeHeaderSpacing(false);
                return false;
            }
        }
        mSeasonRequestAlbum = album;
        mSeasonRequestPending = true;
        mSeasonRequestResolved = false;
        // Shows the season strip with a skeleton while the read runs.
        mSeasonScroll.setVisibility(View.VISIBLE); mSeasonTabs.removeAllViews();
        setEpisodeHeaderSpacing(true);
        mSeasonTabs.addView(new SkeletonView(ctx, 4, 1, 0, 1),
                Ui.lp(-1, Ui.dp(ctx, 46)));
        App.io().execute(() -> {
            try {
                List<Repo.Season> list = Repo.seasonsQuick(id, album);
                host.runOnUiThread(() -> {
                    if (seq != loadGeneration || !id.equals(mSeriesId)) return;
                    mSeasonRequestPending = false;
                    mSeasonRequestResolved = true;
                    // Only non-empty lists are cached; an empty reply is not kept, so another
                    // drama can query the same album later.
                    if (list != null && !list.isEmpty())
                        knownSeasonLists.put(album, new ArrayList<>(list));
                    renderSeasonTabs(list);
                    // 重新渲染，补齐选集与元信息。
                    render();
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    if (seq != loadGeneration || !id.equals(mSeriesId)) return;
                    mSeasonRequestPending = false;
                    mSeasonRequestResolved = true;
                    mSeasonTabs.removeAllViews();
                    mSeasonScroll.setVisibility(View.GONE);
                    setEpisodeHeaderSpacing(false);
                    // On failure the strip is hidden and render() runs again;
                    // mSeasonRequestResolved makes loadSeasons return false this time.
                    render();
                });
            }
        });
        return true;
    }

    /**
     * Keeps seasons that have episodes, plus this drama's own entry if its detail has episodes,
     * and shows tabs only when at least two remain.
     */
    private void renderSeasonTabs(List<Repo.Season> seasons) {
        mSeasonTabs.removeAllViews();
        List<Repo.Season> usable = new ArrayList<Repo.Season>();
        if (seasons != null) for (Repo.Season season : seasons)
            if (season.episodes > 0 || (mSeriesId.equals(season.id) && mDetail != null
                    && !mDetail.episodes.isEmpty()))
                usable.add(season);
        if (usable.size() <= 1) {
            mSeasonScroll.setVisibility(View.GONE);
            setEpisodeHeaderSpacing(false);
            return;
        }
        mSeasonScroll.setVisibility(View.VISIBLE);
        setEpisodeHeaderSpacing(true);

        for (final Repo.Season season : usable) {
            boolean hasCurrent = false;
            for (Repo.Season other : usable)
                if (mSeriesId.equals(other.id)) hasCurrent = true;
            // A tab is current when its id matches; if no usable season has this id, the season
            // whose number equals the detail's seasonIndex counts as current.
            boolean current = mSeriesId.equals(season.id) || (!hasCurrent
                    && mDetail != null && mDetail.seasonIndex == season.number);
            boolean enabled = current || season.episodes > 0;
            String label = "第 " + season.number + " 季";
            TextView tab = Ui.action(ctx, label, -1, false);
            tab.setCompoundDrawables(null, null, null, null);
            tab.setCompoundDrawablePadding(0);
            paintRangeTab(tab, false, current);
            tab.setContentDescription(label + "，" + season.title);
            tab.setOnFocusChangeListener((v, focus) -> paintRangeTab(tab, focus, current));
            tab.setEnabled(enabled); tab.setFocusable(enabled);
            if (!enabled) tab.setAlpha(.5f);
            // Clicking another season opens its detail with the season's title and cover as
            // fallbacks; clicking the current one does nothing.
            tab.setOnClickListener(v -> {
                if (current) return;
                Series target = new Series();
                target.seriesId = season.id;
                target.title = season.title;
                target.cover = season.cover;
                host.openDetail(target);
            });
            LinearLayout.LayoutParams params = Ui.lp(-2,
                    Ui.dp(ctx, compactHeader ? 36 : 44));
            params.rightMargin = Ui.dp(ctx, 10);
            mSeasonTabs.addView(tab, params);
            // Posted so the current tab scrolls into view, 24 dp from the left edge, once laid
            // out.
            if (current) tab.post(() -> mSeasonScroll.smoothScrollTo(
                    Math.max(0, tab.getLeft() - Ui.dp(ctx, 24)), 0));
        }
    }

    /** 切换季度标签的可见性，并调整选集头部的上边距。 */
    private void setEpisodeHeaderSpacing(boolean withSeasonLabel) {
        if (mSeasonLabel != null) mSeasonLabel.setVisibility(withSeasonLabel
                ? View.VISIBLE : View.GONE);
        if (mEpisodeHeader == null) return;
        // The top padding is 8 dp when the season label is shown above the header, otherwise 16 dp
        // when compact or 24 dp.
        mEpisodeHeader.setPadding(Ui.dp(ctx, 48), Ui.dp(ctx,
                withSeasonLabel ? 8 : compactHeader ? 16 : 24), Ui.dp(ctx, 48), 0);
    }

    /**
     * Replaces the season strip, range tabs and grid with a grid skeleton sized to the screen.
     */
    private void showEpisodeSkeleton() {
        int screenH = (int) (ctx.getResources().getDisplayMetrics().heightPixels
                / ctx.getResources().getDisplayMetrics().density);
        // Skeleton rows: for 540 dp, (540 − 160) / 60 = 6; for 400 dp, 240 / 60 = 4, which is
        // raised to the minimum of 5.
        int rows = Math.max(5, (screenH - 160) / 60);
        mSeasonTabs.removeAllViews(); mSeasonScroll.setVisibility(View.GONE);
        setEpisodeHeaderSpacing(false);
        mEpisodeHost.removeAllViews(); mRangeHost.removeAllViews();
        mRangeHost.setVisibility(View.GONE);
        mEpisodeHost.addView(new SkeletonView(ctx, 2, COLS, 44, rows),
                Ui.lp(-1, -2));
    }

    /** 播放：有详情用详情(多集默认进度、有vid带index)；无详情退化为"第N集"入播。 */
    private void play(int index) { play(index, false); }

    /** 按导航意图恢复历史位置；选集网格不带历史位置。 */
    private void play(int index, boolean useHistory) {
        if (mSeriesId == null) return;
        Intent it = new Intent(host, PlayerActivity.class);
        it.putExtra("series_id", mSeriesId);
        it.putExtra("title", displayTitle());
        // 播放页只使用已通过 Store.usableCover 过滤的封面。
        String cover = usableCover();
        if (cover != null) it.putExtra("cover", cover);

        if (mDetail != null && !mDetail.episodes.isEmpty()) {
            Store.Item hist = useHistory ? historyItem() : null;
            // History applies only when the requested index is the history episode; other indices
            // start from 0 with no position extra.
            if (hist != null && hist.episodeIndex == index) {
                int resume = hist.positionMs;
                int startMs = 0;
                // Within one second of the end counts as finished. For example, at 599500 of
                // 600000 ms it moves on to the next episode from 0; on the last episode it
                // restarts that episode from 0.
                if (hist.durationMs > 0 && resume >= hist.durationMs - 1000) {
                    // 已看完则跳到下一集（若存在），从头播放。
                    if (index + 1 < mDetail.episodes.size()) index = index + 1;
                } else startMs = resume;
                it.putExtra("position_ms", startMs);
            }
            it.putExtra("index", index);
            // The video id and episode number are added only for an index inside the list.
            if (index >= 0 && index < mDetail.episodes.size()) {
                String v = mDetail.episodes.get(index).vid;
                if (v != null && !v.isEmpty()) {
                    it.putExtra("vid", v);
                    it.putExtra("episode_no", mDetail.episodes.get(index).index);
                }
            }
        } else {
            // 仅当历史 lastEpisode>1 才从该集（xN）播起，否则一律第1集，
            // 避免首次进入直接跳第二集、遗漏开头。
            Store.Item hist = historyItem();
            // Without a detail it plays by video id alone; with no id from the Series, history or
            // favorites it shows a toast and does not start the player.
            String vid = firstVid(); int lastEpisode = 1;
            if (hist != null && hist.vid != null && !hist.vid.isEmpty()
                    && hist.lastEpisode > 1) { vid = hist.vid; lastEpisode = hist.lastEpisode; }
            if (vid == null) { host.toast("暂无可播放内容"); return; }
            it.putExtra("index", 0);
            it.putExtra("vid", vid);
            it.putExtra("episode_no", lastEpisode);
        }
        // 跳播放器前让宿主释放其播放资源。
        if (host instanceof PlaybackHostActivity) host.releaseForExternalPlayback();
        // The player receives series_id, title, an optional cover, index and, when known, vid,
        // episode_no and position_ms.
        host.startActivity(it);
    }

    /**
     * The play button is the page's first focus target, matching onEnter.
     */
    @Override public void focusFirst() {
        if (mPlayBtn != null) mPlayBtn.requestFocus();
    }
}
