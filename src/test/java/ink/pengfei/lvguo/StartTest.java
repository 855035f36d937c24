package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ink.pengfei.lvguo.store.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void agreeingToTheUsageConsentOpensHomeWithRowsFromTheServer() {
        Tv tv = Tv.launch();
        tv.pump(1000);
        // Update offers from the stand-in feed may come up over the consent; back puts them off.
        for (int i = 0; i < 3 && !tv.focus().equals("同意并继续"); i++) tv.press("back");
        assertEquals("同意并继续", tv.focus());
        tv.press("ok");

        // Home loads its billboard and rows from the stand-in server (stubs/data/catalog.json).
        assertTrue(tv.waitFor("万次播放", 5000));
        assertTrue(String.valueOf(tv.texts()), tv.waitFor("今日热播 Top 10", 5000));
        tv.press("back"); // puts off the first-visit login prompt; focus goes to the first row
        assertTrue(String.valueOf(tv.texts()), tv.waitFor("全 120 集", 2000));
        tv.pump(1000);
        assertTrue(tv.focus() + " " + tv.texts(), tv.focus().startsWith("龙王归来")); // first of the hot-play board
    }

    @Test
    public void aLaterStartFromTheLauncherSkipsTheConsentAndContinuesWhatWasWatched() {
        Tv tv = Play.home();
        Play.play(tv);
        for (int i = 0; i < 5 && !tv.texts().contains("退出果多？"); i++) tv.press("back", 300);
        tv.press("right");
        tv.press("ok", 500); // 退出
        assertNull(tv.activity());
        // Meanwhile a series was watched to its end: the latest in the history, it is not continued.
        Store.markHistory("7430000000000009999", "看完了的剧", 3, 2, "7430000000000009999_003");
        Store.markCompleted("7430000000000009999", 3);

        tv.launcher();
        tv.pump(300);
        assertFalse(tv.texts().contains("同意并继续"));
        assertTrue(String.valueOf(tv.texts()), tv.waitFor("继续观看 · 第 1 集", 4000));
        assertFalse(String.valueOf(tv.texts()), tv.texts().contains("看完了的剧"));
    }
}
