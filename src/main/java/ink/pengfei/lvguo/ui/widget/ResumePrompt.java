/*
 * Decides once per process whether to offer resuming the first watch-history entry, and then plays
 * it directly, shows a dialog, or does nothing. afterHistoryReady waits for the history, moves to
 * the main thread and checks the host, the session generation and the caller's condition before it
 * hands off to maybeShow. maybeShow reads the "resume_on_launch" preference: 2 suppresses the
 * prompt, 1 starts playback at once, and any other value shows the dialog. The static flag is
 * shared by both entry points. The dialog is built at once from the history entry, and its
 * metadata lines are filled later by a background fetch.
 */
package ink.pengfei.lvguo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.PlaybackHostActivity;
import ink.pengfei.lvguo.PlayerActivity;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Browse;
import ink.pengfei.lvguo.net.Catalog;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;

import java.util.List;

/**
 * 「继续上次观看」弹层：海报 + 片名、分集/进度、分类·标签·主演（异步拉取）、关闭/继续观看。
 *
 * 不弹的条件：
 *   - 本进程已提示过一次（shownThisLaunch）
 *   - 用户设置 = 关闭自动续播
 *   - 历史为空 或 最新条目已看完
 */
public final class ResumePrompt {
    /**
     * This is evaluated on the main thread just before maybeShow, so it can read view state.
     */
    public interface CanShow { boolean allowed(); }

    /**
     * Nothing in this class clears this flag once it is set, so it stays set for as long as the
     * class stays loaded.
     */
    private static boolean shownThisLaunch;

    private ResumePrompt() {}

    /**
     * 等历史就绪后，切回主线程再决定是否提示。Activity 已结束、会话 generation 已变化
     * 或 caller 不允许时不弹。每个进程只提示一次。
     */
    public static void afterHistoryReady(Activity host, CanShow canShow) {
        // Returning early here avoids registering a history callback. maybeShow checks the
        // preference again, because the value can change before the callback runs.
        if (shownThisLaunch) return;
        if (App.prefs().getInt("resume_on_launch", 0) == 2) return;
        // The generation is captured now and compared inside the posted task, so a session change
        // while waiting cancels the prompt.
        final long generation = Session.generation();
        LibrarySync.whenHistoryReady(ok -> {
            if (!ok) return;
            // 回调线程不确定，post 到 decorView 在主线程上再判断一次。
            host.getWindow().getDecorView().post(() -> {
                if (host.isFinishing() || host.isDestroyed()) return;
                if (generation != Session.generation()) return; // 会话已切换，不弹
                if (!canShow.allowed()) return;                 // caller 自家前置条件不满足
                maybeShow(host);
            });
        });
    }

    /**
     * 历史已就绪时直接判断。返回 true 表示已弹出对话框或已直接续播。
     * 与自动提示共用 shownThisLaunch，一个进程只提示一次。
     */
    public static boolean maybeShow(Activity host) {
        // When the history is not ready, this returns without setting the flag, so a later call
        // can still prompt.
        if (shownThisLaunch || !LibrarySync.historyReady()) return false;
        // The flag is set before the remaining checks, so an outcome where nothing is shown, such
        // as empty history or a finished series, still uses up the single attempt.
        shownThisLaunch = true;
        final int prefRaw = App.prefs().getInt("resume_on_launch", 0);
        if (prefRaw == 2) return false;
        List<Store.Item> items = Store.history();
        if (items.isEmpty()) return false;
        Store.Item last = items.get(0);
        if (last.seriesId == null || Store.completed(last.seriesId)) return false;
        // This branch starts the player without asking and still reports true.
        if (prefRaw == 1) { play(host, last); return true; }
        showResumeDialog(host, last);
        return true;
    }

    /**
     * 直接把指定历史条目开到播放器，带上次的集数 + 进度。
     * 距片尾 1.5s 以内视为已看完，从头开始播放；没有时长时不归零。
     */
    static void play(Activity host, Store.Item last) {
        android.content.Intent it = new android.content.Intent(host, PlayerActivity.class);
        it.putExtra("series_id", last.seriesId);
        it.putExtra("title", last.title);
        it.putExtra("cover", Store.bestCover(last.seriesId, last.cover));
        it.putExtra("index", last.episodeIndex);
        if (last.vid != null) it.putExtra("vid", last.vid);
        it.putExtra("episode_no", last.lastEpisode);
        // For example, with a duration of 3,600,000ms, a position of 3,599,000ms is at least
        // 3,598,500ms, so playback restarts at 0.
        int pos = last.positionMs;
        boolean almostDone = last.durationMs > 0 && pos >= last.durationMs - 1500;
        if (almostDone) pos = 0;
        it.putExtra("position_ms", pos);
        // This runs before startActivity, so the host's release happens before the player activity
        // is launched.
        if (host instanceof PlaybackHostActivity) {
            ((PlaybackHostActivity) host).releaseForExternalPlayback();
        }
        host.startActivity(it);
    }

    /**
     * 左侧海报 + 右侧信息（分集/元数据/演员）的「继续上次观看」弹层。
     * 默认焦点 = 「继续观看」按钮，右上角「关闭」。
     * 首屏只用历史条目自带的标题和进度，集数、标签、主演由 {@link Repo#detail} 异步补上。
     */
    private static void showResumeDialog(Activity host, Store.Item last) {
        final Dialog dialog = new TrackedDialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = Ui.row(host);
        root.setGravity(Gravity.CENTER_VERTICAL);
        Ui.padding(root, 24, 24, 28, 24);
        root.setBackground(Ui.roundStroke(host, Ui.SURFACE, 20, Ui.SEPARATOR, 1));

        RoundFrame posterFrame = new RoundFrame(host, 12);
        posterFrame.setBackground(Ui.round(host, Ui.SKELETON, 12));
        ImageView poster = new ImageView(host);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        posterFrame.addView(poster, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // 海报 112x158dp（竖版）。
        root.addView(posterFrame, Ui.lp(Ui.dp(host, 112), Ui.dp(host, 158)));

        LinearLayout right = Ui.column(host);

        LinearLayout topBar = Ui.row(host);
        topBar.setGravity(Gravity.END | Gravity.TOP);
        TextView btnClose = Ui.action(host, "关闭", IconView.CLOSE, false);
        Ui.padding(btnClose, 14, 0, 16, 0);
        btnClose.setMinHeight(Ui.dp(host, 34));
        topBar.addView(btnClose, Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(host, 34)));
        right.addView(topBar, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(host, 46)));

        // --- 信息区 ---
        LinearLayout infoGroup = Ui.column(host);

        TextView title = Ui.text(host, last.title == null ? "" : last.title, 22, Ui.TEXT, true);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        infoGroup.addView(title, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // lastEpisode is floored at 1, so a stored 0 is shown as "第 1 集".
        String episodeText = "第 " + Math.max(1, last.lastEpisode) + " 集";
        // The watched time is appended only for a positive position, formatted by fmt.
        if (last.positionMs > 0) episodeText += " · 看到 " + fmt(last.positionMs);
        TextView progress = Ui.text(host, episodeText, 15, Ui.TEXT_2, false);
        LinearLayout.LayoutParams pl = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pl.topMargin = Ui.dp(host, 8);
        infoGroup.addView(progress, pl);

        TextView metaLine = Ui.text(host, "", 13, Ui.TEXT_3, false);
        TextView castLine = Ui.text(host, "", 13, Ui.TEXT_3, false);
        // 两行先以不可见的空格占位，保留高度，异步拿到内容后再显示。
        for (TextView tv : new TextView[]{metaLine, castLine}) {
            tv.setSingleLine(true);
            tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
            tv.setMaxWidth(Ui.dp(host, 320));
            tv.setText(" ");
            tv.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams ml = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ml.topMargin = Ui.dp(host, 6);
            infoGroup.addView(tv, ml);
        }

        // --- 异步拉 Detail + Catalog 给 metaLine（集数 + 标签）+ castLine（演员） ---
        final String resumeSid = last.seriesId;
        // Repo.detail runs on the io executor to keep it off the main thread. The results reach
        // the views only through runOnUiThread.
        App.io().execute(() -> {
            try {
                Repo.Detail detail = Repo.detail(resumeSid);
                java.util.List<String> bits = new java.util.ArrayList<>();
                if (detail.episodes.size() > 0) bits.add("全 " + detail.episodes.size() + " 集");
                if (detail.hotTag != null && !detail.hotTag.isEmpty()) bits.add(detail.hotTag);
                // 从 Catalog 缓存中查该剧的分类。
                java.util.List<Series> catList = Catalog.cached();
                String catName = "";
                if (catList != null) {
                    for (Series s : catList) {
                        if (resumeSid.equals(s.seriesId) && s.category != null) {
                            catName = s.category;
                            break;
                        }
                    }
                }
                // bits holds at most 4 entries in total, counting the episode count and the hot
                // tag. With two entries already present, categories "A,B,C" add only A and B.
                // Blank pieces are skipped.
                for (String s : Browse.categoryNames(catName).split(",")) {
                    if (!s.trim().isEmpty() && bits.size() < 4) bits.add(s.trim());
                }
                final String meta = android.text.TextUtils.join("  ·  ", bits);
                // Only the first three actors are shown, and no cast line appears when the list is
                // empty.
                java.util.List<String> crewSrc = detail.actors.subList(0, Math.min(3, detail.actors.size()));
                final String cast = crewSrc.isEmpty() ? "" : ("主演  " + android.text.TextUtils.join(" / ", crewSrc));
                host.runOnUiThread(() -> {
                    // If the dialog was dismissed before the fetch finished, the results are
                    // dropped.
                    if (!dialog.isShowing()) return;
                    if (!meta.isEmpty()) { metaLine.setText(meta); metaLine.setVisibility(View.VISIBLE); }
                    if (!cast.isEmpty()) { castLine.setText(cast); castLine.setVisibility(View.VISIBLE); }
                });
            } catch (Exception ignored) {
                // 拉取失败时 metaLine/castLine 保持隐藏。
            }
        });

        right.addView(infoGroup, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout bottomBar = Ui.row(host);
        bottomBar.setGravity(Gravity.END | Gravity.BOTTOM);
        TextView btnContinue = Ui.action(host, "继续观看", IconView.PLAY, true);
        bottomBar.addView(btnContinue, Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(host, 46)));
        right.addView(bottomBar, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(host, 46)));

        LinearLayout.LayoutParams rightLp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rightLp.leftMargin = Ui.dp(host, 22);
        root.addView(right, rightLp);

        // The dialog is dismissed before the player is launched.
        btnContinue.setOnClickListener(v -> { dialog.dismiss(); play(host, last); });
        btnClose.setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(root);
        Ui.popIn(root);
        Ui.closeOnBack(dialog);
        dialog.show();
        Window win = dialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 宽度最多 600dp，且左右共留出 40dp。
            int maxW = Ui.dp(host, 600);
            int screenW = host.getResources().getDisplayMetrics().widthPixels;
            // For example, on a 1080px-wide screen at density 2.0, maxW is 1200 and 1080 - 80 =
            // 1000, so the dialog is 1000px wide.
            int w = Math.min(maxW, screenW - Ui.dp(host, 40));
            win.setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            win.setDimAmount(0.6f);
        }
        // 默认焦点在「继续观看」。
        btnContinue.requestFocus();
        // 海报按显示尺寸的两倍（224x316dp）加载。
        ImageLoader.load(Store.bestCover(last.seriesId, last.cover),
                poster, Ui.dp(host, 224), Ui.dp(host, 316));
    }

    /**
     * Minutes are not wrapped into hours. For example, 3,725,000ms gives 3725s and "62:05". A
     * negative input gives "00:00".
     */
    private static String fmt(int ms) {
        int s = Math.max(0, ms / 1000);
        return String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60);
    }

}
