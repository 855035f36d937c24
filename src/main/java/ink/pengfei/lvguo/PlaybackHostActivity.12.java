package ink.pengfei.lvguo;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.media.PlaybackCompatibility;
import ink.pengfei.lvguo.media.PlaybackDiagnostics;
import ink.pengfei.lvguo.media.PlaybackError;
import ink.pengfei.lvguo.media.PlaybackRecoveryPolicy;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.AmbientLight;
import ink.pengfei.lvguo.ui.widget.GlassMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {
    private boolean commentsOpen;
    private Gear activeGear;
    /**
     * Bumped per load. showError() ignores errors carrying an older value.
     */
    private volatile int sequence;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private float appliedSpeed = 1.0f;

    private final Runnable hideTask = () -> {
        if (!overlayOpen())
            hideChrome();
    };

    private FrameLayout root;
    private AmbientLight ambient;
    private MediaPlayer player;
    private Runnable startMonitor;

    /**
     * Lowered by lowerQualityFromError().
     */
    private volatile int playbackCeiling = PlaybackCompatibility.maxShortSide();
    private boolean degraded;
    private LinearLayout top;
    private LinearLayout deck;
    private LinearLayout seekBar;
    private FrameLayout pauseBadge;
    private TextView noticeView;

    private TextView clockBadge;
    private long clockShownAt;

    private LinearLayout episodeCard;
    private TextView episodeCardNumber;
    private TextView episodeCardSeries;

    private LinearLayout upNext;
    private TextView upNextTitle;
    private android.view.View upNextFill;
    private boolean upNextCancelled;

    private boolean failed;
    private FrameLayout errorPanel;
    private IconView errorIcon;
    private TextView errorTitle;
    private TextView errorMessage;
    private TextView errorCode;
    private LinearLayout errorActions;
    private PlaybackError shownError;
    private int errorPosition;

    private boolean feedMasked;

    private FrameLayout centerToggle;
    private FrameLayout loading;
    private GlassMenu glassMenu;
    /**
     * Shows the veil only if loading is still requested and the activity is live and foreground.
     * The meter tick restarts every 500 ms.
     */
    private final Runnable delayedLoading = () -> {
        if (this.loadingRequested && !this.destroyed && this.foreground) {
            loading.setVisibility(View.VISIBLE);
            updateLoadingMeter();
            ui.removeCallbacks(loadingTick);
            ui.postDelayed(loadingTick, 500);
        }
    };
    private final Runnable clockHide = () -> {
        if (clockBadge != null) {
            clockBadge.animate().alpha(0f).setDuration(300)
                    .withEndAction(() -> clockBadge.setVisibility(View.GONE)).start();
        }
    };
    private int pendingSlideDir;
    private FrameLayout feedMask;
    private int restorePosition;
    private boolean restorePaused;
    private boolean retainRung;

    private boolean reusePlayer;
    private List<Episode> episodes;
    private int index;
    private String seriesTitle;
    private boolean feedMode;
    private int feedErrors;
    private final List<Series> feedList = new ArrayList<>();
    private int feedIndex = -1;
    private StreamingSource stream;
    private int backgroundResumePosition;
    private boolean backgroundWasPaused;
    private boolean chromeVisible;
    private volatile boolean destroyed;
    private boolean embeddedActive;
    private boolean ended;
    private boolean firstFrame;
    private boolean foreground;
    private boolean keepRate;
    private boolean letterboxed;
    private boolean loadingRequested;
    private long loadingStartedAt;
    private int networkRetries;
    private boolean paused;
    private File pendingFile;
    private StreamingSource pendingStream;
    private boolean prepared;
    private boolean profileRefreshInFlight;
    private boolean releasedForBackground;
    private boolean resumeAfterPause;
    private boolean surfaceReady;
    private String switchMessage;
    private boolean waitingForNetwork;

    private void showClock(String now) {
        // Created lazily in the notice view's parent on first use.
        if (clockBadge == null) {
            ViewGroup innerRow = (ViewGroup) noticeView.getParent();
            clockBadge = text("", 22, 0xFFFFFFFF, true);
            clockBadge.setGravity(Gravity.CENTER);
            clockBadge.setShadowLayer(dp(5), 0, dp(1), 0xCC000000);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            params.topMargin = dp(36);
            params.rightMargin = dp(48);
            innerRow.addView(clockBadge, params);
        }
        // Cancels the pending hide and any fade, so an older hide cannot fade out a freshly shown
        // clock. The badge then hides 20 s after the last call.
        ui.removeCallbacks(clockHide);
        clockBadge.animate().cancel();
        clockBadge.setText(now);
        clockBadge.setVisibility(View.VISIBLE);
        clockBadge.setAlpha(0f);
        clockBadge.animate().alpha(1f).setDuration(240).start();
        clockBadge.bringToFront();
        clockShownAt = SystemClock.uptimeMillis();
        ui.postDelayed(clockHide, 20_000);
    }

    private void showEpisodeCard(int episodeNumber) {
        if (episodeCard == null) return;
        episodeCardNumber.setText("\u7b2c " + episodeNumber + " \u96c6");
        episodeCardSeries.setText(seriesTitle == null ? "" : seriesTitle);
        episodeCard.animate().cancel();
        episodeCard.setAlpha(0f);
        episodeCard.setScaleX(0.96f);
        episodeCard.setScaleY(0.96f);
        episodeCard.setVisibility(View.VISIBLE);
        episodeCard.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220)
                .setInterpolator(new DecelerateInterpolator()).start();
        // Push the loading indicator below the card.
        View veil = loading.getChildAt(0);
        // Undone in hideEpisodeCard() when the card finishes fading.
        if (veil != null) veil.setTranslationY(dp(96));
    }

    private void hideEpisodeCard() {
        if (episodeCard == null || episodeCard.getVisibility() != View.VISIBLE) return;
        episodeCard.animate().cancel();
        episodeCard.animate().alpha(0f).setDuration(260).withEndAction(() -> {
            episodeCard.setVisibility(View.GONE);
            View veil = loading.getChildAt(0);
            if (veil != null) veil.setTranslationY(0f);
        }).start();
    }

    private boolean upNextVisible() {
        return upNext != null && upNext.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the up-next panel in the last 8 s of an episode longer than 20 s, and only when a next
     * episode exists. The fill grows as time runs out: with 2000 ms remaining, scale is 1 -
     * 2000/8000 = 0.75. A negative remaining (position past length) hides the panel.
     */
    private void updateUpNext(int at, int length) {
        boolean eligible = App.prefs().getBoolean("autoplay_next", true)
                && !upNextCancelled && !degraded && episodes != null
                && index + 1 < episodes.size() && firstFrame && !failed && !ended
                && length > 20_000 && !isEpisodeOpen();
        int remaining = length - at;
        if (!eligible || remaining > 8_000 || remaining < 0) {
            if (upNextVisible()) hideUpNext();
            return;
        }
        if (!upNextVisible()) {
            upNextTitle.setText("\u7b2c " + episodes.get(index + 1).index + " \u96c6");
            upNext.setAlpha(0f);
            upNext.setTranslationX(dp(24));
            upNext.setVisibility(View.VISIBLE);
            upNext.animate().alpha(1f).translationX(0f).setDuration(240)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        upNextFill.setScaleX(Math.max(0f, Math.min(1f, 1f - remaining / 8000f)));
        // Lift the panel above the seek bar while the bar is shown.
        float targetY = seekBar != null && seekBar.getVisibility() == View.VISIBLE ? -dp(56) : 0f;
        // Animates only when the target changes, so repeated ticks don't restart the slide.
        if (upNext.getTranslationY() != targetY) upNext.animate().translationY(targetY).setDuration(180).start();
    }

    private void hideUpNext() {
        if (!upNextVisible()) return;
        upNext.animate().cancel();
        upNext.animate().alpha(0f).translationX(dp(24)).setDuration(180)
                .withEndAction(() -> upNext.setVisibility(View.GONE)).start();
    }

    private boolean errorVisible() {
        return errorPanel != null && errorPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Errors tagged with an older sequence belong to a superseded load and are dropped. In feed
     * mode, a non-network error skips to the next series instead of showing the panel. Because
     * feedErrors is post-incremented, only the first two such errors skip (0 and 1); the third
     * shows the panel.
     */
    private void showError(int expectedSequence, PlaybackError error) {
        if (expectedSequence != sequence || isFinishing() || destroyed) return;
        if (feedMode && feedIndex >= 0 && feedIndex + 1 < feedList.size()
                && error.kind != PlaybackError.Kind.OFFLINE && error.kind != PlaybackError.Kind.NETWORK
                && feedErrors++ < 2) {
            notice("\u65e0\u6cd5\u64ad\u653e\uff0c\u5df2\u6362\u4e0b\u4e00\u90e8");
            feedShow(feedIndex + 1, 1);
            return;
        }
        lowerCurtain(null, false);
        waitingForNetwork = false;
        profileRefreshInFlight = false;
        // Captured before releasePlayer() so Retry resumes from where the failure happened.
        errorPosition = restartPosition();
        failed = true;
        shownError = error;
        releasePlayer();
        pendingSlideDir = 0;
        cancelSlideTransition();
        clearOutgoingFrame();
        hideIncomingMask(true);
        hideSwitchCover(true);
        hideEpisodeCard();
        hideUpNext();
        closeEpisodes();
        chromeVisible = false;
        ui.removeCallbacks(hideTask);
        top.setVisibility(View.INVISIBLE);
        deck.setVisibility(View.INVISIBLE);
        if (glassMenu != null) glassMenu.hide();
        if (seekBar != null) seekBar.setVisibility(View.GONE);
        if (pauseBadge != null) pauseBadge.setVisibility(View.GONE);
        applyOverlayPrefs();
        setLoading(false, null);
        centerToggle.setVisibility(View.INVISIBLE);
        PlaybackDiagnostics.event("error_shown",
                error.kind + " " + error.detail);
        PlaybackControl.error(error.title(), error.message());
        boolean offline = error.kind == PlaybackError.Kind.OFFLINE;
        // Network and offline errors share one icon; every other kind gets another.
        errorIcon.setType(offline || error.kind == PlaybackError.Kind.NETWORK
                ? 29 : 30);
        errorTitle.setText(error.title());
        errorMessage.setText(error.message());
        StringBuilder meta = new StringBuilder();
        if (offline) meta.append("\u6b63\u5728\u7b49\u5f85\u7f51\u7edc\u6062\u590d \u00b7 ");
        meta.append("\u9519\u8bef\u7801 ").append(error.code);
        if (episodes != null && index < episodes.size()) {
            meta.append(" \u00b7 \u7b2c ").append(episodes.get(index).index).append(" \u96c6");
        }
        // The resolution is appended only for decode errors.
        if (activeGear != null && error.kind == PlaybackError.Kind.DECODE) {
            meta.append(" \u00b7 ").append(activeGear.shortSide()).append("P");
        }
        errorCode.setText(meta);
        // Cleared first so a repeated error does not stack duplicate buttons. The first action
        // added is the one focused below.
        errorActions.removeAllViews();
        errorAction("\u91cd\u8bd5", 19, () -> retryFromError(error.retryWithSameDecoder()));
        errorAction("\u8fd4\u56de", 8, this::exitPlayback);
        errorPanel.animate().cancel();
        errorPanel.setAlpha(0f);
        errorPanel.setVisibility(View.VISIBLE);
        errorPanel.bringToFront();
        noticeView.bringToFront();
        // The feed mask stays above the error panel.
        if (feedMasked && feedMask != null) feedMask.bringToFront();
        errorPanel.animate().alpha(1f).setDuration(220).start();
        View first = errorActions.getChildAt(0);
        // Focus is taken only when the feed mask is down and, for embedded hosts, only while
        // active. The posted request repeats it in case layout steals focus.
        if (first != null && !feedMasked && (!isEmbeddedPlaybackHost() || embeddedActive)) {
            first.requestFocus();
            ui.post(() -> {
                if (errorVisible() && !feedMasked && !errorPanel.hasFocus()) {
                    first.requestFocus();
                }
            });
        }
        // Waiting for the network ends once the panel is shown.
        ui.removeCallbacks(waitForNetwork);
    }

    private void errorAction(String label, int iconType, Runnable action) {
        // The last flag is true only for the first button.
        TextView button = Ui.action(this, label, iconType, errorActions.getChildCount() == 0);
        playbackButtonState(button, false);
        Ui.padding(button, 22, 0, 24, 0);
        button.setTextSize(16);
        button.setOnClickListener(v -> action.run());
        button.setOnFocusChangeListener((v, focused) -> {
            playbackButtonState(button, focused);
            Ui.icon(button, iconType, button.getCurrentTextColor(), 20);
        });
        Ui.icon(button, iconType, button.getCurrentTextColor(), 20);
        LinearLayout.LayoutParams params = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, dp(52));
        // The margin goes only between buttons.
        if (errorActions.getChildCount() > 0) params.leftMargin = dp(14);
        errorActions.addView(button, params);
    }

    /**
     * Clears the failed state. The remote error display is reset only when the panel was actually
     * visible.
     */
    private void hideError() {
        if (errorPanel == null) return;
        ui.removeCallbacks(waitForNetwork);
        waitingForNetwork = false;
        boolean wasVisible = errorVisible();
        shownError = null;
        failed = false;
        if (wasVisible) {
            errorPanel.animate().cancel();
            errorPanel.setVisibility(View.GONE);
            PlaybackControl.error("", "");
        }
    }

    /**
     * Restore fields must be set before playAt(), which consumes them. sameDecoder keeps the
     * current rung, and the network retry count starts over.
     */
    private void retryFromError(boolean sameDecoder) {
        int resumePosition = errorPosition;
        hideError();
        if (episodes != null && index >= 0 && index < episodes.size()) {
            refreshPlaySource(episodes.get(index).vid);
        }
        restorePosition = resumePosition;
        restorePaused = false;
        keepRate = true;
        retainRung = sameDecoder;
        networkRetries = 0;
        switchMessage = "\u6b63\u5728\u91cd\u65b0\u52a0\u8f7d\u2026";
        playAt(index);
    }

    /**
     * A missing gear is treated as 720. A non-positive result means there is no lower step, and
     * nothing is retried.
     */
    private void lowerQualityFromError() {
        playbackCeiling = PlaybackRecoveryPolicy.nextLowerQuality(
                activeGear == null ? 720 : activeGear.shortSide());
        if (playbackCeiling <= 0) return;
        notice("\u5df2\u5207\u6362\u5230 " + playbackCeiling + "P");
        retryFromError(true);
    }

    /**
     * Order matters: the start monitor and queued episode go first, then the stream, then the
     * player. reset() runs before release(), and RuntimeExceptions are swallowed so teardown
     * always finishes. The player field is nulled either way.
     */
    private void releasePlayer() {
        if (startMonitor != null) {
            ui.removeCallbacks(startMonitor);
            startMonitor = null;
        }
        discardQueuedEpisode();
        if (stream != null) {
            stream.close();
            stream = null;
        }
        prepared = false;
        appliedSpeed = 1.0f;
        ui.removeCallbacks(tick);
        if (player != null) {
            try {
                player.reset();
                player.release();
            } catch (RuntimeException ignored) {
            }
            player = null;
            PlaybackDiagnostics.event("player_release",
                    "live=" + CompatMediaPlayer.liveCount());
        }
    }

    /** Stops the current episode, keeping the player for reuse when possible. */
    private void beginEpisodeSwitch() {
        // Reuse needs a CompatMediaPlayer that is not yet released. Otherwise reusePlayer is
        // cleared and everything is torn down. The stream stays open on the reuse path.
        if (reusePlayer && player instanceof CompatMediaPlayer
                && !((CompatMediaPlayer) player).isReleased()) {
            if (startMonitor != null) {
                ui.removeCallbacks(startMonitor);
                startMonitor = null;
            }
            discardQueuedEpisode();
            ui.removeCallbacks(tick);
            prepared = false;
            appliedSpeed = 1.0f;
        } else {
            reusePlayer = false;
            releasePlayer();
        }
    }
    /**
     * Resumes only a playback that was interrupted while playing, and only once foreground and
     * surface are both back. The flag is consumed even if the player is not yet prepared.
     */
    private void resumeAfterSurfaceReady() {
        if (!resumeAfterPause || !foreground || !surfaceReady || commentsOpen
                || ended || failed) return;
        paused = false;
        restorePaused = false;
        if (prepared && player != null) {
            try {
                player.start();
                monitorStart(sequence, player);
            } catch (IllegalStateException e) {
                PlaybackDiagnostics.event(
                        "surface_resume_failed", e.getClass().getSimpleName());
            }
        }
        resumeAfterPause = false;
        refreshPauseState();
        scheduleHide();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        sw("surfaceCreated");
        PlaybackDiagnostics.event("surface_created", "player=" + (player != null));
        // Pending sources take precedence. Otherwise an existing player is rebound to the new
        // surface.
        if (pendingFile != null || pendingStream != null) {
            attachPending();
        } else if (player != null) {
            try {
                player.setDisplay(holder);
            } catch (IllegalStateException ignored) {
            }
        }
        resumeAfterSurfaceReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        sw("surfaceChanged " + width + "x" + height);
        attachPending();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        sw("surfaceDestroyed");
        PlaybackDiagnostics.event("surface_destroyed", "player=" + (player != null));
        if (player != null) {
            // Only playback that was actively running in the foreground is marked for automatic
            // resume.
            boolean shouldResume = foreground && !paused && !commentsOpen
                    && !ended && !failed;
            if (shouldResume) {
                resumeAfterPause = true;
                try {
                    player.pause();
                    PlaybackDiagnostics.event(
                            "surface_lost_paused",
                            "positionMs=" + (prepared ? player.getCurrentPosition() : -1));
                } catch (RuntimeException error) {
                        PlaybackDiagnostics.event(
                                "surface_lost_pause_failed", error.getClass().getSimpleName());
                }
            }
            try {
                // Detaches the display so the player keeps no reference to the destroyed surface.
                player.setDisplay(null);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackDiagnostics.event("lifecycle_resume",
                "player=" + (player != null) + " prepared=" + prepared);
        // Nothing resumes before the views exist, or while an embedded host is inactive.
        if (root == null || (isEmbeddedPlaybackHost() && !embeddedActive)) return;
        PlaybackControl.attach(this);
        resumePlayback();
    }

    private void resumePlayback() {
        // While rest mode is enforced, nothing resumes and foreground stays false.
        if (RestMode.enforce(this)) return;
        foreground = true;
        applyOverlayPrefs();
        if (ambient != null) {
            ambient.applyLevel();
            ambient.setLetterboxed(letterboxed);
        }
        ui.removeCallbacks(careTick);
        ui.post(careTick);
        if (loadingRequested) {
            ui.removeCallbacks(delayedLoading);
            // The loading veil appears 1 s after loading began. For example, a load started 400 ms
            // ago waits 600 ms more. It shows at once when failed, or when over 1 s has passed.
            ui.postDelayed(delayedLoading, failed ? 0 : Math.max(0,
                    1_000 - (SystemClock.elapsedRealtime() - loadingStartedAt)));
        }
        if (loading != null && loading.getVisibility() == View.VISIBLE) {
            ui.removeCallbacks(loadingTick);
            ui.post(loadingTick);
        }
        // A player released for the background is rebuilt at the saved position. The early return
        // skips resumeAfterSurfaceReady(), which has nothing prepared to start.
        if (releasedForBackground) {
            releasedForBackground = false;
            if (!failed && !destroyed && episodes != null && !episodes.isEmpty()) {
                paused = backgroundWasPaused;
                PlaybackDiagnostics.event("player_reinit_background",
                        "positionMs=" + backgroundResumePosition
                                + " paused=" + backgroundWasPaused);
                restartEpisode(backgroundResumePosition, null, 0L);
                return;
            }
        }
        resumeAfterSurfaceReady();
    }

    @Override
    protected void onPause() {
        if (root != null) pausePlayback();
        super.onPause();
    }

    private void pausePlayback() {
        if (ambient != null) ambient.stop();
        // Runs on every pause, even when already in the background.
        lowerCurtain(null, false);
        if (!foreground) return;
        ui.removeCallbacks(careTick);
        savePlaybackPosition();
        LibrarySync.flushProgress();
        foreground = false;
        ui.removeCallbacks(delayedLoading);
        ui.removeCallbacks(loadingTick);
        applyOverlayPrefs();
        PlaybackDiagnostics.event("lifecycle_pause",
                "player=" + (player != null) + " prepared=" + prepared
                        + " live=" + CompatMediaPlayer.liveCount());
        // Computed before any release, so a later surface return knows whether playback was
        // running.
        resumeAfterPause = !paused && !ended && !failed && !commentsOpen;
        // Non-embedded hosts release the player entirely in the background and rebuild it in
        // resumePlayback(). Embedded hosts only pause.
        if (player != null && !destroyed && !failed && !isEmbeddedPlaybackHost()) {
            // An unprepared player counts as paused, so the rebuilt episode does not autostart.
            backgroundWasPaused = paused || !prepared;
            backgroundResumePosition = restartPosition();
            releasedForBackground = true;
            releasePlayer();
            prepared = false;
            firstFrame = false;
            paused = backgroundWasPaused;
            PlaybackDiagnostics.event("player_released_background",
                    "positionMs=" + backgroundResumePosition
                            + " paused=" + backgroundWasPaused);
            return;
        }
        if (prepared && player != null) {
            try {
                if (player.isPlaying()) player.pause();
                paused = true;
                refreshPauseState();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Same bookkeeping as the background release, but it also applies to embedded hosts and
     * ignores foreground. With nothing to release, the flag is cleared so onResume() does not
     * restart an episode.
     */
    public final void releaseForExternalPlayback() {
        if (destroyed || failed || player == null) {
            releasedForBackground = false;
            return;
        }
        savePlaybackPosition();
        backgroundWasPaused = paused || !prepared;
        backgroundResumePosition = restartPosition();
        releasedForBackground = true;
        releasePlayer();
        prepared = false;
        firstFrame = false;
        paused = backgroundWasPaused;
        PlaybackDiagnostics.event("player_released_external",
                "positionMs=" + backgroundResumePosition + " embedded="
                        + isEmbeddedPlaybackHost());
    }
}
