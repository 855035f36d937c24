/*
 * Builds and shows a modal PIN pad: a card with a title, a status line, a row of maxLen digit
 * slots and a 3×4 keypad. Keypad clicks and hardware number keys both edit one shared
 * StringBuilder; refresh redraws the slots from it and submit checks the length before closing the
 * dialog and handing the digits to done. Reaching maxLen submits at once, while Escape or gamepad
 * B only closes the dialog. On close, focus is posted back to returnFocus.
 */
package ink.pengfei.lvguo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;

/**
 * Modal password pad built as a {@link TrackedDialog}. D-pad or the physical number pad. {@code done}
 * receives the typed PIN; length is enforced before it fires.
 */
public final class PinDialog {

    private PinDialog() {}

    public interface Done { void done(String pin); }

    /**
     * maxLen sizes the slot array, so it must not be negative; the dialog is returned already
     * shown.
     */
    public static Dialog show(Activity a, String title, String hint, int minLen, int maxLen, View returnFocus, Done done) {
        Dialog dlg = new TrackedDialog(a);
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        LinearLayout card = Ui.column(a);
        Ui.padding(card, 28, 24, 28, 22);
        card.setBackground(Ui.roundStroke(a, Ui.SURFACE, 18, Ui.SEPARATOR, 1));

        card.addView(Ui.text(a, title, 21, Ui.TEXT, true), Ui.lp(-1, -2));
        TextView status = Ui.text(a, hint == null ? "" : hint, 13, Ui.TEXT_3, false);
        LinearLayout.LayoutParams shp = Ui.lp(-1, -2);
        shp.topMargin = Ui.dp(a, 6);
        card.addView(status, shp);

        final StringBuilder buf = new StringBuilder();
        // One slot per allowed digit, so refresh's loop bound equals maxLen.
        final TextView[] dots = new TextView[maxLen];
        LinearLayout dotRow = Ui.row(a);
        dotRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < maxLen; i++) {
            TextView dot = Ui.text(a, "", 22, Ui.TEXT, true);
            dot.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dp = Ui.lp(Ui.dp(a, 40), Ui.dp(a, 48));
            if (i > 0) dp.leftMargin = Ui.dp(a, 10);
            dotRow.addView(dot, dp);
            dots[i] = dot;
        }
        LinearLayout.LayoutParams drp = Ui.lp(-1, -2);
        drp.topMargin = Ui.dp(a, 18);
        card.addView(dotRow, drp);

        // Filled dots get the primary outline; empty required dots the separator, empty optional ones none.
        final Runnable refresh = () -> {
            for (int i = 0; i < dots.length; i++) {
                // Example with minLen 4, maxLen 6 and buffer "12": slots 0–1 show a dot with the
                // primary outline, slots 2–3 the separator outline, and slots 4–5 a transparent
                // outline.
                boolean filled = i < buf.length();
                boolean optional = i >= minLen;
                dots[i].setText(filled ? "●" : "");
                dots[i].setBackground(Ui.roundStroke(a, Ui.FILL, 10,
                        filled ? Ui.PRIMARY : (optional ? 0x00000000 : Ui.SEPARATOR), 1));
            }
        };
        refresh.run();

        // Input shorter than minLen keeps the dialog open and rewrites the status line with the
        // minimum; otherwise the dialog is dismissed before done gets the string.
        final Runnable submit = () -> {
            if (buf.length() < minLen) {
                status.setText("至少输入 " + minLen + " 位数字");
                return;
            }
            dlg.dismiss();
            done.done(buf.toString());
        };

        GridLayout grid = new GridLayout(a);
        grid.setColumnCount(3);
        // Holds the first key added, "1", which receives initial focus once the dialog is shown.
        final View[] firstKey = {null};
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确定"};
        for (String k : keys) {
            // Multi-character labels (删除, 确定) get smaller, non-bold text; digits are 22 and bold.
            final TextView b = Ui.text(a, k, k.length() > 1 ? 16 : 22, Ui.TEXT, k.length() == 1);
            b.setGravity(Gravity.CENTER);
            b.setFocusable(true);
            // Focus state drives the key's fill and text colour; it runs once for the initial look
            // and again on every focus change.
            final Runnable light = () -> {
                boolean f = b.hasFocus();
                b.setBackground(Ui.round(a, f ? Ui.FOCUS_FILL : Ui.FILL, 12));
                b.setTextColor(f ? Ui.ON_FOCUS : Ui.TEXT);
            };
            light.run();
            b.setOnFocusChangeListener((v, hf) -> light.run());
            b.setOnClickListener(v -> {
                if ("删除".equals(k)) {
                    if (buf.length() > 0) buf.setLength(buf.length() - 1);
                    refresh.run();
                } else if ("确定".equals(k)) {
                    submit.run();
                } else if (buf.length() < maxLen) {
                    buf.append(k);
                    refresh.run();
                    if (buf.length() == maxLen) submit.run();
                }
            });
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = Ui.dp(a, 96);
            gp.height = Ui.dp(a, 52);
            int m = Ui.dp(a, 5);
            gp.setMargins(m, m, m, m);
            grid.addView(b, gp);
            if (firstKey[0] == null) firstKey[0] = b;
        }
        LinearLayout.LayoutParams krp = Ui.lp(-2, -2);
        krp.topMargin = Ui.dp(a, 18);
        krp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(grid, krp);

        // Escape and B are consumed on both down and up but dismiss only on up, so done never
        // fires. Other keys act on ACTION_DOWN only, and returning false leaves D-pad keys to
        // normal focus navigation in the grid.
        dlg.setOnKeyListener((d, keyCode, ev) -> {
            if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                if (ev.getAction() == KeyEvent.ACTION_UP) dlg.dismiss();
                return true;
            }
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                if (buf.length() < maxLen) {
                    // Key codes 0–9 are consecutive, so the offset gives the digit: KEYCODE_7
                    // minus KEYCODE_0 is 7, appended as '7'.
                    buf.append((char) ('0' + (keyCode - KeyEvent.KEYCODE_0)));
                    refresh.run();
                    if (buf.length() == maxLen) submit.run();
                }
                return true;
            }
            // The hardware delete key behaves like the 删除 key.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (buf.length() > 0) buf.setLength(buf.length() - 1);
                refresh.run();
                return true;
            }
            return false;
        });

        dlg.setContentView(card);
        Ui.popIn(card);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnDismissListener(di -> {
            // Posting runs the focus request on a later pass of the UI thread's queue rather than
            // inside the dismiss callback.
            if (returnFocus != null) returnFocus.post(returnFocus::requestFocus);
        });
        dlg.show();
        Window win = dlg.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(0x00000000)); // no square blocky backdrop
            // Width is 440dp, or the screen width less 40dp if that is smaller; a 360dp-wide
            // screen gives 320dp.
            int w = Math.min(Ui.dp(a, 440), a.getResources().getDisplayMetrics().widthPixels - Ui.dp(a, 40));
            win.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            win.setDimAmount(0.55f);
        }
        // Starts focus on the keypad so D-pad input lands on a key.
        if (firstKey[0] != null) firstKey[0].requestFocus();
        return dlg;
    }
}
