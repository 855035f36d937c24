package ink.pengfei.lvguo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import ink.pengfei.lvguo.media.VideoDecoderSupport;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.DanmakuView;
import ink.pengfei.lvguo.ui.widget.FavoriteActions;
import ink.pengfei.lvguo.ui.widget.ProgressTrack;
import ink.pengfei.lvguo.ui.widget.TvDialog;
import java.util.List;
import java.util.Locale;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {

    private Repo.Detail seriesDetail;
    private boolean speedLocked;
    private float playbackSpeed = 1f;
    /**
     * Speed last set on the player; applyPlaybackSpeed calls the player only when playbackSpeed
     * differs from it.
     */
    private float appliedSpeed = 1f;
    /**
     * Pending seek target in milliseconds; -1 means no seek is pending.
     */
    private int seekPreview = -1;
    /**
     * Debounces seeking: each seekBy restarts this 450 ms timer, so only the last accumulated
     * target is sent to the player.
     */
    private final Runnable commitSeek = this::commitPendingSeek;
    private boolean allFinished;
    private boolean upNextCancelled;
    private Dialog settingsDialog;
    private boolean commentsOpen;
    /**
     * Chrome stays visible while the episode list, the settings dialog or comments are open; these
     * are the same three conditions overlayOpen checks.
     */
    private final Runnable hideTask = () -> {
        if (isEpisodeOpen()) return;
        if (settingsDialog != null && settingsDialog.isShowing()) return;
        if (commentsOpen) return;
        hideChrome();
    };

    private DanmakuView danmaku;
    private FrameLayout pauseBadge;
    private FrameLayout feedLayer;

    private TextView time;
    private TextView remain;
    private ProgressTrack timeline;
    private LinearLayout seekBar;
    private TextView seekTime;

    private FrameLayout centerToggle;
    private IconView centerToggleIcon;
    private TextView playButton;
    private TextView speedButton;
    private TextView qualityButton;
    private TextView readyHint;

    private MediaPlayer player;

    private Gear activeGear;
    private boolean forcedAboveCeiling;

    private String seriesId;
    private String prefer;

    private List<Episode> episodes;
    private int index;

    private int restorePosition;
    private boolean restorePaused;

    private boolean feedMode;
    private int feedIndex = -1;
    private boolean feedHistoryCommitted;
    private boolean feedMasked;
    private boolean feedSwitching;

    private String seriesTitle;

    private boolean prepared;
    private boolean firstFrame;
    private boolean paused;
    private boolean ended;
    private boolean failed;
    private boolean buffering;
    private boolean danmakuFlowing;
    private boolean foreground;
    private boolean degraded;
    private long progressSavedAt;

    /**
     * Generation token: async callbacks capture it and drop their result if it changed or the
     * activity was destroyed.
     */
    private volatile int sequence;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile boolean destroyed;

    private interface ChoiceAction {
        void accept(int choice);
    }

    /**
     * Saves only after the first frame, so a player still loading or failed never overwrites
     * stored progress. Player calls in a bad state throw IllegalStateException, which skips the
     * save.
     */
    private void savePlaybackPosition() {
        if (!prepared || !firstFrame || player == null || episodes == null
                || index < 0 || index >= episodes.size()) {
            return;
        }
        try {
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            // Read before feedCanRecordHistory runs, so the history check below uses the value
            // from before that call.
            boolean historyCommitted = feedHistoryCommitted;
            if (!feedCanRecordHistory(index, position, duration)) return;
            if (feedMode && !historyCommitted) {
                Episode episode = episodes.get(index);
                Store.markHistory(seriesId, seriesTitle, episode.index, index,
                        episode.vid, playbackIntent().getStringExtra("cover"));
            }
            Store.progress(seriesId, index, position, duration);
            progressSavedAt = SystemClock.elapsedRealtime();
        } catch (IllegalStateException ignored) {
        }
    }

    private void setTimes(int position, int duration) {
        // The separate layout shows elapsed and remaining time. The feed layout shows "elapsed /
        // total". An unknown duration (<= 0) shows "--:--".
        if (!feedMode && feedLayer == null) {
            time.setText(formatTime(position));
            remain.setText(duration > 0 ? "-" + formatTime(Math.max(0, duration - position)) : "--:--");
        } else {
            time.setText(formatTime(position) + " / " + (duration > 0 ? formatTime(duration) : "--:--"));
        }
        if (seekTime != null) {
            seekTime.setText(formatTime(position) + " / " + (duration > 0 ? formatTime(duration) : "--:--"));
        }
        feedProgress(position, duration);
    }

    /**
     * Minutes are not wrapped into hours: 3,725,000 ms gives 3725 s, which prints as "62:05".
     * Negative input prints "00:00".
     */
    private static String formatTime(int millis) {
        int seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void togglePause() {
        // After an end or a failure, toggling restarts the current episode from the beginning
        // instead of resuming.
        if (failed || ended) {
            restorePosition = 0;
            restorePaused = false;
            playAt(index);
            return;
        }
        // Before preparation there is nothing to pause, so only the wanted state is recorded in
        // restorePaused.
        if (!prepared || player == null) {
            paused = !paused;
            restorePaused = paused;
            refreshPauseState();
            return;
        }
        try {
            paused = !paused;
            if (paused) {
                if (player.isPlaying()) player.pause();
            } else {
                player.start();
            }
        } catch (IllegalStateException ignored) {
            return;
        }
        refreshPauseState();
        if (!paused) monitorStart(sequence, player);
    }

    private void refreshPauseState() {
        PlaybackControl.paused(paused);
        if (danmaku != null) {
            // Until the first frame, danmaku moves only if danmakuFlowing is set.
            danmaku.setPaused(paused || ended || (!firstFrame && !danmakuFlowing));
        }
        if (playButton != null) {
            playButton.setContentDescription(ended ? "重播本集" : paused ? "播放" : "暂停");
            Ui.icon(playButton, !paused && !ended ? 12 : 4,
                    playButton.getCurrentTextColor(), 20);
        }
        centerToggle.setContentDescription(ended ? "重播本集"
                : paused ? "播放" : "暂停");
        centerToggleIcon.setType(paused || ended ? 4 : 12);
        centerToggleIcon.setColor(
                centerToggle.hasFocus() ? Ui.ON_FOCUS : 0xFFFFFFFF);
        // Resuming with no seek pending lets a visible seek bar hide after 1.5 s.
        if (!paused && seekPreview < 0 && seekBar != null
                && seekBar.getVisibility() == View.VISIBLE) {
            hideSeekBarSoon(1500);
        }
        if (pauseBadge != null) {
            pauseBadge.setVisibility(paused && prepared && firstFrame && !ended
                    && !failed && foreground && !feedMasked
                    ? View.VISIBLE : View.GONE);
        }
        paintFeedActions();
    }

    /**
     * Repeated presses add to the pending preview, not to the live position.
     */
    private void seekBy(int delta) {
        if (!prepared || player == null) return;
        try {
            int duration = player.getDuration();
            int base = seekPreview >= 0 ? seekPreview : player.getCurrentPosition();
            // Clamped to [0, duration - 300]. For example, a duration of 600000 with a preview of
            // 595000 and +10000 gives 599700.
            seekPreview = Math.max(0, Math.min(Math.max(0, duration - 300), base + delta));
            // Timeline is in per-mille. The long multiply avoids int overflow past about 35.8
            // minutes (2,147,484 ms). Math.max(1, ...) avoids dividing by zero when the duration
            // is unknown.
            timeline.setProgress((int) (seekPreview * 1000L / Math.max(1, duration)));
            setTimes(seekPreview, duration);
            timeline.setActive(true);
            readyHint.setText(delta < 0 ? "快退 10 秒" : "快进 10 秒");
            ui.removeCallbacks(commitSeek);
            ui.postDelayed(commitSeek, 450);
            showSeekBar();
        } catch (IllegalStateException ignored) {
        }
    }

    private void commitPendingSeek() {
        if (seekPreview < 0 || !prepared || player == null) return;
        int target = seekPreview;
        // Cleared before seeking so a later seekBy starts again from the live position.
        seekPreview = -1;
        timeline.setActive(false);
        readyHint.setText("");
        try {
            seekNative(player, target);
            // Seeking clears the ended state, so seeking back after the end resumes playback.
            ended = false; allFinished = false;
            PlaybackControl.ended(false);
            refreshPauseState();
        } catch (IllegalStateException ignored) {}
    }

    // Seeks to the exact frame where supported; seeking to the start uses the previous sync frame.
    private void seekNative(MediaPlayer player, int target) {
        // The overload that takes a seek mode exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            player.seekTo(Math.max(0, target),
                    target > 0 ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
        } else {
            player.seekTo(Math.max(0, target));
        }
    }

    private void nextEpisode() {
        if (episodes == null || index + 1 >= episodes.size()) {
            toast("已经是最后一集");
            return;
        }
        restorePosition = 0;
        restorePaused = false;
        playAt(index + 1);
    }

    private void onEpisodeComplete() {
        savePlaybackPosition();
        LibrarySync.flushProgress();
        // On the last known episode outside feed mode, continuation waits for the favorite
        // callback.
        boolean finalKnownEpisode = !feedMode && !degraded && episodes != null
                && index + 1 >= episodes.size();
        if (finalKnownEpisode) {
            int sequence = this.sequence;
            FavoriteActions.onCompleted(this, seriesId, episodes.size(), () -> {
                // Ignored if the activity is gone or another episode has started since completion.
                if (destroyed || sequence != this.sequence) return;
                paintFavorite();
                continueAfterEpisodeComplete();
            });
            return;
        }
        continueAfterEpisodeComplete();
    }

    private void continueAfterEpisodeComplete() {
        // Feed mode moves to the next episode if there is one, otherwise to the next feed item.
        if (feedMode) {
            if (episodes != null && !degraded && index + 1 < episodes.size()) {
                restorePosition = 0;
                restorePaused = false;
                playAt(index + 1);
            } else {
                feedShow(feedIndex + 1, 1);
            }
            return;
        }
        Log.i("TVPlayback", "Completed episode=" + episodes.get(index).index
                + " seq=" + sequence
                + " auto=" + App.prefs().getBoolean("autoplay_next", true));
        if (episodes != null && index + 1 < episodes.size()
                && App.prefs().getBoolean("autoplay_next", true) && !upNextCancelled) {
            restorePosition = 0;
            restorePaused = false;
            playAt(index + 1);
            return;
        }
        // Next-season lookup runs only at season end, with autoplay on and a multi-season series.
        boolean seasonEnd = !degraded && episodes != null && index + 1 >= episodes.size();
        if (seasonEnd && App.prefs().getBoolean("autoplay_next", true)
                && seriesDetail != null && seriesDetail.multiSeason) {
            int sequence = this.sequence;
            String currentSeries = seriesId;
            Repo.Detail detail = seriesDetail;
            setLoading(true, "正在加载下一季…");
            App.io().execute(() -> {
                try {
                    Repo.Season next = followingSeason(currentSeries, detail);
                    Repo.Season upcoming = null;
                    boolean reserved = false;
                    if (next == null) {
                        // An upcoming season is looked up only when no following season exists.
                        upcoming = upcomingSeason(currentSeries, detail);
                        if (upcoming != null && Session.loggedIn()) {
                            try {
                                for (Account.Entry item
                                        : Account.reservations(false).items) {
                                    if (upcoming.id.equals(item.seriesId)) {
                                        reserved = true;
                                        break;
                                    }
                                }
                            } catch (Exception ignored) {
                                reserved = false;
                            }
                        }
                    }
                    Repo.Season preview = upcoming;
                    boolean reservationToken = reserved;
                    ui.post(() -> {
                        if (destroyed || sequence != this.sequence) return;
                        if (next == null && preview != null) {
                            promptUpcomingSeason(preview, reservationToken);
                            return;
                        }
                        if (next == null) {
                            finishPlayback(true);
                            return;
                        }
                        Log.i("TVPlayback", "Continue season=" + next.number);
                        Intent intent = new Intent(this, PlayerActivity.class);
                        intent.putExtra("series_id", next.id)
                                .putExtra("title", next.title)
                                .putExtra("cover", next.cover)
                                .putExtra("index", 0);
                        // Set before the intent switch.
                        feedSwitching = true;
                        changePlaybackIntent(intent);
                    });
                } catch (Exception e) {
                    ui.post(() -> {
                        if (destroyed || sequence != this.sequence) return;
                        // Load failure ends with all = false; the hint set by finishPlayback is
                        // then replaced.
                        finishPlayback(false);
                        readyHint.setText("本季已播完 · 下一季加载失败");
                    });
                }
            });
            return;
        }
        finishPlayback(seasonEnd);
    }

    private void promptUpcomingSeason(Repo.Season season, boolean reserved) {
        // Called first so the season hint below replaces the hint set by finishPlayback.
        finishPlayback(true);
        String label = "第 " + season.number + " 季";
        if (reserved) {
            readyHint.setText("本季已播完 · " + label + "已预约");
            return;
        }
        // Only logged-in users without a reservation are offered the reserve dialog.
        if (!Session.loggedIn()) {
            readyHint.setText("本季已播完 · " + label + "尚未上线");
            return;
        }
        readyHint.setText("本季已播完 · " + label + "尚未上线");
        TvDialog.confirm(this, label + "尚未上线",
                "上线后可在「我的 · 预约」查看。", "预约", () ->
                App.io().execute(() -> {
                    String error;
                    try {
                        Account.setReservation(season.id, true); error = null;
                    } catch (Exception e) { error = e.getMessage(); }
                    String message = error;
                    ui.post(() -> {
                        if (destroyed) return;
                        if (message != null) notice("预约失败：" + message, 4000);
                        else {
                            readyHint.setText("本季已播完 · " + label + "已预约");
                            notice("已预约" + label, 3000);
                        }
                    });
                }));
    }

    /**
     * Picks the lowest-numbered later season that has no episodes yet, excluding the current
     * series. Returns null when the current season number is unknown (<= 0).
     */
    private Repo.Season upcomingSeason(String currentSeries,
                                        Repo.Detail detail) throws Exception {
        if (detail == null || !detail.multiSeason) return null;
        List<Repo.Season> seasons = Repo.seasons(currentSeries, detail.relatedAlbumId);
        int current = currentSeasonNumber(currentSeries, detail, seasons);
        if (current <= 0) return null;
        Repo.Season next = null;
        for (Repo.Season item : seasons) {
            if (item.number > current && item.episodes <= 0
                    && !item.id.equals(currentSeries)
                    && (next == null || item.number < next.number)) {
                next = item;
            }
        }
        return next;
    }

    private void finishPlayback(boolean all) {
        ended = true;
        allFinished = all;
        paused = true;
        buffering = false;
        PlaybackControl.ended(true);
        setLoading(false, null);
        refreshPauseState();
        readyHint.setText(allFinished ? "已全部播放完毕" : "本集结束 · 可选择下一集");
        revealControls();
        // Cancels auto-hide so the controls stay visible after playback ends.
        ui.removeCallbacks(hideTask);
    }

    /**
     * Returns null and clears forcedAboveCeiling when no gear is decoder-compatible.
     */
    private Gear pickPlaybackGear(List<Gear> gears) {
        List<Gear> compatible = VideoDecoderSupport.compatible(gears);
        Gear fallback = Repo.pickGear(compatible, null, Integer.MAX_VALUE);
        if (fallback == null) {
            forcedAboveCeiling = false;
            return null;
        }
        // The preference defaults to "720p" and is limited by effectiveCeiling. If nothing fits,
        // the unlimited fallback is used and forcedAboveCeiling is set.
        Gear preferred = Repo.pickGear(compatible,
                prefer != null ? prefer : "720p", effectiveCeiling());
        forcedAboveCeiling = preferred == null;
        return preferred != null ? preferred : fallback;
    }

    private boolean overlayOpen() {
        return isEpisodeOpen() || commentsOpen
                || (settingsDialog != null && settingsDialog.isShowing());
    }

    private void updateSettingsLabels() {
        // Shows the real gear only once prepared; before that it shows the preference,
        // upper-cased.
        String quality = prepared && activeGear != null
                ? activeGear.shortSide() + "P"
                : (prefer == null ? "720P" : prefer.toUpperCase(Locale.US));
        PlaybackControl.settings(playbackSpeed, quality);
        if (speedButton != null) {
            // Strips one trailing zero: 1.00 becomes "1.0", 1.50 becomes "1.5", and 1.25 stays
            // "1.25".
            speedButton.setText(String.format(Locale.US, "%.2f", playbackSpeed)
                    .replaceAll("0$", "") + "×" + (speedLocked ? " · 锁定" : ""));
        }
        if (qualityButton != null) qualityButton.setText(quality);
        refreshMenu();
    }

    private void applyPlaybackSpeed(boolean showHint) {
        if (!prepared || player == null) return;
        try {
            if (playbackSpeed != appliedSpeed) {
                // Pitch 1 keeps the original pitch at any speed.
                player.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed).setPitch(1f));
                appliedSpeed = playbackSpeed;
            }
            // A non-zero speed set on a paused MediaPlayer starts playback, so the player is
            // paused again if the user paused or the activity is in the background.
            if ((paused || !foreground) && player.isPlaying()) player.pause();
            if (showHint) toast("播放速度 " + playbackSpeed + "×");
        } catch (RuntimeException e) {
            playbackSpeed = 1f;
            if (showHint) toast("设备不支持该倍速，已恢复 1x");
        }
        updateSettingsLabels();
    }

    private void options(String title, List<String> values, int current, ChoiceAction action) {
        // The current choice is passed as both the selected and the focused entry.
        options(title, values, current, current, action);
    }

}
