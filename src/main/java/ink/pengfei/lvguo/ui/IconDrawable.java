/*
 * Draws one of a set of line-art icons, chosen by an integer type, onto a Canvas. Each icon is
 * built from paths in a fixed 24×24 design space and scaled to the largest square centred in the
 * bounds. draw() builds each icon's geometry in one shared Path and paints it with one shared
 * Paint. The helpers stroke(), fill() and flush() switch the paint style and emit the geometry
 * built so far, so a single icon can mix stroked outlines with filled parts. Whatever is left in
 * the path when the switch ends is drawn with the style the case left behind. optical() adds a
 * small per-type shift, and the setters change type, color or filled and request a redraw.
 */
package ink.pengfei.lvguo.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * 图标绘制器。
 *
 * <p>每个图标都是一条纯 Path（描边）或纯填充路径 —— 不使用 Android 自带的
 * vector drawable / 按钮图片。矢量内部视口固定为 24×24，stroke 1.8。</p>
 */
public final class IconDrawable extends Drawable {

    /**
     * Measured in viewport units, so it scales with the canvas; at a 48 px icon the scale is 2 and
     * the drawn line is 3.6 px wide.
     */
    private static final float STROKE = 1.8f;

    /**
     * Shared by every step of draw(); its style, path effect, width and xfermode are changed
     * mid-icon, which is why draw() resets them before building each icon.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused buffer: shapes pile up until flush() or the final drawPath, and the final drawPath
     * does not empty it, so draw() must reset it first.
     */
    private final Path path = new Path();
    /**
     * Corner-rounding radii: soft rounds the filled play and skip triangles, softer rounds the
     * star and the gear outline.
     */
    private final CornerPathEffect soft = new CornerPathEffect(1.6f);
    private final CornerPathEffect softer = new CornerPathEffect(1.1f);

    private int type;
    private int color;
    /**
     * Read only by types 0, 6, 7 and 42; every other type draws the same whether or not it is set.
     */
    private boolean filled;

    public IconDrawable(int type, int color) {
        this.type = type;
        this.color = color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    public void setType(int type) {
        this.type = type;
        invalidateSelf();
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
        invalidateSelf();
    }

    /**
     * Also drops any path effect, so rounding set for a filled shape does not carry over into
     * later strokes.
     */
    private void stroke() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
    }

    /**
     * Passing null gives exact geometry, used for shapes whose corners are already round, such as
     * circles and round rects.
     */
    private void fill(CornerPathEffect effect) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(effect);
    }

    /**
     * Style applies to the whole path at draw time, so anything that needs a different style must
     * be flushed first; the reset lets the next shapes start from an empty path.
     */
    private void flush(Canvas canvas) {
        canvas.drawPath(path, paint);
        path.reset();
    }

    /** 描一段圆弧，并在弧线末端画一个实心三角箭头。 */
    private void arcArrowAt(Canvas c, float cx, float cy, float r,
                            float startDeg, float sweepDeg, float headLen) {
        // The arc is flushed as a stroke on its own, because the arrow head that follows needs
        // fill style.
        path.addArc(new RectF(cx - r, cy - r, cx + r, cy + r), startDeg, sweepDeg);
        flush(c);
        // End point of the arc, with angles measured clockwise since y grows downward; e.g. start
        // -30 and sweep 296 end at 266°, giving about (11.48, 5.82) for centre (12, 13.2) and r
        // 7.4.
        double endRad = Math.toRadians(startDeg + sweepDeg);
        float x = cx + (float) Math.cos(endRad) * r;
        float y = cy + r * (float) Math.sin(endRad);
        // Direction of travel at the end point: +90° for a positive (clockwise) sweep, -90° for a
        // negative one; (px, py) is that direction turned a quarter turn, used for the head's
        // width.
        double tangent = endRad + (sweepDeg > 0 ? Math.PI / 2 : -Math.PI / 2);
        float tx = (float) Math.cos(tangent);
        float ty = (float) Math.sin(tangent);
        float px = -ty;
        float py = tx;
        // Tip lies headLen ahead of the end point; the two base corners lie 0.35·headLen behind it
        // and headLen to each side, so headLen 2.6 gives a base 5.2 wide.
        path.moveTo(x + tx * headLen, y + ty * headLen);
        path.lineTo(x - tx * headLen * 0.35f + px * headLen, y - ty * headLen * 0.35f + py * headLen);
        path.lineTo(x - tx * headLen * 0.35f - px * headLen, y - ty * headLen * 0.35f - py * headLen);
        path.close();
        // Softens the head's three corners; it is applied as a fill, so the tip stays a solid
        // triangle.
        fill(new CornerPathEffect(0.8f));
        c.drawPath(path, paint);
        path.reset();
        // Leaves the paint stroking, matching the state the caller had before the call.
        stroke();
    }

    /** 描一段圆弧，并在弧线末端画两条短线组成的开口箭头。 */
    private void arcArrow(Canvas c, float cx, float cy, float r,
                          float startDeg, float sweepDeg) {
        // Not flushed yet: the arc and both wings are stroked together by the single flush at the
        // end.
        path.addArc(new RectF(cx - r, cy - r, cx + r, cy + r), startDeg, sweepDeg);
        double a = Math.toRadians(startDeg + sweepDeg);
        float ex = cx + (float) Math.cos(a) * r;
        float ey = cy + r * (float) Math.sin(a);
        // Each wing leaves the end point at ±150° from the travel direction, so it points backward
        // 30° off the curve; with len 3.6 each wing is 3.6 units long.
        double t = a + (sweepDeg > 0 ? Math.PI / 2 : -Math.PI / 2);
        float len = 3.6f;
        double wing = Math.toRadians(150);
        for (double b : new double[] {wing, Math.toRadians(-150)}) {
            path.moveTo(ex, ey);
            path.lineTo(ex + len * (float) Math.cos(t + b), ey + len * (float) Math.sin(t + b));
        }
        flush(c);
    }

    @Override
    public void draw(Canvas canvas) {
        // Restored at the end so the translate and scale calls do not affect later drawing on this
        // canvas.
        int save = canvas.save();
        Rect b = getBounds();
        // Largest square that fits; e.g. bounds 100×60 give size 60, a left inset of 20, a top
        // inset of 0 and a scale of 2.5.
        float size = Math.min(b.width(), b.height());
        canvas.translate(b.left + (b.width() - size) / 2f,
                b.top + (b.height() - size) / 2f);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        // Applied after scaling, so offsets are in 24-unit viewport terms rather than pixels.
        float[] offset = optical(type);
        canvas.translate(offset[0], offset[1]);

        // The previous draw may have left fill style or a path effect on the shared paint, so
        // stroke defaults are set again here.
        paint.setColor(color);
        paint.setStrokeWidth(STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        stroke();
        path.reset();

        // Each case builds geometry and may flush parts early; the path left at break is drawn
        // below with the style the case chose.
        switch (type) {
            case 0: // 房屋：带门的房屋剪影
                path.moveTo(3.5f, 10.4f);
                path.lineTo(12f, 3.6f);
                path.lineTo(20.5f, 10.4f);
                path.lineTo(20.5f, 18.6f);
                path.quadTo(20.5f, 20.5f, 18.6f, 20.5f);
                path.lineTo(14.6f, 20.5f);
                path.lineTo(14.6f, 15.0f);
                path.quadTo(14.6f, 14.2f, 13.8f, 14.2f);
                path.lineTo(10.2f, 14.2f);
                path.quadTo(9.4f, 14.2f, 9.4f, 15.0f);
                path.lineTo(9.4f, 20.5f);
                path.lineTo(5.4f, 20.5f);
                path.quadTo(3.5f, 20.5f, 3.5f, 18.6f);
                path.close();
                // Without filled, the house stays a stroked outline, door notch included.
                if (filled) {
                    fill(null);
                }
                break;
            case 1: // 放大镜
                path.addCircle(10.8f, 10.8f, 6.8f, Path.Direction.CW);
                path.moveTo(15.9f, 15.9f);
                path.lineTo(20.5f, 20.5f);
                break;
            case 2: // 2×2 方块
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 2; col++) {
                        // Four 7×7 cells on a 10-unit pitch: columns and rows span 3.5–10.5 and
                        // 13.5–20.5, leaving a 3-unit gap between cells.
                        path.addRoundRect(new RectF(3.5f + col * 10f, 3.5f + row * 10f,
                                10.5f + col * 10f, 10.5f + row * 10f), 2.2f, 2.2f,
                                Path.Direction.CW);
                    }
                }
                break;
            case 3: // 人物剪影
                path.addCircle(12f, 8.2f, 3.9f, Path.Direction.CW);
                path.moveTo(4.6f, 20.4f);
                path.cubicTo(4.6f, 16.4f, 7.9f, 13.8f, 12f, 13.8f);
                path.cubicTo(16.1f, 13.8f, 19.4f, 16.4f, 19.4f, 20.4f);
                break;
            case 4: // 播放三角（实心）
                path.moveTo(7.5f, 4.6f);
                path.lineTo(19.6f, 12f);
                path.lineTo(7.5f, 19.4f);
                path.close();
                // Always filled, whatever filled says.
                fill(soft);
                break;
            case 5: // 加号
                path.moveTo(12f, 5f);
                path.lineTo(12f, 19f);
                path.moveTo(5f, 12f);
                path.lineTo(19f, 12f);
                break;
            case 6: // 爱心
                path.moveTo(12f, 20.2f);
                path.cubicTo(12f, 20.2f, 3.6f, 15.3f, 3.6f, 9.3f);
                path.cubicTo(3.6f, 6.6f, 5.6f, 4.6f, 8.1f, 4.6f);
                path.cubicTo(9.8f, 4.6f, 11.2f, 5.5f, 12f, 6.9f);
                path.cubicTo(12.8f, 5.5f, 14.2f, 4.6f, 15.9f, 4.6f);
                path.cubicTo(18.4f, 4.6f, 20.4f, 6.6f, 20.4f, 9.3f);
                path.cubicTo(20.4f, 15.3f, 12f, 20.2f, 12f, 20.2f);
                path.close();
                if (filled) {
                    fill(null);
                }
                break;
            case 7: { // 五角星
                // Ten vertices 36° apart starting straight up, alternating between outer radius
                // 9.2 and inner radius 4.4; the centre is at y 12.6 rather than 12.
                for (int i = 0; i < 10; i++) {
                    double ang = -Math.PI / 2 + i * Math.PI / 5;
                    float radius = i % 2 == 0 ? 9.2f : 4.4f;
                    float px = 12f + radius * (float) Math.cos(ang);
                    float py = 12.6f + radius * (float) Math.sin(ang);
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                path.close();
                if (filled) fill(softer);
                else paint.setPathEffect(softer);
                break;
            }
            case 8: // ‹
                path.moveTo(14.6f, 5.6f);
                path.lineTo(8.2f, 12f);
                path.lineTo(14.6f, 18.4f);
                break;
            case 9: // 下一首：三角 + 竖条
                path.moveTo(5.2f, 5.6f);
                path.lineTo(15.2f, 12f);
                path.lineTo(5.2f, 18.4f);
                path.close();
                fill(soft);
                // The triangle is drawn filled and rounded first; the bar follows with no effect,
                // since addRoundRect already rounds it.
                flush(canvas);
                fill(null);
                path.addRoundRect(new RectF(16.4f, 5.4f, 18.8f, 18.6f), 1.2f, 1.2f,
                        Path.Direction.CW);
                break;
            case 10: // 时钟
                path.addCircle(12f, 12f, 8.8f, Path.Direction.CW);
                path.moveTo(12f, 7.4f);
                path.lineTo(12f, 12f);
                path.lineTo(15.2f, 14f);
                break;
            case 11: // 齿轮：8 个齿 + 中心圆
                // One closed polygon: each of the 8 teeth, 45° apart, adds root points at ±17° on
                // radius 7.1 and tip points at ±10° on radius 9.6, so an 11° root edge lies
                // between neighbouring teeth.
                for (int p = 0; p < 8; p++) {
                    double base = Math.toRadians(p * 45);
                    float[][] petal = { {-17, 7.1f}, {-10, 9.6f}, {10, 9.6f}, {17, 7.1f} };
                    for (int k = 0; k < petal.length; k++) {
                        double a = base + Math.toRadians(petal[k][0]);
                        float x = 12 + petal[k][1] * (float) Math.cos(a);
                        float y = 12 + petal[k][1] * (float) Math.sin(a);
                        if (p == 0 && k == 0) path.moveTo(x, y); else path.lineTo(x, y);
                    }
                }
                path.close();
                // Rounding is set on the stroke style here; stroke() then clears it so the hub
                // circle is drawn without it.
                paint.setPathEffect(softer);
                flush(canvas);
                stroke();
                path.addCircle(12f, 12f, 3f, Path.Direction.CW);
                break;
            case 12: // 暂停
                // Both pause bars are filled.
                fill(null);
                path.addRoundRect(new RectF(6.4f, 4.8f, 10.1f, 19.2f), 1.6f, 1.6f,
                        Path.Direction.CW);
                path.addRoundRect(new RectF(13.9f, 4.8f, 17.6f, 19.2f), 1.6f, 1.6f,
                        Path.Direction.CW);
                break;
            case 13: // 列表：横线 + 圆点
                for (int i = 0; i < 3; i++) {
                    float y = 6.5f + i * 5.5f;
                    path.moveTo(9f, y);
                    path.lineTo(20.5f, y);
                }
                // The three lines are stroked and flushed before the style changes to fill for the
                // dots.
                flush(canvas);
                fill(null);
                for (int i = 0; i < 3; i++) path.addCircle(4.8f, 6.5f + i * 5.5f, 1.3f, Path.Direction.CW);
                break;
            case 14: // 上一首：竖条 + 三角
                path.moveTo(18.8f, 5.6f);
                path.lineTo(8.8f, 12f);
                path.lineTo(18.8f, 18.4f);
                path.close();
                fill(soft);
                flush(canvas);
                fill(null);
                path.addRoundRect(new RectF(5.2f, 5.4f, 7.6f, 18.6f), 1.2f, 1.2f,
                        Path.Direction.CW);
                break;
            case 15: // 关闭
                path.moveTo(6.2f, 6.2f); path.lineTo(17.8f, 17.8f);
                path.moveTo(17.8f, 6.2f); path.lineTo(6.2f, 17.8f);
                break;
            case 16: // 对勾
                path.moveTo(5f, 12.6f); path.lineTo(9.6f, 17.2f); path.lineTo(19f, 7.4f);
                break;
            case 17: // 托盘 + 向下箭头
                path.moveTo(12f, 3.8f); path.lineTo(12f, 14.6f);
                path.moveTo(7.6f, 10.4f); path.lineTo(12f, 14.8f); path.lineTo(16.4f, 10.4f);
                path.moveTo(4.4f, 15.8f); path.lineTo(4.4f, 18.4f); path.quadTo(4.4f, 20.2f, 6.2f, 20.2f);
                path.lineTo(17.8f, 20.2f); path.quadTo(19.6f, 20.2f, 19.6f, 18.4f); path.lineTo(19.6f, 15.8f);
                break;
            case 18: // 手机
                path.addRoundRect(new RectF(6.4f, 2.8f, 17.6f, 21.2f), 3f, 3f,
                        Path.Direction.CW);
                path.moveTo(10.6f, 18.2f); path.lineTo(13.4f, 18.2f);
                break;
            case 19: // 弧线 + 箭头（露口 60°）
                // Starts at 18° and sweeps 300° to end at 318°, leaving a 60° opening on the
                // right.
                arcArrow(canvas, 12, 12, 8.3f, 18, 300);
                break;
            case 20: // 对话气泡
                path.moveTo(7.2f, 4f); path.lineTo(16.8f, 4f);
                path.quadTo(20.5f, 4f, 20.5f, 7.7f); path.lineTo(20.5f, 12.8f);
                path.quadTo(20.5f, 16.5f, 16.8f, 16.5f);
                path.lineTo(11.2f, 16.5f); path.lineTo(7.2f, 20f);
                path.lineTo(7.2f, 16.5f); path.quadTo(3.5f, 16.5f, 3.5f, 12.8f);
                path.lineTo(3.5f, 7.7f); path.quadTo(3.5f, 4f, 7.2f, 4f); path.close();
                break;
            case 21: { // 仪表盘：缺口圆环 + 指针
                // Oval of radius 8.4 around (12, 13), running from 150° through the top to 30°, so
                // the 120° gap is centred at the bottom; the needle points up and right at 45°.
                path.addArc(new RectF(3.6f, 4.6f, 20.4f, 21.4f), 150, 240);
                path.moveTo(12f, 13f); path.lineTo(15.6f, 9.4f);
                flush(canvas);
                fill(null);
                path.addCircle(12f, 13f, 1.6f, Path.Direction.CW);
                break;
            }
            case 22: // HD 标记
                path.addRoundRect(new RectF(2.8f, 5.2f, 21.2f, 18.8f), 3.4f, 3.4f,
                        Path.Direction.CW);
                path.moveTo(7f, 9.2f); path.lineTo(7f, 14.8f);
                path.moveTo(10.6f, 9.2f); path.lineTo(10.6f, 14.8f);
                path.moveTo(7f, 12f); path.lineTo(10.6f, 12f);
                path.moveTo(13.6f, 9.2f); path.lineTo(13.6f, 14.8f); path.lineTo(15.2f, 14.8f);
                // The D is the stem plus two curves; close() joins the curve back to the top of
                // the stem.
                path.quadTo(17.8f, 14.8f, 17.8f, 12f); path.quadTo(17.8f, 9.2f, 15.2f, 9.2f); path.close();
                break;
            case 23: { // 准星：圆环 + 四向刻度 + 中心点
                path.addCircle(12f, 12f, 6.4f, Path.Direction.CW);
                path.moveTo(12f, 2.8f); path.lineTo(12f, 5.6f);
                path.moveTo(12f, 18.4f); path.lineTo(12f, 21.2f);
                path.moveTo(2.8f, 12f); path.lineTo(5.6f, 12f);
                path.moveTo(18.4f, 12f); path.lineTo(21.2f, 12f);
                flush(canvas);
                fill(null);
                path.addCircle(12f, 12f, 1.9f, Path.Direction.CW);
                break;
            }
            case 24: // ›
                path.moveTo(9.4f, 5.6f);
                path.lineTo(15.8f, 12f);
                path.lineTo(9.4f, 18.4f);
                break;
            case 25: // 后退 10 秒：逆时针箭头
            case 26: { // 前进 10 秒：顺时针箭头
                // Both arrows share the geometry; the back arrow mirrors the forward one about the
                // vertical axis, -150 with -296 against -30 with +296.
                boolean back = type == 25;
                arcArrowAt(canvas, 12, 13.2f, 7.4f,
                        back ? -150 : -30, back ? -296 : 296, 2.6f);
                // Fill style is needed so the text glyphs are drawn solid.
                fill(null);
                paint.setTextSize(7.4f);
                paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                paint.setTextAlign(Paint.Align.CENTER);
                // The label is drawn directly, so the drawPath after the switch paints an empty
                // path for these types.
                canvas.drawText("10", 12f, 15.85f, paint);
                break;
            }
            case 27: { // 垃圾桶
                path.moveTo(4, 6.8f); path.lineTo(20, 6.8f);
                path.moveTo(9.4f, 6.8f); path.lineTo(9.4f, 4.9f); path.quadTo(9.4f, 4, 10.3f, 4);
                path.lineTo(13.7f, 4); path.quadTo(14.6f, 4, 14.6f, 4.9f); path.lineTo(14.6f, 6.8f);
                path.moveTo(6.1f, 6.8f); path.lineTo(7, 19); path.quadTo(7.1f, 20.4f, 8.5f, 20.4f);
                path.lineTo(15.5f, 20.4f); path.quadTo(16.9f, 20.4f, 17, 19); path.lineTo(17.9f, 6.8f);
                path.moveTo(10.2f, 10.6f); path.lineTo(10.2f, 16.4f);
                path.moveTo(13.8f, 10.6f); path.lineTo(13.8f, 16.4f);
                break;
            }
            case 28: // 方框 + 向下折角
                path.addRoundRect(new RectF(3.5f, 3.5f, 20.5f, 20.5f), 3.5f, 3.5f,
                        Path.Direction.CW);
                path.moveTo(8.4f, 10f); path.lineTo(12f, 13.6f); path.lineTo(15.6f, 10f);
                break;
            case 29: { // 三道波 + 点，再用斜线划掉（斜线两侧先清出空隙）
                // Offscreen layer so the CLEAR pass below erases only this icon's own pixels, not
                // what is already on the canvas beneath it.
                int layer = canvas.saveLayer(0, 0, 24, 24, null);
                float[] radii = { 4.2f, 8.3f, 12.4f };
                // Three concentric arcs around (12, 18.2) running from 226° to 314°, i.e. 44° each
                // side of straight up.
                for (float rr : radii) {
                    path.addArc(new RectF(12 - rr, 18.2f - rr, 12 + rr, 18.2f + rr),
                            226, 88);
                }
                flush(canvas);
                fill(null);
                path.addCircle(12f, 18.2f, 1.35f, Path.Direction.CW);
                flush(canvas);
                stroke();
                // First pass clears a 3.7-wide band along the diagonal; the 1.8-wide slash drawn
                // next leaves about 0.95 units of gap on each side.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setStrokeWidth(STROKE + 1.9f);
                path.moveTo(3.6f, 3.6f); path.lineTo(20.4f, 20.4f);
                flush(canvas);
                // Must be reset before the next draw, or the slash and later icons would erase
                // instead of paint.
                paint.setXfermode(null);
                paint.setStrokeWidth(STROKE);
                path.moveTo(3.6f, 3.6f); path.lineTo(20.4f, 20.4f);
                flush(canvas);
                // Composites the layer back onto the canvas.
                canvas.restoreToCount(layer);
                break;
            }
            case 30: // 圆圈感叹号
                path.addCircle(12f, 12f, 9f, Path.Direction.CW);
                path.moveTo(12f, 7.2f); path.lineTo(12f, 13.2f);
                flush(canvas); fill(null);
                path.addCircle(12f, 16.6f, 1.2f, Path.Direction.CW);
                break;
            case 31: // 圆角框 + 文字行
                path.addRoundRect(new RectF(2.8f, 4.6f, 21.2f, 19.4f), 3.4f, 3.4f,
                        Path.Direction.CW);
                path.moveTo(6.6f, 9.2f); path.lineTo(13.4f, 9.2f);
                path.moveTo(10.6f, 12.4f); path.lineTo(17.4f, 12.4f);
                path.moveTo(6.6f, 15.6f); path.lineTo(11.4f, 15.6f);
                break;
            case 32: // 柱状图
                path.addRoundRect(new RectF(3.6f, 11.6f, 8.4f, 20.2f), 1.6f, 1.6f, Path.Direction.CW);
                path.addRoundRect(new RectF(9.6f, 4.2f, 14.4f, 20.2f), 1.6f, 1.6f, Path.Direction.CW);
                path.addRoundRect(new RectF(15.6f, 8.2f, 20.4f, 20.2f), 1.6f, 1.6f, Path.Direction.CW);
                break;
            case 33: // 卡片 + 播放三角
                path.addRoundRect(new RectF(5.4f, 2.8f, 18.6f, 21.2f), 3.2f, 3.2f,
                        Path.Direction.CW);
                // The card outline is stroked first, then the rounded play triangle is filled.
                flush(canvas); fill(soft);
                path.moveTo(10.2f, 8.6f); path.lineTo(15.4f, 12f); path.lineTo(10.2f, 15.4f);
                path.close();
                break;
            case 34: // 退出：半框 + 向右箭头
                path.moveTo(10.5f, 4f); path.lineTo(6.2f, 4f); path.quadTo(4, 4, 4, 6.2f);
                path.lineTo(4, 17.8f); path.quadTo(4, 20, 6.2f, 20); path.lineTo(10.5f, 20);
                path.moveTo(10f, 12f); path.lineTo(20f, 12f);
                path.moveTo(16.2f, 8.2f); path.lineTo(20f, 12f); path.lineTo(16.2f, 15.8f);
                break;
            case 35: { // 圆圈 + 三个点
                path.addCircle(12f, 12f, 8.6f, Path.Direction.CW);
                flush(canvas);
                fill(null);
                for (int i = -1; i <= 1; i++) {
                    path.addCircle(12f + i * 3.6f, 12f, 1.25f, Path.Direction.CW);
                }
                flush(canvas);
                // Everything is already drawn, so this case hands an empty path and stroke style
                // to the final drawPath.
                stroke();
                break;
            }
            case 36: { // 三条滑块轨道 + 旋钮
                path.moveTo(4, 7f); path.lineTo(20, 7f);
                path.moveTo(4, 12f); path.lineTo(20, 12f);
                path.moveTo(4, 17f); path.lineTo(20, 17f);
                flush(canvas);
                fill(null);
                path.addCircle(9, 7f, 2.3f, Path.Direction.CW);
                path.addCircle(15.5f, 12f, 2.3f, Path.Direction.CW);
                path.addCircle(7.5f, 17f, 2.3f, Path.Direction.CW);
                break;
            }
            case 37: { // 半填充圆
                path.addCircle(12f, 12f, 8.6f, Path.Direction.CW);
                flush(canvas);
                fill(null);
                path.moveTo(12f, 3.4f);
                // Starting at the top and sweeping 180° clockwise covers the right half; the
                // moveTo already sits at the arc start, so no extra segment is added before
                // close() fills that half.
                path.arcTo(new RectF(3.4f, 3.4f, 20.6f, 20.6f), -90f, 180f);
                path.close();
                break;
            }
            case 38: // 圆柱：数据库
                // Top rim is a closed oval; the sides and the bottom curve are open strokes, and
                // the middle curve marks a band.
                path.addOval(new RectF(5f, 3.8f, 19f, 8.2f), Path.Direction.CW);
                path.moveTo(5f, 6f); path.lineTo(5f, 18f);
                path.quadTo(5f, 20.2f, 12f, 20.2f);
                path.quadTo(19f, 20.2f, 19f, 18f);
                path.lineTo(19f, 6f);
                path.moveTo(5f, 12f); path.quadTo(5f, 14.2f, 12f, 14.2f);
                path.quadTo(19f, 14.2f, 19f, 12f);
                break;
            case 39: // 圆圈 i
                path.addCircle(12f, 12f, 9f, Path.Direction.CW);
                path.moveTo(12f, 11f); path.lineTo(12f, 16.8f);
                flush(canvas); fill(null);
                path.addCircle(12f, 7.6f, 1.2f, Path.Direction.CW);
                break;
            case 40: // 圆圈 + 播放三角
                path.addCircle(12f, 12f, 9f, Path.Direction.CW);
                flush(canvas);
                fill(new CornerPathEffect(1.2f));
                path.moveTo(10.2f, 8.4f); path.lineTo(15.8f, 12f); path.lineTo(10.2f, 15.6f);
                path.close();
                break;
            case 41: // 锁
                path.moveTo(8f, 10.6f); path.lineTo(8f, 7.8f); path.cubicTo(8f, 5.4f, 9.8f, 3.8f, 12f, 3.8f);
                path.cubicTo(14.2f, 3.8f, 16f, 5.4f, 16f, 7.8f); path.lineTo(16f, 10.6f);
                path.addRoundRect(new RectF(5f, 10.6f, 19f, 20.4f), 2.4f, 2.4f, Path.Direction.CW);
                path.moveTo(12f, 14.4f); path.lineTo(12f, 16.6f);
                break;
            case 42: { // 月牙：大圆减去偏移的小圆
                Path bite = new Path();
                bite.addCircle(16.2f, 7.6f, 7.4f, Path.Direction.CW);
                path.addCircle(11.6f, 12.4f, 8.6f, Path.Direction.CW);
                // Subtracting the offset circle leaves the crescent, drawn as an outline or filled
                // depending on filled.
                path.op(bite, Path.Op.DIFFERENCE);
                if (filled) fill(null);
                break;
            }
            case 43: // 太阳
                path.addCircle(12, 12, 4.4f, Path.Direction.CW);
                // Eight rays 45° apart, each running from radius 7.6 to 10 around the centre disc.
                for (int i = 0; i < 8; i++) {
                    double ang = Math.PI / 4 * i;
                    path.moveTo(12 + 7.6f * (float) Math.cos(ang), 12 + 7.6f * (float) Math.sin(ang));
                    path.lineTo(12 + 10f * (float) Math.cos(ang), 12 + 10f * (float) Math.sin(ang));
                }
                break;
            case 44: // 扫描框：四个角
                path.moveTo(4f, 9f); path.lineTo(4f, 4f); path.lineTo(9f, 4f);
                path.moveTo(15f, 4f); path.lineTo(20f, 4f); path.lineTo(20f, 9f);
                path.moveTo(20f, 15f); path.lineTo(20f, 20f); path.lineTo(15f, 20f);
                path.moveTo(9f, 20f); path.lineTo(4f, 20f); path.lineTo(4f, 15f);
                break;
            default:
                break;
        }
        // Draws whatever the case left with its final style; the path effect is cleared, while the
        // path keeps its contents until the next draw resets it.
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
        canvas.restoreToCount(save);
    }

    /**
     * 光学居中补偿：不同字形的视觉重心不同，按字形微调几何中心，
     * 消除”图标看起来偏了一点”。单位为 24 视口的像素。
     */
    private static float[] optical(int type) {
        // Offsets are in viewport units; at scale 2, an offset of 0.6 moves the icon 1.2 px.
        switch (type) {
            case 3:  return new float[]{0f, -0.3f};
            case 4:  return new float[]{-0.5f, 0f}; // 右向剪影略向右
            case 8:  return new float[]{0.6f, 0f};
            case 13: return new float[]{-0.6f, 0f};
            case 16: return new float[]{0f, -0.4f};
            case 19: return new float[]{0.35f, 0.4f};
            case 21: return new float[]{0f, 1.1f};
            case 24: return new float[]{-0.6f, 0f};
            default: return new float[]{0f, 0f};
        }
    }

    @Override public void setAlpha(int alpha) {
        // Replaces only the top byte of color; e.g. alpha 128 on 0xFF336699 gives 0x80336699. A
        // later setColor overwrites it.
        color = (color & 0x00FFFFFF) | (alpha << 24);
        invalidateSelf();
    }

    /**
     * Applied to the shared paint, so it affects every part of every icon drawn afterwards.
     */
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }

    /**
     * Always reported as translucent, since the icon leaves most of its bounds unpainted.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
