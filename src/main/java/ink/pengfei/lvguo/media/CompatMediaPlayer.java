/*
 * Adapts an ExoPlayer instance to the android.media.MediaPlayer API, so code written against
 * MediaPlayer can drive it through the usual setters, prepareAsync, start, seekTo and release. The
 * MediaPlayer listeners are only stored. ExoPlayer's Player.Listener callbacks turn state changes
 * into onPrepared, buffering and rendering-start onInfo, onSeekComplete, onCompletion and onError.
 * The callbacks and the control methods share the flags ready, frameSeen, frameNotified and
 * pendingSeek; replaceSource and reset clear them so the next source reports prepared and
 * rendering start afresh. An AnalyticsListener logs decoder, audio and frame timing, and it feeds
 * dropped-frame and late-frame counters that report sustained lag through PerformanceListener. A
 * second episode can be queued behind the current item, and EpisodeTransitionListener is told when
 * playback moves into it.
 */
package ink.pengfei.lvguo.media;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import ink.pengfei.lvguo.PlaybackHostActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class CompatMediaPlayer extends MediaPlayer {
    /**
     * Counts instances that are not yet released: the constructor increments it and release
     * decrements it once, so liveCount is the number of players still holding a backend.
     */
    private static final AtomicInteger LIVE = new AtomicInteger();
    /**
     * Receives reports from lagSignal. Dropped-frame reports pass a zero lateUs, and late-frame
     * reports pass zero for droppedFrames and windowMs.
     */
    public interface PerformanceListener {
        void onVideoLag(int droppedFrames, long windowMs, long lateUs);
    }
    /**
     * Dropped frames are summed over a LAG_WINDOW_MS window and reported once the sum reaches
     * LAG_DROP_LIMIT. Reports are at least LAG_NOTIFY_COOLDOWN_MS apart, and an average frame
     * offset of LATE_FRAME_OFFSET_US or more counts as a late report.
     */
    private static final long LAG_WINDOW_MS = 10_000;
    private static final int LAG_DROP_LIMIT = 20;
    private static final long LAG_NOTIFY_COOLDOWN_MS = 30_000;
    private static final long LATE_FRAME_OFFSET_US = 80_000;
    private final ExoPlayer backend;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnSeekCompleteListener seekListener;
    private OnVideoSizeChangedListener sizeListener;
    private OnBufferingUpdateListener bufferListener;
    private SurfaceHolder holder;
    /**
     * The release guard: once set, the state, error and info callbacks do nothing and the queue
     * methods refuse to act.
     */
    private boolean released;
    /**
     * Set on the first STATE_READY after a source is loaded. It decides whether a READY means
     * prepared or the end of buffering.
     */
    private boolean ready;
    /**
     * Set by seekTo and cleared by seekFinished, so onSeekComplete fires once for each seek even
     * if both READY and the seek discontinuity report it.
     */
    private boolean pendingSeek;
    /**
     * frameSeen is set when the current item renders its first frame. frameNotified makes
     * MEDIA_INFO_VIDEO_RENDERING_START fire only once per item; both are cleared when playback
     * moves to a queued episode.
     */
    private boolean frameSeen;
    private boolean frameNotified;
    /**
     * Read once by prepareAsync and then zeroed, so a later prepare does not repeat the seek.
     */
    private long initialPositionMs;
    /**
     * Timestamps in elapsedRealtime that hold the offset and drop diagnostics to at most one entry
     * every 10 s and 5 s.
     */
    private long lastDropLogAt;
    private long lastOffsetLogAt;
    /**
     * Dropped-frame window state. A start of 0 means no window is open, and resetLagWindow returns
     * all three counters to this state.
     */
    private long lagWindowStartMs;
    private int lagWindowDropped;
    private int lateReports;
    private long lastLagNotifyMs;
    private PerformanceListener performanceListener;
    private EpisodeTransitionListener episodeTransitionListener;
    public interface EpisodeTransitionListener {
        /**
         * previousPositionMs is the position in the item being left, clamped to at least 0;
         * autoAdvance is false when a seek caused the move.
         */
        void onTransition(String mediaId, int previousPositionMs, boolean autoAdvance);
    }

    public static int liveCount() { return LIVE.get(); }

    public CompatMediaPlayer(Context context) {
        LIVE.incrementAndGet();
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector((mime, secure, tunneled) -> {
                List<MediaCodecInfo> infos = new ArrayList<>(
                    MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneled));
                if (!MimeTypes.VIDEO_H265.equals(mime)) return infos;
                // For HEVC prefer hardware decoders; fall back to the full list if none exist.
                List<MediaCodecInfo> hardware = new ArrayList<>();
                for (MediaCodecInfo info : infos) {
                    // A decoder counts as hardware only if the codec flags say so and
                    // PlaybackCompatibility.isSoftware also rejects its name.
                    if (info.hardwareAccelerated && !info.softwareOnly
                            && !PlaybackCompatibility.isSoftware(info.name)) hardware.add(info);
                }
                return hardware.isEmpty() ? infos : hardware;
            });
        // The buffer durations are minBuffer 5000 ms, maxBuffer 15000 ms, 500 ms buffered before
        // playback starts, and 1000 ms after a rebuffer.
        backend = new ExoPlayer.Builder(context, renderers)
            .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(
                5000, 15000, 500, 1000).build())
            .build();
        backend.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onVideoDecoderInitialized(
                    EventTime eventTime, String decoderName, long initializedTimestampMs,
                    long initializationDurationMs) {
                PlaybackDiagnostics.event("compat_decoder", decoderName);
            }

            @Override public void onAudioPositionAdvancing(EventTime eventTime,
                                                           long playoutStartSystemTimeMs) {
                PlaybackDiagnostics.event("compat_audio_clock",
                    "playoutStartSystemMs=" + playoutStartSystemTimeMs
                        + " eventRealtimeMs=" + eventTime.realtimeMs
                        + " positionMs=" + backend.getCurrentPosition());
            }

            @Override public void onAudioUnderrun(EventTime eventTime, int bufferSize,
                                                   long bufferSizeMs, long elapsedSinceLastFeedMs) {
                PlaybackDiagnostics.event("compat_audio_underrun",
                    "bufferBytes=" + bufferSize + " bufferMs=" + bufferSizeMs
                        + " feedGapMs=" + elapsedSinceLastFeedMs
                        + " positionMs=" + backend.getCurrentPosition());
            }

            @Override public void onVideoFrameProcessingOffset(EventTime eventTime,
                                                                long totalOffsetUs, int frameCount) {
                // The guard avoids a division by zero in the average below.
                if (frameCount <= 0) return;
                // For example, 270000 µs over 3 frames averages 90000 µs. That is above the 50000
                // µs logging threshold and the 80000 µs late threshold.
                long averageUs = totalOffsetUs / frameCount;
                long now = SystemClock.elapsedRealtime();
                if (averageUs >= 50_000 && now - lastOffsetLogAt >= 10_000) {
                    lastOffsetLogAt = now;
                    PlaybackDiagnostics.event("compat_video_late_frames",
                        "averageOffsetUs=" + averageUs + " frameCount=" + frameCount
                            + " positionMs=" + backend.getCurrentPosition());
                }
                // Only reports that come one after another while video is actually playing count,
                // so a pause, buffering or a missing first frame starts the run over.
                if (!readyForLagMetrics()) { lateReports = 0; return; }
                if (averageUs >= LATE_FRAME_OFFSET_US) {
                    // The third late report in a row calls lagSignal. If the cooldown suppresses
                    // that call, the counter is not reset, so every later late report tries again.
                    if (++lateReports >= 3) lagSignal(0, 0, averageUs);
                } else {
                    lateReports = 0;
                }
            }

            @Override public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames,
                                                        long elapsedMs) {
                if (droppedFrames <= 0) return;
                long now = SystemClock.elapsedRealtime();
                if (now - lastDropLogAt >= 5_000) {
                    lastDropLogAt = now;
                    PlaybackDiagnostics.event("compat_dropped_frames",
                        "count=" + droppedFrames + " elapsedMs=" + elapsedMs
                            + " positionMs=" + backend.getCurrentPosition());
                }
                // This onInfo ignores the lag-metric gating: 12 or more frames dropped within 1.5
                // s always report MEDIA_INFO_VIDEO_TRACK_LAGGING.
                if (droppedFrames >= 12 && elapsedMs <= 1_500) info(MEDIA_INFO_VIDEO_TRACK_LAGGING);
                if (!readyForLagMetrics()) { resetLagWindow(); return; }
                // A new window opens when none exists or the current one is older than 10 s. A
                // window started at 0 s is discarded by a report at 11 s, along with its drops.
                if (lagWindowStartMs == 0 || now - lagWindowStartMs > LAG_WINDOW_MS) {
                    lagWindowStartMs = now;
                    lagWindowDropped = 0;
                }
                lagWindowDropped += droppedFrames;
                // For example, reports of 8, 7 and 6 dropped frames inside one window sum to 21.
                // That reaches the limit and calls lagSignal(21, elapsed window, 0).
                if (lagWindowDropped >= LAG_DROP_LIMIT) {
                    lagSignal(lagWindowDropped, now - lagWindowStartMs, 0);
                }
            }
        });
        backend.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (released) return;
                // Any state other than READY clears the lag counters, so drops during buffering or
                // after the end never add up into a report.
                if (state != Player.STATE_READY) resetLagWindow();
                Log.i("TVPlayback", "Compatibility state=" + state
                    + " buffered=" + backend.getBufferedPosition());
                if (state == Player.STATE_READY) {
                    // The value is captured before ready changes. A seek made before the first
                    // READY is not completed here; a later READY or a seek discontinuity seen
                    // while READY completes it.
                    boolean initial = !ready;
                    if (!ready) {
                        ready = true;
                        if (preparedListener != null) preparedListener.onPrepared(CompatMediaPlayer.this);
                    } else info(MEDIA_INFO_BUFFERING_END);
                    // The first frame may render before or after READY. Calling notifyFrame from
                    // both places lets whichever comes second send the rendering-start info.
                    notifyFrame();
                    if (!initial && pendingSeek) seekFinished();
                    if (bufferListener != null) bufferListener.onBufferingUpdate(
                        CompatMediaPlayer.this, backend.getBufferedPercentage());
                } else if (state == Player.STATE_BUFFERING && ready) info(MEDIA_INFO_BUFFERING_START);
                else if (state == Player.STATE_ENDED && completionListener != null)
                    completionListener.onCompletion(CompatMediaPlayer.this);
            }

            @Override public void onRenderedFirstFrame() {
                // The diagnostic event fires once per item; the log lines and notifyFrame run on
                // every first-frame callback.
                if (!frameSeen) {
                    frameSeen = true;
                    PlaybackDiagnostics.event("compat_video_first_frame",
                        "elapsedRealtimeMs=" + SystemClock.elapsedRealtime()
                            + " positionMs=" + backend.getCurrentPosition());
                }
                Log.i("TVPlayback", "Compatibility rendered frame ready=" + ready);
                PlaybackHostActivity.swLog("decoder renderedFirstFrame size="
                    + backend.getVideoSize().width + "x" + backend.getVideoSize().height);
                notifyFrame();
            }

            @Override public void onVideoSizeChanged(VideoSize videoSize) {
                if (sizeListener != null) sizeListener.onVideoSizeChanged(
                    CompatMediaPlayer.this, videoSize.width, videoSize.height);
            }

            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                    Player.PositionInfo newPosition, int reason) {
                // A seek discards the lag counters, since drops around the jump say nothing about
                // steady playback.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) resetLagWindow();
                // If the seek lands while still buffering, the next READY in
                // onPlaybackStateChanged completes it.
                if (reason == Player.DISCONTINUITY_REASON_SEEK
                        && backend.getPlaybackState() == Player.STATE_READY) {
                    seekFinished();
                }
                // Only a move onto a queued item (index above 0) whose item index really changed,
                // by auto-advance or seek, goes on. For example, auto-advancing from item 0 to 1
                // notifies the listener, but seeking back to item 0 returns here.
                if (backend.getCurrentMediaItemIndex() <= 0
                        || oldPosition.mediaItemIndex == newPosition.mediaItemIndex
                        || reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION
                        && reason != Player.DISCONTINUITY_REASON_SEEK) return;
                // Cleared so the new episode reports its own first frame and rendering start.
                frameSeen = false;
                frameNotified = false;
                EpisodeTransitionListener listener = episodeTransitionListener;
                if (listener != null && newPosition.mediaItem != null) {
                    listener.onTransition(newPosition.mediaItem.mediaId,
                        (int) Math.max(0, oldPosition.positionMs),
                        reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION);
                }
            }

            @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                resetLagWindow();
                // The frame flags are also cleared here for items after the first, because this
                // callback and the discontinuity do not arrive in a fixed order.
                if (mediaItem == null || backend.getCurrentMediaItemIndex() <= 0) return;
                frameSeen = false;
                frameNotified = false;
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (released) return;
                // The event is logged before mapping. The MediaPlayer extra argument carries the
                // raw Media3 error code.
                PlaybackDiagnostics.event("compat_error",
                    error.getErrorCodeName() + ": " + error.getMessage());
                // Decoder errors (4xxx) are reported as unsupported, everything else as I/O.
                if (errorListener != null) errorListener.onError(CompatMediaPlayer.this,
                    error.errorCode >= 4000 && error.errorCode < 5000
                        ? MEDIA_ERROR_UNSUPPORTED : MEDIA_ERROR_IO, error.errorCode);
            }
        });
    }

    /**
     * Lag counts only while the backend is READY and playing and the current item has shown a
     * frame.
     */
    private boolean readyForLagMetrics() {
        return !released && frameSeen && backend.getPlaybackState() == Player.STATE_READY
            && backend.isPlaying();
    }

    private void resetLagWindow() {
        lagWindowStartMs = 0;
        lagWindowDropped = 0;
        lateReports = 0;
    }

    /**
     * Reports closer than the cooldown to the previous one are dropped without clearing the
     * counters. A report that passes resets all the counters before the listener runs. For
     * example, after a report at 20 s, one at 40 s is suppressed and one at 50 s goes through.
     */
    private void lagSignal(int droppedFrames, long windowMs, long lateUs) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastLagNotifyMs < LAG_NOTIFY_COOLDOWN_MS) return;
        lastLagNotifyMs = now;
        resetLagWindow();
        PerformanceListener listener = performanceListener;
        if (listener != null) listener.onVideoLag(droppedFrames, windowMs, lateUs);
    }

    /**
     * The extra argument is always 0, and nothing is delivered after release.
     */
    private void info(int what) {
        if (!released && infoListener != null) infoListener.onInfo(this, what, 0);
    }

    /**
     * Both ready and a rendered frame are needed, and the frameNotified check keeps the info to
     * one per item.
     */
    private void notifyFrame() {
        if (!ready || !frameSeen || frameNotified) return;
        frameNotified = true;
        info(MEDIA_INFO_VIDEO_RENDERING_START);
    }

    private void seekFinished() {
        if (!pendingSeek) return;
        pendingSeek = false;
        if (seekListener != null) seekListener.onSeekComplete(this);
    }

    @Override public void setOnPreparedListener(OnPreparedListener l) { preparedListener = l; }
    @Override public void setOnCompletionListener(OnCompletionListener l) { completionListener = l; }
    @Override public void setOnErrorListener(OnErrorListener l) { errorListener = l; }
    @Override public void setOnInfoListener(OnInfoListener l) { infoListener = l; }
    @Override public void setOnSeekCompleteListener(OnSeekCompleteListener l) { seekListener = l; }
    @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { sizeListener = l; }
    @Override public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { bufferListener = l; }

    /**
     * The path doubles as the media id and is loaded as a local file URI.
     */
    @Override public void setDataSource(String path) {
        setDataSource(path, path);
    }

    public void setDataSource(String path, String mediaId) {
        MediaItem item = new MediaItem.Builder().setUri(Uri.fromFile(new File(path)))
            .setMediaId(mediaId).build();
        backend.setMediaItem(item);
    }

    /**
     * Sources given through the plain MediaPlayer overload get the media id "current".
     */
    @Override public void setDataSource(MediaDataSource source) {
        setDataSource(source, "current");
    }

    public void setDataSource(MediaDataSource source, String mediaId) {
        backend.setMediaSource(sourceFor(source, mediaId));
    }

    /**
     * Wraps a MediaDataSource as a Media3 DataSource, reading by absolute offset through readAt
     * while tracking the position itself.
     */
    private MediaSource sourceFor(MediaDataSource source, String mediaId) {
        DataSource.Factory factory = () -> new DataSource() {
            private Uri uri;
            private long position;

            @Override public void addTransferListener(TransferListener listener) {}

            // Returns the bytes left from the requested position. For example, a 1000-byte source
            // opened at 200 reports 800.
            @Override public long open(DataSpec dataSpec) throws IOException {
                position = dataSpec.position;
                uri = dataSpec.uri;
                return source.getSize() - position;
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                // A zero-length request returns 0. A count of 0 or less from readAt is passed
                // through without moving the position, and MediaDataSource's -1 end marker has the
                // same value as C.RESULT_END_OF_INPUT.
                if (length == 0) return 0;
                int count = source.readAt(position, buffer, offset, length);
                if (count > 0) position += count;
                return count;
            }

            @Override public Uri getUri() { return uri; }
            // Closing leaves the MediaDataSource open, so a later open at another position can
            // keep reading it.
            @Override public void close() {}
        };
        // This URI is never opened, because bytes come only through readAt. It carries the media
        // id, and Uri.encode keeps that id in a single path segment.
        MediaItem item = new MediaItem.Builder().setMediaId(mediaId)
            .setUri(Uri.parse("lvguo://decrypted/" + Uri.encode(mediaId)))
            .setMimeType(MimeTypes.VIDEO_MP4).build();
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(item);
    }

    /**
     * Clearing ready makes the next READY fire onPrepared again rather than a buffering end. Lag
     * counters and seek state start over for the new source.
     */
    public void replaceSource(MediaDataSource source, String mediaId) {
        if (released) return;
        initialPositionMs = 0;
        ready = false;
        pendingSeek = false;
        frameSeen = false;
        frameNotified = false;
        resetLagWindow();
        // A replaced source starts muted, at normal speed, and is prepared but not started; audio
        // returns only when setVolume is called.
        backend.setVolume(0f);
        backend.setPlaybackParameters(PlaybackParameters.DEFAULT);
        backend.setMediaSource(sourceFor(source, mediaId));
        backend.prepare();
    }

    /**
     * Works like the MediaDataSource variant, but loads a local file path as the single media
     * item.
     */
    public void replaceSource(String path, String mediaId) {
        if (released) return;
        initialPositionMs = 0;
        ready = false;
        pendingSeek = false;
        frameSeen = false;
        frameNotified = false;
        resetLagWindow();
        backend.setVolume(0f);
        backend.setPlaybackParameters(PlaybackParameters.DEFAULT);
        MediaItem item = new MediaItem.Builder().setUri(Uri.fromFile(new File(path)))
            .setMediaId(mediaId).build();
        backend.setMediaItem(item);
        backend.prepare();
    }

    public String currentMediaId() {
        MediaItem item = backend.getCurrentMediaItem();
        return item == null ? null : item.mediaId;
    }

    public boolean isReleased() {
        return released;
    }

    public void setEpisodeTransitionListener(EpisodeTransitionListener listener) {
        episodeTransitionListener = listener;
    }

    public void setPerformanceListener(PerformanceListener listener) {
        performanceListener = listener;
    }

    /**
     * Appending works only while the playlist holds exactly one item, so at most one episode is
     * queued. removePlayedEpisodes brings the count back to one after an advance.
     */
    public boolean appendNextDataSource(MediaDataSource source, String mediaId) {
        if (released || backend.getMediaItemCount() != 1) return false;
        backend.addMediaSource(sourceFor(source, mediaId));
        return true;
    }

    public boolean appendNextFile(File file, String mediaId) {
        // A null, missing or non-regular file is refused before anything is added to the playlist.
        if (released || backend.getMediaItemCount() != 1
                || file == null || !file.isFile()) return false;
        MediaItem item = new MediaItem.Builder().setUri(Uri.fromFile(file))
            .setMediaId(mediaId).build();
        backend.addMediaItem(item);
        return true;
    }

    /**
     * True when any item follows the current index. For example, 2 items with index 0 gives 2 > 1.
     */
    public boolean hasQueuedEpisode() {
        return !released
            && backend.getMediaItemCount() > backend.getCurrentMediaItemIndex() + 1;
    }

    public void advanceToNextEpisode() {
        if (hasQueuedEpisode()) backend.seekToNextMediaItem();
    }

    /**
     * Drops everything after the current item and leaves the current one playing.
     */
    public void removeQueuedEpisodes() {
        if (released) return;
        int first = backend.getCurrentMediaItemIndex() + 1;
        if (first < backend.getMediaItemCount()) {
            backend.removeMediaItems(first, backend.getMediaItemCount());
        }
    }

    /**
     * Removes the items before the current one. The current item then becomes index 0, and its
     * transition checks for index 0 apply again.
     */
    public void removePlayedEpisodes() {
        if (released) return;
        int count = backend.getCurrentMediaItemIndex();
        if (count > 0) backend.removeMediaItems(0, count);
    }

    @Override public void setDisplay(SurfaceHolder newHolder) {
        holder = newHolder;
        backend.setVideoSurfaceHolder(newHolder);
    }

    /**
     * Only the holder given to setDisplay is affected, so the call does nothing before a display
     * is set.
     */
    @Override public void setScreenOnWhilePlaying(boolean screenOn) {
        if (holder != null) holder.setKeepScreenOn(screenOn);
    }

    public void setInitialPosition(long positionMs) {
        // Negative values become 0, which prepareAsync treats as no initial seek.
        initialPositionMs = Math.max(0, positionMs);
    }

    /**
     * Prepares muted and with play requested, so playback starts as soon as READY is reached.
     * Sound returns only through setVolume, and an initial position is applied before prepare.
     */
    @Override public void prepareAsync() {
        resetLagWindow();
        backend.setVolume(0f);
        if (initialPositionMs > 0) {
            backend.seekTo(initialPositionMs);
            initialPositionMs = 0;
        }
        backend.prepare();
        backend.play();
    }
    @Override public void start() { backend.play(); }
    @Override public void pause() { backend.pause(); }
    /**
     * Clearing ready makes a later prepare report onPrepared again.
     */
    @Override public void stop() { backend.stop(); ready = false; }
    /**
     * Reflects the play request, so it stays true while buffering and becomes false only on pause,
     * the end of the playlist or release.
     */
    @Override public boolean isPlaying() {
        return backend != null && !released && backend.getPlayWhenReady()
            && backend.getPlaybackState() != Player.STATE_ENDED;
    }
    @Override public int getDuration() {
        if (backend == null) return 0;
        long duration = backend.getDuration();
        // An unknown duration reports 0, and long durations are capped at Integer.MAX_VALUE before
        // the int cast.
        return duration == C.TIME_UNSET ? 0
            : (int) Math.min(Integer.MAX_VALUE, duration);
    }
    @Override public int getCurrentPosition() {
        return backend == null ? 0
            : (int) Math.min(Integer.MAX_VALUE, backend.getCurrentPosition());
    }
    @Override public int getVideoWidth() { return backend == null ? 0 : backend.getVideoSize().width; }
    @Override public int getVideoHeight() { return backend == null ? 0 : backend.getVideoSize().height; }
    @Override public void seekTo(int positionMs) { seekTo(positionMs, MediaPlayer.SEEK_CLOSEST); }
    /**
     * SEEK_CLOSEST and any unrecognised mode map to EXACT. Negative positions are clamped to 0,
     * and pendingSeek is set so the completion is reported.
     */
    @Override public void seekTo(long positionMs, int mode) {
        pendingSeek = true;
        backend.setSeekParameters(mode == MediaPlayer.SEEK_PREVIOUS_SYNC
            ? SeekParameters.PREVIOUS_SYNC
            : mode == MediaPlayer.SEEK_NEXT_SYNC ? SeekParameters.NEXT_SYNC
            : mode == MediaPlayer.SEEK_CLOSEST_SYNC ? SeekParameters.CLOSEST_SYNC
            : SeekParameters.EXACT);
        backend.seekTo(Math.max(0, positionMs));
    }
    /**
     * ExoPlayer has one volume, so the two channels are averaged: left 1.0 and right 0.0 give 0.5.
     */
    @Override public void setVolume(float left, float right) { backend.setVolume((left + right) / 2f); }
    @Override public void setPlaybackParams(PlaybackParams params) {
        float pitch;
        // PlaybackParams.getPitch throws IllegalStateException when no pitch was set, and the
        // backend's current pitch is kept in that case.
        try { pitch = params.getPitch(); }
        catch (IllegalStateException unset) { pitch = backend.getPlaybackParameters().pitch; }
        backend.setPlaybackParameters(new PlaybackParameters(params.getSpeed(), pitch));
    }
    @Override public PlaybackParams getPlaybackParams() {
        PlaybackParameters parameters = backend.getPlaybackParameters();
        return new PlaybackParams().setSpeed(parameters.speed).setPitch(parameters.pitch);
    }

    /**
     * Stops playback and empties the playlist while keeping the listeners, display holder and
     * backend, so the player can take a new source.
     */
    @Override public void reset() {
        if (released) return;
        backend.stop();
        backend.clearMediaItems();
        ready = false;
        pendingSeek = false;
        frameSeen = false;
        frameNotified = false;
    }

    /**
     * The released flag is set first so callbacks during teardown return early. Failures from
     * either release are swallowed, and the live count has already been decremented.
     */
    @Override public void release() {
        if (released) return;
        released = true;
        LIVE.decrementAndGet();
        if (holder != null) holder.setKeepScreenOn(false);
        try { backend.release(); } catch (Throwable ignored) { }
        try { super.release(); } catch (Throwable ignored) { }
    }
}
