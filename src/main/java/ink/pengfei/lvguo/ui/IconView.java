/*
 * A fixed square view that delegates all drawing to an IconDrawable, resizing it to the view's
 * bounds on every draw. The setters forward to the drawable and invalidate, so the next frame
 * shows the new type, color or fill. Two static helpers adjust ARGB ints, and the integer
 * constants name the icon types passed to the drawable.
 */
package ink.pengfei.lvguo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 原生风格图标视图。按 type 选 drawable，支持图标上色／实心。
 */
public class IconView extends View {
    private final IconDrawable d;

    public IconView(Context c, int type, int sizeDp) {
        super(c);
        // Starts in the secondary text color until setColor is called.
        d = new IconDrawable(type, Ui.TEXT_2);
        int px = Ui.dp(c, sizeDp);
        setLayoutParams(new LinearLayout.LayoutParams(px, px));
        // Screen readers skip this view as decoration.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setColor(int c) { d.setColor(c); invalidate(); }
    public void setType(int t) { d.setType(t); invalidate(); }
    public void setFilled(boolean f) { d.setFilled(f); invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        d.setBounds(0, 0, getWidth(), getHeight());
        d.draw(canvas);
    }

    /** 给颜色套一个透明度。 */
    public static int withAlpha(int color, int alpha) {
        // Replaces only the top byte: withAlpha(0xFF336699, 0x80) gives 0x80336699, and an alpha
        // above 255 is masked to its low 8 bits.
        return (color & 0xFFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** 两色按比例插值（0..1）。 */
    public static int blend(int a, int b, float k) {
        // Clamping keeps every channel between the two inputs; red 0 to 200 at k 0.5 gives 100,
        // and fractional results truncate toward zero.
        k = Math.max(0f, Math.min(1f, k));
        int alpha = (int) (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * k);
        int r = (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * k);
        int g = (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * k);
        int bl = (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * k);
        return Color.argb(alpha, r, g, bl);
    }

    // ---- 图标类型常量 ----
    public static final int HOME = 0, SEARCH = 1, FILTER = 2, USER = 3, PLAY = 4, PLUS = 5,
            HEART = 6, STAR = 7, BACK = 8, NEXT = 9, HISTORY = 10, SETTING = 11, PAUSE = 12,
            EPISODES = 13, PREVIOUS = 14, CLOSE = 15, CHECK = 16, DOWNLOAD = 17, PHONE = 18,
            REFRESH = 19, COMMENT = 20, SPEED = 21, QUALITY = 22, LOCATE = 23,
            CHEVRON_RIGHT = 24, REWIND = 25, FAST_FORWARD = 26, TRASH = 27, HIDE_CONTROLS = 28,
            WIFI_OFF = 29, ALERT = 30, DANMAKU = 31, RANK = 32, DISCOVER = 33, LOGOUT = 34,
            MORE = 35, SLIDERS = 36, APPEARANCE = 37, STORAGE = 38, INFO = 39, PLAY_CIRCLE = 40,
            LOCK = 41, MOON = 42, SUN = 43, EXPAND = 44;
}
