package ink.pengfei.lvguo;
import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.media.PlaybackCompatibility;
import ink.pengfei.lvguo.media.PlaybackDiagnostics;
import ink.pengfei.lvguo.media.PlaybackError;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.media.VideoCache;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.widget.ProgressTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {

    private static final class Clip {
        final File file;
        final Gear gear;
        Clip(File file, Gear gear) { this.file = file; this.gear = gear; }
        /**
         * Files of 1024 bytes or less are treated as absent.
         */
        boolean exists() { return file.isFile() && file.length() > 1024; }
    }
    /** A stream source opened ahead of playback for one video and gear. */
    private static final class WarmedClip {
        final String vid;
        final Gear gear;
        final StreamingSource source;
        final long readyAt;
        WarmedClip(String vid, Gear gear, StreamingSource source) {
            this.vid = vid; this.gear = gear; this.source = source;
            this.readyAt = SystemClock.elapsedRealtime();
        }
    }

    private Gear activeGear;
    private boolean allFinished;
    private int bufferedPercent;
    private boolean buffering;
    private boolean chromeVisible;
    private Dialog commentsDialog;
    private int decodeBusyRetries;
    private volatile boolean destroyed;
    private boolean ended;
    private TextView episodeButton;
    private boolean episodeChromeBefore;
    private List<Episode> episodes;
    private boolean failed;
    private boolean feedMode, reuseFeedPlayer;
    private boolean firstFrame;
    private boolean foreground;
    private int index;
    private boolean keepRate;
    private long lastMetricsDataAt;
    private long lastMetricsLogAt;
    private long lastMetricsPosition;
    private long lastMetricsSampleAt;
    private long lastVideoSyncRecoveryAt;
    private FrameLayout loading;
    private boolean loadingRequested;
    private long measuredAt;
    private long measuredBytes;
    private StreamingSource measuredSource;
    private int networkRetries;
    private volatile long openingReceivedBytes;
    private boolean paused;
    private File pendingFile;
    private int pendingResumePosition;
    private int pendingSequence;
    private StreamingSource pendingStream;
    private int performanceLagEvents;
    private long playbackStartedAt;
    private MediaPlayer player;
    private volatile String preloadEpisodeVid;
    private Future<?> preloadTask;
    private boolean prepared;
    private boolean profileRefreshInFlight;
    private int profileRefreshes;
    private long progressSavedAt;
    private TextView readyHint;
    private int recoveryPosition;
    private String recoveryVid;
    private boolean restorePaused;
    private int restorePosition;
    private boolean retainRung;
    private boolean reusePlayer;
    private boolean rungFromTimeout;
    private volatile int sequence;
    private String seriesId;
    private String seriesTitle;
    private int sourceRetries;
    private boolean speedLocked;
    private boolean startupCorrection;
    private int startupPosition;
    private boolean startupRewound;
    private TextView subtitle;
    private SurfaceView surface;
    private boolean surfaceReady;
    private String switchMessage;
    private ProgressTrack timeline;
    private TextView title;
    private boolean upNextCancelled;
    private boolean waitingForNetwork;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService preload = Executors.newFixedThreadPool(2);
    private final LinkedHashMap<String,List<Gear>> qualityChoices = new LinkedHashMap<>();
    private final ConcurrentHashMap<String,Clip> clips = new ConcurrentHashMap<>();
    private final Object warmLock = new Object();
    /**
     * Access order is on, so iteration runs from least to most recently used and a get() in
     * hasWarmed also counts as a use.
     */
    private final LinkedHashMap<String,WarmedClip> warmedClips =
            new LinkedHashMap<>(4, 0.75f, true);
    private final ConcurrentHashMap<String,FutureTask<WarmedClip>> warmingByVid =
            new ConcurrentHashMap<>();
    private final Set<StreamingSource> openingSources =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private int lastMetricsFrames = -1;
    private int lastMetricsDropped = -1;
    private float playbackSpeed = 1f;
    private int seekPreview = -1;
    private int lastEpisodeTapKey = 0;
    private final Runnable commitSeek = () -> commitPendingSeek();
    private float boostRestore = -1f;
    private int compatSequence = -1;
    private volatile int playbackCeiling = PlaybackCompatibility.maxShortSide();
    private volatile int rung = 0;
    // Shows the loading overlay only if loading is still requested when this runs.
    private final Runnable delayedLoading = () -> {
        // Runs after a delay, so a load that finished in the meantime never shows the overlay.
        if (loadingRequested && !destroyed && foreground) {
            loading.setVisibility(View.VISIBLE);
            updateLoadingMeter();
            ui.removeCallbacks(loadingTick);
            ui.postDelayed(loadingTick, 500);
        }
    };
    private int feedIndex = -1;

    private void waitForNetwork(int seq, int pos, String currentVid) {
        if (seq != sequence || destroyed) return;
        waitingForNetwork = true; recoveryPosition = pos; recoveryVid = currentVid;
        // retainRung and keepRate carry the rung, position and speed through the next playAt for
        // the same episode.
        retainRung = true; restorePosition = pos; restorePaused = paused; keepRate = true; sequence++;
        releasePlayer();
        setLoading(true, "正在缓冲…"); ui.removeCallbacks(waitForNetwork);
        ui.postDelayed(waitForNetwork, 2000);
    }
    private void restartWithFreshProfile(int seq, int pos, String currentVid, long delay) {
        // Only one refresh may be pending. Bumping the sequence below makes callbacks from the
        // abandoned attempt drop out.
        if (seq != sequence || destroyed || profileRefreshInFlight) return;
        profileRefreshInFlight = true; waitingForNetwork = false; recoveryPosition = pos;
        recoveryVid = currentVid; retainRung = true; restorePosition = pos; restorePaused = paused;
        keepRate = true; sequence++; int nextSeq = sequence;
        releasePlayer();
        if (pendingStream != null) { pendingStream.close(); pendingStream = null; }
        setLoading(true, "正在缓冲…");
        try {
            preload.execute(() -> {
                // A failed refresh is only logged; the retry still goes ahead with the invalidated
                // source.
                try { Repo.refreshPlaybackProfile(currentVid); }
                catch (Exception e) { Log.w("TVPlayback", "Playback profile refresh failed; retrying with refreshed source", e); }
                ui.postDelayed(() -> {
                    // Another playAt or a newer recovery in the delay window cancels this retry.
                    if (nextSeq != sequence || destroyed) return;
                    profileRefreshInFlight = false;
                    sourceRetries = 0;
                    refreshPlaySource(currentVid);
                    playAt(index);
                }, Math.max(0, delay));
            });
        } catch (RejectedExecutionException e) {
            // If the pool rejects the task, the retry runs at once without a profile refresh.
            profileRefreshInFlight = false;
            refreshPlaySource(currentVid);
            playAt(index);
        }
    }
    private boolean isExpiredMediaAddress(Throwable error) {
        // Walks the whole cause chain, so an HTTP 401, 403, 404 or 410 wrapped in another
        // exception still counts as an expired address.
        for (Throwable cursor = error; cursor != null; cursor = cursor.getCause()) {
            String text = cursor.getMessage();
            if (text != null && (text.contains("HTTP 401") || text.contains("HTTP 403")
                    || text.contains("HTTP 404") || text.contains("HTTP 410"))) return true;
        }
        return false;
    }
    private void refreshPlaySource(String currentVid) {
        if (currentVid == null || currentVid.isEmpty()) return;
        Repo.invalidatePlay(currentVid);
        // Drops any in-flight warm-up and any warmed source for this video, so the next open
        // cannot pick them up.
        FutureTask<WarmedClip> task = warmingByVid.remove(currentVid);
        if (task != null) task.cancel(true);
        synchronized (warmLock) {
            WarmedClip old = warmedClips.remove(currentVid);
            if (old != null && old.source != null) old.source.close();
        }
    }
    private void putWarmed(WarmedClip clip) {
        if (clip == null) return;
        List<StreamingSource> surplus = new ArrayList<>();
        synchronized (warmLock) {
            WarmedClip old = warmedClips.remove(clip.vid);
            // A re-put of the same source object must not close the source that is about to be
            // stored.
            if (old != null && old.source != null && old.source != clip.source) surplus.add(old.source);
            warmedClips.put(clip.vid, clip);
            // At most three warmed sources are kept; the least recently used ones are evicted and
            // closed.
            while (warmedClips.size() > 3) {
                Iterator<Map.Entry<String,WarmedClip>> it = warmedClips.entrySet().iterator();
                if (!it.hasNext()) break;
                WarmedClip eldest = it.next().getValue();
                if (eldest.source != null) surplus.add(eldest.source);
                it.remove();
            }
        }
        // Sources are closed only after warmLock is released, so close() never runs while holding
        // the lock.
        for (StreamingSource source : surplus) source.close();
    }
    private StreamingSource takeWarmed(String vid, String definition) {
        if (vid == null) return null;
        WarmedClip clip;
        synchronized (warmLock) { clip = warmedClips.remove(vid); }
        if (clip == null) return null;
        // Warmed sources go stale after 240000 ms (4 minutes). The entry is removed either way, so
        // the caller owns a returned source and gets null after an expired or mismatched one is
        // closed.
        boolean expired = SystemClock.elapsedRealtime() - clip.readyAt >= 240000L;
        boolean usable = !expired && clip.gear != null
                && java.util.Objects.equals(definition, clip.gear.definition);
        if (!usable) { if (clip.source != null) clip.source.close(); return null; }
        return clip.source;
    }
    private boolean hasWarmed(String vid, String definition) {
        if (vid == null) return false;
        WarmedClip clip;
        synchronized (warmLock) {
            clip = warmedClips.get(vid);
            if (clip == null) return false;
            // A null definition accepts any gear. Stale or mismatched entries are dropped and
            // closed here as a side effect.
            if (SystemClock.elapsedRealtime() - clip.readyAt < 240000L
                    && (definition == null
                    || (clip.gear != null && java.util.Objects.equals(definition, clip.gear.definition)))) return true;
            warmedClips.remove(vid);
        }
        if (clip != null && clip.source != null) clip.source.close();
        return false;
    }
    private void closeAllWarmed() {
        // Warm-ups are cancelled first, then sources still opening are closed, then warmed ones.
        // Those are closed outside warmLock.
        for (FutureTask<WarmedClip> task : warmingByVid.values()) task.cancel(true);
        warmingByVid.clear();
        // Close sources that are still opening.
        for (StreamingSource source : openingSources) if (source != null) source.close();
        openingSources.clear();
        List<StreamingSource> sources = new ArrayList<>();
        synchronized (warmLock) {
            for (WarmedClip clip : warmedClips.values()) if (clip.source != null) sources.add(clip.source);
            warmedClips.clear();
        }
        for (StreamingSource source : sources) source.close();
    }
    private void restartEpisode(int pos, String message, long delay) {
        restorePosition = pos; restorePaused = paused; keepRate = true; retainRung = true; switchMessage = message;
        releasePlayer();
        if (pendingStream != null) { pendingStream.close(); pendingStream = null; }
        setLoading(true, message);
        // The sequence is not bumped here. Capturing it means any playAt or recovery before the
        // delay ends cancels this restart.
        int nextSeq = sequence;
        if (delay <= 0) playAt(index);
        else ui.postDelayed(() -> { if (nextSeq == sequence && !destroyed && !failed) playAt(index); }, delay);
    }

    private void playAt(int i) {
        // Computed before index changes. A live player is reused only when moving to another
        // episode after the first frame, with no error or end. The feed flag is consumed once.
        reusePlayer = reuseFeedPlayer
                || (i != index && prepared && firstFrame && !failed && !ended && surfaceReady
                && player instanceof CompatMediaPlayer && !((CompatMediaPlayer) player).isReleased());
        reuseFeedPlayer = false;
        waitingForNetwork = false; profileRefreshInFlight = false; ui.removeCallbacks(waitForNetwork);
        savePlaybackPosition();
        // Carried retry state applies only to the same episode; switching episodes discards it.
        if (i != index) { keepRate = false; retainRung = false; switchMessage = null; }
        if (!retainRung) {
            // Without a retained rung, the rung, ceiling and all retry counters start over.
            rungFromTimeout = false; rung = PlaybackCompatibility.startRung();
            networkRetries = 0; sourceRetries = 0; profileRefreshes = 0; decodeBusyRetries = 0; playbackCeiling = PlaybackCompatibility.maxShortSide();
        }
        // retainRung and switchMessage are one-shot and cleared here whether or not playback goes
        // ahead.
        retainRung = false; String automaticMessage = switchMessage; switchMessage = null;
        if (destroyed || isFinishing()) return;
        if (episodes == null || episodes.isEmpty()) {
            showError(sequence, PlaybackError.of(PlaybackError.Kind.UNAVAILABLE, null));
            return;
        }
        // An out-of-range request leaves index and the current player untouched; only the saved
        // position above has been written.
        if (i < 0 || i >= episodes.size()) {
            toast(i < 0 ? "已经是第一集" : "已经是最后一集");
            return;
        }
        // Chrome state is read before closeEpisodes() so it can be restored afterwards.
        boolean afterBack = isEpisodeOpen() ? episodeChromeBefore : chromeVisible;
        View checkpoint = focusedView();
        closeEpisodes();
        if (!keepRate) {
            // A negative pending resume position becomes 0, and it is consumed so it applies to
            // one open only.
            restorePosition = Math.max(0, pendingResumePosition); pendingResumePosition = 0; restorePaused = false;
        }
        upNextCancelled = false; hideUpNext();
        ended = false; allFinished = false; buffering = false;
        bufferedPercent = 0; openingReceivedBytes = 0; measuredBytes = 0; measuredAt = SystemClock.elapsedRealtime();
        measuredSource = null; seekPreview = -1; ui.removeCallbacks(commitSeek);
        lastEpisodeTapKey = 0;
        lastVideoSyncRecoveryAt = 0;
        lastMetricsSampleAt = 0; lastMetricsDataAt = 0; lastMetricsLogAt = 0;
        lastMetricsPosition = 0; lastMetricsFrames = -1; lastMetricsDropped = -1;
        performanceLagEvents = 0;
        if (!keepRate && !speedLocked) { playbackSpeed = 1f; boostRestore = -1f; }
        // Every async step below compares against seq, so callbacks from earlier opens are
        // ignored.
        keepRate = false; index = i; int seq = ++sequence;
        if (commentsDialog != null) { commentsDialog.dismiss(); commentsDialog = null; }
        playbackStartedAt = SystemClock.elapsedRealtime(); progressSavedAt = 0;
        firstFrame = false; startupRewound = false;
        startupCorrection = false; startupPosition = restorePosition;
        beginEpisodeSwitch();
        pendingFile = null; paused = false;
        failed = false; hideError(); updateSettingsLabels();
        if (pendingStream != null) { pendingStream.close(); pendingStream = null; }
        final Episode episode = episodes.get(index);
        // A preload for this same episode is left running so its result can be used.
        if (preloadTask != null && !episode.vid.equals(preloadEpisodeVid)) {
            preloadTask.cancel(true); preloadTask = null; preloadEpisodeVid = null;
        }
        loadingRequested = false; ui.removeCallbacks(delayedLoading); loading.setVisibility(View.GONE);
        PlaybackControl.starting(seriesId, seriesTitle, episode.index, playbackIntent().getStringExtra("cover"));
        title.setText(seriesTitle == null ? "正在播放" : seriesTitle);
        subtitle.setText("第 " + episode.index + " 集 / 共 " + episodes.size() + " 集");
        episodeButton.setText("选集"); readyHint.setText("");
        timeline.setProgress(0); timeline.setSecondaryProgress(0); setTimes(0,0);
        refreshFeedInfo();
        loadDanmaku(seq, episode);
        setLoading(true, automaticMessage == null ? "正在准备播放…" : automaticMessage);
        restoreChrome(afterBack, checkpoint);
        if (feedCanRecordHistory(index, 0, 0))
            Store.markHistory(seriesId, seriesTitle, episode.index, index, episode.vid, playbackIntent().getStringExtra("cover"));

        // On newer devices, hand over a warmed source for an already resolved gear.
        if (Build.VERSION.SDK_INT > 28) {
            List<Gear> cachedGears = Repo.memoryPlay(episode.vid, 2);
            if (cachedGears != null) {
                synchronized (qualityChoices) {
                    // Remove and re-put moves the entry to the newest slot; beyond six videos the
                    // oldest is evicted.
                    qualityChoices.remove(episode.vid); qualityChoices.put(episode.vid, cachedGears);
                    while (qualityChoices.size() > 6) qualityChoices.remove(qualityChoices.keySet().iterator().next());
                }
                Gear savedGear = pickPlaybackGear(cachedGears);
                StreamingSource warm = savedGear == null ? null : takeWarmed(episode.vid, savedGear.definition);
                if (warm != null) {
                    PlaybackDiagnostics.event("source_selected", savedGear.definition);
                    Log.i("TVPreload", "Opening episode=" + episode.index + " warm=true");
                    activeGear = savedGear; pendingStream = warm; pendingSequence = seq;
                    fitVideoSize(savedGear.width, savedGear.height);
                    if (surfaceReady) attachPending();
                    else surface.post(this::attachPending);
                    return;
                }
            }
        }
        App.pool().execute(() -> {
            try {
                List<Gear> gears = gearsFor(episode);
                Gear gear = pickPlaybackGear(gears);
                PlaybackDiagnostics.event("source_selected",
                        gear == null ? "none" : gear.definition);
                if (seq != sequence || destroyed) return;
                if (gear == null) throw new IllegalStateException("没有可用播放源");
                // On API 28 and below, a gear with a short side above 720 marks this open for the
                // compat path.
                final boolean compat = Build.VERSION.SDK_INT <= 28 && gear.shortSide() > 720;
                File f = VideoCache.cached(App.ctx(), episode.vid, gear.definition);
                if (f == null) { // the preloader may be fetching this exact clip right now
                    FutureTask<WarmedClip> inFlight = warmingByVid.get(episode.vid);
                    if (inFlight != null) {
                        // Waits up to 4 seconds for the warm-up. Failure or timeout is ignored and
                        // only the cache is checked again.
                        try { inFlight.get(4, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception ignored) {}
                        // The wait may outlast a newer open, so the sequence is checked again.
                        if (seq != sequence || destroyed) return;
                        f = VideoCache.cached(App.ctx(), episode.vid, gear.definition);
                    }
                }
                if (f != null) {
                    Clip clip = new Clip(f, gear); clips.put(episode.vid, clip);
                    ui.post(() -> {
                        if (seq != sequence) return;
                        if (compat) compatSequence = seq;
                        queuePlayer(clip, seq);
                    });
                    return;
                }

                // Reuse a matching warmed source; otherwise open a new stream.
                StreamingSource warmed = takeWarmed(episode.vid, gear.definition);
                StreamingSource source = warmed != null ? warmed
                        : new StreamingSource(gear, received -> {
                            // Byte counts from a superseded open must not overwrite the current
                            // one's.
                            if (seq == sequence) openingReceivedBytes = received;
                        });
                Log.i("TVPreload", "Opening episode=" + episode.index + " warm=" + (warmed != null));
                ui.post(() -> {
                    // A stream opened for a superseded request is closed here so it does not leak.
                    if (seq != sequence || destroyed) {
                        source.close();
                        return;
                    }
                    if (compat) compatSequence = seq;
                    activeGear = gear; pendingStream = source; pendingSequence = seq;
                    fitVideoSize(gear.width, gear.height);
                    surface.post(this::attachPending);
                });
            } catch (Exception e) { ui.post(() -> fallback(seq, e)); }
        });
    }

    private int currentSeasonNumber(String albumId, Repo.Detail detail, List<Repo.Season> seasons) {
        if (albumId != null && !albumId.isEmpty()) {
            // An album match counts only with a positive season number. Otherwise
            // detail.seasonIndex is used, or 0 without detail.
            for (Repo.Season item : seasons) if (albumId.equals(item.id) && item.number > 0) return item.number;
        }
        return detail == null ? 0 : detail.seasonIndex;
    }

    private Repo.Season followingSeason(String albumId, Repo.Detail detail) throws Exception {
        if (detail == null || !detail.multiSeason) return null;
        List<Repo.Season> seasons = Repo.seasons(albumId, detail.relatedAlbumId);
        int current = currentSeasonNumber(albumId, detail, seasons);
        // Without a known current season there is no following one.
        if (current <= 0) return null;
        Repo.Season best = null;
        for (Repo.Season item : seasons) {
            // Picks the lowest-numbered season above the current one that has episodes and is a
            // different album. For example, with current 2 and seasons 1, 3 and 4, season 3 is
            // chosen.
            if (item.number <= current || item.episodes <= 0 || item.id.equals(albumId)) continue;
            if (best == null || item.number < best.number) best = item;
        }
        return best;
    }

    private void scheduleWarmup(final int seq) {
        // First check after 300 ms. While in the background, buffering or paused, it re-checks
        // every 2000 ms and stops once the sequence changes, playback ends or the player is
        // unprepared.
        ui.postDelayed(new Runnable() { @Override public void run() {
            if (destroyed || seq != sequence || !prepared || ended) return;
            // Retry later while in the background, buffering or paused.
            if (!foreground || buffering || paused) {
                ui.postDelayed(this, 2000);
                return;
            }
            warmUpcoming(seq, index);
            if (feedMode) warmFeedNext(seq, feedIndex);
        } }, 300);
    }

}
