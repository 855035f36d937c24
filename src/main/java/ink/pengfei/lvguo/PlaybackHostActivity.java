package ink.pengfei.lvguo;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.care.WatchCare;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.media.PlaybackCompatibility;
import ink.pengfei.lvguo.media.PlaybackError;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.widget.AmbientLight;
import ink.pengfei.lvguo.ui.widget.DanmakuView;
import ink.pengfei.lvguo.ui.widget.GlassMenu;
import ink.pengfei.lvguo.ui.widget.ProgressTrack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** 播放器：按住 OK 加速、剧集分区、本地短期缓存+预读。 */
public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Set once when the class loads and shared by every instance.
     */
    static long swT0 = SystemClock.elapsedRealtime();
    public static final String EXTRA_SERIES = "series_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_COVER = "cover";
    public static final String EXTRA_EPISODE_NO = "episode_no";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_VID = "vid";
    public static final String EXTRA_FEED = "feed";
    public static final String PREF_PINNED_PROGRESS = "player_progress_pinned";
    public static final String PREF_CLOCK = "player_clock";

    private static final int UP_NEXT_MS = 8000;
    private static final int SLIDE_MS = 260;
    private static final long CURTAIN_MAX_MS = 6000;
    private static final int MAX_WARMED_CLIPS = 3;
    private static final long WARMED_TTL_MS = 4 * 60_000L;
    private static final long PERFORMANCE_DOWNGRADE_COOLDOWN_MS = 2 * 60_000L;
    private static final int FEED_MAX_EMPTY_PAGES = 4;
    private static final int FEED_REPORT_MS = 10000;

    private FrameLayout root;
    private SurfaceView surface;
    private FrameLayout miniBar;
    private View miniFill;
    private LinearLayout top;
    private LinearLayout deck;
    private LinearLayout seekBar;
    private LinearLayout episodeSheet;
    // 中央加载框；显示期间由 loadingTick 每 500ms 刷新读数（见 updateLoadingMeter）。
    private FrameLayout loading;
    private ProgressBar loadingProgress;
    private TextView loadingDetail;
    private TextView loadingText;
    private boolean loadingRequested;
    private long loadingStartedAt;
    private LinearLayout keypad;
    private TextView keypadDisplay;
    private TextView subtitle;
    private TextView title;
    private ImageView curtain;
    private Bitmap curtainBitmap;
    private boolean curtainUp;             // 当前是遮罩态（封面盖着）还是已揭开露视频
    private int curtainToken;
    private View incomingMask;
    private View feedInfo;
    private FrameLayout pauseBadge;
    private TextView time;
    private TextView remain;
    private TextView noticeView;
    private TextView clockView;
    private TextView clockBadge;
    private long clockShownAt;
    private final Runnable clockHide = () -> {
        if (clockBadge != null) {
            clockBadge.animate().alpha(0f).setDuration(300)
                    .withEndAction(() -> clockBadge.setVisibility(View.GONE)).start();
        }
    };
    private final Runnable noticeHide = () -> {
        if (noticeView != null) {
            noticeView.animate().alpha(0f).translationY(-dp(8f)).setDuration(220)
                    .withEndAction(() -> noticeView.setVisibility(View.GONE)).start();
        }
    };
    private TextView seekTime;
    private ProgressTrack timeline;
    private ObjectAnimator seasonSkeletonAnimator;

    // 剧集分区相关
    private TextView previousButton, playButton, nextButton, favoriteButton, danmakuButton, qualityButton, episodeButton;
    private TextView commentButton;
    private TextView feedFullscreenButton;
    // 长按 OK 的手势状态：长按触发加速。
    private boolean okTracking, okLongFired;
    private final Runnable okLong = () -> {
        // Fires only if OK is still held. The flag records that the long press already toggled
        // boost.
        if (okTracking) {
            okLongFired = true;
            toggleBoost();
        }
    };
    private float boostRestore = -1f;
    private LinearLayout episodeCard;
    private TextView episodeCardNumber, episodeCardSeries;
    private LinearLayout episodeDetailBox;
    private ImageView episodeDetailCover;
    private TextView episodeDetailTitle, episodeDetailIntro, episodeDetailMeta;
    private LinearLayout episodeSeasonTabs;
    private HorizontalScrollView episodeSeasonScroll;
    private LinearLayout episodeRangeTabsHost;
    private View episodeRanges;
    private GridView episodeGrid;
    private TextView episodeCountText;
    private FrameLayout episodeOverlay;
    private int episodeOverlayGen;
    private int episodePage;
    private TextView episodePlayingStatus;
    private boolean episodeChromeBefore;
    private final List<TextView> seasonTabViews = new ArrayList<>();
    private final Runnable seekBarHide = () -> {
        if (seekBar == null || seekBar.getVisibility() != View.VISIBLE) return;
        // 暂停中不自动收起。
        if (this.paused && this.prepared && !this.ended && !this.failed) return;
        seekBar.animate().cancel();
        seekBar.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            // Hides only if still fully transparent, so a bar made visible again before the fade
            // ended stays on screen.
            if (seekBar.getAlpha() == 0f) seekBar.setVisibility(View.GONE);
            refreshMiniBar();
        }).start();
    };

    /**
     * All preload work shares two threads, so at most two background loads run at once.
     */
    private final ExecutorService preload = Executors.newFixedThreadPool(2);
    private final ConcurrentHashMap<String, FutureTask<List<Gear>>> models = new ConcurrentHashMap<>();
    private final LinkedHashMap<String, List<Gear>> qualityChoices = new LinkedHashMap<>();
    private final ConcurrentHashMap<String, Clip> clips = new ConcurrentHashMap<>();
    private final Object warmLock = new Object();
    /**
     * Access order is set to true, so get and put move an entry to the end. Iteration therefore
     * starts at the least recently used clip.
     */
    private final LinkedHashMap<String, WarmedClip> warmedClips = new LinkedHashMap<>(4, 0.75f, true);
    private final ConcurrentHashMap<String, FutureTask<WarmedClip>> warmingByVid = new ConcurrentHashMap<>();
    private final Set<StreamingSource> openingSources = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private List<Episode> episodes;
    private Repo.Detail seriesDetail;
    private int index;
    private int queuedEpisode = -1;
    private int warmupRetryIndex = -1;
    private int lastMetricsFrames = -1;
    private int lastMetricsDropped = -1;
    private String seriesTitle;
    private String seriesId;
    private MediaPlayer player;
    private StreamingSource stream;
    private File pendingFile;
    private File queuedFile;
    private StreamingSource pendingStream;
    private StreamingSource queuedStream;
    private Gear activeGear;
    private Gear queuedGear;
    private String prefer;
    private int warmupRetries;
    private int sourceRetries;
    private int networkRetries;
    private int decodeBusyRetries;
    private String switchMessage;
    private boolean keepRate;
    private boolean retainRung;
    private boolean rungFromTimeout;
    private boolean reusePlayer;
    private boolean reuseFeedPlayer;
    private boolean chromeVisible;
    private float playbackSpeed = 1f;
    private float appliedSpeed = 1f;
    private boolean firstFrame, ended, paused;
    private boolean prepared;
    private boolean failed;
    private boolean allFinished;
    private boolean buffering;
    private int bufferedPercent;
    private boolean degraded;
    private long progressSavedAt;
    private long playbackStartedAt;
    private int lastKnownDuration;
    private static final long REVEAL_WAIT_MS = 900L;

    private boolean letterboxed;
    /**
     * Volatile so a value written on one thread is seen by others without locking.
     */
    private volatile int playbackCeiling = PlaybackCompatibility.maxShortSide();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable hideTask = () -> {
        if (!overlayOpen()) hideChrome();
    };
    private final List<View> controls = new ArrayList<>();
    private int lastControlId;
    private GlassMenu glassMenu;
    private GlassMenu.Item menuDanmaku;
    private GlassMenu.Item menuQuality;
    private GlassMenu.Item menuSpeed;
    private GlassMenu.Item menuFavorite;
    private Dialog settingsDialog;
    private Dialog commentsDialog;
    private boolean commentsOpen;

    private Future<?> preloadTask;
    private boolean usingMedia3;
    private boolean startupCorrection;
    private boolean startupRewound;
    private boolean surfaceReady;
    private int startupPosition;
    private boolean restEnforced;
    private TextView restSeconds;
    private int restStage;
    private int seekVersion;
    private int seekPreview = -1;
    private final List<Bullet> bullets = new ArrayList<>();
    private int bulletNext;
    private int bulletLastPosition;
    private String bulletSid;
    private String bulletVid;
    private boolean bulletsTimed;
    private DanmakuView danmaku;
    private boolean danmakuFlowing;
    private AmbientLight ambient;
    private final List<TextView> rangeTabs = new ArrayList<>();
    private final Runnable commitSeek = this::commitPendingSeek;
    private final List<TextView> episodeCells = new ArrayList<>();

    private Runnable startMonitor;
    private long lastEpisodeTapAt;
    private int lastEpisodeTapKey;
    private volatile String preloadEpisodeVid;
    private int performanceLagEvents;
    private long lastPerformanceDowngradeAt;
    private long lastVideoSyncRecoveryAt;
    private volatile boolean destroyed;
    private final List<Series> feedList = new ArrayList<>();
    private final Set<String> feedSeen = new HashSet<>();
    private boolean feedMore = true;
    private int feedIndex = -1;
    private int feedWant = -1;
    private int feedWantDir = 1;
    private String feedShownKey = "";
    private int feedCursor;
    private int feedEmptyPages;
    private int feedErrors;
    private boolean feedFullscreen;
    private boolean feedHadHistory;
    private boolean feedHistoryCommitted;
    private View feedHints;
    private TextView feedIntro;
    private FrameLayout feedLayer;
    private boolean feedLoading;
    private FrameLayout feedMask;
    private boolean feedMasked;
    private TextView feedMeta;
    private boolean feedMode;
    private volatile String feedPreloadSeriesId;
    private Future<?> feedPreloadTask;
    private volatile String feedPreloadVid;
    private boolean feedReturn;
    private int feedSwitchToken;
    private long feedSwitchedAt;
    private boolean feedSwitching;
    private TextView feedTags;
    private TextView feedTitle;
    private final Runnable hideFeedInfo = () -> {
        if (feedMode && !overlayOpen()) hideChrome();
    };
    private final Runnable feedBlur = () -> {
        if (feedMode && !overlayOpen()) hideChrome();
    };

    private Repo.Detail browseDetail;
    private List<Episode> browseEpisodes;
    private LinearLayout upNext;
    private View upNextFill;
    private TextView upNextTitle;
    private boolean upNextCancelled;
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (clockView == null) return;
            // HH gives a 24-hour clock, for example 07:05 or 19:05.
            clockView.setText(new SimpleDateFormat("HH:mm", Locale.CHINA)
                    .format(new Date()));
            ui.removeCallbacks(this);
            // Waits until just past the next whole minute, so the clock flips right after the
            // minute changes. For example, at 42,300 ms into a minute the delay is 60,000 − 42,300
            // + 50 = 17,750 ms. The earlier removeCallbacks keeps only one tick chain alive if
            // this is posted twice.
            ui.postDelayed(this, (60_000 - System.currentTimeMillis() % 60_000) + 50);
        }
    };

    private boolean speedLocked;

    private boolean resumeAfterPause;

    private TextView rewindButton, forwardButton, speedButton;
    private volatile int sequence;
    private volatile long openingReceivedBytes;
    private String browseSeriesId;
    private int browseSeasonRequest;
    private List<Repo.Season> browseSeasons;

    private long lastMetricsSampleAt;
    private long lastMetricsLogAt;
    private long lastMetricsPosition;
    private long lastMetricsDataAt;
    private long measuredAt;
    private long measuredBytes;
    private StreamingSource measuredSource;

    private int compatSequence = -1;
    private boolean forcedAboveCeiling;
    private int pendingSequence;
    private volatile int rung;
    private boolean profileRefreshInFlight;
    private int profileRefreshes;

    private static int timeoutDowngrades;

    private boolean foreground;
    private boolean releasedForBackground;
    private boolean backgroundWasPaused;
    private int backgroundResumePosition;
    private int pendingResumePosition;
    private boolean restorePaused;
    private int restorePosition;
    private boolean embeddedActive;
    private Intent embeddedIntent;
    private static final long SWITCH_COVER_DELAY_MS = 400;

    // 切集过渡：旧画面截图、切换封面与动画
    private Bitmap outgoingBitmap;
    private FrameLayout outgoingFrame;
    private ImageView outgoingImage;
    private ImageView switchCover;
    private String pendingSwitchCover;
    private int pendingSlideDir;
    private ValueAnimator switchAnimator;
    private TextView readyHint;

    // 中央播放/暂停切换按钮
    private FrameLayout centerToggle;
    private IconView centerToggleIcon;

    // 错误面板与出错后的恢复状态
    private FrameLayout errorPanel;
    private IconView errorIcon;
    private TextView errorTitle;
    private TextView errorMessage;
    private TextView errorCode;
    private LinearLayout errorActions;
    private int errorPosition;
    private PlaybackError shownError;
    private boolean parkedError;
    private int parkedPosition;
    private int recoveryPosition;
    private String recoveryVid;
    private boolean waitingForNetwork;

    // 数字键跳集
    private TextView jumpHint;
    private boolean jumpPending;
    private String jumpBuffer = "";
    private final Runnable jumpCommit = () -> {
        // Clears the pending flag before jumping, so a digit pressed during the jump starts a
        // fresh entry.
        jumpPending = false;
        jumpTo(false);
    };

    private final Runnable delayedLoading = () -> {
        // Shows the loading box only if it is still wanted and the activity is alive and in front.
        // Short loads that finish before this runs never flash the box.
        if (loadingRequested && !destroyed && foreground) {
            loading.setVisibility(View.VISIBLE);
            updateLoadingMeter();
            // Clears any running meter loop before starting one, so two loops never refresh the
            // same view.
            ui.removeCallbacks(this.loadingTick);
            ui.postDelayed(this.loadingTick, 500);
        }
    };

    private final Runnable loadingTick = new Runnable() {
        @Override public void run() {
            // The meter loop ends on its own once the box is hidden. Only delayedLoading restarts
            // it.
            if (destroyed || !foreground || loading == null
                    || loading.getVisibility() != View.VISIBLE) return;
            updateLoadingMeter();
            ui.postDelayed(this, 500);
        }
    };

    // 播放中每 500ms 刷新进度、弹幕、遥控状态，并每 5s 保存一次进度
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!prepared || player == null) return;
            try {
                int duration = player.getDuration();
                // Until the first frame arrives, the startup position is shown instead of the
                // player's position, so the UI doesn't jump to 0 while the start is still pending.
                int position = firstFrame ? player.getCurrentPosition() : startupPosition;
                if (duration > 0) lastKnownDuration = duration;
                // A seek preview in progress owns the timeline and time labels, so the tick leaves
                // them alone.
                if (duration > 0 && seekPreview < 0) {
                    // The timeline runs on a 0–1000 scale. The multiply is done in long because
                    // position * 1000 overflows int past about 35 minutes. For example, 3,000,000
                    // ms × 1000 = 3e9. Example: 900,000 of 1,800,000 ms gives 500. The duration >
                    // 0 check also guards the division.
                    timeline.setProgress((int) (position * 1000L / duration));
                }
                if (miniFill != null && duration > 0) {
                    miniFill.setScaleX(Math.max(0f, Math.min(1f, (float) position / duration)));
                }
                refreshMiniBar();
                if (seekPreview < 0) setTimes(position, duration);
                refreshFeedInfo();
                if (!paused && firstFrame) feedDanmaku(position, duration);
                // Assumes episodes is loaded and index is within range whenever the player is
                // prepared.
                PlaybackControl.update(seriesTitle, episodes.get(index).index, position, duration, paused);
                captureNativeFrameMetrics(sequence, player, position);
                // Position is saved at most once every 5 s. elapsedRealtime is used, so wall-clock
                // changes don't affect the spacing.
                if (SystemClock.elapsedRealtime() - progressSavedAt >= 5000) savePlaybackPosition();
            } catch (IllegalStateException ignored) {
            }
            ui.postDelayed(this, 500);
        }
    };

    // 每秒检查休息模式与连续观看提醒
    private final Runnable careTick = new Runnable() {
        @Override public void run() {
            // Removes itself first, so posting careTick twice still leaves a single one-second
            // loop.
            ui.removeCallbacks(this);
            if (destroyed || isFinishing()) return;
            long now = System.currentTimeMillis();
            long untilRest = RestMode.msUntilRest();
            // 0 means rest time has arrived: rest is enforced and the loop stops. A positive value
            // shows the countdown. A negative value means no rest is pending, and normal watch
            // reminders run.
            if (untilRest == 0) {
                enforceRest();
                return;
            }
            if (untilRest > 0) {
                showRestCountdown(untilRest);
                ui.postDelayed(this, 1000);
                return;
            }
            hideRestCountdown();
            if (isPlayingNow()) {
                String clock = WatchCare.clockDue(now);
                if (clock != null) showClock(clock);
                int watched = WatchCare.onWatching(now);
                if (watched > 0) {
                    String message = "已连续观看 " + WatchCare.durationLabel(watched) + "，请适当休息";
                    // 整点报时还在显示时，等它显示满 5 秒再提示
                    long wait = clockShownAt > 0
                            ? Math.max(0, clockShownAt + 5000 - SystemClock.uptimeMillis()) : 0;
                    if (wait > 0) {
                        ui.postDelayed(() -> {
                            // Rechecked after the delay because the screen may have closed or the
                            // rest panel opened meanwhile.
                            if (!destroyed && !restPanelVisible()) notice(message, 5000);
                        }, wait);
                    } else {
                        notice(message, 5000);
                    }
                }
            }
            ui.postDelayed(this, 1000);
        }
    };

    private final Runnable waitForNetwork = new Runnable() {
        @Override public void run() {
            // Polls every 2 s until waitingForNetwork is cleared elsewhere or the activity is
            // destroyed. Once online, it refreshes the source for recoveryVid and replays the
            // current index.
            if (destroyed || !waitingForNetwork) return;
            if (PlaybackError.online(PlaybackHostActivity.this)) {
                waitingForNetwork = false;
                refreshPlaySource(recoveryVid);
                playAt(index);
                return;
            }
            ui.postDelayed(this, 2000);
        }
    };

    /**
     * The check and exit are moved onto the UI thread, so this runnable can be run from any
     * thread.
     */
    private final Runnable sessionWatcher = () -> runOnUiThread(() -> {
        if (!isFinishing() && !Session.loggedIn()) {
            Toast.makeText(this, "登录已过期，请重新扫码登录", Toast.LENGTH_LONG).show();
            exitPlayback();
        }
    });

    private final Runnable delayedSwitchCover = () -> {
        // Skipped once the first frame has shown, on failure, or in the background. In those cases
        // a late cover would hide live video or an error.
        if (destroyed || !foreground || firstFrame || failed || switchCover == null) return;
        sw("switchCover SHOW (delayed)");
        if (pendingSwitchCover != null && !pendingSwitchCover.isEmpty()) {
            ImageLoader.load(pendingSwitchCover, switchCover, 1080, 1080);
        } else {
            switchCover.setImageDrawable(null);
        }
        switchCover.animate().cancel();
        // Resets the slide state, so the cover sits in place instead of keeping an earlier slide
        // offset.
        pendingSlideDir = 0;
        switchCover.setTranslationY(0f);
        // Fades in only when newly shown. An already visible cover is set fully opaque without a
        // second fade.
        if (switchCover.getVisibility() != View.VISIBLE) {
            switchCover.setAlpha(0f);
            switchCover.setVisibility(View.VISIBLE);
            switchCover.animate().alpha(1f).setDuration(180).start();
        } else {
            switchCover.setAlpha(1f);
        }
    };

    /**
     * Fallback that lowers the curtain without a bitmap and without animation.
     */
    private final Runnable curtainSafety = () -> {
        sw("curtain safety drop");
        lowerCurtain(null, false);
    };

    private static final class Bullet {
        final String text;
        final int offsetMs;
        final long likes;
        Bullet(String text, int offsetMs, long likes) {
            this.text = text;
            this.offsetMs = offsetMs;
            this.likes = likes;
        }
    }

    private static final class Clip {
        final File file;
        final Gear gear;

        Clip(File file, Gear gear) {
            this.file = file;
            this.gear = gear;
        }

        /**
         * A file of 1024 bytes or less, or a missing one, counts as absent.
         */
        boolean exists() { return file.isFile() && file.length() > 1024; }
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
            // Stamped on elapsedRealtime, so its age can be compared with WARMED_TTL_MS (4 ×
            // 60,000 = 240,000 ms) without wall-clock jumps.
            this.readyAt = SystemClock.elapsedRealtime();
        }
    }
}
