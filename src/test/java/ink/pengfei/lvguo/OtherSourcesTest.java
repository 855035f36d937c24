package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.store.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherSourcesTest {
    /**
     * What was watched here outlives the test in this JVM (in Store, and on the stand-in under
     * this device): the app's own deletions clear it, so the next test starts as on a new TV.
     */
    @After public void forgetTheLibrary() throws Exception {
        Account.deleteHistory(Store.history());
        Store.clearAccountData();
    }

    @Test
    public void theirRailsListsAndDetailsPlayTheirEpisodes() {
        Tv tv = Tv.launch();
        Display.home(tv);
        // The 西饭 rail, its billboard and the detail of one of its titles (free episodes only).
        assertTrue(Display.toRail(tv, "西饭 · 都市热播"));
        assertTrue(Display.toCard(tv, "龙城归来"));
        assertEquals("龙城归来 / 全 24 集 · 2365.0万次播放 / 西饭", tv.focus());
        assertTrue(tv.texts().contains("2365.0万次播放  ·  全 24 集  ·  都市  ·  逆袭"));
        tv.press("ok", 100);
        assertTrue(tv.waitFor("选择剧集", 3000));
        List<String> shown = tv.texts();
        assertTrue(shown.containsAll(Arrays.asList("全 20 集   ·   免费", "退伍归来的林远回到龙城，接手父亲留下的小饭馆，一步步揭开当年的旧案。", "20")));
        assertFalse(shown.contains("21"));

        // An episode plays from the 西饭 host.
        tv.press("down", 100);
        tv.press("right", 100);
        tv.press("right", 100);
        tv.press("ok", 300);
        Bundle extras = tv.activity().getIntent().getExtras();
        assertEquals("xifan:xf:70001", extras.getString("series_id"));
        assertEquals("xifan:xf:70001:70001003", extras.getString("vid"));
        assertEquals(3, extras.getInt("episode_no"));
        // Its play address redirects to the stream itself.
        assertEquals("https://xifan-api-cn.youlishipin.com/media/70001003.mp4", streamOf(tv, "xifan:xf:70001:70001003"));
        tv.press("back", 500);

        // The 河马 rail's closing card lists all its titles, page after page.
        assertTrue(Display.toRail(tv, "河马 · 免费短剧"));
        for (int i = 0; i < 10 && !tv.focus().startsWith("›"); i++) tv.press("right", 100);
        tv.press("ok", 100);
        assertTrue(tv.waitFor("共 8 部", 3000));
        assertTrue(tv.texts().containsAll(Arrays.asList("重回八零做首富", "县城往事", "已经到底了")));
        tv.press("down", 100);
        for (int i = 0; i < 6 && !tv.focus().contains("县城往事"); i++) tv.press("right", 100);
        tv.press("ok", 100);
        assertTrue(tv.waitFor("选择剧集", 3000));
        assertTrue(tv.texts().containsAll(Arrays.asList("县城往事", "全 24 集   ·   免费")));
        tv.press("ok", 300);
        assertEquals("hema:41000108:41000108001", tv.activity().getIntent().getStringExtra("vid"));
        assertEquals("https://www.kuaikaw.cn/media/41000108001-720p.mp4", streamOf(tv, "hema:41000108:41000108001"));
    }

    /** The player got the episode's stream address from the source's host (held in the app's play cache). */
    private static String streamOf(Tv tv, String vid) {
        for (int i = 0; i < 30 && Repo.memoryPlay(vid, 2) == null; i++) tv.pump(100);
        List<Gear> gears = Repo.memoryPlay(vid, 2);
        return gears == null || gears.isEmpty() ? null : gears.get(0).mainUrl;
    }
}
