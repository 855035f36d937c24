package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ink.pengfei.lvguo.media.CompatMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Test
    public void theFeedPlaysInTheEmbeddedPlayerDownSwitchesSeriesBackLeaves() {
        Tv tv = Play.home();
        tv.press("up");
        tv.press("right");
        assertEquals("推荐", tv.focus());
        tv.press("ok");
        PlaybackHostActivity host = Play.playing(tv);
        CompatMediaPlayer media = (CompatMediaPlayer) Play.player(host);
        String first = ReflectionHelpers.getField(host, "seriesId");
        int at = Play.position(host);
        tv.pump(1000);
        assertTrue(media.isPlaying());
        assertTrue(Play.position(host) >= at + 800);

        // Down switches to the next series of the foryou feed.
        tv.press("down");
        for (int i = 0; i < 40 && first.equals(ReflectionHelpers.getField(host, "seriesId")); i++) tv.pump(100);
        Play.playing(tv);
        assertNotEquals(first, ReflectionHelpers.getField(host, "seriesId"));
        assertTrue(media.currentMediaId().startsWith((String) ReflectionHelpers.getField(host, "seriesId")));

        // Back leaves the feed for home, and stops the feed's player.
        tv.press("back");
        assertTrue(tv.waitFor("今日热播 Top 10", 2000));
        tv.pump(500);
        assertTrue(!media.isPlaying() || media.isReleased());
    }
}
