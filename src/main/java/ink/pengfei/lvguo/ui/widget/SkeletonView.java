/*
 * Draws a loading placeholder as grey rounded blocks laid out in fixed dp sizes. The mode chosen
 * at construction picks both the measured height and the drawing branch. GRID and EPISODES share
 * the column-and-row loop. gridGeometry can switch that loop to a fixed card width and a pixel
 * gap, and it must be called before layout for onMeasure to use it. The view is not focusable and
 * is hidden from accessibility.
 */
package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import ink.pengfei.lvguo.ui.Ui;

public final class SkeletonView extends View {
    public static final int GRID = 0, INFO = 1, EPISODES = 2, FILTERS = 3, SEASONS = 4;
    private final int mode, columns, posterHeight, rows;
    private int cardWidth, cardGap;
    private boolean leftAligned;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SkeletonView(Context context, int mode, int columns, int posterHeight, int rows) {
        super(context);
        this.mode = mode;
        // columns is floored at 1, so the item-width division in onDraw never divides by zero.
        this.columns = Math.max(1, columns);
        this.posterHeight = posterHeight;
        this.rows = rows;
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /** Matches a measured horizontal grid card, including image padding and title height. */
    public SkeletonView gridGeometry(int cardWidthDp, int gapPx, boolean leftAligned) {
        this.leftAligned = leftAligned;
        this.cardWidth = Ui.dp(getContext(), cardWidthDp);
        this.cardGap = gapPx;
        return this;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The heights are in dp. For example, the default formula with 2 rows and a posterHeight
        // of 150 gives 2 × 198 = 396dp.
        int h = mode == FILTERS ? rows * 36 : mode == INFO ? 100 : mode == EPISODES ? rows * 64 + 2
                : mode == SEASONS ? 46 : rows * (posterHeight + 48);
        // The width always takes the spec's size. With card geometry in GRID mode, the height
        // ignores heightSpec and mixes a dp-converted card height with cardGap, which is already
        // in pixels.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), mode == GRID && cardWidth > 0
                ? rows * (Ui.dp(getContext(), posterHeight + 35) + cardGap)
                : resolveSize(Ui.dp(getContext(), h), heightSpec));
    }

    private void block(Canvas canvas, float x, float y, float width, float height, int color) {
        paint.setColor(color);
        float radius = Ui.dp(getContext(), 6);
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth(), gap = 16 * density;
        if (mode == FILTERS) {
            for (int row = 0; row < rows; row++) {
                // Each filter row is 36dp tall, with its blocks starting 13dp down: one label
                // block, then four chips 95dp apart.
                float y = (row * 36 + 13) * density;
                block(canvas, 0, y, 54 * density, 8 * density, Ui.SURFACE_2);
                for (int i = 0; i < 4; i++) block(canvas, (80 + i * 95) * density, y, 62 * density, 9 * density, Ui.SURFACE_2);
            }
            return;
        }
        if (mode == SEASONS) {
            // There is one block for roughly every 100dp of width, rounded up. At density 2 with a
            // width of 1000px, count is 5, and itemWidth is (1000 - 4 × 20) / 5 = 184px.
            float blockGap = 10 * density; int count = Math.max(1, (int) Math.ceil(width / (100f * density)));
            float itemWidth = (width - (count - 1) * blockGap) / count;
            for (int i = 0; i < count; i++) {
                block(canvas, i * (itemWidth + blockGap), 6 * density, itemWidth, 34 * density, Ui.SKELETON);
            }
            return;
        }
        if (mode == INFO) {
            block(canvas, 0, 12 * density, width * .55f, 12 * density, Ui.SKELETON);
            block(canvas, 0, 44 * density, width * .94f, 10 * density, Ui.SKELETON);
            block(canvas, 0, 66 * density, width * .78f, 10 * density, Ui.SKELETON);
            return;
        }
        // When card geometry is set, the cards use cardWidth and cardGap. Otherwise they share the
        // full width with a 16dp gap.
        float effectiveGap = cardWidth > 0 ? cardGap : gap;
        float itemWidth = cardWidth > 0 ? cardWidth : (width - (columns - 1) * gap) / columns;
        // Centring counts each card as 4dp wider than cardWidth, and every card is shifted 2dp
        // inward, the same offset added to y below.
        float left = cardWidth > 0
                ? (leftAligned ? 0 : Math.max(0, (width - columns * (itemWidth + 4 * density) - (columns - 1) * effectiveGap) / 2))
                + 2 * density
                : 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                float x = left + column * (itemWidth + effectiveGap + (cardWidth > 0 ? 4 * density : 0));
                float y = cardWidth > 0 ? row * ((posterHeight + 35) * density + effectiveGap) + 2 * density
                        : (posterHeight + 48) * row * density;
                // EPISODES ignores y and draws one 52dp bar for every 64dp row.
                if (mode == EPISODES) {
                    block(canvas, x, row * 64 * density, itemWidth, 52 * density, Ui.SKELETON);
                } else {
                    // The poster block is followed by a title bar 10dp below it and a shorter
                    // subtitle bar 28dp below it, and both end within the posterHeight + 35dp card
                    // height.
                    block(canvas, x, y, itemWidth, posterHeight * density, Ui.SKELETON);
                    block(canvas, x, y + (posterHeight + 10) * density, itemWidth * .82f, 11 * density, Ui.SKELETON);
                    block(canvas, x, y + (posterHeight + 28) * density, itemWidth * .48f, 7 * density, Ui.SKELETON);
                }
            }
        }
    }
}
