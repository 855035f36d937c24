package ink.pengfei.lvguo;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.media.PlaybackCompatibility;
import ink.pengfei.lvguo.media.PlaybackDiagnostics;
import ink.pengfei.lvguo.media.PlaybackError;
import ink.pengfei.lvguo.media.PlaybackRecoveryPolicy;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.media.VideoCache;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.RootActivity;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.GlassMenu;
import ink.pengfei.lvguo.ui.widget.ProgressTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Fullscreen player host. Source, network and decoder recovery are handled here,
 * both for the standalone activity and for the embedded host.
 */
public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap<String, FutureTask<List<Gear>>> models = new ConcurrentHashMap<>();
    private final LinkedHashMap<String, List<Gear>> qualityChoices = new LinkedHashMap<>();
    private final ConcurrentHashMap<String, Clip> clips = new ConcurrentHashMap<>();
    private float playbackSpeed = 1.0f;
    /**
     * While the boost is active it holds the speed to return to; any negative value means the
     * boost is off.
     */
    private float boostRestore = -1f;      // speed to restore after 2x boost; <0 = inactive
    private volatile int playbackCeiling = PlaybackCompatibility.maxShortSide();
    private volatile int rung = 0;
    private boolean forcedAboveCeiling;

    // Feed mode state.
    private boolean feedMode;
    private boolean feedMasked;
    private boolean feedHadHistory;
    private boolean feedHistoryCommitted;
    private Repo.Detail seriesDetail;      // set by the full-series load
    private boolean embeddedActive;
    private boolean parkedError;
    private int parkedPosition;
    private FrameLayout miniBar;         // persistent progress line while the seek bar is hidden
    private View miniFill;
    private android.widget.LinearLayout seekBar;
    private ProgressTrack timeline;
    private android.widget.TextView seekTime;
    private FrameLayout root;
    private TextView clockView;
    private GlassMenu glassMenu;         // glass bubble cluster; null until chrome builds
    // Typed references for runtime value updates (quality string, fav fill).
    private GlassMenu.Item menuSpeed, menuQuality, menuFavorite, menuDanmaku;
    private FrameLayout pauseBadge;      // centre pause badge
    private MediaPlayer player;
    private StreamingSource stream;
    private StreamingSource pendingStream;
    private volatile long openingReceivedBytes;
    private List<Episode> episodes;
    private Gear activeGear;

    private String seriesId;
    private String seriesTitle;
    private String prefer;
    private int index;
    private int startupPosition;
    private boolean episodeChromeBefore;

    private boolean chromeVisible;
    private int networkRetries;
    private int sourceRetries;
    private int decodeBusyRetries;
    private int profileRefreshes;
    private volatile int sequence;
    private boolean prepared;
    private boolean paused;
    private boolean speedLocked;
    private boolean firstFrame;
    private boolean ended;
    private boolean failed;
    private boolean degraded;
    private boolean foreground;
    private volatile boolean destroyed;

    /** A prepared local clip together with the gear it was cached from. */
    private static final class Clip {
        final File file;
        final Gear gear;

        Clip(File file, Gear gear) {
            this.file = file;
            this.gear = gear;
        }

        boolean exists() {
            // Files of 1024 bytes or less count as missing, so an empty or truncated download is
            // prepared again.
            return file.isFile() && file.length() > 1024L;
        }
    }

    static boolean clockEnabled() {
        return App.prefs().getBoolean("player_clock", false);
    }

    static boolean progressPinned() {
        return App.prefs().getBoolean("player_progress_pinned", false);
    }

    private void buildGlassChrome() {
        seekBar = Ui.row(this);
        seekBar.setGravity(Gravity.CENTER_VERTICAL);
        seekBar.setBackground(Ui.liquidGlass(this, 20));
        Ui.padding(seekBar, 22, 0, 22, 0);
        timeline.setEdgeToEdge(false);
        timeline.setAccent(Ui.PRIMARY);
        seekBar.addView(timeline, Ui.lp(0, dp(20), 1));
        seekTime = text("00:00 / --:--", 13, 0xe6ffffff, true);
        seekTime.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams st = Ui.lp(-2, -2);
        st.leftMargin = dp(18);
        seekBar.addView(seekTime, st);
        FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(-1, dp(44),
                Gravity.BOTTOM);
        seekParams.leftMargin = dp(48);
        seekParams.rightMargin = dp(48);
        seekParams.bottomMargin = dp(28);
        seekBar.setVisibility(View.GONE);
        root.addView(seekBar, seekParams);

        // Persistent mini progress line (3dp at the bottom), shown only while the
        // full seek bar is hidden and the pinned-progress preference is on.
        miniBar = new FrameLayout(this);
        miniBar.setBackgroundColor(0x33ffffff);     // dim track
        miniFill = new View(this);
        miniFill.setBackgroundColor(Ui.PRIMARY);
        // With the pivot at the left edge, scaleX acts as the progress fraction from 0 to 1,
        // growing from the start.
        miniFill.setPivotX(0);
        miniFill.setScaleX(0);
        miniBar.addView(miniFill, new FrameLayout.LayoutParams(-1, -1));
        miniBar.setVisibility(View.GONE);
        root.addView(miniBar, new FrameLayout.LayoutParams(-1, dp(3), Gravity.BOTTOM));

        // Clock overlay in the top-end corner (preference, default off).
        clockView = text("", 20, 0xf2ffffff, true);
        clockView.setFontFeatureSettings("tnum");
        clockView.setShadowLayer(dp(6), 0, dp(1), 0x99000000);
        FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(-2, -2,
                Gravity.TOP | Gravity.END);
        clockParams.topMargin = dp(20);
        clockParams.rightMargin = dp(32);
        clockView.setVisibility(View.GONE);
        root.addView(clockView, clockParams);

        // Paused state signal: a centred glass circle with a pause glyph.
        pauseBadge = new FrameLayout(this);
        pauseBadge.setBackground(Ui.liquidGlass(this, 40));
        IconView pauseGlyph = new IconView(this, 4, 30);
        pauseGlyph.setColor(0xffffffff);
        pauseBadge.addView(pauseGlyph, new FrameLayout.LayoutParams(dp(30), dp(30),
                Gravity.CENTER));
        pauseBadge.setVisibility(View.GONE);
        root.addView(pauseBadge, new FrameLayout.LayoutParams(dp(80), dp(80),
                Gravity.CENTER));

        // Bubble-cluster menu (end edge). Built once; runtime state (speed/quality
        // values, fav fill) is written through the typed Items via refreshMenu().
        glassMenu = new GlassMenu(this);
        glassMenu.add(13, "选集", this::menuEpisodes);
        menuSpeed = glassMenu.add(40, "倍速", this::openSpeed);
        menuQuality = glassMenu.add(22, "画质", this::openQuality);
        menuDanmaku = glassMenu.add(31, "弹幕", this::menuDanmaku);
        menuFavorite = glassMenu.add(6, "收藏", this::toggleFavorite);
        glassMenu.add(8, "返回", this::goHome);
        glassMenu.setHold(this::overlayOpen);
        // Hide the rest of the chrome together with the menu.
        glassMenu.setOnHidden(() -> {
            if (chromeVisible) hideChrome();
        });
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(dp(84), -2,
                Gravity.CENTER_VERTICAL | Gravity.END);
        menuParams.rightMargin = dp(16);
        root.addView(glassMenu, menuParams);
    }

    private String speedLabel(float speed) {
        // Only one trailing zero is stripped. So 1.0 becomes "1.0x", 1.5 becomes "1.5x" and 1.25
        // stays "1.25x".
        return String.format(Locale.US, "%.2f", speed).replaceAll("0$", "") + "x";
    }

    private void refreshMenu() {
        if (glassMenu == null) return;
        menuSpeed.sub(speedLabel(playbackSpeed) + (speedLocked ? " 锁" : ""));
        // The real resolution is shown only once prepared. Before that it shows the preferred
        // quality, or 720P if there is none.
        menuQuality.sub(prepared && activeGear != null ? activeGear.shortSide() + "P"
                : (prefer == null ? "720P" : prefer.toUpperCase(Locale.US)));
        // Favorited = filled icon.
        boolean fav = seriesId != null && Store.isFavorite(seriesId);
        menuFavorite.title(fav ? "已收藏" : "收藏").filled(fav).current(fav);
    }

    private void showSeekBar() {
        if (seekBar == null) return;
        ui.removeCallbacks(seekBarHide);
        seekBar.animate().cancel();
        // Alpha is reset to 0 only when the bar was hidden, so a bar that is already showing does
        // not flash.
        if (seekBar.getVisibility() != View.VISIBLE) {
            seekBar.setAlpha(0f);
            seekBar.setVisibility(View.VISIBLE);
        }
        seekBar.bringToFront();
        refreshMiniBar();                // full seek bar up → mini bar defers to it
        seekBar.animate().alpha(1f).setDuration(140).start();
        // While paused the bar stays up; only playback schedules the 2.5 s auto-hide.
        if (!paused) ui.postDelayed(seekBarHide, 2500L);
    }

    private void applyOverlayPrefs() {
        if (clockView != null) {
            // Visible only when enabled + foreground + not masked + no error.
            boolean show = clockEnabled() && foreground && !feedMasked && !failed;
            clockView.setVisibility(show ? View.VISIBLE : View.GONE);
            ui.removeCallbacks(clockTick);
            if (show) {
                clockView.bringToFront();
                clockTick.run();
            }
        }
        refreshMiniBar();
    }

    private void refreshMiniBar() {
        if (miniBar == null) return;
        boolean show = progressPinned() && prepared && firstFrame && !failed
                && foreground && !feedMasked &&
                (seekBar == null || seekBar.getVisibility() != View.VISIBLE);
        int visibility = show ? View.VISIBLE : View.GONE;
        // The method returns early when visibility is unchanged, so repeated refreshes do not
        // reorder the view stack.
        if (miniBar.getVisibility() == visibility) return;
        miniBar.setVisibility(visibility);
        if (show) miniBar.bringToFront();
    }

    private void hideSeekBarSoon(long delay) {
        ui.removeCallbacks(seekBarHide);
        ui.postDelayed(seekBarHide, delay);
    }

    private void togglePauseByUser() {
        togglePause();
        // Pausing brings up the seek bar. Resuming, or pausing at the end, hides it after 900 ms.
        if (paused && !ended) showSeekBar();
        else hideSeekBarSoon(900L);
    }

    /** Toggles 2x playback; a second toggle restores the previous speed. */
    private void toggleBoost() {
        // A second toggle restores the saved speed and clears the marker, so boosts never stack.
        if (boostRestore >= 0f) {
            playbackSpeed = boostRestore;
            boostRestore = -1f;
            applyPlaybackSpeed(false);
            notice("已恢复 " + speedLabel(playbackSpeed) + " 播放");
        } else {
            boostRestore = playbackSpeed;
            playbackSpeed = 2f;
            applyPlaybackSpeed(false);
            notice("2 倍速播放中 · 再长按确定键取消");
        }
        refreshMenu();
    }

    private void menuDanmaku() {
        openDanmaku();
    }

    /** 选集: the episode overlay when indexed episodes exist, otherwise series detail. */
    private void menuEpisodes() {
        // A degraded list holds only a stand-alone episode, so the series detail is opened instead
        // of the episode overlay.
        if (episodes == null || episodes.isEmpty() || degraded) openSeriesDetail();
        else { openEpisodes(); episodeChromeBefore = false; }
    }

    /** Opens the series detail without autoplay. */
    private void openSeriesDetail() {
        if (seriesId == null || seriesId.isEmpty()) { notice("剧集信息还在加载"); return; }
        hideChrome();
        String cover = playbackIntent().getStringExtra("cover");
        if (isEmbeddedPlaybackHost()) {
            playbackOpenDetail(seriesId, seriesTitle, cover);
            return;
        }
        // The position is saved before finish(), since the standalone activity closes here.
        savePlaybackPosition();
        // CLEAR_TOP with SINGLE_TOP returns to an existing RootActivity and hands it the extras,
        // instead of stacking a new one.
        startActivity(new Intent(this, RootActivity.class)
                .putExtra("open_detail", seriesId)
                .putExtra("open_detail_title", seriesTitle)
                .putExtra("open_detail_cover", cover)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void goHome() {
        hideChrome();
        if (isEmbeddedPlaybackHost()) {
            playbackGoHome();
            return;
        }
        savePlaybackPosition();
        startActivity(new Intent(this, RootActivity.class)
                .putExtra("open_tab", 0)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /** Hook for embedded hosts; no-op here. */
    protected void playbackGoHome() {}

    /** Hook for embedded hosts; no-op here. */
    protected void playbackOpenDetail(String seriesId, String title, String cover) {}

    private void loadSeries() {
        final String requestedSeries = seriesId;
        final String requestedVid = playbackIntent().getStringExtra("vid");
        final int requestedIndex = index;
        final int requestedNumber = playbackIntent().getIntExtra("episode_no", 1);
        // Each load bumps sequence, and the posted results below are dropped if a newer load or
        // destroy came first.
        final int seqNo = ++sequence;
        // A series already in memory is applied synchronously, with no loading state and no
        // sequence check.
        Repo.Detail cached = Repo.memoryDetail(requestedSeries);
        if (cached != null) {
            applyLoadedSeries(cached, requestedIndex, requestedVid, requestedNumber);
            return;
        }
        setLoading(true, "正在载入剧集…");
        App.io().execute(() -> {
            try {
                Repo.Detail loaded = Repo.detail(requestedSeries);
                ui.post(() -> {
                    if (destroyed || seqNo != sequence) return;
                    applyLoadedSeries(loaded, requestedIndex, requestedVid, requestedNumber);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (destroyed || seqNo != sequence) return;
                    // If the detail fails but a vid is known, playback goes on as a single-episode
                    // degraded list instead of showing an error.
                    if (requestedVid != null && !requestedVid.isEmpty()) {
                        Episode current = new Episode();
                        current.vid = requestedVid;
                        current.index = requestedNumber;
                        episodes = new ArrayList<>();
                        episodes.add(current);
                        degraded = true;
                        playAt(0);
                        return;
                    }
                    PlaybackError.Kind kind = PlaybackError.online(this)
                            ? PlaybackError.Kind.SERIES : PlaybackError.Kind.OFFLINE;
                    showError(seqNo, PlaybackError.of(kind, e));
                });
            }
        });
    }

    /** Outside feed mode history is always recorded. In feed mode a series without
        prior history holds writes until a later episode or 10 s of playback is
        reached; once allowed, it stays allowed. */
    private boolean feedCanRecordHistory(int episodeIndex,
            int positionMs, int durationMs) {
        if (!feedMode) return true;
        // While uncommitted, a feed series with no prior history skips writes on the first episode
        // (index 0) before 10000 ms. Reaching either condition latches the commit flag, and it
        // stays set.
        if (!feedHistoryCommitted && !feedHadHistory && episodeIndex < 1 && positionMs < 10000) {
            return false;
        }
        feedHistoryCommitted = true;
        return true;
    }

    /** History presence is snapshotted once when the series arrives. */
    private void applyLoadedSeries(Repo.Detail detail, int firstIndex, String firstVid, int firstNumber) {
        seriesDetail = detail;
        episodes = detail.episodes;
        if (seriesTitle == null || seriesTitle.isEmpty()) seriesTitle = detail.title;
        Store.Item watched = Store.watched(seriesId);
        // Only history at episode index 1 or later counts. The value is taken once here, so
        // history written during this session does not change it.
        feedHadHistory = watched != null && watched.episodeIndex >= 1;
        feedHistoryCommitted = !feedMode || feedHadHistory ||
                firstIndex >= 1;
        index = firstIndex;
        if (firstVid != null && !firstVid.isEmpty()) {
            boolean found = false;
            // A vid that is not in the loaded list replaces the list with a single degraded
            // episode. The index from the intent is overridden in both cases.
            for (int i = 0; i < episodes.size(); i++) if (firstVid.equals(episodes.get(i).vid)) { index = i; found = true; break; }
            if (!found) {
                Episode current = new Episode();
                current.vid = firstVid;
                current.index = firstNumber;
                episodes = new ArrayList<>();
                episodes.add(current);
                index = 0;
                degraded = true;
            }
        }
        // Clamps the index to the list. For example, index 5 with 3 episodes plays 2, and an empty
        // list gives min(5, -1) = -1, which max() turns into 0.
        playAt(Math.max(0, Math.min(index, episodes.size() - 1)));
    }

    private List<Gear> gearsFor(final Episode episode) throws Exception {
        final String vid = episode.vid;
        // Concurrent callers for the same vid share one FutureTask through putIfAbsent. If another
        // thread is already running it, run() returns at once and get() waits for that result.
        FutureTask<List<Gear>> task = new FutureTask<>(() -> Repo.play(vid, 2));
        FutureTask<List<Gear>> previous = models.putIfAbsent(vid, task);
        if (previous != null) task = previous;
        try {
            task.run();
            List<Gear> gears = task.get();
            synchronized (qualityChoices) {
                // Removing before putting moves the vid to the end of insertion order. The loop
                // then evicts the oldest entries, keeping at most 6 vids.
                qualityChoices.remove(vid);
                qualityChoices.put(vid, gears);
                while (qualityChoices.size() > 6) qualityChoices.remove(qualityChoices.keySet().iterator().next());
            }
            return gears;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The cause is unwrapped so callers see the loader's own exception; a non-Exception
            // cause is wrapped in an IOException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("加载播放源失败", cause);
        } finally {
            // The two-argument remove drops the entry only while it still maps to this task and
            // only once it has finished, so later calls fetch fresh gears instead of reusing a
            // stored result or failure.
            if (task.isDone()) models.remove(vid, task);
        }
    }

    private Clip prepareClip(Episode target, VideoCache.Progress progress) throws Exception {
        List<Gear> gears = gearsFor(target);
        Gear gear = pickPlaybackGear(gears);
        Clip cached = clips.get(target.vid);
        // A cached clip is reused only if its file still looks valid and it came from the same
        // definition as the gear picked now. A null gear skips the cache and throws below.
        if (cached != null && cached.exists() && gear != null &&
                Objects.equals(cached.gear.definition, gear.definition)) return cached;
        if (gear == null) throw new IllegalStateException("没有可用播放源");
        File file = VideoCache.prepare(App.ctx(), target.vid, gear, progress);
        Clip clip = new Clip(file, gear);
        clips.put(target.vid, clip);
        return clip;
    }

    private int effectiveCeiling() {
        // The ceiling in effect is the lower of the quality ceiling and the ceiling for the
        // current compatibility rung.
        return Math.min(playbackCeiling, PlaybackCompatibility.ceiling(rung));
    }

    private boolean networkSuspect() {
        StreamingSource source = stream != null ? stream : pendingStream;
        // A source that failed within the last 12 s counts as a network problem. So does one that
        // has received under 128 KiB (131072 bytes) before the first frame.
        if (source != null && source.failedRecently(12_000L)) return true;
        long received = source != null ? source.receivedBytes() : openingReceivedBytes;
        return !firstFrame && source != null && received < 128L * 1024L;
    }

    private int restartPosition() {
        int out = startupPosition;
        // The live position is trusted only after the first frame; before that a restart resumes
        // from startupPosition. getCurrentPosition can throw in an invalid player state, and the
        // fallback value is then kept.
        if (prepared && player != null && firstFrame) {
            try { out = player.getCurrentPosition(); } catch (IllegalStateException ignored) {}
        }
        return Math.max(0, out);
    }

    private void fallback(int seqNo, Exception cause) {
        // The sequence check drops failures from a superseded load. Once an error is shown, later
        // failures are ignored.
        if (seqNo != sequence || destroyed || failed) return;
        // A hidden embedded host does not recover yet. It records the position of the first parked
        // failure only, and later failures keep it.
        if (isEmbeddedPlaybackHost() && !embeddedActive) {
            if (!parkedError) {
                parkedError = true;
                parkedPosition = restartPosition();
            }
            Log.i("TVPlayback", "Parked background error until feed is shown: " + cause);
            return;
        }
        PlaybackError info = PlaybackError.classify(this, cause, networkSuspect());
        PlaybackDiagnostics.event("recovery", "rung=" + rung + " kind=" + info.kind + " " + cause);
        Log.w("TVPlayback", "Recovery rung=" + rung + " kind=" + info.kind, cause);
        int recoveryPosition = restartPosition();
        String recoveryVid = episodes != null && index >= 0 && index < episodes.size()
                ? episodes.get(index).vid : null;
        switch (info.kind) {
            case OFFLINE:
                waitForNetwork(seqNo, recoveryPosition, recoveryVid);
                break;
            case UNAVAILABLE:
                // Unavailable source ladder: two play-source refreshes, then one fresh-profile
                // restart, then the error. sourceRetries is already at least 1 here, so max() only
                // guards the delay argument.
                if (sourceRetries < 2) {
                    sourceRetries++;
                    refreshPlaySource(recoveryVid);
                    restartEpisode(recoveryPosition, "正在缓冲…",
                            PlaybackRecoveryPolicy.retryDelayMs(Math.max(1, sourceRetries)));
                } else if (profileRefreshes < 1) {
                    profileRefreshes++;
                    restartWithFreshProfile(seqNo, recoveryPosition, recoveryVid, 0L);
                } else showError(seqNo, info);
                break;
            case NETWORK: case LICENSE:
                // Up to 6 network or license retries. Each retry also spends the shared source and
                // profile budgets first; once both are used up it only restarts with back-off.
                if (networkRetries < 6) {
                    networkRetries++;
                    long delay = PlaybackRecoveryPolicy.retryDelayMs(networkRetries);
                    if (sourceRetries < 2) {
                        sourceRetries++;
                        refreshPlaySource(recoveryVid);
                        restartEpisode(recoveryPosition, "正在缓冲…", delay);
                    } else if (profileRefreshes < 1) {
                        profileRefreshes++;
                        restartWithFreshProfile(seqNo, recoveryPosition, recoveryVid, delay);
                    } else {
                        restartEpisode(recoveryPosition, "正在缓冲…", delay);
                    }
                } else showError(seqNo, info);
                break;
            default:
                // Decoder failures: retry a bounded number of times with back-off,
                // then step down the compatibility rung, then the quality ceiling.
                if (decodeBusyRetries < 2) {
                    decodeBusyRetries++;
                    long wait = decodeBusyRetries == 1 ? 1500L : 3000L;
                    PlaybackDiagnostics.event("decoder_busy_retry",
                            "attempt=" + decodeBusyRetries
                                    + " delayMs=" + wait
                                    + " live=" + CompatMediaPlayer.liveCount());
                    restartEpisode(recoveryPosition, "解码器忙，正在重试…",
                            wait);
                    break;
                }
                // When playback is forced above the ceiling, a lower quality would not apply, so
                // the error is shown instead.
                if (forcedAboveCeiling) { showError(seqNo, info); break; }
                int currentSide = activeGear == null ? effectiveCeiling() : activeGear.shortSide();
                if (rung < 1) { rung++; PlaybackDiagnostics.event("decode_rung", PlaybackCompatibility.label(rung)); restartEpisode(recoveryPosition, "正在缓冲…", 0L); }
                else {
                    int next = PlaybackRecoveryPolicy.nextLowerQuality(currentSide);
                    // A non-positive result means there is no lower quality. Otherwise the ceiling
                    // only ever drops, because min() keeps it from rising after a later step.
                    if (next <= 0) showError(seqNo, info);
                    else { playbackCeiling = Math.min(playbackCeiling, next); PlaybackDiagnostics.event("decode_quality", playbackCeiling + "P"); restartEpisode(recoveryPosition, "正在缓冲…", 0L); }
                }
                break;
        }
    }

}
