package ink.pengfei.lvguo.update;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.ProgressTrack;

/**
 * 更新流程的弹窗：标题、正文、进度条（首次 setProgress 时出现）和一排按钮。
 * 构造即显示；点按钮先执行动作再关闭，无论怎样关闭都只回调一次 onDismiss。
 */
final class UpdateDialog {

    /** 按钮：文字、是否主按钮、点击动作（可为 null，只关闭）。 */
    static final class Btn {
        final String label;
        final boolean primary;
        final Runnable action;

        Btn(String label, boolean primary, Runnable action) {
            this.label = label;
            this.primary = primary;
            this.action = action;
        }
    }

    private final Dialog dialog;
    private final TextView body;
    private final ProgressTrack progress;
    private final Runnable onDismiss;
    private boolean dismissed;

    UpdateDialog(Activity activity, String title, String bodyText, boolean detailsMono,
                 Runnable onDismiss, Btn... buttons) {
        this.onDismiss = onDismiss;
        dialog = new TrackedDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout card = Ui.column(activity);
        Ui.padding(card, 28, 24, 28, 22);
        card.setBackground(Ui.roundStroke(activity, Ui.SURFACE, 18, Ui.SEPARATOR, 1));
        card.addView(Ui.text(activity, title, 21, Ui.TEXT, true), Ui.lp(-1, -2));

        body = Ui.text(activity, bodyText, 15, Ui.TEXT_2, false);
        if (detailsMono) body.setTypeface(Typeface.MONOSPACE);
        LinearLayout.LayoutParams bp = Ui.lp(-1, -2);
        bp.topMargin = Ui.dp(activity, 12);
        card.addView(body, bp);

        progress = new ProgressTrack(activity);
        progress.setEdgeToEdge(true);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams pp = Ui.lp(-1, Ui.dp(activity, 4));
        pp.topMargin = Ui.dp(activity, 16);
        card.addView(progress, pp);

        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.END);
        LinearLayout.LayoutParams rp = Ui.lp(-1, -2);
        rp.topMargin = Ui.dp(activity, 22);
        card.addView(row, rp);

        TextView focus = null;
        for (Btn b : buttons) {
            TextView v = Ui.action(activity, b.label, -1, b.primary);
            Ui.buttonState(v, false, b.primary);
            v.setOnFocusChangeListener((view, hasFocus) -> Ui.buttonState(v, hasFocus, b.primary));
            // The action runs before the dialog closes, so onDismiss sees what it changed.
            v.setOnClickListener(view -> {
                if (b.action != null) b.action.run();
                dismiss();
            });
            LinearLayout.LayoutParams lp = Ui.lp(-2, Ui.dp(activity, 44));
            if (row.getChildCount() > 0) lp.leftMargin = Ui.dp(activity, 14);
            row.addView(v, lp);
            if (focus == null || b.primary) focus = v;
        }

        dialog.setContentView(card);
        Ui.popIn(card);
        dialog.setCanceledOnTouchOutside(false);
        Ui.closeOnBack(dialog);
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(Math.min(Ui.dp(activity, 520),
                    activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 40)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.55f);
        }
        // Focusable in touch mode, so the request holds before the first D-pad key.
        if (focus != null) { focus.setFocusableInTouchMode(true); focus.requestFocus(); }
    }

    boolean showing() { return dialog.isShowing(); }

    /** fraction 为 0..1，text 替换正文。 */
    void setProgress(float fraction, String text) {
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * 1000));
        body.setText(text);
    }

    void dismiss() {
        try { dialog.dismiss(); } catch (Throwable ignored) {}
        finish();
    }

    private void finish() {
        if (dismissed) return;
        dismissed = true;
        if (onDismiss != null) onDismiss.run();
    }
}
