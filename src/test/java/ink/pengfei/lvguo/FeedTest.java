package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import ink.pengfei.lvguo.media.CompatMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Test
    public void theFeedPlaysInTheEmbeddedPlayerOkShowsItsInfoDownSwitchesUnderTheCurtainBackLeavesAndSeenSeriesStayOut() {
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
        // OK entered the feed: unmasked, fullscreen, and the feed info shows the series title.
        assertTrue(!host.isFeedMasked() && host.feedIsFullscreen());
        assertTrue(tv.texts().contains((String) ReflectionHelpers.getField(host, "seriesTitle")));

        // Down switches to the next series of the foryou feed.
        tv.press("down");
        View curtain = ReflectionHelpers.getField(host, "curtain");
        assertEquals(View.VISIBLE, curtain.getVisibility());
        for (int i = 0; i < 40 && first.equals(ReflectionHelpers.getField(host, "seriesId")); i++) tv.pump(100);
        Play.playing(tv);
        assertNotEquals(first, ReflectionHelpers.getField(host, "seriesId"));
        assertTrue(media.currentMediaId().startsWith((String) ReflectionHelpers.getField(host, "seriesId")));
        // The frozen frame comes down once the new series is up.
        for (int i = 0; i < 20 && curtain.getVisibility() == View.VISIBLE; i++) tv.pump(100);
        assertEquals(View.GONE, curtain.getVisibility());

        // Back leaves the feed for home, and stops the feed's player.
        tv.press("back");
        assertTrue(tv.waitFor("今日热播 Top 10", 2000));
        tv.pump(500);
        assertTrue(!media.isPlaying() || media.isReleased());
        assertTrue(host.isFeedMasked());

        // Turned on again, the feed leaves out the two series it showed before (FeedRecent).
        String second = ReflectionHelpers.getField(host, "seriesId");
        tv = Play.home();
        tv.press("up");
        tv.press("right");
        tv.press("ok");
        host = Play.playing(tv);
        java.util.List<String> feed = new java.util.ArrayList<>();
        for (Object s : (java.util.List<?>) ReflectionHelpers.getField(host, "feedList")) feed.add(((ink.pengfei.lvguo.model.Series) s).seriesId);
        assertTrue(feed.size() > 2);
        assertFalse(feed.toString(), feed.contains(first) || feed.contains(second));
    }
}
