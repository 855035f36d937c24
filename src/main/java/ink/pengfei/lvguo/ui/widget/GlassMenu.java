/*
 * Draws a stack of icon-and-caption rows that slide in from the right, keeps one selected row by
 * index and hides after a quiet period. add builds each row and wires its click to select,
 * repaint, restart the timer and run its action; handleKey moves the same selection. Each
 * interaction calls poke, which reposts the autoHide runnable on a main-looper Handler, and an
 * active Hold turns a due hide into another wait. paint recolours every row from the selection and
 * each row's current flag.
 */
package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Right-side vertical menu. It does not take focus: the caller forwards keys
 * through {@link #handleKey(KeyEvent)} and the menu mirrors the selected row.
 */
public final class GlassMenu extends LinearLayout {

    public static final int WIDTH_DP = 84;

    public static final long AUTO_HIDE_MS = 5_000L;

    /** While active, the auto-hide timer is restarted instead of hiding the menu. */
    public interface Hold {
        boolean active();
    }

    /** One menu row. */
    public final class Item {
        final LinearLayout row;
        final IconView icon;
        final TextView title;
        final TextView sub;
        final Toggle toggle;
        final Runnable action;
        String titleText;
        String subText = "";
        boolean current;

        Item(LinearLayout row, IconView i, TextView title, TextView sub,
                     Toggle toggle, Runnable action, String titleText) {
            this.row = row;
            this.icon = i;
            this.title = title;
            this.sub = sub;
            this.toggle = toggle;
            this.action = action;
            this.titleText = titleText;
        }

        /**
         * The caption shows the sub text when non-empty, else the title: title "Speed" with sub
         * "1.5x" shows "1.5x", and sub("") restores "Speed".
         */
        private void label() {
            title.setText(subText.isEmpty() ? titleText : subText);
        }

        public Item title(String t) { titleText = t == null ? "" : t; label(); return this; }
        public Item sub(String s) { subText = s == null ? "" : s; label(); return this; }

        /** Moves the switch to a definite value; null leaves it unchanged. */
        public Item toggle(Boolean on) {
            if (on != null) toggle.setOn(on);
            return this;
        }

        /** Fills or flattens this row's icon. */
        public Item filled(boolean on) { icon.setFilled(on); return this; }

        /**
         * Repaints every row; an unselected current row gets the accent colour, but selection
         * overrides it.
         */
        public Item current(boolean current) {
            this.current = current;
            paint();
            return this;
        }
    }

    /** A captionless pill switch: knob left for off, right for on. */
    static final class Toggle extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean on;

        Toggle(Context c) {
            super(c);
        }

        void setOn(boolean on) {
            this.on = on;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is half the height, giving round ends; the knob is 2 dp smaller and
            // centred r from either edge, e.g. h 24 gives r 12 and centres at 12 or w-12.
            float w = getWidth(), h = getHeight(), r = h / 2f;
            p.setColor(on ? Ui.PRIMARY : 0x59FFFFFF);
            canvas.drawRoundRect(0, 0, w, h, r, r, p);
            p.setColor(Color.WHITE);
            float knob = r - Ui.dp(getContext(), 2);
            canvas.drawCircle(on ? w - r : r, r, knob, p);
        }
    }

    private final List<Item> items = new ArrayList<>();
    /**
     * Index into items; show clamps it and move keeps it in range, though it is 0 with no rows,
     * which fire ignores.
     */
    private int selected;
    /**
     * Logical state that flips at once, while visibility becomes GONE only when the hide animation
     * ends.
     */
    private boolean showing;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Runnable onHidden;
    private Hold hold;
    private boolean autoHideOn = true;
    /**
     * An active Hold turns a due hide into another AUTO_HIDE_MS wait.
     */
    private final Runnable autoHide = () -> {
        if (hold != null && hold.active()) { poke(); return; }
        hide();
    };

    public GlassMenu(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setBackground(Ui.liquidGlass(c, 42));
        Ui.padding(this, 7, 18, 7, 18);
        setVisibility(GONE);
        // Starts GONE until show; clickable so touches it receives are consumed instead of
        // reaching views beneath.
        setClickable(true);
        setFocusable(false);
    }

    private int dp(float v) {
        return Ui.dp(getContext(), v);
    }

    /** Adds one row below any existing rows. */
    public Item add(int iconRes, String title, Runnable action) {
        Context c = getContext();
        LinearLayout row = Ui.column(c);
        row.setGravity(Gravity.CENTER);
        Ui.padding(row, 0, 9, 0, 8);
        IconView i = new IconView(c, iconRes, 28);
        row.addView(i, Ui.lp(dp(28), dp(28)));
        TextView t = Ui.text(c, title, 12, 0xD9FFFFFF, false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = Ui.lp(-1, -2);
        tlp.topMargin = dp(5);
        row.addView(t, tlp);
        TextView subText = Ui.text(c, "", 11, 0x99FFFFFF, false);
        subText.setVisibility(GONE);
        Toggle toggle = new Toggle(c);
        toggle.setVisibility(GONE);

        // The row's position at add time is the index its click selects and fires.
        final int index = items.size();
        final Item item = new Item(row, i, t, subText, toggle, action, title);
        row.setOnClickListener(v -> {
            selected = index;
            paint();
            poke();
            fire(index);
        });
        LinearLayout.LayoutParams rl = Ui.lp(-1, -2);
        if (!items.isEmpty())
            rl.topMargin = dp(6);
        addView(row, rl);
        items.add(item);
        paint();
        return item;
    }

    /** Runs when the menu starts hiding. */
    public void setOnHidden(Runnable r) {
        onHidden = r;
    }

    public void setHold(Hold hold) {
        this.hold = hold;
    }

    public void setAutoHide(boolean autoHide) {
        autoHideOn = autoHide;
        poke();
    }

    public boolean isShowing() {
        return showing;
    }

    public int selectedIndex() {
        return selected;
    }

    /** Opens the menu with the clamped row selected. */
    public void show(int index) {
        // Clamps into range, e.g. with 3 rows show(7) selects 2 and show(-4) selects 0; the
        // slide-in runs only when hidden, so a repeat call just reselects and restarts the timer.
        selected = Math.max(0, Math.min(items.size() - 1, index));
        paint();
        if (!showing) {
            showing = true;
            animate().cancel();
            setVisibility(VISIBLE);
            setAlpha(0f);
            setTranslationX(dp(28));
            animate().alpha(1f).translationX(0).setDuration(200)
                    .setInterpolator(new DecelerateInterpolator(1.6f)).start();
        }
        bringToFront();
        poke();
    }

    public void hide() {
        if (!showing)
            return;
        showing = false;
        uiHandler.removeCallbacks(autoHide);
        animate().cancel();
        // Rechecks showing so a show() during the 160 ms fade keeps the menu visible; onHidden
        // runs at once, before the fade ends.
        animate().alpha(0f).translationX(dp(28)).setDuration(160).withEndAction(() -> {
            if (!showing)
                setVisibility(GONE);
        }).start();
        if (onHidden != null)
            onHidden.run();
    }

    public void poke() {
        // Removing before reposting keeps at most one pending autoHide; nothing is scheduled while
        // hidden or with auto-hide off.
        uiHandler.removeCallbacks(autoHide);
        if (showing && autoHideOn)
            uiHandler.postDelayed(autoHide, AUTO_HIDE_MS);
    }

    /** Stops the inactivity timer without hiding the menu. */
    public void holdTimer() {
        // The timer stays off until the next poke from show, a key, a row click or setAutoHide.
        uiHandler.removeCallbacks(autoHide);
    }

    /** Handles D-pad keys while showing; returns whether the key was consumed. */
    public boolean handleKey(KeyEvent e) {
        if (!showing)
            return false;
        poke();
        int code = e.getKeyCode();
        // Left and right are consumed with no effect, so they do not reach the caller while the
        // menu shows.
        boolean other = code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean vertical = code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (!vertical && !ok && !other)
            return false;
        // Up events of handled keys are still consumed; up and down may repeat, but confirm fires
        // only on the first down, so holding it runs the action once.
        if (e.getAction() != KeyEvent.ACTION_DOWN)
            return true;
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            move(-1);
        } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            move(1);
        } else if (ok && e.getRepeatCount() == 0) {
            fire(selected);
        }
        return true;
    }

    private void move(int d) {
        // Stops at either end instead of wrapping.
        int n = selected + d;
        if (n < 0 || n >= items.size())
            return;
        selected = n;
        paint();
    }

    private void fire(int index) {
        if (index < 0 || index >= items.size())
            return;
        Runnable action = items.get(index).action;
        if (action != null)
            action.run();
    }

    private void paint() {
        Context c = getContext();
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            boolean sel = i == selected;
            // The selected row gets a light rounded fill with dark icon and text; others use the
            // accent colour when current, else white.
            it.row.setBackground(sel ? Ui.round(c, 0xF2F5F5F7, 22) : null);
            int tint = sel ? 0xFF111113 : (it.current ? Ui.ACCENT_TEXT : 0xFFFFFFFF);
            it.icon.setColor(tint);
            it.title.setTextColor(sel ? 0xCC111113 : (it.current ? Ui.ACCENT_TEXT : 0xD9FFFFFF));
        }
    }

}
