/*
 * A horizontal playback bar drawn entirely in onDraw from a maximum, a played position and a
 * buffered position, with both positions clamped into 0..max by their setters. In edge-to-edge
 * mode it fills the whole view with flat rectangles. Otherwise it draws a rounded track inset by a
 * padding, with a shadowed circular knob at the played position, and both grow slightly while
 * active. Every setter invalidates, so the next frame shows the change.
 */
package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import ink.pengfei.lvguo.ui.Ui;

public class ProgressTrack extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buffer = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private int max = 1000, progress, secondary;
    private boolean active, edgeToEdge;

    public ProgressTrack(Context context) {
        super(context);
        track.setColor(0x40FFFFFF);
        buffer.setColor(0x4DFFFFFF);
        fill.setColor(0xFFFFFFFF);
        knob.setColor(0xFFFFFFFF);
        knob.setShadowLayer(Ui.dp(context, 3), 0, Ui.dp(context, 1), 0x66000000);
        // Paint shadow layers on shapes are drawn only by software rendering on older Android
        // versions, so the knob's shadow needs a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    /**
     * The floor of 1 keeps every division by max in onDraw from dividing by zero.
     */
    public void setMax(int value) { max = Math.max(1, value); invalidate(); }
    /**
     * With max 1000, 1200 is stored as 1000 and -5 as 0.
     */
    public void setProgress(int value) { progress = Math.max(0, Math.min(max, value)); invalidate(); }
    public void setSecondaryProgress(int value) { secondary = Math.max(0, Math.min(max, value)); invalidate(); }
    public int getProgress() { return progress; }
    public void setActive(boolean active) { if (this.active != active) { this.active = active; invalidate(); } }
    public void setAccent(int color) { fill.setColor(color); invalidate(); }
    /**
     * Entering or leaving this mode resets the fill colour, which replaces any colour given
     * earlier through setAccent.
     */
    public void setEdgeToEdge(boolean edgeToEdge) { this.edgeToEdge = edgeToEdge; fill.setColor(edgeToEdge ? Ui.PRIMARY : 0xFFFFFFFF); invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        if (edgeToEdge) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), track);
            canvas.drawRect(0, 0, getWidth() * secondary / (float) max, getHeight(), buffer);
            canvas.drawRect(0, 0, getWidth() * progress / (float) max, getHeight(), fill);
            return;
        }
        // pad is both the track's inset and the knob's radius, so a knob at either end still fits
        // inside the view.
        float pad = Ui.dp(getContext(), active ? 8 : 6);
        float height = Ui.dp(getContext(), active ? 6 : 4);
        float end = getWidth() - pad;
        float mid = getHeight() / 2f;
        // This is clamped at zero so a view narrower than two paddings draws no reversed fill.
        float span = Math.max(0, end - pad);
        r.set(pad, mid - height / 2f, end, mid + height / 2f);
        canvas.drawRoundRect(r, height / 2f, height / 2f, track);
        // For example, with width 300px, pad 16px, span 268px and secondary 500 of 1000, bufferEnd
        // is 16 + 134 = 150px.
        float bufferEnd = pad + span * secondary / (float) max;
        // The minimum length of one height keeps any non-zero fill at least a full rounded dot. A
        // zero value draws nothing.
        if (bufferEnd > pad) { r.set(pad, mid - height / 2f, Math.max(bufferEnd, pad + height), mid + height / 2f); canvas.drawRoundRect(r, height / 2f, height / 2f, buffer); }
        float progressEnd = pad + span * progress / (float) max;
        if (progressEnd > pad) { r.set(pad, mid - height / 2f, Math.max(progressEnd, pad + height), mid + height / 2f); canvas.drawRoundRect(r, height / 2f, height / 2f, fill); }
        // The knob is drawn even at zero progress, where it sits at the track's start.
        canvas.drawCircle(progressEnd, mid, pad, knob);
    }
}
