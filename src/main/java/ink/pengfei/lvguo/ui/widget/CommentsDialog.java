/*
 * Builds a modal review board docked to the right edge of the screen and fills it page by page
 * from a background fetch. The static show methods create an instance, store the episode filter,
 * heading and dismiss callback, then call open(). open() lays out the header, status line,
 * scrolling list and load button, then starts the first load(). Each load runs Browse.comments on
 * the App.io() executor with the current offset and hands the JSON back to the UI thread, where
 * new rows are appended and offset, hasMore and the status text are updated. The busy flag and the
 * seen id set persist across loads, so a second request cannot start while one is pending and a
 * repeated comment is not added twice. The static avatar and back helpers are public and take
 * their context or dialog as arguments.
 */
package ink.pengfei.lvguo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.net.Browse;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Modal comment panel; fetches comments when opened. */
public final class CommentsDialog {

    /** Avatar background tints, picked from the user name. */
    private static final int[] AVATAR_TINTS = {
            0xFF5E8BFF,
            0xFF34C759,
            0xFFFF9F0A,
            0xFFAF52DE,
            0xFFFF6482,
            0xFF30B0C7,
    };

    /**
     * Owner of the dialog; also the context for every view built here and the target for posting
     * results back to the UI thread.
     */
    private final Activity activity;
    /**
     * Series id sent with every Browse.comments request.
     */
    private final String id;

    private Dialog dialog;
    private LinearLayout comments;
    private TextView status;
    private TextView more;
    /**
     * Paging cursor sent with each request; it starts empty for the first page and is replaced by
     * the response's next_offset.
     */
    private String offset = "";
    /**
     * True while a request is in flight; load() returns early while it is set, so repeated presses
     * of the load button do not start parallel requests.
     */
    private boolean busy;
    /**
     * Cleared when a response reports no further pages, after which load() does nothing.
     */
    private boolean hasMore = true;
    /**
     * comment_id values already rendered; its size is the loaded count shown in the status line.
     */
    private final Set<String> seen = new HashSet<>();

    /** When non-null, only this episode's reviews are shown. */
    private String episodeId;
    /**
     * Title text placed in the header by open().
     */
    private String heading;
    /**
     * Run from the dialog's dismiss listener, whichever way the dialog is closed.
     */
    private Runnable onDismiss;

    /** Back moves focus to the close button first; a second back dismisses. */
    public static void back(Dialog d) {
        // The close button is found by the tag open() gives it; with no window or no such view,
        // back goes straight to dismiss. Because open() focuses the close button, the first back
        // right after opening dismisses at once.
        View close = d.getWindow() == null ? null
                : d.getWindow().getDecorView().findViewWithTag("comments_close");
        if (close != null && !close.hasFocus()) {
            close.requestFocus();
        } else {
            d.dismiss();
        }
    }

    /** Series-wide review board. */
    public static void show(Activity activity, String id) {
        show(activity, id, null, "整部剧的剧评", null);
    }

    /** Review board, limited to one episode when episodeId is set;
     *  returns the dialog so the caller can track it. */
    public static Dialog show(Activity activity, String id,
                              String episodeId,
                              String heading, Runnable onDismiss) {
        // The filter, heading and callback must be set before open(), which reads heading for the
        // header and episodeId through the first load().
        CommentsDialog d = new CommentsDialog(activity, id);
        d.episodeId = episodeId;
        d.heading = heading;
        d.onDismiss = onDismiss;
        d.open();
        return d.dialog;
    }

    private CommentsDialog(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    /** A circle of the user's deterministic tint carrying their first glyph,
     *  covered by their picture when they have one. */
    public static View avatar(Context ctx, String name, String url, int dpSize) {
        RoundFrame circle = new RoundFrame(ctx, dpSize / 2f);
        int tint = 0;
        // The tint index is the sum of the name's char values modulo the palette size, so a name
        // maps to the same colour each time: for "ab", 97 + 98 = 195 and 195 % 6 = 3, the fourth
        // tint.
        for (int i = 0; i < name.length(); i++) tint += name.charAt(i);
        // Taking the first code point rather than the first char keeps a surrogate pair, such as
        // an emoji, whole; an empty name shows a question mark.
        String letter = name.isEmpty() ? "?"
                : name.substring(0, name.offsetByCodePoints(0, 1));
        // Size follows the circle.
        TextView fill = Ui.text(ctx, letter,
                dpSize * 0.42f > 14 ? 16 : 13, 0xFFFFFFFF, true);
        // The letter is 16 when 0.42 of the size exceeds 14, that is from 34 up: a size of 36
        // gives 15.12 and so 16, while 32 gives 13.44 and so 13.
        fill.setGravity(Gravity.CENTER);
        fill.setBackgroundColor(AVATAR_TINTS[Math.abs(tint) % AVATAR_TINTS.length]);
        circle.addView(fill, new FrameLayout.LayoutParams(-1, -1));
        // The photo is added after the letter so it covers it once loaded; until then, or when the
        // url is null or does not start with http, the tinted letter shows.
        if (url != null && url.startsWith("http")) {
            ImageView photo = new ImageView(ctx);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            circle.addView(photo, new FrameLayout.LayoutParams(-1, -1));
            // Decodes at twice the Ui.dp value of the circle in each dimension.
            int cover = Ui.dp(ctx, dpSize) * 2;
            ImageLoader.load(url, photo, cover, cover);
        }
        return circle;
    }

    /** The board sits at the right edge, at most 560dp wide. */
    private void open() {
        dialog = new TrackedDialog(activity);
        LinearLayout panel = Ui.column(activity);
        Ui.padding(panel, 24, 22, 24, 18);
        panel.setBackgroundColor(Ui.SURFACE);

        LinearLayout header = Ui.row(activity);
        header.addView(Ui.text(activity, heading, 21, Ui.TEXT, true),
                Ui.lp(0, -2, 1));
        TextView close = Ui.action(activity, "关闭", IconView.CLOSE, false);
        // back() locates this button by this tag, so the two strings must stay equal.
        close.setTag("comments_close");
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, Ui.lp(-2, Ui.dp(activity, 44)));
        panel.addView(header);

        status = Ui.text(activity, "正在加载…", 12, Ui.TEXT_3, false);
        Ui.padding(status, 0, 10, 0, 12);
        panel.addView(status);

        ScrollView scroller = new FocusScrollView(activity);
        scroller.setVerticalScrollBarEnabled(false);
        comments = Ui.column(activity);
        scroller.addView(comments);
        panel.addView(scroller, Ui.lp(-1, 0, 1));

        // Back keys pressed before the board opened are swallowed, so the
        // press that opened it cannot dismiss it.
        long openedAt = SystemClock.uptimeMillis();
        // A single-element array so the key lambda can change it; it records that the current back
        // press began after the dialog opened.
        boolean[] opened = {false};
        dialog.setOnKeyListener((d, code, e) -> {
            if (code != KeyEvent.KEYCODE_BACK
                    && code != KeyEvent.KEYCODE_ESCAPE
                    && code != KeyEvent.KEYCODE_BUTTON_B) return false;
            // Events whose press began before openedAt are consumed without action, and that
            // includes their up.
            if (e.getDownTime() < openedAt) return true;
            // Require this key's own down before acting on the up.
            if (e.getAction() == KeyEvent.ACTION_DOWN
                    && e.getRepeatCount() == 0)
                opened[0] = true;
            // The action happens on up, not down, and only when the matching down was seen and the
            // key was not cancelled; the flag is reset on every up, so a stray up without its down
            // does nothing.
            if (e.getAction() == KeyEvent.ACTION_UP) {
                boolean press = opened[0] && !e.isCanceled();
                opened[0] = false;
                if (press) back(dialog);
            }
            // All three keys are consumed, so the dialog's default back handling never runs for
            // them; back() decides between focusing close and dismissing.
            return true;
        });

        more = Ui.action(activity, "继续加载", -1, false);
        // Each click asks for the next page; load() ignores it while busy or after the last page.
        more.setOnClickListener(v -> load());
        panel.addView(more, Ui.lp(-1, Ui.dp(activity, 44)));

        dialog.setOnDismissListener(d -> {
            if (onDismiss != null) onDismiss.run();
        });
        dialog.setContentView(panel);
        Ui.popIn(panel);
        // The window settings below are applied after show(); with no window they are skipped.
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            // Match the activity's system-UI state.
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView()
                            .getSystemUiVisibility());
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setGravity(Gravity.RIGHT);
            // Width is the smaller of 560 dp and 54% of the display width, and height fills the
            // screen: on a 1920 px wide display 0.54 gives 1036 px, which is used whenever 560 dp
            // converts to more than that.
            w.setLayout(Math.min(Ui.dp(activity, 560),
                    (int) (activity.getResources().getDisplayMetrics()
                            .widthPixels * 0.54f)), -1);
        }
        // Focus is set before the first load, so the remote has a target while the list is still
        // empty.
        close.requestFocus();
        load();
    }

    private void load() {
        // A request already in flight or a finished list makes this a no-op.
        if (busy || !hasMore) return;
        busy = true;
        // The button shows the loading label; the success or failure handler replaces it.
        more.setText("正在加载…");
        // The network call runs off the UI thread; every view and field update is posted back with
        // runOnUiThread.
        App.io().execute(() -> {
            try {
                JSONObject body = Browse.comments(id, episodeId, offset);
                activity.runOnUiThread(() -> {
                    // If the dialog was dismissed meanwhile, the result is dropped without
                    // touching views.
                    if (!dialog.isShowing()) return;
                    busy = false;
                    // A missing next_offset keeps the old cursor; a missing has_more reads as
                    // false and ends paging.
                    offset = body.optString("next_offset", offset);
                    hasMore = body.optBoolean("has_more");

                    JSONArray list = body.optJSONArray("comment");
                    // A missing comment array adds nothing, and null entries are skipped.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        // Set.add returns false for an id already present, so a comment repeated
                        // across pages is rendered once.
                        if (!seen.add(item.optString("comment_id"))) {
                            // Skip comments already shown.
                            continue;
                        }
                        LinearLayout row = Ui.column(activity);
                        Ui.padding(row, 10, 16, 10, 16);
                        // Focusable rows for the remote; the focused one
                        // gets a rounded plate.
                        row.setBackgroundColor(0x00000000);
                        // Rows are focusable so remote navigation can reach them; the focus
                        // listener swaps the transparent background for a rounded FILL plate and
                        // clears it again on focus loss.
                        row.setFocusable(true);
                        row.setOnFocusChangeListener((zone, focused) ->
                                zone.setBackground(focused
                                        ? Ui.round(activity, Ui.FILL, 16)
                                        : null));

                        JSONObject reader = item.optJSONObject("user_info");
                        // A missing user_info or user_name falls back to the generic viewer label.
                        String name = reader == null
                                ? "观众" : reader.optString("user_name", "观众");
                        String rating = item.optString("score", "");
                        // user_avatar is preferred, then expand_user_avatar, then empty, which
                        // avatar() treats as no photo.
                        String avatarUrl = reader == null ? ""
                                : reader.optString("user_avatar",
                                reader.optString("expand_user_avatar", ""));

                        // Avatar beside the reader's name; score and likes
                        // sit under the name.
                        LinearLayout topRow = Ui.row(activity);
                        topRow.setGravity(Gravity.CENTER_VERTICAL);
                        topRow.addView(avatar(activity, name, avatarUrl, 36),
                                Ui.lp(Ui.dp(activity, 36), Ui.dp(activity, 36)));
                        LinearLayout heading = Ui.column(activity);
                        heading.addView(Ui.text(activity, name,
                                14, Ui.TEXT, true));
                        // With a score the line reads like "8 分  ·  12 赞"; without one only the
                        // like count appears, and a missing digg_count gives 0.
                        heading.addView(Ui.text(activity, (rating.isEmpty() ? ""
                                        : rating + " 分  ·  ")
                                        + item.optInt("digg_count") + " 赞",
                                12, Ui.TEXT_3, false));
                        LinearLayout.LayoutParams metaParams
                                = Ui.lp(0, -2, 1);
                        metaParams.leftMargin = Ui.dp(activity, 12);
                        topRow.addView(heading, metaParams);
                        row.addView(topRow);

                        TextView review = Ui.text(activity, "", 16,
                                Ui.TEXT, false);
                        String bodyText = Browse.commentText(item);
                        // Blank text falls back to an image-review label when the comment carries
                        // images, otherwise to an unavailable label, so no row is left without
                        // text.
                        if (bodyText.trim().isEmpty()) {
                            bodyText = Browse.commentImages(item).length() > 0
                                    ? "[图片评论]" : "该评论内容暂不可用";
                        }
                        ink.pengfei.lvguo.ui.widget.CommentEmoji.bind(
                                review, bodyText);
                        review.setLineSpacing(Ui.dp(activity, 4), 1f);
                        Ui.padding(review, 0, 8, 0, 0);
                        row.addView(review);
                        LinearLayout.LayoutParams rowParams
                                = Ui.lp(-1, -2);
                        rowParams.bottomMargin = Ui.dp(activity, 12);
                        comments.addView(row, rowParams);
                        // A one-unit separator follows each row, including the last.
                        View rule = new View(activity);
                        rule.setBackgroundColor(Ui.SEPARATOR);
                        comments.addView(rule, Ui.lp(-1,
                                Ui.dp(activity, 1)));
                    }

                    // The total comes from comment_cnt; the loaded count is seen.size(), the
                    // number of distinct comment ids shown so far.
                    status.setText("共 " + body.optLong("comment_cnt")
                            + " 条评论 · 已加载 " + seen.size() + " 条");
                    // Once hasMore is false the load button stays as an end-of-list label, and
                    // clicks do nothing.
                    more.setText(hasMore ? "继续加载" : "剧评已全部加载");
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing()) return;
                    // busy is cleared but offset and hasMore are kept, so pressing the button
                    // retries the same page.
                    busy = false;
                    status.setText("评论请求未完成，请重试");
                    more.setText("重试加载");
                });
            }
        });
    }
}
