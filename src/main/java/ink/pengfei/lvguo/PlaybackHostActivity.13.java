package ink.pengfei.lvguo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.media.PlaybackDiagnostics;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.RootActivity;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.DanmakuView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Hosts video playback, either as a standalone activity or embedded in the feed tab. All view and
 * player state is touched on the main thread; only destroyed and sequence are volatile, so the
 * preload pool's threads can read them without locking.
 */
public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {

    private Gear activeGear;
    private Dialog commentsDialog;
    private DanmakuView danmaku;
    private LinearLayout deck;
    private volatile boolean destroyed;
    private boolean embeddedActive;
    private boolean ended;
    private LinearLayout errorActions;
    private boolean failed;
    private boolean feedFullscreen;
    private View feedHints;
    private View feedInfo;
    private TextView feedIntro;
    private FrameLayout feedLayer;
    private FrameLayout feedMask;
    private boolean feedMasked;
    private TextView feedMeta;
    private Future<?> feedPreloadTask;
    private TextView feedTags;
    private TextView feedTitle;
    private boolean firstFrame;
    private View incomingMask;
    private boolean okTracking;
    private Bitmap outgoingBitmap;
    private FrameLayout outgoingFrame;
    private ImageView outgoingImage;
    private boolean parkedError;
    private int parkedPosition;
    private boolean paused;
    private File pendingFile;
    private int pendingSlideDir;
    private StreamingSource pendingStream;
    private String pendingSwitchCover;
    private MediaPlayer player;
    private Future<?> preloadTask;
    private boolean prepared;
    private boolean resumeAfterPause;
    private FrameLayout root;
    private LinearLayout seekBar;
    private volatile int sequence;
    private Dialog settingsDialog;
    private SurfaceView surface;
    private ValueAnimator switchAnimator;
    private ImageView switchCover;
    private TextView time;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService preload = Executors.newFixedThreadPool(2);
    private final Runnable hideTask = () -> {
        if (!overlayOpen()) hideChrome();
    };
    private final Runnable okLong = () -> {
        if (!okTracking) return;
        okLongFired = true;
        toggleBoost();
    };
    private final Runnable hideFeedInfo = () -> {
        if (feedMode && !overlayOpen()) hideChrome();
    };
    private final Runnable curtainSafety = () -> {
        sw("curtain safety drop");
        lowerCurtain(null, false);
    };

    @Override
    protected void onDestroy() {
        ui.removeCallbacks(curtainSafety);
        PlaybackDiagnostics.event("playback_destroy", "embedded=" + isEmbeddedPlaybackHost());
        Session.unlisten(sessionWatcher);
        savePlaybackPosition();
        LibrarySync.flushProgress();
        PlaybackControl.detach(this);
        destroyed = true;
        // Bumping the volatile counter lets work on the preload threads read that the activity has
        // moved on.
        sequence++;
        pendingFile = null;
        if (preloadTask != null) preloadTask.cancel(true);
        if (feedPreloadTask != null) feedPreloadTask.cancel(true);
        closeAllWarmed();
        if (settingsDialog != null) settingsDialog.dismiss();
        if (commentsDialog != null) commentsDialog.dismiss();
        if (pendingStream != null) {
            pendingStream.close();
            pendingStream = null;
        }
        cancelSlideTransition();
        clearOutgoingFrame();
        hideIncomingMask(true);
        preload.shutdownNow();
        // Clears everything still queued on the main looper, including runnables posted by the
        // cleanup calls above.
        ui.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    private void toast(String msg) {
        notice(msg);
    }

    /**
     * Detach the bitmap from the ImageView before recycling it, so the view never draws a recycled
     * bitmap.
     */
    private void clearOutgoingFrame() {
        if (outgoingFrame != null) {
            outgoingFrame.setVisibility(View.GONE);
            outgoingFrame.setTranslationY(0);
        }
        if (outgoingImage != null) outgoingImage.setImageDrawable(null);
        if (outgoingBitmap != null) {
            if (!outgoingBitmap.isRecycled()) outgoingBitmap.recycle();
            outgoingBitmap = null;
        }
    }

    /**
     * No-op unless the mask is showing. Both paths restore alpha 1 and zero translation, so the
     * next show starts opaque and in place.
     */
    private void hideIncomingMask(boolean immediate) {
        if (incomingMask == null || incomingMask.getVisibility() != View.VISIBLE) return;
        incomingMask.animate().cancel();
        if (immediate) {
            incomingMask.setVisibility(View.GONE);
            incomingMask.setAlpha(1f);
            incomingMask.setTranslationY(0);
        } else {
            incomingMask.animate().alpha(0f).setDuration(90).withEndAction(() -> {
                incomingMask.setVisibility(View.GONE);
                incomingMask.setAlpha(1f);
                incomingMask.setTranslationY(0);
            }).start();
        }
    }

    /**
     * ValueAnimator.cancel() also fires onAnimationEnd, so cancelling here resets the incoming
     * view. It also clears the outgoing frame if that animation was carrying one.
     */
    private void cancelSlideTransition() {
        if (switchAnimator != null) {
            switchAnimator.cancel();
            switchAnimator = null;
        }
        if (surface != null) surface.setTranslationY(0);
        if (incomingMask != null) incomingMask.setTranslationY(0);
        if (switchCover != null) switchCover.setTranslationY(0);
    }

    /**
     * Slide the newly loaded view in from above or below while the captured
     * outgoing frame moves out on the other side.
     */
    private void startSlideTransition(final View incoming, final int dir) {
        // Requires a laid-out root and a non-zero direction; otherwise there is nothing to
        // animate, so the captured frame is dropped at once.
        if (dir == 0 || root == null || root.getHeight() <= 0 || incoming == null) {
            clearOutgoingFrame();
            return;
        }
        cancelSlideTransition();
        final int height = root.getHeight();
        // Sample visibility once; the listeners act on these snapshots, not on later state.
        final boolean outgoing = outgoingFrame != null
                && outgoingFrame.getVisibility() == View.VISIBLE;
        final boolean polished = incoming == surface
                && incomingMask != null && incomingMask.getVisibility() == View.VISIBLE;
        // dir > 0 starts the incoming view one screen below and slides it up; dir < 0 starts it
        // above and slides it down.
        incoming.setTranslationY(dir > 0 ? height : -height);
        if (polished) incomingMask.setTranslationY(dir > 0 ? height : -height);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(260);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(anim -> {
            // eased runs 1 to 0. With height 1080 and dir > 0, the incoming view moves 1080 to 0
            // while the outgoing frame moves 0 to -1080, keeping the two screens edge to edge.
            float eased = 1f - (float) anim.getAnimatedValue();
            float incomingY = (dir > 0 ? height : -height) * eased;
            incoming.setTranslationY(incomingY);
            if (polished) incomingMask.setTranslationY(incomingY);
            if (outgoing) outgoingFrame.setTranslationY(incomingY - (dir > 0 ? height : -height));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only forget the field if it still points at this animator, so a newer transition
                // is never lost.
                if (switchAnimator == animation) switchAnimator = null;
                incoming.setTranslationY(0);
                if (polished) incomingMask.setTranslationY(0);
                if (outgoing) clearOutgoingFrame();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (switchAnimator == animation) switchAnimator = null;
            }
        });
        switchAnimator = animator;
        animator.start();
    }

    /** Cover the video with the next item's poster while it loads. */
    private void showSwitchCover(String url) {
        if (switchCover == null) return;
        // Only one delayed show is pending at a time, and it uses the latest URL.
        ui.removeCallbacks(delayedSwitchCover);
        pendingSwitchCover = url;
        if (url != null && !url.isEmpty()) ImageLoader.preload(url, 1080);
        if (switchCover.getVisibility() == View.VISIBLE) {
            switchCover.animate().cancel();
            switchCover.setTranslationY(0);
            switchCover.setAlpha(1f);
            if (url != null && !url.isEmpty()) {
                ImageLoader.load(url, switchCover, 1080, 1080);
            } else {
                switchCover.setImageDrawable(null);
            }
        } else {
            // Show the cover only after a short delay.
            ui.postDelayed(delayedSwitchCover, 400);
        }
    }

    private void hideSwitchCover(boolean immediate) {
        ui.removeCallbacks(delayedSwitchCover);
        // Cleared even when the cover is not visible, so a queued show is cancelled too.
        pendingSwitchCover = null;
        if (switchCover == null || switchCover.getVisibility() != View.VISIBLE) return;
        sw("switchCover HIDE immediate=" + immediate);
        switchCover.animate().cancel();
        if (immediate) {
            switchCover.setVisibility(View.GONE);
            switchCover.setAlpha(1f);
        } else {
            switchCover.animate().alpha(0f).setDuration(220)
                    .withEndAction(() -> switchCover.setVisibility(View.GONE)).start();
        }
    }

    public static void startFeed(Context context) {
        if (context instanceof RootActivity) {
            ((RootActivity) context).switchTab(6, false);
        } else {
            // CLEAR_TOP with SINGLE_TOP reuses an existing RootActivity instead of stacking a new
            // one.
            context.startActivity(new Intent(context, RootActivity.class)
                    .putExtra("open_tab", 6)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    private void showFeedInfo() { }

    protected void onPlaybackFullscreenChanged(boolean fullscreen) { }

    protected void focusPlaybackNavigation() { }

    protected final boolean feedIsFullscreen() { return feedFullscreen; }

    protected final boolean isFeedMasked() { return feedMasked; }

    private void setFeedMask(boolean enabled) {
        // Only embedded hosts have a mask. feedMasked is set before applyOverlayPrefs so that call
        // reads the new state.
        if (!isEmbeddedPlaybackHost() || feedMask == null) return;
        feedMasked = enabled;
        applyOverlayPrefs();
        if (enabled) {
            hideChrome();
            root.setFocusable(false);
            root.setFocusableInTouchMode(false);
            // While masked, D-pad focus cannot land on player controls hidden behind the mask.
            root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            feedMask.animate().cancel();
            feedMask.setAlpha(1f);
            feedMask.setVisibility(View.VISIBLE);
            // Views added after the mask would otherwise draw above it.
            feedMask.bringToFront();
        } else {
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            feedMask.animate().cancel();
            feedMask.setVisibility(View.GONE);
        }
    }

    private void exitEmbeddedToNavigation() {
        // Mask first: leaving fullscreen never unmasks, but entering it does.
        setFeedMask(true);
        hideChrome();
        if (feedFullscreen) setFeedFullscreen(false);
        focusPlaybackNavigation();
    }

    private void setFeedFullscreen(boolean fullscreen) {
        // Unmask before requesting focus; a masked root is not focusable.
        if (fullscreen) setFeedMask(false);
        feedFullscreen = fullscreen;
        onPlaybackFullscreenChanged(fullscreen);
        if (!feedMasked) root.requestFocus();
        // Refit the video once the new layout has been measured.
        root.post(() -> {
            if (activeGear != null) fitVideoSize(activeGear.width, activeGear.height);
        });
        if (!feedMasked) showFeedInfo();
    }

    protected final View embeddedFeedView() {
        // Builds the player lazily in feed mode the first time the view is asked for.
        if (root == null) initializePlayback(new Intent().putExtra("feed", true), true);
        return root;
    }

    protected final void showEmbeddedPlayback() {
        embeddedActive = true;
        PlaybackDiagnostics.event("feed_show",
                "player=" + (player != null) + " live=" + CompatMediaPlayer.liveCount());
        PlaybackControl.attach(this);
        setFeedMask(true);
        // parkedError is set by hideEmbeddedPlayback when it released a working player; rebuild it
        // at the saved position.
        if (parkedError) {
            parkedError = false;
            // Restore the paused state from before the hide, before the restart reads it.
            paused = !resumeAfterPause;
            restartEpisode(parkedPosition, "正在缓冲…", 0);
        }
        resumePlayback();
    }

    protected final void hideEmbeddedPlayback() {
        if (feedFullscreen) setFeedFullscreen(false);
        embeddedActive = false;
        PlaybackDiagnostics.event("feed_hide",
                "player=" + (player != null) + " live=" + CompatMediaPlayer.liveCount());
        pausePlayback();
        // Pause first so the saved position is stable. Only a prepared, healthy player is parked;
        // failed or ended playback has nothing to restore.
        if (player != null && prepared && !failed && !ended) {
            parkedPosition = restartPosition();
            parkedError = true;
            releasePlayer();
            // The rebuilt player must report its own first frame again.
            firstFrame = false;
        }
        // Drop both transition layers and their bitmaps while hidden.
        setFeedMask(true);
        // No slide should run for a load that starts after the host is shown again.
        pendingSlideDir = 0;
        cancelSlideTransition();
        clearOutgoingFrame();
        hideIncomingMask(true);
        hideSwitchCover(true);
        PlaybackControl.detach(this);
        ui.removeCallbacks(hideFeedInfo);
        ui.removeCallbacks(hideTask);
        hideChrome();
        if (seekBar != null) {
            ui.removeCallbacks(seekBarHide);
            seekBar.setVisibility(View.GONE);
        }
        ui.removeCallbacks(okLong);
        okTracking = false;
        if (settingsDialog != null) settingsDialog.dismiss();
        if (commentsDialog != null) commentsDialog.dismiss();
        closeEpisodes();
    }

    protected final void focusEmbeddedPlayback() {
        if (root == null) return;
        setFeedMask(false);
        if (!feedFullscreen) setFeedFullscreen(true);
        // With an error on screen, focus goes to the first error action rather than the root.
        if (errorVisible()) {
            View action = errorActions == null ? null : errorActions.getChildAt(0);
            if (action != null) {
                action.requestFocus();
                return;
            }
        }
        root.requestFocus();
        showFeedInfo();
    }

    protected final boolean embeddedPlaybackBack() {
        // Returning false lets the caller handle back when the embedded player is not active.
        if (root == null || !embeddedActive) return false;
        handleBack();
        return true;
    }

    private void exitPlayback() {
        if (isEmbeddedPlaybackHost()) playbackGoHome();
        else finish();
    }

    private void buildFeedUi() {
        // Requires time, deck, root and danmaku to be built already.
        feedLayer = new FrameLayout(this);

        time.setText("00:00 / --:--");
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(-2, -2,
                Gravity.START | Gravity.TOP);
        timeParams.leftMargin = dp(32);
        timeParams.topMargin = dp(24);
        feedLayer.addView(time, timeParams);

        TextView bottomHint = text("上下换剧 · 左右快进退 · 确认操作 · 返回菜单",
                12, 0xCCFFFFFF, false);
        bottomHint.setSingleLine(true);
        feedHints = bottomHint;
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-2, -2,
                Gravity.END | Gravity.TOP);
        hintParams.rightMargin = dp(32);
        hintParams.topMargin = dp(24);
        feedLayer.addView(bottomHint, hintParams);

        LinearLayout info = Ui.column(this);
        feedInfo = info;
        feedTitle = text("", 22, 0xFFFFFFFF, true);
        feedTitle.setMaxLines(1);
        feedTitle.setEllipsize(TextUtils.TruncateAt.END);
        feedTitle.setIncludeFontPadding(false);
        info.addView(feedTitle, Ui.lp(-1, -2));

        LinearLayout meta = Ui.row(this);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams metaParams = Ui.lp(-1, -2);
        metaParams.topMargin = dp(6);
        info.addView(meta, metaParams);
        feedMeta = text("", 13, 0xE6FFFFFF, true);
        feedMeta.setSingleLine(true);
        feedMeta.setIncludeFontPadding(false);
        meta.addView(feedMeta, Ui.lp(-2, -2));
        feedTags = text("", 13, 0xB3FFFFFF, false);
        feedTags.setIncludeFontPadding(false);
        feedTags.setSingleLine(true);
        feedTags.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the tags whatever row width the meta text leaves,
        // ellipsizing the rest.
        LinearLayout.LayoutParams tagsParams = Ui.lp(0, -2, 1f);
        tagsParams.leftMargin = dp(10);
        meta.addView(feedTags, tagsParams);
        feedIntro = text("", 13, 0xCCFFFFFF, false);
        feedIntro.setIncludeFontPadding(false);
        feedIntro.setMaxLines(2);
        feedIntro.setEllipsize(TextUtils.TruncateAt.END);
        feedIntro.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams introParams = Ui.lp(-1, -2);
        introParams.topMargin = dp(6);
        info.addView(feedIntro, introParams);
        // Feed info goes at the top of the control deck.
        LinearLayout.LayoutParams feedInfoParams = Ui.lp(-1, -2);
        feedInfoParams.bottomMargin = dp(12);
        deck.addView(info, 0, feedInfoParams);
        // The feed layer sits directly above the danmaku view.
        root.addView(feedLayer, root.indexOfChild(danmaku) + 1,
                new FrameLayout.LayoutParams(-1, -1));
        feedCoverShape(true);
        if (isEmbeddedPlaybackHost()) {
            feedMask = new FrameLayout(this);
            feedMask.setBackgroundColor(0x99000000);
            feedMask.setClickable(true);
            feedMask.setFocusable(false);
            feedMask.setFocusableInTouchMode(false);
            feedMask.setOnClickListener(v -> focusEmbeddedPlayback());
            LinearLayout hint = Ui.column(this);
            hint.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout circle = new FrameLayout(this);
            circle.setBackground(Ui.roundStroke(this, 0x2EFFFFFF, 18f, 0x55FFFFFF, 1f));
            IconView play = new IconView(this, 33, 28);
            play.setColor(0xFFFFFFFF);
            circle.addView(play, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
            hint.addView(circle, Ui.lp(dp(60), dp(60)));
            TextView t = text("正在播放 · 按确认键进入刷剧", 18, 0xFFFFFFFF, true);
            t.setShadowLayer(dp(6), 0, dp(1), 0x80000000);
            LinearLayout.LayoutParams tp = Ui.lp(-2, -2);
            tp.topMargin = dp(16);
            hint.addView(t, tp);
            TextView sub = text("上下换剧 · 左右快进退 · 返回回到菜单", 13, 0xCCFFFFFF, false);
            LinearLayout.LayoutParams sp = Ui.lp(-2, -2);
            sp.topMargin = dp(6);
            hint.addView(sub, sp);

            feedMask.addView(hint, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            // Starts GONE and added last so it tops the stack; setFeedMask(true) then shows it.
            feedMask.setVisibility(View.GONE);
            root.addView(feedMask, new FrameLayout.LayoutParams(-1, -1));
            setFeedMask(true);
        } else {
            root.requestFocus();
            showFeedInfo();
        }
    }

    private void paintFeedActions() { }

    private void feedCoverShape(boolean cropFrame) {
        if (switchCover == null) return;
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) switchCover.getLayoutParams();
        params.width = -1;
        params.height = -1;
        params.gravity = Gravity.CENTER;
        switchCover.setLayoutParams(params);
        switchCover.setScaleType(cropFrame ? ImageView.ScaleType.CENTER_CROP
                : ImageView.ScaleType.FIT_CENTER);
    }

}
