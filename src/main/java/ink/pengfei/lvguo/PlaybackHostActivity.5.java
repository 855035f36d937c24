package ink.pengfei.lvguo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.media.PlaybackCompatibility;
import ink.pengfei.lvguo.media.PlaybackDiagnostics;
import ink.pengfei.lvguo.media.PlaybackError;
import ink.pengfei.lvguo.media.PlaybackRecoveryPolicy;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.media.VideoCache;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.widget.ProgressTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {
    private Gear activeGear;
    private int bufferedPercent;
    private boolean buffering;
    private boolean commentsOpen;
    private boolean degraded;
    private volatile boolean destroyed;
    private boolean ended;
    private List<Episode> episodes;
    private boolean failed;
    private boolean feedMode;
    private volatile String feedPreloadSeriesId;
    private Future<?> feedPreloadTask;
    private volatile String feedPreloadVid;
    private boolean firstFrame;
    private boolean forcedAboveCeiling;
    private boolean foreground;
    private int index;
    private long lastPerformanceDowngradeAt;
    private boolean paused;
    private File pendingFile;
    private int pendingSequence;
    private StreamingSource pendingStream;
    private int performanceLagEvents;
    private long playbackStartedAt;
    private MediaPlayer player;
    private String prefer;
    private volatile String preloadEpisodeVid;
    private Future<?> preloadTask;
    private boolean prepared;
    private TextView qualityButton;
    private boolean restorePaused;
    private int restorePosition;
    private boolean resumeAfterPause;
    private boolean reusePlayer;
    private volatile int sequence;
    private Repo.Detail seriesDetail;
    private String seriesId;
    private boolean startupCorrection;
    private int startupPosition;
    private StreamingSource stream;
    private TextView subtitle;
    private SurfaceView surface;
    private boolean surfaceReady;
    private ProgressTrack timeline;
    private boolean upNextCancelled;
    private boolean usingMedia3;
    private int warmupRetries;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService preload = Executors.newFixedThreadPool(2);
    /**
     * Keyed by vid and holds only in-flight warm-ups, so concurrent callers for one vid share a
     * single task.
     */
    private final ConcurrentHashMap<String, FutureTask<WarmedClip>> warmingByVid = new ConcurrentHashMap<>();
    private final Set<StreamingSource> openingSources = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private int queuedEpisode = -1;
    private int warmupRetryIndex = -1;
    private volatile int rung = 0;
    private final List<Series> feedList = new ArrayList<>();

    private static final class Clip {
        final File file;
        final Gear gear;

        Clip(File file, Gear gear) {
            this.file = file;
            this.gear = gear;
        }

        /**
         * A file of 1024 bytes or less counts as absent.
         */
        boolean exists() {
            return file.isFile() && file.length() > 1024L;
        }
    }

    private static final class WarmedClip {
        final String vid;
        final Gear gear;
        final StreamingSource source;
        final long readyAt;

        WarmedClip(String vid, Gear gear, StreamingSource source) {
            this.vid = vid;
            this.gear = gear;
            this.source = source;
            readyAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Returns null without opening anything when an argument is missing, the clip is already
     * cached or warmed, or the activity is destroyed or interrupted mid-open. A thrown failure
     * always closes the source it opened.
     */
    private WarmedClip warmEpisodeStream(String vid, Gear gear) throws Exception {
        if (vid == null || vid.isEmpty() || gear == null) {
            return null;
        }
        if (VideoCache.cached(App.ctx(), vid, gear.definition) != null || hasWarmed(vid, gear.definition)) {
            return null;
        }
        FutureTask<WarmedClip> task = new FutureTask<>(() -> {
            StreamingSource source = new StreamingSource(gear);
            openingSources.add(source);
            try {
                // A source is closed on every early return, so a task that is cancelled or
                // outlives the activity never keeps an open stream.
                if (destroyed || Thread.currentThread().isInterrupted()) {
                    source.close();
                    return null;
                }
                source.warmStart();
                if (destroyed || Thread.currentThread().isInterrupted()) {
                    source.close();
                    return null;
                }
                WarmedClip clip = new WarmedClip(vid, gear, source);
                putWarmed(clip);
                return clip;
            } catch (Exception e) {
                source.close();
                throw e;
            } finally {
                // Every source stays in this set only while its task runs, whatever the outcome.
                openingSources.remove(source);
            }
        });
        // Another thread may already be warming this vid; share its task instead of opening twice.
        FutureTask<WarmedClip> running = warmingByVid.putIfAbsent(vid, task);
        if (running != null) {
            task = running;
        }
        try {
            // FutureTask.run does nothing if the shared task has already started elsewhere, so
            // get() then blocks until that other thread's result or failure arrives.
            task.run();
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new IOException("\u9884\u70ed\u5931\u8d25", cause);
        } finally {
            // The two-argument remove only drops the entry while it still maps to this task, so a
            // newer warm-up registered for the same vid is left in place.
            warmingByVid.remove(vid, task);
        }
    }

    /**
     * Skipped when the sequence has moved on, a next episode is already queued, or autoplay is
     * off. The retry counter resets whenever the target episode changes.
     */
    private void warmUpcoming(int seq, int episodeIndex) {
        if (destroyed || seq != sequence || degraded || upNextCancelled
                || !App.prefs().getBoolean("autoplay_next", true) || this.episodes == null || queuedEpisode >= 0) {
            return;
        }
        if (this.warmupRetryIndex != episodeIndex) {
            this.warmupRetryIndex = episodeIndex;
            warmupRetries = 0;
        }
        List<Episode> episodeList = this.episodes;
        Repo.Detail currentDetail = this.seriesDetail;
        String currentSeriesId = this.seriesId;
        // Always false in feed mode, so feed playback never warms into the next season.
        boolean crossSeason = !feedMode && App.prefs().getBoolean("autoplay_next", true);
        int nextIndex = episodeIndex + 1;
        Episode nextEpisode = nextIndex < episodeList.size() ? episodeList.get(nextIndex) : null;
        // Null on the last episode until the task finds the next season's first episode.
        preloadEpisodeVid = nextEpisode != null ? nextEpisode.vid : null;
        preloadTask = preload.submit(() -> {
            Episode target = nextEpisode;
            // No further episode in this season: warm the first episode of the following one.
            boolean nextSeason = target == null;
            try {
                if (nextSeason) {
                    if (!crossSeason) {
                        return;
                    }
                    Repo.Season season = followingSeason(currentSeriesId, currentDetail);
                    if (season == null) {
                        return;
                    }
                    // The sequence is re-checked after each blocking step because the user may
                    // switch episodes while a network call runs; a stale result is dropped.
                    if (seq != sequence || destroyed || Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    Repo.Detail nextDetail = Repo.detail(season.id);
                    if (nextDetail.episodes.isEmpty()) {
                        return;
                    }
                    target = nextDetail.episodes.get(0);
                    preloadEpisodeVid = target.vid;
                }
                if (seq != sequence || destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                Gear gear = pickPlaybackGear(gearsFor(target));
                if (gear == null || seq != sequence || destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                warmEpisodeStream(target.vid, gear);
                if (seq != sequence || destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                Log.i("TVPreload", "Ready nextSeason=" + nextSeason + " episode=" + target.index);
                ui.post(() -> {
                    if (seq == sequence && !destroyed) {
                        warmupRetries = 0;
                        if (isEpisodeOpen()) {
                            refreshEpisodeCells();
                        }
                    }
                });
            } catch (Exception e) {
                Log.w("TVPreload", "Episode preload failed", e);
                // Retries happen only while the same episode is still current and nothing is
                // queued, at most 3 times, with attempts numbered 1 to 3 for the delay policy.
                ui.post(() -> {
                    if (!destroyed && seq == sequence && index == episodeIndex && queuedEpisode < 0
                            && this.warmupRetryIndex == episodeIndex && warmupRetries < 3) {
                        int attempt = ++warmupRetries;
                        ui.postDelayed(() -> warmUpcoming(seq, episodeIndex),
                                PlaybackRecoveryPolicy.retryDelayMs(attempt));
                    }
                });
            }
        });
    }

    /**
     * Besides warming the next drama's stream, it preloads covers for the next two feed items.
     */
    private void warmFeedNext(int seq, int feedIndex) {
        if (!feedMode || destroyed || seq != sequence || feedIndex < 0) {
            return;
        }
        int nextIndex = feedIndex + 1;
        if (nextIndex >= feedList.size()) {
            return;
        }
        Series series = feedList.get(nextIndex);
        if (series == null || series.seriesId == null || series.seriesId.isEmpty()) {
            return;
        }
        ImageLoader.preload(series.cover, 1080);
        int afterNextIndex = feedIndex + 2;
        if (afterNextIndex < feedList.size()) {
            ImageLoader.preload(feedList.get(afterNextIndex).cover, 1080);
        }
        // A warm-up for the same series that is still running is kept rather than restarted.
        if (feedPreloadTask != null && !feedPreloadTask.isDone()
                && series.seriesId.equals(feedPreloadSeriesId)) {
            return;
        }
        if (feedPreloadTask != null) {
            // cancel(true) interrupts the old task, which is what its isInterrupted checks react
            // to.
            feedPreloadTask.cancel(true);
        }
        Store.Item watched = Store.watched(series.seriesId);
        feedPreloadSeriesId = series.seriesId;
        // This is a first guess made before details load; it is refined once the episode is
        // chosen.
        feedPreloadVid = watched != null ? watched.vid : series.firstVid;
        feedPreloadTask = preload.submit(() -> {
            Repo.Detail detail = null;
            try {
                detail = Repo.detail(series.seriesId);
            } catch (Exception ignored) {
                // Without details the watched or first vid is still enough to warm.
            }
            try {
                if (seq != sequence || destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                Episode episode = null;
                // Order of choice: the watched vid, matched in details or built from the record;
                // then the watched index clamped into range, e.g. 12 with 10 episodes gives 9;
                // then the series' first vid.
                if (watched != null && watched.vid != null && !watched.vid.isEmpty()) {
                    if (detail != null) {
                        for (Episode candidate : detail.episodes) {
                            if (watched.vid.equals(candidate.vid)) {
                                episode = candidate;
                                break;
                            }
                        }
                    }
                    if (episode == null) {
                        episode = new Episode();
                        episode.vid = watched.vid;
                        // Episode numbers here are never below 1.
                        episode.index = Math.max(1, watched.lastEpisode);
                    }
                } else if (detail != null && !detail.episodes.isEmpty()) {
                    int position = watched != null
                            ? Math.max(0, Math.min(watched.episodeIndex, detail.episodes.size() - 1)) : 0;
                    episode = detail.episodes.get(position);
                } else if (series.firstVid != null && !series.firstVid.isEmpty()) {
                    episode = new Episode();
                    episode.vid = series.firstVid;
                    episode.index = 1;
                }
                if (episode == null || episode.vid == null || episode.vid.isEmpty()) {
                    return;
                }
                feedPreloadVid = episode.vid;
                if (seq != sequence || destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                Gear gear = pickPlaybackGear(gearsFor(episode));
                if (gear == null || seq != sequence || destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                warmEpisodeStream(episode.vid, gear);
                Log.i("TVPreload",
                        "Ready nextDrama=" + series.seriesId + " episode=" + episode.index + " vid=" + episode.vid);
            } catch (Exception e) {
                Log.w("TVPreload", "Feed next drama preload failed", e);
            }
        });
    }

    /**
     * A clip for a superseded sequence is dropped. Attaching is posted to the surface so it runs
     * after the size change on the UI thread.
     */
    private void queuePlayer(Clip clip, int pendingSequence) {
        if (destroyed || pendingSequence != sequence) {
            return;
        }
        activeGear = clip.gear;
        pendingFile = clip.file;
        this.pendingSequence = pendingSequence;
        fitVideoSize(activeGear.width, activeGear.height);
        surface.post(this::attachPending);
    }

    /**
     * When the surface is not ready, the pending fields stay set, so a later call can still attach
     * them. Once past the checks they are cleared so each clip attaches only once.
     */
    private void attachPending() {
        if ((pendingFile == null && pendingStream == null) || pendingSequence != sequence || !surfaceReady
                || !surface.getHolder().getSurface().isValid()) {
            return;
        }
        int seq = pendingSequence;
        File file = pendingFile;
        pendingFile = null;
        StreamingSource source = pendingStream;
        pendingStream = null;
        // The player is kept only if it is a live CompatMediaPlayer; otherwise a fresh one is
        // created and configured.
        boolean reuse = reusePlayer && player instanceof CompatMediaPlayer
                && !((CompatMediaPlayer) player).isReleased();
        try {
            CompatMediaPlayer media;
            if (reuse) {
                media = (CompatMediaPlayer) player;
                try {
                    media.setDisplay(surface.getHolder());
                } catch (IllegalStateException ignored) {
                    // The kept player may already hold this surface.
                }
            } else {
                sw("releasePlayer+create reusePlayer=" + reusePlayer);
                releasePlayer();
                media = new CompatMediaPlayer(this);
                player = media;
                usingMedia3 = true;
                PlaybackDiagnostics.event("player_create", "live=" + CompatMediaPlayer.liveCount());
                PlaybackDiagnostics.source(activeGear, "Media3 hardware-only video rung=" + rung);
                configurePlayer(media);
                media.setDisplay(surface.getHolder());
                media.setScreenOnWhilePlaying(true);
            }
            String vid = episodes.get(index).vid;
            StreamingSource previous = stream;
            if (reuse) {
                // Swap the source on the running player so the episode switch is seamless.
                if (source != null) {
                    media.replaceSource(source, vid);
                } else {
                    media.replaceSource(file.getAbsolutePath(), vid);
                }
                stream = source;
                // The old stream is closed only when it differs from the new one, so the stream
                // just handed to the player stays open.
                if (previous != null && previous != source) {
                    previous.close();
                }
                Log.i("TVPlayback", "Seamless replace -> index=" + index + " vid=" + vid);
                sw("replaceSource gear="
                        + (activeGear == null ? "-" : activeGear.width + "x" + activeGear.height));
            } else {
                stream = source;
                if (source != null) {
                    media.setDataSource(source, vid);
                } else {
                    media.setDataSource(file.getAbsolutePath(), vid);
                }
                // The restore position is applied only to a newly created player; the reuse path
                // does not pass it.
                if (restorePosition > 0) {
                    media.setInitialPosition(restorePosition);
                }
                media.prepareAsync();
                sw("NEW PLAYER prepareAsync (not seamless)");
            }
            PlaybackDiagnostics.event("av_sync_mode", "media3_audio_renderer_clock");
            // If this player is still unprepared after 20 s, playback falls back with a timeout
            // error.
            ui.postDelayed(() -> {
                if (seq == sequence && player == media && !prepared && !destroyed) {
                    fallback(seq, new IOException("\u52a0\u8f7d\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc"));
                }
            }, 20000L);
        } catch (Exception e) {
            // The source is closed before falling back so a failed attach does not keep it open.
            if (source != null) {
                source.close();
            }
            fallback(seq, e);
        }
    }

    private void configurePlayer(CompatMediaPlayer player) {
        // Every listener first checks that the callback's player is still current, so events from
        // a replaced player are ignored.
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            sw("decoder videoSize " + width + "x" + height);
            if (this.player == player && !destroyed) {
                fitVideoSize(width, height);
            }
        });
        player.setOnCompletionListener(mp -> {
            if (this.player == mp && !destroyed) {
                onEpisodeComplete();
            }
        });
        // Lag reports arrive off the UI thread and are handled on it. They only count during
        // steady visible playback, never while buffering, paused or before the first frame.
        player.setPerformanceListener((dropped, windowMs, offsetUs) -> {
            if (this.player != player || destroyed) {
                return;
            }
            ui.post(() -> {
                if (this.player != player || destroyed || !prepared || !firstFrame || ended || failed || paused
                        || buffering || !foreground || !surfaceReady) {
                    return;
                }
                performanceLagEvents++;
                // A downgrade only happens above 720 on the short side and when the gear was not
                // forced above the ceiling.
                if (activeGear == null || activeGear.shortSide() <= 720 || forcedAboveCeiling) {
                    return;
                }
                // A single mild lag report is tolerated; repeated or severe lag drops to 720P.
                if (performanceLagEvents < 2 && dropped < 120 && offsetUs < 400000L) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // Downgrades are at least 120 s apart.
                if (lastPerformanceDowngradeAt != 0L && now - lastPerformanceDowngradeAt < 120000L) {
                    return;
                }
                lastPerformanceDowngradeAt = now;
                int position = restartPosition();
                PlaybackDiagnostics.event("performance_downgrade",
                        "from=" + activeGear.shortSide() + "P positionMs=" + position + " dropped=" + dropped
                                + " windowMs=" + windowMs + " offsetUs=" + offsetUs);
                Log.w("TVPlayback", "Performance downgrade seq=" + sequence + " from=" + activeGear.shortSide()
                        + "P position=" + position);
                PlaybackCompatibility.failed();
                // The 720p choice is saved to prefs, so it also applies to later playback.
                prefer = "720p";
                App.prefs().edit().putString("quality", prefer).apply();
                restartEpisode(position, "\u89e3\u7801\u6027\u80fd\u4e0d\u8db3\uff0c\u5df2\u5207\u6362\u5230 720P", 0L);
            });
        });
        player.setOnSeekCompleteListener(mp -> {
            if (this.player != mp || destroyed || !prepared) {
                return;
            }
            // The startup correction is consumed by the first seek completion only.
            if (startupCorrection) {
                startupCorrection = false;
                videoReady(sequence, mp, "startup-rewind");
            }
            if (foreground && surfaceReady && !paused && !ended && !commentsOpen) {
                try {
                    mp.start();
                    Log.i("TVPlayback", "Started seq=" + sequence + " after seek");
                    monitorStart(sequence, mp);
                } catch (IllegalStateException e) {
                    fallback(sequence, e);
                }
            } else if (foreground && !surfaceReady && !paused && !ended && !commentsOpen) {
                resumeAfterPause = true;
            }
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (this.player == mp && !destroyed) {
                // The percent is clamped to 0 to 100 and scaled by 10 for the track, e.g. 45
                // becomes 450.
                bufferedPercent = Math.max(0, Math.min(100, percent));
                timeline.setSecondaryProgress(bufferedPercent * 10);
                PlaybackControl.buffered(bufferedPercent);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (this.player != mp || destroyed) {
                return true;
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                recordMediaInfo(sequence, mp, what, extra);
                buffering = true;
                if (!ended) {
                    setLoading(true, "\u6b63\u5728\u7f13\u51b2\u2026");
                }
            } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                recordMediaInfo(sequence, mp, what, extra);
                if (!firstFrame) {
                    int position = mp.getCurrentPosition();
                    Log.i("TVPlayback", "Decoded first frame seq=" + sequence + " position=" + position
                            + " target=" + startupPosition);
                    videoReady(sequence, mp, "rendered");
                }
            } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING
                    || (Build.VERSION.SDK_INT >= 26 && what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING)) {
                recordMediaInfo(sequence, mp, what, extra);
                recoverVideoSync(sequence, mp, what);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                recordMediaInfo(sequence, mp, what, extra);
                buffering = false;
                if (firstFrame) {
                    setLoading(false, null);
                }
            }
            return false;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (this.player != mp || destroyed) {
                return true;
            }
            PlaybackDiagnostics.event("decoder_error", what + "/" + extra + " live=" + CompatMediaPlayer.liveCount());
            // Any extra code from 4000 to 4999 is also treated as a decoder fault. Other errors
            // become an IOException, with a read-failure prefix when what or extra is
            // MEDIA_ERROR_IO.
            boolean decoderFault = what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                    || what == MediaPlayer.MEDIA_ERROR_MALFORMED
                    || what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
                    || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                    || (extra >= 4000 && extra < 5000);
            IOException error;
            if (decoderFault) {
                error = new PlaybackError.DecoderFailure("\u64ad\u653e\u5668/\u89e3\u7801\u5668\u9519\u8bef "
                        + what + "/" + extra);
            } else {
                String prefix = what == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_IO
                        ? "\u64ad\u653e\u8bfb\u53d6\u5931\u8d25 " : "\u64ad\u653e\u5668\u9519\u8bef ";
                error = new IOException(prefix + what + "/" + extra);
            }
            fallback(sequence, error);
            return true;
        });
        player.setOnPreparedListener(mp -> {
            if (this.player != mp || destroyed) {
                return;
            }
            prepared = true;
            // Playback starts paused if a paused state is being restored, the activity is in the
            // background, comments are open, or there is no surface.
            paused = restorePaused || !foreground || commentsOpen || !surfaceReady;
            startupPosition = Math.max(0, restorePosition);
            // The player starts muted at prepare time.
            mp.setVolume(0.0F, 0.0F);
            int duration = mp.getDuration();
            // Resuming within the last 1.5 s would end the episode at once; start over instead.
            if (duration > 0 && startupPosition >= duration - 1500) {
                startupPosition = 0;
            }
            if (!foreground || !surfaceReady) {
                // Without a visible surface, playback resumes later unless a paused state was
                // being restored.
                resumeAfterPause = !restorePaused;
            }
            Log.i("TVPlayback", "Prepared seq=" + sequence + " ms=" + (SystemClock.elapsedRealtime() - playbackStartedAt)
                    + " paused=" + paused + " foreground=" + foreground);
            setLoading(!paused, "\u6b63\u5728\u52a0\u8f7d\u753b\u9762\u2026");
            subtitle.setText("\u7b2c " + episodes.get(index).index + " \u96c6 / \u5171 " + episodes.size()
                    + " \u96c6");
            applyPlaybackSpeed(false);
            if (activeGear != null) {
                qualityButton.setText(activeGear.shortSide() + "P");
            }
            // A seek is issued only if the player is more than 1.5 s from the target, e.g. 10000
            // against 11000 does not seek.
            if (startupPosition > 0 && Math.abs(mp.getCurrentPosition() - startupPosition) > 1500) {
                seekNative(mp, startupPosition);
            }
            if (!paused) {
                mp.start();
                monitorStart(sequence, mp);
            } else {
                mp.pause();
            }
            // The restore values are cleared so they apply to this prepare only.
            restorePosition = 0;
            restorePaused = false;
            refreshPauseState();
            // Removing the callback before posting keeps a single tick loop running.
            ui.removeCallbacks(tick);
            ui.post(tick);
            scheduleHide();
        });
    }
}
