package ink.pengfei.lvguo;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.media.PlaybackCompatibility;
import ink.pengfei.lvguo.media.PlaybackDiagnostics;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.widget.AmbientLight;
import ink.pengfei.lvguo.ui.widget.ProgressTrack;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {
    private static final long METRICS_SAMPLE_MS = 1500;
    private static final long METRICS_LOG_MS = 10000;
    private static final long MIN_SYNC_RECOVERY_MS = 2500;
    private static final int MIN_DECODER_DROPS_PER_WINDOW = 12;

    /**
     * Static, so it is shared by every instance of this activity for the life of the process.
     */
    private static int timeoutDowngrades;

    private final Handler ui = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private SurfaceView surface;
    private ProgressTrack timeline;
    private TextView subtitle;
    private TextView qualityButton;
    private AmbientLight ambient;
    private ImageView switchCover;
    private FrameLayout loading;
    private TextView readyHint;
    private FrameLayout outgoingFrame;
    private View incomingMask;
    private ValueAnimator switchAnimator;
    private MediaPlayer player;

    private String seriesId;
    private String seriesTitle;
    private List<Episode> episodes;
    private int index;
    /**
     * Every async callback carries the sequence it started with and is ignored once this moves on.
     */
    private volatile int sequence;
    private Gear activeGear;
    private StreamingSource stream;
    private StreamingSource queuedStream;
    private File queuedFile;
    private Gear queuedGear;
    /**
     * -1 means nothing is queued on the player.
     */
    private int queuedEpisode = -1;

    private volatile boolean destroyed;
    private boolean foreground;
    private boolean surfaceReady;
    private boolean prepared;
    private boolean firstFrame;
    private boolean danmakuFlowing;
    private boolean ended;
    private boolean allFinished;
    private boolean paused;
    private boolean restorePaused;
    private boolean buffering;
    private boolean loadingRequested;
    private boolean failed;
    private boolean degraded;
    private boolean commentsOpen;
    private boolean upNextCancelled;
    private boolean feedHistoryCommitted;
    private volatile int rung = 0;
    private int restorePosition;
    private int networkRetries;
    private int decodeBusyRetries;
    private int sourceRetries;
    private int profileRefreshes;
    private boolean letterboxed;
    private boolean curtainUp;
    private boolean rungFromTimeout;
    private int curtainToken;
    private int pendingSlideDir;
    private int startupPosition;
    private boolean startupRewound;
    private boolean startupCorrection;
    private int bufferedPercent;
    private int feedErrors;
    private long playbackStartedAt;
    private int lastKnownDuration;
    private long progressSavedAt;
    private long lastVideoSyncRecoveryAt;
    private long lastMetricsSampleAt;
    private long lastMetricsLogAt;
    private long lastMetricsDataAt;
    private int lastMetricsFrames = -1;
    private int lastMetricsDropped = -1;
    private long lastMetricsPosition;
    private int performanceLagEvents;
    private float playbackSpeed = 1f;
    private int seekPreview = -1;
    /**
     * Held as one instance so removeCallbacks can cancel a pending seek commit.
     */
    private final Runnable commitSeek = this::commitPendingSeek;
    private Runnable startMonitor;

    /**
     * Shows the spinner only if loading is still wanted and the activity is alive and in the
     * foreground. The tick is removed before reposting so only one runs.
     */
    private final Runnable delayedLoading = () -> {
        if (!loadingRequested || destroyed || !foreground) return;
        loading.setVisibility(View.VISIBLE);
        updateLoadingMeter();
        ui.removeCallbacks(loadingTick);
        ui.postDelayed(loadingTick, 500);
    };

    /**
     * Owns `source` on entry. Queuing moves it into `queuedStream`; every other path closes it. It
     * only queues the episode right after the current one, on a prepared CompatMediaPlayer, when
     * not degraded, autoplay is on and up-next was not cancelled.
     */
    private void queuePreparedEpisode(int seq, int targetIndex, Episode episode,
                                      Gear gear, StreamingSource source, File file) {
        boolean replaced = false;
        if (!destroyed && seq == sequence
                && targetIndex == index + 1 && !degraded && player != null
                && App.prefs().getBoolean("autoplay_next", true) && !upNextCancelled
                && player instanceof CompatMediaPlayer && prepared) {
            CompatMediaPlayer compat = (CompatMediaPlayer) player;
            // Only one episode may be queued at a time, so a second request is dropped and its
            // source closed.
            if (queuedEpisode >= 0 || compat.hasQueuedEpisode()) {
                if (source != null) source.close();
                return;
            }
            try {
                if (source != null) replaced = compat.appendNextDataSource(source, episode.vid);
                else if (file != null) replaced = compat.appendNextFile(file, episode.vid);
            } catch (RuntimeException e) {
                Log.w("TVPlayback", "Could not queue next episode", e);
                if (source != null) source.close();
                return;
            }
            if (replaced) {
                queuedEpisode = targetIndex;
                queuedStream = source;
                queuedFile = file;
                queuedGear = gear;
                Log.i("TVPlayback", "Queued episode=" + episode.index
                        + " without replacing the active player");
                return;
            }
        }
        if (source != null) source.close();
    }

    /**
     * Runs only for the stale-free sequence and the same player, when the queued episode is
     * exactly index + 1 and its vid matches the one that ended. Anything else leaves the state
     * untouched.
     */
    private void advanceQueuedEpisode(CompatMediaPlayer compat, String vid,
                                      int endedDuration, boolean autoplay, int seq) {
        if (seq != sequence || player != compat || episodes == null
                || queuedEpisode != index + 1 || queuedEpisode < 0
                || queuedEpisode >= episodes.size()
                || !episodes.get(queuedEpisode).vid.equals(vid)) {
            return;
        }
        int endedIndex = index;
        Episode next = episodes.get(queuedEpisode);
        StreamingSource endedStream = stream;
        Gear nextGear = queuedGear;
        StreamingSource nextStream = queuedStream;
        feedHistoryCommitted = true;
        // Progress is saved under the ended index before `index` moves. Example: lastKnownDuration
        // 0 and endedDuration 1,420,000 store position and duration 1,420,000. A negative
        // endedDuration stores position 0.
        int duration = Math.max(lastKnownDuration, endedDuration);
        Store.progress(seriesId, endedIndex, Math.max(0, endedDuration), duration);
        LibrarySync.flushProgress();
        compat.removePlayedEpisodes();
        stream = nextStream;
        queuedStream = null;
        queuedFile = null;
        queuedGear = null;
        queuedEpisode = -1;
        // `stream` already points at the next source, so the ended one is closed only when it is a
        // different object.
        if (endedStream != null && endedStream != stream) endedStream.close();
        index = endedIndex + 1;
        activeGear = nextGear;
        // The compat player already holds the next item prepared, so no new prepare is awaited.
        // `startupRewound` = true stops videoReady from seeking back, since the episode starts at
        // 0.
        prepared = true;
        firstFrame = false;
        networkRetries = 0;
        sourceRetries = 0;
        profileRefreshes = 0;
        performanceLagEvents = 0;
        startupPosition = 0;
        startupRewound = true;
        startupCorrection = false;
        restorePosition = 0;
        restorePaused = false;
        playbackStartedAt = SystemClock.elapsedRealtime();
        lastKnownDuration = 0;
        progressSavedAt = 0;
        startupRewound = true;
        ended = false;
        allFinished = false;
        buffering = false;
        bufferedPercent = 0;
        upNextCancelled = false;
        hideUpNext();
        loadingRequested = false;
        ui.removeCallbacks(delayedLoading);
        loading.setVisibility(View.GONE);
        seekPreview = -1;
        ui.removeCallbacks(commitSeek);
        timeline.setProgress(0);
        timeline.setSecondaryProgress(0);
        setTimes(0, 0);
        subtitle.setText("第 " + next.index + " 集 / 共 " + episodes.size() + " 集");
        qualityButton.setText(nextGear.shortSide() + "P");
        readyHint.setText("");
        PlaybackControl.starting(seriesId, seriesTitle, next.index, playbackIntent().getStringExtra("cover"));
        PlaybackControl.settings(playbackSpeed, nextGear.shortSide() + "P");
        Store.markHistory(seriesId, seriesTitle, next.index, index, next.vid,
                playbackIntent().getStringExtra("cover"));
        loadDanmaku(seq, next);
        refreshEpisodeCells();
        // Starts only in the foreground and unpaused; otherwise monitorStart returns at once and
        // playback waits for a resume.
        if (foreground && !paused) compat.start();
        monitorStart(seq, compat);
        Log.i("TVPlayback", "Seamless episode transition " + endedIndex + " -> " + index
                + " auto=" + autoplay);
    }

    /**
     * Never closes the queued source if it has already become the active stream.
     */
    private void discardQueuedEpisode() {
        if (player instanceof CompatMediaPlayer) {
            ((CompatMediaPlayer) player).removeQueuedEpisodes();
        }
        StreamingSource source = queuedStream;
        queuedStream = null;
        if (source != null && source != stream) source.close();
        queuedFile = null;
        queuedGear = null;
        queuedEpisode = -1;
    }

    private void videoReady(int seq, MediaPlayer media, String reason) {
        if (seq != sequence || media != player || firstFrame || startupCorrection) return;
        int actualPosition = media.getCurrentPosition();
        // A 250 ms tolerance applies. Example: target 60,000 and actual 60,300 trigger one pause
        // and seek. `startupRewound` keeps it from repeating, and `startupCorrection` makes the
        // guard above ignore calls until the seek settles.
        if (!startupRewound && !startupCorrection && actualPosition > startupPosition + 250) {
            // Playback started ahead of the requested position: pause and
            // seek back once before revealing the first frame.
            startupRewound = true;
            startupCorrection = true;
            media.pause();
            Log.i("TVPlayback", "Correcting startup seq=" + seq
                    + " position=" + actualPosition + " target=" + startupPosition);
            seekNative(media, startupPosition);
            return;
        }
        sw("videoReady reason=" + reason
                + " cover=" + (switchCover != null && switchCover.getVisibility() == View.VISIBLE)
                + " mask=" + (incomingMask != null && incomingMask.getVisibility() == View.VISIBLE)
                + " outgoing=" + (outgoingFrame != null && outgoingFrame.getVisibility() == View.VISIBLE));
        if (curtainUp) {
            int token = curtainToken;
            long revealStartedAt = SystemClock.elapsedRealtime();
            ui.post(() -> revealWhenVisible(token, revealStartedAt));
        }
        firstFrame = true;
        danmakuFlowing = false;
        buffering = false;
        feedErrors = 0;
        decodeBusyRetries = 0;
        media.setVolume(1f, 1f);
        setLoading(false, null); hideEpisodeCard();
        paintFeedActions();
        applyOverlayPrefs();
        int slide = pendingSlideDir;
        pendingSlideDir = 0;
        boolean hasPreviousFrame = switchCover != null && switchCover.getVisibility() == View.VISIBLE;
        if (hasPreviousFrame) {
            // Keep the previous stream's last frame until the incoming
            // episode shows its own frame, then fade the cover out.
            hideIncomingMask(true);
            hideSwitchCover(false);
        } else {
            hideSwitchCover(true);
            hideIncomingMask(false);
            if (slide != 0 && switchAnimator == null) clearOutgoingFrame();
        }
        refreshPauseState();
        // The rung is captured now so the 6-second check credits the rung that actually produced
        // this frame, even if `rung` changes meanwhile.
        int playingRung = rung;
        // Retry counters reset only after 6 s on the same sequence and player, with the first
        // frame still shown and no failure.
        ui.postDelayed(() -> {
            if (seq == sequence && media == player && firstFrame
                    && !failed) {
                networkRetries = 0;
                sourceRetries = 0;
                profileRefreshes = 0;
                // A rung reached through a startup timeout is only recorded
                // as a one-off event the first time; otherwise it is marked
                // as working after stable playback.
                if (rungFromTimeout && playingRung > PlaybackCompatibility.startRung()
                        && ++timeoutDowngrades < 2) {
                    PlaybackDiagnostics.event("decode_rung_once",
                            PlaybackCompatibility.label(playingRung));
                } else {
                    PlaybackCompatibility.rungWorked(playingRung);
                }
            }
        }, 6000);
        // `activeGear` must be non-null here.
        if (activeGear.shortSide() > 720) {
            // Above 720p, confirm the decoder and forgive earlier timeout
            // downgrades only after 30 seconds without performance lag.
            ui.postDelayed(() -> {
                if (seq == sequence && player == media && firstFrame
                        && !failed && performanceLagEvents == 0) {
                    timeoutDowngrades = 0;
                    PlaybackCompatibility.confirmed();
                }
            }, 30_000);
        }
        PlaybackDiagnostics.event("first_frame",
                activeGear.shortSide() + "P position=" + media.getCurrentPosition());
        Log.i("TVPlayback", "Visible first frame seq=" + seq + " position="
                + media.getCurrentPosition() + " target=" + startupPosition
                + " reason=" + reason
                + " ms=" + (SystemClock.elapsedRealtime() - playbackStartedAt));
        scheduleWarmup(seq);
    }

    private void recoverVideoSync(int seq, MediaPlayer media, int info) {
        if (seq != sequence || media != player || !prepared || !firstFrame
                || paused || buffering || !surfaceReady || destroyed) return;
        int position;
        try {
            // getCurrentPosition throws IllegalStateException in invalid player states; the call
            // then returns without logging.
            position = Math.max(0, media.getCurrentPosition());
        } catch (IllegalStateException ignored) {
            return;
        }
        String engine = media instanceof CompatMediaPlayer ? "Media3" : "system";
        PlaybackDiagnostics.event("video_sync_recovery",
                "engine=" + engine + " info=" + info
                        + " positionMs=" + position
                        + " quality=" + (activeGear == null ? "unknown" : activeGear.shortSide() + "P"));
        Log.w("TVPlayback", "Video decoder lag seq=" + seq + " engine=" + engine
                + " info=" + info + " position=" + position);
        long now = SystemClock.elapsedRealtime();
        if (now - lastVideoSyncRecoveryAt < MIN_SYNC_RECOVERY_MS) return;
        lastVideoSyncRecoveryAt = now;
    }

    private void captureNativeFrameMetrics(int seq, MediaPlayer media, int position) {
        // MediaPlayer.getMetrics exists from API 26 (O) on; the Media3 engine is sampled elsewhere
        // or not at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || media == null
                || media instanceof CompatMediaPlayer) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastMetricsSampleAt < METRICS_SAMPLE_MS) return;
        lastMetricsSampleAt = now;
        try {
            PersistableBundle metrics = media.getMetrics();
            if (metrics == null) {
                // `lastMetricsLogAt` == 0 doubles as a "not yet reported" flag, so the unavailable
                // and error events are logged once.
                if (lastMetricsLogAt == 0) {
                    lastMetricsLogAt = now;
                    PlaybackDiagnostics.event("native_metrics_unavailable",
                            "player returned no metrics");
                }
                return;
            }
            String videoCodec = metrics.getString("android.media.mediaplayer.video.codec", "unknown");
            String audioCodec = metrics.getString("android.media.mediaplayer.audio.codec", "unknown");
            String videoMime = metrics.getString("android.media.mediaplayer.video.mime", "unknown");
            String audioMime = metrics.getString("android.media.mediaplayer.audio.mime", "unknown");
            int frames = metrics.getInt("android.media.mediaplayer.frames", -1);
            int dropped = metrics.getInt("android.media.mediaplayer.dropped", -1);
            // A delta is -1 until both the previous and the current counter are known, so the
            // first sample never reports drops.
            int framesDelta = lastMetricsFrames >= 0 && frames >= 0
                    ? frames - lastMetricsFrames : -1;
            int droppedDelta = lastMetricsDropped >= 0 && dropped >= 0
                    ? dropped - lastMetricsDropped : -1;
            long elapsedMs = lastMetricsDataAt == 0 ? 0 : now - lastMetricsDataAt;
            long positionDeltaMs = lastMetricsDataAt == 0 ? 0
                    : position - lastMetricsPosition;
            boolean dropSpike = droppedDelta > 0;
            // Logs on any new drop, otherwise at most every 10 s.
            if (dropSpike || now - lastMetricsLogAt >= METRICS_LOG_MS) {
                PlaybackDiagnostics.event("native_av_metrics",
                        "videoCodec=" + videoCodec
                                + " videoMime=" + videoMime
                                + " audioCodec=" + audioCodec
                                + " audioMime=" + audioMime
                                + " sampleMs=" + elapsedMs
                                + " posMs=" + position
                                + " posDeltaMs=" + positionDeltaMs
                                + " videoFrames=" + frames
                                + " videoFrameDelta=" + framesDelta
                                + " videoDropped=" + dropped
                                + " videoDroppedDelta=" + droppedDelta);
                lastMetricsLogAt = now;
            }
            // Playback counts as normal when the position advanced by at least two thirds of wall
            // time. Example: 1,500 ms elapsed needs ≥1,000 ms of position.
            boolean expectedPlayback = elapsedMs > 0
                    && positionDeltaMs >= elapsedMs * 2 / 3;
            if (firstFrame && !paused && !buffering && expectedPlayback
                    && droppedDelta >= MIN_DECODER_DROPS_PER_WINDOW) {
                // Many dropped frames while the position keeps advancing
                // normally point to a video decoder lag.
                Log.w("TVPlayback", "Native video dropped frames seq=" + seq
                        + " delta=" + droppedDelta + " in " + elapsedMs + "ms; resyncing");
                // 700 matches MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING.
                recoverVideoSync(seq, media, 700);
            }
            // A -1 reading keeps the last valid baseline instead of wiping it.
            if (dropped >= 0) lastMetricsDropped = dropped;
            if (frames >= 0) lastMetricsFrames = frames;
            lastMetricsPosition = position;
            lastMetricsDataAt = now;
        } catch (RuntimeException e) {
            if (lastMetricsLogAt == 0) {
                lastMetricsLogAt = now;
                PlaybackDiagnostics.event("native_metrics_error",
                        e.getClass().getSimpleName());
            }
        }
    }

    private void recordMediaInfo(int seq, MediaPlayer media, int what, int extra) {
        if (seq != sequence || media != player) return;
        int position = -1;
        try {
            // Position is read only once prepared; it stays -1 before that or if the player
            // rejects the call.
            if (prepared) position = media.getCurrentPosition();
        } catch (IllegalStateException ignored) {
        }
        PlaybackDiagnostics.event("media_info",
                "engine=" + (media instanceof CompatMediaPlayer ? "Media3" : "system")
                        + " what=" + what
                        + " extra=" + extra
                        + " positionMs=" + position
                        + " buffering=" + buffering);
    }

    private void monitorStart(int seq, MediaPlayer media) {
        // Only one monitor runs; a new call replaces the previous one.
        if (startMonitor != null) ui.removeCallbacks(startMonitor);
        if (paused || !foreground || ended) return;
        startMonitor = new Runnable() {
            int lastPosition = -1, stagnantChecks, restarts, checks, correctionChecks;
            @Override public void run() {
                if (seq != sequence || player != media || destroyed || !prepared || failed) return;
                if (!foreground || paused || ended || commentsOpen) return;
                if (startupCorrection) {
                    // A seek-back gets 100 checks × 100 ms, about 10 s, before falling back.
                    if (++correctionChecks > 100) {
                        fallback(seq, new IOException("首帧定位超时"));
                        return;
                    }
                    ui.postDelayed(this, 100);
                    return;
                }
                try {
                    boolean actuallyPlaying = media.isPlaying();
                    if (firstFrame && actuallyPlaying) return;
                    int position = media.getCurrentPosition();
                    checks++;
                    // A check counts as started only when the first frame is not yet flagged, the
                    // player reports playing, the position rose since the last sample, and it is
                    // at least 500 ms short of the target or later. Example: target 30,000 needs
                    // ≥29,500. The first check always takes the stall branch because
                    // `lastPosition` is -1.
                    if (firstFrame || !actuallyPlaying || position <= lastPosition
                            || lastPosition < 0
                            || position < Math.max(0, startupPosition - 500)) {
                        Log.i("TVPlayback", "StartCheck seq=" + seq + " playing=" + actuallyPlaying
                                + " position=" + position + " check=" + checks);
                        if (position > lastPosition) stagnantChecks = 0;
                        else stagnantChecks++;
                        lastPosition = position;
                        // Native playback is restarted at most 3 times per monitor.
                        if (!actuallyPlaying && restarts < 3) {
                            media.start();
                            restarts++;
                            Log.w("TVPlayback", "Restarted native playback seq=" + seq
                                    + " attempt=" + restarts);
                        }
                        // About 12 s without position progress falls back, only when playing from
                        // a stream.
                        if (!firstFrame && stagnantChecks >= 12
                                && stream != null) {
                            // Marks the next rung as timeout-driven for the stability accounting
                            // in videoReady.
                            rungFromTimeout = true;
                            fallback(seq, new IOException("首帧解码停滞，切换兼容内核"));
                            return;
                        }
                        // Checks run about once a second after a 350 ms delay, so startup may take
                        // about 15 s above 720p and 30 s otherwise before fallback.
                        int limit = activeGear != null && activeGear.shortSide() > 720 ? 15 : 30;
                        if (checks >= limit) {
                            rungFromTimeout = true;
                            fallback(seq, new IOException("首帧启动超时，自动恢复"));
                            return;
                        }
                    } else {
                        // Position advances past the start target: the first frame is showing.
                        videoReady(seq, media, "advancing");
                        return;
                    }
                    ui.postDelayed(this, 1000);
                } catch (IllegalStateException e) {
                    fallback(seq, e);
                }
            }
        };
        ui.postDelayed(startMonitor, 350);
    }

    public void applyAmbient() { if (ambient != null) ambient.applyLevel(); }

    private void fitVideoSize(int width, int height) {
        String timingLabel = "fitVideoSize " + width + "x" + height;
        sw(timingLabel);
        if (width <= 0 || height <= 0 || surface == null) return;
        int available = root.getWidth();
        int viewHeight = root.getHeight();
        if (available <= 0 || viewHeight <= 0) return;
        // The video fills the root height and its width follows the aspect ratio. Example: 960×720
        // in a 1920×1080 root gives scale 1.5 and 1440×1080, which is letterboxed. 1280×720 gives
        // 1920×1080, which is not.
        float scale = (float) viewHeight / height;
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        // The dp(8) margin keeps rounding near full width from counting as letterboxed.
        letterboxed = scaledWidth < available - dp(8);
        if (ambient != null && foreground) {
            ambient.applyLevel();
            ambient.setLetterboxed(letterboxed);
        }
        ViewGroup.LayoutParams params = surface.getLayoutParams();
        // Identical centered params skip setLayoutParams, avoiding a needless relayout.
        if (params instanceof FrameLayout.LayoutParams
                && params.width == scaledWidth
                && params.height == scaledHeight
                && ((FrameLayout.LayoutParams) params).gravity == android.view.Gravity.CENTER) return;
        sw("surface relayout -> " + scaledWidth + "x" + scaledHeight
                + " letterboxed=" + letterboxed);
        surface.setLayoutParams(new FrameLayout.LayoutParams(
                scaledWidth, scaledHeight, android.view.Gravity.CENTER));
    }
}
