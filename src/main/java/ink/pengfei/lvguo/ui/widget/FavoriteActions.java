/*
 * Updates favorite state in Store and then notifies the caller through a Runnable. A private
 * dialog builder also offers two buttons whose callbacks tell confirming, cancelling and any other
 * dismissal apart.
 */
package ink.pengfei.lvguo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;

public final class FavoriteActions {

    private static void prompt(Activity a, String title, String message, String confirmText,
            String cancelText, Runnable onConfirm, Runnable onCancel) {
        // Passes onCancel as the dismiss callback too, so closing without a button acts like
        // cancelling; the cancel button sets the flag, so onCancel never runs twice.
        prompt(a, title, message, confirmText, cancelText, onConfirm, onCancel, onCancel);
    }

    private static void prompt(Activity a, String title, String message, String confirmText,
            String cancelText, Runnable onConfirm, Runnable onCancel, Runnable onDismiss) {
        // Returns early so no dialog is attached to an activity that is going away.
        if (a.isFinishing() || a.isDestroyed())
            return;
        Dialog d = new TrackedDialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = Ui.column(a);
        Ui.padding(box, 28, 24, 28, 24);
        box.setBackground(Ui.roundStroke(a, Ui.SURFACE, 16, Ui.SEPARATOR, 1));

        box.addView(Ui.text(a, title, 22, Ui.TEXT, true), Ui.lp(-1, -2));
        TextView msg = Ui.text(a, message, 15, Ui.TEXT_2, false);
        msg.setLineSpacing(Ui.dp(a, 5), 1f);
        LinearLayout.LayoutParams ml = Ui.lp(-1, -2);
        ml.topMargin = Ui.dp(a, 16);
        box.addView(msg, ml);

        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams rl = Ui.lp(-1, -2);
        rl.topMargin = Ui.dp(a, 24);
        box.addView(row, rl);

        // A one-element array lets the lambdas set it; both buttons set it before dismissing, so
        // onDismiss runs only for other dismissals.
        boolean[] confirmed = { false };

        TextView cancel = Ui.action(a, cancelText, -1, false);
        cancel.setOnClickListener(v -> {
            confirmed[0] = true;
            d.dismiss();
            if (onCancel != null)
                onCancel.run();
        });
        row.addView(cancel, Ui.lp(-2, Ui.dp(a, 46)));

        TextView confirm = Ui.action(a, confirmText, -1, true);
        // Lets the final requestFocus land on confirm in touch mode too.
        confirm.setFocusableInTouchMode(true);
        confirm.setOnClickListener(v -> {
            confirmed[0] = true;
            d.dismiss();
            // Runs onConfirm without a null check, so callers must pass one.
            onConfirm.run();
        });
        LinearLayout.LayoutParams cl = Ui.lp(-2, Ui.dp(a, 46));
        cl.leftMargin = Ui.dp(a, 12);
        row.addView(confirm, cl);

        d.setContentView(box);
        Ui.popIn(box);
        d.setOnDismissListener(dd -> {
            if (!confirmed[0] && onDismiss != null)
                onDismiss.run();
        });
        Ui.closeOnBack(d);
        d.show();
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Width is the smaller of 520 dp and the screen width minus 40 dp, keeping a margin on
            // narrow screens.
            d.getWindow().setLayout(Math.min(Ui.dp(a, 520), a.getResources().getDisplayMetrics().widthPixels - Ui.dp(a, 40)),
                    -2);
            d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            d.getWindow().setDimAmount(0.55f);
        }
        confirm.requestFocus();
    }

    public static void toggle(Activity a, String key, String name, String img,
            String scriptUrl, Runnable onChanged) {
        // An existing key is removed from "fav", otherwise it is stored with name, image and
        // script URL; either way onChanged, which must be non-null, runs once.
        if (Store.isFavorite(key)) {
            Store.remove("fav", key);
            onChanged.run();
            return;
        }
        Store.setFavorite(key, name, img, scriptUrl, true);
        onChanged.run();
    }

    public static void onCompleted(Activity a, String key, int totalEpisodes, Runnable onChanged) {
        // onChanged runs once after Store.markCompleted whether or not the key was already a
        // favorite.
        boolean existed = Store.isFavorite(key);
        Store.markCompleted(key, totalEpisodes);
        if (!existed) {
            onChanged.run();
            return;
        }
        onChanged.run();
    }

    private FavoriteActions() {
    }
}
