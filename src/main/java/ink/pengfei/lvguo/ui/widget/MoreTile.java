/*
 * Builds a "view all" tile: up to four cover images in a two-by-two grid inside a rounded frame, a
 * dark overlay, and a centered count or arrow above a label. Focus toggles the frame's ring and
 * lightens the overlay, and a click runs the supplied callback.
 */
package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.ui.Ui;

import java.util.List;

/**
 * 「查看全部」磁贴：四宫格封面预览 + 压暗 + 居中 ›N。
 */
public class MoreTile extends LinearLayout {

    public MoreTile(Context ctx, int wDp, int hDp, List<String> previews, int expandCount,
            Runnable onClick) {
        super(ctx);
        setOrientation(VERTICAL);
        setFocusable(true);
        setFocusableInTouchMode(false);
        setClipChildren(false);
        setClipToPadding(false);
        setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 26)
            setDefaultFocusHighlightEnabled(false);
        int m = Ui.dp(ctx, 2);
        setPadding(m, m, m, m);

        int w = Ui.dp(ctx, wDp), h = Ui.dp(ctx, hDp), gap = Ui.dp(ctx, 2);

        RoundFrame tile = new RoundFrame(ctx, 12);
        tile.setBackground(Ui.round(ctx, Ui.SURFACE, 12));
        // Each cell gets half of the size minus a 2dp gap. For example, w = 300px and gap = 4px
        // give cw = 148, so the right column starts at 148 + 4 = 152.
        int cw = (w - gap) / 2, ch = (h - gap) / 2;
        // Uses at most four previews, in row-major order: indexes 0 and 1 on top, 2 and 3 below. A
        // null or shorter list leaves the rest of the grid showing the tile background.
        for (int i = 0; i < 4 && previews != null && i < previews.size(); i++) {
            ImageView cell = new ImageView(ctx);
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.setBackgroundColor(Ui.SURFACE_2);
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(cw, ch);
            fp.leftMargin = (i % 2) * (cw + gap);
            fp.topMargin = (i / 2) * (ch + gap);
            tile.addView(cell, fp);
            String u = previews.get(i);
            // Only strings starting with "http" are loaded. Other entries keep the empty cell with
            // its fill color.
            if (u != null && u.startsWith("http"))
                ImageLoader.load(u, cell, cw, ch);
        }

        View overlay = new View(ctx);
        overlay.setBackgroundColor(0x99000000);
        tile.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout center = new LinearLayout(ctx);
        center.setOrientation(VERTICAL);
        center.setGravity(Gravity.CENTER);
        // A positive expandCount shows "+N", otherwise a plain arrow. Counts above 99 use the
        // smaller size 24.
        TextView arrow = Ui.text(ctx, expandCount > 0 ? "+" + expandCount : "›",
                expandCount > 99 ? 24 : 28, Color.WHITE, true);
        arrow.setGravity(Gravity.CENTER);
        center.addView(arrow, new LinearLayout.LayoutParams(-2, -2));
        TextView lab = Ui.text(ctx, "查看全部", 13, 0xE6FFFFFF, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(ctx, 4);
        center.addView(lab, lp);
        tile.addView(center, new FrameLayout.LayoutParams(-1, -1));
        addView(tile, new LinearLayout.LayoutParams(w, h));

        setOnFocusChangeListener((v, f) -> {
            tile.setRing(f, Ui.FOCUS_RING, 3);
            overlay.setBackgroundColor(f ? 0x80000000 : 0x99000000);
        });
        // onClick is run without a null check, so callers must pass one.
        setOnClickListener(v -> onClick.run());
    }
}
