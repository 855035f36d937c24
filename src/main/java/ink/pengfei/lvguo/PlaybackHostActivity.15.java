package ink.pengfei.lvguo;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.media.PlaybackError;
import ink.pengfei.lvguo.media.StreamingSource;
import ink.pengfei.lvguo.media.VideoDecoderSupport;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.Browse;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.DanmakuView;
import ink.pengfei.lvguo.ui.widget.GlassMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * One danmaku entry. offsetMs is compared directly with the playback position in milliseconds,
     * and likes is passed through to the view.
     */
    private static final class Bullet {
        final String text;
        final int offsetMs;
        final long likes;
        Bullet(String text, int offsetMs, long likes) {
            this.text = text; this.offsetMs = offsetMs; this.likes = likes;
        }
    }

    /** A downloaded clip file together with the gear it was fetched at. */
    private static final class Clip {
        final File file;
        final Gear gear;
        Clip(File file, Gear gear) { this.file = file; this.gear = gear; }
        /**
         * A file of 1024 bytes or fewer counts as absent, the same as a missing one.
         */
        boolean exists() { return file.isFile() && file.length() > 1024; }
    }

    private Gear activeGear;
    private int bulletLastPosition;
    private int bulletNext;
    private String bulletSid;
    private String bulletVid;
    private boolean bulletsTimed;
    private Dialog commentsDialog;
    private DanmakuView danmaku;
    private TextView danmakuButton;
    private boolean danmakuFlowing;
    private boolean degraded;
    private volatile boolean destroyed;
    private Intent embeddedIntent;
    private boolean ended;
    private List<Episode> episodes;
    private boolean failed;
    private boolean feedHadHistory;
    private boolean feedHistoryCommitted;
    private FrameLayout feedLayer;
    private boolean feedMode;
    private volatile String feedPreloadSeriesId;
    private Future<?> feedPreloadTask;
    private volatile String feedPreloadVid;
    private boolean feedReturn;
    private boolean feedSwitching;
    private GlassMenu glassMenu;
    private int index;
    private boolean keepRate;
    private boolean paused;
    private File pendingFile;
    private int pendingResumePosition;
    private int pendingSlideDir;
    private StreamingSource pendingStream;
    private MediaPlayer player;
    private String prefer;
    private volatile String preloadEpisodeVid;
    private Future<?> preloadTask;
    private boolean prepared;
    private boolean restorePaused;
    private int restorePosition;
    private boolean reuseFeedPlayer;
    private volatile int sequence;
    private Repo.Detail seriesDetail;
    private String seriesId;
    private String seriesTitle;
    private Dialog settingsDialog;
    private PlaybackError shownError;
    private boolean speedLocked;
    private Runnable startMonitor;
    private StreamingSource stream;
    private boolean surfaceReady;
    private boolean upNextCancelled;
    /**
     * All field access below assumes the main looper; background work posts back through this
     * handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<String, List<Gear>> qualityChoices = new LinkedHashMap<>();
    private final ConcurrentHashMap<String, Clip> clips = new ConcurrentHashMap<>();
    private float playbackSpeed = 1.0F;
    private float appliedSpeed = 1.0F;
    private int seekPreview = -1;
    private final List<Bullet> bullets = new ArrayList<>();

    /**
     * Clears the old bullets at once, then loads the new ones on the io executor. bulletVid is set
     * before the fetch starts, so a result for an earlier episode fails the vid check on delivery
     * and is dropped.
     */
    private void loadDanmaku(int requestSequence, Episode episode) {
        if (episode == null || episode.vid == null
                || Objects.equals(episode.vid, bulletVid)) return;
        // Same series as the last load: bullets already on screen keep flowing instead of being
        // wiped.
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
        // With danmaku off the state is still reset, so turning it on later starts clean.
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
                        // A missing offset defaults to -1 and is clamped to 0, so such bullets
                        // appear at the start.
                        int offset = (int) Math.max(0, item.optLong("offsetMs", -1));
                        long likes = Math.max(0, item.optLong("likes", 0));
                        loaded.add(new Bullet(text, offset, likes));
                    }
                    // Timed mode holds only when at least one valid item arrived. Bullets are
                    // sorted by offset so feedDanmaku can walk them with a single cursor.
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

    /**
     * Emits every bullet whose time has passed since the last call. bulletNext is a cursor that
     * only moves forward, except after a backward seek.
     */
    private void feedDanmaku(int position, int duration) {
        if (danmaku == null || bullets.isEmpty()
                || duration <= 0 || !DanmakuView.enabled()) return;
        if (bulletsTimed) {
            // A jump back of more than 3 s counts as a seek. The cursor is rewound to the first
            // bullet at or after the new position and the screen is cleared; smaller drifts are
            // ignored.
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
                // After a forward jump, bullets more than 10 s late are consumed without being
                // shown.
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
            // Inverse of the 2000 + i * spacing schedule, clamped to the list bounds.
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
                        // Clearing bulletVid defeats the same-vid early return in loadDanmaku,
                        // forcing a fresh fetch.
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
        // Posted so callers off the main thread are handled; the destroyed check covers a post
        // that lands after teardown.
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

    /**
     * readyAt uses elapsedRealtime, which is monotonic and unaffected by wall-clock changes.
     */
    private static final class WarmedClip {
        final String vid;
        final Gear gear;
        final StreamingSource source;
        final long readyAt = SystemClock.elapsedRealtime();

        WarmedClip(String vid, Gear gear, StreamingSource source) {
            this.vid = vid;
            this.gear = gear;
            this.source = source;
        }
    }

    public boolean remoteSpeedLocked() {
        return speedLocked;
    }

    public String remoteQualityKey() {
        Gear gear = activeGear;
        // Until the player is prepared, this reports the preferred quality rather than the gear
        // last played.
        return prepared && gear != null ? gear.definition : prefer;
    }

    public JSONArray remoteQualities() {
        JSONArray out = new JSONArray();
        // Fields are copied once so the bounds check and the lookup see the same list and index.
        List<Episode> episodes = this.episodes;
        int index = this.index;
        if (episodes == null || index < 0 || index >= episodes.size()) return out;
        List<Gear> raw;
        synchronized (qualityChoices) { raw = qualityChoices.get(episodes.get(index).vid); }
        if (raw == null) return out;
        try {
            List<Gear> playable = VideoDecoderSupport.compatible(raw);
            // Keyed by short side: the list comes out in ascending order, and gears sharing a
            // short side collapse to the last one seen. Gears the decoder rejects or that exceed
            // effectiveCeiling are left out.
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
            // Locking also saves the current speed, so the stored speed always matches the lock.
            App.prefs().edit().putBoolean("speed_lock", speedLocked)
                    .putFloat("play_speed", playbackSpeed).apply();
            updateSettingsLabels(); return;
        }
        if (key.equals("speed")) {
            float speed = (float) data.optDouble("speed", 1.0);
            boolean valid = false;
            // Exact float comparison works here because each allowed value is exactly
            // representable. Any other value, such as 1.1, is rejected with an exception.
            for (float item : new float[]{0.75F, 1F, 1.25F, 1.5F, 1.75F, 2F})
                if (speed == item) valid = true;
            if (!valid) throw new IllegalArgumentException("不支持的倍速");
            playbackSpeed = speed;
            if (speedLocked) App.prefs().edit().putFloat("play_speed", speed).apply();
            applyPlaybackSpeed(false); return;
        }
        // Every key not matched above is treated as a quality change. It is accepted only if it
        // appears in remoteQualities.
        String quality = data.optString("quality");
        boolean listed = false;
        JSONArray choices = remoteQualities();
        for (int i = 0; i < choices.length(); i++)
            if (quality.equals(choices.optJSONObject(i).optString("id"))) listed = true;
        if (!listed) throw new IllegalArgumentException("此清晰度暂不可用");
        if (Objects.equals(quality, prefer)) return;
        // The position and pause state are captured before playAt restarts the episode at the new
        // quality.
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
        // Turning autoplay off also hides a showing up-next and drops any episode already queued.
        upNextCancelled = !enabled;
        if (!enabled) { hideUpNext(); discardQueuedEpisode(); }
    }

    public void remoteCommand(String action, int value) {
        // While an error is shown, play, toggle and retry all retry the failed media instead of
        // acting on the player.
        if (errorVisible() && shownError != null
                && (action.equals("retry") || action.equals("play") || action.equals("toggle"))) {
            retryFromError(shownError.retryWithSameDecoder()); return;
        }
        switch (action) {
            // play is a no-op while already playing; after the end it restarts through
            // togglePause.
            case "toggle": case "play": if (action.equals("play") && !paused && !ended) return; togglePause(); break;
            case "pause": if (!paused) togglePause(); break;
            case "next": nextEpisode(); break;
            case "previous": playAt(index - 1); break;
            case "forward": seekBy(10000); break;
            case "rewind": seekBy(-10000); break;
            case "seek":
                if (!prepared || player == null) throw new IllegalStateException("画面准备中");
                // Clamped to [0, duration - 300]; a 60000 ms video caps at 59700. Unknown actions
                // fall through the switch and are ignored.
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
        // An embedded host receives its intents through changePlaybackIntent elsewhere.
        if (isEmbeddedPlaybackHost()) return;
        changePlaybackIntent(intent);
    }

    private void changePlaybackIntent(Intent intent) {
        // Captured before it is cleared below; it decides whether the player can be reused.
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
        // Saved before the intent and sequence change, so the position is stored for the media
        // being left.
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
        // A feed preload for the same series is kept, since the new media may use it.
        if (feedPreloadTask != null
                && (newSeries == null || !newSeries.equals(feedPreloadSeriesId))) {
            feedPreloadTask.cancel(true);
            feedPreloadTask = null; feedPreloadSeriesId = null; feedPreloadVid = null;
        }
        if (settingsDialog != null) settingsDialog.dismiss();
        closeEpisodes();
        restorePosition = 0;
        restorePaused = false;
        // Reuse requires a feed switch, no failure, a live surface and an unreleased
        // CompatMediaPlayer. Otherwise the player is fully released.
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
        // Outside feed mode there is no feed history to commit.
        feedHistoryCommitted = !feedMode;
        paintFavorite();
        index = intent.getIntExtra("index", 0);
        pendingResumePosition = intent.getIntExtra("position_ms", 0);
        seriesDetail = null;
        degraded = false;
        loadSeries();
    }

    private interface ChoiceAction { void accept(int value); }

    private static final class Api24 {
        interface CopyCallback { void onBitmap(Bitmap bitmap); }
        /**
         * The callback runs exactly once. It gets null when the view has no size, the surface is
         * invalid or the copy fails, and in those cases the bitmap is recycled here. On success
         * the caller owns the bitmap. The early null is delivered synchronously; PixelCopy results
         * arrive on the given handler.
         */
        static void copySurface(SurfaceView view, Handler handler, CopyCallback callback) {
            int width = view.getWidth();
            int height = view.getHeight();
            if (width <= 0 || height <= 0 || !view.getHolder().getSurface().isValid()) {
                callback.onBitmap(null); return;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            try {
                PixelCopy.request(view, bitmap, result -> {
                    if (result == PixelCopy.SUCCESS) callback.onBitmap(bitmap);
                    else { bitmap.recycle(); callback.onBitmap(null); }
                }, handler);
            } catch (Throwable ignored) { bitmap.recycle(); callback.onBitmap(null); }
        }
    }
}
