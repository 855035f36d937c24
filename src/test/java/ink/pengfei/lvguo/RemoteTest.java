/*
 * Drives the TV app's local HTTP service as a phone would, with the TV app running on screen.
 * home() launches the TV, gets past consent and the login prompt, and only then probes for the
 * port. Every request goes out through call() on its own thread while the test thread pumps the
 * TV. Each Answer keeps the status, body and Set-Cookie, so a test can check the JSON reply
 * against what the TV then shows (focus, texts, top activity). The tv and port fields are shared
 * by every helper. stopTheService runs after each test: it closes a player, stops LocalService and
 * clears history and account data, so the next test in this JVM starts on a plain home.
 */
package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.remote.LocalService;
import ink.pengfei.lvguo.remote.RemoteAuth;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.RootActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

/** The phone remote: LocalService's routes as a phone calls them, with the TV on screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /** Three series of the stand-in catalog: 120, 80 and 60 episodes. */
    private static final String LONGWANG = "7430000000000001003", NIFENG = "7430000000000001001",
            CHONGSHENG = "7430000000000001002";

    /**
     * All service starts and stops, and every system service the tests read (audio, notifications,
     * NSD), go through this Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until home() runs. stopTheService treats null as nothing to tear down, which is why the
     * NSD test sets it back to null after stopping the service itself.
     */
    private Tv tv;
    /**
     * Found by port() at the end of home(). Every request helper uses it, so none of them works
     * before home().
     */
    private int port;

    /** What the phone got back. */
    private static final class Answer {
        /**
         * code is the HTTP status. text is the body from the input or error stream, and is empty
         * when that stream is null. cookie is the raw Set-Cookie header, or null when none was
         * sent.
         */
        final int code;
        final String text, cookie;
        Answer(int code, String text, String cookie) { this.code = code; this.text = text; this.cookie = cookie; }
        JSONObject json() {
            // A body that is not JSON fails the test with the status and raw text in the message,
            // instead of a bare parse error.
            try { return new JSONObject(text); } catch (Exception e) { throw new AssertionError(code + " " + text, e); }
        }
        /**
         * optJSONObject yields null when the reply has no "status" object, so callers chaining on
         * it fail at that point.
         */
        JSONObject status() { return json().optJSONObject("status"); }
    }

    @After
    public void stopTheService() {
        // Leaves the port free, and no player attached, for the next test in this JVM.
        if (tv == null) return;
        // The player is finished before the service stops, so the next test does not find a player
        // still attached.
        if (tv.activity() instanceof PlayerActivity) tv.activity().finish();
        app.stopService(new Intent(app, LocalService.class));
        // Gives the main looper a turn to run the finish and the service stop.
        tv.pump(100);
        // The history a test's playing left behind would put 继续观看 on the next test's home.
        try { ink.pengfei.lvguo.net.Account.deleteHistory(ink.pengfei.lvguo.store.Store.history()); }
        catch (Exception ignored) { }
        ink.pengfei.lvguo.store.Store.clearAccountData();
    }

    @Test
    public void pairingShowsTheQrOfTheAddressOrTellsTheTvIsOffline() {
        home();
        nav("手机遥控");
        assertTrue(tv.waitFor("手机扫一扫，就是电视的遥控器", 2000));
        // This can be null; the two branches below check the dialog's offline text or the address
        // without its scheme.
        String url = LocalService.address();
        // Only a private IPv4 on a wlan/eth interface is offered; without one the dialog says so.
        if (url == null) assertTrue(tv.waitFor("电视没连网", 12000));
        else assertTrue(tv.waitFor(url.replace("http://", ""), 3000));

        // No password is set yet, so this route answers freely. Its port must equal the one port()
        // found, and its id must equal this TV's id.
        JSONObject info = get("/api/pair/info").json();
        assertEquals(port, info.optInt("port"));
        assertEquals(App.tvId(), info.optString("id"));
        assertTrue(info.optBoolean("remoteOn"));
        assertFalse(info.optBoolean("needPassword"));
        // The page LocalService hands the phone, with this run's session in place.
        Answer page = call("GET", "/", null);
        assertEquals(200, page.code);
        assertTrue(page.text.contains("/api/remote/key"));
        // The session placeholder must have been replaced in the page before it was served.
        assertFalse(page.text.contains("__TV_SESSION__"));
    }

    @Test
    public void remoteKeysGoToTheTopDialogOrActivityAndWakeTheApp() {
        home();
        String first = tv.focus();
        // A phone key moves the TV's focus just as the remote would, so the focus must differ from
        // where home left it.
        assertTrue(key("right").json().optBoolean("ok"));
        assertFalse(first.equals(tv.focus()));

        nav("手机遥控"); // the TV's own keys open the pairing dialog
        assertTrue(tv.waitFor("手机扫一扫，就是电视的遥控器", 2000));
        key("back"); // the dialog on top takes it
        tv.pump(300);
        // The dialog closes, and focus returns to the nav entry that opened it.
        assertFalse(tv.texts().contains("手机扫一扫，就是电视的遥控器"));
        assertEquals("手机遥控", tv.focus());
        key("left");
        key("ok"); // 设置
        assertTrue(tv.waitFor("弹幕", 2000));
        key("home");
        assertTrue(tv.waitFor("今日热播 Top 10", 2000));

        AudioManager audio = app.getSystemService(AudioManager.class);
        // The volume starts at 7, so vol_up must report 8, and a separate read of the volume must
        // say 8 too.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // where the TV's volume stands
        assertEquals(8, key("vol_up").json().optInt("volume"));
        assertEquals(8, get("/api/remote/volume").json().optInt("volume"));
        // A key name the service does not know is answered with 500 and the error text.
        Answer unknown = key("power");
        assertEquals(500, unknown.code);
        assertEquals("未知按键", unknown.json().optString("error"));

        tv.activity().finish(); // the app closed (BrowseTest walks out through 退出果多？)
        tv.pump(300);
        assertNull(tv.activity());
        // With no activity on screen, the key launches the app and the reply carries opened=true
        // instead of sending the key anywhere.
        assertTrue(key("ok").json().optBoolean("opened")); // nothing on top: the app opens
        tv.pump(500);
        assertTrue(tv.activity() instanceof RootActivity);
    }

    @Test
    public void phoneTypingFillsTheTvSearch() {
        home();
        // Text without submit only fills the search field, so no results show yet; the second post
        // sets submit=true and the search runs.
        assertTrue(post("/api/remote/input", "{\"text\":\"龙王\"}").json().optBoolean("ok"));
        tv.pump(300);
        assertTrue(tv.texts().contains("龙王"));
        assertFalse(tv.texts().contains("搜索结果"));
        assertTrue(post("/api/remote/input", "{\"text\":\"龙王\",\"submit\":true}").json().optBoolean("ok"));
        assertTrue(tv.waitFor("搜索结果", 3000));
        assertTrue(tv.waitFor("龙王归来", 1000));
    }

    @Test
    public void playFromThePhoneOpensThePlayerAtTheEpisodeAndPosition() throws Exception {
        home();
        // As the page does: the detail first, then an episode of it.
        assertEquals(120, get("/api/detail?id=" + LONGWANG).json().getJSONArray("episodes").length());
        // Index 2 is zero-based: the player gets index 2, episode_no 3 and position_ms 0.
        assertTrue(post("/api/play", "{\"id\":\"" + LONGWANG + "\",\"index\":2}").json().optBoolean("ok"));
        Intent open = player(LONGWANG);
        assertEquals(LONGWANG, open.getStringExtra("series_id"));
        assertEquals(2, open.getIntExtra("index", -1));
        assertEquals(3, open.getIntExtra("episode_no", -1));
        assertEquals(0, open.getIntExtra("position_ms", -1));
        tv.pump(500);
        JSONObject status = get("/api/status").json();
        assertTrue(status.optBoolean("playing"));
        assertEquals("龙王归来", status.optString("title"));
        assertEquals(3, status.optInt("episode"));

        // Resume goes to the saved episode and position.
        Store.markHistory(NIFENG, "逆风翻盘：总裁的替身妻", 5, 4, NIFENG + "_005");
        // Episode index 4 has 90 s watched of 600 s, so resume opens index 4 at 90000 ms.
        Store.progress(NIFENG, 4, 90_000, 600_000);
        assertTrue(post("/api/play", "{\"id\":\"" + NIFENG + "\",\"resume\":true}").json().optBoolean("ok"));
        open = player(NIFENG);
        assertEquals(NIFENG, open.getStringExtra("series_id"));
        assertEquals(4, open.getIntExtra("index", -1));
        assertEquals(90_000, open.getIntExtra("position_ms", -1));
        // An episode watched to its last second resumes at the start of the next one.
        Store.markHistory(CHONGSHENG, "重生之我在古代当首富", 2, 1, CHONGSHENG + "_002");
        // 599500 of 600000 ms is inside the last second. Resume therefore moves on to index 2 and
        // starts it at 0, rather than reopening index 1.
        Store.progress(CHONGSHENG, 1, 599_500, 600_000);
        assertTrue(post("/api/play", "{\"id\":\"" + CHONGSHENG + "\",\"resume\":true}").json().optBoolean("ok"));
        open = player(CHONGSHENG);
        assertEquals(CHONGSHENG, open.getStringExtra("series_id"));
        assertEquals(2, open.getIntExtra("index", -1));
        assertEquals(0, open.getIntExtra("position_ms", -1));

        // This series has 60 episodes, indices 0 to 59, so index 60 is refused with 集数超出范围.
        Answer past = post("/api/play", "{\"id\":\"" + CHONGSHENG + "\",\"index\":60}");
        assertEquals(500, past.code);
        assertEquals("集数超出范围", past.json().optString("error"));
        // A string that is not a series id also gets 500.
        assertEquals(500, post("/api/play", "{\"id\":\"12\"}").code); // not a series id
    }

    @Test
    public void playbackControlDrivesTheRunningPlayer() throws Exception {
        home();
        post("/api/play", "{\"id\":\"" + LONGWANG + "\",\"index\":0}");
        player(LONGWANG);
        tv.pump(1000);
        assertTrue(control("{\"action\":\"episodes\"}").status().optBoolean("playing"));
        assertTrue(tv.waitFor("播放中", 2000)); // the episode panel, on episode 1
        control("{\"action\":\"back\"}");
        tv.pump(300);
        assertFalse(tv.texts().contains("播放中"));

        // The version is read from the live status. A command carrying it succeeds once; after
        // next changes the episode, the same version is stale, and pause with it is refused with
        // 500.
        long version = get("/api/status").json().getLong("version");
        JSONObject next = control("{\"action\":\"next\",\"version\":" + version + "}").status();
        assertEquals(2, next.optInt("episode"));
        Answer stale = control("{\"action\":\"pause\",\"version\":" + version + "}");
        assertEquals(500, stale.code);
        assertEquals("电视已切换剧集，请同步后再操作", stale.json().optString("error"));
        // A command without a version is not checked for staleness.
        assertTrue(control("{\"action\":\"toggle\"}").status().optBoolean("paused"));

        assertTrue(control("{\"action\":\"speedLock\",\"enabled\":true}").status().optBoolean("speedLocked"));
        assertFalse(control("{\"action\":\"autoplay\",\"enabled\":false}").status().optBoolean("autoplay"));
        assertEquals(200, control("{\"action\":\"speed\",\"speed\":1.5}").code);
        // 1.5 is accepted and 1.1 is refused, so only certain speeds pass.
        assertEquals(500, control("{\"action\":\"speed\",\"speed\":1.1}").code);
        JSONArray qualities = get("/api/status").json().getJSONArray("qualities");
        // The quality step is skipped when the status lists no qualities, and otherwise switches
        // to the first one listed.
        if (qualities.length() > 0) {
            String id = qualities.getJSONObject(0).getString("id");
            assertEquals(id, control("{\"action\":\"quality\",\"quality\":\"" + id + "\"}").status().optString("qualityKey"));
        }
        assertEquals("未知操作", control("{\"action\":\"eject\"}").json().optString("error"));
        // The phone's "show the code on the TV" opens over the player, where it is seen.
        setting("pair_qr", true);
        assertTrue(tv.waitFor("手机扫一扫，就是电视的遥控器", 2000));
    }

    @Test
    public void tvSettingsFromThePhoneAcceptEveryKeyAndApplyLive() throws Exception {
        home();
        // Each key/value pair is posted, and the item returned for that key must echo the same
        // value. Numbers must come back as Integer and booleans as Boolean for assertEquals to
        // pass.
        Object[][] picks = {
                {"quality", 4}, {"autoplay", false}, {"speedlock", true}, {"ambient", 3},
                {"home_preview", false}, {"dm_on", false}, {"dm_speed", 4}, {"dm_size", 3},
                {"dm_lines", 2}, {"dm_place", 2}, {"dm_alpha", 3}, {"care_remind", false},
                {"care_clock", 2}, {"rest_warn", 2}, {"theme", 3},
        };
        for (Object[] p : picks) {
            JSONObject item = item(setting(p[0], p[1]), (String) p[0]);
            assertEquals(p[0].toString(), p[1], item.get("value"));
        }
        // The window is put where it does not hold the present moment, so turning it on rests nothing.
        int away = RestMode.inWindowNow(0, 720) ? 720 : 0;
        String range = "\"" + away + "," + (away + 720) % 1440 + "\"";
        assertEquals(away, item(setting("rest_range", range), "rest_range").getInt("start"));
        assertTrue(item(setting("rest_on", true), "rest_on").getBoolean("value"));
        assertFalse(RestMode.isResting());
        // rest_start and rest_end move one edge each, reported through the combined rest_range
        // item. For example, with away 720 the window becomes 780 to 1380.
        assertEquals(away + 60, item(setting("rest_start", away + 60), "rest_range").getInt("start"));
        assertEquals(away + 660, item(setting("rest_end", away + 660), "rest_range").getInt("end"));
        assertFalse(item(setting("rest_on", false), "rest_on").getBoolean("value"));
        assertEquals(1200, item(setting("dark_start", 1200), "dark_start").getInt("value"));
        assertEquals(360, item(setting("dark_end", 360), "dark_end").getInt("value"));
        setting("resume", 2);
        // Some keys are checked in the stored preferences instead of the reply: resume sets
        // resume_on_launch to 2, and rail_labels turns off.
        assertEquals(2, App.prefs().getInt("resume_on_launch", 0));
        setting("rail_labels", false);
        assertFalse(App.prefs().getBoolean("rail_labels", true));
        Store.markHistory(LONGWANG, "龙王归来", 1, 0, LONGWANG + "_001");
        // One history entry is added first, so the records count dropping to 0 部 shows the clear
        // took effect.
        assertEquals("0 部", item(setting("history_clear", true), "records").getString("text"));
        setting("cache_clear", true);
        // volume is not a settings key, so it is refused with 500.
        assertEquals(500, post("/api/tv/settings", "{\"key\":\"volume\",\"value\":1}").code);

        // Applied on the TV at once: the theme rebuilds the screen on its settings row, and the
        // pairing code opens over it.
        assertTrue(tv.waitFor("按时间段 · ", 2000));
        setting("pair_qr", true);
        assertTrue(tv.waitFor("手机扫一扫，就是电视的遥控器", 2000));
    }

    @Test
    public void remotePasswordGuardsTheApiWithLockoutRemoteOffAndRestTime() throws Exception {
        home();
        // 设置 → 遥控 → 遥控密码, entered twice on the TV's pin pad.
        nav("设置");
        to("down", "遥控");
        tv.press("right");
        to("down", "遥控密码 / 未设置");
        tv.press("ok");
        // The six-digit PIN is entered twice, first as the new value and then as its confirmation.
        for (char d : "123456123456".toCharArray()) tv.press(String.valueOf(d));
        assertTrue(tv.waitFor("密码已设置，手机需重新验证", 1000));
        assertTrue(RemoteAuth.hasPassword());

        // With a password set and no credentials, routes answer 401 and report needPassword.
        Answer asked = get("/api/home");
        assertEquals(401, asked.code);
        assertTrue(asked.json().optBoolean("needPassword"));
        assertTrue(get("/api/remote/state").json().optBoolean("needPassword"));
        Answer in = login("123456");
        assertEquals(200, in.code);
        // Only the name=value part before the first ';' is sent back as the Cookie header.
        String cookie = in.cookie.split(";")[0];
        assertEquals(200, call("GET", "/api/home", null, "Cookie", cookie).code);
        // Binding with the password yields a token that works as a Bearer header; the malformed
        // "1.2" token below gets 401.
        String token = post("/api/pair/bind", "{\"password\":\"123456\",\"device\":\"手机\"}").json().getString("token");
        String bearer = "Bearer " + token;
        assertEquals(200, call("GET", "/api/home", null, "Authorization", bearer).code);
        assertEquals(401, call("GET", "/api/home", null, "Authorization", "Bearer 1.2").code);
        // Five wrong tries lock login and binding for 60 s, the right password too.
        for (int i = 1; i <= 4; i++) assertEquals(403, login("000000").code);
        Answer locked = post("/api/pair/bind", "{\"password\":\"000000\"}");
        assertEquals(429, locked.code);
        assertEquals("密码错误次数过多，请 60 秒后再试", locked.json().optString("error"));
        assertEquals(429, login("123456").code);
        assertEquals(200, call("GET", "/api/home", null, "Cookie", cookie).code);

        // 手机遥控 → 关闭 on the TV: every route says so.
        to("up", "手机遥控 / 开启");
        // OK opens the 手机遥控 choices; two downs then OK pick 关闭.
        tv.press("ok");
        tv.press("down");
        tv.press("down");
        tv.press("ok");
        assertFalse(RemoteAuth.remoteOn());
        Answer off = call("GET", "/api/home", null, "Authorization", bearer);
        assertEquals(403, off.code);
        assertTrue(off.json().optBoolean("remoteOff"));
        assertEquals(403, login("123456").code);
        assertFalse(get("/api/remote/state").json().optBoolean("on"));
        // The setting is restored through RemoteAuth directly, since the phone is locked out while
        // it is off.
        RemoteAuth.setRemoteOn(true);

        // Rest time set from the phone: the TV rests at once and the phone gets 423.
        String now = RestMode.inWindowNow(0, 720) ? "0,720" : "720,0";
        call("POST", "/api/tv/settings", "{\"key\":\"rest_range\",\"value\":\"" + now + "\"}", "Authorization", bearer);
        call("POST", "/api/tv/settings", "{\"key\":\"rest_on\",\"value\":true}", "Authorization", bearer);
        // RestActivity's greeting depends on the hour, so the screen is told by its activity.
        for (int i = 0; i < 10 && !(tv.activity() instanceof ink.pengfei.lvguo.care.RestActivity); i++) tv.pump(200);
        assertTrue(String.valueOf(tv.activity()), tv.activity() instanceof ink.pengfei.lvguo.care.RestActivity);
        Answer rest = call("GET", "/api/home", null, "Authorization", bearer);
        // While resting, routes answer 423 with rest=true, and the remote state carries restUntil.
        assertEquals(423, rest.code);
        assertTrue(rest.json().optBoolean("rest"));
        assertTrue(call("GET", "/api/status", null, "Authorization", bearer).json().optBoolean("rest"));
        assertTrue(get("/api/remote/state").json().has("restUntil"));
    }

    @Test
    public void foregroundNotificationAndNsdLastWhileTheServiceRuns() throws Exception {
        home();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The foreground notification is looked up by its id, 71. It must be ongoing, low
        // importance, and open RootActivity.
        Notification n = shadowOf(nm).getNotification(71);
        assertNotNull(n);
        assertEquals("果多 · 手机选剧已开启", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals(RootActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The NSD registration is matched by service name and type. The port it advertises must
        // equal the one found, and its id TXT attribute, decoded as UTF-8, must equal this TV's
        // id.
        NsdServiceInfo asked = new NsdServiceInfo();
        asked.setServiceName(App.tvName());
        asked.setServiceType("_guoduo._tcp");
        NsdManager nsd = app.getSystemService(NsdManager.class);
        NsdManager.RegistrationListener listener = shadowOf(nsd).getRegistrationListener(asked);
        assertNotNull(listener);
        NsdServiceInfo told = shadowOf(nsd).getRegisteredServiceInfo(listener);
        assertEquals(port, told.getPort());
        assertEquals(App.tvId(), new String(told.getAttributes().get("id"), StandardCharsets.UTF_8));

        // The teardown is run here directly, then tv is cleared so the @After call does nothing a
        // second time.
        stopTheService();
        tv = null;
        assertNull(shadowOf(nsd).getRegistrationListener(asked));
        try {
            // With the service stopped, the connection must fail; getting any answer means the
            // port is still held.
            http(port, "GET", "/api/pair/info", null);
            throw new AssertionError("still listening on " + port);
        } catch (IOException closed) {
            // the port is given back
        }
    }

    // ---- the TV and the phone ----

    /** Turns the TV on and agrees to the usage consent, as StartTest does; the home page shows. */
    private void home() {
        tv = Tv.launch();
        tv.pump(1000);
        // Backs out at most three times until 同意并继续 has focus, then accepts it.
        for (int i = 0; i < 3 && !tv.focus().equals("同意并继续"); i++) tv.press("back");
        tv.press("ok");
        assertTrue(tv.waitFor("今日热播 Top 10", 5000));
        tv.press("back"); // puts off the first-visit login prompt
        tv.pump(300);
        // Probed only after home shows, since the service may not be listening before that.
        port = port();
    }

    /** Moves up to the top nav and along it to the named entry, then presses OK. */
    private void nav(String name) {
        tv.press("up");
        // Moves right at most nine times. The assert fails when the entry was never reached.
        for (int i = 0; i < 9 && !tv.focus().equals(name); i++) tv.press("right");
        assertEquals(name, tv.focus());
        tv.press("ok");
    }

    /** Presses a key until the focus reads as given. */
    private void to(String key, String focus) {
        // At most eight presses; the assert then shows where the focus stopped.
        for (int i = 0; i < 8 && !tv.focus().equals(focus); i++) tv.press(key);
        assertEquals(focus, tv.focus());
    }

    /** This TV's port: the one whose pairing info carries this TV's id (other TVs may run here too). */
    private int port() {
        // Tries ports 8765 to 8775 for up to 25 rounds, pumping 200 ms between rounds so the
        // service can start.
        for (int round = 0; round < 25; round++) {
            for (int p = 8765; p <= 8775; p++) {
                try {
                    JSONObject info = new JSONObject(http(p, "GET", "/api/pair/info", null).text);
                    // Returns the port the reply reports, and only when the reply carries this
                    // TV's id; a refused connection or another id moves on to the next port.
                    if (App.tvId().equals(info.optString("id"))) return info.getInt("port");
                } catch (Exception notThis) {
                    // nothing there, or another TV
                }
            }
            tv.pump(200);
        }
        throw new AssertionError("LocalService does not answer");
    }

    /** The intent of the player the phone opened for the series. */
    private Intent player(String series) {
        // Waits up to 20 × 100 ms for a player of this series to be on top.
        for (int i = 0; i < 20 && !playing(series); i++) tv.pump(100);
        assertTrue(String.valueOf(tv.activity()), playing(series));
        return tv.activity().getIntent();
    }

    private boolean playing(String series) {
        // A player that is finishing does not count, so a closing player of the same series cannot
        // satisfy the wait.
        return tv.activity() instanceof PlayerActivity && !tv.activity().isFinishing()
                && series.equals(tv.activity().getIntent().getStringExtra("series_id"));
    }

    private Answer get(String path) { return call("GET", path, null); }
    private Answer post(String path, String body) { return call("POST", path, body); }
    private Answer key(String name) { return post("/api/remote/key", "{\"key\":\"" + name + "\"}"); }
    private Answer control(String body) { return post("/api/control", body); }
    private Answer login(String pin) { return post("/api/remote/login", "{\"password\":\"" + pin + "\"}"); }

    private JSONObject setting(Object key, Object value) {
        // The value is spliced into the JSON unquoted, so a string value must arrive already
        // quoted, as the rest ranges do. Any status other than 200 fails the test with the key and
        // body.
        Answer a = post("/api/tv/settings", "{\"key\":\"" + key + "\",\"value\":" + value + "}");
        assertEquals(key + " " + a.text, 200, a.code);
        return a.json();
    }

    /**
     * Searches every group's items for the key, and fails the test when the key is absent.
     */
    private static JSONObject item(JSONObject settings, String key) throws Exception {
        JSONArray groups = settings.getJSONArray("groups");
        for (int g = 0; g < groups.length(); g++) {
            JSONArray items = groups.getJSONObject(g).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) if (key.equals(items.getJSONObject(i).optString("key"))) return items.getJSONObject(i);
        }
        throw new AssertionError("no setting " + key);
    }

    /** Sends the phone's request from its own thread while the TV keeps running. */
    private Answer call(String method, String path, String body, String... headers) {
        // The request runs on its own thread while this one pumps the TV in 40 ms steps. Without
        // the pumping, any work the route posts to the main looper would not run while the request
        // waits.
        FutureTask<Answer> task = new FutureTask<>(() -> http(port, method, path, body, headers));
        new Thread(task, "phone").start();
        while (!task.isDone()) tv.pump(40);
        try {
            return task.get();
        } catch (Exception e) {
            // Wraps an I/O failure, such as a refused connection, with the method and path.
            throw new AssertionError(method + " " + path, e);
        }
    }

    private static Answer http(int port, String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // The 1 s connect timeout makes unused ports fail fast during port(); the 15 s read
        // timeout leaves slow routes time to answer.
        c.setConnectTimeout(1000);
        c.setReadTimeout(15000);
        c.setRequestMethod(method);
        // Headers arrive as name/value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // From 400 on, the body comes from the error stream. That stream can be null, which gives
        // an empty text.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Answer(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    c.getHeaderField("Set-Cookie"));
        } finally {
            // Disconnects in finally, whether reading the reply succeeded or threw.
            c.disconnect();
        }
    }
}
