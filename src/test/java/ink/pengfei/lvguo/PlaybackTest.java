package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.media.CompatMediaPlayer;
import ink.pengfei.lvguo.remote.PlaybackControl;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.widget.DanmakuView;
import ink.pengfei.lvguo.ui.widget.GlassMenu;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String DRAGON = "7430000000000001003"; // 龙王归来, first of the hot-play board
    private static final String MIST = "7430000000000001005"; // 雾城迷案
    private static final String STARS_1 = "7430000000000001009", STARS_2 = "7430000000000001010"; // 星海纪元

    @Test
    public void playsSavesAndReportsProgressThenHomeResumesAtTheSavedPosition() throws Exception {
        Tv tv = Play.home();
        PlaybackHostActivity player = Play.play(tv);
        int start = Play.position(player);
        tv.pump(6000);
        int played = Play.position(player);
        assertTrue(start + " then " + played, played >= start + 5500 && played <= start + 6500);

        // Saved to Store and reported to the backend at least every 5 s.
        Store.Item saved = Store.watched(DRAGON);
        assertTrue(saved.positionMs + " saved at " + played, saved.positionMs >= 2000);
        assertEquals(0, saved.episodeIndex);
        JSONArray items = CoreBridge.call("history.list", null).getJSONArray("items");
        JSONObject reported = null;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString("seriesId").equals(DRAGON)) reported = items.getJSONObject(i);
        }
        assertTrue(reported.toString(), reported.getLong("positionMs") >= 2000);

        // Back goes home, where 继续观看 leads; OK resumes the episode at the saved position.
        tv.press("back");
        assertTrue(tv.waitFor("继续观看 · 第 1 集", 3000));
        int savedAt = Store.watched(DRAGON).positionMs;
        assertTrue(savedAt >= played - 600);
        tv.press("ok");
        PlaybackHostActivity again = Play.playing(tv);
        assertTrue(savedAt + " asked " + again.getIntent().getIntExtra("position_ms", -1) + " resumed at " + Play.position(again), Play.position(again) >= savedAt - 500);
        assertTrue(tv.texts().toString(), tv.texts().isEmpty() || !tv.texts().contains("正在准备播放…"));
    }

    @Test
    public void remoteKeysPauseSeekBoostAndSwitchEpisodes() throws Exception {
        Tv tv = Play.home();
        PlaybackHostActivity player = Play.play(tv);
        CompatMediaPlayer media = (CompatMediaPlayer) Play.player(player);

        // Danmaku from the stand-in scroll right to left over the video, in lanes that do not overlap.
        tv.pump(1000);
        DanmakuView danmaku = ReflectionHelpers.getField(player, "danmaku");
        assertTrue(danmaku.active() > 0);
        float[] before = comments(danmaku);
        tv.pump(500);
        float[] moved = comments(danmaku);
        assertTrue(before[0] + " then " + moved[0], moved[0] < before[0] - 20);

        // OK pauses and plays; the danmaku freeze with the video.
        tv.press("ok");
        int at = Play.position(player);
        before = comments(danmaku);
        tv.pump(1000);
        assertEquals(at, Play.position(player));
        assertFalse(media.isPlaying());
        assertEquals(before[0], comments(danmaku)[0], 0.01f);
        tv.press("ok");
        tv.pump(1000);
        assertTrue(media.isPlaying());
        assertTrue(Play.position(player) >= at + 800);

        // Holding OK for 2 s plays at 2x; the position runs twice as fast.
        tv.hold("ok", 2200);
        assertTrue(tv.texts().toString(), tv.texts().contains("2 倍速播放中 · 再长按确定键取消"));
        assertEquals(2f, Play.speed(player), 0.01f);
        at = Play.position(player);
        tv.pump(1000);
        assertTrue(at + " then " + Play.position(player), Play.position(player) >= at + 1300);

        // The phone's remote sets 1.5x over the boost.
        remote(tv, "speed", new JSONObject().put("speed", 1.5));
        assertEquals(1.5f, Play.speed(player), 0.01f);

        // Paused, so the clip's 12 s do not run out: right seeks 10 s on once the presses settle
        // (450 ms), at most to 0.3 s before the end; left comes back 10 s.
        tv.press("ok");
        at = Play.position(player);
        tv.press("right");
        assertTrue(Play.position(player) < at + 1000);
        tv.pump(600);
        assertTrue(at + " then " + Play.position(player), Play.position(player) >= Math.min(at + 10_000, 11_700 - 100));
        tv.press("left");
        tv.pump(600);
        assertTrue(Play.position(player) < at + 2000);
        tv.press("ok");

        // Holding OK boosts from 1.5x and back to it.
        tv.hold("ok", 2200);
        assertEquals(2f, Play.speed(player), 0.01f);
        tv.hold("ok", 2200);
        assertEquals(1.5f, Play.speed(player), 0.01f);

        // Down plays the next episode on the same player, at normal speed again; up goes back.
        tv.press("down");
        Play.playing(tv);
        assertEquals(DRAGON + "_002", media.currentMediaId());
        assertEquals(1f, Play.speed(player), 0.01f);
        at = Play.position(player);
        tv.pump(1000);
        assertTrue(Play.position(player) <= at + 1200);
        tv.press("up");
        Play.playing(tv);
        assertEquals(DRAGON + "_001", media.currentMediaId());
    }

    @Test
    public void menuOpensEpisodesSpeedQualityDanmakuFavouriteAndBack() {
        Tv tv = Play.home();
        PlaybackHostActivity player = Play.play(tv);
        CompatMediaPlayer media = (CompatMediaPlayer) Play.player(player);

        tv.press("menu");
        assertTrue(tv.texts().toString(), tv.texts().containsAll(
                java.util.Arrays.asList("选集", "1.0x", "360P", "弹幕", "收藏", "返回")));
        // 选集: the drawer with its range tabs; digits jump to an episode.
        tv.press("ok");
        assertTrue(tv.waitFor("按数字键直接跳集", 2000));
        assertTrue(tv.texts().toString(), tv.texts().containsAll(java.util.Arrays.asList("1~100", "101~120")));
        tv.press("1");
        tv.press("2");
        assertTrue(tv.texts().contains("跳至第 12 集"));
        tv.press("ok");
        Play.playing(tv);
        assertEquals(DRAGON + "_012", media.currentMediaId());

        // 倍速: 1.5x, then the lock keeps it over an episode change.
        menu(tv, 1);
        assertTrue(tv.texts().toString(), tv.waitFor("换集保持倍速", 2000));
        choose(tv, "1.5×");
        assertEquals(1.5f, Play.speed(player), 0.01f);
        menu(tv, 1);
        choose(tv, "换集保持倍速");
        assertTrue(tv.waitFor("开启", 1000));
        tv.press("back");
        noMenu(tv);
        tv.press("down");
        assertTrue(waitForVideo(tv, media, DRAGON + "_013", 4000));
        assertEquals(1.5f, Play.speed(player), 0.01f);

        // 画质: 180P plays the other definition.
        menu(tv, 2);
        assertTrue(tv.waitFor("180P", 3000));
        choose(tv, "180P");
        player = Play.playing(tv);
        assertEquals(320, Play.player(player).getVideoWidth());

        // 弹幕: the danmaku settings.
        menu(tv, 3);
        assertTrue(tv.waitFor("弹幕设置", 2000));
        assertTrue(tv.texts().containsAll(java.util.Arrays.asList("滚动速度", "文字大小", "显示行数", "显示位置", "不透明度")));
        tv.press("back");

        // 收藏 flips the favourite; 返回 goes home.
        boolean favourite = Store.isFavorite(DRAGON);
        menu(tv, 4);
        tv.pump(500);
        assertEquals(!favourite, Store.isFavorite(DRAGON));
        menu(tv, 5);
        tv.pump(500);
        assertTrue(tv.activity() instanceof ink.pengfei.lvguo.ui.RootActivity);
    }

    @Test
    public void offlineFailureWaitsForTheNetworkThenResumesAtTheSavedPosition() {
        Tv tv = Play.home();
        Play.play(tv);
        tv.pump(4000);
        tv.press("back");
        assertTrue(tv.waitFor("继续观看 · 第 1 集", 3000));
        int saved = Store.watched(DRAGON).positionMs;

        // The network drops: the TV loses its connection and the clips stop coming.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                tv.activity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
        org.robolectric.shadows.ShadowConnectivityManager net = org.robolectric.Shadows.shadowOf(cm);
        try {
            net.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_WIFI,
                    0, true, android.net.NetworkInfo.State.DISCONNECTED));
            System.setProperty("stub.down", "media");
            tv.press("ok");
            assertTrue(tv.waitFor("正在缓冲…", 3000));
            tv.pump(5000);
            assertTrue(tv.texts().toString(), tv.texts().contains("正在缓冲…"));
            assertFalse(tv.texts().toString(), tv.texts().contains("重试"));
            assertTrue((boolean) ReflectionHelpers.getField(tv.activity(), "waitingForNetwork"));
        } finally {
            System.clearProperty("stub.down");
            net.setActiveNetworkInfo(wifi);
        }
        // Back online, the episode plays on from where it was left within the next poll.
        PlaybackHostActivity player = Play.playing(tv);
        assertTrue(saved + " resumed at " + Play.position(player), Play.position(player) >= saved - 500);
        assertEquals(DRAGON + "_001", ((CompatMediaPlayer) Play.player(player)).currentMediaId());
    }

    @Test
    public void theClockAndThePinnedProgressShowWhenSettingsTurnThemOn() {
        Tv tv = Play.home();
        PlaybackHostActivity player = Play.play(tv);
        tv.pump(3000);
        assertEquals(android.view.View.GONE, ((android.view.View) ReflectionHelpers.getField(player, "clockView")).getVisibility());
        assertEquals(android.view.View.GONE, ((android.view.View) ReflectionHelpers.getField(player, "miniBar")).getVisibility());

        // 设置 → 播放: 显示时间 and 进度条常驻 on.
        tv.press("back");
        SettingsTest.openSettings(tv);
        SettingsTest.section(tv, "播放");
        SettingsTest.choose(tv, "显示时间", "开启");
        SettingsTest.choose(tv, "进度条常驻", "开启");
        tv.activity().startActivity(new Intent(tv.activity(), PlayerActivity.class)
                .putExtra("series_id", DRAGON).putExtra("title", "龙王归来").putExtra("index", 0));
        player = Play.playing(tv);
        tv.pump(3000);
        android.widget.TextView clock = ReflectionHelpers.getField(player, "clockView");
        assertEquals(android.view.View.VISIBLE, clock.getVisibility());
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("[0-2]\\d:[0-5]\\d"));
        android.view.View seekBar = ReflectionHelpers.getField(player, "seekBar");
        android.view.View pinned = ReflectionHelpers.getField(player, "miniBar");
        android.view.View fill = ReflectionHelpers.getField(player, "miniFill");
        assertEquals(android.view.View.GONE, seekBar.getVisibility());
        assertEquals(android.view.View.VISIBLE, pinned.getVisibility());
        float at = fill.getScaleX();
        assertEquals((float) Play.position(player) / Play.player(player).getDuration(), at, 0.05f);
        tv.pump(2000);
        assertTrue(at + " then " + fill.getScaleX(), fill.getScaleX() > at + 0.05f);

        // The full seek bar takes its place while it is up.
        tv.press("right");
        assertEquals(android.view.View.VISIBLE, seekBar.getVisibility());
        assertEquals(android.view.View.GONE, pinned.getVisibility());
    }

    /** Back puts away the glass menu the player brings back after a jump from the drawer. */
    private static void noMenu(Tv tv) {
        tv.pump(600);
        if (((GlassMenu) ReflectionHelpers.getField(tv.activity(), "glassMenu")).isShowing()) tv.press("back");
    }

    /** Moves down an options panel to the row that starts with the label, and OK. */
    private static void choose(Tv tv, String label) {
        for (int i = 0; i < 9 && !tv.focus().startsWith(label); i++) tv.press("down");
        assertTrue(tv.focus(), tv.focus().startsWith(label));
        tv.press("ok");
    }

    /** MENU (after back puts away a menu still up from before), then down to the row and OK. */
    private static void menu(Tv tv, int row) {
        noMenu(tv);
        tv.press("menu");
        assertTrue(((GlassMenu) ReflectionHelpers.getField(tv.activity(), "glassMenu")).isShowing());
        for (int i = 0; i < row; i++) tv.press("down");
        tv.press("ok");
    }

    @Test
    public void episodeEndsPlayTheNextEpisodeThenTheNextSeasonAndTheLastFinishes() {
        Tv tv = Play.home();
        // 星海纪元 第一季 at the end of its episode 23, as its detail page opens it.
        PlaybackHostActivity player = open(tv, STARS_1, "星海纪元 第一季", 22, 9_500);
        CompatMediaPlayer media = (CompatMediaPlayer) Play.player(player);
        assertEquals(STARS_1 + "_023", media.currentMediaId());
        assertTrue(String.valueOf(Play.position(player)), Play.position(player) >= 9_000);

        // Autoplay: the next episode follows on its own.
        assertTrue(waitForVideo(tv, media, STARS_1 + "_024", 5000));

        // At the end of the season's last episode the next season plays, from its first episode.
        tv.press("right");
        assertTrue(waitForVideo(tv, media, STARS_2 + "_001", 6000));

        // The last episode of the last season.
        menu(tv, 0);
        tv.press("3");
        tv.press("0");
        tv.press("ok");
        assertTrue(waitForVideo(tv, media, STARS_2 + "_030", 4000));
        noMenu(tv);
        tv.press("right");
        for (int i = 0; i < 30 && media.isPlaying(); i++) tv.pump(200);
        tv.pump(1000);
        // No season online follows (the third is not online yet; signed out, nothing is offered):
        // the player stops at the end with the menu up, and the series counts as finished
        // (FavoriteActions.onCompleted).
        assertFalse(media.isPlaying());
        assertTrue(((GlassMenu) ReflectionHelpers.getField(tv.activity(), "glassMenu")).isShowing());
        assertTrue(Store.completedIds().contains(STARS_2));
    }

    @Test
    public void theLastSeasonEndsOfferingTheUpcomingSeasonWhichOkReserves() throws Exception {
        String stars3 = "7430000000000001015"; // 星海纪元 第三季, not online yet
        Tv tv = Play.home();
        // Signed in on the login page (as 我的 · 立即登录 opens it), as a new account with nothing reserved.
        tv.activity().startActivity(new Intent(tv.activity(), ink.pengfei.lvguo.ui.LoginActivity.class));
        Phone.confirmOnTv(tv, Phone.newNumber());
        try {
            // 星海纪元 第二季, the last season online, near the end of its last episode.
            assertEquals(STARS_2 + "_030", ((CompatMediaPlayer) Play.player(open(tv, STARS_2, "星海纪元 第二季", 29, 9_500))).currentMediaId());

            // Nothing follows online: the season after it is offered for reservation; OK reserves it.
            assertTrue(tv.texts().toString(), tv.waitFor("第 3 季尚未上线", 8000));
            assertTrue(tv.texts().contains("上线后可在「我的 · 预约」查看。"));
            assertEquals("取消", tv.focus());
            tv.press("right");
            assertEquals("预约", tv.focus());
            tv.press("ok");
            assertTrue(tv.texts().toString(), tv.waitFor("已预约第 3 季", 3000));
            boolean reserved = false;
            for (ink.pengfei.lvguo.net.Account.Entry e : ink.pengfei.lvguo.net.Account.reservations(false).items) {
                reserved |= stars3.equals(e.seriesId);
            }
            assertTrue(reserved);
        } finally {
            ink.pengfei.lvguo.net.Session.logout();
        }
    }

    @Test
    public void theDrawersSeasonTabPlaysTheOtherSeasonAndTheFirstKeepsItsPlace() {
        Tv tv = Play.home();
        PlaybackHostActivity player = open(tv, STARS_1, "星海纪元 第一季", 4, 5_000);
        CompatMediaPlayer media = (CompatMediaPlayer) Play.player(player);
        tv.pump(1000);

        // 选集, up from the grid to the season tabs, right to 第 2 季: its episodes come into the
        // drawer while the first season plays on; 1 and OK play its first episode.
        menu(tv, 0);
        assertTrue(tv.waitFor("第 2 季", 3000));
        for (int i = 0; i < 4 && !tv.focus().equals("第 1 季"); i++) tv.press("up");
        assertEquals("第 1 季", tv.focus());
        tv.press("right");
        tv.press("ok");
        assertTrue(tv.waitFor("当前仍在播放：第 1 季 · 第 5 集", 3000));
        tv.press("1");
        tv.press("ok");
        assertTrue(waitForVideo(tv, media, STARS_2 + "_001", 4000));
        // The first season keeps its episode 5 and place.
        assertEquals(4, Store.watched(STARS_1).episodeIndex);
        assertTrue(Store.watched(STARS_1).positionMs >= 5_000);
    }

    /** Opens the player as a detail page does, at an episode and position; waits for the first frame. */
    private static PlaybackHostActivity open(Tv tv, String id, String title, int index, int positionMs) {
        tv.activity().startActivity(new Intent(tv.activity(), PlayerActivity.class)
                .putExtra("series_id", id).putExtra("title", title)
                .putExtra("index", index).putExtra("position_ms", positionMs));
        return Play.playing(tv);
    }

    /** A command from the phone's remote, as LocalService hands it over: off the main thread, which runs on meanwhile. */
    private static void remote(Tv tv, String action, JSONObject body) throws Exception {
        java.util.concurrent.FutureTask<JSONObject> call = new java.util.concurrent.FutureTask<>(
                () -> PlaybackControl.command(action, body));
        new Thread(call).start();
        while (!call.isDone()) tv.pump(40);
        assertTrue(call.get().getBoolean("ok"));
    }

    /**
     * The x of the oldest comment on screen, and fails when two comments of one lane overlap. The
     * comments are DanmakuView's own, read as it draws them.
     */
    private static float[] comments(DanmakuView view) {
        java.util.List<?> items = ReflectionHelpers.getField(view, "items");
        assertFalse(items.isEmpty());
        for (Object a : items) for (Object b : items) {
            if (a == b || (int) ReflectionHelpers.getField(a, "lane") != (int) ReflectionHelpers.getField(b, "lane")) continue;
            float ax = ReflectionHelpers.getField(a, "x"), aw = ReflectionHelpers.getField(a, "width");
            float bx = ReflectionHelpers.getField(b, "x");
            assertTrue("lane overlap", bx >= ax + aw || bx + (float) ReflectionHelpers.getField(b, "width") <= ax);
        }
        return new float[] {ReflectionHelpers.getField(items.get(0), "x")};
    }

    private static boolean waitForVideo(Tv tv, CompatMediaPlayer media, String vid, long ms) {
        long end = android.os.SystemClock.uptimeMillis() + ms;
        while (android.os.SystemClock.uptimeMillis() < end) {
            if (vid.equals(media.currentMediaId()) && (boolean) ReflectionHelpers.getField(tv.activity(), "firstFrame")) return true;
            tv.pump(100);
        }
        return false;
    }

    @Test
    public void upNextInTheLastEightSecondsOkPlaysItBackCancelsAutoplay() {
        Tv tv = Play.home();
        // 雾城迷案's episodes run 30 s on the stand-in.
        PlaybackHostActivity player = open(tv, MIST, "雾城迷案", 0, 20_000);
        CompatMediaPlayer media = (CompatMediaPlayer) Play.player(player);
        assertFalse(tv.texts().contains("即将播放"));
        assertTrue(tv.waitFor("即将播放", 3000));
        assertTrue(tv.texts().containsAll(java.util.Arrays.asList("第 2 集", "按确定立即播放 · 返回取消连播")));
        assertTrue(Play.position(player) >= 22_000 - 600);

        // OK plays it now.
        tv.press("ok");
        assertTrue(waitForVideo(tv, media, MIST + "_002", 4000));
        tv.pump(300);
        assertFalse(tv.texts().toString(), tv.texts().contains("即将播放"));

        // Back takes it away and cancels autoplay: the episode ends where it is.
        tv.press("right");
        tv.press("right");
        assertTrue(tv.waitFor("第 3 集", 3000));
        tv.press("back");
        assertTrue(tv.waitFor("本集播完后不再自动连播", 1000));
        for (int i = 0; i < 50 && media.isPlaying(); i++) tv.pump(200);
        tv.pump(1000);
        assertEquals(MIST + "_002", media.currentMediaId());
        assertTrue(tv.activity() instanceof PlaybackHostActivity);
    }

    @Test
    public void aFailingDecoderClimbsTheRecoveryLadderThenTheErrorPanelRetries() {
        Tv tv = Play.home();
        MediaDevice.failDecoding(true);
        int opened = MediaDevice.decodersOpened();
        tv.press("ok");
        assertTrue(tv.waitFor("开始播放", 3000));
        tv.press("ok");
        // Two waits for a busy decoder, then the lower rung and quality; then the panel.
        for (int i = 0; i < 60 && !tv.texts().contains("重试"); i++) tv.pump(200);
        assertTrue(tv.texts().toString(), tv.texts().contains("这台设备暂时播放不了本集"));
        assertTrue(tv.texts().toString(), tv.texts().contains("返回"));
        // The first try, two more after waits for a busy decoder, then the lower rung.
        assertTrue(String.valueOf(MediaDevice.decodersOpened() - opened), MediaDevice.decodersOpened() - opened >= 4);

        MediaDevice.failDecoding(false);
        assertEquals("重试", tv.focus());
        tv.press("ok");
        PlaybackHostActivity player = Play.playing(tv);
        int at = Play.position(player);
        tv.pump(1000);
        assertTrue(Play.position(player) >= at + 800);
        assertFalse(tv.texts().contains("重试"));
    }
}
