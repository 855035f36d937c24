package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.store.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {
    private static final String A = "7430000000000001001", B = "7430000000000001002", C = "7430000000000001003",
            D = "7430000000000001006", UPCOMING = "7430000000000001014";

    /** A signed-out TV whose own library is empty, whatever earlier tests of this process left. */
    @Before public void signedOut() {
        if (Session.loggedIn()) Session.logout();
        Store.clearAccountData();
    }
    @After public void signOut() { if (Session.loggedIn()) Session.logout(); }

    private static List<String> ids(JSONObject list) {
        List<String> out = new ArrayList<>();
        JSONArray a = list.optJSONArray("items");
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i).optString("seriesId"));
        return out;
    }

    /** The TV's history on the server, as the core lists it. */
    private static List<String> tvHistory() {
        try { return ids(CoreBridge.call("history.list", new JSONObject().put("limit", 120))); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    private static void until(Tv tv, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); tv.pump(100))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }

    /** Back from 我的 to 首页, then 我的 again from the top nav: showing 我的 pulls the library. */
    private static void reopenMe(Tv tv) {
        tv.press("back");
        tv.press("menu");
        MePageTest.pressUntil(tv, "right", "我的");
        tv.press("ok");
        tv.pump(1000);
    }

    /** What playback records for an episode it plays, and the position it saves. */
    private static void play(String id, String title, int index, String vid, int positionMs) {
        Store.markHistory(id, title, index + 1, index, vid, null);
        Store.progress(id, index, positionMs, 600_000);
    }

    @Test
    public void theAccountIsPulledAtSignInAndOnShowAndEachWriteIsAcknowledged() throws Exception {
        Phone phone = new Phone(Phone.newNumber());
        phone.call("progress.report", new JSONObject().put("seriesId", A).put("vid", A + "_003").put("index", 2).put("positionMs", 40_000));

        // Signing in resumes the app, which pulls the account's history.
        Tv tv = MePageTest.signedInOnMe(phone.number);
        assertTrue(tv.waitFor("逆风翻盘：总裁的替身妻", 3000));
        assertEquals(3, Store.watched(A).lastEpisode);

        // A favourite set on the TV reaches the account; once confirmed, a removal on the phone
        // takes it off the TV at the next pull.
        Store.setFavorite(B, "重生之我在古代当首富", null, B + "_001", true);
        until(tv, () -> ids(phone.favorites()).contains(B));
        tv.pump(300);
        phone.call("favorite.set", new JSONObject().put("seriesId", B).put("add", false));
        reopenMe(tv);
        assertTrue(tv.waitFor("暂无收藏", 3000));
        assertFalse(Store.isFavorite(B));

        // A row the TV played and reported stops overriding the account: deleted on the phone, it
        // goes at the next pull.
        play(C, "龙王归来", 0, C + "_001", 30_000);
        until(tv, () -> ids(phone.history()).contains(C));
        tv.pump(300);
        phone.call("history.delete", new JSONObject().put("seriesId", C));
        reopenMe(tv);
        assertNull(Store.watched(C));

        // A history row removed on the TV goes from the account and stays gone after the next pull.
        MePageTest.pressUntil(tv, "down", "3/80 / 逆风翻盘：总裁的替身妻");
        tv.press("menu");
        tv.press("ok");
        assertTrue(tv.waitFor("暂无观看记录", 3000));
        assertFalse(ids(phone.history()).contains(A));
        reopenMe(tv);
        assertTrue(tv.texts().contains("暂无观看记录"));
        assertNull(Store.watched(A));

        // The next start of the app, still signed in, pulls what the phone watched meanwhile.
        phone.call("progress.report", new JSONObject().put("seriesId", D).put("vid", D + "_002").put("index", 1).put("positionMs", 5_000));
        Tv again = Tv.launch();
        assertTrue(again.waitFor("家有萌宝三岁半", 5000));
        assertEquals(2, Store.watched(D).lastEpisode);
    }

    @Test
    public void aSignedOutRemovalIsSentAndCloudEntriesWithoutAVidKeepTheStoredOne() throws Exception {
        Tv tv = LoginTest.home();
        // Signed out, the TV's own library on the server keeps its history: a removed row is
        // deleted there too, so the next pull does not bring it back.
        play(D, "家有萌宝三岁半", 1, D + "_002", 20_000);
        until(tv, () -> tvHistory().contains(D));
        Store.remove("history", D);
        until(tv, () -> !tvHistory().contains(D));
        LibrarySync.pull();
        tv.pump(1000);
        assertNull(Store.watched(D));

        // Signed in: the phone reports a later position without a vid; the TV keeps the vid it
        // stored. A favourite whose cloud entry has no vid (an upcoming title) keeps its vid too.
        Phone phone = new Phone(Phone.newNumber());
        tv.press("ok"); // 立即登录 on the first-visit prompt
        Phone.confirmOnTv(tv, phone.number);
        play(A, "逆风翻盘：总裁的替身妻", 4, A + "_005", 10_000);
        Store.setFavorite(UPCOMING, "长夜将明", null, UPCOMING + "_trailer", true);
        until(tv, () -> ids(phone.history()).contains(A) && ids(phone.favorites()).contains(UPCOMING));
        tv.pump(300);
        phone.call("progress.report", new JSONObject().put("seriesId", A).put("vid", "").put("index", 4).put("positionMs", 90_000));
        tv.press("up");
        MePageTest.pressUntil(tv, "right", "我的");
        tv.press("ok");
        until(tv, () -> Store.watched(A).positionMs == 90_000);
        assertEquals(A + "_005", Store.watched(A).vid);
        Store.Item upcoming = null;
        for (Store.Item f : Store.favorites()) if (f.seriesId.equals(UPCOMING)) upcoming = f;
        assertNotNull(upcoming);
        assertEquals(UPCOMING + "_trailer", upcoming.vid);
    }
}
