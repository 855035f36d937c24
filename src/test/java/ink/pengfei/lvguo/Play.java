package ink.pengfei.lvguo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;

import ink.pengfei.lvguo.store.Store;

import org.robolectric.util.ReflectionHelpers;

/** What the playback tests share: getting to the player with the remote, and reading the running player. */
final class Play {
    private Play() {}

    /**
     * Turns the TV on with its decoders, agrees to the usage consent and puts off the login
     * prompt. The local library is emptied first (Store outlives a test), so home opens on the
     * hot-play board whatever ran before.
     */
    static Tv home() {
        MediaDevice.install();
        for (Store.Item it : Store.history()) Store.remove("history", it.seriesId);
        for (Store.Item it : Store.favorites()) Store.remove("fav", it.seriesId);
        Tv tv = Tv.launch();
        for (int i = 0; i < 3 && !tv.focus().equals("同意并继续"); i++) tv.press("back");
        tv.press("ok");
        assertTrue(tv.waitFor("今日热播 Top 10", 5000));
        if (tv.waitFor("暂不登录，直接看", 1500)) tv.press("back");
        return tv;
    }

    /** From home: OK on the focused card opens its detail, OK on 开始播放 plays; waits for the first frame. */
    static PlaybackHostActivity play(Tv tv) {
        tv.press("ok");
        assertTrue(tv.waitFor("开始播放", 3000));
        tv.press("ok");
        return playing(tv);
    }

    /** The player on screen, once its first frame is up. */
    static PlaybackHostActivity playing(Tv tv) {
        long end = SystemClock.uptimeMillis() + 8000;
        while (SystemClock.uptimeMillis() < end) {
            Activity a = tv.activity();
            if (a instanceof PlaybackHostActivity && (boolean) ReflectionHelpers.getField(a, "firstFrame")) {
                return (PlaybackHostActivity) a;
            }
            tv.pump(100);
        }
        throw new AssertionError("no first frame; on screen: " + tv.texts());
    }

    /** The running player of a playback screen. */
    static MediaPlayer player(Activity a) {
        return ReflectionHelpers.getField(a, "player");
    }

    static int position(Activity a) {
        return player(a).getCurrentPosition();
    }

    static float speed(Activity a) {
        return player(a).getPlaybackParams().getSpeed();
    }
}
