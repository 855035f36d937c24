/*
 * Builds a fixed 112×150dp tile showing an arrow, a "more" label and an optional subtitle in a
 * centered column. Focus changes pass through onFocusChanged to paint, which swaps the box fill
 * and text colors and animates the scale of the whole view.
 */
package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.ui.Ui;

/**
 * 「更多」磁贴：圆角底 + 大号 › + 「更多」+ 副标题；聚焦时换底色并放大。
 */
public final class MoreCard extends FrameLayout {

    private final LinearLayout box;
    private final TextView arrow;
    private final TextView label;

    public MoreCard(Context ctx, String subtitle) {
        super(ctx);
        // Takes focus from keys only, not from touch. On API 26+ the platform focus highlight is
        // turned off, because paint draws the focused look.
        setFocusable(true);
        setFocusableInTouchMode(false);
        setClipChildren(false);
        if (Build.VERSION.SDK_INT >= 26)
            setDefaultFocusHighlightEnabled(false);
        int m = Ui.dp(ctx, 3);
        setPadding(m, m, m, m);

        box = Ui.column(ctx);
        box.setGravity(Gravity.CENTER);
        arrow = Ui.text(ctx, "›", 34, Color.WHITE, true);
        arrow.setGravity(Gravity.CENTER);
        arrow.setIncludeFontPadding(false);
        box.addView(arrow, Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        label = Ui.text(ctx, "更多", 14, Color.WHITE, true);
        LinearLayout.LayoutParams lp = Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(ctx, 4);
        box.addView(label, lp);

        // A null subtitle becomes an empty string.
        TextView sub = Ui.ellipsis(ctx, subtitle == null ? "" : subtitle, 11, 0x99FFFFFF, 2);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sp.topMargin = Ui.dp(ctx, 4);
        sp.leftMargin = sp.rightMargin = Ui.dp(ctx, 8);
        box.addView(sub, sp);
        addView(box, new LayoutParams(Ui.dp(ctx, 112), Ui.dp(ctx, 150)));
        // Applies the unfocused look before the first display.
        paint(false);
    }

    private void paint(boolean f) {
        box.setBackground(Ui.round(getContext(), f ? Ui.FOCUS_FILL : 0x1FFFFFFF, 10));
        int c = f ? Ui.ON_FOCUS : Color.WHITE;
        arrow.setTextColor(c);
        label.setTextColor(c);
        // Cancelling first lets a quick focus change restart from the current scale, growing to
        // 1.06 when focused and returning to 1 otherwise over 150ms.
        animate().cancel();
        animate().scaleX(f ? 1.06f : 1f).scaleY(f ? 1.06f : 1f).setDuration(150).start();
    }

    @Override
    protected void onFocusChanged(boolean f, int dir, Rect prev) {
        super.onFocusChanged(f, dir, prev);
        paint(f);
    }
}
