/*
 * Shows a modal login prompt card with a dismiss button and a login button that opens
 * LoginActivity. Both public entry points first check that the host activity is still alive and
 * then share one builder. Only the first-visit path also checks the session and a stored
 * preference flag, and it writes that flag on every way of closing. Every close path except the
 * login button runs the optional afterClose callback.
 */
package ink.pengfei.lvguo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.ui.LoginActivity;
import ink.pengfei.lvguo.ui.Ui;

/**
 * 「登录」引导弹层：说明登录后可同步收藏与进度；点「立即登录」跳登录页。
 */
public final class LoginPrompt {

    /**
     * Preference key that, once true, stops showIfFirstVisit from showing the prompt again. Only
     * dialogs built with markSeenDismiss set to true write it.
     */
    private static final String PREF_DISMISSED = "login_prompt_dismissed";

    /**
     * Not instantiable; everything is reached through the static methods.
     */
    private LoginPrompt() {}

    /**
     * 未登录且从未关闭过引导时弹出（关闭后以 pref 标记，不再弹）。
     * afterClose：用“暂不/返回”关闭弹层时回调；“立即登录”只关闭弹层，不触发它。
     */
    public static void showIfFirstVisit(Activity host, Runnable afterClose) {
        // A finishing or destroyed activity cannot show a new dialog window, so the prompt is
        // skipped silently.
        if (host == null || host.isFinishing() || host.isDestroyed())
            return;
        if (Session.loggedIn())
            return; // 已登录：什么都不做
        if (App.prefs().getBoolean(PREF_DISMISSED, false))
            return; // 已提示过：什么都不做
        show(host, "登录红果账号", "无需登录即可直接免费看剧；登录后可同步手机红果的收藏、追剧进度与预约提醒。",
                "暂不登录，直接看", true, afterClose);
    }

    /**
     * 通用引导：<b>不看登录状态</b>，直接弹出。点“暂不”关闭；点“立即登录”跳登录页。
     *
     * 皮肤与 showIfFirstVisit 一致。
     */
    public static void showForFeature(Activity host, String message) {
        if (host == null || host.isFinishing() || host.isDestroyed())
            return;
        // Passes false for markSeenDismiss and no callback, so closing this prompt never sets the
        // first-visit flag and notifies nobody.
        show(host, "登录红果账号", message, "暂不登录", false, null);
    }

    /**
     * markSeenDismiss decides whether each close path, the login button included, records
     * PREF_DISMISSED. afterClose runs after the dismiss button, a back-type key or an outside tap,
     * and never after the login button.
     */
    private static void show(Activity host, String title, String message, String dismissText,
            boolean markSeenDismiss, Runnable afterClose) {
        Dialog d = new Dialog(host);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout card = Ui.column(host);
        Ui.padding(card, 26, 22, 26, 22);
        card.setBackground(Ui.roundStroke(host, Ui.SURFACE, 18, Ui.SEPARATOR, 1));
        card.addView(Ui.text(host, title, 21, Ui.TEXT, true), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView body = Ui.text(host, message, 15, Ui.TEXT_2, false);
        body.setLineSpacing(Ui.dp(host, 5), 1.0f);
        LinearLayout.LayoutParams bp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = Ui.dp(host, 12);
        card.addView(body, bp);

        LinearLayout btns = Ui.row(host);
        btns.setGravity(Gravity.END);
        LinearLayout.LayoutParams brp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        brp.topMargin = Ui.dp(host, 22);
        card.addView(btns, brp);

        TextView later = Ui.action(host, dismissText, -1, false);
        // The order is flag, then dismiss, then callback, so the callback sees the dialog already
        // closed. dismiss() does not fire the cancel listener below, so the callback runs only
        // once here.
        later.setOnClickListener(v -> {
            if (markSeenDismiss)
                App.prefs().edit().putBoolean(PREF_DISMISSED, true).apply();
            d.dismiss();
            // 关闭后接着执行回调
            if (afterClose != null)
                afterClose.run();
        });
        btns.addView(later, Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(host, 44)));

        TextView login = Ui.action(host, "立即登录", -1, true);
        // Lets the button take focus in touch mode too, so the requestFocus at the end makes it
        // the default target for keys.
        login.setFocusableInTouchMode(true);
        login.setOnClickListener(v -> {
            if (markSeenDismiss)
                App.prefs().edit().putBoolean(PREF_DISMISSED, true).apply();
            d.dismiss();
            host.startActivity(new Intent(host, LoginActivity.class));
        });
        LinearLayout.LayoutParams lbp = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(host, 44));
        lbp.leftMargin = Ui.dp(host, 14);
        btns.addView(login, lbp);

        d.setContentView(card);
        Ui.popIn(card);
        d.setCanceledOnTouchOutside(true);
        // Reached by a tap outside the card, which cancels the dialog. The dialog is already
        // closing, so no dismiss call is needed.
        d.setOnCancelListener(v -> {
            if (markSeenDismiss)
                App.prefs().edit().putBoolean(PREF_DISMISSED, true).apply();
            if (afterClose != null)
                afterClose.run(); // 取消视同“暂不”
        });
        d.setOnKeyListener((dialog, keyCode, event) -> {
            // Any other key returns false and keeps its normal handling.
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_BUTTON_B
                    && keyCode != KeyEvent.KEYCODE_ESCAPE) {
                return false;
            }
            // Both the down and the up event are consumed, which keeps the dialog's own back
            // handling from cancelling it and firing the cancel listener as well. The work happens
            // once, on key-up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (markSeenDismiss)
                    App.prefs().edit().putBoolean(PREF_DISMISSED, true).apply();
                d.dismiss();
                if (afterClose != null)
                    afterClose.run();
            }
            return true;
        });
        d.show();
        // Width is 500dp, capped to the screen width minus 40dp. For example, 1080px at 3x density
        // gives min(1500, 960) = 960px.
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the card's own rounded background define the
            // visible corners.
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            int maxW = Math.min(Ui.dp(host, 500),
                    host.getResources().getDisplayMetrics().widthPixels - Ui.dp(host, 40));
            w.setLayout(maxW, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.65f);
        }
        login.requestFocus();
    }
}
