package ink.pengfei.lvguo;
import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import ink.pengfei.lvguo.media.VideoDecoderSupport;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.remote.Pairing;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.IconDrawable;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.CommentsDialog;
import ink.pengfei.lvguo.ui.widget.FavoriteActions;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;
import ink.pengfei.lvguo.ui.widget.GlassMenu;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private FrameLayout episodeOverlay;
    private TextView favoriteButton;
    private GlassMenu glassMenu;
    private Dialog settingsDialog;
    private Dialog commentsDialog;
    private List<Episode> episodes;
    private int index;
    private String prefer;
    private String seriesId;
    private String seriesTitle;
    private MediaPlayer player;
    private boolean prepared;
    private boolean foreground;
    private boolean surfaceReady;
    private boolean paused;
    private boolean resumeAfterPause;
    private boolean restorePaused;
    private boolean commentsOpen;
    private boolean chromeVisible;
    private int restorePosition;
    private boolean ended;
    private boolean failed;
    private boolean speedLocked;
    private volatile boolean destroyed;
    private Repo.Detail seriesDetail;
    private float playbackSpeed = 1f;
    private boolean keepRate;
    /**
     * Posted callbacks capture this value and compare it before acting, so results that arrive
     * after the episode has changed are dropped.
     */
    private volatile int sequence;

    // 没有浮层打开时才收起控制条
    private final Runnable hideTask = () -> {
        if (!overlayOpen()) {
            hideChrome();
        }
    };

    /**
     * Choosing a speed manually resets this to -1f.
     */
    private float boostRestore = -1f;

    private interface ChoiceAction {
        void accept(int position);
    }

    private void options(String title, List<String> labels, int checked,
                         int initialFocus, ChoiceAction action) {
        if (settingsDialog != null) settingsDialog.dismiss();
        boolean wasVisible = chromeVisible;
        // 关闭后恢复控制条与原焦点
        View hostFocus = focusedView();
        // Auto-hide is stopped while the panel is open. Dismissal hands control back to
        // restoreChrome.
        ui.removeCallbacks(hideTask);
        Dialog dialog = new TrackedDialog(this);
        settingsDialog = dialog;
        Ui.closeOnBack(dialog);
        LinearLayout panel = Ui.column(this);
        Ui.padding(panel, 20, 18, 20, 16);
        panel.setBackground(Ui.liquidGlass(this, 22));
        TextView heading = text(title, 18, -1, true);
        panel.addView(heading);
        // 列表过长时在面板内滚动，面板本身定高。
        FocusScrollView scroll = new FocusScrollView(this);
        scroll.setFillViewport(false);
        LinearLayout list = Ui.column(this);
        Ui.padding(list, 0, 16, 0, 0);
        scroll.addView(list);
        panel.addView(scroll, Ui.lp(-1, 0, 1f));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            // A checked value of -1 marks no row as selected.
            boolean selected = i == checked;
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true);
            Ui.padding(row, 18, 0, 14, 0);
            // 焦点背景自绘，关闭系统默认焦点高亮。
            if (Build.VERSION.SDK_INT >= 26) row.setDefaultFocusHighlightEnabled(false);
            // “标签\t说明”格式：说明显示在行右侧。
            String[] parts = labels.get(i).split("\t", 2);
            TextView top = text(parts[0], 17, Ui.TEXT, selected);
            row.addView(top, Ui.lp(0, -2, 1f));
            TextView note = parts.length > 1 ? text(parts[1], 15, Ui.TEXT_3, false) : null;
            if (note != null) {
                LinearLayout.LayoutParams noteLp = Ui.lp(-2, -2);
                noteLp.rightMargin = dp(8);
                row.addView(note, noteLp);
            }
            final TextView noteRef = note;
            IconView tick = new IconView(this, 16, 18);
            // 有说明的未选行不占对勾位，无说明的未选行保留占位
            tick.setVisibility(selected ? View.VISIBLE : note != null ? View.GONE : View.INVISIBLE);
            row.addView(tick, Ui.lp(dp(18), dp(18)));
            // A focused row uses the focus color even when it is also the selected row.
            final Runnable paint = () -> {
                boolean focused = row.hasFocus();
                row.setBackground(focused ? Ui.round(this, Ui.FOCUS_FILL, 12) : null);
                int ink = focused ? Ui.ON_FOCUS : selected ? Ui.ACCENT_TEXT : Ui.TEXT;
                top.setTextColor(ink);
                tick.setColor(ink);
                if (noteRef != null) noteRef.setTextColor(focused ? Ui.ON_FOCUS : Ui.TEXT_3);
            };
            paint.run();
            row.setOnFocusChangeListener((v, gained) -> paint.run());
            row.setOnClickListener(v -> {
                // Dismiss runs before the action so that an action which opens another options
                // panel, as the speed lock toggle does, is not closed by this dismissal.
                dialog.dismiss();
                action.accept(position);
            });
            LinearLayout.LayoutParams lp = Ui.lp(-1, dp(50));
            lp.bottomMargin = dp(4);
            list.addView(row, lp);
            rows.add(row);
        }
        boolean chromeBefore = wasVisible;
        dialog.setOnDismissListener(d -> {
            // Clicking a row dismisses this dialog and may open a new one at once; without this
            // check the old dialog's dismissal would clear the reference to the newer dialog.
            if (settingsDialog == dialog) settingsDialog = null;
            // Chrome and focus are not restored once the activity has been destroyed.
            if (!destroyed) restoreChrome(chromeBefore, hostFocus);
        });
        dialog.setContentView(panel);
        Ui.popIn(panel);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Copies the activity's system UI flags so the dialog does not bring the system bars
            // back.
            window.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            // 玻璃菜单显示时让开它的位置
            attrs.x = dp(glassMenu != null && glassMenu.isShowing() ? 112 : 24);
            window.setAttributes(attrs);
            // Width is at most 340dp and leaves 48dp of the root. Each row takes 50dp plus a 4dp
            // margin, so 54dp per row plus 76dp for the heading and padding. The seven speed rows
            // give 7 × 54 + 76 = 454dp, capped at the root height minus 48dp.
            window.setLayout(Math.min(dp(340), root.getWidth() - dp(48)),
                    Math.min(root.getHeight() - dp(48), dp(labels.size() * 54 + 76)));
        }
        // Out-of-range focus values, including -1, are clamped into the list. An empty list leaves
        // focus unchanged.
        if (!rows.isEmpty()) rows.get(Math.max(0, Math.min(initialFocus, rows.size() - 1))).requestFocus();
    }

    private void openSpeed() {
        float[] values = {0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
        List<String> labels = new ArrayList<>();
        // Falls back to the 1× entry when the current speed is not one of the listed values,
        // because the comparison is exact.
        int selected = 1;
        for (int i = 0; i < values.length; i++) {
            labels.add(values[i] + "×" + (values[i] == 1f ? "  正常速度" : ""));
            if (values[i] == playbackSpeed) selected = i;
        }
        labels.add("换集保持倍速\t" + (speedLocked ? "开启" : "关闭"));
        options("倍速", labels, selected, choice -> {
            // The last row, after all the speeds, toggles the lock. The current speed is saved
            // with it, and the menu reopens to show the new state.
            if (choice == values.length) {
                speedLocked = !speedLocked;
                App.prefs().edit().putBoolean("speed_lock", speedLocked)
                        .putFloat("play_speed", playbackSpeed).apply();
                updateSettingsLabels();
                openSpeed();
                return;
            }
            playbackSpeed = values[choice];
            boostRestore = -1f;
            // The speed is persisted only while the lock is on.
            if (speedLocked) App.prefs().edit().putFloat("play_speed", playbackSpeed).apply();
            applyPlaybackSpeed(true);
        });
    }

    private void openQuality() {
        if (episodes == null) return;
        final int opening = sequence;
        Episode episode = episodes.get(index);
        String vid = episode.vid;
        ui.removeCallbacks(hideTask);
        toast("正在读取可用清晰度");
        App.io().execute(() -> {
            try {
                List<Gear> current = gearsFor(episode);
                // 每个短边分辨率只保留第一个可解码且不超过上限的档位，从高到低排列
                TreeMap<Integer, Gear> byShortSide = new TreeMap<>(Collections.reverseOrder());
                for (Gear g : VideoDecoderSupport.compatible(current)) {
                    if (g.shortSide() > 0 && g.shortSide() <= effectiveCeiling()
                            && !byShortSide.containsKey(g.shortSide()))
                        byShortSide.put(g.shortSide(), g);
                }
                List<Gear> clearest = new ArrayList<>(byShortSide.values());
                ui.post(() -> {
                    // The activity may have been destroyed, or the episode changed, while gears
                    // were loading on the IO thread.
                    if (destroyed || opening != sequence) return;
                    List<String> labels = new ArrayList<>();
                    int checked = 0;
                    for (int i = 0; i < clearest.size(); i++) {
                        Gear gear = clearest.get(i);
                        labels.add(gear.shortSide() + "P");
                        // If the preferred definition is not offered, the first (highest) entry is
                        // checked.
                        if (Objects.equals(gear.definition, prefer)) checked = i;
                    }
                    if (clearest.isEmpty()) {
                        toast("本集清晰度暂未返回，请重试");
                        return;
                    }
                    options("清晰度", labels, checked, choice -> {
                        String chosen = clearest.get(choice).definition;
                        // Choosing the definition already in use does not reload.
                        if (Objects.equals(chosen, prefer)) return;
                        // The current position is captured so the reload resumes at the same
                        // point. It stays 0 if the player is not prepared or refuses the query.
                        restorePosition = 0;
                        restorePaused = paused;
                        if (prepared && player != null) {
                            try {
                                restorePosition = player.getCurrentPosition();
                            } catch (IllegalStateException ignored) {
                            }
                        }
                        prefer = chosen;
                        App.prefs().edit().putString("quality", prefer).apply();
                        keepRate = true;
                        playAt(index);
                    });
                });
            } catch (Exception e) {
                // Any failure from loading or filtering is reported. This report is not checked
                // against the current episode.
                ui.post(() -> toast("清晰度读取失败，请重试"));
            }
        });
    }

    private void openPlaybackSettings() { openPlaybackSettings(0); }

    private void openPlaybackSettings(int initialFocus) {
        boolean autoplay = App.prefs().getBoolean("autoplay_next", true);
        List<String> labels = Arrays.asList("本集评论", "整部剧的剧评",
                "自动连播下一集\t" + (autoplay ? "开启" : "关闭"), "手机遥控\t扫码连接");
        List<String> items = new ArrayList<>(labels);
        // The season row is added last, so any choice past index 3 opens the seasons.
        if (seriesDetail != null && seriesDetail.multiSeason) {
            items.add("切换季" + (seriesDetail.seasonIndex > 0
                    ? "\t当前第 " + seriesDetail.seasonIndex + " 季" : ""));
        }
        options("更多", items, -1, initialFocus, choice -> {
            if (choice == 0) showComments(true);
            else if (choice == 1) showComments(false);
            else if (choice == 2) {
                options("自动连播下一集", Arrays.asList("开启", "关闭"), autoplay ? 0 : 1, c -> {
                    setAutoNext(c == 0);
                    // Reopens the menu with focus on the autoplay row, which is index 2.
                    openPlaybackSettings(2);
                });
            }
            else if (choice == 3) Pairing.show(this);
            else openSeasons();
        });
    }

    private void toggleFavorite() {
        String vid = episodes != null && !episodes.isEmpty()
                ? episodes.get(Math.max(0, Math.min(index, episodes.size() - 1))).vid : null;
        FavoriteActions.toggle(this, seriesId, seriesTitle, playbackIntent().getStringExtra("cover"),
                vid, () -> {
                    toast(Store.isFavorite(seriesId) ? "已加入追剧" : "已取消追剧");
                    paintFavorite();
                });
    }

    private void paintFavorite() {
        if (favoriteButton == null) return;
        boolean on = Store.isFavorite(seriesId);
        favoriteButton.setText(on ? "已追剧" : "追剧");
        Ui.icon(favoriteButton, 7, favoriteButton.getCurrentTextColor(), 20);
        // Index 0 is the start-side compound drawable. It is filled only in the favorited state.
        if (on && favoriteButton.getCompoundDrawables()[0] instanceof IconDrawable)
            ((IconDrawable) favoriteButton.getCompoundDrawables()[0]).setFilled(true);
        paintFeedActions();
        refreshMenu();
    }

    private void openSeasons() {
        openEpisodes(true);
    }

    private void openComments() { showComments(true); }

    private void showComments(boolean currentEpisode) {
        // Guarding on commentsOpen prevents a second comments dialog from stacking on the first.
        if (episodes == null || commentsOpen) return;
        final int opened = sequence;
        // Playback is paused only when it is actually running, and only then resumed afterwards.
        boolean shouldResume = !paused && !ended && !failed;
        boolean chromeBefore = chromeVisible;
        View hostFocus = focusedView();
        if (shouldResume) {
            if (prepared && player != null) {
                try { if (player.isPlaying()) player.pause(); } catch (IllegalStateException ignored) { }
            }
            paused = true;
            refreshPauseState();
        }
        commentsOpen = true;
        ui.removeCallbacks(hideTask);
        Episode current = episodes.get(index);
        // A null vid scopes the comments to the whole series.
        String scopeVid = currentEpisode ? current.vid : null;
        String subtitle = currentEpisode ? "第 " + current.index + " 集评论" : "整部剧的剧评";
        commentsDialog = CommentsDialog.show(this, seriesId, scopeVid, subtitle, () -> {
            commentsOpen = false;
            commentsDialog = null;
            // 只有打开评论前正在播放时才恢复播放。
            if (shouldResume && opened == sequence && !ended && !failed) {
                restorePaused = false;
                // Without foreground or a surface, starting the player is deferred by setting
                // resumeAfterPause.
                if (foreground && surfaceReady) {
                    paused = false;
                    if (prepared && player != null) {
                        try { player.start(); monitorStart(sequence, player); }
                        catch (IllegalStateException ignored) { }
                    }
                    refreshPauseState();
                } else resumeAfterPause = true;
            }
            // Chrome is restored only if the episode has not changed meanwhile.
            if (opened == sequence && !destroyed) restoreChrome(chromeBefore, hostFocus);
        });
    }

    private boolean isEpisodeOpen() {
        return episodeOverlay != null && episodeOverlay.getVisibility() == View.VISIBLE;
    }

    private void openEpisodes() {
        openEpisodes(false);
    }
}
