/*
 * Clips its children to a rounded rectangle whose radius is converted from dp once, at
 * construction. On hardware-accelerated canvases, clipping comes from the outline provider.
 * Software canvases rebuild a clip path on every draw. In both paths, the optional ring is drawn
 * after the children, so it sits on top of them. The ring settings persist until setRing is called
 * again.
 */
package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import ink.pengfei.lvguo.ui.Ui;

/**
 * 圆角容器：子内容裁成圆角矩形，可选沿边缘画一圈描边。
 * 硬件加速时靠 outline 裁剪，软件绘制时用 clipPath 裁剪。
 */
public class RoundFrame extends FrameLayout {
    private final float radius;
    private boolean ringOn;
    private float ringWidth;
    private final Path clip = new Path();
    private final Path ring = new Path();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundFrame(Context context, float radiusDp) {
        super(context);
        this.radius = Ui.dp(context, radiusDp);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // The outline follows the current view size on each query, so the clip tracks
                // resizes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), RoundFrame.this.radius);
            }
        });
    }

    public void setRing(boolean on, int color, float widthDp) {
        this.ringOn = on;
        ringPaint.setColor(color);
        this.ringWidth = Ui.dp(getContext(), widthDp);
        invalidate();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // On a hardware-accelerated canvas, clipping comes from setClipToOutline, so only the ring
        // is added here.
        if (canvas.isHardwareAccelerated()) {
            super.dispatchDraw(canvas);
            drawRing(canvas);
            return;
        }
        // The save and restoreToCount pair keeps the clip from affecting whatever the parent draws
        // after this view.
        int sc = canvas.save();
        clip.reset();
        // The path is rebuilt on every frame so that it matches the current width and height.
        clip.addRoundRect(0f, 0f, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        drawRing(canvas);
        canvas.restoreToCount(sc);
    }

    private void drawRing(Canvas canvas) {
        if (!ringOn || ringWidth <= 0) return;
        float w = getWidth(), h = getHeight(), ww = ringWidth;
        ring.reset();
        // With even-odd filling, the area covered by both rectangles cancels out, leaving a band
        // ww wide. The inner radius shrinks by ww to keep the band even: radius 24px with ww 2px
        // gives an inner radius of 22px, and it stops at 0 when ww exceeds the radius.
        ring.setFillType(Path.FillType.EVEN_ODD);
        ring.addRoundRect(0f, 0f, w, h, radius, radius, Path.Direction.CW);
        ring.addRoundRect(ww, ww, w - ww, h - ww,
                Math.max(0f, radius - ww), Math.max(0f, radius - ww), Path.Direction.CW);
        canvas.drawPath(ring, ringPaint);
    }
}
