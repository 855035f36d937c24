package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.RootActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * What was watched here outlives the test in this JVM (in Store, and on the stand-in under
     * this device): the app's own deletions clear it, so the next test starts as on a new TV.
     */
    @After public void forgetTheLibrary() throws Exception {
        Account.deleteHistory(Store.history());
        Store.clearAccountData();
    }

    @Test
    public void detailShowsTheTitleAndItsEpisodesAndPlaysTheChosenOne() {
        Tv tv = Tv.launch();
        Display.home(tv);
        Display.toRail(tv, "今日热播 Top 10");
        tv.press("ok", 100);
        assertTrue(tv.waitFor("选择剧集", 3000));
        List<String> shown = tv.texts();
        assertTrue(shown.containsAll(java.util.Arrays.asList("龙王归来", "已完结", "全 120 集   ·   8.2   ·   热度 4510.0万热度",
                "主演：陈北辰 / 叶知秋", "追剧", "剧评", "完整简介")));
        assertTrue(shown.contains("隐忍三年的上门女婿，在岳家寿宴上被当众羞辱。那一夜，沉寂多年的龙王令再次现世。"));
        assertTrue(tv.focus(), tv.focus().equals("开始播放") || tv.focus().equals("继续播放")); // 继续 after an earlier watch

        // 完整简介 reads the whole intro in a dialog.
        for (int i = 0; i < 3; i++) tv.press("right", 100);
        assertEquals("完整简介", tv.focus());
        tv.press("ok", 300);
        assertTrue(tv.texts().contains("上下键滚动 · 返回关闭"));
        tv.press("back", 200);
        assertFalse(tv.texts().contains("上下键滚动 · 返回关闭"));
        assertEquals("完整简介", tv.focus());

        // Over 100 episodes come in ranges of 100.
        tv.press("down", 100);
        assertEquals("1～100", tv.focus());
        assertTrue(tv.texts().contains("101～120"));
        tv.press("right", 100);
        tv.press("ok", 300);
        shown = tv.texts();
        assertTrue(shown.contains("120"));
        assertFalse(shown.contains("100"));

        // An episode opens the player at it.
        tv.press("down", 100);
        for (int i = 0; i < 8 && !tv.focus().equals("105"); i++) tv.press("right", 100);
        tv.press("ok", 500);
        assertEquals("PlayerActivity", tv.activity().getClass().getSimpleName());
        Bundle extras = tv.activity().getIntent().getExtras();
        assertEquals("龙王归来", extras.getString("title"));
        assertEquals(104, extras.getInt("index"));
        assertEquals(105, extras.getInt("episode_no"));
        assertTrue(extras.getString("vid"), extras.getString("vid").endsWith("_105"));

        // Back home, the title is under 继续观看; its detail now continues at that episode.
        tv.press("back", 500);
        assertTrue(tv.activity() instanceof RootActivity);
        assertTrue(Display.toRail(tv, "继续观看"));
        assertTrue(tv.texts().contains("继续观看 · 第 105 集"));
        Display.toRail(tv, "今日热播 Top 10");
        tv.press("ok", 100);
        assertTrue(tv.waitFor("选择剧集", 3000));
        assertEquals("继续播放", tv.focus());
        tv.press("ok", 500);
        assertEquals("PlayerActivity", tv.activity().getClass().getSimpleName());
        extras = tv.activity().getIntent().getExtras();
        assertEquals(104, extras.getInt("index"));
        assertEquals(105, extras.getInt("episode_no"));
    }

    @Test
    public void seasonTabsFavouriteAndComments() {
        Tv tv = Tv.launch();
        Display.home(tv);
        assertTrue(Display.toRail(tv, "口碑必看"));
        assertTrue(Display.toCard(tv, "星海纪元 第一季"));
        tv.press("ok", 100);
        assertTrue(tv.waitFor("选择剧集", 3000));
        List<String> shown = tv.texts();
        assertTrue(shown.contains("全 24 集   ·   第 1 季   ·   9.1   ·   热度 1450.0万热度"));
        assertTrue(shown.containsAll(java.util.Arrays.asList("选择季度", "第 1 季", "第 2 季")));

        // The other season's tab opens that season.
        tv.press("down", 100);
        for (int i = 0; i < 4 && !tv.focus().endsWith(" 季"); i++) tv.press("up", 100);
        for (int i = 0; i < 2 && !tv.focus().equals("第 1 季"); i++) tv.press("left", 100);
        assertEquals("第 1 季", tv.focus());
        tv.press("right", 100);
        tv.press("ok", 100);
        assertTrue(tv.waitFor("全 30 集   ·   第 2 季", 3000));
        assertTrue(tv.texts().contains("星海纪元 第二季"));

        // 追剧 adds it to the favourites, which home lists under 我的追剧.
        tv.press("right", 100);
        if (tv.focus().equals("已追剧")) tv.press("ok", 300); // left so by an earlier test in this JVM
        assertEquals("追剧", tv.focus());
        tv.press("ok", 300);
        assertEquals("已追剧", tv.focus());
        assertTrue(tv.texts().contains("已加入追剧"));

        // 剧评 opens the comments, a page at a time, emoji drawn in the text.
        tv.press("right", 100);
        tv.press("ok", 100);
        assertTrue(tv.waitFor("已加载 10 条", 3000));
        String count = null;
        for (String t : tv.texts()) if (t.startsWith("共 ") && t.contains(" 条评论")) count = t;
        int total = Integer.parseInt(count.substring(2, count.indexOf(" 条评论")));
        assertTrue(count, total > 10);
        for (int i = 0; i < 30 && !tv.focus().equals("继续加载"); i++) tv.press("down", 50);
        tv.press("ok", 300);
        assertTrue(tv.texts().toString(), tv.waitFor("已加载 " + Math.min(20, total) + " 条", 3000));
        assertTrue(drawsEmoji());
        tv.press("back", 100);
        tv.press("back", 200);
        assertFalse(tv.texts().contains("整部剧的剧评"));

        tv.press("back", 300);
        for (int i = 0; i < 12 && !Display.rail(tv).equals("我的追剧"); i++) tv.press("up", 100);
        assertEquals("我的追剧", Display.rail(tv));
        assertTrue(Display.toCard(tv, "星海纪元 第二季"));
    }

    @Test
    public void aFailedDetailRetriesAndAnUpcomingTitleAsksForLoginToReserve() {
        Tv tv = Tv.launch();
        if (Session.loggedIn()) Session.logout(); // the viewer has not signed in
        Display.home(tv);
        Display.topNav(tv, "榜单");
        assertTrue(tv.waitFor("龙王归来", 3000));
        tv.press("down", 100);
        tv.press("down", 100);
        for (int i = 0; i < 10 && !tv.focus().equals("预约"); i++) tv.press("right", 100);
        tv.press("ok", 100);
        assertTrue(tv.waitFor("长夜将明", 3000));
        tv.press("down", 100);
        assertTrue(tv.focus(), tv.focus().contains("长夜将明"));

        // The detail fails to load: the card in its place offers 重新加载, which loads it.
        System.setProperty("stub.down", "detail");
        try {
            tv.press("ok", 100);
            assertTrue(tv.waitFor("详情暂时未能加载", 3000));
            assertTrue(tv.texts().contains("重新加载"));
        } finally {
            System.clearProperty("stub.down");
        }
        tv.press("down", 100);
        assertEquals("重新加载", tv.focus());
        tv.press("ok", 100);
        assertTrue(tv.waitFor("即将上线", 3000));
        assertFalse(tv.texts().contains("详情暂时未能加载"));

        // An upcoming title has no episodes yet: 预约 takes the place of play, and needs a login.
        assertFalse(tv.texts().contains("开始播放"));
        assertEquals("预约", tv.focus());
        tv.press("ok", 300);
        assertTrue(tv.texts().contains("登录后可预约上线提醒，开播第一时间在「我的」查看。"));
    }

    /** Whether a text on a dialog's window carries an emoji image. */
    private static boolean drawsEmoji() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (hasEmoji(root)) return true;
        }
        return false;
    }

    private static boolean hasEmoji(View v) {
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned t = (Spanned) ((TextView) v).getText();
            if (t.getSpans(0, t.length(), ImageSpan.class).length > 0) return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasEmoji(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }
}
