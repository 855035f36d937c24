package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void keyboardSearchPagesOnWithTheOtherSourcesAndKeepsItsCount() {
        Tv tv = Tv.launch();
        Display.home(tv);
        Display.topNav(tv, "搜索");
        assertEquals("EditText", tv.focus());
        type(tv, "的", true);
        // Page 1: the first online page, then up to 24 titles of the other sources; the count
        // adds them up (12 online titles, 6 from each other source).
        assertTrue(tv.waitFor("共 24 部", 3000));
        List<String> shown = tv.texts();
        assertTrue(shown.indexOf("逆风翻盘：总裁的替身妻") < shown.indexOf("龙城归来"));
        assertTrue(shown.contains("西饭 · 24 集"));

        // The online pages follow as the focus goes down the grid; the count stays.
        List<String> hints = new ArrayList<>();
        for (int i = 0; i < 6 && !tv.focus().contains("长夜将明"); i++) {
            tv.press("down", 400);
            for (String t : tv.texts()) if (t.startsWith("共 ") && t.endsWith(" 部")) hints.add(t);
        }
        for (int i = 0; i < 6 && !tv.focus().contains("长夜将明"); i++) tv.press("right", 100);
        assertTrue(tv.focus(), tv.focus().contains("长夜将明")); // the last online title, on page 3
        for (String h : hints) assertEquals("共 24 部", h);

        // A title of the other sources opens its detail.
        tv.press("up", 200);
        while (!tv.focus().startsWith("河马")) tv.press("left", 100);
        String title = tv.focus().split(" / ")[1];
        tv.press("ok", 100);
        assertTrue(tv.waitFor("选择剧集", 3000));
        assertTrue(tv.texts().contains(title));
    }

    @Test
    public void suggestionsMixHistoryWhichKeepsTwelveAndHotSearchOpensTitles() {
        Tv tv = Tv.launch();
        Display.home(tv);
        Display.topNav(tv, "搜索");
        // Hot search: the server's search ranking, numbered; no history yet.
        assertTrue(tv.waitFor("热搜榜", 3000));
        List<String> shown = tv.texts();
        assertEquals(shown.indexOf("TOP 1") + 1, shown.indexOf("龙王归来"));
        assertFalse(shown.contains("搜索历史"));

        // Typing asks for suggestions once it pauses for 250 ms; matching history comes first.
        type(tv, "龙王", true);
        assertTrue(tv.waitFor("共 1 部", 3000));
        type(tv, "龙", false);
        assertFalse(tv.texts().contains("龙王"));
        tv.pump(300);
        shown = tv.texts();
        assertEquals(shown.indexOf("龙王") + 1, shown.indexOf("龙王归来"));
        tv.press("down", 100);
        tv.press("down", 100);
        assertEquals("龙王归来", tv.focus());
        tv.press("ok", 100);
        assertTrue(tv.waitFor("共 1 部", 3000));

        // History keeps the last 12 searches, newest first; back shows it over the hot search.
        for (int i = 1; i <= 13; i++) type(tv, "词" + i, true);
        tv.press("back", 300);
        shown = tv.texts();
        int at = shown.indexOf("搜索历史");
        assertEquals(Arrays.asList("清除", "词13", "词12", "词11", "词10", "词9", "词8", "词7", "词6", "词5", "词4", "词3", "词2", "热搜榜"),
                shown.subList(at + 1, at + 15));

        // 清除 empties it.
        tv.press("down", 100);
        assertEquals("词13", tv.focus());
        tv.press("up", 100);
        tv.press("right", 100);
        tv.press("down", 100);
        assertEquals("清除", tv.focus());
        tv.press("ok", 300);
        assertFalse(tv.texts().contains("搜索历史"));
        assertFalse(tv.texts().contains("词13"));

        // A hot title opens its detail.
        tv.press("down", 100);
        assertEquals("TOP 1 / 龙王归来", tv.focus());
        tv.press("ok", 100);
        assertTrue(tv.waitFor("选择剧集", 3000));
    }

    @Test
    public void anEmptyQuerySearchesNothingAndAFailedSearchOffersARetry() {
        Tv tv = Tv.launch();
        Display.home(tv);
        Display.topNav(tv, "搜索");
        type(tv, "  ", true);
        tv.pump(300);
        assertFalse(tv.texts().contains("搜索结果"));
        assertTrue(tv.texts().contains("热搜榜"));

        System.setProperty("stub.down", "search");
        try {
            type(tv, "龙王", true);
            assertTrue(tv.waitFor("重试加载搜索结果", 3000));
            assertTrue(tv.texts().contains("网络连接失败"));
        } finally {
            System.clearProperty("stub.down");
        }
        tv.press("down", 100);
        assertEquals("重试加载搜索结果", tv.focus());
        tv.press("ok", 100);
        assertTrue(tv.waitFor("共 1 部", 3000));
        assertTrue(tv.texts().contains("龙王归来"));
    }

    /** What the on-screen keyboard does: replaces the input's text, and presses its search key when asked. */
    private static void type(Tv tv, String text, boolean search) {
        View f = tv.activity().getWindow().getDecorView().findFocus();
        EditText input = (EditText) f;
        InputConnection ic = input.onCreateInputConnection(new EditorInfo());
        ic.setSelection(0, input.length());
        ic.commitText(text, 1);
        if (search) ic.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tv.pump(100);
    }
}
