/*
 * Tests of the 我的 page and of the settings page's account row, run on a Robolectric TV that signs
 * in when the Phone helper confirms the TV's QR code. Each test starts signed out with the local
 * library cleared, and ends signed out. In the tests, Phone stands for another device of the same
 * account: it seeds the server library before the TV signs in, and it reads that library
 * afterwards to check that the TV's actions reached the account.
 */
package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.store.Store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MePageTest {
    private static final String SERIES = "74300000000000010";

    /** A signed-out TV whose own library is empty, whatever earlier tests of this process left. */
    @Before public void signedOut() {
        // Local account data is cleared whether or not a session was open.
        if (Session.loggedIn()) Session.logout();
        Store.clearAccountData();
    }
    @After public void signOut() { if (Session.loggedIn()) Session.logout(); }

    /** From the first-visit login prompt: 立即登录, and the phone confirms the QR code as number; then 我的. */
    static Tv signedInOnMe(String number) throws Exception {
        Tv tv = LoginTest.home();
        assertTrue(tv.waitFor("立即登录", 3000));
        tv.press("ok");
        Phone.confirmOnTv(tv, number);
        tv.pump(500);
        // From the login prompt, up moves focus to the top tabs. Right is pressed at most six
        // times to reach 我的, with no assertion, so a missed tab only shows up in later checks.
        tv.press("up");
        for (int i = 0; i < 6 && !tv.focus().equals("我的"); i++) tv.press("right");
        tv.press("ok");
        return tv;
    }

    static void pressUntil(Tv tv, String key, String focus) {
        // Presses stop after twelve, and the assert then reports the focus actually reached
        // instead of looping forever.
        for (int i = 0; i < 12 && !tv.focus().equals(focus); i++) tv.press(key);
        assertEquals(focus, tv.focus());
    }

    private static List<String> titles(JSONObject list) {
        List<String> out = new ArrayList<>();
        JSONArray a = list.optJSONArray("items");
        // When "items" is missing, the list comes back empty, and the emptiness checks at the end
        // of the last test rely on that.
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i).optString("title"));
        return out;
    }

    @Test
    public void profileRowsAndReservationsOfTheAccountThenLogoutAfterConfirm() throws Exception {
        Tv tv = signedInOnMe(LoginTest.VIP);
        assertTrue(tv.waitFor("观众小果", 3000));
        List<String> t = tv.texts();
        // Name, avatar letter, signature, VIP badge, and the stats: 2 favourites, 2 reservations.
        for (String s : new String[] {"观", "每天追一部好剧", "VIP 会员", "退出账号", "暂无观看记录", "2 部", "雾城迷案", "共 40 集", "星海纪元 第一季", "共 24 集"})
            assertTrue(s + " in " + t, t.contains(s));
        // Each stat's count comes just before its label in on-screen text order, so the entry
        // before "收藏" is the favourites count.
        assertEquals("2", t.get(t.indexOf("收藏") - 1));
        assertEquals("2", t.get(t.indexOf("预约") - 1));

        // The reservations tabs: online first, then the upcoming one with the day it goes online.
        pressUntil(tv, "down", "已上线 1");
        tv.press("down");
        // The card text is "<date> 上线 / <title>". The date is matched loosely because it is not
        // fixed in the test.
        assertTrue(tv.focus(), tv.focus().matches("\\d+月\\d+日 上线 / 甜心千金别想逃"));
        tv.press("up");
        tv.press("right");
        assertEquals("待上线 1", tv.focus());
        tv.press("down");
        assertTrue(tv.focus(), tv.focus().matches("\\d+月\\d+日 上线 / 长夜将明"));

        // Logout asks first; cancel is focused, so move to 退出登录.
        pressUntil(tv, "up", "退出账号");
        tv.press("ok");
        assertTrue(tv.waitFor("退出后需重新登录。", 2000));
        assertEquals("取消", tv.focus());
        // The dialog opens with 取消 focused, so one press of right reaches the confirming button.
        tv.press("right");
        assertEquals("退出登录", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("未登录", 2000));
        assertFalse(Session.loggedIn());
        // Both the Session and the core's "me" action must report the TV as signed out.
        assertFalse(CoreBridge.call("me", null).getBoolean("loggedIn"));
        assertTrue(tv.texts().contains("暂无收藏"));
        assertEquals("登录", tv.focus());
    }

    @Test
    public void theSettingsAccountRowShowsTheViewerAndLogsOut() throws Exception {
        Tv tv = LoginTest.home();
        assertTrue(tv.waitFor("立即登录", 3000));
        tv.press("ok");
        Phone.confirmOnTv(tv, LoginTest.VIP);
        tv.pump(500);
        SettingsTest.openSettings(tv);
        SettingsTest.section(tv, "账号");
        assertEquals("账号信息 / 观众小果", tv.focus());
        tv.press("ok");
        SettingsTest.row(tv, "退出登录");
        tv.press("ok");
        assertTrue(tv.waitFor("退出后需重新登录。", 2000));
        tv.press("right");
        tv.press("ok");
        assertTrue(tv.waitFor("已退出登录", 2000));
        assertFalse(Session.loggedIn());
    }

    @Test
    public void removeOneFromTheFullListThenClearFavouritesAndHistoryOnTheAccount() throws Exception {
        // The account's phone app has watched eleven titles and favourites two.
        Phone phone = new Phone(Phone.newNumber());
        for (int i = 1; i <= 11; i++) {
            // The ids are SERIES plus a two-digit suffix. For i=3 the series is SERIES+"03" and
            // its vid is SERIES+"03_001", played to 5000 ms, so there are eleven distinct history
            // entries.
            phone.call("progress.report", new JSONObject().put("seriesId", SERIES + String.format("%02d", i))
                    .put("vid", SERIES + String.format("%02d", i) + "_001").put("index", 0).put("positionMs", 5000));
        }
        // The suffixes 12 and 13 keep the two favourites apart from the eleven history titles.
        for (String id : new String[] {SERIES + "12", SERIES + "13"})
            phone.call("favorite.set", new JSONObject().put("seriesId", id).put("add", true));

        Tv tv = signedInOnMe(phone.number);
        assertTrue(tv.waitFor("11 部", 3000));

        // 查看全部 opens the whole history; Menu on a card offers 移除.
        pressUntil(tv, "right", "+1 / 查看全部");
        tv.press("ok");
        assertTrue(tv.waitFor("共 11 部", 2000));
        // The focus reads "<label> / <title>". The title starts three characters after " / ", so
        // it can be looked for in the server list afterwards.
        String removed = tv.focus().substring(tv.focus().indexOf(" / ") + 3);
        tv.press("menu");
        assertEquals("移除", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("已移除", 2000));
        // Pumping gives the removal time to reach the server before the phone reads the history.
        tv.pump(500);
        List<String> left = titles(phone.history());
        assertEquals(10, left.size());
        assertFalse(left.contains(removed));
        tv.press("back");
        assertTrue(tv.waitFor("10 部", 3000));
        assertFalse(tv.texts().contains(removed));

        // 清空收藏 and 清空历史, each after a confirm, empty the account's lists.
        // The last card of the history row is right above 清空收藏.
        for (String was = null; !tv.focus().equals(was); ) { was = tv.focus(); tv.press("right"); }
        tv.press("down");
        assertEquals("清空收藏", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("清空全部收藏？", 2000));
        tv.press("right");
        tv.press("ok");
        assertTrue(tv.waitFor("暂无收藏", 2000));
        // Pumping lets the clearing reach the account before the phone lists its favourites.
        tv.pump(500);
        assertTrue(titles(phone.favorites()).isEmpty());
        pressUntil(tv, "up", "清空历史");
        tv.press("ok");
        assertTrue(tv.waitFor("清空观看历史？", 2000));
        tv.press("right");
        tv.press("ok");
        assertTrue(tv.waitFor("暂无观看记录", 3000));
        assertTrue(titles(phone.history()).isEmpty());
    }
}
