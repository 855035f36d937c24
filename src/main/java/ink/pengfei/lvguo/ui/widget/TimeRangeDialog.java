/*
 * Shows a modal, keyboard-driven picker for a time range and reports start and end as minutes of
 * day through Pick. Four cells (start hour, start minute, end hour, end minute) share one time
 * array and one pending-digit array. Key and focus listeners change those arrays and rerun a
 * single render routine, which repaints the cells and recomputes the summary line. Typing or Enter
 * moves focus left to right across the cells and finally to the confirm action. The confirm action
 * refuses equal start and end, while an end earlier than the start is accepted and summarized as
 * ending the next day.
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

/** A start and an end time picked as four focusable spinner cells on one
 *  line (HH : mm ~ HH : mm). Start and end must differ; an end before the
 *  start means the range ends on the next day. */
public final class TimeRangeDialog {
    private TimeRangeDialog() {
    }

    /**
     * Receives start and end as minutes since midnight, each in 0..1439. They always differ, and
     * endMinute < startMinute means the range crosses midnight.
     */
    public interface Pick { void pick(int startMinute, int endMinute); }

    /**
     * Both input minutes may be any int and are wrapped into one day. subtitle is shown as given,
     * and returnFocus may be null. pick runs only from the confirm action, after dismissal, and
     * any dismissal posts focus back to returnFocus.
     */
    public static Dialog show(Activity activity, String title, String subtitle,
                              int startMinute, int endMinute,
                              View returnFocus, Pick pick) {
        Dialog dialog = new TrackedDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = Ui.column(activity);
        Ui.padding(root, 28, 24, 28, 22);
        root.setBackground(Ui.roundStroke(activity, Ui.SURFACE, 18, Ui.SEPARATOR, 1));
        root.addView(Ui.text(activity, title, 21, Ui.TEXT, true),
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = Ui.text(activity, subtitle, 13, Ui.TEXT_3, false);
        LinearLayout.LayoutParams hintParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = Ui.dp(activity, 6);
        root.addView(hint, hintParams);

        // Digit order: sh sm eh em; separator after index 0 and 2, tilde after 1.
        final int[] time = new int[4];
        // Double modulo maps negatives into one day: -60 gives 1380, i.e. 23:00; 1500 gives 60,
        // i.e. 01:00.
        int safeStart = ((startMinute % 1440) + 1440) % 1440;
        int safeEnd = ((endMinute % 1440) + 1440) % 1440;
        time[0] = safeStart / 60;
        time[1] = safeStart % 60;
        time[2] = safeEnd / 60;
        time[3] = safeEnd % 60;
        // Per cell, a first typed digit waiting for its partner, or -1; while set, it is shown in
        // place of the stored value.
        final int[] pending = {-1, -1, -1, -1};
        TextView[] cells = new TextView[4];
        IconView[][] arrows = new IconView[4][2];

        // One compact line: "HH:mm ~ HH:mm" where every number is its own
        // spinner cell.
        LinearLayout timeRow = Ui.row(activity);
        timeRow.setGravity(Gravity.CENTER);
        for (int field = 0; field < 2; field++) {
            LinearLayout column = Ui.column(activity);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView caption = Ui.text(activity, field == 0 ? "开始" : "结束", 14, Ui.TEXT_2, true);
            caption.setGravity(Gravity.CENTER);
            column.addView(caption, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout digitColumn = Ui.row(activity);
            digitColumn.setGravity(Gravity.CENTER);
            for (int part = 0; part < 2; part++) {
                // Flattens the nested loops into the order sh, sm, eh, em, so even indices are
                // hours and odd ones minutes; the listeners and next rely on this.
                int index = field * 2 + part;
                if (part == 1) {
                    TextView colon = Ui.text(activity, ":", 30, Ui.TEXT_2, true);
                    colon.setGravity(Gravity.CENTER);
                    digitColumn.addView(colon, Ui.lp(Ui.dp(activity, 14), ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                LinearLayout digit = Ui.column(activity);
                digit.setGravity(Gravity.CENTER_HORIZONTAL);
                // Each cell's chevrons are tinted transparent unless that cell is focused, which
                // keeps the row's layout fixed.
                IconView up = new IconView(activity, IconView.CHEVRON_RIGHT, 18);
                up.setRotation(-90f);
                digit.addView(up, Ui.lp(Ui.dp(activity, 18), Ui.dp(activity, 18)));
                TextView cell = Ui.text(activity, "", 32, Ui.TEXT, true);
                cell.setGravity(Gravity.CENTER);
                cell.setFocusable(true);
                // Tabular figures fix digit widths, so stepping a value does not reflow the row.
                cell.setFontFeatureSettings("tnum");
                LinearLayout.LayoutParams cellParams = Ui.lp(Ui.dp(activity, 64), Ui.dp(activity, 64));
                cellParams.topMargin = Ui.dp(activity, 4);
                cellParams.bottomMargin = Ui.dp(activity, 4);
                digit.addView(cell, cellParams);
                IconView down = new IconView(activity, IconView.CHEVRON_RIGHT, 18);
                down.setRotation(90f);
                digit.addView(down, Ui.lp(Ui.dp(activity, 18), Ui.dp(activity, 18)));
                digitColumn.addView(digit, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                cells[index] = cell;
                arrows[index][0] = up;
                arrows[index][1] = down;
            }
            column.addView(digitColumn, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            timeRow.addView(column, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The tilde is added only after the start column, so the row reads start ~ end.
            if (field == 0) {
                TextView tilde = Ui.text(activity, "~", 30, Ui.TEXT_2, true);
                tilde.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams tildeParams = Ui.lp(Ui.dp(activity, 36),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tildeParams.topMargin = Ui.dp(activity, 4);
                timeRow.addView(tilde, tildeParams);
            }
        }
        LinearLayout.LayoutParams timeRowParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        timeRowParams.topMargin = Ui.dp(activity, 18);
        root.addView(timeRow, timeRowParams);

        // Left empty here; render fills it on every repaint.
        TextView summary = Ui.text(activity, "", 14, Ui.TEXT_2, false);
        summary.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams summaryParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = Ui.dp(activity, 10);
        root.addView(summary, summaryParams);

        // Repaints all four cells and highlights the focused one, then rewrites the summary from
        // time alone, ignoring pending digits.
        Runnable render = () -> {
            for (int i = 0; i < 4; i++) {
                boolean focused = cells[i].hasFocus();
                cells[i].setText(pending[i] >= 0 ? String.valueOf(pending[i])
                        : String.format(Locale.US, "%02d", time[i]));
                cells[i].setBackground(Ui.round(activity, focused ? Ui.FOCUS_FILL : Ui.FILL, 14));
                cells[i].setTextColor(focused ? Ui.ON_FOCUS : Ui.TEXT);
                int arrow = focused ? Ui.TEXT_2 : 0x00000000;
                arrows[i][0].setColor(arrow);
                arrows[i][1].setColor(arrow);
            }
            int startTotal = time[0] * 60 + time[1];
            int endTotal = time[2] * 60 + time[3];
            // Equal start and end get an error line instead of a duration; the confirm action
            // checks the same condition.
            if (startTotal == endTotal) {
                summary.setText("开始与结束时间不能相同");
            } else {
                // Duration wraps past midnight: 22:00 (1320) to 06:30 (390) gives 390 - 1320 =
                // -930, then +1440 = 510 minutes. That is shown as 8 hours 30 minutes, with the
                // next-day label because end < start.
                int span = ((endTotal - startTotal) % 1440 + 1440) % 1440;
                StringBuilder built = new StringBuilder(endTotal < startTotal ? "次日结束 · " : "当日结束 · ");
                // The hour part is omitted when zero and the minute part when zero, with a
                // separating space only when both appear: a span of 45 shows only the minute text,
                // and 120 shows only 2 hours.
                built.append("共 ").append(span / 60 > 0 ? span / 60 + " 小时" : "");
                if (span % 60 > 0) {
                    built.append(span / 60 > 0 ? " " : "").append(span % 60).append(" 分钟");
                }
                summary.setText(built.toString());
            }
        };

        LinearLayout actions = Ui.row(activity);
        actions.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams actionParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = Ui.dp(activity, 20);
        root.addView(actions, actionParams);
        TextView cancel = Ui.action(activity, "取消", -1, false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 46)));
        TextView save = Ui.action(activity, "确定", -1, false);
        // Equal times keep the dialog open and rerun render so the error summary is current;
        // otherwise the dialog is dismissed first and then the range is reported.
        save.setOnClickListener(v -> {
            int from = time[0] * 60 + time[1];
            int to = time[2] * 60 + time[3];
            if (from == to) {
                render.run();
                return;
            }
            dialog.dismiss();
            pick.pick(from, to);
        });
        LinearLayout.LayoutParams saveParams = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 46));
        saveParams.leftMargin = Ui.dp(activity, 18);
        actions.addView(save, saveParams);

        for (int part = 0; part < 4; part++) {
            final int index = part;
            // Even index is an hour and wraps at 24; odd index is a minute and wraps at 60.
            final int max = part % 2 == 0 ? 24 : 60;
            // Focus moving into or out of a cell drops its half-typed digit, and render then moves
            // the highlight.
            cells[part].setOnFocusChangeListener((v, hasFocus) -> {
                pending[index] = -1;
                render.run();
            });
            cells[part].setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1;
                    pending[index] = -1;
                    // From the fourth auto-repeat on, a held minute key snaps to five-minute
                    // marks. Up from 58 gives slot 12, i.e. 0; down from 10 gives slot 1, i.e. 05.
                    if (index % 2 == 1 && event.getRepeatCount() >= 3) {
                        // Held key: jump to the next / previous multiple of five minutes.
                        int minuteStep = 5;
                        int slot = direction > 0 ? time[index] / minuteStep + 1
                                : (time[index] + minuteStep - 1) / minuteStep - 1;
                        time[index] = (slot * minuteStep % 60 + 60) % 60;
                    } else {
                        // Single step with wrap: minute 59 up gives 60 % 60 = 0, and the second
                        // line turns -1 into max - 1 on the way down.
                        time[index] = (time[index] + direction) % max;
                        time[index] = (time[index] + max) % max;
                    }
                    render.run();
                    return true;
                }
                // A digit above firstLimit completes the value at once (hour 8 gives 08).
                // Otherwise it waits for a second digit, and the pair is clamped to max - 1: hour
                // 2 then 7 gives 27, which becomes 23. Completion moves on via next.
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    int digit = keyCode - KeyEvent.KEYCODE_0;
                    // A first hour digit above 2, or a first minute digit above 5,
                    // is already a complete one-digit value.
                    int firstLimit = index % 2 == 0 ? 2 : 5;
                    if (pending[index] < 0) {
                        if (digit > firstLimit) {
                            time[index] = digit;
                            pending[index] = -1;
                            next(index, cells, save);
                        } else {
                            pending[index] = digit;
                        }
                    } else {
                        time[index] = Math.min(max - 1, pending[index] * 10 + digit);
                        pending[index] = -1;
                        next(index, cells, save);
                    }
                    render.run();
                    return true;
                }
                // Left and right walk the cells in index order. Left on the first cell is consumed
                // to keep focus in the row; right on the last cell is not handled and falls to
                // default focus search.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && index < 3) {
                    cells[index + 1].requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index > 0) {
                    cells[index - 1].requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index == 0) {
                    return true;
                }
                // Enter commits a pending digit as a one-digit value (1 then Enter gives 01) and
                // advances even with nothing pending, so repeated Enter walks to the confirm
                // action.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (pending[index] >= 0) {
                        time[index] = pending[index];
                        pending[index] = -1;
                        render.run();
                    }
                    next(index, cells, save);
                    return true;
                }
                return false;
            });
        }
        // Initial paint; the requestFocus after show repaints with the highlight through the focus
        // listener.
        render.run();

        dialog.setContentView(root);
        Ui.popIn(root);
        dialog.setCanceledOnTouchOutside(false);
        Ui.closeOnBack(dialog);
        // Posted, so the caller's view regains focus after the dismissal callback has returned.
        dialog.setOnDismissListener(d -> {
            if (returnFocus != null) {
                returnFocus.post(returnFocus::requestFocus);
            }
        });
        dialog.show();
        // Layout is applied after show(). Width is 520dp capped at screen width minus 40dp: at
        // density 2 on a 960px screen, min(1040, 880) gives 880px. The transparent background lets
        // the rounded root drawable show its own corners.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int defaultWidth = 520;
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.min(Ui.dp(activity, defaultWidth),
                    screenWidth - Ui.dp(activity, 40)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int flagDimBehind = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.addFlags(flagDimBehind);
            window.setDimAmount(0.55f);
        }
        // Entry starts on the start-hour cell.
        cells[0].requestFocus();
        return dialog;
    }

    /**
     * Moves focus to the following cell, or from the end-minute cell to the confirm action.
     */
    private static void next(int index, TextView[] cells, View save) {
        if (index < 3) {
            cells[index + 1].requestFocus();
        } else {
            save.requestFocus();
        }
    }
}
