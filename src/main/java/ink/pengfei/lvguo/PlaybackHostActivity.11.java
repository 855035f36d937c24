package ink.pengfei.lvguo;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.CommentsDialog;
import ink.pengfei.lvguo.ui.widget.GlassMenu;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {
    private int bufferedPercent;
    private FrameLayout centerToggle;
    private boolean chromeVisible;
    private Dialog commentsDialog;
    private LinearLayout deck;
    private volatile boolean destroyed;
    private boolean embeddedActive;
    private boolean ended;
    private TextView episodeButton;
    private LinearLayout episodeCard;
    private TextView episodeCardNumber;
    private TextView episodeCardSeries;
    private List<Episode> episodes;
    private LinearLayout errorActions;
    private TextView errorCode;
    private IconView errorIcon;
    private TextView errorMessage;
    private FrameLayout errorPanel;
    private TextView errorTitle;
    private boolean failed;
    private boolean feedFullscreen;
    private boolean feedMasked;
    private boolean feedMode;
    private boolean feedReturn;
    private boolean firstFrame;
    private boolean foreground;
    private GlassMenu glassMenu;
    private int index;
    private boolean jumpPending;
    private LinearLayout keypad;
    private FrameLayout loading;
    private TextView loadingDetail;
    private ProgressBar loadingProgress;
    private boolean loadingRequested;
    private long loadingStartedAt;
    private TextView loadingText;
    private long measuredAt;
    private long measuredBytes;
    private StreamingSource measuredSource;
    private TextView noticeView;
    private boolean okLongFired;
    private boolean okTracking;
    private volatile long openingReceivedBytes;
    private boolean paused;
    private StreamingSource pendingStream;
    private MediaPlayer player;
    private boolean prepared;
    private TextView previousButton;
    private boolean restEnforced;
    private TextView restSeconds;
    private int restStage;
    private FrameLayout root;
    private Dialog settingsDialog;
    private StreamingSource stream;
    private LinearLayout upNext;
    private boolean upNextCancelled;
    private View upNextFill;
    private TextView upNextTitle;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<View> controls = new ArrayList<>();
    /**
     * Fires 2 s after OK went down while it is still held. It sets okLongFired so the matching
     * ACTION_UP does not also toggle playback.
     */
    private final Runnable okLong = () -> {
        if (!okTracking) return;
        okLongFired = true;
        toggleBoost();
    };
    private String jumpBuffer = "";
    /**
     * Runs once typed digits stop arriving and commits the jump with false. Pressing OK commits at
     * once with true instead.
     */
    private final Runnable jumpCommit = () -> {
        jumpPending = false;
        jumpTo(false);
    };
    /**
     * The panel appears only if loading is still requested, the activity is alive and it is in the
     * foreground. Once shown, it refreshes the meter and schedules loadingTick in 500 ms.
     */
    private final Runnable delayedLoading = () -> {
        if (loadingRequested && !destroyed && foreground) {
            loading.setVisibility(View.VISIBLE);
            updateLoadingMeter();
            ui.removeCallbacks(loadingTick);
            ui.postDelayed(loadingTick, 500L);
        }
    };
    private final Runnable noticeHide = () -> {
        if (noticeView != null) {
            noticeView.animate().alpha(0f).translationY(-dp(8)).setDuration(220L)
                    .withEndAction(() -> noticeView.setVisibility(View.GONE)).start();
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch-down in feed mode brings up the feed info. The event is still passed on, so the
        // touched view handles it as usual.
        if (feedMode && !feedMasked && (!isEmbeddedPlaybackHost() || embeddedActive)
                && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            showFeedInfo();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An embedded player host leaves key handling to the default dispatch.
        if (isEmbeddedPlaybackHost()) return super.dispatchKeyEvent(event);
        return playbackKey(event) || super.dispatchKeyEvent(event);
    }

    /**
     * The checks run in a fixed order: back, the error panel, the glass menu, OK, then key-down
     * only for feed, the episode panel and the player keys. Moving a check changes which layer
     * gets a key first.
     */
    protected final boolean playbackKey(KeyEvent event) {
        boolean consume;
        int key = event.getKeyCode();
        // 返回键：只在首次按下时处理，重复事件直接消费。
        if (key == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                handleBack();
            }
            return true;
        }
        // “无法播放”层显示时，按键交给默认分发处理。
        if (errorVisible()) return false;
        // While the glass menu shows, MENU closes it on down and is consumed on up too. Other keys
        // go to the menu first.
        if (glassMenu != null && glassMenu.isShowing()) {
            if (key == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) hideChrome();
                return true;
            }
            if (glassMenu.handleKey(event)) return true;
        }
        boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER;

        // OK is consumed on both down and up, so the press/release pair is tracked here and never
        // reaches other views.
        if (ok && !isEpisodeOpen() && !overlayOpen()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    okTracking = true;
                    okLongFired = false;
                    ui.removeCallbacks(okLong);
                    ui.postDelayed(okLong, 2000L);
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                ui.removeCallbacks(okLong);
                // It counts as a click only if this activity saw the first key-down, the 2 s long
                // press has not fired, and the system did not cancel the press.
                consume = okTracking && !okLongFired && !event.isCanceled();
                okTracking = false;
                // A plain click plays the next episode while "up next" is shown,
                // otherwise toggles playback; a long press toggles the boost.
                if (consume) {
                    if (upNextVisible()) nextEpisode();
                    else togglePauseByUser();
                }
            }
            return true;
        }
        // Beyond this point only key-downs act. Ups and repeats of other keys go to the default
        // dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        if (feedMode) {
            // A null result means feed mode made no decision, and the key falls through to the
            // checks below.
            Boolean handled = feedKey(event, key);
            if (handled != null) return handled;
        }
        // 选集浮层：菜单键关闭面板，数字键输入集数，确定键立即跳转。
        if (isEpisodeOpen()) {
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU) {
                closeEpisodes();
                return true;
            }
            // Maps both the top-row and the numpad digits to 0–9, and anything else to -1. For
            // example, KEYCODE_NUMPAD_7 gives 7.
            int digit = key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9
                    ? key - KeyEvent.KEYCODE_0
                    : key >= KeyEvent.KEYCODE_NUMPAD_0 && key <= KeyEvent.KEYCODE_NUMPAD_9
                    ? key - KeyEvent.KEYCODE_NUMPAD_0 : -1;
            // Digits are typed into the jump buffer only while the on-screen keypad is closed.
            if (digit >= 0 && keypad == null) {
                typeDigit(digit);
                return true;
            }
            // OK commits a pending jump immediately and cancels the delayed commit so it cannot
            // run a second time.
            if (ok && keypad == null && jumpPending) {
                ui.removeCallbacks(jumpCommit);
                jumpPending = false;
                jumpTo(true);
                return true;
            }
            return false;
        }

        switch (key) {
            case KeyEvent.KEYCODE_MENU -> {
                revealControls();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_NEXT -> {
                nextEpisode();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                playAt(index - 1);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePauseByUser();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY -> {
                if (paused || ended) togglePauseByUser();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (!paused) togglePauseByUser();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekBy(-10000);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekBy(10000);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Holding the key past 8 repeats raises the seek step from 10 s to 30 s.
                int ms = event.getRepeatCount() > 8 ? 30000 : 10000;
                seekBy(key == KeyEvent.KEYCODE_DPAD_LEFT ? -ms : ms);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Only the first press changes the episode; repeats are swallowed.
                if (event.getRepeatCount() > 0) return true;
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    // This notice shows only when an episode list exists. Without a list,
                    // playAt(index - 1) is still called.
                    if (episodes != null && index <= 0) notice("已经是第一集");
                    else playAt(index - 1);
                } else {
                    nextEpisode();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 在底部控制栏内按方向移动焦点；嵌入式非全屏时，向左离开控制栏会退回导航。
     */
    private boolean moveControlFocus(int direction) {
        View current = focusedView();
        // Focus stays on the center toggle. No direction moves it away from there.
        if (current == centerToggle) return true;
        // Left from the previous or episode button leaves to navigation without asking the focus
        // finder. This happens only in an embedded, non-fullscreen host.
        boolean fullscreenLeftReturn = isEmbeddedPlaybackHost() && !feedFullscreen
                && direction == View.FOCUS_LEFT
                && (current == previousButton || current == episodeButton);
        if (fullscreenLeftReturn) {
            exitEmbeddedToNavigation();
            return true;
        }
        FocusFinder f = FocusFinder.getInstance();
        View next = f.findNextFocus(deck, current, direction);
        // Focus moves only to views registered in controls. Any other candidate leaves focus where
        // it is.
        if (next != null && controls.contains(next)) next.requestFocus(direction);
        // 左侧没有可用控件时，同样退回导航。
        else if (direction == View.FOCUS_LEFT && isEmbeddedPlaybackHost()
                && !feedFullscreen) exitEmbeddedToNavigation();
        return true;
    }

    private void handleBack() {
        // Feed mode handles back first, before the error panel or up-next checks, unless another
        // overlay is open.
        if ((feedMode || feedReturn) && !overlayOpen()) {
            if (isEmbeddedPlaybackHost()) {
                // 返回先收起控件；未显示控件时才退出。
                if (chromeVisible) hideChrome();
                else playbackGoHome();
                return;
            }
            if (chromeVisible) hideChrome();
            else focusPlaybackNavigation();
            return;
        }
        if (errorVisible()) {
            exitPlayback();
            return;
        }
        // With the chrome hidden, back cancels autoplay before anything else. With the chrome
        // shown, the later check at the end does this only after the glass menu is closed.
        if (upNextVisible() && !chromeVisible) {
            // This flag keeps the next episode from being queued again after the user has declined
            // autoplay.
            upNextCancelled = true;
            hideUpNext();
            discardQueuedEpisode();
            notice("本集播完后不再自动连播");
            return;
        }
        if (commentsDialog != null && commentsDialog.isShowing()) {
            CommentsDialog.back(commentsDialog);
            return;
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
            return;
        }
        // 选集模式：返回先退出输入，再关闭面板。
        if (isEpisodeOpen()) {
            if (keypad != null) {
                closeKeypad();
                return;
            }
            if (!jumpBuffer.isEmpty()) {
                clearJump();
                return;
            }
            closeEpisodes();
            return;
        }
        if (errorVisible()) {
            goHome();
            return;
        }
        if (glassMenu != null && glassMenu.isShowing()) {
            hideChrome();
            return;
        }
        if (upNextVisible()) {
            upNextCancelled = true;
            hideUpNext();
            discardQueuedEpisode();
            notice("本集播完后不再自动连播");
            return;
        }
        goHome();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void setLoading(boolean visible, String text) {
        PlaybackControl.loading(visible);
        if (text != null) loadingText.setText(text);
        // Remember when this loading request began, so the delayed panel
        // measures from the first request rather than the latest one.
        if (visible && !loadingRequested) loadingStartedAt = SystemClock.elapsedRealtime();
        loadingRequested = visible;
        ui.removeCallbacks(delayedLoading);
        ui.removeCallbacks(loadingTick);
        if (visible) {
            sw("setLoading show " + text);
        }
        // Hiding takes effect at once. After a failure, or while the panel is already up, showing
        // also takes effect at once.
        if (!visible) loading.setVisibility(View.GONE);
        else if (failed || loading.getVisibility() == View.VISIBLE) {
            delayedLoading.run();
        } else if (foreground) {
            // 1 秒内完成的请求不显示等待面板。
            ui.postDelayed(delayedLoading, Math.max(0L,
                    1000L - (SystemClock.elapsedRealtime() - loadingStartedAt)));
        }
        // Every loading change, show or hide, hides the center toggle.
        if (centerToggle != null) {
            centerToggle.setVisibility(View.GONE);
        }
    }

    private void updateLoadingMeter() {
        if (loadingDetail == null) return;
        StreamingSource active = stream != null ? stream : pendingStream;
        long now = SystemClock.elapsedRealtime();
        // Before any source exists, the bytes received while opening are shown instead.
        long received = active == null ? openingReceivedBytes : active.receivedBytes();
        // Restart the speed measurement whenever the source changes.
        if (active != measuredSource) {
            measuredSource = active;
            measuredAt = now;
            measuredBytes = received;
        }
        long elapsed = now - measuredAt;
        // Bytes per second since the baseline. For example, 262144 bytes over 500 ms gives 524288
        // B/s, shown as "512 KB/s". A counter that went backwards gives 0, and so does zero
        // elapsed time.
        long speed = elapsed > 0
                ? Math.max(0L, received - measuredBytes) * 1000L / elapsed
                : 0L;
        // The bar is indeterminate until a positive buffer percentage is known.
        loadingProgress.setIndeterminate(bufferedPercent <= 0);
        if (bufferedPercent > 0) loadingProgress.setProgress(bufferedPercent);

        String buffered = bufferedPercent > 0 ? "缓冲 " + bufferedPercent + "%" : "";
        if (active != null || received > 0) {
            buffered += (buffered.isEmpty() ? "" : " · ")
                    + "已接收 " + byteSize(received) + " · " + byteSize(speed) + "/s";
        }
        if (buffered.isEmpty()) {
            // 没有缓冲和接收信息时，按当前状态给出提示。
            if (failed) buffered = "按确定重试";
            else if (prepared) buffered = "正在解码首帧";
            else buffered = "正在获取播放信息";
        }
        loadingDetail.setText(buffered);

        // The baseline moves only after at least 500 ms. Each speed is therefore averaged over a
        // window of 500 ms or more.
        if (elapsed >= 500L) {
            measuredAt = now;
            measuredBytes = received;
        }
    }

    /**
     * Binary units with Locale.US so the decimal point is always a dot. For example, 1572864 gives
     * "1.5 MB", 2048 gives "2 KB" and 900 gives "900 B".
     */
    private static String byteSize(long bytes) {
        if (bytes >= 1024L * 1024L)
            return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
        if (bytes >= 1024L) return String.format(Locale.US, "%.0f KB", bytes / 1024f);
        return bytes + " B";
    }

    private void buildOverlays() {
        // Jump hint: one quiet, centered line, no card.
        episodeCard = Ui.column(this);
        episodeCard.setGravity(Gravity.CENTER);
        episodeCard.setVisibility(View.GONE);
        episodeCardNumber = text("", 44, 0xFFFFFFFF, true);
        episodeCardNumber.setGravity(Gravity.CENTER);
        episodeCardNumber.setFontFeatureSettings("tnum");
        episodeCardSeries = text("", 17, 0x99FFFFFF, false);
        episodeCardSeries.setGravity(Gravity.CENTER);
        episodeCardSeries.setMaxLines(1);
        episodeCardSeries.setEllipsize(TextUtils.TruncateAt.END);
        episodeCardSeries.setMaxWidth(dp(560));
        episodeCard.addView(episodeCardNumber, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams series = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        series.topMargin = dp(10);
        episodeCard.addView(episodeCardSeries, series);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(episodeCard, cardLp);

        upNext = Ui.column(this);
        upNext.setVisibility(View.GONE);
        upNext.setBackground(Ui.round(this, 0xE61C1C1F, 20));
        Ui.padding(upNext, 22, 18, 22, 18);
        TextView upNextLabel = text("即将播放", 13, 0x99FFFFFF, false);
        upNext.addView(upNextLabel, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        upNextTitle = text("", 20, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams upNextTitleLp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        upNextTitleLp.topMargin = dp(4);
        upNext.addView(upNextTitle, upNextTitleLp);
        FrameLayout upNextTrack = new FrameLayout(this);
        upNextTrack.setBackground(Ui.round(this, 0x33FFFFFF, 2));
        upNextFill = new View(this);
        upNextFill.setBackground(Ui.round(this, 0xFFFFFFFF, 2));
        // Pivot at the left edge so any horizontal scaling of the fill grows from the start of the
        // track.
        upNextFill.setPivotX(0);
        upNextTrack.addView(upNextFill, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams upNextTrackLp = Ui.lp(dp(220), dp(4));
        upNextTrackLp.topMargin = dp(14);
        upNext.addView(upNextTrack, upNextTrackLp);
        TextView upNextHint = text("按确定立即播放 · 返回取消连播", 12, 0x80FFFFFF, false);
        LinearLayout.LayoutParams upNextHintLp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        upNextHintLp.topMargin = dp(10);
        upNext.addView(upNextHint, upNextHintLp);
        FrameLayout.LayoutParams upNextLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        upNextLp.rightMargin = dp(56);
        upNextLp.bottomMargin = dp(48);
        root.addView(upNext, upNextLp);

        // "Can't play / retry" — a full-surface panel with an icon, title,
        // message, action row and error code.
        errorPanel = new FrameLayout(this);
        errorPanel.setVisibility(View.GONE);
        errorPanel.setBackgroundColor(0xE6000000);
        errorPanel.setClickable(true); // swallow touches aimed at the surface
        LinearLayout errorBody = Ui.column(this);
        errorBody.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout errorMark = new FrameLayout(this);
        errorMark.setBackground(Ui.round(this, 0x1FFFFFFF, 48));
        errorIcon = new IconView(this, 30, 44);
        errorIcon.setColor(0xFFFFFFFF);
        errorMark.addView(errorIcon, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        errorBody.addView(errorMark, Ui.lp(dp(96), dp(96)));
        errorTitle = text("", 30, 0xFFFFFFFF, true);
        errorTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams et = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        et.topMargin = dp(26);
        errorBody.addView(errorTitle, et);
        errorMessage = text("", 17, 0xB3FFFFFF, false);
        errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setMaxWidth(dp(600));
        errorMessage.setLineSpacing(dp(4), 1.0f);
        LinearLayout.LayoutParams em = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        em.topMargin = dp(12);
        errorBody.addView(errorMessage, em);
        errorActions = Ui.row(this);
        errorActions.setGravity(Gravity.CENTER);
        // Let a focused action draw beyond the row's bounds.
        errorActions.setClipChildren(false);
        errorActions.setClipToPadding(false);
        LinearLayout.LayoutParams ea = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ea.topMargin = dp(34);
        errorBody.addView(errorActions, ea);
        errorCode = text("", 13, 0x66FFFFFF, false);
        errorCode.setGravity(Gravity.CENTER);
        errorCode.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams codeLp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        codeLp.topMargin = dp(26);
        errorBody.addView(errorCode, codeLp);
        errorPanel.addView(errorBody, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(errorPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Short notices shown at the top of the screen.
        noticeView = text("", 16, 0xFFFFFFFF, false);
        noticeView.setGravity(Gravity.CENTER);
        noticeView.setVisibility(View.GONE);
        noticeView.setBackground(Ui.round(this, 0xEB1C1C1F, 24));
        Ui.padding(noticeView, 24, 13, 24, 13);
        noticeView.setMaxWidth(dp(720));
        FrameLayout.LayoutParams noticeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        noticeLp.topMargin = dp(40);
        root.addView(noticeView, noticeLp);
    }

    private void notice(String text) { notice(text, 2400L); }

    /**
     * The pending hide and any running animation are cancelled first. A new notice therefore
     * restarts its full duration instead of being cut short by the previous one.
     */
    private void notice(String text, long duration) {
        if (noticeView == null || destroyed) return;
        ui.removeCallbacks(noticeHide);
        noticeView.animate().cancel();
        noticeView.setText(text);
        // It slides in from 8 dp above only when it was hidden. An already visible notice just
        // swaps its text.
        if (noticeView.getVisibility() != View.VISIBLE) {
            noticeView.setAlpha(0f);
            noticeView.setTranslationY(-dp(8));
            noticeView.setVisibility(View.VISIBLE);
        }
        noticeView.animate().alpha(1f).translationY(0).setDuration(200).start();
        ui.postDelayed(noticeHide, duration);
    }

    private boolean isPlayingNow() {
        // Counts as playing only after the first frame is rendered and with no pause, end or
        // failure flagged.
        return prepared && player != null && firstFrame && !paused && !ended && !failed;
    }

    private boolean restPanelVisible() {
        return restSeconds != null && restSeconds.getVisibility() == View.VISIBLE;
    }

    /**
     * It toggles only when actually playing, so the toggle can never resume a paused player. The
     * position is saved and flushed either way.
     */
    private void pauseForCare() {
        if (isPlayingNow()) togglePause();
        savePlaybackPosition();
        LibrarySync.flushProgress();
        showChromeForCare();
    }

    private void showChromeForCare() {
        try { showChrome(); }
        catch (RuntimeException ignored) {
            // Failing to reveal the chrome is not fatal here.
        }
    }

    /**
     * This runs at most once, since nothing here clears restEnforced. The paused flag is set even
     * if the player was not playing or pause() threw.
     */
    private void enforceRest() {
        if (restEnforced) return;
        restEnforced = true;
        savePlaybackPosition();
        LibrarySync.flushProgress();
        // Pause the player directly rather than through the user pause toggle.
        try {
            if (prepared && player != null && player.isPlaying()) player.pause();
        } catch (IllegalStateException ignored) {
        }
        paused = true;
        RestMode.enforce(this);
    }

    private void showRestCountdown(long millisUntilFinished) {
        // Seconds are rounded up, so the count never shows 0 while time remains. For example, 1500
        // ms gives 2, 1000 ms gives 1 and 1 ms gives 1.
        long seconds = (millisUntilFinished + 999) / 1000;
        // The warning notice shows once per countdown. hideRestCountdown resets the stage so the
        // next countdown warns again.
        if (restStage == 0) {
            restStage = 1;
            notice(RestMode.warnLabel(RestMode.warnSeconds()) + "后进入强制休息", 4000L);
        }
        if (restSeconds == null) {
            // Created on first use in the same parent as noticeView. This needs buildOverlays to
            // have run, or noticeView is null.
            ViewGroup host = (ViewGroup) noticeView.getParent();
            restSeconds = text("", 30, 0xFFFFFFFF, true);
            restSeconds.setGravity(Gravity.CENTER);
            restSeconds.setFontFeatureSettings("tnum");
            restSeconds.setShadowLayer(dp(5), 0, dp(1), 0xCC000000);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.TOP);
            lp.topMargin = dp(36);
            lp.leftMargin = dp(48);
            host.addView(restSeconds, lp);
        }
        restSeconds.setText(String.valueOf(seconds));
        restSeconds.setVisibility(View.VISIBLE);
        // Raised so it draws above overlays added to the parent after it.
        restSeconds.bringToFront();
    }

    private void hideRestSeconds() {
        if (restSeconds != null) restSeconds.setVisibility(View.GONE);
    }

    private void hideRestCountdown() {
        hideRestSeconds();
        restStage = 0;
    }
}
