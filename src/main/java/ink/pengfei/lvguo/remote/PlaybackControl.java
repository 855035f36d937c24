/*
 * Holds a process-wide snapshot of the TV player's state: the player writes it through
 * synchronized static setters, and remote clients read it as JSON through status(). attach() for a
 * new player and each starting() reset the snapshot and bump version, a counter that clients send
 * back so command() can refuse actions meant for an earlier episode. command() posts the work to
 * the main looper and blocks its caller for up to 3 seconds waiting for the result. The player is
 * held weakly so the snapshot does not keep a finished activity alive.
 */
package ink.pengfei.lvguo.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.PlaybackHostActivity;
import ink.pengfei.lvguo.img.ImageUrls;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackControl {
    private static WeakReference<PlaybackHostActivity> activity = new WeakReference<>(null);
    /**
     * Bumped only by attach() for a new player and by starting(); the other setters leave it
     * unchanged.
     */
    private static long version;
    private static String title = "未在播放", seriesId = "", cover = "", quality = "720P";
    private static String errorTitle = "", errorMessage = "";
    private static int episode, position, duration, buffered;
    private static float speed = 1f;
    private static boolean paused, loading, ended;
    /**
     * elapsedRealtime when the current loading began, or 0 while not loading.
     */
    private static long loadingSince;

    /**
     * Forwards to the attached player, or does nothing when none is attached.
     */
    public static void releaseForExternalPlayback() {
        PlaybackHostActivity playback = activity.get();
        if (playback != null) playback.releaseForExternalPlayback();
    }

    public static void danmakuChanged() {
        PlaybackHostActivity playback = activity.get();
        if (playback != null) playback.danmakuSettingsChanged();
    }

    public static synchronized void attach(PlaybackHostActivity playback) {
        // A resume of the attached player keeps its state; only a newly attached one starts over.
        if (activity.get() == playback) return;
        activity = new WeakReference<>(playback);
        // getStringExtra returns null when the intent lacks the extra.
        seriesId = playback.playbackIntent().getStringExtra("series_id");
        title = "正在载入剧集";
        cover = errorTitle = errorMessage = "";
        episode = position = duration = buffered = 0;
        paused = ended = false;
        loading = true;
        loadingSince = SystemClock.elapsedRealtime();
        version++;
    }

    public static synchronized void detach(PlaybackHostActivity playback) {
        // A detach from a player that is no longer current is ignored, so an old activity closing
        // late cannot clear a newer one.
        if (activity.get() != playback) return;
        activity.clear();
        loading = false;
        // The rest of the snapshot is kept, so status() still reports the last episode, but as
        // paused with playing false.
        paused = true;
    }

    /**
     * Unlike attach(), keeps the attached player, speed and quality, and resets only the
     * per-episode fields.
     */
    public static synchronized void starting(String nextSeriesId, String nextTitle, int nextEpisode, String nextCover) {
        seriesId = nextSeriesId;
        title = nextTitle;
        cover = nextCover == null ? "" : nextCover;
        episode = nextEpisode;
        buffered = 0;
        position = duration = 0;
        paused = ended = false;
        loading = true;
        loadingSince = SystemClock.elapsedRealtime();
        errorTitle = errorMessage = "";
        version++;
    }

    public static synchronized void paused(boolean next) { paused = next; }

    public static synchronized void loading(boolean next) {
        // The timer starts only on a false-to-true change, so repeated loading(true) calls keep
        // the first start time and loadingElapsed keeps growing.
        if (next && !loading) loadingSince = SystemClock.elapsedRealtime();
        loading = next;
        if (!next) loadingSince = 0;
    }

    public static synchronized void ended(boolean next) { ended = next; }

    public static synchronized void error(String nextTitle, String nextMessage) {
        errorTitle = nextTitle == null ? "" : nextTitle;
        errorMessage = nextMessage == null ? "" : nextMessage;
        // A non-empty error title ends loading; clearing the error with nulls or empty strings
        // leaves loading as it was.
        if (!errorTitle.isEmpty()) loading = false;
    }

    public static synchronized void buffered(int value) { buffered = value; }
    public static synchronized void settings(float currentSpeed, String currentQuality) {
        speed = currentSpeed;
        quality = currentQuality;
    }

    public static synchronized void update(String nextTitle, int nextEpisode, int nextPosition, int nextDuration, boolean nextPaused) {
        title = nextTitle;
        episode = nextEpisode;
        position = nextPosition;
        duration = nextDuration;
        paused = nextPaused;
    }

    public static JSONObject command(String action, JSONObject body) throws Exception {
        // A missing version reads as -1, which skips the version check; a missing position is sent
        // as 0.
        final long expected = body.optLong("version", -1);
        final int expectedPosition = body.optInt("position", 0);
        FutureTask<JSONObject> task = new FutureTask<>(() -> {
            final PlaybackHostActivity playback;
            // The lock is held only for the lookup and the version check, not during the player
            // call, so status() readers on other threads are not held up by the command.
            synchronized (PlaybackControl.class) {
                playback = activity.get();
                if (playback == null || playback.isFinishing())
                    throw new IllegalStateException("电视当前没有正在播放的剧集");
                if (expected >= 0 && expected != version)
                    throw new IllegalStateException("电视已切换剧集，请同步后再操作");
            }
            // These four setting actions hand the whole body to remoteSetting; every other action
            // goes to remoteCommand with only the position.
            if (action.equals("speed") || action.equals("quality")
                    || action.equals("speedLock") || action.equals("autoplay")) playback.remoteSetting(action, body);
            else {
                playback.remoteCommand(action, expectedPosition);
            }
            // The reply includes a fresh status taken on the main thread right after the command.
            return new JSONObject().put("ok", true).put("status", status());
        });
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get(3, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the failure so the caller gets the message thrown inside the task, such as
            // the no-player or version-mismatch text.
            throw new IllegalStateException(e.getCause().getMessage());
        } catch (TimeoutException e) {
            // cancel(false) stops a task that has not started from ever running; one already
            // running finishes, but its result is dropped.
            task.cancel(false);
            throw new IllegalStateException("电视正在处理，请稍后再试");
        }
    }

    public static synchronized JSONObject status() throws JSONException {
        PlaybackHostActivity playback = activity.get();
        return new JSONObject().put("error", errorTitle).put("errorMessage", errorMessage)
                .put("id", seriesId).put("title", title)
                .put("cover", ImageUrls.compatible(cover))
                .put("episode", episode).put("position", position).put("duration", duration)
                .put("buffered", buffered).put("speed", speed).put("quality", quality)
                .put("qualityKey", playback == null ? "720p" : playback.remoteQualityKey())
                .put("qualities", playback == null ? new JSONArray() : playback.remoteQualities())
                .put("speedLocked", playback != null && playback.remoteSpeedLocked())
                .put("autoplay", App.prefs().getBoolean("autoplay_next", true))
                .put("version", version).put("ended", ended).put("paused", paused)
                .put("loading", loading).put("loadingElapsed", loading
                        ? Math.max(0, SystemClock.elapsedRealtime() - loadingSince) : 0)
                .put("playing", playback != null);
    }
}
