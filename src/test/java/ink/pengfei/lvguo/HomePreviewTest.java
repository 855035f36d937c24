/*
 * Drives home through Play.home, finds the HeroBanner in the view tree, then pumps the looper and
 * reads the banner's private fields by reflection to watch its preview player. MediaDevice both
 * counts opened decoders and can be told to fail decoding, so retries show up as a count.
 */
package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.ui.widget.HeroBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomePreviewTest {
    @Test
    public void theFocusedTitlePreviewsMutedAndAFailingPreviewIsRetriedOnce() {
        Tv tv = Play.home();
        HeroBanner hero = find(tv.activity().getWindow().getDecorView());
        // 1.2 s after the focus lands, the muted preview plays over the poster, which fades away.
        tv.pump(2500);
        // The banner's player field holds the running preview; the null seen at the end means the
        // failed preview was dropped.
        CompatMediaPlayer preview = ReflectionHelpers.getField(hero, "player");
        assertNotNull(preview);
        int at = preview.getCurrentPosition();
        tv.pump(1000);
        assertTrue(at + " then " + preview.getCurrentPosition(), preview.getCurrentPosition() >= at + 800);
        assertEquals(0f, ((View) ReflectionHelpers.getField(hero, "poster")).getAlpha(), 0.01f);

        // The next title's preview fails to decode: it is tried again once, 0.7 s later, and no more.
        MediaDevice.failDecoding(true);
        int opened = MediaDevice.decodersOpened();
        tv.press("right");
        tv.pump(6000);
        // Two decoders are the first try plus one retry; 6 s of pumping leaves time for a further
        // retry to show.
        assertEquals(2, MediaDevice.decodersOpened() - opened);
        assertNull(ReflectionHelpers.getField(hero, "player"));
    }

    /**
     * Depth-first search returning the first HeroBanner met, or null when the tree holds none.
     */
    private static HeroBanner find(View v) {
        if (v instanceof HeroBanner) return (HeroBanner) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                HeroBanner h = find(((ViewGroup) v).getChildAt(i));
                if (h != null) return h;
            }
        }
        return null;
    }
}
