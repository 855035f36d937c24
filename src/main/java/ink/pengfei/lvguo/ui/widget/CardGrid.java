/*
 * Lays out Series items as rows of PosterCard views in a vertical LinearLayout, with the column
 * count and card size worked out from the measured width in onMeasure. Items from mData get rows
 * in batches through addBatch. More batches are added when focus reaches the last two rows or
 * scrolling nears the bottom. refreshVisible, driven by scroll, visibility and each batch, empties
 * rows far outside the visible area into a small reuse pool and refills them from their
 * start-index tag when they come back. Skeleton placeholders stand in while data is loading:
 * showLoading covers an empty grid, and showTailLoading pads the end of a filled one.
 */
package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.ui.Ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * 宫格：按传入的「目标格子尺寸」自适应列数（多列紧凑铺满）。
 * 分批懒加载卡片，滑出视口的行卸下卡片复用。
 * 转场用 showLoading()/finishLoading() 切骨架屏，setData() 真正替换内容。
 */
public class CardGrid extends LinearLayout {

    /**
     * The requested card size from the constructor; it sets the aspect ratio and the column
     * estimate, while mCardW/mCardH hold the size actually used after onMeasure.
     */
    private final int mTargetW;
    private final int mTargetH;

    /**
     * The converted gapDp serves both as the bottom margin under every row and as the starting
     * column gap. Clipping is turned off so children may draw outside their bounds.
     */
    public CardGrid(Context context, int w, int h, int gapDp) {
        super(context);
        mTargetW = w;
        mTargetH = h;
        mCardW = w;
        mCardH = h;
        mGap = Ui.dp(context, gapDp);
        mColumnGap = mGap;
        setOrientation(VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * When true, centerRow gives every row zero padding, and skeletons are built with left-aligned
     * geometry.
     */
    private boolean leftAligned;
    /** 不满一整排的行按实际卡数居中（否则按满排宽度居中） */
    private boolean centerIncompleteRows;

    /** 左对齐：行不加居中内边距 */
    public void setLeftAligned(boolean v) {
        leftAligned = v;
        requestLayout();
    }

    /**
     * Only later centerRow calls read this; no relayout is requested here.
     */
    public void setCenterIncompleteRows(boolean v) {
        centerIncompleteRows = v;
    }

    private int mLeftNavId; // 首列卡片向左的焦点目标 id

    public void setLeftNavId(int id) {
        mLeftNavId = id;
        // 已建好的首列卡片立刻同步（不必等下次重建）
        for (int i = 0; i < getChildCount(); i++) {
            View r = getChildAt(i);
            if (r instanceof LinearLayout && ((LinearLayout) r).getChildCount() > 0)
                ((LinearLayout) r).getChildAt(0).setNextFocusLeftId(id);
        }
    }

    /**
     * mCardW is the cellDp from onMeasure; each card's layout width is Ui.dp(mCardW + 4).
     * mColumnGap is the horizontal gap between cards and can exceed mGap when spare width is
     * spread out.
     */
    private int mCardW, mCardH;
    private final int mGap;
    private int mColumnGap;

    /** 每张卡片绑定数据时交给宿主的回调 */
    public interface OnBindCard {
        void bind(PosterCard card, Series series);
    }

    /**
     * Optional; makeCard calls it after each card is created or rebound.
     */
    private OnBindCard mBinder;

    public void setOnBindCard(OnBindCard b) {
        mBinder = b;
    }

    private int layoutWidth; // onMeasure 记下的整行宽，用于居中

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 自适应列数：按目标卡宽（dp）算最多能塞几列
        int w = MeasureSpec.getSize(widthMeasureSpec);
        layoutWidth = w;
        int inner = w - getPaddingLeft() - getPaddingRight();
        if (inner <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Example: inner 1000, mGap 20 and Ui.dp(mTargetW + 4) of 220 give (1000 + 20) / (220 +
        // 20) = 4 columns. One gap is added to inner because n cards need only n - 1 gaps.
        int cols = (inner + mGap) / (Ui.dp(getContext(), mTargetW + 4) + mGap);
        cols = Math.max(1, cols);

        // 卡宽（dp）取每列可用宽，限制在 60dp 与目标宽 +24dp 之间
        float density = getResources().getDisplayMetrics().density;
        int maxCell = mTargetW + 24, minCell = 60;
        // Per-column pixels once the cols - 1 gaps are taken out.
        int availDp = (inner - mGap * (cols - 1)) / cols; // px
        // Ui.dp(4) is subtracted before dividing by density because makeCard adds the 4 back when
        // it sizes each card.
        int cellDp = (int) ((availDp - Ui.dp(getContext(), 4)) / density);
        cellDp = Math.max(minCell, Math.min(maxCell, cellDp));
        int wantedCell = Ui.dp(getContext(), cellDp + 4);
        // 单列时间距恒为 mGap；多列才把余量摊开铺满整行（保留最小 8dp）
        int newGap;
        if (cols > 1)
            newGap = Math.max(Ui.dp(getContext(), 8), (inner - wantedCell * cols) / (cols - 1));
        else
            newGap = mGap;

        // Any change empties the reuse pool, because pooled cards were built at the old size.
        if (cols != mCols || cellDp != mCardW || newGap != mColumnGap) {
            recycled.clear();
            mCols = cols;
            mCardW = cellDp;
            // Example: target 150x200 with cellDp 120 gives a height of round(120 * 200 / 150) =
            // 160.
            mCardH = Math.round((float) cellDp * mTargetH / mTargetW); // 等比例随 cellDp 缩放
            mColumnGap = newGap;
            // 尺寸变了，已建好的卡片按新宽重做
            if (loadingSkeleton) showLoading();
            else rebuild();
        } else {
            // 列数与尺寸没变但宽度可能变了：重新居中
            for (int i = 0; i < getChildCount(); i++)
                if (getChildAt(i) instanceof LinearLayout) centerRow((LinearLayout) getChildAt(i));
        }
        // Children are measured after rebuild or centerRow so they see the new rows and padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // 可复用的 PosterCard 池（来自滑出视口的行）；尺寸变化或重建时清空
    private final ArrayDeque<PosterCard> recycled = new ArrayDeque<>();

    public interface OnPick {
        void onPick(Series s);
    }

    private int mCols = 1; // onMeasure 前的默认列数，实际列数由 onMeasure 算出
    private final List<Series> mData = new ArrayList<>();
    private OnPick mPick;
    /**
     * mShown counts the items from mData that already have a row slot, whether or not the row is
     * currently filled.
     */
    private int mShown, mBatch = 30;
    /**
     * recycleRow never empties this row, so the row that last held focus keeps its cards.
     */
    private View lastFocusRow; // 最近获得焦点的行，不回收
    // 焦点落在本网格的某一行时记住该行；若是末行或倒数第二行，追加下一批，
    // 数据已全部显示时通知 mNearEnd
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusWatcher = (old, now) -> {
        if (now == null) return;
        View r = now;
        while (r.getParent() instanceof View && r.getParent() != this) r = (View) r.getParent();
        if (r.getParent() != this) return;
        lastFocusRow = r;
        // Example: with 5 rows, rows at index 3 or 4 qualify. The work is posted, so it runs after
        // the focus listener returns.
        if (indexOfChild(r) >= getChildCount() - 2) {
            if (mShown < mData.size()) post(this::addBatch);
            else if (this.mNearEnd != null) post(this.mNearEnd);
        }
    };

    /**
     * Any scroll anywhere in the window re-evaluates which rows keep their cards.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollWatcher = this::refreshVisible;

    private Runnable mNearEnd;
    /**
     * True only while the full skeleton from showLoading is on screen. setData, append and
     * finishLoading clear it.
     */
    private boolean loadingSkeleton;

    public void setOnNearEnd(Runnable r) {
        mNearEnd = r;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both listeners are added here and removed in onDetachedFromWindow, so they live only
        // while the grid is attached.
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusWatcher);
        getViewTreeObserver().addOnScrollChangedListener(scrollWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(focusWatcher);
        getViewTreeObserver().removeOnScrollChangedListener(scrollWatcher);
        super.onDetachedFromWindow();
    }


    public void setOnPick(OnPick p) {
        mPick = p;
    }

    /**
     * A null list leaves the grid empty. rebuild then starts over from the first item.
     */
    public void setData(List<Series> list) {
        loadingSkeleton = false;
        mData.clear();
        if (list != null) mData.addAll(list);
        mShown = 0;
        rebuild(); // 全量替换
    }

    /** 每批追加显示的卡片数 */
    public void setBatch(int batch) {
        mBatch = batch;
    }

    /**
     * Skeletons are removed even when the list is null or empty. Otherwise the new items are shown
     * at once with one addBatch.
     */
    public void append(List<Series> list) {
        clearTailLoading(); // 先拿掉尾部骨架
        if (loadingSkeleton) {
            loadingSkeleton = false;
            removeAllViews(); // 骨架 → 换真内容
        }
        if (list == null || list.isEmpty()) return;
        mData.addAll(list);
        addBatch();
    }

    /** 当前已加载条目数 */
    public int count() {
        return mData.size();
    }

    /** 骨架屏：仅在没有数据时清空内容，换成同比例的占位卡 */
    public void showLoading() {
        if (!mData.isEmpty()) return; // 有内容不盖
        loadingSkeleton = true;
        removeAllViews();
        // The skeleton takes the current mCols, mCardH and mCardW, which is why onMeasure calls
        // showLoading again when these change.
        addView(new SkeletonView(getContext(), 0, mCols, mCardH, 2)
                        .gridGeometry(mCardW, mColumnGap, leftAligned),
                Ui.lp(-1, -2));
    }

    /**
     * Only removes placeholders. If mData is empty, the grid is left blank.
     */
    public void finishLoading() {
        clearTailLoading(); // 拿掉尾部占位
        if (loadingSkeleton) {
            loadingSkeleton = false;
            removeAllViews();
        }
    }

    /** 尾骨架：数据已全部显示时，先用占位补齐末行空位，再在后面加一整行占位。 */
    public void showTailLoading() {
        if (mData.isEmpty()) {
            showLoading();
            return;
        }
        clearTailLoading();
        if (mShown < mData.size()) return; // 本地还没铺完，不插占位
        // Example: 10 items in 4 columns leaves 2 cards in the last row and (4 - 2) % 4 = 2 free
        // slots. With 8 items the result is 0.
        int count = mShown % mCols; // 末行已有卡数
        count = (mCols - count) % mCols; // 末行空位数（满排时为 0）
        LinearLayout last = null;
        for (int i = getChildCount() - 1; i >= 0; i--)
            if (getChildAt(i) instanceof LinearLayout) {
                last = (LinearLayout) getChildAt(i);
                break;
            }
        // Slots are not filled when there is no row, the row is full, or the row has been emptied
        // by recycling.
        if (last == null || count <= 0 || last.getChildCount() <= 0) count = 0;
        // 先在末行补空位
        for (int i = 0; i < count; i++) {
            SkeletonView sk = new SkeletonView(getContext(), 0, 1, mCardH, 1)
                    .gridGeometry(mCardW, 0, true);
            sk.setTag("tail_skeleton");
            // Same width and left margin as a real card in a non-first column, so the placeholders
            // line up with the cards.
            LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(getContext(), mCardW + 4), -2);
            lp.leftMargin = mColumnGap;
            last.addView(sk, lp);
        }
        SkeletonView sk = new SkeletonView(getContext(), 0, mCols, mCardH, 1)
                .gridGeometry(mCardW, mColumnGap, leftAligned);
        sk.setTag("tail_skeleton");
        addView(sk, Ui.lp(-1, -2));
    }
    /**
     * Scans backwards so removeViewAt does not shift indexes still to be visited, and it also
     * clears the filler placeholders inside rows.
     */
    private void clearTailLoading() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if ("tail_skeleton".equals(child.getTag())) {
                removeViewAt(i);
            } else if (child instanceof LinearLayout) { // 逐行拿掉补位骨架
                LinearLayout row = (LinearLayout) child;
                for (int j = row.getChildCount() - 1; j >= 0; j--)
                    if ("tail_skeleton".equals(row.getChildAt(j).getTag()))
                        row.removeViewAt(j);
            }
        }
    }

    /**
     * Clears the pool too, so no old card is reused.
     */
    private void rebuild() {
        removeAllViews();
        recycled.clear(); // 重建时旧卡不复用
        mShown = 0;
        addBatch();
    }


    private void addBatch() {
        // 末尾有「更多」占位时先移除
        int n0 = getChildCount();
        // A trailing TextView with this tag is removed first, so it does not stay between the old
        // rows and the new ones.
        if (n0 > 0 && getChildAt(n0 - 1) instanceof TextView
                && "更多".equals(String.valueOf(getChildAt(n0 - 1).getTag())))
            removeViewAt(n0 - 1);
        // Example: 45 items, mShown 30 and mBatch 30 give to = 45.
        int to = Math.min(mData.size(), mShown + mBatch);
        LinearLayout row = null;
        int inRow = 0;
        // 末行未满：先恢复（可能已被回收）再续填
        if (mShown % mCols != 0) {
            row = (LinearLayout) getChildAt(getChildCount() - 1);
            inRow = mShown % mCols;
            restoreRow(row);
        }
        for (int i = mShown; i < to; i++) {
            if (inRow == 0) {
                row = Ui.row(getContext());
                row.setClipChildren(false);
                row.setClipToPadding(false);
                // centerRow, restoreRow and focusIndex read this start index; rows without an
                // Integer tag are skipped by them.
                row.setTag(i); // 行起始索引：回收后复建用
                centerRow(row);
                LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
                lp.bottomMargin = mGap;
                addView(row, lp);
            }
            row.addView(makeCard(i, inRow));
            // Wraps to 0 after mCols cards, so the next item opens a new row.
            inRow = (inRow + 1) % mCols;
        }
        mShown = to;
        // Posted so it runs after the new rows have been laid out and have real positions.
        post(this::refreshVisible); // 新建的卡随后刷新可见状态
    }

    /**
     * 不满一整排的行左右加等量内边距使其居中；满排或左对齐时不加。
     */
    private void centerRow(LinearLayout row) {
        int idx = row.getTag() instanceof Integer ? (int) row.getTag() : 0;
        // For tagged rows the count comes from the data, not from the children, so an emptied row
        // keeps its padding. Example: 4 columns and 10 items give a row starting at 8 a count of
        // 2.
        int held = row.getTag() instanceof Integer ? Math.min(mCols, mData.size() - idx) : row.getChildCount();
        if (!leftAligned && held < mCols) {
            // Without centerIncompleteRows, real is mCols, so a short row is padded as if it were
            // full and lines up on the left with the full rows above it.
            int real = centerIncompleteRows ? Math.max(1, Math.min(mCols, mData.size() - idx)) : mCols;
            int total = real * Ui.dp(getContext(), mCardW + 4) + (real - 1) * mColumnGap;
            int avail = layoutWidth - getPaddingLeft() - getPaddingRight();
            // Clamped at 0 when the row is wider than the available width.
            int side = Math.max(0, (avail - total) / 2);
            row.setPadding(side, 0, side, 0);
        } else {
            row.setPadding(0, 0, 0, 0);
        }
    }

    private PosterCard makeCard(int idx, int inRow) {
        Series s = mData.get(idx);
        // Pooled cards are rebound to the new Series instead of being constructed again.
        PosterCard card = recycled.pollFirst();
        if (card == null) card = new PosterCard(getContext(), s, mCardW, mCardH);
        else card.bind(s);
        if (mBinder != null) mBinder.bind(card, s);
        card.setOnClickListener(v -> {
            if (mPick != null) mPick.onPick(s);
        });
        LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(getContext(), mCardW + 4), -2);
        if (inRow != 0) lp.leftMargin = mColumnGap;
        card.setLayoutParams(lp);
        // Non-first columns are reset to NO_ID because a reused card may still hold the left
        // target from an earlier first-column slot.
        card.setNextFocusLeftId(inRow == 0 && mLeftNavId != 0 ? mLeftNavId : View.NO_ID);
        return card;
    }

    /** 回收过的空行按起始索引重新填卡，并放开锁定的高度 */
    private void restoreRow(LinearLayout row) {
        // Leaves alone any row that still has children, and any untagged row.
        if (row.getChildCount() != 0 || !(row.getTag() instanceof Integer)) return;
        int start = (Integer) row.getTag();
        // Refills from the start index up to mCols cards, stopping at mShown so a partial last row
        // stays partial.
        for (int i = start; i < Math.min(mCols + start, mShown); i++)
            row.addView(makeCard(i, i - start));
        // Undoes the fixed height set by recycleRow.
        row.getLayoutParams().height = -2;
        row.requestLayout();
    }

    /** 行级回收：锁定当前高度后卸下卡片，部分放入复用池；有焦点的行不回收。 */
    private void recycleRow(LinearLayout row) {
        // Skips rows that are empty, hold focus, held focus last, or have not been laid out yet.
        if (row.getChildCount() == 0 || row.hasFocus() || row == lastFocusRow || row.getHeight() == 0) return;
        row.getLayoutParams().height = row.getHeight(); // 锁住高度，卸卡后不跳
        for (int c = row.getChildCount() - 1; c >= 0; c--) {
            View v = row.getChildAt(c);
            row.removeViewAt(c);
            // The pool is capped at three rows' worth of cards; cards beyond that are just
            // dropped.
            if (v instanceof PosterCard && recycled.size() < mCols * 3) recycled.addLast((PosterCard) v);
        }
        row.requestLayout();
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Posted so the check runs after the visibility change has applied.
        if (mData == null) return;
        post(this::refreshVisible); // 可见性变化后刷新
    }

    private final Rect visibleRect = new Rect();

    /**
     * 视口上下各留余量：范围内的行恢复卡片，范围外的行回收，并更新卡片的活动状态；
     * 接近底部时追加下一批。
     */
    private void refreshVisible() {
        boolean visible = isShown() && getGlobalVisibleRect(visibleRect);
        int winTop = visibleRect.top, winBot = visibleRect.bottom;
        int[] p = new int[2];
        getLocationOnScreen(p);
        // The margin above and below the visible area is derived from two card heights plus 48.
        int pad = Ui.dp(getContext(), mCardH * 2 + 48); // 视口外的余量
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) child;
            int rowTop = p[1] + row.getTop(), rowBot = p[1] + row.getBottom();
            // When the grid is not visible, every row counts as out of view and goes to
            // recycleRow, subject to its guards.
            boolean inView = visible && rowBot > winTop - pad && rowTop < winBot + pad;
            if (inView) restoreRow(row); else recycleRow(row);
            for (int c = 0; c < row.getChildCount(); c++)
                if (row.getChildAt(c) instanceof PosterCard) ((PosterCard) row.getChildAt(c)).onActiveChanged(inView);
        }
        // 触底补下一批（仅在可见时判断）
        if (visible && mShown < mData.size() && p[1] + getHeight() - winBot < pad) addBatch();
    }

    /** 按 seriesId 删除一条，重建已显示的部分并把焦点放回原位置 */
    public void remove(String seriesId) {
        int idx = -1;
        for (int i = 0; i < mData.size(); i++)
            if (seriesId.equals(mData.get(i).seriesId)) {
                idx = i;
                break;
            }
        if (idx < 0) return;
        // 重建时一次铺回删除前已显示的数量（少一条）
        int d = Math.max(mShown - 1, 0);
        mData.remove(idx);
        removeAllViews();
        recycled.clear();
        lastFocusRow = null;
        mShown = 0;
        int save = mBatch;
        // mBatch is widened for this one call and restored right after.
        mBatch = Math.max(d, 1);
        addBatch();
        mBatch = save;
        // Focus goes to the item that moved into the removed slot, or to the new last item. An
        // emptied list gives -1, which focusIndex ignores.
        focusIndex(Math.min(idx, mData.size() - 1));
    }

    /** 按全局索引聚焦（行可能回收过，强制恢复） */
    public void focusIndex(int idx) {
        if (idx < 0) return;
        // Example: idx 9 with 4 columns is row 2, column 1.
        int row = idx / mCols, col = idx % mCols;
        int ri = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            // 只数带起始索引 tag 的行
            if (!(c instanceof LinearLayout) || !(c.getTag() instanceof Integer)) continue;
            if (ri++ == row) {
                LinearLayout r = (LinearLayout) c;
                restoreRow(r);
                View t = r.getChildAt(col);
                if (t != null) t.requestFocus();
                return;
            }
        }
    }

    /** 聚焦到首个可聚焦的卡片 */
    public void focusFirst() {
        // Rows that are not shown are skipped, and focus goes to the first focusable child in
        // order.
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (!(c instanceof LinearLayout) || !c.isShown()) continue;
            LinearLayout r = (LinearLayout) c;
            for (int j = 0; j < r.getChildCount(); j++) {
                View t = r.getChildAt(j);
                if (t.isFocusable()) {
                    t.requestFocus();
                    return;
                }
            }
        }
    }

}
