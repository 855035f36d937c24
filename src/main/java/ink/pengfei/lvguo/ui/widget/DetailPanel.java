/*
 * Builds and shows a centred modal card from a Spec: an avatar holding an icon, a letter or a
 * loaded image, a one-line title, an optional subtitle, optional label/value rows and one
 * focusable action button. Spec is filled through chained setters and read once by show. After
 * showing the dialog, show sizes and dims the window and moves focus to the button. Dismissal
 * hands focus back to the given view.
 */
package ink.pengfei.lvguo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/** Modal detail sheet built from a {@link Spec}. */
public final class DetailPanel {

    public static final class Spec {
        String avatarUrl;
        String letter;
        /**
         * -1 means no icon; any non-negative value set through icon() replaces the letter and the
         * image in the avatar.
         */
        int icon = -1;
        String title;
        String subtitle;
        /**
         * Each entry is a two-element {label, value} array; rows render in insertion order and
         * duplicates are kept.
         */
        final List<String[]> facts = new ArrayList<>();
        String action;
        boolean danger;
        Runnable onAction;

        public Spec avatar(String url, String letter) {
            avatarUrl = url;
            this.letter = letter;
            return this;
        }

        public Spec icon(int r) {
            icon = r;
            return this;
        }

        public Spec title(String s) {
            title = s;
            return this;
        }

        public Spec subtitle(String s) {
            subtitle = s;
            return this;
        }

        public Spec fact(String label, String value) {
            facts.add(new String[] { label, value });
            return this;
        }

        public Spec action(String label, boolean danger, Runnable r) {
            action = label;
            this.danger = danger;
            onAction = r;
            return this;
        }
    }

    public static Dialog show(Activity a, Spec spec, View focusBack) {
        Dialog d = new TrackedDialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = Ui.column(a);
        sheet.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.padding(sheet, 32, 32, 32, 26);
        sheet.setBackground(Ui.roundStroke(a, Ui.SURFACE, 22, Ui.SEPARATOR, 1));

        int avatar = Ui.dp(a, 76);
        // The same test picks 22 or 38 for both RoundFrame and Ui.round, plus the fill colour:
        // with neither avatarUrl nor letter it is 22 and TINT_PRIMARY, otherwise 38, half of the
        // 76 dp avatar.
        RoundFrame av = new RoundFrame(a, spec.avatarUrl == null && spec.letter == null ? 22 : 38);
        av.setBackground(Ui.round(a,
                spec.avatarUrl == null && spec.letter == null ? Ui.TINT_PRIMARY : Ui.PRIMARY_DIM, 38));
        if (spec.icon >= 0) {
            IconView iv = new IconView(a, spec.icon, 34);
            iv.setColor(Ui.ACCENT_TEXT);
            av.addView(iv, new FrameLayout.LayoutParams(Ui.dp(a, 34), Ui.dp(a, 34), Gravity.CENTER));
        } else {
            // A null letter becomes empty text; when the URL starts with "http", the image view is
            // added after the label and so stacks over it.
            TextView tv = Ui.text(a, spec.letter == null ? "" : spec.letter, 30, Color.WHITE, true);
            tv.setGravity(Gravity.CENTER);
            av.addView(tv, new FrameLayout.LayoutParams(-1, -1));
            if (spec.avatarUrl != null && spec.avatarUrl.startsWith("http")) {
                ImageView iv = new ImageView(a);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                av.addView(iv, new FrameLayout.LayoutParams(-1, -1));
                // Requests twice the avatar's pixel size, so a 152-pixel avatar asks for 304 by
                // 304.
                ImageLoader.load(spec.avatarUrl, iv, avatar * 2, avatar * 2);
            }
        }
        sheet.addView(av, Ui.lp(avatar, avatar));

        // A null title becomes empty text rather than dropping the view, so the spacing below the
        // avatar stays the same.
        TextView title = Ui.text(a, spec.title != null ? spec.title : "", 24, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = Ui.lp(-1, -2);
        tlp.topMargin = Ui.dp(a, 16);
        sheet.addView(title, tlp);

        // Blank or null subtitles add no view and no 6 dp gap.
        if (spec.subtitle != null && !spec.subtitle.isEmpty()) {
            TextView sub = Ui.text(a, spec.subtitle, 14, Ui.TEXT_3, false);
            sub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams slp = Ui.lp(-1, -2);
            slp.topMargin = Ui.dp(a, 6);
            sheet.addView(sub, slp);
        }

        if (!spec.facts.isEmpty()) {
            LinearLayout facts = Ui.column(a);
            facts.setBackground(Ui.round(a, Ui.FILL_2, 14));
            Ui.padding(facts, 18, 4, 18, 4);
            for (int i = 0; i < spec.facts.size(); i++) {
                // A divider precedes every row but the first, so three facts give two dividers.
                if (i > 0) {
                    View div = new View(a);
                    div.setBackgroundColor(Ui.alpha(Ui.TEXT, 18));
                    facts.addView(div, Ui.lp(-1, 1));
                }
                LinearLayout row = Ui.row(a);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // The label takes weight 1 and fills the free width, pushing the bold value to the
                // right edge.
                row.addView(Ui.text(a, spec.facts.get(i)[0], 15, Ui.TEXT_2, false), Ui.lp(0, -2, 1));
                row.addView(Ui.text(a, spec.facts.get(i)[1], 15, Ui.TEXT, true), Ui.lp(-2, -2));
                facts.addView(row, Ui.lp(-1, Ui.dp(a, 46)));
            }
            LinearLayout.LayoutParams flp = Ui.lp(-1, -2);
            flp.topMargin = Ui.dp(a, 22);
            sheet.addView(facts, flp);
        }

        TextView action = Ui.text(a, spec.action == null ? "关闭" : spec.action, 16,
                spec.danger ? 0xFFFF453A : Ui.TEXT, true);
        action.setGravity(Gravity.CENTER);
        action.setFocusable(true);
        // Recomputes fill and text colour from focus; run once now for the unfocused look and
        // again on each focus change, danger buttons turning to a solid danger fill with white
        // text.
        Runnable actionStyle = () -> {
            boolean focused = action.isFocused();
            action.setBackground(Ui.round(a,
                    focused
                            ? (spec.danger ? 0xFFFF453A : Ui.FOCUS_FILL)
                            : Ui.FILL_2,
                    14));
            action.setTextColor(focused
                    ? (spec.danger ? Color.WHITE : Ui.ON_FOCUS)
                    : (spec.danger ? 0xFFFF453A : Ui.TEXT));
        };
        actionStyle.run();
        action.setOnFocusChangeListener((v, h) -> actionStyle.run());
        // Dismisses first, then runs the callback; with a null onAction the button only closes the
        // dialog.
        action.setOnClickListener(v -> {
            d.dismiss();
            if (spec.onAction != null)
                spec.onAction.run();
        });
        LinearLayout.LayoutParams halp = Ui.lp(-1, Ui.dp(a, 50));
        halp.topMargin = Ui.dp(a, 22);
        sheet.addView(action, halp);

        d.setContentView(sheet);
        Ui.popIn(sheet);
        Ui.closeOnBack(d);
        // Focus is restored through post, so the request runs from the message queue after the
        // dismiss callback returns.
        d.setOnDismissListener(dd -> {
            if (focusBack != null)
                focusBack.post(focusBack::requestFocus);
        });
        d.show();
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background leaves only the sheet's rounded shape; the width is
            // Ui.dp(a, 440) capped at the screen width less Ui.dp(a, 40), e.g. 880 and 80 on a
            // 720-pixel screen give 640.
            w.setBackgroundDrawable(new ColorDrawable(0));
            int wantedWidth = Ui.dp(a, 440);
            int screenWidth = a.getResources().getDisplayMetrics().widthPixels;
            w.setLayout(Math.min(wantedWidth, screenWidth - Ui.dp(a, 40)), -2);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.55f);
        }
        // Focusing the button lets D-pad confirm work at once and triggers the focused colours.
        action.requestFocus();
        return d;
    }

    private DetailPanel() {
    }
}
