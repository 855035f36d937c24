package ink.pengfei.lvguo;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.media.PlaybackCompatibility;
import ink.pengfei.lvguo.media.PlaybackDiagnostics;
import ink.pengfei.lvguo.media.PlaybackError;
import ink.pengfei.lvguo.media.PlaybackRecoveryPolicy;
import ink.pengfei.lvguo.media.PlaybackWarmup;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.media.VideoCache;
import ink.pengfei.lvguo.media.VideoDecoderSupport;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.Browse;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.remote.Pairing;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.store.FeedRecent;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.IconDrawable;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.RootActivity;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.AmbientLight;
import ink.pengfei.lvguo.ui.widget.CommentsDialog;
import ink.pengfei.lvguo.ui.widget.DanmakuView;
import ink.pengfei.lvguo.ui.widget.FavoriteActions;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;
import ink.pengfei.lvguo.ui.widget.GlassMenu;
import ink.pengfei.lvguo.ui.widget.ProgressTrack;
import ink.pengfei.lvguo.ui.widget.TvDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** 播放器：按住 OK 加速、剧集分区、本地短期缓存+预读。 */
public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Base time for the sw() timing log. feedShow resets it on every feed switch, so each GDSW
     * line reads as milliseconds since the latest switch, or since class load before any switch.
     */
    static long swT0 = SystemClock.elapsedRealtime();
    /**
     * Intent extra keys. The methods below read the same literal strings ("series_id", "title",
     * "index" and so on) directly rather than through these constants, so a value changed here
     * must also be changed where those extras are read and written.
     */
    public static final String EXTRA_SERIES = "series_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_COVER = "cover";
    public static final String EXTRA_EPISODE_NO = "episode_no";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_VID = "vid";
    public static final String EXTRA_FEED = "feed";
    /**
     * Preference keys; progressPinned and clockEnabled read the same literal strings, and both
     * default to false when unset.
     */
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
    /**
     * captureNativeFrameMetrics reads the player's metrics at most once per 1500 ms; with the 500
     * ms tick that is roughly every third tick.
     */
    private static final long METRICS_SAMPLE_MS = 1500;
    /**
     * A native_av_metrics event is logged at most every 10 s, unless frames were dropped since the
     * previous sample, which logs at once.
     */
    private static final long METRICS_LOG_MS = 10000;
    /**
     * recoverVideoSync stamps the time of the last accepted report; reports arriving less than 2.5
     * s after it return before stamping.
     */
    private static final long MIN_SYNC_RECOVERY_MS = 2500;
    /**
     * At least 12 newly dropped frames between two samples (about 1.5 s apart) while the position
     * keeps advancing normally counts as decoder lag.
     */
    private static final int MIN_DECODER_DROPS_PER_WINDOW = 12;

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
    /**
     * True from setLoading(true) until setLoading(false). delayedLoading only shows the panel if
     * this is still set when it runs, so loads that finish within the grace period never flash the
     * panel.
     */
    private boolean loadingRequested;
    /**
     * Set only when a request starts while none is pending, so repeated setLoading(true) calls
     * during one load keep measuring the 1 s grace period from the first call.
     */
    private long loadingStartedAt;
    private LinearLayout keypad;
    private TextView keypadDisplay;
    private TextView subtitle;
    private TextView title;
    private ImageView curtain;
    /**
     * Reusable root-sized bitmap behind the curtain view; showCurtain reallocates it only when the
     * root's size changes and recycles the old one first.
     */
    private Bitmap curtainBitmap;
    private boolean curtainUp;             // 当前是遮罩态（封面盖着）还是已揭开露视频
    /**
     * Generation number for curtain work. raiseCurtain and lowerCurtain bump it, and PixelCopy
     * callbacks or revealWhenVisible retries that captured an older value stop without touching
     * the curtain.
     */
    private int curtainToken;
    /**
     * Opaque black layer over the video area used to hide the incoming stream; hideIncomingMask
     * restores its alpha and offset whenever it takes it down, so the next use starts clean.
     */
    private View incomingMask;
    private View feedInfo;
    private FrameLayout pauseBadge;
    private TextView time;
    private TextView remain;
    private TextView noticeView;
    private TextView clockView;
    private TextView clockBadge;
    /**
     * Uptime at which the hour badge last appeared; careTick uses it to hold back the
     * continuous-watching notice until the badge has been on screen for 5 s.
     */
    private long clockShownAt;
    /**
     * Posted 20 s after showClock; fades the badge over 300 ms and then removes it from layout.
     */
    private final Runnable clockHide = () -> {
        if (clockBadge != null) {
            clockBadge.animate().alpha(0f).setDuration(300)
                    .withEndAction(() -> clockBadge.setVisibility(View.GONE)).start();
        }
    };
    /**
     * Posted by notice() after the requested duration; slides the notice up 8 dp while fading it,
     * then hides it.
     */
    private final Runnable noticeHide = () -> {
        if (noticeView != null) {
            noticeView.animate().alpha(0f).translationY(-dp(8f)).setDuration(220)
                    .withEndAction(() -> noticeView.setVisibility(View.GONE)).start();
        }
    };
    private TextView seekTime;
    private ProgressTrack timeline;
    /**
     * Infinite pulsing alpha on the season tab placeholders. It must be cancelled through
     * stopSeasonSkeletonAnimator before the real tabs are drawn, or the alpha keeps changing on
     * them.
     */
    private ObjectAnimator seasonSkeletonAnimator;

    // 剧集分区相关
    private TextView previousButton, playButton, nextButton, favoriteButton, danmakuButton, qualityButton, episodeButton;
    private TextView commentButton;
    private TextView feedFullscreenButton;
    // 长按 OK 的手势状态：长按触发加速。
    private boolean okTracking, okLongFired;
    /**
     * Posted 2 s after the first OK key-down. If the key is still held it marks okLongFired so the
     * matching key-up does not also toggle pause, then switches the boost.
     */
    private final Runnable okLong = () -> {
        if (okTracking) {
            okLongFired = true;
            toggleBoost();
        }
    };
    /**
     * Speed to return to when boost ends; -1 means boost is off. Choosing a speed explicitly (menu
     * or remote) resets it to -1 so a later long press starts a new boost instead of restoring a
     * stale speed.
     */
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
    /**
     * Incremented by every open and close of the episode drawer; a close animation's end action
     * only hides the overlay if no newer open or close happened while it ran.
     */
    private int episodeOverlayGen;
    /**
     * Zero-based page of 100 episodes shown in the grid; for example playing list position 234
     * opens page 2, which holds positions 200-299.
     */
    private int episodePage;
    private TextView episodePlayingStatus;
    /**
     * Chrome visibility captured when the drawer opened and restored when it closes; menuEpisodes
     * clears it so a drawer opened from the glass menu closes into plain video.
     */
    private boolean episodeChromeBefore;
    private final List<TextView> seasonTabViews = new ArrayList<>();
    private final Runnable seekBarHide = () -> {
        if (seekBar == null || seekBar.getVisibility() != View.VISIBLE) return;
        // 暂停中不自动收起。
        if (this.paused && this.prepared && !this.ended && !this.failed) return;
        seekBar.animate().cancel();
        // The end action hides the bar only if its alpha is still 0, so a showSeekBar that cancels
        // this fade leaves the bar visible.
        seekBar.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            if (seekBar.getAlpha() == 0f) seekBar.setVisibility(View.GONE);
            refreshMiniBar();
        }).start();
    };

    /**
     * Two worker threads for warming the next episode or feed item and for playback profile
     * refreshes. onDestroy shuts it down, after which restartWithFreshProfile catches the
     * rejection and replays at once.
     */
    private final ExecutorService preload = Executors.newFixedThreadPool(2);
    /**
     * In-flight gear lookups per vid. gearsFor registers its task with putIfAbsent so concurrent
     * callers for the same vid share one Repo.play request, and removes the entry once that task
     * has finished.
     */
    private final ConcurrentHashMap<String, FutureTask<List<Gear>>> models = new ConcurrentHashMap<>();
    /**
     * Latest gear list per vid for the quality pickers, oldest first; writers remove and re-put
     * the vid so it moves to the end, then trim to the 6 newest. Every access synchronizes on this
     * map.
     */
    private final LinkedHashMap<String, List<Gear>> qualityChoices = new LinkedHashMap<>();
    /**
     * Locally cached files per vid with the gear they were fetched at; changePlaybackIntent clears
     * it when the series changes.
     */
    private final ConcurrentHashMap<String, Clip> clips = new ConcurrentHashMap<>();
    private final Object warmLock = new Object();
    /**
     * Access-ordered map (third constructor argument true), so iteration starts at the least
     * recently used entry and putWarmed evicts from that end to keep at most 3 warmed streams.
     * Always accessed under warmLock.
     */
    private final LinkedHashMap<String, WarmedClip> warmedClips = new LinkedHashMap<>(4, 0.75f, true);
    /**
     * Warm tasks still running, keyed by vid, so a second request for the same vid joins the
     * running task, and refreshPlaySource or closeAllWarmed can cancel it.
     */
    private final ConcurrentHashMap<String, FutureTask<WarmedClip>> warmingByVid = new ConcurrentHashMap<>();
    /**
     * Streams still inside warmStart. They are not in warmedClips yet, so closeAllWarmed closes
     * them from this set.
     */
    private final Set<StreamingSource> openingSources = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private List<Episode> episodes;
    private Repo.Detail seriesDetail;
    /**
     * Position of the playing episode in episodes, not its displayed number (Episode.index);
     * switchPlayingSeason sets it to -1 briefly before playAt picks the new one.
     */
    private int index;
    /**
     * List position of an episode already appended to the player for a gapless transition, or -1;
     * queuedStream, queuedFile and queuedGear belong to it and are cleared together.
     */
    private int queuedEpisode = -1;
    /**
     * Episode index the warmup retry count belongs to; warmUpcoming resets warmupRetries whenever
     * it starts for a different index.
     */
    private int warmupRetryIndex = -1;
    /**
     * Native frame counters from the previous metrics sample; -1 until a first valid reading, so
     * the first deltas come out as -1 and can never trigger a resync.
     */
    private int lastMetricsFrames = -1;
    private int lastMetricsDropped = -1;
    private String seriesTitle;
    private String seriesId;
    private MediaPlayer player;
    private StreamingSource stream;
    /**
     * Next source waiting for a valid surface. attachPending consumes exactly one of pendingFile
     * or pendingStream, and only when pendingSequence still matches sequence.
     */
    private File pendingFile;
    private File queuedFile;
    private StreamingSource pendingStream;
    private StreamingSource queuedStream;
    /**
     * Gear of the source being played or attached. It sizes the surface, labels the quality button
     * and decides whether lag downgrades apply (only above 720P).
     */
    private Gear activeGear;
    private Gear queuedGear;
    /**
     * Preferred definition key, persisted under the "quality" preference with "720p" as default;
     * passed to Repo.pickGear together with the ceiling.
     */
    private String prefer;
    /**
     * Recovery counters for fallback. playAt resets them unless retainRung is set, which every
     * internal restart sets, so they accumulate across the retries of one episode and reset on a
     * new one.
     */
    private int warmupRetries;
    private int sourceRetries;
    private int networkRetries;
    private int decodeBusyRetries;
    /**
     * Loading text for the next playAt only; read once and cleared there.
     */
    private String switchMessage;
    /**
     * Set by internal restarts and quality changes so the next playAt keeps the speed and the
     * prepared restorePosition instead of the intent's start position; playAt clears it.
     */
    private boolean keepRate;
    private boolean retainRung;
    /**
     * Set when monitorStart gives up on a stalled start. videoReady then records the rung it
     * reached as a one-off event rather than as known-good, but only while timeoutDowngrades is
     * still below 2 after incrementing.
     */
    private boolean rungFromTimeout;
    /**
     * reusePlayer is computed per playAt; reuseFeedPlayer is set by changePlaybackIntent for one
     * switch and forces reuse on the next playAt, which clears it.
     */
    private boolean reusePlayer;
    private boolean reuseFeedPlayer;
    private boolean chromeVisible;
    /**
     * Requested speed versus the speed last pushed to the player; releasePlayer and
     * beginEpisodeSwitch reset appliedSpeed to 1 so a new source gets the requested speed pushed
     * again.
     */
    private float playbackSpeed = 1f;
    private float appliedSpeed = 1f;
    private boolean firstFrame, ended, paused;
    private boolean prepared;
    private boolean failed;
    private boolean allFinished;
    private boolean buffering;
    /**
     * Latest buffering percentage 0-100 from the player; 0 makes the loading bar indeterminate.
     */
    private int bufferedPercent;
    /**
     * True while playing a single synthetic episode built from the requested vid because details
     * failed to load or did not contain it. It blocks warmup and up-next, and makes the menu's
     * episode item open series detail instead of the drawer.
     */
    private boolean degraded;
    /**
     * Elapsed time of the last progress save; tick saves again after 5 s, and 0 makes the first
     * tick after a switch try at once.
     */
    private long progressSavedAt;
    private long playbackStartedAt;
    /**
     * Last positive duration seen by tick; advanceQueuedEpisode uses it when the ended player
     * reports a shorter or zero duration.
     */
    private int lastKnownDuration;
    private static final long REVEAL_WAIT_MS = 900L;

    /**
     * True when the video, scaled to the root's height, is more than 8 dp narrower than the root;
     * drives the ambient light and whether a curtain reveal seeds it.
     */
    private boolean letterboxed;
    /**
     * Highest short side allowed for playback. Decoder fallbacks lower it step by step and playAt
     * restores the device maximum for a new episode; volatile because pool threads read it through
     * effectiveCeiling.
     */
    private volatile int playbackCeiling = PlaybackCompatibility.maxShortSide();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable hideTask = () -> {
        if (!overlayOpen()) hideChrome();
    };
    /**
     * Deck buttons created by addControl. Hiding chrome moves focus back to root when it sits on
     * one of these so the remote never focuses an invisible button.
     */
    private final List<View> controls = new ArrayList<>();
    /**
     * Id of the deck button that last gained focus.
     */
    private int lastControlId;
    private GlassMenu glassMenu;
    private GlassMenu.Item menuDanmaku;
    private GlassMenu.Item menuQuality;
    private GlassMenu.Item menuSpeed;
    private GlassMenu.Item menuFavorite;
    private Dialog settingsDialog;
    private Dialog commentsDialog;
    /**
     * While true the player stays paused: prepare, seek-complete and surface callbacks do not
     * start playback, and the start watchdog stops checking.
     */
    private boolean commentsOpen;

    private Future<?> preloadTask;
    private boolean usingMedia3;
    /**
     * True while a seek back to startupPosition runs because playback began ahead of it;
     * videoReady and the first-frame reveal wait until the seek completes.
     */
    private boolean startupCorrection;
    /**
     * Limits that corrective seek to one per episode start.
     */
    private boolean startupRewound;
    /**
     * True between surfaceCreated and surfaceDestroyed; sources attach and playback starts only
     * while it is set.
     */
    private boolean surfaceReady;
    /**
     * Position the current start aims for; tick shows it instead of the player's position until
     * the first frame appears.
     */
    private int startupPosition;
    private boolean restEnforced;
    private TextView restSeconds;
    /**
     * 0 until the pre-rest warning notice has been shown for the current countdown, then 1;
     * hideRestCountdown resets it so a later countdown warns again.
     */
    private int restStage;
    private int seekVersion;
    /**
     * Pending seek target in ms shown on the timeline, or -1; while it is set, tick stops
     * overwriting the timeline and the time labels.
     */
    private int seekPreview = -1;
    private final List<Bullet> bullets = new ArrayList<>();
    /**
     * Index of the next bullet to emit and the last position seen, which detects backward jumps;
     * bulletSid and bulletVid name the series and episode the loaded bullets belong to.
     */
    private int bulletNext;
    private int bulletLastPosition;
    private String bulletSid;
    private String bulletVid;
    /**
     * True when bullets carry server offsets; otherwise feedDanmaku spreads them evenly over the
     * episode.
     */
    private boolean bulletsTimed;
    private DanmakuView danmaku;
    /**
     * True when bullets from the previous episode of the same series are still on screen, so
     * refreshPauseState keeps them moving before the new first frame.
     */
    private boolean danmakuFlowing;
    private AmbientLight ambient;
    private final List<TextView> rangeTabs = new ArrayList<>();
    /**
     * Posted 450 ms after the last seekBy, so repeated presses add up to a single player seek.
     */
    private final Runnable commitSeek = this::commitPendingSeek;
    private final List<TextView> episodeCells = new ArrayList<>();

    /**
     * Current start watchdog; each monitorStart, releasePlayer and beginEpisodeSwitch removes the
     * previous one first.
     */
    private Runnable startMonitor;
    private long lastEpisodeTapAt;
    private int lastEpisodeTapKey;
    /**
     * Vid the running preloadTask is warming; playAt keeps that task alive when switching to
     * exactly this episode. Volatile because the task itself rewrites it for a next-season target.
     */
    private volatile String preloadEpisodeVid;
    /**
     * Lag reports since the current episode started; any report blocks the 30 s quality
     * confirmation in videoReady.
     */
    private int performanceLagEvents;
    /**
     * Time of the last automatic downgrade to 720P; a further downgrade waits 2 minutes.
     */
    private long lastPerformanceDowngradeAt;
    /**
     * Time of the last accepted video-sync report, for the 2.5 s throttle in recoverVideoSync;
     * playAt resets it to 0.
     */
    private long lastVideoSyncRecoveryAt;
    /**
     * Set early in onDestroy and read by worker threads to abandon their work, hence volatile.
     */
    private volatile boolean destroyed;
    private final List<Series> feedList = new ArrayList<>();
    /**
     * Series ids already added to feedList in this session, so later pages never repeat them.
     */
    private final Set<String> feedSeen = new HashSet<>();
    /**
     * False once the server reports no more pages or too many consecutive pages brought nothing
     * new.
     */
    private boolean feedMore = true;
    /**
     * Position of the shown item in feedList, -1 before the first feedShow.
     */
    private int feedIndex = -1;
    /**
     * Feed position (with its direction) requested beyond the loaded list; loadFeed shows it when
     * the next page arrives, -1 when none.
     */
    private int feedWant = -1;
    private int feedWantDir = 1;
    /**
     * Signature of the values last written by refreshFeedInfo; an identical signature skips the
     * rewrite, and beginFeedPlayback clears it to force one.
     */
    private String feedShownKey = "";
    /**
     * Cursor for the next recommendation page, taken from the previous response.
     */
    private int feedCursor;
    /**
     * Consecutive pages that added no series. From 4 on, recently shown series are let back in,
     * and a fifth such page stops paging.
     */
    private int feedEmptyPages;
    /**
     * Automatic skips after playback errors; showError skips to the next item at most twice in a
     * row, and a user switch or a shown first frame resets it.
     */
    private int feedErrors;
    /**
     * Whether the embedded feed currently fills the screen; changes are reported through
     * onPlaybackFullscreenChanged.
     */
    private boolean feedFullscreen;
    /**
     * Whether the series had history before this visit, and whether writing history is allowed
     * yet; see feedCanRecordHistory.
     */
    private boolean feedHadHistory;
    private boolean feedHistoryCommitted;
    private View feedHints;
    private TextView feedIntro;
    private FrameLayout feedLayer;
    /**
     * Guards loadFeed so only one page request is in flight.
     */
    private boolean feedLoading;
    private FrameLayout feedMask;
    /**
     * True while the embedded feed shows its mask; chrome, clock, mini bar and pause badge stay
     * hidden and focus is blocked.
     */
    private boolean feedMasked;
    private TextView feedMeta;
    private boolean feedMode;
    /**
     * Series and vid being warmed by feedPreloadTask; warmFeedNext keeps a still-running task for
     * the same series instead of starting another.
     */
    private volatile String feedPreloadSeriesId;
    private Future<?> feedPreloadTask;
    private volatile String feedPreloadVid;
    private boolean feedReturn;
    /**
     * Incremented by each feedShow; a curtain callback begins playback only if no later feedShow
     * happened meanwhile.
     */
    private int feedSwitchToken;
    /**
     * Time of the last feed switch; up or down presses within 350 ms of it are swallowed.
     */
    private long feedSwitchedAt;
    /**
     * Marks the next changePlaybackIntent as an in-feed or next-season switch, which keeps feed
     * state and may keep the running player.
     */
    private boolean feedSwitching;
    private TextView feedTags;
    private TextView feedTitle;
    /**
     * Posted 4 s after showFeedInfo; leaves the info up while a drawer or dialog is open.
     */
    private final Runnable hideFeedInfo = () -> {
        if (feedMode && !overlayOpen()) hideChrome();
    };
    private final Runnable feedBlur = () -> {
        if (feedMode && !overlayOpen()) hideChrome();
    };

    /**
     * Season shown in the episode drawer; it can differ from the playing season, which stays in
     * seriesDetail and episodes until a cell is chosen.
     */
    private Repo.Detail browseDetail;
    private List<Episode> browseEpisodes;
    private LinearLayout upNext;
    private View upNextFill;
    private TextView upNextTitle;
    /**
     * Set when the viewer cancels up-next or turns autoplay off; it stops up-next, warmup and
     * automatic advance for the current episode, and playAt clears it.
     */
    private boolean upNextCancelled;
    /**
     * Updates the clock and reposts itself 50 ms past the next full minute; for example at 45.3 s
     * into a minute it waits 60000 - 45300 + 50 = 14750 ms.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (clockView == null) return;
            clockView.setText(new SimpleDateFormat("HH:mm", Locale.CHINA)
                    .format(new Date()));
            ui.removeCallbacks(this);
            ui.postDelayed(this, (60_000 - System.currentTimeMillis() % 60_000) + 50);
        }
    };

    /**
     * When true the speed survives episode changes and is stored as play_speed; otherwise playAt
     * resets the speed to 1 on every new episode.
     */
    private boolean speedLocked;

    /**
     * Playback should start once the activity is in the foreground and the surface exists again;
     * resumeAfterSurfaceReady consumes it.
     */
    private boolean resumeAfterPause;

    private TextView rewindButton, forwardButton, speedButton;
    /**
     * Generation counter for playback attempts. Anything that starts, restarts or abandons media
     * increments it, and every asynchronous result compares the value it captured before acting.
     */
    private volatile int sequence;
    /**
     * Bytes received by the stream being opened, written from the stream's callback thread only
     * while its attempt is current; feeds the loading meter when no stream is attached yet.
     */
    private volatile long openingReceivedBytes;
    private String browseSeriesId;
    /**
     * Incremented for each season lookup and on drawer open and close; late season results
     * carrying an older id are dropped.
     */
    private int browseSeasonRequest;
    private List<Repo.Season> browseSeasons;

    /**
     * Native metrics sampling state: time of the last sample, of the last log line, and the
     * position and time of the last valid data point.
     */
    private long lastMetricsSampleAt;
    private long lastMetricsLogAt;
    private long lastMetricsPosition;
    private long lastMetricsDataAt;
    /**
     * Loading-meter speed window: when it started, the byte count at that time, and the stream it
     * belongs to.
     */
    private long measuredAt;
    private long measuredBytes;
    private StreamingSource measuredSource;

    private int compatSequence = -1;
    /**
     * True when the current pick could not satisfy the preferred quality under the ceiling and
     * fell back to another compatible gear; decoder failures then go straight to the error panel
     * and lag downgrades are skipped.
     */
    private volatile boolean forcedAboveCeiling;
    /**
     * Sequence the pending source was prepared for; attachPending ignores a pending source left
     * from an older attempt.
     */
    private int pendingSequence;
    /**
     * Compatibility rung used for decoding; fallback raises it once on decoder failure and playAt
     * resets it unless retainRung. Volatile because pool threads read it through effectiveCeiling.
     */
    private volatile int rung;
    /**
     * True while restartWithFreshProfile waits for its refresh, so an overlapping call is ignored;
     * profileRefreshes allows one refresh per episode start.
     */
    private boolean profileRefreshInFlight;
    private int profileRefreshes;

    /**
     * Shared by all instances: how many rungs reached through a start timeout were recorded as
     * one-off; a 30 s lag-free run above 720P resets it.
     */
    private static int timeoutDowngrades;

    /**
     * True between resumePlayback and pausePlayback.
     */
    private boolean foreground;
    /**
     * Set when pausePlayback or releaseForExternalPlayback released the player; resumePlayback
     * rebuilds it at backgroundResumePosition with the remembered pause state.
     */
    private boolean releasedForBackground;
    private boolean backgroundWasPaused;
    private int backgroundResumePosition;
    /**
     * position_ms extra of the current intent; consumed by the first playAt that is not an
     * internal restart.
     */
    private int pendingResumePosition;
    /**
     * Pause state and position to apply on the next prepare; onPrepared uses and then clears both.
     */
    private boolean restorePaused;
    private int restorePosition;
    /**
     * Whether an embedded host currently shows this player; chrome, touch info and recovery are
     * held back while it is false.
     */
    private boolean embeddedActive;
    /**
     * Intent for embedded hosts, which do not use the activity's own intent; see playbackIntent.
     */
    private Intent embeddedIntent;
    private static final long SWITCH_COVER_DELAY_MS = 400;

    // 切集过渡：旧画面截图、切换封面与动画
    private Bitmap outgoingBitmap;
    private FrameLayout outgoingFrame;
    private ImageView outgoingImage;
    private ImageView switchCover;
    private String pendingSwitchCover;
    /**
     * Slide direction stashed for the next first frame; 0 means no slide.
     */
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
    /**
     * Position when the error panel appeared; a retry resumes there.
     */
    private int errorPosition;
    private PlaybackError shownError;
    /**
     * An error or a hide happened while the embedded player was not shown; showEmbeddedPlayback
     * restarts at parkedPosition.
     */
    private boolean parkedError;
    private int parkedPosition;
    /**
     * Position and vid to resume with once waitForNetwork sees the network back.
     */
    private int recoveryPosition;
    private String recoveryVid;
    private boolean waitingForNetwork;

    // 数字键跳集
    private TextView jumpHint;
    /**
     * True while a typed number waits for jumpCommit; pressing OK then plays it at once instead of
     * only selecting it.
     */
    private boolean jumpPending;
    /**
     * Typed episode number, at most 4 digits with leading zeros stripped.
     */
    private String jumpBuffer = "";
    /**
     * Runs 1.2 s after the last digit and selects the episode in the grid without starting it.
     */
    private final Runnable jumpCommit = () -> {
        jumpPending = false;
        jumpTo(false);
    };

    /**
     * Shows the loading panel once the grace period ends, but only if loading is still requested
     * and the activity is visible, then starts the 500 ms meter.
     */
    private final Runnable delayedLoading = () -> {
        if (loadingRequested && !destroyed && foreground) {
            loading.setVisibility(View.VISIBLE);
            updateLoadingMeter();
            ui.removeCallbacks(this.loadingTick);
            ui.postDelayed(this.loadingTick, 500);
        }
    };

    /**
     * Keeps the meter current while the panel is visible; stops on its own when the panel hides,
     * the activity leaves the foreground or is destroyed.
     */
    private final Runnable loadingTick = new Runnable() {
        @Override public void run() {
            if (destroyed || !foreground || loading == null
                    || loading.getVisibility() != View.VISIBLE) return;
            updateLoadingMeter();
            ui.postDelayed(this, 500);
        }
    };

    // 播放中每 500ms 刷新进度、弹幕、遥控状态，并每 5s 保存一次进度
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Ends the loop once the player is reset or released; onPrepared posts it again for
            // the next source.
            if (!prepared || player == null) return;
            try {
                int duration = player.getDuration();
                // Before the first frame the player may still report 0 or a pre-seek value, so the
                // start target is shown instead.
                int position = firstFrame ? player.getCurrentPosition() : startupPosition;
                if (duration > 0) lastKnownDuration = duration;
                if (duration > 0 && seekPreview < 0) {
                    // The timeline runs 0-1000; for example 90 000 ms of 1 800 000 ms gives 50.
                    timeline.setProgress((int) (position * 1000L / duration));
                }
                if (miniFill != null && duration > 0) {
                    miniFill.setScaleX(Math.max(0f, Math.min(1f, (float) position / duration)));
                }
                refreshMiniBar();
                if (seekPreview < 0) setTimes(position, duration);
                updateUpNext(position, duration);
                refreshFeedInfo();
                // Bullets only advance while the picture is up and playing, so nothing piles up
                // during loading or pause.
                if (!paused && firstFrame) feedDanmaku(position, duration);
                PlaybackControl.update(seriesTitle, episodes.get(index).index, position, duration, paused);
                captureNativeFrameMetrics(sequence, player, position);
                // Progress is written at most every 5 s; savePlaybackPosition itself refuses until
                // the first frame.
                if (SystemClock.elapsedRealtime() - progressSavedAt >= 5000) savePlaybackPosition();
            } catch (IllegalStateException ignored) {
            }
            ui.postDelayed(this, 500);
        }
    };

    // 每秒检查休息模式与连续观看提醒
    private final Runnable careTick = new Runnable() {
        @Override public void run() {
            // Removing first keeps a single loop even when resumePlayback posts it again.
            ui.removeCallbacks(this);
            if (destroyed || isFinishing()) return;
            long now = System.currentTimeMillis();
            // 0 means rest is due now, a positive value is the countdown in ms, and anything else
            // means no rest is pending, which falls through to the watch-time checks.
            long untilRest = RestMode.msUntilRest();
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
                // A non-null label means an on-the-hour badge is due now.
                String clock = WatchCare.clockDue(now);
                if (clock != null) showClock(clock);
                // A positive result is the watched duration for which a reminder is due now.
                int watched = WatchCare.onWatching(now);
                if (watched > 0) {
                    String message = "已连续观看 " + WatchCare.durationLabel(watched) + "，请适当休息";
                    // 整点报时还在显示时，等它显示满 5 秒再提示
                    long wait = clockShownAt > 0
                            ? Math.max(0, clockShownAt + 5000 - SystemClock.uptimeMillis()) : 0;
                    if (wait > 0) {
                        ui.postDelayed(() -> {
                            // The delayed notice is dropped if the rest countdown appeared in the
                            // meantime.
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

    /**
     * Polls every 2 s while waitingForNetwork. Once online it drops the cached play info for the
     * failed vid and replays the current episode, which resumes at the position
     * waitForNetwork(int, int, String) stored because that call set keepRate.
     */
    private final Runnable waitForNetwork = new Runnable() {
        @Override public void run() {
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
     * Registered with Session.listen in buildUi and removed in onDestroy; runs its check on the UI
     * thread and leaves playback once login has expired.
     */
    private final Runnable sessionWatcher = () -> runOnUiThread(() -> {
        if (!isFinishing() && !Session.loggedIn()) {
            Toast.makeText(this, "登录已过期，请重新扫码登录", Toast.LENGTH_LONG).show();
            exitPlayback();
        }
    });

    /**
     * Posted 400 ms after showSwitchCover; does nothing if the first frame already arrived, so
     * fast switches never flash the poster.
     */
    private final Runnable delayedSwitchCover = () -> {
        if (destroyed || !foreground || firstFrame || failed || switchCover == null) return;
        sw("switchCover SHOW (delayed)");
        if (pendingSwitchCover != null && !pendingSwitchCover.isEmpty()) {
            ImageLoader.load(pendingSwitchCover, switchCover, 1080, 1080);
        } else {
            switchCover.setImageDrawable(null);
        }
        switchCover.animate().cancel();
        pendingSlideDir = 0;
        switchCover.setTranslationY(0f);
        if (switchCover.getVisibility() != View.VISIBLE) {
            switchCover.setAlpha(0f);
            switchCover.setVisibility(View.VISIBLE);
            switchCover.animate().alpha(1f).setDuration(180).start();
        } else {
            switchCover.setAlpha(1f);
        }
    };

    /**
     * Posted 6 s after the curtain goes up, so a reveal that never succeeds cannot leave the
     * frozen frame on screen.
     */
    private final Runnable curtainSafety = () -> {
        sw("curtain safety drop");
        lowerCurtain(null, false);
    };

    /**
     * One danmaku comment: its text, offset into the episode in ms (0 when the server sent none)
     * and like count, passed on to the danmaku view.
     */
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

    /**
     * A locally cached episode file and the gear it was fetched at.
     */
    private static final class Clip {
        final File file;
        final Gear gear;

        Clip(File file, Gear gear) {
            this.file = file;
            this.gear = gear;
        }

        /**
         * Files of 1024 bytes or less are treated as missing so a truncated download is not
         * played.
         */
        boolean exists() { return file.isFile() && file.length() > 1024; }
    }

    /**
     * A stream opened and started ahead of time for one vid. readyAt is taken after warmStart, and
     * takeWarmed and hasWarmed discard entries 240 000 ms (4 minutes) old or older.
     */
    private static final class WarmedClip {
        final String vid;
        final Gear gear;
        final StreamingSource source;
        final long readyAt;

        WarmedClip(String vid, Gear gear, StreamingSource source) {
            this.vid = vid;
            this.gear = gear;
            this.source = source;
            this.readyAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Embedded hosts stop after screen adaptation and build lazily through embeddedFeedView;
     * RestMode.enforce returning true also stops here so nothing starts during an enforced rest.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.adaptScreen(this);
        if (isEmbeddedPlaybackHost()) return;
        if (RestMode.enforce(this)) return;
        initializePlayback(getIntent(), false);
    }

    /**
     * Screen adaptation is reapplied; the view tree and player are kept as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Ui.adaptScreen(this);
    }

    /**
     * Subclasses that embed the player in another screen return true; this changes key dispatch,
     * lifecycle release, chrome and exit paths throughout.
     */
    protected boolean isEmbeddedPlaybackHost() {
        return false;
    }

    /**
     * Embedded hosts keep their own intent; standalone uses the activity intent, which
     * changePlaybackIntent replaces through setIntent.
     */
    public Intent playbackIntent() { return embeddedIntent != null ? embeddedIntent : getIntent(); }

    /**
     * Shared setup for both hosts; nested is true only when called through embeddedFeedView.
     */
    private void initializePlayback(Intent intent, boolean nested) {
        if (nested) embeddedIntent = intent;
        Ui.applyTheme(this);
        // Any PlaybackWarmup work is cancelled before this player starts its own.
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
        if (prefer == null) prefer = "720p";
        speedLocked = App.prefs().getBoolean("speed_lock", false);
        // A locked speed survives app restarts through play_speed; an unlocked one always starts
        // at 1.
        playbackSpeed = speedLocked ? App.prefs().getFloat("play_speed", 1f) : 1f;
        // Feed mode only when the intent asks for it and names no series; a series id takes
        // precedence.
        feedMode = playbackIntent().getBooleanExtra("feed", false)
                && (seriesId == null || seriesId.isEmpty());
        PlaybackDiagnostics.event("playback_open", "embedded=" + nested + " feed=" + feedMode
                + " index=" + index);
        // buildUi has to come before loading, because loadSeries and loadFeed immediately touch
        // the loading, title and subtitle views.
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

    /**
     * Builds the whole view tree in code. Children are added bottom to top, so later views draw
     * over earlier ones, and the transition layers inserted at fixed indices further down stay
     * under the curtain, danmaku, chrome and panels.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.setFocusableInTouchMode(true);
        surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        // 点画面：刷剧流显示信息，否则切换控制层。
        surface.setOnClickListener(v -> {
            if (feedMode) { showFeedInfo(); return; }
            if (chromeVisible) hideChrome(); else revealControls();
        });
        // The ambient light sits behind the surface and is driven from it; fitVideoSize and
        // resumePlayback tell it when the video is letterboxed.
        ambient = new AmbientLight(this);
        ambient.attach(surface);
        root.addView(ambient, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The curtain covers the whole root with a frozen frame during feed switches and never
        // takes focus.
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
        // In feed mode the time label is left out of this row; buildFeedUi places it in the feed
        // layer instead.
        if (!feedMode) progress.addView(time);

        // Progress is kept in permille, so tick, seekBy and the buffering listener scale values to
        // 0-1000.
        timeline = new ProgressTrack(this);
        timeline.setMax(1000);
        timeline.setId(View.generateViewId());
        LinearLayout.LayoutParams timelineParams = Ui.lp(0, dp(20), 1);
        timelineParams.leftMargin = dp(10);
        timelineParams.rightMargin = dp(10);

        // The timeline itself is not placed in this row; the spacer keeps its slot, and
        // buildGlassChrome moves the timeline into the glass seek bar.
        View timelineSpacer = new View(this);
        progress.addView(timelineSpacer, Ui.lp(0, 1, 1));

        remain = text("-00:00", 13, 0xB3FFFFFF, true);
        remain.setFontFeatureSettings("tnum");
        remain.setMinWidth(dp(52));
        remain.setGravity(Gravity.RIGHT);
        // In feed mode the whole progress row is left out of the deck.
        if (!feedMode) { progress.addView(remain); deck.addView(progress, Ui.lp(-1, -2)); }
        readyHint = text("", 12, 0xB3FFFFFF, false);
        LinearLayout.LayoutParams hintParams = Ui.lp(-2, -2);
        hintParams.topMargin = dp(2);
        hintParams.leftMargin = dp(62);
        deck.addView(readyHint, hintParams);

        LinearLayout transport = Ui.row(this);
        transport.setGravity(Gravity.CENTER_VERTICAL);
        transport.setClipChildren(false);
        transport.setClipToPadding(false);

        previousButton = addControl(transport, "", 14, false,
                () -> playAt(index - 1));
        rewindButton = addControl(transport, "", 25, false, () -> seekBy(-10_000));
        playButton = addControl(transport, "", 12, false, this::togglePause);
        forwardButton = addControl(transport, "", 26, false, () -> seekBy(10_000));
        nextButton = addControl(transport, "", 9, false, this::nextEpisode);

        // Transport buttons are squared to 44 dp with no gap between icon and text.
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

        // Added after the spacer, so these line up at the right edge of the row.
        episodeButton = addControl(transport, "选集", 13, false,
                this::openEpisodes);
        speedButton = addControl(transport, "倍速 1.0×", 21, false,
                this::openSpeed);
        qualityButton = addControl(transport, "720P", 22, false,
                this::openQuality);
        // The label reflects the stored on/off setting at build time; resumePlayback,
        // afterDanmakuChange and danmakuSettingsChanged refresh it later.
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
            commentButton = addControl(transport, "更多", 35, false,
                    this::openPlaybackSettings);
        }

        root.addView(deck, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        deck.setVisibility(View.INVISIBLE);
        // The glass chrome is built before updateSettingsLabels, because refreshMenu writes into
        // the menu items it creates.
        buildGlassChrome();
        updateSettingsLabels();

        // Central play/pause button; its focus listener repaints it and keeps the menu awake
        // through scheduleHide.
        centerToggle = new FrameLayout(this);
        centerToggle.setFocusable(true);
        centerToggle.setFocusableInTouchMode(true);
        centerToggle.setClickable(true);
        centerToggle.setContentDescription("播放或暂停");
        centerToggle.setBackground(Ui.roundStroke(this, 0x59000000, 36, 0x40FFFFFF, 1));
        centerToggleIcon = new IconView(this, IconView.PAUSE, 28);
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
        // The bar stays indeterminate until the player reports buffering; see updateLoadingMeter.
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
        // Keeps the centre button above the loading panel added just before it.
        centerToggle.bringToFront();

        // Dim layer behind the episode drawer; a tap outside the drawer closes it, while the
        // clickable drawer swallows its own taps.
        episodeOverlay = new FrameLayout(this);
        episodeOverlay.setBackgroundColor(0x99000000);
        episodeOverlay.setVisibility(View.GONE);
        episodeOverlay.setOnClickListener(v -> closeEpisodes());
        root.addView(episodeOverlay, new FrameLayout.LayoutParams(-1, -1));
        buildOverlays();
        // Embedded hosts do not own the window; they obtain root through embeddedFeedView and
        // place it themselves.
        if (!isEmbeddedPlaybackHost()) setContentView(root);

        Session.listen(sessionWatcher);
        // 换片用的遮罩层插在画面层正上方（索引 1~3）。
        incomingMask = new View(this);
        incomingMask.setBackgroundColor(0xFF000000);
        incomingMask.setVisibility(View.GONE);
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
        // Chrome starts hidden; the deck also blocks focus for its children so remote navigation
        // cannot land on invisible buttons.
        chromeVisible = false;
        top.setVisibility(View.INVISIBLE);
        deck.setVisibility(View.INVISIBLE);
        deck.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        centerToggle.setVisibility(View.GONE);
        if (!isEmbeddedPlaybackHost()) root.requestFocus();
    }

    /**
     * Creates a deck button with a fresh view id, wires the click to run the action and keep the
     * chrome awake, and records it in controls. The 8 dp gap applies only to a labelled button
     * that follows another TextView.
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
        if (value.length() > 0 && parent.getChildCount() > 0
                && parent.getChildAt(parent.getChildCount() - 1) instanceof TextView) params.leftMargin = dp(8);
        parent.addView(button, params); controls.add(button);
        // On focus the button records itself as last focused, cancels any pending hide and
        // repaints; the play button's icon follows the pause and ended state rather than its
        // build-time icon.
        button.setOnFocusChangeListener((v, focused) -> {
            if (focused) { lastControlId = v.getId(); ui.removeCallbacks(hideTask); }
            playbackButtonState(button, focused);
            int activeIcon = button == playButton
                    ? (paused || ended ? 4 : 12) : icon;
            Ui.icon(button, activeIcon, button.getCurrentTextColor(), 20);
            // 已收藏时追剧图标改为实心。
            if (button == favoriteButton && Store.isFavorite(seriesId)
                    && button.getCompoundDrawables()[0] instanceof IconDrawable) {
                ((IconDrawable) button.getCompoundDrawables()[0]).setFilled(true);
            }
            // Icon-only buttons keep no gap between the icon and their empty text.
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

    /**
     * Shows the title bar and glass menu and dims bullets to 20% so they do not compete with the
     * chrome; an already showing menu keeps its current selection. Skipped for a hidden embedded
     * host or a masked feed.
     */
    private void showChrome() {
        if (isEmbeddedPlaybackHost() && !embeddedActive) return;
        if (feedMasked || glassMenu == null) return;
        chromeVisible = true;
        if (danmaku != null) { danmaku.animate().cancel(); danmaku.animate().alpha(.2f).setDuration(180).start(); }
        if (feedLayer != null) feedLayer.setVisibility(View.INVISIBLE);
        top.setVisibility(View.VISIBLE);
        top.animate().cancel();
        top.animate().alpha(1).setDuration(160).start();
        refreshMenu();
        glassMenu.show(glassMenu.isShowing() ? glassMenu.selectedIndex() : 0);
        // Focus left on a hidden deck control, the centre button or the timeline, or nowhere, goes
        // to root so keys pass through playbackKey and the menu.
        View focused = focusedView();
        if (focused == null || controls.contains(focused)
                || focused == centerToggle || focused == timeline) root.requestFocus();
    }

    private void revealControls() {
        showChrome();
        refreshPauseState();
    }

    /**
     * Returns the chrome to its state before a dialog or drawer; when hiding, focus goes to root
     * unless the feed is masked.
     */
    private void restoreChrome(boolean visible, View previous) {
        if (isEmbeddedPlaybackHost() && !embeddedActive) return;
        if (visible) showChrome();
        else { hideChrome(); if (!feedMasked) root.requestFocus(); }
    }

    /**
     * Cancels any posted hideTask and pokes the glass menu, whose onHidden callback set in
     * buildGlassChrome hides the rest of the chrome together with it.
     */
    private void scheduleHide() { ui.removeCallbacks(hideTask); if (glassMenu != null) glassMenu.poke(); }

    /**
     * Restores bullet opacity to the user's setting, returns focus from hidden controls to root
     * and fades the title bar; the bar becomes invisible only if the chrome is still hidden when
     * the fade ends.
     */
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
        top.animate().alpha(0).setDuration(180).withEndAction(() -> {
            if (!chromeVisible) top.setVisibility(View.INVISIBLE);
        }).start();
        if (glassMenu != null) glassMenu.hide();
    }

    /**
     * Read on every call, so a change made in settings applies at the next applyOverlayPrefs.
     */
    static boolean clockEnabled() {
        return App.prefs().getBoolean("player_clock", false);
    }

    static boolean progressPinned() {
        return App.prefs().getBoolean("player_progress_pinned", false);
    }

    /**
     * Builds the floating seek bar, the mini progress line, the clock, the pause badge and the
     * glass menu; the seek bar takes over the timeline created in buildUi.
     */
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
        IconView pauseGlyph = new IconView(this, IconView.PLAY, 30);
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
        // overlayOpen is handed to the menu as its hold condition, so it is evaluated while a
        // drawer or dialog is open.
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

    /**
     * Trims one trailing zero from two decimals: 1.0 gives "1.0x", 1.5 gives "1.5x", 0.75 and 1.25
     * keep both digits.
     */
    private String speedLabel(float speed) {
        return String.format(Locale.US, "%.2f", speed).replaceAll("0$", "") + "x";
    }

    /**
     * Writes current speed, quality and favourite state into the menu items; quality shows the
     * playing gear only once prepared, otherwise the preference.
     */
    private void refreshMenu() {
        if (glassMenu == null) return;
        menuSpeed.sub(speedLabel(playbackSpeed) + (speedLocked ? " 锁" : ""));
        menuQuality.sub(prepared && activeGear != null ? activeGear.shortSide() + "P"
                : (prefer == null ? "720P" : prefer.toUpperCase(Locale.US)));
        // Favorited = filled icon.
        boolean fav = seriesId != null && Store.isFavorite(seriesId);
        menuFavorite.title(fav ? "已收藏" : "收藏").filled(fav).current(fav);
    }

    /**
     * Fades the seek bar in over everything and, unless paused, schedules it to hide 2.5 s later;
     * refreshMiniBar hides the mini line while the full bar is up.
     */
    private void showSeekBar() {
        if (seekBar == null) return;
        ui.removeCallbacks(seekBarHide);
        seekBar.animate().cancel();
        if (seekBar.getVisibility() != View.VISIBLE) {
            seekBar.setAlpha(0f);
            seekBar.setVisibility(View.VISIBLE);
        }
        seekBar.bringToFront();
        refreshMiniBar();                // full seek bar up → mini bar defers to it
        seekBar.animate().alpha(1f).setDuration(140).start();
        if (!paused) ui.postDelayed(seekBarHide, 2500L);
    }

    /**
     * Applies the clock preference and refreshes the mini bar; a shown clock is updated at once
     * and then once a minute by clockTick.
     */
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

    /**
     * The mini line needs the preference, a prepared and visible picture, the foreground, no
     * error, no feed mask and no full seek bar. Returning when visibility is unchanged avoids a
     * bringToFront on every tick.
     */
    private void refreshMiniBar() {
        if (miniBar == null) return;
        boolean show = progressPinned() && prepared && firstFrame && !failed
                && foreground && !feedMasked &&
                (seekBar == null || seekBar.getVisibility() != View.VISIBLE);
        int visibility = show ? View.VISIBLE : View.GONE;
        if (miniBar.getVisibility() == visibility) return;
        miniBar.setVisibility(visibility);
        if (show) miniBar.bringToFront();
    }

    private void hideSeekBarSoon(long delay) {
        ui.removeCallbacks(seekBarHide);
        ui.postDelayed(seekBarHide, delay);
    }

    /**
     * Pause toggle from a key or the remote; pausing keeps the seek bar up with the position,
     * resuming hides it after 900 ms.
     */
    private void togglePauseByUser() {
        togglePause();
        if (paused && !ended) showSeekBar();
        else hideSeekBarSoon(900L);
    }

    /** Toggles 2x playback; a second toggle restores the previous speed. */
    private void toggleBoost() {
        // Boost active: restore the remembered speed. Otherwise remember the current speed and
        // switch to 2x.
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
        // Clearing episodeChromeBefore after opening makes the drawer close into plain video
        // rather than back into the menu.
        if (episodes == null || episodes.isEmpty() || degraded) openSeriesDetail();
        else { openEpisodes(); episodeChromeBefore = false; }
    }

    /** Opens the series detail without autoplay. */
    private void openSeriesDetail() {
        // Without a series id there is nothing to open yet. Embedded hosts handle it through the
        // hook; standalone saves progress, brings RootActivity to the top with the detail request
        // and finishes this activity.
        if (seriesId == null || seriesId.isEmpty()) { notice("剧集信息还在加载"); return; }
        hideChrome();
        String cover = playbackIntent().getStringExtra("cover");
        if (isEmbeddedPlaybackHost()) {
            playbackOpenDetail(seriesId, seriesTitle, cover);
            return;
        }
        savePlaybackPosition();
        startActivity(new Intent(this, RootActivity.class)
                .putExtra("open_detail", seriesId)
                .putExtra("open_detail_title", seriesTitle)
                .putExtra("open_detail_cover", cover)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Same pattern as openSeriesDetail, asking RootActivity for tab 0 instead of a detail page.
     */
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

    /**
     * Loads the series and starts playback. Captures the request before anything asynchronous and
     * uses the in-memory detail when present; otherwise fetches it on the io executor.
     */
    private void loadSeries() {
        final String requestedSeries = seriesId;
        final String requestedVid = playbackIntent().getStringExtra("vid");
        final int requestedIndex = index;
        final int requestedNumber = playbackIntent().getIntExtra("episode_no", 1);
        // Incrementing invalidates callbacks of every earlier attempt; the fetch result below
        // applies only if this stays the newest.
        final int seqNo = ++sequence;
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
                    // Details failed but a vid was requested: play that vid alone as a degraded
                    // one-episode list instead of failing.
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
                    // Connectivity decides whether the failure shows as a series error or as
                    // offline.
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
        // For example in feed mode without history, list index 0 at 8 000 ms stays unrecorded; at
        // 10 000 ms, or on list index 1, it becomes allowed and feedHistoryCommitted keeps it
        // allowed afterwards.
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
        // History counts only if the saved list index is 1 or more, i.e. the viewer had reached at
        // least the second episode.
        feedHadHistory = watched != null && watched.episodeIndex >= 1;
        // Writing is allowed at once outside feed mode, with prior history, or when starting past
        // the first episode.
        feedHistoryCommitted = !feedMode || feedHadHistory ||
                firstIndex >= 1;
        index = firstIndex;
        if (firstVid != null && !firstVid.isEmpty()) {
            boolean found = false;
            // A requested vid found in the list overrides the requested index.
            for (int i = 0; i < episodes.size(); i++) if (firstVid.equals(episodes.get(i).vid)) { index = i; found = true; break; }
            // The vid is missing from the loaded list: play it alone and mark the session
            // degraded.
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
        // Clamps the index: 12 with 10 episodes plays 9. An empty list gives 0, and playAt then
        // shows the unavailable error.
        playAt(Math.max(0, Math.min(index, episodes.size() - 1)));
    }

    /**
     * Loads the gear list for an episode. Callers for the same vid share one task, because
     * FutureTask.run on an already started task returns at once and get() waits for the first run.
     * The result becomes the newest entry of qualityChoices.
     */
    private List<Gear> gearsFor(final Episode episode) throws Exception {
        final String vid = episode.vid;
        FutureTask<List<Gear>> task = new FutureTask<>(() -> Repo.play(vid, 2));
        FutureTask<List<Gear>> previous = models.putIfAbsent(vid, task);
        if (previous != null) task = previous;
        try {
            task.run();
            List<Gear> gears = task.get();
            synchronized (qualityChoices) {
                qualityChoices.remove(vid);
                qualityChoices.put(vid, gears);
                while (qualityChoices.size() > 6) qualityChoices.remove(qualityChoices.keySet().iterator().next());
            }
            return gears;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Unwraps the task's failure so callers see the original exception type; non-Exception
            // causes are wrapped in an IOException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("加载播放源失败", cause);
        } finally {
            // Removes the shared entry only if it still maps to this finished task.
            if (task.isDone()) models.remove(vid, task);
        }
    }

    /**
     * Returns the cached clip when its file still exists and was fetched at the chosen definition;
     * otherwise fetches a new file through VideoCache.prepare and remembers it for the vid.
     */
    private Clip prepareClip(Episode target, VideoCache.Progress progress) throws Exception {
        List<Gear> gears = gearsFor(target);
        Gear gear = pickPlaybackGear(gears, true);
        Clip cached = clips.get(target.vid);
        if (cached != null && cached.exists() && gear != null &&
                Objects.equals(cached.gear.definition, gear.definition)) return cached;
        if (gear == null) throw new IllegalStateException("没有可用播放源");
        File file = VideoCache.prepare(App.ctx(), target.vid, gear, progress);
        Clip clip = new Clip(file, gear);
        clips.put(target.vid, clip);
        return clip;
    }

    /**
     * Lower of the current ceiling and the rung's own ceiling; for example 1080 and 720 give 720.
     */
    private int effectiveCeiling() {
        return Math.min(playbackCeiling, PlaybackCompatibility.ceiling(rung));
    }

    /**
     * Network is suspected when the active or pending stream failed within the last 12 s, or when
     * no frame has shown yet and that stream has received under 128 KiB (131 072 bytes).
     */
    private boolean networkSuspect() {
        StreamingSource source = stream != null ? stream : pendingStream;
        if (source != null && source.failedRecently(12_000L)) return true;
        long received = source != null ? source.receivedBytes() : openingReceivedBytes;
        return !firstFrame && source != null && received < 128L * 1024L;
    }

    /**
     * Where a restart should resume: the live position once a frame has shown, otherwise the start
     * target; never negative.
     */
    private int restartPosition() {
        int out = startupPosition;
        if (prepared && player != null && firstFrame) {
            try { out = player.getCurrentPosition(); } catch (IllegalStateException ignored) {}
        }
        return Math.max(0, out);
    }

    /**
     * Central recovery for playback failures, run on the UI thread with the failing attempt's
     * sequence. Each branch either schedules a restart that keeps the rung and counters, or shows
     * the error panel.
     */
    private void fallback(int seqNo, Exception cause) {
        // Late failures of older attempts, after destruction, or once the error panel is up are
        // ignored.
        if (seqNo != sequence || destroyed || failed) return;
        // A hidden embedded player does not recover now; it remembers the position once and
        // restarts when shown again.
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
        // Position and vid are taken before any restart clears player state.
        int recoveryPosition = restartPosition();
        String recoveryVid = episodes != null && index >= 0 && index < episodes.size()
                ? episodes.get(index).vid : null;
        switch (info.kind) {
            case OFFLINE:
                waitForNetwork(seqNo, recoveryPosition, recoveryVid);
                break;
            // Source unavailable: two source refreshes with growing delay, then one playback
            // profile refresh, then the error panel.
            case UNAVAILABLE:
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
            // Network or license: up to 6 delayed retries using retryDelayMs(attempt). While
            // sourceRetries is under 2 a retry also refreshes the source; next comes one profile
            // refresh, which resets sourceRetries when it completes; any remaining retries restart
            // as they are.
            case NETWORK: case LICENSE:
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
                    // First busy retry waits 1.5 s, the second 3 s; a shown first frame resets
                    // decodeBusyRetries.
                    long wait = decodeBusyRetries == 1 ? 1500L : 3000L;
                    PlaybackDiagnostics.event("decoder_busy_retry",
                            "attempt=" + decodeBusyRetries
                                    + " delayMs=" + wait
                                    + " live=" + CompatMediaPlayer.liveCount());
                    restartEpisode(recoveryPosition, "解码器忙，正在重试…",
                            wait);
                    break;
                }
                // When the pick was already forced past the ceiling, decoder failures go straight
                // to the error panel.
                if (forcedAboveCeiling) { showError(seqNo, info); break; }
                int currentSide = activeGear == null ? effectiveCeiling() : activeGear.shortSide();
                // The compatibility rung is stepped up once, with an immediate restart.
                if (rung < 1) { rung++; PlaybackDiagnostics.event("decode_rung", PlaybackCompatibility.label(rung)); restartEpisode(recoveryPosition, "正在缓冲…", 0L); }
                else {
                    // After that each failure lowers the ceiling below the current short side;
                    // when nextLowerQuality returns 0 or less the error panel shows.
                    int next = PlaybackRecoveryPolicy.nextLowerQuality(currentSide);
                    if (next <= 0) showError(seqNo, info);
                    else { playbackCeiling = Math.min(playbackCeiling, next); PlaybackDiagnostics.event("decode_quality", playbackCeiling + "P"); restartEpisode(recoveryPosition, "正在缓冲…", 0L); }
                }
                break;
        }
    }

    /**
     * Releases the player and polls for connectivity. Incrementing sequence drops callbacks from
     * the failed attempt; keepRate and retainRung make the later playAt resume at pos with the
     * same pause state, speed and counters.
     */
    private void waitForNetwork(int seq, int pos, String currentVid) {
        if (seq != sequence || destroyed) return;
        waitingForNetwork = true; recoveryPosition = pos; recoveryVid = currentVid;
        retainRung = true; restorePosition = pos; restorePaused = paused; keepRate = true; sequence++;
        releasePlayer();
        setLoading(true, "正在缓冲…"); ui.removeCallbacks(waitForNetwork);
        ui.postDelayed(waitForNetwork, 2000);
    }
    /**
     * Refreshes the playback profile off the UI thread, then after delay drops cached play info
     * and replays. The flag blocks overlapping refreshes, a refresh failure is only logged and the
     * replay still happens, and a shut-down pool replays at once.
     */
    private void restartWithFreshProfile(int seq, int pos, String currentVid, long delay) {
        if (seq != sequence || destroyed || profileRefreshInFlight) return;
        profileRefreshInFlight = true; waitingForNetwork = false; recoveryPosition = pos;
        recoveryVid = currentVid; retainRung = true; restorePosition = pos; restorePaused = paused;
        keepRate = true; sequence++; int nextSeq = sequence;
        releasePlayer();
        if (pendingStream != null) { pendingStream.close(); pendingStream = null; }
        setLoading(true, "正在缓冲…");
        try {
            preload.execute(() -> {
                try { Repo.refreshPlaybackProfile(currentVid); }
                catch (Exception e) { Log.w("TVPlayback", "Playback profile refresh failed; retrying with refreshed source", e); }
                ui.postDelayed(() -> {
                    if (nextSeq != sequence || destroyed) return;
                    profileRefreshInFlight = false;
                    sourceRetries = 0;
                    refreshPlaySource(currentVid);
                    playAt(index);
                }, Math.max(0, delay));
            });
        } catch (RejectedExecutionException e) {
            profileRefreshInFlight = false;
            refreshPlaySource(currentVid);
            playAt(index);
        }
    }
    /**
     * True when any message along the cause chain mentions HTTP 401, 403, 404 or 410.
     */
    private boolean isExpiredMediaAddress(Throwable error) {
        for (Throwable cursor = error; cursor != null; cursor = cursor.getCause()) {
            String text = cursor.getMessage();
            if (text != null && (text.contains("HTTP 401") || text.contains("HTTP 403")
                    || text.contains("HTTP 404") || text.contains("HTTP 410"))) return true;
        }
        return false;
    }
    /**
     * Forgets everything cached for a vid's source: Repo's play info, a running warm task
     * (cancelled with interrupt) and a stored warmed stream, which is closed.
     */
    private void refreshPlaySource(String currentVid) {
        if (currentVid == null || currentVid.isEmpty()) return;
        Repo.invalidatePlay(currentVid);
        FutureTask<WarmedClip> task = warmingByVid.remove(currentVid);
        if (task != null) task.cancel(true);
        synchronized (warmLock) {
            WarmedClip old = warmedClips.remove(currentVid);
            if (old != null && old.source != null) old.source.close();
        }
    }
    /**
     * Stores a warmed stream, replacing an older one for the same vid, and evicts least recently
     * used entries beyond 3. Streams are collected under the lock and closed after it, so close()
     * never runs while holding warmLock.
     */
    private void putWarmed(WarmedClip clip) {
        if (clip == null) return;
        List<StreamingSource> surplus = new ArrayList<>();
        synchronized (warmLock) {
            WarmedClip old = warmedClips.remove(clip.vid);
            if (old != null && old.source != null && old.source != clip.source) surplus.add(old.source);
            warmedClips.put(clip.vid, clip);
            while (warmedClips.size() > 3) {
                Iterator<Map.Entry<String,WarmedClip>> it = warmedClips.entrySet().iterator();
                if (!it.hasNext()) break;
                WarmedClip eldest = it.next().getValue();
                if (eldest.source != null) surplus.add(eldest.source);
                it.remove();
            }
        }
        for (StreamingSource source : surplus) source.close();
    }
    /**
     * Removes the entry in any case; returns its stream only if under 4 minutes old and at the
     * requested definition, closing it otherwise. The caller owns a returned stream.
     */
    private StreamingSource takeWarmed(String vid, String definition) {
        if (vid == null) return null;
        WarmedClip clip;
        synchronized (warmLock) { clip = warmedClips.remove(vid); }
        if (clip == null) return null;
        boolean expired = SystemClock.elapsedRealtime() - clip.readyAt >= 240000L;
        boolean usable = !expired && clip.gear != null
                && java.util.Objects.equals(definition, clip.gear.definition);
        if (!usable) { if (clip.source != null) clip.source.close(); return null; }
        return clip.source;
    }
    /**
     * Checks without taking; a null definition accepts any gear. get() on the access-ordered map
     * also marks the entry as recently used. A stale or mismatched entry is removed and closed.
     */
    private boolean hasWarmed(String vid, String definition) {
        if (vid == null) return false;
        WarmedClip clip;
        synchronized (warmLock) {
            clip = warmedClips.get(vid);
            if (clip == null) return false;
            if (SystemClock.elapsedRealtime() - clip.readyAt < 240000L
                    && (definition == null
                    || (clip.gear != null && java.util.Objects.equals(definition, clip.gear.definition)))) return true;
            warmedClips.remove(vid);
        }
        if (clip != null && clip.source != null) clip.source.close();
        return false;
    }
    /**
     * Cancels and closes everything warm: running tasks, streams still opening and stored streams.
     */
    private void closeAllWarmed() {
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
    /**
     * Restarts the current episode at pos with the same pause state, speed and recovery counters.
     * With a delay, the restart is skipped if another attempt or the error panel came first.
     */
    private void restartEpisode(int pos, String message, long delay) {
        restorePosition = pos; restorePaused = paused; keepRate = true; retainRung = true; switchMessage = message;
        releasePlayer();
        if (pendingStream != null) { pendingStream.close(); pendingStream = null; }
        setLoading(true, message);
        int nextSeq = sequence;
        if (delay <= 0) playAt(index);
        else ui.postDelayed(() -> { if (nextSeq == sequence && !destroyed && !failed) playAt(index); }, delay);
    }

    /**
     * Starts list position i. Resets per-attempt state, bumps sequence, updates titles and
     * history, then finds a source: a warmed stream for gears already at hand, or a pool task that
     * resolves gears and uses a cached file, a warmed stream or a new StreamingSource.
     */
    private void playAt(int i) {
        // Reuse keeps the running player for a source replacement: forced by a feed switch, or
        // when moving to another episode while the current one plays normally on a live player.
        reusePlayer = reuseFeedPlayer
                || (i != index && prepared && firstFrame && !failed && !ended && surfaceReady
                && player instanceof CompatMediaPlayer && !((CompatMediaPlayer) player).isReleased());
        reuseFeedPlayer = false;
        // A new attempt ends any network wait or profile refresh in progress.
        waitingForNetwork = false; profileRefreshInFlight = false; ui.removeCallbacks(waitForNetwork);
        // Saves progress of the outgoing episode before index changes.
        savePlaybackPosition();
        // A different episode discards restart state left over from the previous one.
        if (i != index) { keepRate = false; retainRung = false; switchMessage = null; }
        if (!retainRung) {
            rungFromTimeout = false; rung = PlaybackCompatibility.startRung();
            networkRetries = 0; sourceRetries = 0; profileRefreshes = 0; decodeBusyRetries = 0; playbackCeiling = PlaybackCompatibility.maxShortSide();
        }
        retainRung = false; String automaticMessage = switchMessage; switchMessage = null;
        if (destroyed || isFinishing()) return;
        if (episodes == null || episodes.isEmpty()) {
            showError(sequence, PlaybackError.of(PlaybackError.Kind.UNAVAILABLE, null));
            return;
        }
        // Out of range only shows a notice and returns, so the current episode keeps playing.
        if (i < 0 || i >= episodes.size()) {
            toast(i < 0 ? "已经是第一集" : "已经是最后一集");
            return;
        }
        // Chrome state to restore afterwards; taken from the drawer's snapshot when the drawer is
        // open, since closing it below would otherwise lose it.
        boolean afterBack = isEpisodeOpen() ? episodeChromeBefore : chromeVisible;
        // Feed info shown before this episode started (entering the feed while its series loads)
        // is shown again after restoreChrome, whose hideChrome takes it down too.
        boolean feedInfoUp = feedLayer != null && feedLayer.getVisibility() == View.VISIBLE;
        View checkpoint = focusedView();
        closeEpisodes();
        // Not an internal restart: start from the intent's position_ms, which is used only once,
        // and start playing.
        if (!keepRate) {
            restorePosition = Math.max(0, pendingResumePosition); pendingResumePosition = 0; restorePaused = false;
        }
        upNextCancelled = false; hideUpNext();
        ended = false; allFinished = false; buffering = false;
        // Meters restart so byte counts and speed belong to this attempt only.
        bufferedPercent = 0; openingReceivedBytes = 0; measuredBytes = 0; measuredAt = SystemClock.elapsedRealtime();
        measuredSource = null; seekPreview = -1; ui.removeCallbacks(commitSeek);
        lastEpisodeTapKey = 0;
        lastVideoSyncRecoveryAt = 0;
        lastMetricsSampleAt = 0; lastMetricsDataAt = 0; lastMetricsLogAt = 0;
        lastMetricsPosition = 0; lastMetricsFrames = -1; lastMetricsDropped = -1;
        performanceLagEvents = 0;
        if (!keepRate && !speedLocked) { playbackSpeed = 1f; boostRestore = -1f; }
        // From here on, callbacks that captured an older sequence are stale.
        keepRate = false; index = i; int seq = ++sequence;
        if (commentsDialog != null) { commentsDialog.dismiss(); commentsDialog = null; }
        playbackStartedAt = SystemClock.elapsedRealtime(); progressSavedAt = 0;
        firstFrame = false; startupRewound = false;
        startupCorrection = false; startupPosition = restorePosition;
        // Stops the outgoing episode, keeping the player when reusing it.
        beginEpisodeSwitch();
        pendingFile = null; paused = false;
        failed = false; hideError(); updateSettingsLabels();
        if (pendingStream != null) { pendingStream.close(); pendingStream = null; }
        final Episode episode = episodes.get(index);
        // A preload for another episode is cancelled; one warming exactly this episode keeps
        // running so its stream can be taken.
        if (preloadTask != null && !episode.vid.equals(preloadEpisodeVid)) {
            preloadTask.cancel(true); preloadTask = null; preloadEpisodeVid = null;
        }
        // Clearing the previous request lets setLoading below restart the 1 s grace period.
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
        if (feedInfoUp) showFeedInfo();
        // In feed mode a series without history is not written until feedCanRecordHistory allows
        // it.
        if (feedCanRecordHistory(index, 0, 0))
            Store.markHistory(seriesId, seriesTitle, episode.index, index, episode.vid, playbackIntent().getStringExtra("cover"));

        // On newer devices, hand over a warmed source for an already resolved gear.
        if (Build.VERSION.SDK_INT > 28) {
            // When gears come back here and a warmed stream at the picked definition exists,
            // playback attaches it directly without a pool hop; SDK_INT above 28 means API 29 or
            // newer.
            List<Gear> cachedGears = Repo.memoryPlay(episode.vid, 2);
            if (cachedGears != null) {
                synchronized (qualityChoices) {
                    qualityChoices.remove(episode.vid); qualityChoices.put(episode.vid, cachedGears);
                    while (qualityChoices.size() > 6) qualityChoices.remove(qualityChoices.keySet().iterator().next());
                }
                Gear savedGear = pickPlaybackGear(cachedGears, true);
                StreamingSource warm = savedGear == null ? null : takeWarmed(episode.vid, savedGear.definition);
                if (warm != null) {
                    PlaybackDiagnostics.event("source_selected", savedGear.definition);
                    Log.i("TVPreload", "Opening episode=" + episode.index + " warm=true");
                    activeGear = savedGear; pendingStream = warm; pendingSequence = seq;
                    fitVideoSize(savedGear.width, savedGear.height);
                    // Attach now if the surface exists; otherwise after the surface's next layout
                    // pass.
                    if (surfaceReady) attachPending();
                    else surface.post(this::attachPending);
                    return;
                }
            }
        }
        App.pool().execute(() -> {
            try {
                List<Gear> gears = gearsFor(episode);
                Gear gear = pickPlaybackGear(gears, true);
                PlaybackDiagnostics.event("source_selected",
                        gear == null ? "none" : gear.definition);
                if (seq != sequence || destroyed) return;
                if (gear == null) throw new IllegalStateException("没有可用播放源");
                // On API 28 and older a gear above 720P marks this attempt in compatSequence.
                final boolean compat = Build.VERSION.SDK_INT <= 28 && gear.shortSide() > 720;
                File f = VideoCache.cached(App.ctx(), episode.vid, gear.definition);
                if (f == null) { // the preloader may be fetching this exact clip right now
                    FutureTask<WarmedClip> inFlight = warmingByVid.get(episode.vid);
                    if (inFlight != null) {
                        // Waits up to 4 s for a warm task of this vid, then checks the cache
                        // again.
                        try { inFlight.get(4, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception ignored) {}
                        if (seq != sequence || destroyed) return;
                        f = VideoCache.cached(App.ctx(), episode.vid, gear.definition);
                    }
                }
                if (f != null) {
                    // A cached file is used first; the clip is queued on the UI thread if this
                    // attempt is still current.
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
                            if (seq == sequence) openingReceivedBytes = received;
                        });
                Log.i("TVPreload", "Opening episode=" + episode.index + " warm=" + (warmed != null));
                ui.post(() -> {
                    // The attempt was abandoned while opening: nobody will own this stream, so it
                    // is closed here.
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

    /**
     * Number of the current season: the matching season entry when its number is positive,
     * otherwise the detail's seasonIndex, and 0 without detail.
     */
    private int currentSeasonNumber(String albumId, Repo.Detail detail, List<Repo.Season> seasons) {
        if (albumId != null && !albumId.isEmpty()) {
            for (Repo.Season item : seasons) if (albumId.equals(item.id) && item.number > 0) return item.number;
        }
        return detail == null ? 0 : detail.seasonIndex;
    }

    /**
     * Next season with episodes: the lowest number above the current one, skipping the current id
     * and empty seasons. With seasons 1-3, current 1 and season 2 still empty, season 3 is
     * returned. Null for single-season series or an unknown current number.
     */
    private Repo.Season followingSeason(String albumId, Repo.Detail detail) throws Exception {
        if (detail == null || !detail.multiSeason) return null;
        List<Repo.Season> seasons = Repo.seasons(albumId, detail.relatedAlbumId);
        int current = currentSeasonNumber(albumId, detail, seasons);
        if (current <= 0) return null;
        Repo.Season best = null;
        for (Repo.Season item : seasons) {
            if (item.number <= current || item.episodes <= 0 || item.id.equals(albumId)) continue;
            if (best == null || item.number < best.number) best = item;
        }
        return best;
    }

    /**
     * Warms what comes next 300 ms after the first frame. While in background, buffering or paused
     * it retries every 2 s, and it stops for good once the attempt changes, the player is
     * unprepared or the episode ends.
     */
    private void scheduleWarmup(final int seq) {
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

    /**
     * Opens and starts a stream for vid at gear and stores it with putWarmed. Returns null when a
     * cached file or a warmed stream already covers it. Concurrent calls for the same vid share
     * one task, as in gearsFor.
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
            // Registered while opening so closeAllWarmed can close it in the middle of warmStart.
            openingSources.add(source);
            try {
                // Checked before and after the slow warmStart so a cancelled or destroyed run
                // closes its stream instead of storing it.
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
                openingSources.remove(source);
            }
        });
        // Another thread may already be warming this vid; share its task instead of opening twice.
        FutureTask<WarmedClip> running = warmingByVid.putIfAbsent(vid, task);
        if (running != null) {
            task = running;
        }
        try {
            task.run();
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new IOException("\u9884\u70ed\u5931\u8d25", cause);
        } finally {
            // Removes the mapping only if it still points to this task.
            warmingByVid.remove(vid, task);
        }
    }

    /**
     * Warms the episode after episodeIndex, or the first episode of the following season when this
     * is the last one. Skipped when autoplay is off, up-next was cancelled, the list is degraded
     * or an episode is already queued.
     */
    private void warmUpcoming(int seq, int episodeIndex) {
        if (destroyed || seq != sequence || degraded || upNextCancelled
                || !App.prefs().getBoolean("autoplay_next", true) || this.episodes == null || queuedEpisode >= 0) {
            return;
        }
        // The retry budget belongs to one source episode: a new index starts at 0.
        if (this.warmupRetryIndex != episodeIndex) {
            this.warmupRetryIndex = episodeIndex;
            warmupRetries = 0;
        }
        // Fields are snapshotted before going async so a season switch meanwhile does not change
        // what the task reads.
        List<Episode> episodeList = this.episodes;
        Repo.Detail currentDetail = this.seriesDetail;
        String currentSeriesId = this.seriesId;
        // Cross-season warming only outside feed mode; autoplay is already known to be on at this
        // point.
        boolean crossSeason = !feedMode && App.prefs().getBoolean("autoplay_next", true);
        int nextIndex = episodeIndex + 1;
        Episode nextEpisode = nextIndex < episodeList.size() ? episodeList.get(nextIndex) : null;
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
                    // Sequence, destruction and interrupt are rechecked after every network step
                    // so a cancelled preload stops early.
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
                Gear gear = pickPlaybackGear(gearsFor(target), false);
                if (gear == null || seq != sequence || destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                warmEpisodeStream(target.vid, gear);
                if (seq != sequence || destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                Log.i("TVPreload", "Ready nextSeason=" + nextSeason + " episode=" + target.index);
                // Success clears the retry budget and repaints open drawer cells.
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
                // Retries up to 3 times with back-off, but only while still on the same episode
                // and attempt with nothing queued.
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
     * Prepares the next feed item: preloads covers for the next two items, then warms the episode
     * the viewer would start on.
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
        // A running task for the same series is kept; any other is cancelled and replaced.
        if (feedPreloadTask != null && !feedPreloadTask.isDone()
                && series.seriesId.equals(feedPreloadSeriesId)) {
            return;
        }
        if (feedPreloadTask != null) {
            feedPreloadTask.cancel(true);
        }
        Store.Item watched = Store.watched(series.seriesId);
        feedPreloadSeriesId = series.seriesId;
        // Starting guess before details arrive: the watched vid, else the series' first vid.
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
                // Start from the watched vid, using the detail's episode when found and a
                // synthetic one otherwise; without a watched vid use the watched list index
                // clamped to the list, or else the first vid. A failed detail fetch only narrows
                // these options.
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
                Gear gear = pickPlaybackGear(gearsFor(episode), false);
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
     * Makes a cached clip the pending source for this attempt and attaches it after the surface's
     * next layout pass.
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
     * Binds the pending source to a player once the surface is valid. Called from several places,
     * it does nothing until source, sequence and surface line up, and consumes the pending source
     * exactly once.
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
        // Reuse requires the current player to be a live CompatMediaPlayer.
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
                // Fresh player: the old one is released first, then listeners, display and
                // screen-on are set before any source.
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
                // The replaced stream is closed unless it is the same object as the new one.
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
                // A fresh player starts at the restore position directly instead of seeking after
                // prepare.
                if (restorePosition > 0) {
                    media.setInitialPosition(restorePosition);
                }
                media.prepareAsync();
                sw("NEW PLAYER prepareAsync (not seamless)");
            }
            PlaybackDiagnostics.event("av_sync_mode", "media3_audio_renderer_clock");
            // Watchdog: if this attempt's player is still unprepared after 20 s, the attempt fails
            // through fallback with an IOException.
            ui.postDelayed(() -> {
                if (seq == sequence && player == media && !prepared && !destroyed) {
                    fallback(seq, new IOException("\u52a0\u8f7d\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc"));
                }
            }, 20000L);
        } catch (Exception e) {
            // On failure the consumed stream is closed here, since it is no longer pending
            // anywhere.
            if (source != null) {
                source.close();
            }
            fallback(seq, e);
        }
    }

    /**
     * Wires listeners for one player. Each listener first checks that this player is still current
     * and the activity alive, so callbacks from a released or replaced player are ignored.
     */
    private void configurePlayer(CompatMediaPlayer player) {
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
        // Lag reports can arrive off the UI thread; they are rechecked there against the state at
        // that moment.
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
                // Every report is counted, but only gears above 720P that were not forced past the
                // ceiling are downgraded.
                if (activeGear == null || activeGear.shortSide() <= 720 || forcedAboveCeiling) {
                    return;
                }
                // A single mild lag report is tolerated; repeated or severe lag drops to 720P.
                if (performanceLagEvents < 2 && dropped < 120 && offsetUs < 400000L) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // At most one downgrade per 2 minutes.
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
                // Reports the failure to PlaybackCompatibility, saves 720p as the preference and
                // restarts at the current position with a notice message.
                PlaybackCompatibility.failed();
                prefer = "720p";
                App.prefs().edit().putString("quality", prefer).apply();
                restartEpisode(position, "\u89e3\u7801\u6027\u80fd\u4e0d\u8db3\uff0c\u5df2\u5207\u6362\u5230 720P", 0L);
            });
        });
        player.setOnSeekCompleteListener(mp -> {
            if (this.player != mp || destroyed || !prepared) {
                return;
            }
            // The corrective startup seek finished, so the first frame can now be revealed.
            if (startupCorrection) {
                startupCorrection = false;
                videoReady(sequence, mp, "startup-rewind");
            }
            // Starts playback after a seek only when it should be playing; with no surface yet,
            // the start is deferred to resumeAfterSurfaceReady.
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
                // Secondary progress uses the 0-1000 scale: 37% becomes 370.
                bufferedPercent = Math.max(0, Math.min(100, percent));
                timeline.setSecondaryProgress(bufferedPercent * 10);
                PlaybackControl.buffered(bufferedPercent);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (this.player != mp || destroyed) {
                return true;
            }
            // Buffering start shows loading unless the episode ended; buffering end hides it only
            // after the first frame, since until then videoReady owns the loading state. Returns
            // false, reporting the info as not handled.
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
                // Lag or not-playing info is logged and passed to recoverVideoSync.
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
            // Unsupported, malformed, non-progressive and server-died errors, and extras from 4000
            // to 4999, count as decoder faults and take the decoder branch of fallback; everything
            // else is an IOException that fallback classifies.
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
            // True marks the error as handled, which on the platform MediaPlayer also keeps the
            // completion listener from firing.
            return true;
        });
        player.setOnPreparedListener(mp -> {
            if (this.player != mp || destroyed) {
                return;
            }
            prepared = true;
            // Stays paused if restored paused, in background, behind comments or without a
            // surface.
            paused = restorePaused || !foreground || commentsOpen || !surfaceReady;
            startupPosition = Math.max(0, restorePosition);
            // Muted until videoReady so sound cannot start before the picture is revealed.
            mp.setVolume(0.0F, 0.0F);
            int duration = mp.getDuration();
            // Resuming within the last 1.5 s would end the episode at once; start over instead.
            if (duration > 0 && startupPosition >= duration - 1500) {
                // For example a 1 800 000 ms episode restored at 1 799 000 ms starts at 0 instead.
                startupPosition = 0;
            }
            if (!foreground || !surfaceReady) {
                // A start that cannot happen now is remembered for when foreground and surface
                // return, unless the restore was meant to stay paused.
                resumeAfterPause = !restorePaused;
            }
            Log.i("TVPlayback", "Prepared seq=" + sequence + " ms=" + (SystemClock.elapsedRealtime() - playbackStartedAt)
                    + " paused=" + paused + " foreground=" + foreground);
            // Loading stays up while playing until the first frame; a paused prepare shows no
            // loading.
            setLoading(!paused, "\u6b63\u5728\u52a0\u8f7d\u753b\u9762\u2026");
            subtitle.setText("\u7b2c " + episodes.get(index).index + " \u96c6 / \u5171 " + episodes.size()
                    + " \u96c6");
            applyPlaybackSpeed(false);
            if (activeGear != null) {
                qualityButton.setText(activeGear.shortSide() + "P");
            }
            // Seeks only when the player is more than 1.5 s away from the target, e.g. when the
            // initial position was not applied.
            if (startupPosition > 0 && Math.abs(mp.getCurrentPosition() - startupPosition) > 1500) {
                seekNative(mp, startupPosition);
            }
            if (!paused) {
                mp.start();
                monitorStart(sequence, mp);
            } else {
                mp.pause();
            }
            // Restore state is used once.
            restorePosition = 0;
            restorePaused = false;
            refreshPauseState();
            // Restarts the 500 ms tick exactly once.
            ui.removeCallbacks(tick);
            ui.post(tick);
            scheduleHide();
        });
    }

    /**
     * Appends the next episode's source to the running player for a gapless transition, only for
     * the directly following episode with autoplay on and nothing queued yet. Every path that does
     * not queue the source closes it, so the caller hands over ownership.
     */
    private void queuePreparedEpisode(int seq, int targetIndex, Episode episode,
                                      Gear gear, StreamingSource source, File file) {
        boolean replaced = false;
        if (!destroyed && seq == sequence
                && targetIndex == index + 1 && !degraded && player != null
                && App.prefs().getBoolean("autoplay_next", true) && !upNextCancelled
                && player instanceof CompatMediaPlayer && prepared) {
            CompatMediaPlayer compat = (CompatMediaPlayer) player;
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
     * Handles the player's move onto the queued episode: checks that it is the expected next vid,
     * saves the finished episode's progress, swaps the active stream, resets per-episode state and
     * refreshes labels, history and bullets without preparing again.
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
        // The ended player's duration may be shorter than one seen earlier, so the larger value is
        // saved.
        int duration = Math.max(lastKnownDuration, endedDuration);
        Store.progress(seriesId, endedIndex, Math.max(0, endedDuration), duration);
        LibrarySync.flushProgress();
        compat.removePlayedEpisodes();
        stream = nextStream;
        queuedStream = null;
        queuedFile = null;
        queuedGear = null;
        queuedEpisode = -1;
        // The finished episode's stream is closed unless it is also the new one.
        if (endedStream != null && endedStream != stream) endedStream.close();
        index = endedIndex + 1;
        activeGear = nextGear;
        // The player stays prepared; firstFrame goes false so the next rendering-start reveals the
        // new episode through videoReady.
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
        // Starts only in the foreground and unpaused; monitorStart applies the same conditions
        // before watching.
        if (foreground && !paused) compat.start();
        monitorStart(seq, compat);
        Log.i("TVPlayback", "Seamless episode transition " + endedIndex + " -> " + index
                + " auto=" + autoplay);
    }

    /**
     * Removes queued sources from the player and forgets them; the queued stream is closed unless
     * it became the active stream.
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

    /**
     * Called when the first frame is known to be showing (rendering-start info, the start
     * watchdog, or after the corrective seek). Applies a one-time rewind when playback began too
     * far ahead, then reveals the picture, unmutes and schedules stability checks and warming.
     */
    private void videoReady(int seq, MediaPlayer media, String reason) {
        if (seq != sequence || media != player || firstFrame || startupCorrection) return;
        int actualPosition = media.getCurrentPosition();
        // For example a target of 60 000 ms with the player at 62 000 ms (more than 250 ms ahead)
        // pauses, seeks back and waits for the seek to call this again.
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
        // The curtain lifts only once the new picture is actually visible; see revealWhenVisible.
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
        // Sound comes back with the first visible frame.
        media.setVolume(1f, 1f);
        setLoading(false, null); hideEpisodeCard();
        paintFeedActions();
        applyOverlayPrefs();
        int slide = pendingSlideDir;
        pendingSlideDir = 0;
        // A visible switch cover means a previous picture is still shown.
        boolean hasPreviousFrame = switchCover != null && switchCover.getVisibility() == View.VISIBLE;
        if (hasPreviousFrame) {
            // Keep the previous stream's last frame until the incoming
            // episode shows its own frame, then fade the cover out.
            hideIncomingMask(true);
            hideSwitchCover(false);
        } else {
            hideSwitchCover(true);
            hideIncomingMask(false);
            // Without a cover, a leftover outgoing frame is cleared unless a slide animation is
            // still using it.
            if (slide != 0 && switchAnimator == null) clearOutgoingFrame();
        }
        refreshPauseState();
        int playingRung = rung;
        // After 6 s of steady playback the retry counters reset and the rung is recorded.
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

    /**
     * Logs a video-sync lag report for the current attempt while playing normally and stamps the
     * time; a report within 2.5 s of the last stamp returns before stamping.
     */
    private void recoverVideoSync(int seq, MediaPlayer media, int info) {
        if (seq != sequence || media != player || !prepared || !firstFrame
                || paused || buffering || !surfaceReady || destroyed) return;
        int position;
        try {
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

    /**
     * Samples platform MediaPlayer metrics (API 26+) at most every 1.5 s; CompatMediaPlayer is
     * excluded. For example 1500 ms between samples, position up 1400 ms (at least two thirds) and
     * 15 new drops (12 or more) count as decoder lag, reported as info 700, the
     * MEDIA_INFO_VIDEO_TRACK_LAGGING value.
     */
    private void captureNativeFrameMetrics(int seq, MediaPlayer media, int position) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || media == null
                || media instanceof CompatMediaPlayer) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastMetricsSampleAt < METRICS_SAMPLE_MS) return;
        lastMetricsSampleAt = now;
        try {
            PersistableBundle metrics = media.getMetrics();
            if (metrics == null) {
                // Missing metrics, like the errors below, are reported once, with lastMetricsLogAt
                // as the marker.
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
            int framesDelta = lastMetricsFrames >= 0 && frames >= 0
                    ? frames - lastMetricsFrames : -1;
            int droppedDelta = lastMetricsDropped >= 0 && dropped >= 0
                    ? dropped - lastMetricsDropped : -1;
            // Deltas are 0 on the first data point, so playback cannot look normal before two
            // samples exist.
            long elapsedMs = lastMetricsDataAt == 0 ? 0 : now - lastMetricsDataAt;
            long positionDeltaMs = lastMetricsDataAt == 0 ? 0
                    : position - lastMetricsPosition;
            boolean dropSpike = droppedDelta > 0;
            // Logs whenever frames dropped since the last sample, otherwise every 10 s.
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
            boolean expectedPlayback = elapsedMs > 0
                    && positionDeltaMs >= elapsedMs * 2 / 3;
            if (firstFrame && !paused && !buffering && expectedPlayback
                    && droppedDelta >= MIN_DECODER_DROPS_PER_WINDOW) {
                // Many dropped frames while the position keeps advancing
                // normally point to a video decoder lag.
                Log.w("TVPlayback", "Native video dropped frames seq=" + seq
                        + " delta=" + droppedDelta + " in " + elapsedMs + "ms; resyncing");
                recoverVideoSync(seq, media, 700);
            }
            // Counters move only on valid readings, so -1 never becomes the baseline.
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

    /**
     * Logs a player info event with the position (-1 before prepare) for the current attempt only.
     */
    private void recordMediaInfo(int seq, MediaPlayer media, int what, int extra) {
        if (seq != sequence || media != player) return;
        int position = -1;
        try {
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

    /**
     * Watchdog for a start that shows no picture: first check after 350 ms, then every 1 s, with
     * per-run counters held in the Runnable.
     */
    private void monitorStart(int seq, MediaPlayer media) {
        if (startMonitor != null) ui.removeCallbacks(startMonitor);
        if (paused || !foreground || ended) return;
        startMonitor = new Runnable() {
            int lastPosition = -1, stagnantChecks, restarts, checks, correctionChecks;
            @Override public void run() {
                if (seq != sequence || player != media || destroyed || !prepared || failed) return;
                if (!foreground || paused || ended || commentsOpen) return;
                // While the corrective seek runs it checks every 100 ms and gives up after 100
                // checks (about 10 s).
                if (startupCorrection) {
                    if (++correctionChecks > 100) {
                        fallback(seq, new IOException("首帧定位超时"));
                        return;
                    }
                    ui.postDelayed(this, 100);
                    return;
                }
                try {
                    boolean actuallyPlaying = media.isPlaying();
                    // Done once a frame has shown and the player is playing.
                    if (firstFrame && actuallyPlaying) return;
                    int position = media.getCurrentPosition();
                    checks++;
                    // Not progressing yet: first check, not playing, not advancing, or still more
                    // than 500 ms short of the start target.
                    if (firstFrame || !actuallyPlaying || position <= lastPosition
                            || lastPosition < 0
                            || position < Math.max(0, startupPosition - 500)) {
                        Log.i("TVPlayback", "StartCheck seq=" + seq + " playing=" + actuallyPlaying
                                + " position=" + position + " check=" + checks);
                        if (position > lastPosition) stagnantChecks = 0;
                        else stagnantChecks++;
                        lastPosition = position;
                        // A stopped player is restarted up to 3 times.
                        if (!actuallyPlaying && restarts < 3) {
                            media.start();
                            restarts++;
                            Log.w("TVPlayback", "Restarted native playback seq=" + seq
                                    + " attempt=" + restarts);
                        }
                        // 12 checks without advancing before the first frame, with a stream
                        // source, count as a stalled start.
                        if (!firstFrame && stagnantChecks >= 12
                                && stream != null) {
                            rungFromTimeout = true;
                            fallback(seq, new IOException("首帧解码停滞，切换兼容内核"));
                            return;
                        }
                        // Total checks allowed: 15 (about 15 s) above 720P, otherwise 30.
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

    /**
     * Sizes the surface to the root's height, keeping aspect, centred. A 1080x1920 video in a
     * 1920x1080 root scales by 0.5625 to 608x1080 and is letterboxed; 1920x1080 fills it. Waits
     * until video and root sizes are known and skips relayout when nothing changed.
     */
    private void fitVideoSize(int width, int height) {
        String timingLabel = "fitVideoSize " + width + "x" + height;
        sw(timingLabel);
        if (width <= 0 || height <= 0 || surface == null) return;
        int available = root.getWidth();
        int viewHeight = root.getHeight();
        if (available <= 0 || viewHeight <= 0) return;
        float scale = (float) viewHeight / height;
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        letterboxed = scaledWidth < available - dp(8);
        if (ambient != null && foreground) {
            ambient.applyLevel();
            ambient.setLetterboxed(letterboxed);
        }
        ViewGroup.LayoutParams params = surface.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams
                && params.width == scaledWidth
                && params.height == scaledHeight
                && ((FrameLayout.LayoutParams) params).gravity == android.view.Gravity.CENTER) return;
        sw("surface relayout -> " + scaledWidth + "x" + scaledHeight
                + " letterboxed=" + letterboxed);
        surface.setLayoutParams(new FrameLayout.LayoutParams(
                scaledWidth, scaledHeight, android.view.Gravity.CENTER));
    }

    /**
     * Callback for options(): receives the chosen row index.
     */
    private interface ChoiceAction {
        void accept(int choice);
    }

    /**
     * Saves only after the first frame with a valid index, so a half-started episode never
     * overwrites saved progress.
     */
    private void savePlaybackPosition() {
        if (!prepared || !firstFrame || player == null || episodes == null
                || index < 0 || index >= episodes.size()) {
            return;
        }
        try {
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            // Read before feedCanRecordHistory may flip it, so the first allowed save in feed mode
            // also writes the history entry.
            boolean historyCommitted = feedHistoryCommitted;
            if (!feedCanRecordHistory(index, position, duration)) return;
            if (feedMode && !historyCommitted) {
                Episode episode = episodes.get(index);
                Store.markHistory(seriesId, seriesTitle, episode.index, index,
                        episode.vid, playbackIntent().getStringExtra("cover"));
            }
            Store.progress(seriesId, index, position, duration);
            progressSavedAt = SystemClock.elapsedRealtime();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Standalone series show elapsed and remaining, e.g. 65 000 of 180 000 ms shows 01:05 and
     * -01:55; the feed shows elapsed / total in one label; the glass seek bar always shows elapsed
     * / total.
     */
    private void setTimes(int position, int duration) {
        if (!feedMode && feedLayer == null) {
            time.setText(formatTime(position));
            remain.setText(duration > 0 ? "-" + formatTime(Math.max(0, duration - position)) : "--:--");
        } else {
            time.setText(formatTime(position) + " / " + (duration > 0 ? formatTime(duration) : "--:--"));
        }
        if (seekTime != null) {
            seekTime.setText(formatTime(position) + " / " + (duration > 0 ? formatTime(duration) : "--:--"));
        }
        feedProgress(position, duration);
    }

    /**
     * Minutes are not wrapped into hours: 3 725 000 ms gives 62:05.
     */
    private static String formatTime(int millis) {
        int seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * After an error or the end, replays the episode from the start. Before prepare only the flags
     * flip, and onPrepared honours them through restorePaused.
     */
    private void togglePause() {
        if (failed || ended) {
            restorePosition = 0;
            restorePaused = false;
            playAt(index);
            return;
        }
        if (!prepared || player == null) {
            paused = !paused;
            restorePaused = paused;
            refreshPauseState();
            return;
        }
        try {
            paused = !paused;
            if (paused) {
                if (player.isPlaying()) player.pause();
            } else {
                player.start();
            }
        } catch (IllegalStateException ignored) {
            return;
        }
        refreshPauseState();
        // Resuming restarts the watchdog in case the player does not actually move.
        if (!paused) monitorStart(sequence, player);
    }

    /**
     * Pushes pause state to every indicator; bullets keep moving before the first frame only when
     * carried over from the same series.
     */
    private void refreshPauseState() {
        PlaybackControl.paused(paused);
        if (danmaku != null) {
            danmaku.setPaused(paused || ended || (!firstFrame && !danmakuFlowing));
        }
        if (playButton != null) {
            playButton.setContentDescription(ended ? "重播本集" : paused ? "播放" : "暂停");
            Ui.icon(playButton, !paused && !ended ? IconView.PAUSE : IconView.PLAY,
                    playButton.getCurrentTextColor(), 20);
        }
        centerToggle.setContentDescription(ended ? "重播本集"
                : paused ? "播放" : "暂停");
        centerToggleIcon.setType(paused || ended ? 4 : 12);
        centerToggleIcon.setColor(
                centerToggle.hasFocus() ? Ui.ON_FOCUS : 0xFFFFFFFF);
        // A visible seek bar hides 1.5 s after playback resumes, unless a seek is pending.
        if (!paused && seekPreview < 0 && seekBar != null
                && seekBar.getVisibility() == View.VISIBLE) {
            hideSeekBarSoon(1500);
        }
        if (pauseBadge != null) {
            pauseBadge.setVisibility(paused && prepared && firstFrame && !ended
                    && !failed && foreground && !feedMasked
                    ? View.VISIBLE : View.GONE);
        }
        paintFeedActions();
    }

    /**
     * Accumulates presses into seekPreview, clamped to 0..duration-300 ms, and commits 450 ms
     * after the last press. At 50 000 ms, three +10 000 presses show 80 000 and seek once.
     */
    private void seekBy(int delta) {
        if (!prepared || player == null) return;
        try {
            int duration = player.getDuration();
            int base = seekPreview >= 0 ? seekPreview : player.getCurrentPosition();
            seekPreview = Math.max(0, Math.min(Math.max(0, duration - 300), base + delta));
            // Max(1, duration) avoids a division by zero while the duration is unknown.
            timeline.setProgress((int) (seekPreview * 1000L / Math.max(1, duration)));
            setTimes(seekPreview, duration);
            timeline.setActive(true);
            readyHint.setText(delta < 0 ? "快退 10 秒" : "快进 10 秒");
            ui.removeCallbacks(commitSeek);
            ui.postDelayed(commitSeek, 450);
            showSeekBar();
        } catch (IllegalStateException ignored) {
        }
    }

    private void commitPendingSeek() {
        if (seekPreview < 0 || !prepared || player == null) return;
        int target = seekPreview;
        seekPreview = -1;
        timeline.setActive(false);
        readyHint.setText("");
        try {
            seekNative(player, target);
            // Seeking clears the ended state so an episode that had finished can play again.
            ended = false; allFinished = false;
            PlaybackControl.ended(false);
            refreshPauseState();
        } catch (IllegalStateException ignored) {}
    }

    // Seeks to the exact frame where supported; seeking to the start uses the previous sync frame.
    private void seekNative(MediaPlayer player, int target) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            player.seekTo(Math.max(0, target),
                    target > 0 ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
        } else {
            player.seekTo(Math.max(0, target));
        }
    }

    private void nextEpisode() {
        if (episodes == null || index + 1 >= episodes.size()) {
            toast("已经是最后一集");
            return;
        }
        restorePosition = 0;
        restorePaused = false;
        playAt(index + 1);
    }

    /**
     * Episode end: saves and flushes progress, lets FavoriteActions react on the last episode of a
     * fully loaded series, then continues; the callback is dropped if another attempt started
     * meanwhile.
     */
    private void onEpisodeComplete() {
        savePlaybackPosition();
        LibrarySync.flushProgress();
        boolean finalKnownEpisode = !feedMode && !degraded && episodes != null
                && index + 1 >= episodes.size();
        if (finalKnownEpisode) {
            int sequence = this.sequence;
            FavoriteActions.onCompleted(this, seriesId, episodes.size(), () -> {
                if (destroyed || sequence != this.sequence) return;
                paintFavorite();
                continueAfterEpisodeComplete();
            });
            return;
        }
        continueAfterEpisodeComplete();
    }

    /**
     * Decides what follows an episode. Feed: next episode or next feed item. Series: next episode
     * with autoplay; at a season end of a multi-season series the next released season or a prompt
     * for an unreleased one; otherwise the finished state.
     */
    private void continueAfterEpisodeComplete() {
        if (feedMode) {
            if (episodes != null && !degraded && index + 1 < episodes.size()) {
                restorePosition = 0;
                restorePaused = false;
                playAt(index + 1);
            } else {
                feedShow(feedIndex + 1, 1);
            }
            return;
        }
        Log.i("TVPlayback", "Completed episode=" + episodes.get(index).index
                + " seq=" + sequence
                + " auto=" + App.prefs().getBoolean("autoplay_next", true));
        if (episodes != null && index + 1 < episodes.size()
                && App.prefs().getBoolean("autoplay_next", true) && !upNextCancelled) {
            restorePosition = 0;
            restorePaused = false;
            playAt(index + 1);
            return;
        }
        boolean seasonEnd = !degraded && episodes != null && index + 1 >= episodes.size();
        if (seasonEnd && App.prefs().getBoolean("autoplay_next", true)
                && seriesDetail != null && seriesDetail.multiSeason) {
            int sequence = this.sequence;
            String currentSeries = seriesId;
            Repo.Detail detail = seriesDetail;
            setLoading(true, "正在加载下一季…");
            // Season lookup and reservation check run on the io executor; results apply only if no
            // other attempt started.
            App.io().execute(() -> {
                try {
                    Repo.Season next = followingSeason(currentSeries, detail);
                    Repo.Season upcoming = null;
                    boolean reserved = false;
                    if (next == null) {
                        upcoming = upcomingSeason(currentSeries, detail);
                        // Reservations are checked only when logged in; a failed check counts as
                        // not reserved.
                        if (upcoming != null && Session.loggedIn()) {
                            try {
                                for (Account.Entry item
                                        : Account.reservations(false).items) {
                                    if (upcoming.id.equals(item.seriesId)) {
                                        reserved = true;
                                        break;
                                    }
                                }
                            } catch (Exception ignored) {
                                reserved = false;
                            }
                        }
                    }
                    Repo.Season preview = upcoming;
                    boolean reservationToken = reserved;
                    ui.post(() -> {
                        if (destroyed || sequence != this.sequence) return;
                        if (next == null && preview != null) {
                            promptUpcomingSeason(preview, reservationToken);
                            return;
                        }
                        if (next == null) {
                            finishPlayback(true);
                            return;
                        }
                        Log.i("TVPlayback", "Continue season=" + next.number);
                        // The next season plays in place through changePlaybackIntent;
                        // feedSwitching marks it as a switch so the player can be kept.
                        Intent intent = new Intent(this, PlayerActivity.class);
                        intent.putExtra("series_id", next.id)
                                .putExtra("title", next.title)
                                .putExtra("cover", next.cover)
                                .putExtra("index", 0);
                        feedSwitching = true;
                        changePlaybackIntent(intent);
                    });
                } catch (Exception e) {
                    ui.post(() -> {
                        if (destroyed || sequence != this.sequence) return;
                        finishPlayback(false);
                        readyHint.setText("本季已播完 · 下一季加载失败");
                    });
                }
            });
            return;
        }
        finishPlayback(seasonEnd);
    }

    /**
     * Ends playback with a hint; a logged-in viewer without a reservation is also offered one,
     * made on the io executor.
     */
    private void promptUpcomingSeason(Repo.Season season, boolean reserved) {
        finishPlayback(true);
        String label = "第 " + season.number + " 季";
        if (reserved) {
            readyHint.setText("本季已播完 · " + label + "已预约");
            return;
        }
        if (!Session.loggedIn()) {
            readyHint.setText("本季已播完 · " + label + "尚未上线");
            return;
        }
        readyHint.setText("本季已播完 · " + label + "尚未上线");
        TvDialog.confirm(this, label + "尚未上线",
                "上线后可在「我的 · 预约」查看。", "预约", () ->
                App.io().execute(() -> {
                    String error;
                    try {
                        Account.setReservation(season.id, true); error = null;
                    } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : "操作失败，请稍后重试"; }
                    String message = error;
                    ui.post(() -> {
                        if (destroyed) return;
                        if (message != null) notice("预约失败：" + message, 4000);
                        else {
                            readyHint.setText("本季已播完 · " + label + "已预约");
                            notice("已预约" + label, 3000);
                        }
                    });
                }));
    }

    /**
     * Next announced season: the lowest number above the current one that has no episodes yet.
     */
    private Repo.Season upcomingSeason(String currentSeries,
                                        Repo.Detail detail) throws Exception {
        if (detail == null || !detail.multiSeason) return null;
        List<Repo.Season> seasons = Repo.seasons(currentSeries, detail.relatedAlbumId);
        int current = currentSeasonNumber(currentSeries, detail, seasons);
        if (current <= 0) return null;
        Repo.Season next = null;
        for (Repo.Season item : seasons) {
            if (item.number > current && item.episodes <= 0
                    && !item.id.equals(currentSeries)
                    && (next == null || item.number < next.number)) {
                next = item;
            }
        }
        return next;
    }

    /**
     * Finished state: paused and ended, loading off, hint text set and chrome shown without
     * auto-hide.
     */
    private void finishPlayback(boolean all) {
        ended = true;
        allFinished = all;
        paused = true;
        buffering = false;
        PlaybackControl.ended(true);
        setLoading(false, null);
        refreshPauseState();
        readyHint.setText(allFinished ? "已全部播放完毕" : "本集结束 · 可选择下一集");
        revealControls();
        ui.removeCallbacks(hideTask);
    }

    /**
     * Returns null and clears forcedAboveCeiling when no gear is decoder-compatible. Only a pick
     * for the current playback sets forcedAboveCeiling; a preload's pick for another video leaves
     * it.
     */
    private Gear pickPlaybackGear(List<Gear> gears, boolean current) {
        // Only decoder-compatible gears count; fallback ignores preference and ceiling, preferred
        // honours both.
        List<Gear> compatible = VideoDecoderSupport.compatible(gears);
        Gear fallback = Repo.pickGear(compatible, null, Integer.MAX_VALUE);
        if (fallback == null) {
            if (current) forcedAboveCeiling = false;
            return null;
        }
        Gear preferred = Repo.pickGear(compatible,
                prefer != null ? prefer : "720p", effectiveCeiling());
        if (current) forcedAboveCeiling = preferred == null;
        return preferred != null ? preferred : fallback;
    }

    private boolean overlayOpen() {
        return isEpisodeOpen() || commentsOpen
                || (settingsDialog != null && settingsDialog.isShowing());
    }

    /**
     * Quality shows the playing gear once prepared, else the preference; the same values are
     * pushed to the remote.
     */
    private void updateSettingsLabels() {
        String quality = prepared && activeGear != null
                ? activeGear.shortSide() + "P"
                : (prefer == null ? "720P" : prefer.toUpperCase(Locale.US));
        PlaybackControl.settings(playbackSpeed, quality);
        if (speedButton != null) {
            speedButton.setText(String.format(Locale.US, "%.2f", playbackSpeed)
                    .replaceAll("0$", "") + "×" + (speedLocked ? " · 锁定" : ""));
        }
        if (qualityButton != null) qualityButton.setText(quality);
        refreshMenu();
    }

    /**
     * Sends the speed only when it changed, then pauses again if playback should be paused, since
     * the player may be playing after the call. A device that rejects the speed falls back to 1.
     */
    private void applyPlaybackSpeed(boolean showHint) {
        if (!prepared || player == null) return;
        try {
            if (playbackSpeed != appliedSpeed) {
                player.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed).setPitch(1f));
                appliedSpeed = playbackSpeed;
            }
            if ((paused || !foreground) && player.isPlaying()) player.pause();
            if (showHint) toast("播放速度 " + playbackSpeed + "×");
        } catch (RuntimeException e) {
            playbackSpeed = 1f;
            if (showHint) toast("设备不支持该倍速，已恢复 1x");
        }
        updateSettingsLabels();
    }

    private void options(String title, List<String> values, int current, ChoiceAction action) {
        options(title, values, current, current, action);
    }

    /**
     * Shows a glass list dialog at the right edge. A label may carry a note after a tab, shown at
     * the row's right. checked gets the tick and initialFocus gets focus, clamped to the rows;
     * dismissal restores the chrome, and a new dialog replaces an open one.
     */
    private void options(String title, List<String> labels, int checked,
                         int initialFocus, ChoiceAction action) {
        if (settingsDialog != null) settingsDialog.dismiss();
        boolean wasVisible = chromeVisible;
        // 关闭后恢复控制条与原焦点
        View hostFocus = focusedView();
        ui.removeCallbacks(hideTask);
        Dialog dialog = new TrackedDialog(this);
        settingsDialog = dialog;
        Ui.closeOnBack(dialog);
        LinearLayout panel = Ui.column(this);
        Ui.padding(panel, 20, 18, 20, 16);
        panel.setBackground(Ui.liquidGlass(this, 22));
        TextView heading = text(title, 18, -1, true);
        panel.addView(heading);
        // 列表过长时在面板内滚动，面板本身定高。
        FocusScrollView scroll = new FocusScrollView(this);
        scroll.setFillViewport(false);
        LinearLayout list = Ui.column(this);
        Ui.padding(list, 0, 16, 0, 0);
        scroll.addView(list);
        panel.addView(scroll, Ui.lp(-1, 0, 1f));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            boolean selected = i == checked;
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true);
            Ui.padding(row, 18, 0, 14, 0);
            // 焦点背景自绘，关闭系统默认焦点高亮。
            if (Build.VERSION.SDK_INT >= 26) row.setDefaultFocusHighlightEnabled(false);
            // “标签\t说明”格式：说明显示在行右侧。
            String[] parts = labels.get(i).split("\t", 2);
            TextView top = text(parts[0], 17, Ui.TEXT, selected);
            row.addView(top, Ui.lp(0, -2, 1f));
            TextView note = parts.length > 1 ? text(parts[1], 15, Ui.TEXT_3, false) : null;
            if (note != null) {
                LinearLayout.LayoutParams noteLp = Ui.lp(-2, -2);
                noteLp.rightMargin = dp(8);
                row.addView(note, noteLp);
            }
            final TextView noteRef = note;
            IconView tick = new IconView(this, IconView.CHECK, 18);
            // 有说明的未选行不占对勾位，无说明的未选行保留占位
            tick.setVisibility(selected ? View.VISIBLE : note != null ? View.GONE : View.INVISIBLE);
            row.addView(tick, Ui.lp(dp(18), dp(18)));
            // Repaints the row on focus changes: focus fill, accent for the checked row, plain
            // text otherwise.
            final Runnable paint = () -> {
                boolean focused = row.hasFocus();
                row.setBackground(focused ? Ui.round(this, Ui.FOCUS_FILL, 12) : null);
                int ink = focused ? Ui.ON_FOCUS : selected ? Ui.ACCENT_TEXT : Ui.TEXT;
                top.setTextColor(ink);
                tick.setColor(ink);
                if (noteRef != null) noteRef.setTextColor(focused ? Ui.ON_FOCUS : Ui.TEXT_3);
            };
            paint.run();
            row.setOnFocusChangeListener((v, gained) -> paint.run());
            row.setOnClickListener(v -> {
                dialog.dismiss();
                action.accept(position);
            });
            LinearLayout.LayoutParams lp = Ui.lp(-1, dp(50));
            lp.bottomMargin = dp(4);
            list.addView(row, lp);
            rows.add(row);
        }
        boolean chromeBefore = wasVisible;
        dialog.setOnDismissListener(d -> {
            if (settingsDialog == dialog) settingsDialog = null;
            if (!destroyed) restoreChrome(chromeBefore, hostFocus);
        });
        dialog.setContentView(panel);
        Ui.popIn(panel);
        dialog.show();
        Window window = dialog.getWindow();
        // The window copies the activity's system UI flags so bars stay hidden, and shifts left to
        // make room for the glass menu when it shows.
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            // 玻璃菜单显示时让开它的位置
            attrs.x = dp(glassMenu != null && glassMenu.isShowing() ? 112 : 24);
            window.setAttributes(attrs);
            // Width is min(340 dp, root - 48 dp) and height min(root - 48 dp, rows x 54 + 76 dp);
            // 7 rows give 454 dp.
            window.setLayout(Math.min(dp(340), root.getWidth() - dp(48)),
                    Math.min(root.getHeight() - dp(48), dp(labels.size() * 54 + 76)));
        }
        if (!rows.isEmpty()) rows.get(Math.max(0, Math.min(initialFocus, rows.size() - 1))).requestFocus();
    }

    /**
     * Six speeds plus a lock toggle row; the current speed's row is checked, or 1x if none
     * matches. The lock row flips the lock, persists the current speed and reopens the list.
     */
    private void openSpeed() {
        float[] values = {0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
        List<String> labels = new ArrayList<>();
        int selected = 1;
        for (int i = 0; i < values.length; i++) {
            labels.add(values[i] + "×" + (values[i] == 1f ? "  正常速度" : ""));
            if (values[i] == playbackSpeed) selected = i;
        }
        labels.add("换集保持倍速\t" + (speedLocked ? "开启" : "关闭"));
        options("倍速", labels, selected, choice -> {
            if (choice == values.length) {
                speedLocked = !speedLocked;
                App.prefs().edit().putBoolean("speed_lock", speedLocked)
                        .putFloat("play_speed", playbackSpeed).apply();
                updateSettingsLabels();
                openSpeed();
                return;
            }
            playbackSpeed = values[choice];
            boostRestore = -1f;
            if (speedLocked) App.prefs().edit().putFloat("play_speed", playbackSpeed).apply();
            applyPlaybackSpeed(true);
        });
    }

    /**
     * Fetches gears off the UI thread and lists one entry per short side, highest first, keeping
     * the first decodable gear of each size under the ceiling. Choosing a new one saves position
     * and restarts the same episode at it.
     */
    private void openQuality() {
        if (episodes == null) return;
        final int opening = sequence;
        Episode episode = episodes.get(index);
        String vid = episode.vid;
        ui.removeCallbacks(hideTask);
        toast("正在读取可用清晰度");
        App.io().execute(() -> {
            try {
                List<Gear> current = gearsFor(episode);
                // 每个短边分辨率只保留第一个可解码且不超过上限的档位，从高到低排列
                TreeMap<Integer, Gear> byShortSide = new TreeMap<>(Collections.reverseOrder());
                for (Gear g : VideoDecoderSupport.compatible(current)) {
                    if (g.shortSide() > 0 && g.shortSide() <= effectiveCeiling()
                            && !byShortSide.containsKey(g.shortSide()))
                        byShortSide.put(g.shortSide(), g);
                }
                List<Gear> clearest = new ArrayList<>(byShortSide.values());
                ui.post(() -> {
                    // Dropped if another attempt started while fetching.
                    if (destroyed || opening != sequence) return;
                    List<String> labels = new ArrayList<>();
                    int checked = 0;
                    for (int i = 0; i < clearest.size(); i++) {
                        Gear gear = clearest.get(i);
                        labels.add(gear.shortSide() + "P");
                        if (Objects.equals(gear.definition, prefer)) checked = i;
                    }
                    if (clearest.isEmpty()) {
                        toast("本集清晰度暂未返回，请重试");
                        return;
                    }
                    options("清晰度", labels, checked, choice -> {
                        String chosen = clearest.get(choice).definition;
                        if (Objects.equals(chosen, prefer)) return;
                        restorePosition = 0;
                        restorePaused = paused;
                        if (prepared && player != null) {
                            try {
                                restorePosition = player.getCurrentPosition();
                            } catch (IllegalStateException ignored) {
                            }
                        }
                        prefer = chosen;
                        App.prefs().edit().putString("quality", prefer).apply();
                        keepRate = true;
                        playAt(index);
                    });
                });
            } catch (Exception e) {
                ui.post(() -> toast("清晰度读取失败，请重试"));
            }
        });
    }

    private void openPlaybackSettings() { openPlaybackSettings(0); }

    /**
     * Playback extras: comments for the episode or the series, autoplay, phone pairing and, for
     * multi-season series, a season switch as row 4. After changing autoplay the list reopens on
     * that row.
     */
    private void openPlaybackSettings(int initialFocus) {
        boolean autoplay = App.prefs().getBoolean("autoplay_next", true);
        List<String> labels = Arrays.asList("本集评论", "整部剧的剧评",
                "自动连播下一集\t" + (autoplay ? "开启" : "关闭"), "手机遥控\t扫码连接");
        List<String> items = new ArrayList<>(labels);
        if (seriesDetail != null && seriesDetail.multiSeason) {
            items.add("切换季" + (seriesDetail.seasonIndex > 0
                    ? "\t当前第 " + seriesDetail.seasonIndex + " 季" : ""));
        }
        options("更多", items, -1, initialFocus, choice -> {
            if (choice == 0) showComments(true);
            else if (choice == 1) showComments(false);
            else if (choice == 2) {
                options("自动连播下一集", Arrays.asList("开启", "关闭"), autoplay ? 0 : 1, c -> {
                    setAutoNext(c == 0);
                    openPlaybackSettings(2);
                });
            }
            else if (choice == 3) Pairing.show(this);
            else openSeasons();
        });
    }

    /**
     * Favourites the series with the vid of the current, clamped episode; the callback repaints
     * the button.
     */
    private void toggleFavorite() {
        String vid = episodes != null && !episodes.isEmpty()
                ? episodes.get(Math.max(0, Math.min(index, episodes.size() - 1))).vid : null;
        FavoriteActions.toggle(this, seriesId, seriesTitle, playbackIntent().getStringExtra("cover"),
                vid, () -> {
                    toast(Store.isFavorite(seriesId) ? "已加入追剧" : "已取消追剧");
                    paintFavorite();
                });
    }

    /**
     * Repaints the deck favourite button and the menu; the star is filled when favourited.
     */
    private void paintFavorite() {
        if (favoriteButton == null) return;
        boolean on = Store.isFavorite(seriesId);
        favoriteButton.setText(on ? "已追剧" : "追剧");
        Ui.icon(favoriteButton, IconView.STAR, favoriteButton.getCurrentTextColor(), 20);
        if (on && favoriteButton.getCompoundDrawables()[0] instanceof IconDrawable)
            ((IconDrawable) favoriteButton.getCompoundDrawables()[0]).setFilled(true);
        paintFeedActions();
        refreshMenu();
    }

    /**
     * Opens the episode drawer; true makes the current season tab take focus once tabs render.
     */
    private void openSeasons() {
        openEpisodes(true);
    }

    private void openComments() { showComments(true); }

    /**
     * Pauses while comments show, if playing, and resumes afterwards only for the same attempt;
     * without foreground or surface the resume is deferred.
     */
    private void showComments(boolean currentEpisode) {
        if (episodes == null || commentsOpen) return;
        final int opened = sequence;
        boolean shouldResume = !paused && !ended && !failed;
        boolean chromeBefore = chromeVisible;
        View hostFocus = focusedView();
        if (shouldResume) {
            if (prepared && player != null) {
                try { if (player.isPlaying()) player.pause(); } catch (IllegalStateException ignored) { }
            }
            paused = true;
            refreshPauseState();
        }
        commentsOpen = true;
        ui.removeCallbacks(hideTask);
        Episode current = episodes.get(index);
        String scopeVid = currentEpisode ? current.vid : null;
        String subtitle = currentEpisode ? "第 " + current.index + " 集评论" : "整部剧的剧评";
        commentsDialog = CommentsDialog.show(this, seriesId, scopeVid, subtitle, () -> {
            commentsOpen = false;
            commentsDialog = null;
            // 只有打开评论前正在播放时才恢复播放。
            if (shouldResume && opened == sequence && !ended && !failed) {
                restorePaused = false;
                if (foreground && surfaceReady) {
                    paused = false;
                    if (prepared && player != null) {
                        try { player.start(); monitorStart(sequence, player); }
                        catch (IllegalStateException ignored) { }
                    }
                    refreshPauseState();
                } else resumeAfterPause = true;
            }
            if (opened == sequence && !destroyed) restoreChrome(chromeBefore, hostFocus);
        });
    }

    private boolean isEpisodeOpen() {
        return episodeOverlay != null && episodeOverlay.getVisibility() == View.VISIBLE;
    }

    private void openEpisodes() {
        openEpisodes(false);
    }

    /**
     * Builds the episode drawer from scratch each time: header, detail box, season tabs, range
     * tabs and a five-column grid of up to 100 episodes per page. It browses seasons without
     * changing playback until a cell is chosen.
     */
    private void openEpisodes(boolean noAnim) {
        if (episodes == null || episodes.isEmpty() || isEpisodeOpen()) return;
        // New generation, so a close animation still running from an earlier drawer cannot hide
        // this one.
        episodeOverlayGen++;
        episodeChromeBefore = chromeVisible;
        hideChrome();
        episodeOverlay.removeAllViews();
        episodeCells.clear();      // 去掉已被 removeAllViews 移除的旧格子引用
        // 抽屉先浏览当前剧集，不修改当前播放集数。
        browseSeriesId = seriesId;
        browseDetail = seriesDetail;
        browseEpisodes = episodes;
        browseSeasons = null;
        browseSeasonRequest++;
        seasonTabViews.clear();
        rangeTabs.clear();

        // Width is min(470 dp, 48% of root).
        int sheetW = Math.min(dp(470), (int) (root.getWidth() * 0.48f));

        episodeSheet = Ui.column(this);
        episodeSheet.setClickable(true); // 拦截点击，防穿透
        Ui.padding(episodeSheet, 26f, 22f, 26f, 20f);
        episodeSheet.setBackground(Ui.roundStroke(this, 0xeb1c1c1f, 28f, 0x1fffffff, 1f));
        LinearLayout head = Ui.row(this);
        head.addView(text("选集", 22, 0xffffffff, true));
        episodeCountText = text("共 " + browseEpisodes.size() + " 集", 14, 0x99ffffff, false);
        LinearLayout.LayoutParams clp = Ui.lp(0, -2, 1);
        clp.leftMargin = dp(10);
        head.addView(episodeCountText, clp);
        jumpHint = text("按数字键直接跳集", 13, 0x80ffffff, false);
        jumpHint.setSingleLine(true);
        jumpBuffer = "";

        TextView keypad = Ui.action(this, "输入集数", -1, false);
        playbackButtonState(keypad, false);
        keypad.setOnFocusChangeListener((v, f) -> playbackButtonState(keypad, f));
        keypad.setOnClickListener(v -> showKeypad());
        head.addView(keypad, Ui.lp(-2, dp(40)));

        TextView close = Ui.action(this, "收起", IconView.CLOSE, false);
        close.setId(View.generateViewId());
        playbackButtonState(close, false);
        close.setOnFocusChangeListener((v, f) -> playbackButtonState(close, f));
        close.setOnClickListener(v -> closeEpisodes());
        head.addView(close, Ui.lp(-2, dp(40)));
        ((LinearLayout.LayoutParams) close.getLayoutParams()).leftMargin = dp(8);
        episodeSheet.addView(head, Ui.lp(-1, dp(42)));

        // 当前浏览剧集抬头：封面、标题、季号、全集数、热度和简介。
        episodeDetailBox = Ui.column(this);
        episodeDetailBox.setBackground(Ui.roundStroke(this, 0x14ffffff, 14f, 0x18ffffff, 1f));
        Ui.padding(episodeDetailBox, 12f, 10f, 12f, 10f);
        LinearLayout detailTop = Ui.row(this);
        detailTop.setGravity(Gravity.CENTER_VERTICAL);
        episodeDetailCover = new ImageView(this);
        episodeDetailCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        episodeDetailCover.setBackground(Ui.round(this, 0x22ffffff, 8f));
        episodeDetailCover.setClipToOutline(true);
        detailTop.addView(episodeDetailCover, Ui.lp(dp(50), dp(68)));
        LinearLayout detailText = Ui.column(this);
        LinearLayout.LayoutParams detailTextLp = Ui.lp(0, -2, 1);
        detailTextLp.leftMargin = dp(12);
        episodeDetailTitle = text("", 15, 0xffffffff, true);
        episodeDetailTitle.setSingleLine(true);
        episodeDetailTitle.setEllipsize(TextUtils.TruncateAt.END);
        episodeDetailMeta = text("", 12, 0xaaffffff, false);
        episodeDetailMeta.setSingleLine(true);
        episodeDetailMeta.setEllipsize(TextUtils.TruncateAt.END);
        episodeDetailIntro = text("", 12, 0x88ffffff, false);
        episodeDetailIntro.setMaxLines(2);
        episodeDetailIntro.setEllipsize(TextUtils.TruncateAt.END);
        detailText.addView(episodeDetailTitle, Ui.lp(-1, -2));
        LinearLayout.LayoutParams detailMetaLp = Ui.lp(-1, -2);
        detailMetaLp.topMargin = dp(3);
        detailText.addView(episodeDetailMeta, detailMetaLp);
        LinearLayout.LayoutParams detailIntroLp = Ui.lp(-1, -2);
        detailIntroLp.topMargin = dp(3);
        detailText.addView(episodeDetailIntro, detailIntroLp);
        detailTop.addView(detailText, detailTextLp);
        episodeDetailBox.addView(detailTop, Ui.lp(-1, -2));

        episodePlayingStatus = text("", 12, Ui.ACCENT_TEXT, true);
        episodePlayingStatus.setSingleLine(true);
        episodePlayingStatus.setVisibility(View.GONE);
        LinearLayout.LayoutParams playingLp = Ui.lp(-1, -2);
        playingLp.topMargin = dp(6);
        episodeDetailBox.addView(episodePlayingStatus, playingLp);
        LinearLayout.LayoutParams detailLp = Ui.lp(-1, -2);
        detailLp.topMargin = dp(10);
        episodeSheet.addView(episodeDetailBox, detailLp);
        renderBrowseDetailHeader();

        // 季选择器：抬头下方横向滚动胶囊；只有多季合集才显示。
        episodeSeasonScroll = new HorizontalScrollView(this);
        episodeSeasonScroll.setHorizontalScrollBarEnabled(false);
        episodeSeasonScroll.setClipToPadding(false);
        episodeSeasonScroll.setFillViewport(true);
        episodeSeasonTabs = Ui.row(this);
        episodeSeasonScroll.addView(episodeSeasonTabs);
        episodeSeasonScroll.setVisibility(View.GONE);
        LinearLayout.LayoutParams seasonLp = Ui.lp(-1, dp(40));
        seasonLp.topMargin = dp(10);
        episodeSheet.addView(episodeSeasonScroll, seasonLp);

        LinearLayout.LayoutParams tipLp = Ui.lp(-1, -2);
        tipLp.topMargin = dp(6);
        episodeSheet.addView(jumpHint, tipLp);

        // 分集区间 Tab：每 100 集一页。
        episodePage = index / 100;

        HorizontalScrollView rangeScroll = new HorizontalScrollView(this);
        rangeScroll.setHorizontalScrollBarEnabled(false);
        rangeScroll.setClipToPadding(false);
        episodeRangeTabsHost = Ui.row(this);
        rangeScroll.addView(episodeRangeTabsHost);
        episodeRanges = rangeScroll;
        LinearLayout.LayoutParams rangeTabLp = Ui.lp(-1, dp(40));
        rangeTabLp.topMargin = dp(8);
        episodeSheet.addView(rangeScroll, rangeTabLp);

        // 百宫格：GridView 只展示当前区间
        episodeGrid = new GridView(this);
        episodeGrid.setNumColumns(5);           // 每行五列
        episodeGrid.setHorizontalSpacing(dp(10));
        episodeGrid.setVerticalSpacing(dp(10));
        episodeGrid.setClipToPadding(false);
        episodeGrid.setPadding(0, dp(4), 0, dp(8));
        episodeGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        episodeGrid.setSelector(android.R.color.transparent);
        episodeGrid.setVerticalScrollBarEnabled(false);
        episodeGrid.setAdapter(new BaseAdapter() {
            @Override public int getCount() {
                if (browseEpisodes == null) return 0;
                // Cells on this page: 234 episodes on page 2 gives min(100, 34) = 34.
                return Math.max(0, Math.min(100, browseEpisodes.size() - episodePage * 100));
            }
            @Override public Object getItem(int i) {
                return browseEpisodes.get(episodePage * 100 + i);
            }
            @Override public long getItemId(int i) { return episodePage * 100 + i; }
            @Override public View getView(int i, View convert, ViewGroup parent) {
                TextView cell = convert instanceof TextView ? (TextView) convert : text("", 15, Ui.TEXT, true);
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(new AbsListView.LayoutParams(-1, dp(52)));
                // The tag holds the absolute list position, which refreshEpisodeCells reads back.
                cell.setTag(episodePage * 100 + i);
                paintEpisode(cell, episodePage * 100 + i,
                        episodeGrid.hasFocus() && episodeGrid.getSelectedItemPosition() == i);
                return cell;
            }
        });
        episodeGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { refreshEpisodeCells(); }
            public void onNothingSelected(AdapterView<?> p) { }
        });
        episodeGrid.setOnFocusChangeListener((v, hasFocus) -> refreshEpisodeCells());
        episodeGrid.setOnItemClickListener((p, v, pos, id) -> {
            if (browseEpisodes == null) return;
            int target = episodePage * 100 + pos;
            if (target < 0 || target >= browseEpisodes.size()) return;
            // Playing season: the playing cell closes the drawer and another starts from 0.
            // Another season switches playback to it.
            if (seriesId != null && seriesId.equals(browseSeriesId)) {
                if (target == index) {
                    closeEpisodes();
                } else {
                    restorePosition = 0;
                    restorePaused = false;
                    playAt(target);
                }
            } else {
                // 选中其它季的分集时切换到该季播放。
                if (browseDetail != null && !browseDetail.episodes.isEmpty()) {
                    switchPlayingSeason(browseSeriesId, browseDetail, target);
                }
            }
        });
        // 网格方向键：在左右和底部边缘拦截；第一行上键回到区间 Tab、季 Tab 或输入按钮。
        episodeGrid.setOnKeyListener((kv, kc, ke) -> {
            if (ke.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Column 0..4 of the selected cell. Left on the first column, right on the last column
            // or last cell, and down on the last row are swallowed to keep focus inside the grid.
            int selectedCol = episodeGrid.getSelectedItemPosition() % 5;
            if (kc == KeyEvent.KEYCODE_DPAD_LEFT && selectedCol == 0) return true;
            if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int abs = episodeGrid.getSelectedItemPosition();
                if (selectedCol == 5 - 1 || abs == episodeGrid.getCount() - 1) return true;
            }
            if (kc == KeyEvent.KEYCODE_DPAD_UP && episodeGrid.getSelectedItemPosition() < 5) {
                if (!rangeTabs.isEmpty()) {
                    rangeTabs.get(Math.min(episodePage, rangeTabs.size() - 1)).requestFocus();
                    return true;
                }
                if (!seasonTabViews.isEmpty()) { focusCurrentSeasonTab(); return true; }
                keypad.requestFocus();
                return true;
            }
            return kc == KeyEvent.KEYCODE_DPAD_DOWN
                    && episodeGrid.getSelectedItemPosition() + 5 >= episodeGrid.getCount();
        });
        // 顶部按钮：下键进入季 Tab、区间 Tab 或网格；上键拦截；左右在两个按钮间切换。
        View.OnKeyListener epHeadNav = (hv, kc, ke) -> {
            if (ke.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (kc == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!seasonTabViews.isEmpty()) { focusCurrentSeasonTab(); return true; }
                if (!rangeTabs.isEmpty()) {
                    rangeTabs.get(Math.min(episodePage, rangeTabs.size() - 1)).requestFocus();
                    return true;
                }
                episodeGrid.requestFocus(); return true;
            }
            if (kc == KeyEvent.KEYCODE_DPAD_UP) return true;
            if (kc == KeyEvent.KEYCODE_DPAD_LEFT) { keypad.requestFocus(); return true; }
            if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) { close.requestFocus(); return true; }
            return false;
        };
        keypad.setOnKeyListener(epHeadNav);
        close.setOnKeyListener(epHeadNav);
        rebuildRangeTabs(keypad); // 初次构建 Tab
        LinearLayout.LayoutParams glp = Ui.lp(-1, 0, 1);
        glp.topMargin = dp(10);
        episodeSheet.addView(episodeGrid, glp);

        FrameLayout.LayoutParams sp =
                new FrameLayout.LayoutParams(sheetW, -1, Gravity.RIGHT);
        sp.setMargins(0, dp(24), dp(36), dp(24));
        episodeOverlay.addView(episodeSheet, sp);
        episodeOverlay.setVisibility(View.VISIBLE);

        // The drawer slides in from beyond its own width at the right edge.
        episodeSheet.setTranslationX(sp.width + dp(40));
        episodeSheet.setAlpha(0f);
        episodeSheet.animate().translationX(0f).alpha(1f).setDuration(220)
            .setInterpolator(new DecelerateInterpolator(2f)).start();
        // 焦点落在当前 100 集区间的正在播放集。
        episodeGrid.post(() -> {
            // Runs after layout so the selection lands on real cells.
            selectEpisodePage(index / 100);
            episodeGrid.requestFocus();
            episodeGrid.setSelection(index % 100);
            refreshEpisodeCells();
        });

        // 多季：先用缓存的季列表；没有缓存时显示骨架并在后台拉取。
        if (seriesDetail != null && seriesDetail.relatedAlbumId != null
                && !seriesDetail.relatedAlbumId.isEmpty()) {
            final String sid = seriesId;
            final String aid = seriesDetail.relatedAlbumId;
            // Seasons with episodes, plus the current one, are listed; tabs only appear with more
            // than one.
            List<Repo.Season> cachedSeasons = Repo.cachedSeasonsQuick(sid, aid);
            if (cachedSeasons != null) {
                List<Repo.Season> cached = new ArrayList<>();
                for (Repo.Season s : cachedSeasons) if (s.episodes > 0 || sid.equals(s.id)) cached.add(s);
                if (cached.size() > 1) { browseSeasons = cached; renderSeasonTabsInDrawer(keypad, noAnim); renderBrowseDetailHeader(); }
            } else {
                showSeasonTabsSkeleton();
                // Late results are dropped if the drawer closed or a newer request started.
                final int requestId = browseSeasonRequest;
                App.io().execute(() -> {
                try {
                    List<Repo.Season> all = Repo.seasonsQuick(sid, aid);
                    List<Repo.Season> multi = new ArrayList<>();
                    for (Repo.Season s : all) if (s.episodes > 0 || sid.equals(s.id)) multi.add(s);
                    ui.post(() -> {
                        if (!isEpisodeOpen() || requestId != browseSeasonRequest) return;
                        stopSeasonSkeletonAnimator();
                        if (multi.size() <= 1) { episodeSeasonTabs.removeAllViews(); episodeSeasonScroll.setVisibility(View.GONE); return; }
                        browseSeasons = multi;
                        renderSeasonTabsInDrawer(keypad, noAnim);
                        renderBrowseDetailHeader();
                    });
                } catch (Exception e) {
                    ui.post(() -> { if (!isEpisodeOpen() || requestId != browseSeasonRequest) return; stopSeasonSkeletonAnimator(); episodeSeasonTabs.removeAllViews(); episodeSeasonScroll.setVisibility(View.GONE); });
                }
                });
            }
        }
    }

    /**
     * Four placeholder tabs pulsing between 45% and 95% alpha while seasons load.
     */
    private void showSeasonTabsSkeleton() {
        if (episodeSeasonTabs == null || episodeSeasonScroll == null) return;
        stopSeasonSkeletonAnimator();
        episodeSeasonTabs.removeAllViews();
        seasonTabViews.clear();
        for (int i = 0; i < 4; i++) {
            View ghost = new View(this);
            ghost.setFocusable(false);
            ghost.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ghost.setBackground(Ui.round(this, 0x24ffffff, 18f));
            LinearLayout.LayoutParams lp = Ui.lp(dp(74), dp(36));
            lp.rightMargin = dp(8);
            episodeSeasonTabs.addView(ghost, lp);
        }
        episodeSeasonTabs.setAlpha(0.55f);
        episodeSeasonScroll.setVisibility(View.VISIBLE);
        seasonSkeletonAnimator = ObjectAnimator.ofFloat(episodeSeasonTabs, "alpha", 0.45f, 0.95f);
        seasonSkeletonAnimator.setDuration(700L);
        seasonSkeletonAnimator.setRepeatMode(ValueAnimator.REVERSE);
        seasonSkeletonAnimator.setRepeatCount(ValueAnimator.INFINITE);
        seasonSkeletonAnimator.start();
    }

    private void stopSeasonSkeletonAnimator() {
        if (seasonSkeletonAnimator != null) { seasonSkeletonAnimator.cancel(); seasonSkeletonAnimator = null; }
        if (episodeSeasonTabs != null) episodeSeasonTabs.setAlpha(1f);
    }

    /**
     * Fills the drawer header from the browsed detail, falling back to the playing one and the
     * intent cover. Play counts show only from 10 000: 56 000 becomes 5.6万播放, 123 456 789 becomes
     * 1.2亿播放. When browsing another season, a line names the still-playing episode.
     */
    private void renderBrowseDetailHeader() {
        if (episodeDetailBox == null) return;
        Repo.Detail d = browseDetail != null ? browseDetail : seriesDetail;
        String cover = d != null && d.cover != null && !d.cover.isEmpty() ? d.cover : playbackIntent().getStringExtra("cover");
        if (cover != null && !cover.isEmpty())
            ImageLoader.load(cover, episodeDetailCover, dp(50), dp(68));
        String title = d != null && d.title != null && !d.title.isEmpty() ? d.title
                : seriesTitle != null ? seriesTitle : "";
        episodeDetailTitle.setText(title);
        List<String> meta = new ArrayList<>();
        if (browseSeasons != null) for (Repo.Season s : browseSeasons) if (s.id.equals(browseSeriesId)) {
            meta.add("第 " + s.number + " 季"); break;
        }
        int total = browseEpisodes != null ? browseEpisodes.size() : 0;
        if (total > 0) meta.add("全 " + total + " 集");
        if (d != null && d.playCount > 0) {
            if (d.playCount >= 100000000L) meta.add(String.format(Locale.US, "%.1f亿播放", d.playCount / 100000000.0));
            else if (d.playCount >= 10000L) meta.add(String.format(Locale.US, "%.1f万播放", d.playCount / 10000.0));
        }
        episodeDetailMeta.setText(TextUtils.join(" · ", meta));
        String intro = d != null && d.intro != null ? d.intro.trim() : "";
        episodeDetailIntro.setText(intro);
        episodeDetailIntro.setVisibility(intro.isEmpty() ? View.GONE : View.VISIBLE);
        if (episodeCountText != null) episodeCountText.setText("共 " + total + " 集");
        if (seriesId != null && browseSeriesId != null && !seriesId.equals(browseSeriesId)
                && episodes != null && index >= 0 && index < episodes.size()) {
            String season = "";
            if (browseSeasons != null) for (Repo.Season s : browseSeasons) if (seriesId.equals(s.id)) {
                season = "第 " + s.number + " 季 · "; break;
            }
            episodePlayingStatus.setText("当前仍在播放：" + season + "第 " + episodes.get(index).index + " 集");
            episodePlayingStatus.setVisibility(View.VISIBLE);
        } else {
            episodePlayingStatus.setVisibility(View.GONE);
        }
    }

    /**
     * One tab per browsed season; the boolean focuses the current season's tab after layout. Up
     * goes to the header button, down to range tabs or the grid, and left or right at either end
     * is swallowed.
     */
    private void renderSeasonTabsInDrawer(View episodeButton, boolean focusCurrent) {
        if (episodeSeasonTabs == null || browseSeasons == null || browseSeasons.size() <= 1) {
            return;
        }
        episodeSeasonTabs.removeAllViews();
        seasonTabViews.clear();
        for (int i = 0; i < browseSeasons.size(); i++) {
            final int idx = i;
            final Repo.Season season = browseSeasons.get(i);
            TextView tab = Ui.action(this, "第 " + season.number + " 季", -1, false);
            tab.setCompoundDrawables(null, null, null, null);
            tab.setCompoundDrawablePadding(0);
            LinearLayout.LayoutParams tp = Ui.lp(-2, dp(36f));
            tp.rightMargin = dp(8f);
            Ui.padding(tab, 14f, 0f, 14f, 0f);
            episodeSeasonTabs.addView(tab, tp);
            seasonTabViews.add(tab);
            boolean current = season.id.equals(browseSeriesId);
            paintRangeTab(tab, false, current);
            tab.setOnFocusChangeListener((v, focused) -> {
                boolean cur = season.id.equals(browseSeriesId);
                paintRangeTab(tab, focused, cur);
                if (focused) {
                    episodeSeasonScroll.smoothScrollTo(
                            Math.max(0, tab.getLeft() - dp(12f)), 0);
                }
            });
            tab.setOnClickListener(v -> browseSeasonInDrawer(season, episodeButton));
            tab.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    episodeButton.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (!rangeTabs.isEmpty()) {
                        rangeTabs.get(Math.min(episodePage, rangeTabs.size() - 1)).requestFocus();
                    } else {
                        episodeGrid.requestFocus();
                    }
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT && idx == 0
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && idx == seasonTabViews.size() - 1;
            });
        }
        episodeSeasonScroll.setVisibility(View.VISIBLE);
        if (focusCurrent) episodeSeasonScroll.post(this::focusCurrentSeasonTab);
    }

    /**
     * Focuses the browsed season's tab, or the first tab if it is not found.
     */
    private void focusCurrentSeasonTab() {
        if (browseSeasons == null || seasonTabViews.isEmpty()) return;
        int target = 0;
        for (int i = 0; i < browseSeasons.size() && i < seasonTabViews.size(); i++) {
            if (browseSeasons.get(i).id.equals(browseSeriesId)) {
                target = i;
                break;
            }
        }
        seasonTabViews.get(target).requestFocus();
    }

    private void paintSeasonTabsInDrawer() {
        if (browseSeasons == null) return;
        for (int i = 0; i < browseSeasons.size() && i < seasonTabViews.size(); i++) {
            TextView tab = seasonTabViews.get(i);
            boolean current = browseSeasons.get(i).id.equals(browseSeriesId);
            paintRangeTab(tab, tab.hasFocus(), current);
        }
    }

    // Load a season's episode list into the drawer only. Unlike switchPlayingSeason it never
    // stops/saves/plays — the video keeps running on the original season.
    private void browseSeasonInDrawer(Repo.Season season, View episodeButton) {
        // The already browsed season is ignored; the request id lets later browses cancel earlier
        // results.
        if (season == null || season.id.equals(browseSeriesId)) return;
        final int requestId = ++browseSeasonRequest;
        browseSeriesId = season.id;
        paintSeasonTabsInDrawer();
        // Browsing back to the playing season reuses its data and opens the playing episode's
        // page.
        if (season.id.equals(seriesId) && seriesDetail != null) {
            browseDetail = seriesDetail;
            browseEpisodes = episodes;
            applyBrowsedSeasonUi(episodeButton, index / 100);
            return;
        }
        // Fast path: render the season's episodes from the in-memory detail cache; only fetch
        // from the network if it isn't there.
        Repo.Detail cached = Repo.memoryDetail(season.id);
        if (cached != null && !cached.episodes.isEmpty()) {
            browseDetail = cached;
            browseEpisodes = cached.episodes;
            applyBrowsedSeasonUi(episodeButton, 0);
            return;
        }
        episodeDetailTitle.setText(season.title != null ? season.title : ("第 " + season.number + " 季"));
        episodeDetailMeta.setText("正在加载该季选集…");
        episodeDetailIntro.setVisibility(View.GONE);
        // Placeholder while the episode page loads: keep the season cover if we have one.
        if (season.cover != null && !season.cover.isEmpty())
            ImageLoader.load(season.cover, episodeDetailCover, dp(50f), dp(68f));
        App.io().execute(() -> {
            try {
                Repo.Detail d = Repo.detail(season.id);
                ui.post(() -> {
                    if (!isEpisodeOpen() || requestId != browseSeasonRequest) return;
                    browseDetail = d;
                    browseEpisodes = d.episodes;
                    applyBrowsedSeasonUi(episodeButton, 0);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (!isEpisodeOpen() || requestId != browseSeasonRequest) return;
                    toast("该季加载失败，请重试");
                });
            }
        });
    }

    /**
     * Shows a freshly browsed season: header with a short fade, range tabs and the given page.
     */
    private void applyBrowsedSeasonUi(View episodeButton, int page) {
        renderBrowseDetailHeader();
        // Dim the refreshed header (cover + text) and fade it back in.
        episodeDetailBox.setAlpha(0.55f);
        episodeDetailBox.animate().cancel();
        episodeDetailBox.animate().alpha(1f).setDuration(160).start();
        episodePage = page;
        rebuildRangeTabs(episodeButton);
        selectEpisodePage(episodePage);
    }

    /**
     * Range tabs appear only above 100 episodes: 250 gives three tabs, 1~100, 101~200 and 201~250.
     */
    private void rebuildRangeTabs(View episodeButton) {
        if (episodeRangeTabsHost == null) return;
        episodeRangeTabsHost.removeAllViews();
        rangeTabs.clear();
        int total = browseEpisodes == null ? 0 : browseEpisodes.size();
        HorizontalScrollView rangeScroll = (HorizontalScrollView) episodeRanges;
        // Range tabs only for series longer than one page of 100 episodes; otherwise the strip stays hidden.
        int pages = total > 100 ? (total + 99) / 100 : 0;
        for (int page = 0; page < pages; page++) {
            final int pageIndex = page;
            int start = page * 100 + 1, end = Math.min(total, page * 100 + 100);
            TextView tab = Ui.action(this, start + "~" + end, 13, false);
            tab.setCompoundDrawables(null, null, null, null);
            tab.setCompoundDrawablePadding(0);
            LinearLayout.LayoutParams rp = Ui.lp(-2, dp(36f));
            rp.rightMargin = dp(8f);
            Ui.padding(tab, 14f, 0f, 14f, 0f);
            episodeRangeTabsHost.addView(tab, rp);
            rangeTabs.add(tab);
            tab.setOnFocusChangeListener((v, focused) -> {
                paintRangeTab(tab, focused, pageIndex == episodePage);
                if (focused) {
                    rangeScroll.smoothScrollTo(
                            Math.max(0, tab.getLeft() - dp(12f)), 0);
                }
            });
            // Within the playing season, the playing episode's page selects it; otherwise the
            // page's first cell.
            boolean sameSeason = seriesId != null && seriesId.equals(browseSeriesId);
            tab.setOnClickListener(v -> {
                selectEpisodePage(pageIndex);
                episodeGrid.requestFocus();
                episodeGrid.setSelection(sameSeason && pageIndex == index / 100 ? index % 100 : 0);
            });
            tab.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    selectEpisodePage(pageIndex);
                    episodeGrid.requestFocus();
                    episodeGrid.setSelection(sameSeason && pageIndex == index / 100 ? index % 100 : 0);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (!seasonTabViews.isEmpty()) focusCurrentSeasonTab();
                    else episodeButton.requestFocus();
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pageIndex == 0
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && pageIndex == rangeTabs.size() - 1;
            });
        }
        if (episodeRanges != null) episodeRanges.setVisibility(total > 100 ? View.VISIBLE : View.GONE);
    }

    // In-place season switch: save position, close the overlay without restoring chrome, then
    // start playback of the new season through playAt().
    private void switchPlayingSeason(String id, Repo.Detail detail, int startIndex) {
        if (id == null || detail == null || detail.episodes.isEmpty()) return;
        savePlaybackPosition();
        LibrarySync.flushProgress();
        closeEpisodes(true, false);
        // The old episode is saved above; with no current index, playAt saves nothing under the
        // new season.
        this.index = -1;
        this.seriesId = id;
        this.seriesTitle = detail.title;
        this.seriesDetail = detail;
        this.episodes = detail.episodes;
        this.degraded = false;
        this.restorePosition = 0;
        this.restorePaused = false;
        playbackIntent().putExtra("series_id", seriesId).putExtra("title", seriesTitle)
                .putExtra("cover", detail.cover);
        Store.Item w = Store.watched(seriesId);
        this.feedHadHistory = w != null && w.episodeIndex >= 1;
        this.feedHistoryCommitted = !feedMode || feedHadHistory || startIndex >= 1;
        paintFavorite();
        playAt(Math.max(0, Math.min(startIndex, episodes.size() - 1)));
    }

    /**
     * Up to 4 digits; a fifth starts over. Leading zeros are dropped, so 0 then 5 gives 5 and a
     * lone 0 clears the input. The jump commits 1.2 s after the last digit.
     */
    private void typeDigit(int d) {
        if (jumpBuffer.length() >= 4) jumpBuffer = "";
        jumpBuffer = (jumpBuffer + d).replaceFirst("^0+", "");
        if (jumpBuffer.isEmpty()) { clearJump(); return; }
        jumpHint.setText("跳至第 " + jumpBuffer + " 集");
        jumpHint.setTextColor(Ui.PRIMARY);
        ui.removeCallbacks(jumpCommit);
        jumpPending = true;
        ui.postDelayed(jumpCommit, 1200);
    }

    private void clearJump() {
        jumpBuffer = "";
        jumpPending = false;
        ui.removeCallbacks(jumpCommit);
        if (jumpHint != null) {
            jumpHint.setText("按数字键直接跳集");
            jumpHint.setTextColor(0x80FFFFFF);
        }
    }

    /**
     * Resolves the typed number against the browsed list, first by displayed episode number, then
     * as a 1-based position: a list numbered 101-150 with 3 typed finds no number 3 and takes
     * position 2. Selects the cell; with playNow it plays as if tapped.
     */
    private void jumpTo(boolean playNow) {
        List<Episode> list = browseEpisodes != null ? browseEpisodes : episodes;
        if (jumpBuffer.isEmpty() || list == null) return;
        int target;
        try { target = Integer.parseInt(jumpBuffer); } catch (NumberFormatException e) { clearJump(); return; }
        int idx = -1;
        for (int i = 0; i < list.size(); i++) if (list.get(i).index == target) { idx = i; break; }
        if (idx < 0 && target >= 1 && target <= list.size()) idx = target - 1;
        if (idx < 0) {
            jumpHint.setText("没有第 " + target + " 集");
            jumpHint.setTextColor(0xFFFF8A80);
            jumpBuffer = "";
            return;
        }
        selectEpisodePage(idx / 100);
        episodeGrid.requestFocus();
        episodeGrid.setSelection(idx % 100);
        refreshEpisodeCells();
        if (playNow) {
            jumpBuffer = "";
            // A jump within the playing season switches episodes in place; a jump on another
            // browsed season switches playback to that season.
            if (seriesId != null && seriesId.equals(browseSeriesId)) {
                if (idx == index) closeEpisodes();
                else { restorePosition = 0; restorePaused = false; playAt(idx); }
            } else if (browseDetail != null) {
                switchPlayingSeason(browseSeriesId, browseDetail, idx);
            }
        } else {
            jumpHint.setText("第 " + target + " 集 · 按确定播放");
            jumpBuffer = "";
        }
    }

    /**
     * On-screen number pad replacing the grid; its keys follow the same buffer rules, and confirm
     * plays the number.
     */
    private void showKeypad() {
        if (keypad != null) return;
        clearJump();
        keypad = Ui.column(this);
        keypad.setGravity(Gravity.CENTER_HORIZONTAL);
        keypadDisplay = text("第  —  集", 30, 0xFFFFFFFF, true);
        keypadDisplay.setGravity(Gravity.CENTER);
        keypad.addView(keypadDisplay, Ui.lp(-1, dp(64f)));
        final String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"删除", "0", "确定"}};
        View first = null;
        for (String[] rowKeys : keys) {
            LinearLayout r = Ui.row(this);
            for (final String k : rowKeys) {
                TextView key = text(k, k.length() > 1 ? 16 : 22, 0xFFFFFFFF, true);
                key.setGravity(Gravity.CENTER);
                key.setFocusable(true);
                playbackTile(key, false, k.equals("确定"), 14);
                key.setOnFocusChangeListener((v, hasFocus) -> playbackTile((TextView) v, hasFocus, k.equals("确定"), 14));
                key.setOnClickListener(v -> {
                    if (k.equals("删除")) {
                        if (!jumpBuffer.isEmpty())
                            jumpBuffer = jumpBuffer.substring(0, jumpBuffer.length() - 1);
                    } else if (k.equals("确定")) {
                        if (!jumpBuffer.isEmpty()) { closeKeypad(); jumpTo(true); }
                        return;
                    } else if (jumpBuffer.length() < 4) {
                        jumpBuffer = (jumpBuffer + k).replaceFirst("^0+", "");
                    }
                    keypadDisplay.setText(jumpBuffer.isEmpty() ? "第  —  集" : ("第 " + jumpBuffer + " 集"));
                });
                LinearLayout.LayoutParams kp = Ui.lp(0, dp(56f), 1f);
                kp.setMargins(dp(5f), dp(5f), dp(5f), dp(5f));
                r.addView(key, kp);
                if (first == null) first = key;
            }
            keypad.addView(r, Ui.lp(-1, -2));
        }
        TextView hint = text("返回键收起键盘", 13, 0x80FFFFFF, false);
        LinearLayout.LayoutParams hp = Ui.lp(-2, -2);
        hp.topMargin = dp(10f);
        keypad.addView(hint, hp);
        episodeGrid.setVisibility(View.GONE);
        if (episodeRanges != null) episodeRanges.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.topMargin = dp(14f);
        episodeSheet.addView(keypad, lp);
        if (first != null) first.requestFocus();
    }

    /**
     * Restores grid and range tabs; if no number remains typed, refocuses the playing episode (or
     * the first one for another season).
     */
    private void closeKeypad() {
        if (keypad == null) return;
        episodeSheet.removeView(keypad);
        keypad = null;
        List<Episode> list = browseEpisodes != null ? browseEpisodes : episodes;
        episodeGrid.setVisibility(View.VISIBLE);
        if (episodeRanges != null) episodeRanges.setVisibility(list != null && list.size() > 100 ? View.VISIBLE : View.GONE);
        if (jumpBuffer.isEmpty()) {
            episodeGrid.requestFocus();
            boolean sameSeason = seriesId != null && seriesId.equals(browseSeriesId);
            episodeGrid.setSelection(sameSeason ? index % 100 : 0);
        }
    }

    /**
     * Radius 100 turns the tab into a pill.
     */
    private void paintRangeTab(TextView tab, boolean focused, boolean current) {
        playbackTile(tab, focused, current, 100);
    }

    /**
     * Switches the grid page and repaints range tabs and cells.
     */
    private void selectEpisodePage(int page) {
        episodePage = page;
        ((BaseAdapter) episodeGrid.getAdapter()).notifyDataSetChanged();
        for (int i = 0; i < rangeTabs.size(); i++) {
            TextView tab = rangeTabs.get(i);
            boolean selected = i == page;
            paintRangeTab(tab, tab.hasFocus(), selected);
        }
        refreshEpisodeCells();
    }

    /**
     * The label is the displayed number; the playing cell of the playing season adds a second-line
     * badge at 65% size.
     */
    private void paintEpisode(TextView cell, int episodeIndex, boolean focusedCell) {
        List<Episode> list = browseEpisodes != null ? browseEpisodes : episodes;
        if (list == null || episodeIndex < 0 || episodeIndex >= list.size()) return;
        boolean sameSeason = seriesId != null && seriesId.equals(browseSeriesId);
        boolean active = sameSeason && episodeIndex == index;
        Episode e = list.get(episodeIndex);
        String number = String.valueOf(e.index);
        String badge = active ? "播放中" : "";
        SpannableString label = new SpannableString(number + (badge.isEmpty() ? "" : "\n" + badge));
        if (!badge.isEmpty()) label.setSpan(new RelativeSizeSpan(0.65f), number.length() + 1, label.length(), 0);
        cell.setText(label);
        cell.setContentDescription("第" + e.index + "集" + (badge.isEmpty() ? "" : "，" + badge));
        playbackTile(cell, focusedCell, active, 14);
        cell.setTextSize(17);
    }

    /**
     * Repaints visible cells from their tags; the focus highlight follows the grid's selected
     * position.
     */
    private void refreshEpisodeCells() {
        List<Episode> list = browseEpisodes != null ? browseEpisodes : episodes;
        if (episodeGrid == null || list == null) return;
        for (int i = 0; i < episodeGrid.getChildCount(); i++) {
            View child = episodeGrid.getChildAt(i);
            if (!(child instanceof TextView) || !(child.getTag() instanceof Integer)) continue;
            int episodeIndex = (Integer) child.getTag();
            if (episodeIndex < list.size())
                paintEpisode((TextView) child, episodeIndex,
                        episodeGrid.hasFocus() && episodeIndex == episodePage * 100 + episodeGrid.getSelectedItemPosition());
        }
    }

    private void closeEpisodes() {
        closeEpisodes(false, true);
    }

    /**
     * Bumps the generation and season request ids so late work is dropped; immediate skips the
     * slide-out, and restoreChrome false is used when playback is about to switch.
     */
    private void closeEpisodes(boolean immediate, boolean restoreChrome) {
        if (!isEpisodeOpen()) return;
        final int gen = ++episodeOverlayGen;
        browseSeasonRequest++;
        stopSeasonSkeletonAnimator();
        if (keypad != null) { episodeSheet.removeView(keypad); keypad = null; }
        clearJump();
        if (immediate || episodeSheet == null) {
            if (episodeSheet != null) episodeSheet.animate().cancel();
            episodeOverlay.setVisibility(View.GONE);
            if (restoreChrome) restoreChrome(episodeChromeBefore, episodeButton);
            return;
        }
        episodeSheet.animate().cancel();
        episodeSheet.animate().translationX(dp(80f)).alpha(0f).setDuration(150)
                .withEndAction(() -> {
                    if (gen != episodeOverlayGen) return;
                    episodeOverlay.setVisibility(View.GONE);
                    if (restoreChrome) restoreChrome(episodeChromeBefore, episodeButton);
                })
                .start();
    }

    /**
     * Falls back to the decor view's focus when the activity reports none.
     */
    private View focusedView() {
        View direct = super.getCurrentFocus();
        if (direct != null) return direct;
        return getWindow() == null ? null : getWindow().getDecorView().findFocus();
    }

    private boolean controlFocused() {
        View focus = focusedView();
        return focus == centerToggle || (focus != null && controls.contains(focus));
    }

    /**
     * In an active, unmasked feed every touch down also shows the feed info; the event still
     * dispatches normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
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
     * Remote key handling in priority order: back, error panel, glass menu, OK (tap versus long
     * press), then key-down only for feed, drawer and transport keys. Returns true when consumed.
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

        // OK acts on key up: a release before the 2 s long press takes up-next or toggles pause; a
        // cancelled event or a fired long press does nothing more.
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
        // Every key handled below acts on key-down only.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        if (feedMode) {
            Boolean handled = feedKey(event, key);
            if (handled != null) return handled;
        }
        // 选集浮层：菜单键关闭面板，数字键输入集数，确定键立即跳转。
        if (isEpisodeOpen()) {
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU) {
                closeEpisodes();
                return true;
            }
            int digit = key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9
                    ? key - KeyEvent.KEYCODE_0
                    : key >= KeyEvent.KEYCODE_NUMPAD_0 && key <= KeyEvent.KEYCODE_NUMPAD_9
                    ? key - KeyEvent.KEYCODE_NUMPAD_0 : -1;
            // Digits type into the jump buffer unless the on-screen pad is open.
            if (digit >= 0 && keypad == null) {
                typeDigit(digit);
                return true;
            }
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
                // Held arrows speed up: after 8 repeats each step is 30 s instead of 10 s.
                int ms = event.getRepeatCount() > 8 ? 30000 : 10000;
                seekBy(key == KeyEvent.KEYCODE_DPAD_LEFT ? -ms : ms);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Only the first press changes the episode; repeats are swallowed.
                if (event.getRepeatCount() > 0) return true;
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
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
        if (current == centerToggle) return true;
        // Embedded and not fullscreen, left from the first button leaves the player for the host's
        // navigation.
        boolean fullscreenLeftReturn = isEmbeddedPlaybackHost() && !feedFullscreen
                && direction == View.FOCUS_LEFT
                && (current == previousButton || current == episodeButton);
        if (fullscreenLeftReturn) {
            exitEmbeddedToNavigation();
            return true;
        }
        FocusFinder f = FocusFinder.getInstance();
        View next = f.findNextFocus(deck, current, direction);
        if (next != null && controls.contains(next)) next.requestFocus(direction);
        // 左侧没有可用控件时，同样退回导航。
        else if (direction == View.FOCUS_LEFT && isEmbeddedPlaybackHost()
                && !feedFullscreen) exitEmbeddedToNavigation();
        return true;
    }

    /**
     * Back in priority order: the feed hides chrome or leaves; an error exits; up-next is
     * cancelled; open dialogs close; the drawer backs out of the pad, a typed number, then itself;
     * the glass menu hides; otherwise home.
     */
    private void handleBack() {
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
        if (upNextVisible() && !chromeVisible) {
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

    /**
     * Shows or hides the loading panel with a 1 s grace period counted from the first request;
     * requests at 0 and 600 ms post the panel 400 ms after the second. A failure or an already
     * visible panel shows at once; in background only the request is recorded.
     */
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
        if (!visible) loading.setVisibility(View.GONE);
        else if (failed || loading.getVisibility() == View.VISIBLE) {
            delayedLoading.run();
        } else if (foreground) {
            // 1 秒内完成的请求不显示等待面板。
            ui.postDelayed(delayedLoading, Math.max(0L,
                    1000L - (SystemClock.elapsedRealtime() - loadingStartedAt)));
        }
        if (centerToggle != null) {
            centerToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Shows buffering percent, bytes received and speed for the active or pending stream. Speed is
     * measured over windows of at least 500 ms: 500 000 bytes in 1000 ms show 488 KB/s. A source
     * change restarts the window.
     */
    private void updateLoadingMeter() {
        if (loadingDetail == null) return;
        StreamingSource active = stream != null ? stream : pendingStream;
        long now = SystemClock.elapsedRealtime();
        long received = active == null ? openingReceivedBytes : active.receivedBytes();
        // Restart the speed measurement whenever the source changes.
        if (active != measuredSource) {
            measuredSource = active;
            measuredAt = now;
            measuredBytes = received;
        }
        long elapsed = now - measuredAt;
        long speed = elapsed > 0
                ? Math.max(0L, received - measuredBytes) * 1000L / elapsed
                : 0L;
        // Without a buffering percent the bar spins indeterminately.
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

        if (elapsed >= 500L) {
            measuredAt = now;
            measuredBytes = received;
        }
    }

    /**
     * 1 572 864 gives 1.5 MB, 500 000 gives 488 KB, smaller values show bytes.
     */
    private static String byteSize(long bytes) {
        if (bytes >= 1024L * 1024L)
            return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
        if (bytes >= 1024L) return String.format(Locale.US, "%.0f KB", bytes / 1024f);
        return bytes + " B";
    }

    /**
     * Builds the episode card, up-next panel, error panel and notice line; the notice is added
     * last so it draws over the others.
     */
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
        errorIcon = new IconView(this, IconView.ALERT, 44);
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
     * A new notice replaces the text and restarts the hide timer; an already visible notice is not
     * reset to its slide-in start.
     */
    private void notice(String text, long duration) {
        if (noticeView == null || destroyed) return;
        ui.removeCallbacks(noticeHide);
        noticeView.animate().cancel();
        noticeView.setText(text);
        if (noticeView.getVisibility() != View.VISIBLE) {
            noticeView.setAlpha(0f);
            noticeView.setTranslationY(-dp(8));
            noticeView.setVisibility(View.VISIBLE);
        }
        noticeView.animate().alpha(1f).translationY(0).setDuration(200).start();
        ui.postDelayed(noticeHide, duration);
    }

    /**
     * Playing in the care sense: prepared, picture shown, not paused, ended or failed.
     */
    private boolean isPlayingNow() {
        return prepared && player != null && firstFrame && !paused && !ended && !failed;
    }

    private boolean restPanelVisible() {
        return restSeconds != null && restSeconds.getVisibility() == View.VISIBLE;
    }

    /**
     * Pauses only if playing, saves and flushes progress, and shows the chrome.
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
     * Runs once per activity; saves progress, pauses and hands over to RestMode.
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

    /**
     * Seconds round up: 1500 ms shows 2. The first call of a countdown also shows a warning
     * notice; the label is created lazily in the notice's parent.
     */
    private void showRestCountdown(long millisUntilFinished) {
        long seconds = (millisUntilFinished + 999) / 1000;
        if (restStage == 0) {
            restStage = 1;
            notice(RestMode.warnLabel(RestMode.warnSeconds()) + "后进入强制休息", 4000L);
        }
        if (restSeconds == null) {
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
        restSeconds.bringToFront();
    }

    private void hideRestSeconds() {
        if (restSeconds != null) restSeconds.setVisibility(View.GONE);
    }

    private void hideRestCountdown() {
        hideRestSeconds();
        restStage = 0;
    }

    /**
     * Shows the hour badge for 20 s; created lazily in the notice's parent.
     */
    private void showClock(String now) {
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

    /**
     * Shows the episode number card and pushes the loading box 96 dp down so they do not overlap;
     * hideEpisodeCard moves it back.
     */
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
     * Up-next appears in the last 8 s of an episode longer than 20 s when the next one plays
     * automatically. The fill grows toward 1: 2000 ms left gives 0.75.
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
     * Shows the error panel for the current attempt. In feed mode, non-network errors skip to the
     * next item up to twice in a row (feedErrors 0 and 1); otherwise the player is released,
     * transition layers and overlays go, and the panel focuses its retry action.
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
        errorIcon.setType(offline || error.kind == PlaybackError.Kind.NETWORK
                ? 29 : 30);
        errorTitle.setText(error.title());
        errorMessage.setText(error.message());
        StringBuilder meta = new StringBuilder();
        if (offline) meta.append("\u6b63\u5728\u7b49\u5f85\u7f51\u7edc\u6062\u590d \u00b7 ");
        // The meta line carries the error code, the episode number and, for decoder errors, the
        // short side; offline errors get an extra prefix.
        meta.append("\u9519\u8bef\u7801 ").append(error.code);
        if (episodes != null && index < episodes.size()) {
            meta.append(" \u00b7 \u7b2c ").append(episodes.get(index).index).append(" \u96c6");
        }
        if (activeGear != null && error.kind == PlaybackError.Kind.DECODE) {
            meta.append(" \u00b7 ").append(activeGear.shortSide()).append("P");
        }
        errorCode.setText(meta);
        errorActions.removeAllViews();
        // Retry keeps or resets the decoder rung as the error asks.
        errorAction("\u91cd\u8bd5", 19, () -> retryFromError(error.retryWithSameDecoder()));
        errorAction("\u8fd4\u56de", 8, this::exitPlayback);
        errorPanel.animate().cancel();
        errorPanel.setAlpha(0f);
        errorPanel.setVisibility(View.VISIBLE);
        errorPanel.bringToFront();
        noticeView.bringToFront();
        if (feedMasked && feedMask != null) feedMask.bringToFront();
        errorPanel.animate().alpha(1f).setDuration(220).start();
        View first = errorActions.getChildAt(0);
        // Focus is taken only when the player is shown and unmasked; the post repeats it once in
        // case layout moved focus.
        if (first != null && !feedMasked && (!isEmbeddedPlaybackHost() || embeddedActive)) {
            first.requestFocus();
            ui.post(() -> {
                if (errorVisible() && !feedMasked && !errorPanel.hasFocus()) {
                    first.requestFocus();
                }
            });
        }
        ui.removeCallbacks(waitForNetwork);
    }

    /**
     * The first action added is the primary-styled one.
     */
    private void errorAction(String label, int iconType, Runnable action) {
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
        if (errorActions.getChildCount() > 0) params.leftMargin = dp(14);
        errorActions.addView(button, params);
    }

    /**
     * Clears the failed state and any network wait; the remote receives an empty error.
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
     * Retries at the failure position with a fresh source and the same speed; sameDecoder keeps
     * the rung and counters.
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
     * Lowers the ceiling below the current gear (720 when none) and retries; stops without
     * retrying if nothing lower exists.
     */
    private void lowerQualityFromError() {
        playbackCeiling = PlaybackRecoveryPolicy.nextLowerQuality(
                activeGear == null ? 720 : activeGear.shortSide());
        if (playbackCeiling <= 0) return;
        notice("\u5df2\u5207\u6362\u5230 " + playbackCeiling + "P");
        retryFromError(true);
    }

    /**
     * Order matters: the watchdog goes first, queued sources are removed while the player still
     * exists, then the stream closes and the player is reset and released.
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
        // Reuse keeps the player but stops everything bound to the old episode.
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
     * Starts a deferred playback once foreground, surface and state allow it, consuming
     * resumeAfterPause.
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

    /**
     * Attaches a waiting source, or reconnects an existing player to the new surface, then resumes
     * a deferred start.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        sw("surfaceCreated");
        PlaybackDiagnostics.event("surface_created", "player=" + (player != null));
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
        // attachPending may have found the surface not yet valid, so it is tried again here.
        attachPending();
    }

    /**
     * Pauses a playing player when the surface goes and remembers to resume, then detaches the
     * display so the player holds no dead surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        sw("surfaceDestroyed");
        PlaybackDiagnostics.event("surface_destroyed", "player=" + (player != null));
        if (player != null) {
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
        // An embedded host that is not shown resumes through showEmbeddedPlayback instead.
        if (root == null || (isEmbeddedPlaybackHost() && !embeddedActive)) return;
        PlaybackControl.attach(this);
        resumePlayback();
    }

    /**
     * Foreground entry: applies settings changed elsewhere, restarts care and loading timers, and
     * rebuilds a player released in background at its saved position.
     */
    private void resumePlayback() {
        if (RestMode.enforce(this)) return;
        foreground = true;
        applyOverlayPrefs();
        // 设置 may have changed the danmaku settings meanwhile.
        if (danmaku != null) {
            danmaku.applySettings();
            danmakuButton.setText(DanmakuView.enabled() ? "弹幕" : "弹幕关");
        }
        if (ambient != null) {
            ambient.applyLevel();
            ambient.setLetterboxed(letterboxed);
        }
        ui.removeCallbacks(careTick);
        ui.post(careTick);
        if (loadingRequested) {
            ui.removeCallbacks(delayedLoading);
            ui.postDelayed(delayedLoading, failed ? 0 : Math.max(0,
                    1_000 - (SystemClock.elapsedRealtime() - loadingStartedAt)));
        }
        if (loading != null && loading.getVisibility() == View.VISIBLE) {
            ui.removeCallbacks(loadingTick);
            ui.post(loadingTick);
        }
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
        // root is null for an embedded host that never built its view.
        if (root != null) pausePlayback();
        super.onPause();
    }

    /**
     * Background entry. Standalone hosts release the player completely and remember position and
     * pause state; embedded hosts only pause.
     */
    private void pausePlayback() {
        if (ambient != null) ambient.stop();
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
        // Resume later only if it was actually playing.
        resumeAfterPause = !paused && !ended && !failed && !commentsOpen;
        if (player != null && !destroyed && !failed && !isEmbeddedPlaybackHost()) {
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
     * Releases the player for another player taking over, remembering position and pause state
     * like pausePlayback; the next resumePlayback rebuilds it.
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

    /**
     * Teardown order: destroyed and sequence change first so worker threads and posted callbacks
     * stop, then tasks, dialogs, streams and the pool, with the player released last.
     */
    @Override
    protected void onDestroy() {
        ui.removeCallbacks(curtainSafety);
        PlaybackDiagnostics.event("playback_destroy", "embedded=" + isEmbeddedPlaybackHost());
        Session.unlisten(sessionWatcher);
        savePlaybackPosition();
        LibrarySync.flushProgress();
        PlaybackControl.detach(this);
        destroyed = true;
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
        ui.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    private void toast(String msg) {
        notice(msg);
    }

    /**
     * Hides the outgoing snapshot and recycles its bitmap.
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
     * Cancels a slide and puts every moved layer back at offset 0.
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
        // With dir above 0 the incoming view starts one root height below and moves to 0 while the
        // outgoing frame moves from 0 to one height above; dir below 0 mirrors it.
        if (dir == 0 || root == null || root.getHeight() <= 0 || incoming == null) {
            clearOutgoingFrame();
            return;
        }
        cancelSlideTransition();
        final int height = root.getHeight();
        final boolean outgoing = outgoingFrame != null
                && outgoingFrame.getVisibility() == View.VISIBLE;
        final boolean polished = incoming == surface
                && incomingMask != null && incomingMask.getVisibility() == View.VISIBLE;
        incoming.setTranslationY(dir > 0 ? height : -height);
        if (polished) incomingMask.setTranslationY(dir > 0 ? height : -height);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(260);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(anim -> {
            float eased = 1f - (float) anim.getAnimatedValue();
            float incomingY = (dir > 0 ? height : -height) * eased;
            incoming.setTranslationY(incomingY);
            if (polished) incomingMask.setTranslationY(incomingY);
            if (outgoing) outgoingFrame.setTranslationY(incomingY - (dir > 0 ? height : -height));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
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
        // A visible cover swaps its image at once; otherwise the cover appears after 400 ms, and
        // only if still needed.
        if (switchCover == null) return;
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

    /**
     * Opens the feed tab (6) of RootActivity, switching directly when already inside it.
     */
    public static void startFeed(Context context) {
        if (context instanceof RootActivity) {
            ((RootActivity) context).switchTab(6, false);
        } else {
            context.startActivity(new Intent(context, RootActivity.class)
                    .putExtra("open_tab", 6)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    /** 刷剧流：亮出控制层顶部的剧名、集数与简介，片刻后自动收起。 */
    private void showFeedInfo() {
        // Feed info shows on the deck for 4 s.
        if (!feedMode || feedLayer == null || feedMasked || overlayOpen()
                || (isEmbeddedPlaybackHost() && !embeddedActive)) return;
        refreshFeedInfo();
        feedLayer.setVisibility(View.VISIBLE);
        deck.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideFeedInfo);
        ui.postDelayed(hideFeedInfo, 4000);
    }

    protected void onPlaybackFullscreenChanged(boolean fullscreen) { }

    protected void focusPlaybackNavigation() { }

    protected final boolean feedIsFullscreen() { return feedFullscreen; }

    protected final boolean isFeedMasked() { return feedMasked; }

    /**
     * Embedded hosts only: the mask blocks focus for the whole player so the host's navigation
     * keeps the remote.
     */
    private void setFeedMask(boolean enabled) {
        if (!isEmbeddedPlaybackHost() || feedMask == null) return;
        feedMasked = enabled;
        applyOverlayPrefs();
        if (enabled) {
            hideChrome();
            root.setFocusable(false);
            root.setFocusableInTouchMode(false);
            root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            feedMask.animate().cancel();
            feedMask.setAlpha(1f);
            feedMask.setVisibility(View.VISIBLE);
            feedMask.bringToFront();
        } else {
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            feedMask.animate().cancel();
            feedMask.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the player toward the host's navigation: masks, drops fullscreen and hands focus
     * over.
     */
    private void exitEmbeddedToNavigation() {
        setFeedMask(true);
        hideChrome();
        if (feedFullscreen) setFeedFullscreen(false);
        focusPlaybackNavigation();
    }

    /**
     * Unmasks when entering fullscreen and refits the video once the new layout is measured.
     */
    private void setFeedFullscreen(boolean fullscreen) {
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

    /**
     * Embedded hosts build the feed player on first request and receive its root view.
     */
    protected final View embeddedFeedView() {
        if (root == null) initializePlayback(new Intent().putExtra("feed", true), true);
        return root;
    }

    /**
     * Shown again: masked until focused; a parked error or hidden state restarts at the saved
     * position, paused unless a resume was pending.
     */
    protected final void showEmbeddedPlayback() {
        embeddedActive = true;
        PlaybackDiagnostics.event("feed_show",
                "player=" + (player != null) + " live=" + CompatMediaPlayer.liveCount());
        PlaybackControl.attach(this);
        setFeedMask(true);
        if (parkedError) {
            parkedError = false;
            paused = !resumeAfterPause;
            restartEpisode(parkedPosition, "正在缓冲…", 0);
        }
        resumePlayback();
    }

    /**
     * Hidden: pauses, releases a healthy player while parking its position, drops transition
     * layers and dialogs and detaches the remote.
     */
    protected final void hideEmbeddedPlayback() {
        if (feedFullscreen) setFeedFullscreen(false);
        embeddedActive = false;
        PlaybackDiagnostics.event("feed_hide",
                "player=" + (player != null) + " live=" + CompatMediaPlayer.liveCount());
        pausePlayback();
        if (player != null && prepared && !failed && !ended) {
            parkedPosition = restartPosition();
            parkedError = true;
            releasePlayer();
            firstFrame = false;
        }
        // Drop both transition layers and their bitmaps while hidden.
        setFeedMask(true);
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

    /**
     * The viewer moves onto the player: unmask, go fullscreen, then focus the retry action of an
     * error panel or root.
     */
    protected final void focusEmbeddedPlayback() {
        if (root == null) return;
        setFeedMask(false);
        if (!feedFullscreen) setFeedFullscreen(true);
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

    /**
     * Back for embedded hosts, handled only while shown.
     */
    protected final boolean embeddedPlaybackBack() {
        if (root == null || !embeddedActive) return false;
        handleBack();
        return true;
    }

    private void exitPlayback() {
        if (isEmbeddedPlaybackHost()) playbackGoHome();
        else finish();
    }

    /**
     * Feed layout: moves the time label into a feed layer, adds key hints and a title/meta/intro
     * block at the top of the deck and, for embedded hosts, a mask with an entry hint.
     */
    private void buildFeedUi() {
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
        // The feed layer sits just above the danmaku view.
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
            IconView play = new IconView(this, IconView.DISCOVER, 28);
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
            feedMask.setVisibility(View.GONE);
            root.addView(feedMask, new FrameLayout.LayoutParams(-1, -1));
            setFeedMask(true);
        } else {
            root.requestFocus();
            showFeedInfo();
        }
    }

    private void paintFeedActions() { }

    /**
     * The cover fills the whole root; cropFrame crops to fill, otherwise it fits inside.
     */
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

    public static void swLog(String msg) { sw(msg); }

    static void sw(String msg) {
        android.util.Log.i("GDSW", (SystemClock.elapsedRealtime() - swT0) + "ms " + msg);
    }

    /** 拉取下一页推荐并按需切到目标剧。 */
    private void loadFeed() {
        if (feedLoading || !feedMore) return;
        feedLoading = true;
        int expect = feedCursor;
        // 只有列表为空且还没出现过空页时才显示加载骨架。
        boolean first = feedList.isEmpty() && feedEmptyPages == 0;
        if (first) setLoading(true, "正在准备刷剧…");
        final boolean showSkeleton = first;
        App.io().execute(() -> {
            Browse.Result r = null;
            Exception err = null;
            try {
                r = Browse.forYou("16", expect, showSkeleton);
            } catch (Exception e) { err = e; }
            Browse.Result fr = r;
            Exception fe = err;
            ui.post(() -> {
                if (destroyed) return;
                feedLoading = false;
                if (fr == null) {
                    // A failure with an empty list is fatal; otherwise only a pending far request
                    // is dropped with a notice.
                    if (feedList.isEmpty()) showError(sequence, PlaybackError.of(PlaybackError.online(this)
                            ? PlaybackError.Kind.SERIES : PlaybackError.Kind.OFFLINE, fe));
                    else if (feedWant >= 0) { feedWant = -1; notice("推荐加载失败"); }
                    return;
                }
                int before = feedList.size();
                // 跳过已看过的和本会话已出现过的剧。
                java.util.List<String> fresh = new java.util.ArrayList<>();
                // 连续 4 页以上没有新剧时，放行最近刷过的剧。
                boolean relax = feedEmptyPages >= 4;
                int softDrop = 0;
                int pageItems = fr.items.size();
                for (Series s : fr.items) {
                    if (s.seriesId == null || feedSeen.contains(s.seriesId)) continue;
                    if (Store.watched(s.seriesId) != null
                            || (!relax && FeedRecent.has(s.seriesId))) { softDrop++; continue; }
                    feedSeen.add(s.seriesId);
                    feedList.add(s);
                    // With the skeleton the first series is not prefetched, since feedShow loads
                    // it directly.
                    if (showSkeleton && feedList.size() <= 1) continue;
                    fresh.add(s.seriesId);
                }
                boolean grew = feedList.size() > before;
                feedEmptyPages = grew ? 0 : feedEmptyPages + 1;
                android.util.Log.i("GDFEED", "page items=" + pageItems
                        + " added=" + (feedList.size() - before)
                        + " skipped=" + softDrop + " emptyRun=" + feedEmptyPages
                        + " relax=" + relax);
                feedCursor = fr.next;
                feedMore = fr.more && (grew || feedEmptyPages <= 4);
                // 本页没有新剧，接着拉下一页。
                if (!grew && feedMore) { loadFeed(); return; }
                if (feedList.isEmpty()) {
                    showError(sequence, PlaybackError.of(PlaybackError.Kind.SERIES,
                            new Exception("推荐暂时没有新剧")));
                    return;
                }
                if (!fresh.isEmpty()) App.io().execute(() -> Repo.prefetch(fresh));
                // The first page shows item 0 without a transition; a pending request beyond the
                // list is served now.
                if (feedIndex < 0 && !feedList.isEmpty()) feedShow(0, 0);
                else if (feedWant >= 0) {
                    int want = feedWant; int dir = feedWantDir;
                    feedWant = -1;
                    if (want < feedList.size()) feedShow(want, dir);
                    else notice("没有更多了");
                } else refreshFeedInfo();
                // 预拉后两部的封面。
                if (feedIndex >= 0) {
                    if (feedIndex + 1 < feedList.size()) ImageLoader.preload(feedList.get(feedIndex + 1).cover, 1080);
                    if (feedIndex + 2 < feedList.size()) ImageLoader.preload(feedList.get(feedIndex + 2).cover, 1080);
                    if (prepared && !ended && foreground && !paused && !buffering)
                        warmFeedNext(sequence, feedIndex);
                }
            });
        });
    }

    /** 切到推荐列表中的第 target 部。
     *  dir 0 = 不做切换过渡，直接加载。 */
    private void feedShow(int target, int dir) {
        // Moves the feed to target. Beyond the list it loads more and remembers the target; fewer
        // than 5 items ahead also loads more. With a transition from a shown picture, the current
        // frame is frozen on the curtain before switching.
        if (!feedMode) return;
        swT0 = SystemClock.elapsedRealtime();
        sw("feedShow target=" + target + " dir=" + dir
                + " surface=" + (surface == null ? "-" : surface.getWidth() + "x" + surface.getHeight())
                + " letterboxed=" + letterboxed);
        if (dir != 0) hideChrome();
        if (target < 0) { notice("已经是第一部"); return; }
        if (target >= feedList.size()) {
            if (!feedMore && !feedLoading) { notice("没有更多了"); return; }
            feedWant = target; feedWantDir = dir;
            loadFeed();
            return;
        }
        feedIndex = target;
        feedSwitchedAt = SystemClock.elapsedRealtime();
        if (feedList.size() - target < 5) loadFeed();   // 稳住缓冲余量
        Series s = feedList.get(target);
        // 预拉相邻几部的封面。
        if (target + 1 < feedList.size())
            ImageLoader.preload(feedList.get(target + 1).cover, 1080);
        if (target + 2 < feedList.size())
            ImageLoader.preload(feedList.get(target + 2).cover, 1080);
        if (target - 1 >= 0)
            ImageLoader.preload(feedList.get(target - 1).cover, 1080);
        Intent it = new Intent(this, PlayerActivity.class)
                .putExtra("series_id", s.seriesId)
                .putExtra("title", s.title)
                .putExtra("cover", s.cover)
                .putExtra("index", 0);
        // The series is marked recent so later pages skip it until paging relaxes.
        FeedRecent.mark(s.seriesId);
        final int token = ++feedSwitchToken;
        cancelSlideTransition();
        clearOutgoingFrame();
        if (dir != 0 && firstFrame) {
            raiseCurtain(() -> {
                if (token == feedSwitchToken && !destroyed) beginFeedPlayback(it, s.cover, dir);
            });
        } else {
            beginFeedPlayback(it, s.cover, dir);
        }
    }

    /**
     * Freezes the current frame on the curtain, then runs after exactly once, at the latest 150 ms
     * later. When already up only the safety timer restarts; without API 24 or a valid surface it
     * runs at once.
     */
    private void raiseCurtain(Runnable after) {
        if (curtainUp) {
            curtainToken++;
            ui.removeCallbacks(curtainSafety);
            ui.postDelayed(curtainSafety, 6000);
            after.run();
            return;
        }
        if (curtain == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || surface == null || root.getWidth() <= 0 || surface.getWidth() <= 0
                || !surface.getHolder().getSurface().isValid()) {
            after.run();
            return;
        }
        final int token = ++curtainToken;
        final boolean[] once = new boolean[1];
        final Runnable finish = () -> {
            if (once[0]) return;
            once[0] = true;
            after.run();
        };
        Api24.copySurface(surface, ui, bitmap -> {
            if (once[0] || token != curtainToken || destroyed) {
                if (bitmap != null) bitmap.recycle();
                return;
            }
            if (bitmap != null) {
                showCurtain(bitmap);
                bitmap.recycle();
            }
            sw("curtain raised ok=" + (bitmap != null));
            finish.run();
        });
        // 截图迟迟不回时也不阻断换片。
        ui.postDelayed(finish, 150);
    }

    private static final class Api24 {
        interface CopyCallback { void onBitmap(android.graphics.Bitmap bitmap); }

        /**
         * Copies the SurfaceView into a new bitmap with PixelCopy (API 24+); calls back with null
         * on any failure, after recycling the bitmap.
         */
        static void copySurface(SurfaceView view, Handler handler, CopyCallback callback) {
            int w = view.getWidth();
            int h = view.getHeight();
            if (w <= 0 || h <= 0 || !view.getHolder().getSurface().isValid()) {
                callback.onBitmap(null);
                return;
            }
            final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    w, h, android.graphics.Bitmap.Config.ARGB_8888);
            try {
                // 截图失败时回调 null。
                android.view.PixelCopy.request(view, bitmap, result -> {
                    if (result == android.view.PixelCopy.SUCCESS) callback.onBitmap(bitmap);
                    else { bitmap.recycle(); callback.onBitmap(null); }
                }, handler);
            } catch (Throwable t) {
                bitmap.recycle();
                callback.onBitmap(null);
            }
        }
    }

    private void showCurtain(android.graphics.Bitmap bitmap) {
        int w = root.getWidth();
        int h = root.getHeight();
        if (curtainBitmap == null || curtainBitmap.getWidth() != w || curtainBitmap.getHeight() != h) {
            curtain.setImageDrawable(null);
            if (curtainBitmap != null) curtainBitmap.recycle();
            curtainBitmap = android.graphics.Bitmap.createBitmap(
                    w, h, android.graphics.Bitmap.Config.ARGB_8888);
        }
        android.graphics.Canvas canvas = new android.graphics.Canvas(curtainBitmap);
        canvas.drawColor(0xFF000000);
        // 把当前可见的氛围层一并画进幕布。
        if (ambient != null && ambient.getVisibility() == View.VISIBLE && ambient.getAlpha() > 0f) {
            int layer = canvas.saveLayerAlpha(0, 0, w, h,
                    Math.round(ambient.getAlpha() * 255f));
            canvas.translate(ambient.getLeft(), ambient.getTop());
            ambient.draw(canvas);
            canvas.restoreToCount(layer);
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, null, new android.graphics.Rect(surface.getLeft(), surface.getTop(),
                surface.getLeft() + surface.getWidth(), surface.getTop() + surface.getHeight()), paint);
        curtain.animate().cancel();
        curtain.setImageBitmap(curtainBitmap);
        curtain.invalidate();
        curtain.setAlpha(1f);
        curtain.setVisibility(View.VISIBLE);
        curtainUp = true;
        ui.removeCallbacks(curtainSafety);
        ui.postDelayed(curtainSafety, 6000);   // 安全网：超时强制撤幕
    }

    // 等 surface 尺寸符合新片比例、且截到的画面不是近全黑时再撤幕；超过 900ms 直接撤。
    private void revealWhenVisible(int token, long t0) {
        if (!curtainUp || token != curtainToken || destroyed) return;
        if (SystemClock.elapsedRealtime() - t0 > 900) { sw("curtain reveal timeout"); lowerCurtain(null, true); return; }
        int vw = 0;
        int vh = 0;
        try {
            if (player != null) {
                vw = player.getVideoWidth();
                vh = player.getVideoHeight();
            }
        } catch (Throwable ignored) {}
        int expectSurfaceW = vw > 0 && vh > 0 && root.getHeight() > 0
                ? Math.round(vw * (root.getHeight() / (float) vh)) : -1;
        if (expectSurfaceW <= 0 || Math.abs(surface.getWidth() - expectSurfaceW) > 2
                || !surface.getHolder().getSurface().isValid()) {
            ui.postDelayed(() -> revealWhenVisible(token, t0), 40);
            return;
        }
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                32, Math.max(8, Math.round(32f * surface.getHeight() / Math.max(1, surface.getWidth()))),
                android.graphics.Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(surface, bmp, result -> {
                if (!curtainUp || token != curtainToken || destroyed) { bmp.recycle(); return; }
                if (result == PixelCopy.SUCCESS && hasPicture(bmp)) {
                    sw("curtain reveal after " + (SystemClock.elapsedRealtime() - t0)
                            + "ms surface=" + surface.getWidth() + "x" + surface.getHeight());
                    lowerCurtain(bmp, true);
                    bmp.recycle();
                } else { bmp.recycle(); ui.postDelayed(() -> revealWhenVisible(token, t0), 40); }
            }, ui);
        } catch (Throwable t) { bmp.recycle(); lowerCurtain(null, true); }
    }

    /** 至少 5% 的像素有一个通道亮于 18 时，认为画面已出现。 */
    private static boolean hasPicture(android.graphics.Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight(), lit = 0, thr = 18;
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        for (int c : px) {
            if (((c >> 16) & 0xFF) > thr || ((c >> 8) & 0xFF) > thr
                    || ((c) & 0xFF) > thr) lit++;
        }
        return lit * 20 >= px.length;
    }

    /** 撤下幕布；有揭幕快照且为 letterbox 时先用它刷新氛围层。 */
    private void lowerCurtain(android.graphics.Bitmap revealSnapshot, boolean animate) {
        ui.removeCallbacks(curtainSafety);
        curtainToken++;
        if (curtain == null || !curtainUp) return;
        curtainUp = false;
        if (revealSnapshot != null && letterboxed && ambient != null) ambient.seed(revealSnapshot);
        curtain.animate().cancel();
        if (!animate) {
            curtain.setVisibility(View.GONE);
            curtain.setAlpha(1f);
            return;
        }
        curtain.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            if (!curtainUp) {
                curtain.setVisibility(View.GONE);
                curtain.setAlpha(1f);
            }
        }).start();
    }

    private void beginFeedPlayback(Intent intent, String cover, int dir) {
        pendingSlideDir = 0;
        hideIncomingMask(true);
        if (dir != 0 && firstFrame) hideSwitchCover(true);
        else showSwitchCover(cover);
        feedSwitching = true;
        changePlaybackIntent(intent);
        feedShownKey = "";
        refreshFeedInfo();
    }

    /** 把当前剧的基本信息刷到 feed 面板(有 detail 用 detail,没有回落 Series）。 */
    private void refreshFeedInfo() {
        if (!feedMode || feedLayer == null) return;
        Series s = feedIndex >= 0 && feedIndex < feedList.size() ? feedList.get(feedIndex) : null;
        int total = episodes != null && !degraded ? episodes.size()
                : (s != null ? s.episodeCount : 0);
        int epNo = episodes != null && index >= 0 && index < episodes.size()
                ? episodes.get(index).index : 0;
        String key = seriesId + "#" + epNo + "#" + total + "#" + feedIndex + "#" + feedList.size()
                + "#" + (seriesDetail != null);
        if (key.equals(feedShownKey)) return;
        feedShownKey = key;
        feedTitle.setText(seriesTitle != null && !seriesTitle.isEmpty() ? seriesTitle
                : (s != null ? s.title : ""));
        feedMeta.setText(epNo > 0 && total > 0
                ? "第 " + epNo + " 集  /  全 " + total + " 集"
                : (total > 0 ? "全 " + total + " 集" : ""));
        feedMeta.setVisibility(feedMeta.length() > 0 ? View.VISIBLE : View.GONE);
        java.util.List<String> tags = new java.util.ArrayList<>();
        String play = s == null ? "" : s.playText();
        if (!play.isEmpty()) tags.add(play);
        String cats = s == null || s.category == null ? "" : Browse.categoryNames(s.category);
        int shown = 0;
        for (String part : cats.split("[,，|/]")) {
            String t = part.trim();
            if (t.isEmpty()) continue;
            if (shown++ < 3) tags.add(t);
        }
        feedTags.setText((feedMeta.length() > 0 && !tags.isEmpty() ? "·  " : "")
                + TextUtils.join("  ·  ", tags));
        feedTags.setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);
        android.widget.LinearLayout.LayoutParams tp =
                (android.widget.LinearLayout.LayoutParams) feedTags.getLayoutParams();
        tp.leftMargin = feedMeta.length() > 0 ? dp(10) : 0;
        feedTags.setLayoutParams(tp);
        String intro = seriesDetail != null && seriesDetail.intro != null
                && !seriesDetail.intro.trim().isEmpty() ? seriesDetail.intro
                : (s == null || s.intro == null ? "" : s.intro);
        intro = intro.trim();
        feedIntro.setText(intro);
        feedIntro.setVisibility(intro.isEmpty() ? View.GONE : View.VISIBLE);
        paintFeedActions();
    }

    private void feedProgress(int pos, int dur) {
    }

    /** feed 模式按键。 */
    private Boolean feedKey(KeyEvent ev, int key) {
        if (overlayOpen()) return null;
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return null;
        if (ev.getRepeatCount() > 0 || SystemClock.elapsedRealtime() - feedSwitchedAt < 350) return true;
        feedErrors = 0;                     // 用户主动切换，重置报错计数
        int dir = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
        feedShow(feedIndex + dir, dir);
        return true;
    }

    private void loadDanmaku(int requestSequence, Episode episode) {
        if (episode == null || episode.vid == null
                || Objects.equals(episode.vid, bulletVid)) return;
        boolean sameMedia = bulletVid != null && seriesId != null && seriesId.equals(bulletSid);
        bullets.clear();
        bulletsTimed = false;
        bulletNext = 0;
        bulletLastPosition = 0;
        bulletVid = episode.vid;
        bulletSid = seriesId;
        danmakuFlowing = sameMedia && danmaku != null && danmaku.active() > 0;
        if (danmaku != null && !sameMedia) danmaku.clear();
        if (danmakuFlowing) danmaku.setPaused(paused);
        if (!DanmakuView.enabled()) return;
        String sid = seriesId, vid = episode.vid;
        int duration = episode.durationSec;
        App.io().execute(() -> {
            List<Bullet> loaded = new ArrayList<>();
            boolean timed = false;
            try {
                JSONObject result = Browse.danmaku(sid, vid, duration);
                JSONArray items = result == null ? null : result.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) continue;
                        String text = item.optString("text", "").trim();
                        if (text.isEmpty()) continue;
                        int offset = (int) Math.max(0, item.optLong("offsetMs", -1));
                        long likes = Math.max(0, item.optLong("likes", 0));
                        loaded.add(new Bullet(text, offset, likes));
                    }
                    if (!loaded.isEmpty()) {
                        Collections.sort(loaded,
                                (a, b) -> Integer.compare(a.offsetMs, b.offsetMs));
                        timed = true;
                    }
                }
            } catch (Exception e) { Log.w("Danmaku", "native danmaku failed", e); }
            boolean finalTimed = timed;
            ui.post(() -> {
                if (destroyed || !Objects.equals(bulletVid, vid)) return;
                bullets.clear();
                bullets.addAll(loaded);
                bulletsTimed = finalTimed;
                bulletNext = 0;
            });
        });
    }

    private void feedDanmaku(int position, int duration) {
        if (danmaku == null || bullets.isEmpty()
                || duration <= 0 || !DanmakuView.enabled()) return;
        if (bulletsTimed) {
            if (position + 3000 < bulletLastPosition) {
                bulletNext = 0;
                while (bulletNext < bullets.size()
                        && bullets.get(bulletNext).offsetMs < position) bulletNext++;
                danmaku.clear();
            }
            bulletLastPosition = position;
            while (bulletNext < bullets.size()
                    && bullets.get(bulletNext).offsetMs <= position) {
                Bullet bullet = bullets.get(bulletNext);
                if (position - bullet.offsetMs < 10000)
                    danmaku.add(bullet.text, bullet.likes, false);
                bulletNext++;
            }
            return;
        }
        // Untimed bullets are spread evenly over the duration instead of
        // arriving all at once.
        int spacing = Math.max(900, (duration - 6000) / Math.max(1, bullets.size()));
        if (position + 3000 < bulletLastPosition) {
            bulletNext = Math.max(0, Math.min(bullets.size(), (position - 2000) / spacing));
            danmaku.clear();
        }
        bulletLastPosition = position;
        while (bulletNext < bullets.size()
                && 2000 + bulletNext * spacing <= position) {
            if (position - (2000 + bulletNext * spacing) < 10000)
                danmaku.add(bullets.get(bulletNext).text, bullets.get(bulletNext).likes, false);
            bulletNext++;
        }
    }

    private void openDanmaku() { openDanmaku(0); }

    /** Danmaku settings reopen to the row the user is adjusting. */
    private void openDanmaku(int selectedRow) {
        SharedPreferences prefs = App.prefs();
        boolean on = DanmakuView.enabled();
        List<String> rows = Arrays.asList(
                "弹幕\t" + (on ? "开启" : "关闭"),
                "滚动速度\t" + DanmakuView.SPEED_LABELS[DanmakuView.speedIndex()],
                "文字大小\t" + DanmakuView.SIZE_LABELS[DanmakuView.sizeIndex()],
                "显示行数\t" + DanmakuView.LINES_LABELS[DanmakuView.linesIndex()],
                "显示位置\t" + DanmakuView.PLACE_LABELS[DanmakuView.placeIndex()],
                "不透明度\t" + DanmakuView.ALPHAS[DanmakuView.alphaIndex()] + "%");
        options("弹幕设置", new ArrayList<>(rows), -1, selectedRow, which -> {
            if (which == 0) {
                options("弹幕开关", Arrays.asList("开启", "关闭"), on ? 0 : 1, pick -> {
                    prefs.edit().putBoolean("dm_on", pick == 0).apply();
                    if (pick == 0) {
                        bulletVid = null;
                        if (episodes != null) loadDanmaku(sequence, episodes.get(index));
                    }
                    afterDanmakuChange(0);
                });
            } else if (which == 1) {
                options("滚动速度", Arrays.asList(DanmakuView.SPEED_LABELS),
                        DanmakuView.speedIndex(), pick -> {
                            prefs.edit().putInt("dm_speed", pick).apply();
                            afterDanmakuChange(1);
                        });
            } else if (which == 2) {
                options("文字大小", Arrays.asList(DanmakuView.SIZE_LABELS),
                        DanmakuView.sizeIndex(), pick -> {
                            prefs.edit().putInt("dm_size", pick).apply();
                            afterDanmakuChange(2);
                        });
            } else if (which == 3) {
                options("显示行数", Arrays.asList(DanmakuView.LINES_LABELS),
                        DanmakuView.linesIndex(), pick -> {
                            prefs.edit().putInt("dm_lines", pick).apply();
                            afterDanmakuChange(3);
                        });
            } else if (which == 4) {
                options("显示位置", Arrays.asList(DanmakuView.PLACE_LABELS),
                        DanmakuView.placeIndex(), pick -> {
                            prefs.edit().putInt("dm_place", pick).apply();
                            afterDanmakuChange(4);
                        });
            } else {
                List<String> values = new ArrayList<>();
                for (int alpha : DanmakuView.ALPHAS) values.add(alpha + "%");
                options("不透明度", values, DanmakuView.alphaIndex(), pick -> {
                    prefs.edit().putInt("dm_alpha", pick).apply();
                    afterDanmakuChange(5);
                });
            }
        });
    }

    /** Danmaku changes made elsewhere apply without restarting playback. */
    public void danmakuSettingsChanged() {
        ui.post(() -> {
            if (destroyed || danmaku == null) return;
            danmaku.applySettings();
            if (DanmakuView.enabled()) {
                bulletVid = null;
                if (episodes != null && index >= 0 && index < episodes.size())
                    loadDanmaku(sequence, episodes.get(index));
            }
            danmakuButton.setText(DanmakuView.enabled() ? "弹幕" : "弹幕关");
            refreshMenu();
        });
    }

    private void afterDanmakuChange(int row) {
        danmaku.applySettings();
        refreshMenu();
        danmakuButton.setText(DanmakuView.enabled() ? "弹幕" : "弹幕关");
        openDanmaku(row);
    }

    private int dp(float value) {
        return Ui.dp(this, value);
    }

    public boolean remoteSpeedLocked() {
        return speedLocked;
    }

    public String remoteQualityKey() {
        Gear gear = activeGear;
        return prepared && gear != null ? gear.definition : prefer;
    }

    public JSONArray remoteQualities() {
        JSONArray out = new JSONArray();
        List<Episode> episodes = this.episodes;
        int index = this.index;
        if (episodes == null || index < 0 || index >= episodes.size()) return out;
        List<Gear> raw;
        synchronized (qualityChoices) { raw = qualityChoices.get(episodes.get(index).vid); }
        if (raw == null) return out;
        try {
            List<Gear> playable = VideoDecoderSupport.compatible(raw);
            TreeMap<Integer, String> ordered = new TreeMap<>();
            for (Gear gear : playable) {
                if (gear.definition == null || gear.shortSide() <= 0
                        || gear.shortSide() > effectiveCeiling()) continue;
                ordered.put(gear.shortSide(), gear.definition);
            }
            for (Map.Entry<Integer, String> quality : ordered.entrySet())
                out.put(new JSONObject().put("id", quality.getValue()).put("label", quality.getKey() + "P"));
        } catch (Exception ignored) {}
        return out;
    }

    public void remoteSetting(String key, JSONObject data) {
        if (key.equals("autoplay")) { setAutoNext(data.optBoolean("enabled")); return; }
        if (key.equals("speedLock")) {
            speedLocked = data.optBoolean("enabled");
            App.prefs().edit().putBoolean("speed_lock", speedLocked)
                    .putFloat("play_speed", playbackSpeed).apply();
            updateSettingsLabels(); return;
        }
        if (key.equals("speed")) {
            float speed = (float) data.optDouble("speed", 1.0);
            boolean valid = false;
            for (float item : new float[]{0.75F, 1F, 1.25F, 1.5F, 1.75F, 2F})
                if (speed == item) valid = true;
            if (!valid) throw new IllegalArgumentException("不支持的倍速");
            playbackSpeed = speed;
            boostRestore = -1f;
            if (speedLocked) App.prefs().edit().putFloat("play_speed", speed).apply();
            applyPlaybackSpeed(false); return;
        }
        String quality = data.optString("quality");
        boolean listed = false;
        JSONArray choices = remoteQualities();
        for (int i = 0; i < choices.length(); i++)
            if (quality.equals(choices.optJSONObject(i).optString("id"))) listed = true;
        if (!listed) throw new IllegalArgumentException("此清晰度暂不可用");
        if (Objects.equals(quality, prefer)) return;
        restorePosition = 0;
        restorePaused = paused;
        if (prepared && player != null) restorePosition = player.getCurrentPosition();
        prefer = quality;
        App.prefs().edit().putString("quality", prefer).apply();
        keepRate = true;
        playAt(index);
    }

    private void setAutoNext(boolean enabled) {
        App.prefs().edit().putBoolean("autoplay_next", enabled).apply();
        upNextCancelled = !enabled;
        if (!enabled) { hideUpNext(); discardQueuedEpisode(); }
    }

    public void remoteCommand(String action, int value) {
        if (errorVisible() && shownError != null
                && (action.equals("retry") || action.equals("play") || action.equals("toggle"))) {
            retryFromError(shownError.retryWithSameDecoder()); return;
        }
        switch (action) {
            case "toggle": case "play": if (action.equals("play") && !paused && !ended) return; togglePause(); break;
            case "pause": if (!paused) togglePause(); break;
            case "next": nextEpisode(); break;
            case "previous": playAt(index - 1); break;
            case "forward": seekBy(10000); break;
            case "rewind": seekBy(-10000); break;
            case "seek":
                if (!prepared || player == null) throw new IllegalStateException("画面准备中");
                seekPreview = Math.max(0, Math.min(Math.max(0, player.getDuration() - 300), value));
                commitPendingSeek(); showSeekBar(); break;
            case "episodes": openEpisodes(); break;
            case "comments": openComments(); break;
            case "home": goHome(); break;
            case "boost": toggleBoost(); break;
            case "menu":
                if (glassMenu != null && glassMenu.isShowing()) hideChrome(); else revealControls();
                break;
            case "back": handleBack(); break;
            case "retry": playAt(index); break;
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isEmbeddedPlaybackHost()) return;
        changePlaybackIntent(intent);
    }

    private void changePlaybackIntent(Intent intent) {
        boolean switchingEpisode = feedSwitching;
        if (feedSwitching) {
            // The pending feed switch is consumed by this intent.
            feedSwitching = false;
        } else if (feedMode || feedReturn) {
            // Full playback replaced feed; drop the feed cover state.
            feedMode = false; feedReturn = false; pendingSlideDir = 0;
            cancelSlideTransition(); clearOutgoingFrame(); hideIncomingMask(true);
            feedCoverShape(false); hideSwitchCover(true);
            if (feedLayer != null) feedLayer.setVisibility(View.GONE);
        }
        savePlaybackPosition();
        if (isEmbeddedPlaybackHost()) embeddedIntent = intent; else setIntent(intent);
        // Invalidate callbacks still pending for the previous media.
        sequence++;
        if (pendingStream != null) { pendingStream.close(); pendingStream = null; }
        pendingFile = null;
        if (commentsDialog != null) { commentsDialog.dismiss(); commentsDialog = null; }
        String newSeries = intent.getStringExtra("series_id");
        if (preloadTask != null) { preloadTask.cancel(true); preloadTask = null; }
        preloadEpisodeVid = null;
        if (feedPreloadTask != null
                && (newSeries == null || !newSeries.equals(feedPreloadSeriesId))) {
            feedPreloadTask.cancel(true);
            feedPreloadTask = null; feedPreloadSeriesId = null; feedPreloadVid = null;
        }
        if (settingsDialog != null) settingsDialog.dismiss();
        closeEpisodes();
        restorePosition = 0;
        restorePaused = false;
        boolean reuseInBackground = switchingEpisode && !failed
                && surfaceReady && player instanceof CompatMediaPlayer
                && !((CompatMediaPlayer) player).isReleased();
        reuseFeedPlayer = reuseInBackground;
        if (reuseInBackground) {
            // Keep only the MediaPlayer; drop every other object of the old media
            // and silence the old video at once.
            try { if (player.isPlaying()) player.pause(); player.setVolume(0, 0); }
            catch (IllegalStateException ignored) {}
            if (startMonitor != null) { ui.removeCallbacks(startMonitor); startMonitor = null; }
            discardQueuedEpisode();
            ui.removeCallbacks(tick);
            prepared = false; appliedSpeed = 1f;
            if (stream != null) { stream.close(); stream = null; }
        } else {
            releasePlayer();
        }
        episodes = null;
        clips.clear();
        seriesId = newSeries;
        seriesTitle = intent.getStringExtra("title");
        feedHadHistory = false;
        feedHistoryCommitted = !feedMode;
        paintFavorite();
        index = intent.getIntExtra("index", 0);
        pendingResumePosition = intent.getIntExtra("position_ms", 0);
        seriesDetail = null;
        degraded = false;
        loadSeries();
    }
}
