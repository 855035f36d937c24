package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ink.pengfei.lvguo.net.Browse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Test
    public void topNavOpensThePagesAndBackWalksOutToTheExitQuestion() {
        Tv tv = Tv.launch();
        Display.home(tv);
        assertFalse(Display.rail(tv).isEmpty()); // home takes the focus on its first rail

        // Up from the rails reaches the top nav on 首页; right walks its items in order.
        for (int i = 0; i < 3 && !Display.rail(tv).isEmpty(); i++) tv.press("up", 200);
        List<String> items = new ArrayList<>();
        items.add(tv.focus());
        for (int i = 0; i < 8; i++) {
            tv.press("right", 100);
            if (!items.get(items.size() - 1).equals(tv.focus())) items.add(tv.focus());
        }
        assertEquals(Arrays.asList("首页", "推荐", "发现", "榜单", "我的", "搜索", "设置", "手机遥控"), items);

        // 榜单 opens the ranking page; a card there opens the detail over it.
        for (int i = 0; i < 4; i++) tv.press("left", 100);
        tv.press("ok", 200);
        assertTrue(tv.waitFor("龙王归来", 3000));
        for (int i = 0; i < 3; i++) tv.press("down", 200);
        assertTrue(tv.focus(), tv.focus().contains("龙王归来"));
        tv.press("ok", 100);
        assertTrue(tv.waitFor("选择剧集", 3000));

        // Back closes the detail, leaves 榜单 for home, lifts the focus to the top nav, and only
        // then asks before quitting.
        tv.press("back", 300);
        assertFalse(tv.texts().contains("选择剧集"));
        assertTrue(tv.focus(), tv.focus().contains("龙王归来"));
        tv.press("back", 300);
        assertFalse(Display.rail(tv).isEmpty());
        tv.press("back", 300);
        assertEquals("首页", tv.focus());
        tv.press("back", 300);
        assertTrue(tv.texts().contains("退出果多？"));
        tv.press("right", 100);
        assertEquals("退出", tv.focus());
        tv.press("ok", 300);
        assertNull(tv.activity());
    }

    @Test
    public void homeRailsLoadAsTheyComeIntoViewAndTheBillboardFollowsTheFocus() {
        Tv tv = Tv.launch();
        Display.home(tv);
        // The top-10 rail numbers its cards; the billboard names the focused card and its rank.
        assertTrue(Display.toRail(tv, "今日热播 Top 10"));
        assertTrue(tv.texts().contains("今日热播 · 第 1 名"));
        tv.press("right", 100);
        tv.press("right", 300);
        assertTrue(tv.texts().contains("今日热播 · 第 3 名"));
        assertTrue(tv.focus(), tv.texts().contains(tv.focus().split(" / ")[0]));

        // Its closing card opens the whole board as a paged list.
        for (int i = 0; i < 8; i++) tv.press("right", 100);
        assertEquals("› / 更多 / 今日热播", tv.focus());
        tv.press("ok", 100);
        assertTrue(tv.waitFor("共 13 部", 3000));
        assertTrue(tv.focus(), tv.focus().contains("龙王归来"));
        tv.press("down", 100);
        tv.press("down", 300);
        assertTrue(tv.focus(), tv.focus().startsWith("TOP 13"));
        tv.press("ok", 100);
        assertTrue(tv.waitFor("选择剧集", 3000));
        tv.press("back", 300);
        assertTrue(tv.focus(), tv.focus().startsWith("TOP 13"));
        tv.press("back", 300);
        assertEquals("今日热播 Top 10", Display.rail(tv));

        // Down walks the rails; each loads as it nears the screen, the empty ones stay out.
        List<String> rails = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            String from = Display.rail(tv);
            tv.press("down", 100);
            for (int w = 0; w < 20 && Display.rail(tv).equals(from); w++) tv.pump(100);
            tv.pump(250); // the rails coming near load meanwhile
            rails.add(Display.rail(tv));
        }
        assertEquals(Arrays.asList("为你推荐", "新剧上线", "口碑必看", "漫剧推荐", "西饭 · 都市热播", "大家都在搜",
                "真人剧热播", "正在追更", "系列剧新季", "河马 · 免费短剧", "AI剧推荐", "收藏最多", "臻果精选", "即将上线"), rails);
        tv.press("left", 300);
        assertTrue(tv.focus(), tv.focus().startsWith("长夜将明"));
        assertTrue(tv.texts().contains("即将上线"));
    }

    @Test
    public void rankChipsPickTheTypeAndTheBoard() {
        Tv tv = Tv.launch();
        Display.home(tv);
        Display.topNav(tv, "榜单");
        // The type chips and the board chips come from the server's category options.
        assertTrue(tv.waitFor("龙王归来", 3000));
        List<String> shown = tv.texts();
        assertTrue(shown.containsAll(Arrays.asList("全部", "真人剧", "漫剧", "AI剧", "系列剧", "推荐", "热播", "新剧", "必看", "预约")));

        // A type chip reloads the boards of that type and the grid.
        tv.press("down", 100);
        assertEquals("全部", tv.focus());
        tv.press("right", 100);
        tv.press("right", 100);
        tv.press("ok", 200);
        assertTrue(tv.waitFor("剑来仙途", 3000));
        shown = tv.texts();
        assertFalse(shown.contains("龙王归来"));
        assertTrue(shown.containsAll(Arrays.asList("热播", "新剧")));
        assertFalse(shown.contains("必看")); // 漫剧 has only these boards besides its recommend one
        assertTrue(shown.indexOf("剑来仙途") < shown.indexOf("我的猫咪是神明")); // 热播: by plays

        // A board chip reloads the grid in the board's order.
        tv.press("down", 100);
        assertEquals("新剧", tv.focus());
        tv.press("ok", 600);
        shown = tv.texts();
        assertTrue(shown.toString(), shown.indexOf("我的猫咪是神明") >= 0 && shown.indexOf("我的猫咪是神明") < shown.indexOf("剑来仙途"));
    }

    @Test
    public void discoverChipsFilterTheGridWhichScrollsOn() {
        Tv tv = Tv.launch();
        Display.home(tv);
        Display.topNav(tv, "发现");
        // The chip rows of the active board, each with 全部 first.
        assertTrue(tv.waitFor("龙王归来", 3000));
        List<String> shown = tv.texts();
        assertTrue(shown.containsAll(Arrays.asList("题材", "逆袭", "悬疑", "人设", "霸总", "背景", "古代", "受众", "女频")));

        // A chip narrows the grid to the titles that carry it.
        tv.press("down", 100);
        for (int i = 0; i < 4; i++) tv.press("right", 100);
        assertEquals("悬疑", tv.focus());
        tv.press("ok", 600);
        shown = tv.texts();
        assertTrue(shown.contains("雾城迷案"));
        assertFalse(shown.contains("龙王归来"));

        // Back to 全部, the grid goes on loading as the focus nears its end.
        for (int i = 0; i < 4; i++) tv.press("left", 100);
        tv.press("ok", 600);
        assertTrue(tv.waitFor("龙王归来", 3000));
        for (int i = 0; i < 6 && !tv.focus().contains("我的猫咪是神明"); i++) tv.press("down", 200);
        for (int i = 0; i < 6 && !tv.focus().contains("我的猫咪是神明"); i++) tv.press("right", 100);
        assertTrue(tv.focus(), tv.focus().contains("我的猫咪是神明")); // the last of the second page
    }

    @Test
    public void categoryNamesReadTheNameOfEachObject() {
        // Category fields come as text, as an array of names, or as an array of objects.
        assertEquals("逆袭,甜宠", Browse.categoryNames("[{\"name\":\"逆袭\"},{\"category_name\":\"甜宠\"}]"));
        assertEquals("悬疑,家庭", Browse.categoryNames("[\" 悬疑 \",\"\",\"家庭\"]"));
        assertEquals("都市", Browse.categoryNames("都市"));
    }
}
