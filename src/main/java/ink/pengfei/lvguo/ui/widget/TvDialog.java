/*
 * Builds three dialogs for remote-control and D-pad use: a scrollable reader for long text, a
 * cancel/confirm prompt, and a single-choice list. Each one follows the same sequence. It creates
 * a title-less TrackedDialog and stacks views in a rounded column. It then wires keys and
 * dismissal and calls show(). After that it sizes and dims the window and requests the initial
 * focus. readText always hands focus back to a caller-given view after closing, and choose does so
 * only when nothing was picked.
 */
package ink.pengfei.lvguo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;

/**
 * TV 风格的对话框工具。
 */
public final class TvDialog {
    private TvDialog() {}

    /** 长文 · 可滚动阅读。 */
    public static void readText(Activity activity, String titleText, String bodyText, View returnFocus) {
        // Shows bodyText in a scroll pane under titleText. returnFocus must not be null, because
        // the dismiss listener uses it without a check.
        Dialog dialog = new TrackedDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout container = Ui.column(activity);
        Ui.padding(container, 28, 24, 28, 20);
        container.setBackground(Ui.roundStroke(activity, Ui.SURFACE, 16, Ui.SEPARATOR, 1));
        container.addView(Ui.text(activity, titleText, 22, Ui.TEXT, true), Ui.lp(-1, -2));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFocusableInTouchMode(true);
        // The scroll view takes focus itself and blocks its children from taking it, so the up and
        // down keys scroll the pane instead of searching for a focusable child. Being focusable in
        // touch mode lets the final requestFocus succeed even in touch mode.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        scrollView.setScrollbarFadingEnabled(false);
        TextView textView = Ui.text(activity, bodyText, 17, Ui.TEXT_2, false);
        textView.setLineSpacing(Ui.dp(activity, 5), 1f);
        // The 12dp right padding keeps the text clear of the scroll bar, which stays visible
        // because fading is off.
        Ui.padding(textView, 0, 0, 12, 0);
        scrollView.addView(textView, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollParams = Ui.lp(-1, 0, 1);
        scrollParams.topMargin = Ui.dp(activity, 14);
        container.addView(scrollView, scrollParams);

        LinearLayout.LayoutParams hintParams = Ui.lp(-1, -2);
        hintParams.topMargin = Ui.dp(activity, 12);
        container.addView(Ui.text(activity, "上下键滚动 · 返回关闭", 13, Ui.TEXT_3, false), hintParams);

        dialog.setContentView(container);
        dialog.setCanceledOnTouchOutside(false);
        // Escape and gamepad B are consumed on both down and up, so nothing else reacts to them.
        // The dialog closes only on an up event that wasn't canceled. Other keys, Back included,
        // fall through to the dialog's own handling.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) dialog.dismiss();
                return true;
            }
            return false;
        });
        // Posting delays requestFocus until the dismissal has finished, so focus lands back in the
        // activity's window.
        dialog.setOnDismissListener(d -> returnFocus.post(returnFocus::requestFocus));
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 720dp and the screen width minus 40dp. Height is the smaller
            // of 500dp and 76% of the screen height. For example, a 960x540dp screen gives 720dp
            // by about 410dp.
            window.setLayout(Math.min(Ui.dp(activity, 720), metrics.widthPixels - Ui.dp(activity, 40)),
                    Math.min(Ui.dp(activity, 500), (int) (metrics.heightPixels * 0.76f)));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.55f);
        }
        // Focusing the pane first means the arrow keys scroll it right away.
        scrollView.requestFocus();
    }

    /** 简短确认 · 取消 / 确认。 */
    public static Dialog confirm(Activity activity, String titleText, String messageText,
                                String confirmText, Runnable onConfirm) {
        // Builds the prompt and returns the shown dialog so the caller can close it. onConfirm is
        // called without a null check, so it must be set.
        Dialog dialog = new TrackedDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout container = Ui.column(activity);
        Ui.padding(container, 28, 24, 28, 24);
        container.setBackground(Ui.roundStroke(activity, Ui.SURFACE, 16, Ui.SEPARATOR, 1));
        container.addView(Ui.text(activity, titleText, 22, Ui.TEXT, true), Ui.lp(-1, -2));
        // A null or empty message drops the message line, leaving only the title and the buttons.
        if (messageText != null && !messageText.isEmpty()) {
            TextView messageView = Ui.text(activity, messageText, 15, Ui.TEXT_2, false);
            LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = Ui.dp(activity, 14);
            container.addView(messageView, lp);
        }

        LinearLayout buttonRow = Ui.row(activity);
        buttonRow.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams rowParams = Ui.lp(-1, -2); rowParams.topMargin = Ui.dp(activity, 24);
        container.addView(buttonRow, rowParams);

        TextView cancelBtn = Ui.action(activity, "取消", -1, false);
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        buttonRow.addView(cancelBtn, Ui.lp(-2, Ui.dp(activity, 46)));

        TextView confirmBtn = Ui.action(activity, confirmText, -1, false);
        // The dialog closes before onConfirm runs. Cancel never calls onConfirm.
        confirmBtn.setOnClickListener(v -> { dialog.dismiss(); onConfirm.run(); });
        LinearLayout.LayoutParams confirmParams = Ui.lp(-2, Ui.dp(activity, 46));
        confirmParams.leftMargin = Ui.dp(activity, 18);
        buttonRow.addView(confirmBtn, confirmParams);

        dialog.setContentView(container);
        Ui.popIn(container);
        dialog.setCanceledOnTouchOutside(false);
        Ui.closeOnBack(dialog);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is min(520dp, screen width minus 40dp), and the height wraps the content.
            window.setLayout(Math.min(Ui.dp(activity, 520),
                    activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 40)), -2);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.55f);
        }
        // Cancel gets the first focus, so pressing OK straight away cancels rather than confirms.
        cancelBtn.requestFocus();
        return dialog;
    }

    /**
     * 选择列表。可滚动的单选列表，当前值默认聚焦并显示标记；点选即关闭并回调。
     * 未选择就关闭时把焦点还给 {@code returnFocus}。
     */
    public static Dialog choose(Activity activity, String titleText, String messageText,
                                 String[] items, int current, View returnFocus, Pick picker) {
        Dialog dialog = new TrackedDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout container = Ui.column(activity);
        Ui.padding(container, 24, 22, 24, 18);
        container.setBackground(Ui.roundStroke(activity, Ui.SURFACE, 18, Ui.SEPARATOR, 1));

        container.addView(Ui.text(activity, titleText, 21, Ui.TEXT, true), Ui.lp(-1, -2));
        if (messageText != null && !messageText.isEmpty()) {
            TextView sub = Ui.text(activity, messageText, 13, Ui.TEXT_3, false);
            LinearLayout.LayoutParams sp = Ui.lp(-1, -2); sp.topMargin = Ui.dp(activity, 6);
            container.addView(sub, sp);
        }

        ScrollView listScroll = new FocusScrollView(activity);
        listScroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = Ui.column(activity);
        Ui.padding(list, 0, 14, 0, 4);
        listScroll.addView(list);

        // A one-element array lets the click lambdas set the flag. It is set before dismiss, so
        // the dismiss listener can tell that an item was picked and leaves focus alone.
        boolean[] picked = {false};
        View focusTarget = null;
        for (int i = 0; i < items.length; i++) {
            // Copied to a final local so each click listener reports its own row position.
            final int index = i;
            boolean isCurrent = i == current;
            LinearLayout option = Ui.row(activity);
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setFocusable(true);
            Ui.padding(option, 18, 0, 14, 0);
            TextView label = Ui.text(activity, items[i], 17, Ui.TEXT, isCurrent);
            option.addView(label, Ui.lp(0, -2, 1));
            // 当前项显示标记，颜色随焦点经 setColor 更新。
            IconView mark = new IconView(activity, IconView.CHECK, 18);
            // INVISIBLE, unlike GONE, keeps the 18dp slot, so the labels in marked and unmarked
            // rows end at the same place.
            mark.setVisibility(isCurrent ? View.VISIBLE : View.INVISIBLE);
            option.addView(mark, Ui.lp(Ui.dp(activity, 18), Ui.dp(activity, 18)));

            // 聚焦时反白高亮，否则当前项用强调色、其余用正文色。
            Runnable syncColors = () -> {
                boolean focused = option.hasFocus();
                option.setBackground(focused ? Ui.round(activity, Ui.FOCUS_FILL, 12) : null);
                int textColor = focused ? Ui.ON_FOCUS : (isCurrent ? Ui.ACCENT_TEXT : Ui.TEXT);
                label.setTextColor(textColor);
                mark.setColor(textColor);
            };
            // Runs once now to paint the unfocused state, then again on every focus change of the
            // row.
            syncColors.run();
            option.setOnFocusChangeListener((v, hasFocus) -> syncColors.run());
            // picker.pick receives the row's index only after the dialog has been dismissed.
            option.setOnClickListener(v -> { picked[0] = true; dialog.dismiss(); picker.pick(index); });
            LinearLayout.LayoutParams optionParams = Ui.lp(-1, Ui.dp(activity, 50));
            optionParams.bottomMargin = Ui.dp(activity, 4);
            list.addView(option, optionParams);

            // Focus goes to the current row, or else to the first row. With current 2, row 2 is
            // chosen. With current -1, which matches no row, row 0 is chosen and no mark is shown.
            // An empty items array leaves focusTarget null, so nothing is focused.
            if (isCurrent || focusTarget == null && i == 0) focusTarget = option;
        }
        // 列表高度按项数计算（每行 50dp 加 4dp 间距），超出屏幕可用高度时内部滚动。
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Each row is 50dp plus a 4dp bottom margin, and 14dp is the list's top padding. For
        // example, 3 items give 3*54+14 = 176dp, unless the screen height minus 160dp is smaller.
        int listHeight = Math.min(screenHeight - Ui.dp(activity, 160),
                Ui.dp(activity, items.length * 54 + 14));
        container.addView(listScroll, Ui.lp(-1, listHeight));

        dialog.setContentView(container);
        Ui.popIn(container);
        // Unlike the other dialogs, touching outside closes the list, and that counts as no pick.
        dialog.setCanceledOnTouchOutside(true);
        Ui.closeOnBack(dialog);
        // returnFocus may be null here. Focus is restored only when the list closed without a
        // pick.
        dialog.setOnDismissListener(d -> { if (!picked[0] && returnFocus != null) returnFocus.post(returnFocus::requestFocus); });
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(Math.min(Ui.dp(activity, 460),
                    activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 40)), -2);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.55f);
        }
        if (focusTarget != null) focusTarget.requestFocus();
        return dialog;
    }

    /** {@link #choose} 的「选中第 i 项」回调。 */
    public interface Pick { void pick(int index); }
}
