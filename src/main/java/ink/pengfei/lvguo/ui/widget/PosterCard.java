package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.OtherSources;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.Ui;

/**
 * One poster card. The cover image is loaded lazily — when the card becomes active in its row
 * ({@link #onActiveChanged}) or gains focus — instead of binding every card in a row/shelf up front.
 */
public class PosterCard extends LinearLayout implements HScrollRow.Visible {
    /** Run when this card gains focus. */
    private Runnable mOnFocused;
    /** Fired when this card is highlighted (gains focus). */
    public interface OnHighlighted { void onHighlighted(); }
    private OnHighlighted mOnHighlighted;
    public void setOnHighlighted(OnHighlighted l) { mOnHighlighted = l; }

    /** see {@link #mOnFocused}. */
    public void setOnFocused(Runnable r) { mOnFocused = r; }
    public Runnable getOnFocused() { return mOnFocused; }

    private final FrameLayout mFrame;

    private final ImageView mCover;
    private final TextView mTitle, mBadge;
    private final TextView mMissingCover;
    private TextView mSubtitle;
    private FrameLayout mMask;
    private String mUrl;
    // The Series.seriesId this card is bound to.
    private String mSeriesId;
    /**
     * True once a load has started for mUrl. It is reset on rebind and on deactivation, so the
     * next activation or focus loads again.
     */
    private boolean mLoaded;

    public String getSeriesId() { return mSeriesId; }
    private final int mW, mH;

    /**
     * w and h are in dp. They give the frame size and the size passed to the loader. With a null s
     * the title is empty and nothing is bound.
     */
    public PosterCard(Context c, Series s, int w, int h) {
        super(c);
        mW = Ui.dp(c, w); mH = Ui.dp(c, h);
        setOrientation(VERTICAL);
        // Focusable for D-pad but not in touch mode, so a tap clicks without first taking focus.
        setFocusable(true); setFocusableInTouchMode(false);
        // The focused frame scales to 1.08x, so a 150dp-wide cover grows about 6dp per side, past
        // the 2dp padding. It needs children left unclipped.
        setClipChildren(false); setClipToPadding(false);
        setBackgroundColor(0x00000000);
        // Default API-26+ focus halo — disabled because the focus highlight is the cover-edge ring.
        if (Build.VERSION.SDK_INT >= 26) {
            setDefaultFocusHighlightEnabled(false);
        }
        setPadding(Ui.dp(c, 2), Ui.dp(c, 2), Ui.dp(c, 2), Ui.dp(c, 2));

        mFrame = new RoundFrame(c, 12); // clip everything (badge/gradient) to the rounded corner
        mFrame.setBackground(Ui.round(c, Ui.SURFACE, 12));
        mCover = new ImageView(c);
        mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mFrame.addView(mCover, new FrameLayout.LayoutParams(-1, -1));
        mMissingCover = Ui.text(c, "暂无封面", 15, Ui.TEXT_4, false);
        mMissingCover.setGravity(Gravity.CENTER);
        mFrame.addView(mMissingCover, new FrameLayout.LayoutParams(-1, -1));
        mMissingCover.setVisibility(GONE);

        View shade = new View(c);
        shade.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x99000000, 0x00000000}));
        mFrame.addView(shade, new FrameLayout.LayoutParams(-1, Ui.dp(c, 48), Gravity.BOTTOM));

        mBadge = Ui.text(c, "", 11, 0xFFFFFFFF, false);
        mBadge.setBackground(Ui.pill(c, 0x8C000000));
        mBadge.setPadding(Ui.dp(c, 7), Ui.dp(c, 3), Ui.dp(c, 7), Ui.dp(c, 3));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        bp.setMargins(0, 0, Ui.dp(c, 7), Ui.dp(c, 7));
        mFrame.addView(mBadge, bp);
        mBadge.setVisibility(GONE);

        addView(mFrame, new LinearLayout.LayoutParams(mW, mH));

        mTitle = Ui.ellipsis(c, s != null ? s.title : "", 14, Ui.TEXT_2, 1);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(mW, Ui.dp(c, 24));
        mTitle.setGravity(Gravity.CENTER_VERTICAL);
        tp.topMargin = Ui.dp(c, 7); mTitle.setPadding(Ui.dp(c, 2), 0, Ui.dp(c, 2), 0);
        addView(mTitle, tp);

        setOnFocusChangeListener((v, f) -> {
            // Scale the cover up and lift it while focused.
            mFrame.animate().cancel();
            mFrame.animate().scaleX(f ? 1.08f : 1f).scaleY(f ? 1.08f : 1f)
                    .translationZ(f ? Ui.dp(getContext(), 10) : 0f).setDuration(160)
                    .setInterpolator(new DecelerateInterpolator(2f)).start();
            mTitle.setTextColor(f ? Ui.TEXT : Ui.TEXT_2);
            mTitle.setTypeface(Typeface.defaultFromStyle(f ? Typeface.BOLD : Typeface.NORMAL));
            ((RoundFrame) mFrame).setRing(f, Ui.FOCUS_RING, 3);
            if (f) {
                ensureLoaded();
                // Sync the cover backdrop to whichever poster is focused.
                if (getContext() instanceof ink.pengfei.lvguo.ui.RootActivity) {
                    ((ink.pengfei.lvguo.ui.RootActivity) getContext()).setCoverBackground(mUrl);
                }
                if (mOnFocused != null) mOnFocused.run();
                if (mOnHighlighted != null) mOnHighlighted.onHighlighted();
            }
        });

        // Bind last, after every view it touches exists.
        if (s != null) bind(s);
    }

    /** Show a custom badge text, or hide the badge for null/empty. */
    public void setBadge(String text) {
        if (text != null && !text.isEmpty()) {
            mBadge.setText(text); mBadge.setVisibility(VISIBLE); mBadge.setTextColor(0xFFFFFFFF);
        } else mBadge.setVisibility(GONE);
    }

    /** Show a subtitle line under the title (created on first use), or hide it for null/empty. */
    public void setSubtitle(String text) {
        // Created once and appended below the title; later calls only update and toggle it.
        if (mSubtitle == null) {
            mSubtitle = Ui.ellipsis(getContext(), "", 12, Ui.TEXT_3, 1);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(mW, -2);
            sp.topMargin = Ui.dp(getContext(), 5);
            addView(mSubtitle, sp);
        }
        mSubtitle.setText(text != null ? text : "");
        mSubtitle.setVisibility(text != null && !text.isEmpty() ? VISIBLE : GONE);
    }

    /** Bind a series (fresh or recycled). Records the URL but loads lazily — see {@link #onActiveChanged}. */
    public void bind(Series s) {
        // s must be non-null.
        mSeriesId = s.seriesId;
        mUrl = s.cover;
        if (getContext() instanceof ink.pengfei.lvguo.ui.RootActivity) {
            ((ink.pengfei.lvguo.ui.RootActivity) getContext()).seedCoverBackground(mUrl);
        }
        mMissingCover.setVisibility(mUrl == null || !(mUrl.startsWith("http://") || mUrl.startsWith("https://"))
                ? VISIBLE : GONE);
        // Cleared so the new URL loads on the next activation or focus.
        mLoaded = false;
        // Drop the previous item's bitmap right away when the card is rebound.
        mCover.setTag(ink.pengfei.lvguo.R.id.img_tag, null);
        mCover.setImageDrawable(null);
        mFrame.setBackground(Ui.round(getContext(), Ui.SURFACE, 12));

        String badge = null;
        // A ranked badge needs showRank and a rank of 1–99, otherwise the episode count is used.
        // Example: rank 2 gives "TOP 2" on the red pill; rank 150 with 12 episodes gives "12 集".
        if (s.rank > 0 && s.rank <= 99 && s.showRank) badge = "TOP " + s.rank;
        else if (s.episodeCount > 0) badge = s.episodeCount + " 集";
        // Items from another source get the source's label as a badge prefix.
        if (OtherSources.is(s.seriesId)) {
            String who = OtherSources.label(OtherSources.sourceOf(s.seriesId));
            // Example: a source label plus 12 episodes reads "label · 12 集". With no other badge
            // it is the label alone.
            badge = who + (badge == null ? "" : " · " + badge);
        }
        if (badge != null) {
            mBadge.setText(badge); mBadge.setVisibility(VISIBLE); mBadge.setTextColor(0xFFFFFFFF);
            mBadge.setBackground(Ui.pill(getContext(), (s.showRank && s.rank > 0 && s.rank <= 3) ? 0xE6ED3B45 : 0x8C000000));
        } else mBadge.setVisibility(GONE);

        mTitle.setText(s.title != null ? s.title : "");
    }

    /** Load the cover once, if there is a URL. */
    private void ensureLoaded() {
        // At most one load per bind; a null or empty URL never loads.
        if (mLoaded || mUrl == null || mUrl.isEmpty()) return;
        mLoaded = true;
        ImageLoader.load(mUrl, mCover, mW, mH);
    }

    /**
     * When inactive with no load started, nothing changes.
     */
    @Override public void onActiveChanged(boolean active) {
        // Load when the card becomes active; release the bitmap when it goes inactive.
        if (active) { ensureLoaded(); return; }
        // Only release if this card actually loaded a cover.
        if (mLoaded) {
            mLoaded = false;
            mCover.setTag(ink.pengfei.lvguo.R.id.img_tag, null);
            mCover.setImageDrawable(null);
        }
    }

    /**
     * A card that is detached and later reattached loads its cover again on activation or focus.
     */
    @Override protected void onDetachedFromWindow() {
        // Release the bitmap when the view leaves the window.
        onActiveChanged(false);
        hideAction(false);
        super.onDetachedFromWindow();
    }

    // ---- optional action overlay (long-press / MENU) ----

    /** The card currently showing its action overlay, if any. */
    private static PosterCard sMasked;

    /** Show the action overlay ({@code label} + "返回"); {@code action} runs on confirm. */
    public void showAction(String label, java.lang.Runnable action) {
        // Another card's overlay closes without refocus, because focus is about to move into this
        // one.
        if (sMasked != null && sMasked != this) sMasked.hideAction(false);
        android.content.Context c = getContext();
        // The mask is added to the frame only once and after the other children, so it covers the
        // cover and the badge. Its pills are rebuilt on every call.
        if (mMask == null) {
            mMask = new FrameLayout(c);
            mMask.setBackgroundColor(0xD9000000);
            mFrame.addView(mMask, new FrameLayout.LayoutParams(-1, -1));
        }
        mMask.removeAllViews();

        LinearLayout pillHost = new LinearLayout(c);
        pillHost.setOrientation(LinearLayout.VERTICAL);
        pillHost.setGravity(Gravity.CENTER);
        // Action on top, 返回 below.
        View removeChild = maskButton(c, label, 27, 0xFFFF453A, 0xFFFFFFFF);
        View backChild   = maskButton(c, "返回",  8,  0xFFFFFFFF, 0xFF111111);
        // Pill width follows the poster width, capped at 96dp.
        int maskPillW = Math.min(mW - Ui.dp(c, 20), Ui.dp(c, 96));
        pillHost.addView(removeChild, new LinearLayout.LayoutParams(maskPillW, Ui.dp(c, 38)));
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(maskPillW, Ui.dp(c, 38));
        backLp.topMargin = Ui.dp(c, 12);
        pillHost.addView(backChild, backLp);
        mMask.addView(pillHost, new FrameLayout.LayoutParams(-1, -1));

        mMask.setVisibility(VISIBLE);
        mMask.setAlpha(0f);
        mMask.animate().alpha(1f).setDuration(140).start();

        // Confirm: close the overlay, focus the card, then run the caller-supplied action.
        removeChild.setOnClickListener(v -> { hideAction(false); PosterCard.this.requestFocus(); action.run(); });
        // Cancel: just close.
        backChild.setOnClickListener(v -> hideAction(true));

        // Keep D-pad up/down between the two pills; LEFT/RIGHT/MENU close the overlay.
        removeChild.setId(View.generateViewId());
        backChild.setId(View.generateViewId());
        removeChild.setNextFocusDownId(backChild.getId());
        // Up from the top pill and down from the bottom pill point back to themselves, so up/down
        // never leaves the overlay.
        removeChild.setNextFocusUpId(removeChild.getId());
        backChild.setNextFocusUpId(removeChild.getId());
        backChild.setNextFocusDownId(backChild.getId());
        android.view.View.OnKeyListener keyListener = (v, kc, e) -> {
            // Other keys and all UP events return false, so center/enter still clicks the focused
            // pill.
            if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
            switch (kc) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MENU:
                    hideAction(true);
                    return true;
            }
            return false;
        };
        removeChild.setOnKeyListener(keyListener);
        backChild.setOnKeyListener(keyListener);

        // Focus leaving the overlay closes it without re-focusing the card. Navigating between the two
        // pills does not. Post so the new focus has actually landed before this runs. (chainFocus keeps the
        // maskButton's own is-focused visual flip working alongside this close-on-blur.)
        android.view.View.OnFocusChangeListener onFocus = (v, hasFocus) -> {
            if (hasFocus) return;
            post(() -> {
                // The overlay may already be closed, for example by the confirm click, before this
                // posted check runs.
                if (mMask == null || mMask.getVisibility() != VISIBLE) return;
                if (!removeChild.hasFocus() && !backChild.hasFocus()) hideAction(false);
            });
        };
        chainFocus(removeChild, onFocus);
        chainFocus(backChild, onFocus);

        sMasked = this;
        // Moving focus into the overlay takes it off the card, whose listener then shrinks the
        // cover and drops the ring.
        removeChild.requestFocus();
    }

    /**
     * prev is read at call time, so the listener that is wrapped is whichever one is set at that
     * moment.
     */
    private static void chainFocus(View remove, android.view.View.OnFocusChangeListener add) {
        android.view.View.OnFocusChangeListener prev = remove.getOnFocusChangeListener();
        remove.setOnFocusChangeListener((v, f) -> {
            if (prev != null) prev.onFocusChange(v, f);
            add.onFocusChange(v, f);
        });
    }

    /** One pill inside the mask. Focused = `focusedFill` colour + `focusedText` glyph/label + bold. */
    private static View maskButton(android.content.Context c, String label, int glyph,
                                   int focusedFill, int focusedText) {
        LinearLayout host = new LinearLayout(c);
        host.setOrientation(LinearLayout.HORIZONTAL);
        host.setGravity(Gravity.CENTER);
        // defaultFocusHighlightEnabled(false) suppresses the framework's grey auto-tint so the focus
        // reads purely from the fill swap.
        host.setFocusable(true);
        if (android.os.Build.VERSION.SDK_INT >= 26) host.setDefaultFocusHighlightEnabled(false);
        IconView icon = new IconView(c, glyph, 15);
        host.addView(icon, new LinearLayout.LayoutParams(Ui.dp(c, 15), Ui.dp(c, 15)));
        TextView t = Ui.text(c, label, 14, 0xFFFFFFFF, true);
        t.setSingleLine(true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.leftMargin = Ui.dp(c, 5);
        host.addView(t, tp);
        final Runnable[] update = new Runnable[1];
        update[0] = () -> {
            boolean foc = host.isFocused();
            host.setBackground(foc
                    ? Ui.round(c, focusedFill, 19)
                    : Ui.roundStroke(c, 0x33FFFFFF, 19, 0x66FFFFFF, 1));
            int fg = foc ? focusedText : 0xFFFFFFFF;
            t.setTextColor(fg);
            icon.setColor(fg);
            t.setTypeface(Typeface.defaultFromStyle(foc ? Typeface.BOLD : Typeface.NORMAL));
        };
        update[0].run();
        host.setOnFocusChangeListener((v, f) -> update[0].run());
        return host;
    }

    public void hideAction(boolean refocus) {
        // sMasked is cleared even when the overlay is already hidden. Refocus only happens when a
        // visible overlay actually closes.
        if (sMasked == this) sMasked = null;
        if (mMask == null || mMask.getVisibility() != VISIBLE) return;
        mMask.setVisibility(GONE);
        if (refocus) requestFocus();
    }

    /** BACK handler: if a card has an action overlay up, close it instead of leaving the row. */
    public static boolean dismissActive() {
        if (sMasked == null) return false;
        sMasked.hideAction(true);
        return true;
    }

    /** Opt-in: long-press or MENU opens the action overlay with {@code verb}; {@code onRemove} runs on confirm. */
    public void enableRemove(final String verb, final java.lang.Runnable onRemove) {
        setOnLongClickListener(v -> { showAction(verb, onRemove); return true; });
        // This replaces any key listener already set on the card.
        setOnKeyListener((v, kc, e) -> {
            if (kc == KeyEvent.KEYCODE_MENU && e.getAction() == KeyEvent.ACTION_DOWN) {
                showAction(verb, onRemove);
                return true;
            }
            return false;
        });
    }
    /** Start loading the cover now instead of waiting for focus or activation. */
    public void forceLoad() { ensureLoaded(); }

}
