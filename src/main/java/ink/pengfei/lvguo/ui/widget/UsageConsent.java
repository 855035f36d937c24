/*
 * Shows a blocking usage notice that can be left only by agreeing or by exiting. Agreeing stores
 * the usage_consent flag through App.prefs(), closes the dialog and then runs onAgree. Refusing or
 * pressing Back closes the dialog and finishes the activity without calling onAgree. The dialog
 * can't be cancelled or closed by touching outside, and the Agree button starts with focus.
 */
package ink.pengfei.lvguo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;

/**
 * 使用须知弹窗，带可滚动正文；返回键或不同意即退出。
 */
public final class UsageConsent {
    private UsageConsent() {}

    /** 必须展示并同意后继续；不同意只能退出程序。 */
    public static void show(Activity activity, Runnable onAgree) {
        // Returns right after showing, so any work that depends on consent has to go in onAgree.
        Dialog dlg = new TrackedDialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout container = Ui.column(activity);
        Ui.padding(container, 28, 24, 28, 24);
        container.setBackground(Ui.roundStroke(activity, Ui.SURFACE, 18, Ui.SEPARATOR, 1));

        container.addView(Ui.text(activity, "使用须知", 24, Ui.TEXT, true), Ui.lp(-1, -2));

        ScrollView scroll = new FocusScrollView(activity);
        scroll.setFillViewport(false);
        TextView body = Ui.text(activity,
                "\u672c\u8f6f\u4ef6\u4ec5\u4f9b\u4e2a\u4eba\u5b66\u4e60\u3001\u6280\u672f\u7814\u7a76\u4e0e\u4ea4\u6d41\u4f7f\u7528\u3002\u8bf7\u9075\u5b88\u9002\u7528\u7684\u6cd5\u5f8b\u6cd5\u89c4\uff0c\u5c0a\u91cd\u8457\u4f5c\u6743\u53ca\u5176\u4ed6\u5408\u6cd5\u6743\u76ca\uff1b\u672a\u7ecf\u6388\u6743\uff0c\u4e0d\u5f97\u590d\u5236\u3001\u4f20\u64ad\u6216\u4ee5\u5176\u4ed6\u65b9\u5f0f\u4f7f\u7528\u53d7\u4fdd\u62a4\u7684\u5185\u5bb9\uff0c\u4e0d\u5f97\u5229\u7528\u672c\u8f6f\u4ef6\u4ece\u4e8b\u4efb\u4f55\u8fdd\u6cd5\u3001\u4fb5\u6743\u6d3b\u52a8\u3002\n\n\u7ee7\u7eed\u4f7f\u7528\u524d\uff0c\u8bf7\u9605\u8bfb\u5e76\u540c\u610f\u4e0a\u8ff0\u8bf4\u660e\u3002",
                16, Ui.TEXT_2, false);
        body.setLineSpacing(Ui.dp(activity, 6), 1f);
        scroll.addView(body);
        LinearLayout.LayoutParams scrollParams = Ui.lp(-1, -2);
        scrollParams.topMargin = Ui.dp(activity, 18);
        // The text pane height is clamped between 96dp and 180dp: the screen height minus 220dp,
        // raised to at least 96dp and capped at 180dp. A 360dp-tall screen gives 140dp, and a
        // 540dp one gives 180dp.
        scrollParams.height = Math.min(Ui.dp(activity, 180),
                Math.max(Ui.dp(activity, 96), activity.getResources().getDisplayMetrics().heightPixels - Ui.dp(activity, 220)));
        container.addView(scroll, scrollParams);

        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams rowParams = Ui.lp(-1, -2);
        rowParams.topMargin = Ui.dp(activity, 24);
        container.addView(row, rowParams);

        TextView reject = Ui.action(activity, "不同意并退出", -1, false);
        reject.setOnClickListener(v -> {
            dlg.dismiss();
            // Refusing writes no flag; it only closes the dialog and finishes the activity.
            activity.finish();
        });
        row.addView(reject, Ui.lp(-2, Ui.dp(activity, 46)));

        TextView agree = Ui.action(activity, "同意并继续", -1, true);
        // Focusable in touch mode, so the final requestFocus also works while the device is in
        // touch mode.
        agree.setFocusableInTouchMode(true);
        agree.setOnClickListener(v -> {
            // The flag is stored before the dialog closes and before onAgree runs.
            App.prefs().edit().putBoolean("usage_consent", true).apply();
            dlg.dismiss();
            onAgree.run();
        });
        LinearLayout.LayoutParams agreeParams = Ui.lp(-2, Ui.dp(activity, 46));
        agreeParams.leftMargin = Ui.dp(activity, 16);
        row.addView(agree, agreeParams);

        dlg.setContentView(container);
        Ui.popIn(container);
        // With cancel turned off, Back no longer closes the dialog by itself, so the key listener
        // below handles it.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        // Back is consumed on both down and up and acts only on up, doing the same as refusing:
        // close the dialog, then finish the activity. Other keys pass through.
        dlg.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dlg.dismiss();
                activity.finish();
            }
            return true;
        });
        dlg.show();

        Window window = dlg.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(Math.min(Ui.dp(activity, 560),
                    activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 40)), -2);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // A dim of 0.80 is heavier than the 0.55 used by the other dialogs and hides more of
            // the screen behind.
            window.setDimAmount(0.80f);
        }
        // Agree starts focused, so pressing OK on the remote accepts.
        agree.requestFocus();
    }
}
