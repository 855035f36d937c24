package ink.pengfei.lvguo;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.media.PlaybackDiagnostics;
import ink.pengfei.lvguo.media.PlaybackWarmup;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.IconDrawable;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.AmbientLight;
import ink.pengfei.lvguo.ui.widget.DanmakuView;
import ink.pengfei.lvguo.ui.widget.GlassMenu;
import ink.pengfei.lvguo.ui.widget.ProgressTrack;
import java.util.ArrayList;
import java.util.List;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {

    private AmbientLight ambient;
    private SurfaceView surface;
    private ImageView curtain;
    private DanmakuView danmaku;
    private FrameLayout root, episodeOverlay, loading;
    private FrameLayout centerToggle, feedLayer;
    private ImageView outgoingImage, switchCover;
    private FrameLayout outgoingFrame;
    private View incomingMask;
    private GlassMenu glassMenu;
    private ProgressTrack timeline;
    private TextView playButton, title, subtitle, loadingText, loadingDetail, speedButton;
    private TextView previousButton, nextButton, rewindButton, forwardButton, episodeButton;
    private TextView qualityButton, commentButton, favoriteButton, danmakuButton;
    private TextView time, remain, readyHint;
    private ProgressBar loadingProgress;
    private IconView centerToggleIcon;
    private LinearLayout top, deck;
    private final java.util.List<View> controls = new ArrayList<>();
    private boolean chromeVisible, embeddedActive, paused, failed, ended;
    private boolean feedMasked, feedMode, speedLocked;
    private String seriesId, seriesTitle, prefer;
    private int index, pendingResumePosition;
    private int lastControlId;
    private float playbackSpeed = 1f;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Hides the chrome only when no overlay is open.
     */
    private final Runnable hideTask = () -> {
        if (!overlayOpen()) hideChrome();
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.adaptScreen(this);
        // An embedded host skips setup here, so none of the playback fields are filled in
        // onCreate.
        if (isEmbeddedPlaybackHost()) return;
        // When RestMode.enforce returns true, playback is not initialised at all.
        if (RestMode.enforce(this)) return;
        initializePlayback(getIntent(), false);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Ui.adaptScreen(this);
    }

    protected boolean isEmbeddedPlaybackHost() {
        return false;
    }

    /**
     * Every extra is read through this. A nested host gets the intent handed to
     * initializePlayback; otherwise the activity's own intent is used.
     */
    public Intent playbackIntent() { return embeddedIntent != null ? embeddedIntent : getIntent(); }

    private android.content.Intent embeddedIntent;

    private void initializePlayback(Intent intent, boolean nested) {
        // This must run before the extras are read below, because playbackIntent() switches to
        // embeddedIntent once it is set.
        if (nested) embeddedIntent = intent;
        Ui.applyTheme(this);
        PlaybackWarmup.cancel();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        seriesId = playbackIntent().getStringExtra("series_id");
        seriesTitle = playbackIntent().getStringExtra("title");
        index = playbackIntent().getIntExtra("index", 0);
        pendingResumePosition = playbackIntent().getIntExtra("position_ms", 0);
        prefer = App.prefs().getString("quality", "720p");
        // Ensures prefer is never null even if a null was stored under "quality".
        if (prefer == null) prefer = "720p";
        speedLocked = App.prefs().getBoolean("speed_lock", false);
        // The saved speed is restored only while speed lock is on; otherwise playback always
        // starts at 1×.
        playbackSpeed = speedLocked ? App.prefs().getFloat("play_speed", 1f) : 1f;
        // Feed mode needs the feed flag and no series id. Null and an empty id both count as no
        // series.
        feedMode = playbackIntent().getBooleanExtra("feed", false)
                && (seriesId == null || seriesId.isEmpty());
        PlaybackDiagnostics.event("playback_open", "embedded=" + nested + " feed=" + feedMode
                + " index=" + index);
        // buildUi reads feedMode and seriesTitle, so it must run after those fields are set above.
        buildUi();
        PlaybackControl.attach(this);
        if (feedMode) {
            buildFeedUi();
            loadFeed();
        } else {
            loadSeries();
        }
    }

    /** 顶栏/底栏的渐变遮罩：顶部自上而下、底部自下而上淡出。 */
    private GradientDrawable scrim(boolean top) {
        // The top scrim fades from 0xB3 (about 70% black) to clear. The bottom one starts darker
        // at 0xF2 (about 95%) and passes through four stops.
        return new GradientDrawable(
                top
                        ? GradientDrawable.Orientation.TOP_BOTTOM
                        : GradientDrawable.Orientation.BOTTOM_TOP,
                top
                        ? new int[]{0xB3000000, 0x59000000, 0x00000000}
                        : new int[]{0xF2000000, 0xC2000000, 0x66000000, 0x00000000});
    }

    // ------------------------------------------------------------------
    // UI 构建
    // ------------------------------------------------------------------

    private TextView text(String value, int sp, int color, boolean bold) {
        return Ui.text(this, value, sp, color, bold);
    }

    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.setFocusableInTouchMode(true);
        surface = new SurfaceView(this);
        // This activity receives the surface lifecycle callbacks.
        surface.getHolder().addCallback(this);
        // 点画面：刷剧流显示信息，否则切换控制层。
        surface.setOnClickListener(v -> {
            if (feedMode) { showFeedInfo(); return; }
            if (chromeVisible) hideChrome(); else revealControls();
        });
        ambient = new AmbientLight(this);
        ambient.attach(surface);
        // In a FrameLayout, child order is drawing order. Ambient is added before the surface so
        // it sits underneath.
        root.addView(ambient, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        curtain = new ImageView(this);
        curtain.setScaleType(ImageView.ScaleType.FIT_XY);
        curtain.setVisibility(View.GONE);
        curtain.setFocusable(false);
        root.addView(curtain, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        danmaku = new DanmakuView(this);
        root.addView(danmaku, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        top = Ui.column(this);
        top.setPadding(dp(32), dp(22), dp(240), dp(48));
        top.setBackground(scrim(true));
        LinearLayout header = Ui.row(this);
        header.setGravity(Gravity.CENTER_VERTICAL);

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.logo_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(mark, Ui.lp(dp(34), dp(34)));

        LinearLayout wordmark = Ui.column(this);
        wordmark.addView(text("果多", 17, 0xFFFFFFFF, true), Ui.lp(-2, -2));
        LinearLayout.LayoutParams brandParams = Ui.lp(-2, -2);
        brandParams.leftMargin = dp(8);
        header.addView(wordmark, brandParams);

        View identityDivider = new View(this);
        identityDivider.setBackgroundColor(0x4DFFFFFF);
        // Math.max keeps the divider at least 1 px wide when dp(1) rounds to 0.
        LinearLayout.LayoutParams identityDividerParams = Ui.lp(Math.max(1, dp(1)), dp(26));
        identityDividerParams.leftMargin = dp(14);
        identityDividerParams.rightMargin = dp(14);
        header.addView(identityDivider, identityDividerParams);

        LinearLayout heading = Ui.column(this);
        title = text(seriesTitle, 18, 0xFFFFFFFF, true);
        title.setShadowLayer(dp(8), 0, dp(1), 0x80000000);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(title, Ui.lp(-1, -2));
        subtitle = text("正在准备播放", 12, 0xCCFFFFFF, false);
        LinearLayout.LayoutParams subtitleParams = Ui.lp(-1, -2);
        subtitleParams.topMargin = dp(4);
        heading.addView(subtitle, subtitleParams);
        header.addView(heading, Ui.lp(0, -2, 1));
        top.addView(header, Ui.lp(-1, -2));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        deck = Ui.column(this);
        deck.setPadding(dp(48), dp(64), dp(48), dp(22));
        deck.setBackground(scrim(false));
        deck.setClipChildren(false);
        deck.setClipToPadding(false);

        LinearLayout progress = Ui.row(this);
        progress.setGravity(Gravity.CENTER_VERTICAL);
        time = text("00:00", 13, 0xE6FFFFFF, true);
        time.setFontFeatureSettings("tnum");
        time.setMinWidth(dp(52));
        // The time and remain labels, and the progress row itself, go into the deck only outside
        // feed mode.
        if (!feedMode) progress.addView(time);

        timeline = new ProgressTrack(this);
        timeline.setMax(1000);
        timeline.setId(View.generateViewId());
        LinearLayout.LayoutParams timelineParams = Ui.lp(0, dp(20), 1);
        timelineParams.leftMargin = dp(10);
        timelineParams.rightMargin = dp(10);

        View timelineSpacer = new View(this);
        progress.addView(timelineSpacer, Ui.lp(0, 1, 1));

        remain = text("-00:00", 13, 0xB3FFFFFF, true);
        remain.setFontFeatureSettings("tnum");
        remain.setMinWidth(dp(52));
        remain.setGravity(Gravity.RIGHT);
        if (!feedMode) { progress.addView(remain); deck.addView(progress, Ui.lp(-1, -2)); }
        readyHint = text("", 12, 0xB3FFFFFF, false);
        LinearLayout.LayoutParams hintParams = Ui.lp(-2, -2);
        hintParams.topMargin = dp(2);
        // 62 dp is the time label's 52 dp minimum width plus the 10 dp track margin, which lines
        // the hint up with the start of the track.
        hintParams.leftMargin = dp(62);
        deck.addView(readyHint, hintParams);

        LinearLayout transport = Ui.row(this);
        transport.setGravity(Gravity.CENTER_VERTICAL);
        transport.setClipChildren(false);
        transport.setClipToPadding(false);

        previousButton = addControl(transport, "", 14, false,
                () -> playAt(index - 1));
        // Seeks are in milliseconds: ±10,000 ms matches the 10-second labels below.
        rewindButton = addControl(transport, "", 25, false, () -> seekBy(-10_000));
        playButton = addControl(transport, "", 12, false, this::togglePause);
        forwardButton = addControl(transport, "", 26, false, () -> seekBy(10_000));
        nextButton = addControl(transport, "", 9, false, this::nextEpisode);

        // The five transport buttons are forced to 44 dp squares. This replaces addControl's 40 dp
        // height, 14/16 dp padding and 8 dp gap.
        for (TextView button : new TextView[]{previousButton, rewindButton, playButton,
                forwardButton, nextButton}) {
            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            buttonParams.width = dp(44);
            buttonParams.height = dp(44);
            buttonParams.leftMargin = 0;
            buttonParams.rightMargin = dp(10);
            button.setMinHeight(dp(44));
            button.setMinWidth(dp(44));
            button.setPadding(dp(12), 0, dp(12), 0);
            button.setCompoundDrawablePadding(0);
        }

        // 把右侧功能整体推到边缘。
        transport.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        previousButton.setContentDescription("上一集");
        nextButton.setContentDescription("下一集");
        rewindButton.setContentDescription("快退10秒");
        forwardButton.setContentDescription("快进10秒");
        LinearLayout.LayoutParams transportParams = Ui.lp(-1, dp(48));
        transportParams.topMargin = dp(8);
        deck.addView(transport, transportParams);

        // These are added after the weighted spacer, so they sit at the right edge of the row.
        episodeButton = addControl(transport, "选集", 13, false,
                this::openEpisodes);
        speedButton = addControl(transport, "倍速 1.0×", 21, false,
                this::openSpeed);
        qualityButton = addControl(transport, "720P", 22, false,
                this::openQuality);
        danmakuButton = addControl(transport, DanmakuView.enabled() ? "弹幕" : "弹幕关",
                31, false, this::openDanmaku);
        favoriteButton = addControl(transport, "追剧", 7, false,
                this::toggleFavorite);
        if (feedMode) {
            // 刷剧流：右侧按钮收紧内边距，控制层整体留白更小。
            for (TextView button : new TextView[]{episodeButton, speedButton, qualityButton,
                    danmakuButton, favoriteButton}) Ui.padding(button, 10, 0, 12, 0);
            deck.setPadding(dp(32), dp(40), dp(32), dp(12));
        } else {
            // commentButton is created only outside feed mode and stays null in feed mode.
            commentButton = addControl(transport, "更多", 35, false,
                    this::openPlaybackSettings);
        }

        root.addView(deck, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // The deck starts invisible here and is hidden again, with focus blocking, at the end of
        // buildUi.
        deck.setVisibility(View.INVISIBLE);
        buildGlassChrome();
        updateSettingsLabels();

        centerToggle = new FrameLayout(this);
        centerToggle.setFocusable(true);
        centerToggle.setFocusableInTouchMode(true);
        centerToggle.setClickable(true);
        centerToggle.setContentDescription("播放或暂停");
        centerToggle.setBackground(Ui.roundStroke(this, 0x59000000, 36, 0x40FFFFFF, 1));
        centerToggleIcon = new IconView(this, 12, 28);
        centerToggleIcon.setColor(0xFFFFFFFF);
        centerToggle.addView(centerToggleIcon, new FrameLayout.LayoutParams(
                dp(28), dp(28), Gravity.CENTER));
        centerToggle.setOnClickListener(v -> { togglePause(); scheduleHide(); });
        centerToggle.setOnFocusChangeListener((v, focused) -> {
            centerToggle.setBackground(focused
                    ? Ui.pill(this, Ui.FOCUS_FILL)
                    : Ui.roundStroke(this, 0x59000000, 36, 0x40FFFFFF, 1));
            centerToggleIcon.setColor(focused ? Ui.ON_FOCUS : 0xFFFFFFFF);
            scheduleHide();
        });
        centerToggle.setVisibility(View.GONE);
        root.addView(centerToggle, new FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER));
        // 中心按钮默认不参与焦点。
        centerToggle.setFocusable(false);
        centerToggle.setFocusableInTouchMode(false);

        loading = new FrameLayout(this);
        loading.setVisibility(View.GONE);
        loading.setBackgroundColor(0x33000000);
        LinearLayout loadingBox = Ui.column(this);
        loadingBox.setGravity(Gravity.CENTER);
        loadingText = text("正在准备好剧…", 16, 0xFFFFFFFF, true);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loadingTextParams = Ui.lp(-2, -2);
        loadingTextParams.topMargin = dp(18);
        loadingBox.addView(loadingText, loadingTextParams);
        loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingProgress.setMax(100);
        loadingProgress.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        loadingProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF));
        loadingProgress.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
        LinearLayout.LayoutParams loadingProgressParams = Ui.lp(dp(220), dp(4));
        loadingProgressParams.topMargin = dp(14);
        loadingBox.addView(loadingProgress, loadingProgressParams);
        loadingDetail = text("正在获取播放信息", 12, 0xB3FFFFFF, false);
        loadingDetail.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loadingDetailParams = Ui.lp(-2, -2);
        loadingDetailParams.topMargin = dp(10);
        loadingBox.addView(loadingDetail, loadingDetailParams);
        loading.addView(loadingBox, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        loading.setOnClickListener(v -> {
            // 播放失败时点击加载层即重试当前集。
            if (failed) playAt(index);
        });
        root.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        // Loading was added after centerToggle, so this raises the toggle above the loading layer.
        centerToggle.bringToFront();

        episodeOverlay = new FrameLayout(this);
        episodeOverlay.setBackgroundColor(0x99000000);
        episodeOverlay.setVisibility(View.GONE);
        episodeOverlay.setOnClickListener(v -> closeEpisodes());
        root.addView(episodeOverlay, new FrameLayout.LayoutParams(-1, -1));
        buildOverlays();
        // Only a standalone activity installs root as its content view. An embedded host skips
        // this and the root focus request below.
        if (!isEmbeddedPlaybackHost()) setContentView(root);

        Session.listen(sessionWatcher);
        // 换片用的遮罩层插在画面层正上方（索引 1~3）。
        incomingMask = new View(this);
        incomingMask.setBackgroundColor(0xFF000000);
        incomingMask.setVisibility(View.GONE);
        // These three inserts run in order and each index assumes the one before it. Ambient stays
        // at 0, and the mask, outgoing frame and switch cover take 1, 2 and 3. The surface and
        // every view added earlier move up by three.
        root.addView(incomingMask, 1, new FrameLayout.LayoutParams(-1, -1));
        outgoingFrame = new FrameLayout(this);
        outgoingFrame.setBackgroundColor(0xFF000000);
        outgoingFrame.setVisibility(View.GONE);
        outgoingImage = new ImageView(this);
        outgoingImage.setScaleType(ImageView.ScaleType.FIT_XY);
        outgoingFrame.addView(outgoingImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        root.addView(outgoingFrame, 2, new FrameLayout.LayoutParams(-1, -1));
        switchCover = new ImageView(this);
        switchCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        switchCover.setBackgroundColor(0xFF000000);
        switchCover.setVisibility(View.GONE);
        root.addView(switchCover, 3, new FrameLayout.LayoutParams(-1, -1));
        // After construction the chrome is always in its hidden state. The deck blocks descendant
        // focus so D-pad keys cannot land on invisible buttons.
        chromeVisible = false;
        top.setVisibility(View.INVISIBLE);
        deck.setVisibility(View.INVISIBLE);
        deck.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        centerToggle.setVisibility(View.GONE);
        if (!isEmbeddedPlaybackHost()) root.requestFocus();
    }

    /**
     * Every control is added to controls so showChrome and hideChrome can tell when focus sits on
     * one. Each click also triggers scheduleHide.
     */
    private TextView addControl(LinearLayout parent, String value, int icon, boolean primary,
                                Runnable action) {
        TextView button = Ui.action(this, value, icon, primary);
        button.setId(View.generateViewId());
        playbackButtonState(button, false);
        Ui.padding(button, 14, 0, 16, 0); button.setMinHeight(dp(40)); button.setTextSize(14);
        button.setOnClickListener(v -> { action.run(); scheduleHide(); });
        LinearLayout.LayoutParams params = Ui.lp(-2, dp(40));
        params.gravity = Gravity.CENTER_VERTICAL;
        // The 8 dp gap is added only for a labelled button that follows another TextView.
        // Icon-only buttons, and the episode button that follows the spacer View, get no gap.
        if (value.length() > 0 && parent.getChildCount() > 0
                && parent.getChildAt(parent.getChildCount() - 1) instanceof TextView) params.leftMargin = dp(8);
        parent.addView(button, params); controls.add(button);
        // Focus styling, icon choice and the hide reset are all redone on every focus change.
        button.setOnFocusChangeListener((v, focused) -> {
            // Remembers the last focused control and cancels any pending hide while a control
            // holds focus.
            if (focused) { lastControlId = v.getId(); ui.removeCallbacks(hideTask); }
            playbackButtonState(button, focused);
            // The play button's icon follows the paused and ended state, not the icon it was
            // created with.
            int activeIcon = button == playButton
                    ? (paused || ended ? 4 : 12) : icon;
            Ui.icon(button, activeIcon, button.getCurrentTextColor(), 20);
            // 已收藏时追剧图标改为实心。
            if (button == favoriteButton && Store.isFavorite(seriesId)
                    && button.getCompoundDrawables()[0] instanceof IconDrawable) {
                ((IconDrawable) button.getCompoundDrawables()[0]).setFilled(true);
            }
            // Reapplying the icon can change the drawable padding, so buttons without text are
            // reset to zero to keep the icon centred.
            if (button.getText().length() == 0) button.setCompoundDrawablePadding(0);
            scheduleHide();
        });
        return button;
    }

    /** 播放控件的焦点态：获焦时浅底深字，否则半透明黑底白字。 */
    private void playbackButtonState(TextView button, boolean focused) {
        button.setTextColor(focused ? 0xFF111113 : 0xFFFFFFFF);
        Ui.tintIcons(button, button.getCurrentTextColor());
        button.setBackground(Ui.pill(this, focused ? 0xFFF5F5F7 : 0x66000000));
    }

    /** 面板瓷片的状态：当前项浅底深字，强调项主色底，其余保留轻白填充；当前或强调项加粗。 */
    private void playbackTile(TextView tile, boolean current, boolean emphasized, int paddingDp) {
        tile.setBackground(Ui.round(this, current ? 0xFFF5F5F7
                : emphasized ? Ui.PRIMARY : 0x22FFFFFF, paddingDp));
        int textColor = current ? 0xFF111113 : 0xFFFFFFFF;
        tile.setTextColor(textColor); Ui.tintIcons(tile, textColor);
        tile.setTypeface(null, current || emphasized ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void showChrome() {
        // An embedded host shows chrome only while embeddedActive is set.
        if (isEmbeddedPlaybackHost() && !embeddedActive) return;
        // Chrome never appears while the feed is masked or before the glass menu exists.
        if (feedMasked || glassMenu == null) return;
        chromeVisible = true;
        // Danmaku is dimmed to 0.2 while chrome is shown. hideChrome restores the user's chosen
        // alpha.
        if (danmaku != null) { danmaku.animate().cancel(); danmaku.animate().alpha(.2f).setDuration(180).start(); }
        if (feedLayer != null) feedLayer.setVisibility(View.INVISIBLE);
        top.setVisibility(View.VISIBLE);
        top.animate().cancel();
        top.animate().alpha(1).setDuration(160).start();
        refreshMenu();
        // The selected menu index is kept if the menu is already showing; otherwise selection
        // starts at 0.
        glassMenu.show(glassMenu.isShowing() ? glassMenu.selectedIndex() : 0);
        View focused = focusedView();
        // Focus returns to root when it is on nothing, a deck control, the centre toggle or the
        // timeline.
        if (focused == null || controls.contains(focused)
                || focused == centerToggle || focused == timeline) root.requestFocus();
    }

    private void revealControls() {
        showChrome();
        refreshPauseState();
    }

    private void restoreChrome(boolean visible, View previous) {
        if (isEmbeddedPlaybackHost() && !embeddedActive) return;
        // When hiding, focus goes back to root unless the feed is masked.
        if (visible) showChrome();
        else { hideChrome(); if (!feedMasked) root.requestFocus(); }
    }

    /**
     * This only cancels a pending hideTask and pokes the glass menu. It does not post hideTask
     * itself.
     */
    private void scheduleHide() { ui.removeCallbacks(hideTask); if (glassMenu != null) glassMenu.poke(); }

    private void hideChrome() {
        chromeVisible = false; ui.removeCallbacks(hideTask);
        if (feedLayer != null) feedLayer.setVisibility(View.INVISIBLE);
        if (danmaku != null) { danmaku.animate().cancel(); danmaku.animate().alpha(
                DanmakuView.ALPHAS[DanmakuView.alphaIndex()] / 100f)
                .setDuration(220).start(); }
        View focused = focusedView();
        if (focused == centerToggle || focused == timeline || controls.contains(focused))
            root.requestFocus();
        deck.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        deck.setVisibility(View.INVISIBLE);
        // The end action checks chromeVisible again, so a showChrome during the 180 ms fade leaves
        // the top bar visible.
        top.animate().alpha(0).setDuration(180).withEndAction(() -> {
            if (!chromeVisible) top.setVisibility(View.INVISIBLE);
        }).start();
        if (glassMenu != null) glassMenu.hide();
    }

}
