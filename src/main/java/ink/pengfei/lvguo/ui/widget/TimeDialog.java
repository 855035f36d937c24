/*
 * Shows a modal, keyboard-driven picker for one time of day and reports the chosen minute of day
 * through Pick when the confirm action is pressed. The show method builds the view tree and keeps
 * the hour and minute in a shared two-slot array. A second array holds half-typed digits. Key and
 * focus listeners on the two cells change those arrays and then rerun one render routine. As
 * values are completed, by typing or by Enter, focus moves from the hour cell to the minute cell
 * to the confirm action. Any dismissal posts a focus request back to returnFocus when one is
 * given.
 */
package ink.pengfei.lvguo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;

import java.util.Locale;

/** Minute-of-day picker where the hour and the minute are two independently
 *  focusable spinner cells. */
public final class TimeDialog {
    private TimeDialog() {
    }

    /**
     * Receives hour × 60 + minute; every path below keeps hour in 0..23 and minute in 0..59, so
     * the value is in 0..1439.
     */
    public interface Pick { void pick(int minuteOfDay); }

    /**
     * Builds, shows and returns the dialog. minuteOfDay may be any int and is wrapped into one day
     * first. subtitle falls back to a key-usage hint when null or empty, and returnFocus may be
     * null. pick runs only from the confirm action, after dismissal.
     */
    public static Dialog show(Activity activity, String title, String subtitle,
                              int minuteOfDay, View returnFocus, Pick pick) {
        Dialog dialog = new TrackedDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = Ui.column(activity);
        Ui.padding(root, 28, 24, 28, 22);
        root.setBackground(Ui.roundStroke(activity, Ui.SURFACE, 18, Ui.SEPARATOR, 1));
        root.addView(Ui.text(activity, title, 21, Ui.TEXT, true),
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = Ui.text(activity,
                subtitle == null || subtitle.isEmpty()
                        ? "上下键调整，左右键切换时 / 分；也可以直接按数字键"
                        : subtitle, 13, Ui.TEXT_3, false);
        LinearLayout.LayoutParams hintParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = Ui.dp(activity, 6);
        root.addView(hint, hintParams);

        // Double modulo maps negatives into 0..1439 before splitting into {hour, minute}: -30
        // gives 1410, i.e. 23:30; 1500 gives 60, i.e. 01:00.
        final int[] time = {(minuteOfDay % 1440 + 1440) % 1440 / 60,
                (minuteOfDay % 1440 + 1440) % 1440 % 60};
        // Per cell, a first typed digit still waiting for its second one, or -1 when none; while
        // set, it is shown instead of the stored value.
        final int[] pending = {-1, -1};
        LinearLayout digits = Ui.row(activity);
        digits.setGravity(Gravity.CENTER);
        TextView[] cells = new TextView[2];
        // Up/down chevrons per cell stay in the layout but are tinted transparent unless their
        // cell has focus, so nothing shifts when focus moves.
        IconView[][] arrows = new IconView[2][2];
        for (int part = 0; part < 2; part++) {
            if (part == 1) {
                TextView colon = Ui.text(activity, ":", 44, Ui.TEXT_2, true);
                colon.setGravity(Gravity.CENTER);
                digits.addView(colon, Ui.lp(Ui.dp(activity, 40), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout column = Ui.column(activity);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            // The right-pointing chevron is rotated -90° here to point up, and +90° below to point
            // down.
            IconView up = new IconView(activity, IconView.CHEVRON_RIGHT, 20);
            up.setRotation(-90f);
            column.addView(up, Ui.lp(Ui.dp(activity, 20), Ui.dp(activity, 20)));
            TextView cell = Ui.text(activity, "", 44, Ui.TEXT, true);
            cell.setGravity(Gravity.CENTER);
            cell.setFocusable(true);
            // Tabular figures give every digit the same width, so the text does not jitter while
            // stepping.
            cell.setFontFeatureSettings("tnum");
            LinearLayout.LayoutParams cellParams = Ui.lp(Ui.dp(activity, 116), Ui.dp(activity, 84));
            cellParams.topMargin = Ui.dp(activity, 6);
            cellParams.bottomMargin = Ui.dp(activity, 6);
            column.addView(cell, cellParams);
            IconView down = new IconView(activity, IconView.CHEVRON_RIGHT, 20);
            down.setRotation(90f);
            column.addView(down, Ui.lp(Ui.dp(activity, 20), Ui.dp(activity, 20)));
            digits.addView(column, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            cells[part] = cell;
            arrows[part][0] = up;
            arrows[part][1] = down;
        }
        LinearLayout.LayoutParams digitsParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        digitsParams.topMargin = Ui.dp(activity, 20);
        root.addView(digits, digitsParams);

        // Repaints both cells from time and pending and highlights the focused one. Every mutation
        // path below calls it, and because it reads hasFocus, the focus listeners rerun it
        // whenever focus moves.
        Runnable render = () -> {
            for (int i = 0; i < 2; i++) {
                boolean focused = cells[i].hasFocus();
                String value = pending[i] >= 0 ? String.valueOf(pending[i])
                        : String.format(Locale.US, "%02d", time[i]);
                cells[i].setText(value);
                cells[i].setBackground(Ui.round(activity, focused ? Ui.FOCUS_FILL : Ui.FILL, 16));
                cells[i].setTextColor(focused ? Ui.ON_FOCUS : Ui.TEXT);
                int arrow = focused ? Ui.TEXT_2 : 0x00000000;
                arrows[i][0].setColor(arrow);
                arrows[i][1].setColor(arrow);
            }
        };

        LinearLayout actions = Ui.row(activity);
        actions.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams actionParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = Ui.dp(activity, 24);
        root.addView(actions, actionParams);
        TextView cancel = Ui.action(activity, "取消", -1, false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 46)));
        TextView save = Ui.action(activity, "确定", -1, false);
        // The result is built from time alone; dismissal happens before pick runs.
        save.setOnClickListener(v -> {
            dialog.dismiss();
            pick.pick(time[0] * 60 + time[1]);
        });
        LinearLayout.LayoutParams saveParams = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 46));
        saveParams.leftMargin = Ui.dp(activity, 18);
        actions.addView(save, saveParams);

        for (int part = 0; part < 2; part++) {
            final int index = part;
            // Exclusive upper bound for wrap-around: 24 for the hour cell, 60 for the minute cell.
            final int max = part == 0 ? 24 : 60;
            // Entering or leaving a cell drops any half-typed digit in it, so a lone first digit
            // is discarded if focus moves away without Enter.
            cells[part].setOnFocusChangeListener((v, hasFocus) -> {
                pending[index] = -1;
                render.run();
            });
            cells[part].setOnKeyListener((v, keyCode, event) -> {
                // Key-up events return false and get default handling; each press acts on its
                // ACTION_DOWN and on any auto-repeats.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1;
                    pending[index] = -1;
                    // From the fourth auto-repeat on, a held key on the minute cell snaps to
                    // five-minute marks. Up from 07 gives slot 2, i.e. 10; down from 07 gives slot
                    // 1, i.e. 05; down from 00 gives slot -1, i.e. 55 after the wrap.
                    if (index == 1 && event.getRepeatCount() >= 3) {
                        // Held key: jump to the next / previous multiple of five minutes.
                        int minuteStep = 5;
                        int slot = direction > 0 ? time[1] / minuteStep + 1
                                : (time[1] + minuteStep - 1) / minuteStep - 1;
                        time[1] = (slot * minuteStep % 60 + 60) % 60;
                    } else {
                        // Single step with wrap in both directions: hour 0 stepped down gives -1 %
                        // 24 = -1, then (-1 + 24) % 24 = 23.
                        time[index] = (time[index] + direction) % max;
                        time[index] = (time[index] + max) % max;
                    }
                    render.run();
                    return true;
                }
                // A digit above firstLimit completes the value at once (7 in the hour cell sets
                // 07). Otherwise it waits as pending and combines with the next digit, clamped to
                // max - 1: 2 then 9 gives 29, which becomes 23, and 5 then 9 in minutes gives 59.
                // Completion moves focus on via advance.
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    int digit = keyCode - KeyEvent.KEYCODE_0;
                    // The first digit of a two-digit value is 0-2 (hour) or 0-5
                    // (minute); anything above is clearly a one-digit value.
                    int firstLimit = index == 0 ? 2 : 5;
                    if (pending[index] < 0) {
                        if (digit > firstLimit) {
                            time[index] = digit;
                            pending[index] = -1;
                            advance(index, cells, save);
                        } else {
                            pending[index] = digit;
                        }
                    } else {
                        time[index] = Math.min(max - 1, pending[index] * 10 + digit);
                        pending[index] = -1;
                        advance(index, cells, save);
                    }
                    render.run();
                    return true;
                }
                // Left on the hour cell is consumed so focus stays inside the picker; right on the
                // minute cell is not handled here and falls to default focus search.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && index == 0) {
                    cells[1].requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index == 1) {
                    cells[0].requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index == 0) {
                    return true;
                }
                // Enter commits a pending digit as a one-digit value (2 then Enter gives 02) and
                // advances even when nothing was pending.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (pending[index] >= 0) {
                        time[index] = pending[index];
                        pending[index] = -1;
                        render.run();
                    }
                    advance(index, cells, save);
                    return true;
                }
                return false;
            });
        }
        // First paint before showing; the later requestFocus fires the focus listener, which
        // paints again with the highlight.
        render.run();

        dialog.setContentView(root);
        Ui.popIn(root);
        dialog.setCanceledOnTouchOutside(false);
        Ui.closeOnBack(dialog);
        // The focus request is posted, so it runs after the dismissal callback has returned rather
        // than inside it.
        dialog.setOnDismissListener(d -> {
            if (returnFocus != null) {
                returnFocus.post(returnFocus::requestFocus);
            }
        });
        dialog.show();
        // Layout is applied after show(). Width is 440dp capped at screen width minus 40dp: on a
        // 720px screen at density 2, min(880, 640) gives 640px. The transparent background lets
        // the rounded root drawable show its own corners.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int defaultWidth = 440;
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.min(Ui.dp(activity, defaultWidth),
                    screenWidth - Ui.dp(activity, 40)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int flagDimBehind = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.addFlags(flagDimBehind);
            window.setDimAmount(0.55f);
        }
        // Entry starts on the hour cell.
        cells[0].requestFocus();
        return dialog;
    }

    /**
     * Moves focus once a value is completed: from hour to minute, and from minute to the confirm
     * action.
     */
    private static void advance(int index, TextView[] cells, View save) {
        if (index == 0) {
            cells[1].requestFocus();
        } else {
            save.requestFocus();
        }
    }
}
