/*
 * Keeps a horizontal row of item views in an inner LinearLayout and scrolls whichever item gains
 * focus into the viewport. Items that implement Visible are switched on or off depending on
 * whether they lie within one viewport width of the visible area. Each added item's focus callback
 * records its index, plus its series id for a PosterCard, then scrolls, refreshes activation and
 * pre-activates the next three items. clear copies that record into the restore fields before
 * emptying the row. After refilling, focusRemembered or rememberedFocus picks the same card by
 * series id, or else the focusable item nearest the old index.
 */
package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import ink.pengfei.lvguo.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向滚动行：焦点进入某项时把它滚入可见区，并按滚动位置激活/停用各项；
 * 清空重填后可把焦点恢复到之前的项。
 *
 * <p>焦点项右侧 3 项会预先激活。</p>
 */
public class HScrollRow extends HorizontalScrollView {

    /** 滚动区中的项：随可见状态激活/停用 */
    public interface Visible {
        void onActiveChanged(boolean active);
    }

    /**
     * View tag key under which setActive caches each item's last reported flag, so onActiveChanged
     * fires only on a change.
     */
    private static final int TAG_ACTIVE = 2131623937;

    /**
     * Single child of the scroll view; its width bounds the scroll range in scrollIntoView.
     */
    private final LinearLayout mRow;
    /**
     * Items in insertion order, matching mRow's children; the focus memory stores indexes into
     * this list.
     */
    private final List<View> mItems = new ArrayList<>();
    private int mGap;
    private final Rect visibleRect = new Rect();
    private final boolean[] mActive = {false};
    private final ViewTreeObserver.OnScrollChangedListener mScrollListener = this::refreshVisible;
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = this::refreshVisible;
    /**
     * Stays -1 until some item gains focus; only rememberItem writes it.
     */
    private int mLastFocusedIndex = -1;
    /** clear() 时记住的焦点位置：下一批项重新挂入后焦点返回这里，而不是 0。 */
    private int mRestoreIndex = -1;
    /** 有 seriesId 的卡片优先按身份恢复。 */
    private String mLastFocusedSeriesId;
    private String mRestoreSeriesId;

    public HScrollRow(Context c, int gapDp) {
        super(c);
        mGap = Ui.dp(c, gapDp);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);
        setClipChildren(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFocusable(false); // 容器本身不抢焦点
        // Children receive focus first; the container itself is focusable only if none of them
        // take it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setHorizontalFadingEdgeEnabled(false);
        mRow = new LinearLayout(c);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        mRow.setClipChildren(false);
        mRow.setClipToPadding(false);
        // Wrap content lets the row grow wider than the viewport, which is what gives the scroll
        // view something to scroll.
        addView(mRow, new FrameLayout.LayoutParams(-2, -2));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 滚动或布局变化时重新判定可见项
        getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        super.onDetachedFromWindow();
    }

    /** 内部行容器 */
    public LinearLayout inner() {
        return mRow;
    }

    /** 清空所有项 */
    public void clear() {
        // 清空前先记住当前焦点项，重新填充后可恢复
        int focus = indexContaining(findFocus());
        if (focus >= 0) rememberItem(focus);
        // Even when focus is elsewhere, the last item focused in this row still becomes the
        // restore target.
        if (mLastFocusedIndex >= 0) {
            mRestoreIndex = mLastFocusedIndex;
            mRestoreSeriesId = mLastFocusedSeriesId;
        }
        mRow.removeAllViews();
        mItems.clear();
    }

    public void add(View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        // Every item, including the last, gets the gap as its right margin.
        lp.rightMargin = mGap;
        v.setLayoutParams(lp);
        mRow.addView(v, lp);
        // 末项向右指向自身，焦点不会跑出行尾
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        // 新项加入后，解除上一项指向自身的向右链
        if (!mItems.isEmpty()) {
            View prev = mItems.get(mItems.size() - 1);
            // Only the self-link set by this method is cleared; a right target set by the caller
            // is kept.
            if (prev.getNextFocusRightId() == prev.getId()) {
                prev.setNextFocusRightId(View.NO_ID);
            }
        }
        // Adding A then B: A first points right to itself, B's arrival clears that, and B now
        // points to itself, so pressing right on the last item keeps focus there.
        v.setNextFocusRightId(v.getId());
        mItems.add(v);
        attachFocusScroll(v);
    }

    public int size() {
        return mItems.size();
    }

    public View item(int i) {
        // Out-of-range indexes return null instead of throwing.
        return (i < 0 || i >= mItems.size()) ? null : mItems.get(i);
    }

    public void addAll(List<? extends View> views) {
        for (View v : views) add(v);
        // 补一轮可见判定把屏内项激活
        refreshVisible();
    }

    // ---- 焦点滚动 ----

    private void attachFocusScroll(View v) {
        Runnable s = () -> {
            // If v is no longer in mItems (for example after clear), idx is -1 and nothing is
            // remembered.
            int idx = mItems.indexOf(v);
            if (idx >= 0) rememberItem(idx);
            scrollIntoView(v);
            refreshVisible();
            // 预先激活焦点项右侧 3 项
            for (int k = idx + 1; k <= idx + 3 && k < mItems.size(); k++) {
                setActive(mItems.get(k), true);
            }
        };
        // PosterCard 用 setOnFocused
        if (v instanceof PosterCard) {
            PosterCard pc = (PosterCard) v;
            Runnable prev = pc.getOnFocused();
            pc.setOnFocused(() -> {
                s.run();
                if (prev != null) prev.run();
            });
        } else {
            android.view.View.OnFocusChangeListener prev = v.getOnFocusChangeListener();
            v.setOnFocusChangeListener((view, has) -> {
                if (prev != null) prev.onFocusChange(view, has);
                if (has) s.run();
            });
        }
    }

    private void scrollIntoView(View v) {
        int left = v.getLeft();
        int w = v.getWidth();
        // A width of 0 means the item is not laid out yet, so the check is reposted and repeated
        // until layout has happened.
        if (w <= 0) {
            post(() -> scrollIntoView(v));
            return;
        }
        int scrollX = getScrollX();
        int x;
        // Scrolls as little as possible: width 1000, scrollX 0, item left 900 and width 300
        // overflow the right edge, so x = 900 + 300 − 1000 = 200.
        if (left < scrollX) {
            x = left;
        } else if (left + w > scrollX + getWidth()) {
            x = left + w - getWidth();
        } else {
            x = scrollX;
        }
        int maxX = Math.max(0, mRow.getWidth() - getWidth());
        // Clamped to 0 through row width minus viewport width, so the row's end never scrolls past
        // the right edge.
        x = Math.min(Math.max(x, 0), maxX);
        if (x != scrollX) smoothScrollTo(x, 0);
    }

    private void rememberItem(int index) {
        if (index < 0 || index >= mItems.size()) return;
        mLastFocusedIndex = index;
        View v = mItems.get(index);
        // Items other than PosterCard clear the stored id, so restoring falls back to the index.
        mLastFocusedSeriesId = v instanceof PosterCard card ? card.getSeriesId() : null;
    }

    private int indexContaining(View v) {
        if (v == null) return -1;
        for (int i = 0; i < mItems.size(); i++) {
            View cur = v;
            View item = mItems.get(i);
            while (cur != null && cur != item && cur.getParent() instanceof View parent) cur = parent;
            if (cur == item) return i;
        }
        return -1;
    }

    private View resolveRememberedFocus() {
        if (mItems.isEmpty()) return null;
        // A matching series id wins over the index, but only if that card is visible and
        // focusable.
        if (mRestoreSeriesId != null) {
            for (View child : mItems) {
                if (child instanceof PosterCard card && mRestoreSeriesId.equals(card.getSeriesId())
                        && child.getVisibility() == VISIBLE && child.isFocusable()) {
                    return child;
                }
            }
        }
        int preferred = mRestoreIndex >= 0 ? mRestoreIndex : mLastFocusedIndex;
        if (preferred < 0) return null;
        // The refilled row may be shorter: restore index 7 with 5 items becomes 4.
        preferred = Math.max(0, Math.min(preferred, mItems.size() - 1));
        // Searches outward, right side first at each distance: with preferred 2, it checks 2, 3,
        // 1, 4, 0 and so on.
        for (int i = 0; i < mItems.size(); i++) {
            if (preferred + i < mItems.size()
                    && mItems.get(preferred + i).getVisibility() == VISIBLE
                    && mItems.get(preferred + i).isFocusable()) {
                return mItems.get(preferred + i);
            }
            if (preferred - i >= 0
                    && mItems.get(preferred - i).getVisibility() == VISIBLE
                    && mItems.get(preferred - i).isFocusable()) {
                return mItems.get(preferred - i);
            }
        }
        return null;
    }

    /** 把最近的焦点项设为待恢复项，并返回对应的 View。 */
    public View rememberedFocus() {
        if (mItems.isEmpty()) return null;
        // Overwrites any pending restore target with the current focus record.
        mRestoreIndex = mLastFocusedIndex;
        mRestoreSeriesId = mLastFocusedSeriesId;
        return resolveRememberedFocus();
    }

    /** 把焦点恢复到刷新前的项。 */
    public boolean focusRemembered() {
        View target = resolveRememberedFocus();
        if (target == null) return false;
        // The restore target is cleared only after a target is found, so a failed call can be
        // retried once items have been added.
        mRestoreIndex = -1;
        mRestoreSeriesId = null;
        target.requestFocus();
        return true;
    }

    public void focusFirst() {
        for (View child : mItems) {
            if (child.getVisibility() == VISIBLE && child.isFocusable()) { child.requestFocus(); return; }
        }
    }

    public void focusLast() {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            View child = mItems.get(i);
            if (child.getVisibility() == VISIBLE && child.isFocusable()) { child.requestFocus(); return; }
        }
    }

    public boolean hasFocusInside() {
        View focused = findFocus();
        return focused != null && focused != this;
    }

    /** 按滚动窗口判定可见项：可视区左右各外扩一屏内的项激活，其余停用。 */
    private void refreshVisible() {
        boolean shown = isShown() && getGlobalVisibleRect(visibleRect);
        // scrollX 500 and width 1000 give lo = −500 and hi = 2500; items that overlap this range
        // become active. When the row is not shown, all items are deactivated.
        int lo = getScrollX() - getWidth();
        int hi = getScrollX() + getWidth() * 2;
        for (View v : mItems) {
            setActive(v, shown && v.getRight() > lo && v.getLeft() < hi);
        }
    }

    /** 状态未变时不重复回调 */
    private void setActive(View v, boolean active) {
        if (!(v instanceof Visible)) return;
        Boolean last = (Boolean) v.getTag(TAG_ACTIVE);
        // Skips the callback when the cached flag already equals the requested one.
        if (last != null && last == active) return;
        v.setTag(TAG_ACTIVE, active);
        ((Visible) v).onActiveChanged(active);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
