package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import ink.pengfei.lvguo.care.RestActivity;
import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.care.WatchCare;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.media.VideoCache;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.remote.RemoteAuth;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.RootActivity;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.AmbientLight;
import ink.pengfei.lvguo.ui.widget.DanmakuView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

/** 设置 from the top navigation: each row's dialog writes what the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreClock() {
        TimeZone.setDefault(ZONE);
    }

    /**
     * From the TV's start to the home page: puts off update offers, agrees to the usage consent,
     * and puts off the first-visit login prompt when it comes (for a signed-out viewer). The
     * viewer has the resume prompt off (启动续播 不提示, a phone-remote setting), so a history that
     * an earlier test left in this JVM's library can't prompt over the home page.
     */
    static Tv home() {
        App.prefs().edit().putInt("resume_on_launch", 2).apply();
        Tv tv = Tv.launch();
        for (int i = 0; i < 4 && !tv.focus().equals("同意并继续"); i++) {
            tv.pump(300);
            if (!tv.focus().equals("同意并继续")) tv.press("back");
        }
        assertEquals("同意并继续", tv.focus());
        tv.press("ok");
        assertTrue(tv.texts().toString(), tv.waitFor("今日热播 Top 10", 5000));
        for (int i = 0; i < 30 && !Session.loggedIn() && !tv.focus().equals("立即登录"); i++) tv.pump(100);
        if (tv.focus().equals("立即登录")) tv.press("back");
        return tv;
    }

    /** Up to the top navigation, right to 设置, OK: focus lands on the first category. */
    static void openSettings(Tv tv) {
        tv.press("up");
        for (int i = 0; i < 10 && !tv.focus().equals("设置"); i++) tv.press("right");
        tv.press("ok");
        tv.pump(300);
        assertEquals("播放", tv.focus());
    }

    /** Down the categories to the named one, then right to its first row. */
    static void section(Tv tv, String name) {
        for (int i = 0; i < 8 && !tv.focus().equals(name); i++) tv.press("down");
        assertEquals(name, tv.focus());
        tv.press("right");
    }

    /** Down the rows of the section to the one that starts with the label. */
    static void row(Tv tv, String label) {
        for (int i = 0; i < 8 && !tv.focus().startsWith(label); i++) tv.press("down");
        assertTrue(tv.focus(), tv.focus().startsWith(label));
    }

    /** In an open choice list, moves to the option and presses OK. */
    static void pick(Tv tv, String option) {
        for (int i = 0; i < 8 && !tv.focus().equals(option); i++) tv.press("down");
        for (int i = 0; i < 8 && !tv.focus().equals(option); i++) tv.press("up");
        assertEquals(option, tv.focus());
        tv.press("ok");
        tv.pump(200);
    }

    /** Presses digit keys one by one. */
    static void keys(Tv tv, String digits) {
        for (char c : digits.toCharArray()) tv.press(String.valueOf(c));
        tv.pump(200);
    }

    /** A minute of the day as the four digits typed into a time cell pair. */
    static String hhmm(int minute) {
        return RestMode.label(minute).replace(":", "");
    }

    /** Opens the row's dialog and picks an option; the row then shows it. */
    static void choose(Tv tv, String label, String option) {
        row(tv, label);
        tv.press("ok");
        tv.pump(300);
        pick(tv, option);
    }

    @Test
    public void playRowsWriteWhatThePlayerAndHomeRead() {
        Tv tv = home();
        openSettings(tv);
        section(tv, "播放");
        choose(tv, "默认画质", "480P 流畅");
        assertEquals("默认画质 / 480P 流畅", tv.focus());
        assertEquals("480p", App.prefs().getString("quality", null));
        choose(tv, "自动连播", "关闭");
        assertEquals("自动连播 / 关闭", tv.focus());
        assertFalse(App.prefs().getBoolean("autoplay_next", true));
        choose(tv, "保持倍速", "开启");
        assertTrue(App.prefs().getBoolean("speed_lock", false));
        choose(tv, "环境光", "暗");
        assertEquals("环境光 / 暗", tv.focus());
        assertEquals(3, AmbientLight.level());
        choose(tv, "显示时间", "开启");
        assertTrue(PlaybackHostActivity.clockEnabled());
        choose(tv, "进度条常驻", "开启");
        assertTrue(PlaybackHostActivity.progressPinned());
        // The last row sits below the fold: its dialog tells it apart.
        tv.press("down");
        tv.press("ok");
        assertTrue(tv.waitFor("大海报直接静音播放第 1 集", 1000));
        pick(tv, "关闭");
        assertFalse(App.prefs().getBoolean("home_preview", true));
    }

    @Test
    public void danmakuRowsReachTheRunningFeed() {
        MediaDevice.install();
        Tv tv = home();
        tv.press("up");
        tv.press("right");                     // 推荐: the feed plays with its danmaku
        tv.press("ok");
        DanmakuView layer = ReflectionHelpers.getField(Play.playing(tv), "danmaku");
        tv.pump(3000);
        assertTrue(layer.active() > 0);

        tv.press("back");
        openSettings(tv);
        section(tv, "弹幕");
        choose(tv, "弹幕显示", "关闭");
        assertFalse(DanmakuView.enabled());
        choose(tv, "弹幕速度", "快");
        assertEquals("弹幕速度 / 快", tv.focus());
        assertEquals(4, DanmakuView.speedIndex());
        choose(tv, "弹幕字号", "大");
        assertEquals(2, DanmakuView.sizeIndex());
        choose(tv, "显示行数", "3 行");
        assertEquals(3, DanmakuView.linesIndex());
        choose(tv, "显示位置", "底部");
        assertEquals(2, DanmakuView.placeIndex());
        choose(tv, "弹幕透明", "50%");
        assertEquals("弹幕透明 / 50%", tv.focus());
        assertEquals(3, DanmakuView.alphaIndex());

        // Back to the feed: the comments on it are gone and no new ones come.
        tv.press("back");
        tv.press("up");
        for (int i = 0; i < 8 && !tv.focus().equals("推荐"); i++) tv.press("right");
        tv.press("ok");
        Play.playing(tv);
        tv.pump(3000);
        assertEquals(0, layer.active());
    }

    @Test
    public void careRowsSetTheReminderAndTheClock() {
        Tv tv = home();
        openSettings(tv);
        section(tv, "提醒");
        choose(tv, "久看提醒", "关闭");
        assertEquals("久看提醒 / 关闭", tv.focus());
        assertFalse(WatchCare.remindOn());
        choose(tv, "整点报时", "每 60 分钟");
        assertEquals("整点报时 / 每 60 分钟", tv.focus());
        assertEquals(60, WatchCare.clockStep());
    }

    @Test
    public void restRowsSetTheWindowLockWhileRestingAndAskInsideIt() {
        int m = RestTest.minuteNow();
        Tv tv = home();
        openSettings(tv);
        section(tv, "休息");
        assertEquals("强制休息 / 关闭", tv.focus());

        // 休息时段: equal times are refused, the dialog stays and nothing is saved.
        row(tv, "休息时段");
        tv.press("ok");
        assertTrue(tv.waitFor("结束早于开始则为次日", 1000));
        keys(tv, "22002200");                  // start 22:00, end 22:00; focus moves on to 确定
        tv.press("ok");
        assertTrue(tv.texts().contains("开始与结束时间不能相同"));
        assertTrue(tv.texts().contains("结束早于开始则为次日"));
        tv.press("back");
        tv.pump(300);
        assertEquals("休息时段 / 23:30 ~ 次日 07:00 · 共 7 小时 30 分", tv.focus());
        // A window from 10 to 20 minutes ahead.
        tv.press("ok");
        tv.pump(300);
        keys(tv, hhmm(m + 10) + hhmm(m + 20));
        tv.press("ok");
        tv.pump(300);
        assertEquals(RestMode.label(m + 10), RestMode.label(RestMode.startMinute()));
        assertEquals(RestMode.label(m + 20), RestMode.label(RestMode.endMinute()));
        assertTrue(tv.focus(), tv.focus().endsWith(RestMode.label(m + 20) + " · 共 10 分"));

        choose(tv, "提前预告", "30 秒");
        assertEquals(30, RestMode.warnSeconds());
        tv.press("up");
        tv.press("up");
        choose(tv, "强制休息", "开启");         // outside the window: no confirm, no rest
        assertTrue(RestMode.enabled());
        assertEquals("强制休息 / 开启", tv.focus());
        assertTrue(tv.activity() instanceof RootActivity);

        // The clock walks into the window before the home screen's 15-s watch comes round: the
        // rows are locked. OK goes down and up with no TV time between, so the watch can't come first.
        RestTest.clockAt(m + 15);
        View row = tv.activity().getWindow().getDecorView().findFocus();
        long t = SystemClock.uptimeMillis();
        row.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        row.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        TimeZone.setDefault(ZONE);
        assertTrue(tv.waitFor("休息中，暂不可修改", 500));
        assertFalse(tv.texts().contains("关闭"));   // no choice list opened

        // Off again; then, inside the window, 开启 asks first and then rests at once.
        choose(tv, "强制休息", "关闭");
        RestTest.clockAt(m + 15);
        choose(tv, "强制休息", "开启");
        assertTrue(tv.waitFor("现在已在休息时段内", 500));
        assertTrue(tv.texts().contains(
                "开启后将立即进入强制休息，直到 " + RestMode.label(m + 20) + " 才能继续使用。"));
        assertFalse(RestMode.enabled());
        tv.press("right");                     // from 取消 to 开启
        assertEquals("开启", tv.focus());
        tv.press("ok");
        tv.pump(300);
        assertTrue(RestMode.enabled());
        assertTrue(String.valueOf(tv.activity()), tv.activity() instanceof RestActivity);
    }

    @Test
    public void remoteRowsSwitchTheRemoteSetItsPasswordAndPair() {
        Tv tv = home();
        openSettings(tv);
        section(tv, "遥控");
        choose(tv, "手机遥控", "关闭");
        assertFalse(RemoteAuth.remoteOn());
        row(tv, "连接手机");
        tv.press("ok");
        assertTrue(tv.waitFor("手机遥控已关闭，请先开启", 500));
        tv.press("up");
        tv.press("up");
        choose(tv, "手机遥控", "开启");
        assertTrue(RemoteAuth.remoteOn());

        // 遥控密码: typed twice; a second entry that differs saves nothing.
        row(tv, "遥控密码 / 未设置");
        tv.press("ok");
        assertTrue(tv.waitFor("设置遥控访问密码", 1000));
        keys(tv, "246810");                   // six digits submit on their own
        assertTrue(tv.waitFor("再输入一次", 1000));
        keys(tv, "246811");
        assertTrue(tv.waitFor("两次输入不一致", 500));
        assertFalse(RemoteAuth.hasPassword());
        tv.pump(300);
        tv.press("ok");
        assertTrue(tv.waitFor("设置遥控访问密码", 1000));
        keys(tv, "246810");
        assertTrue(tv.waitFor("再输入一次", 1000));
        keys(tv, "246810");
        assertTrue(tv.waitFor("密码已设置，手机需重新验证", 500));
        assertTrue(RemoteAuth.hasPassword());
        assertTrue(RemoteAuth.login("246810").ok);
        tv.pump(300);
        assertEquals("遥控密码 / 已设置", tv.focus());

        // 连接手机 opens the pairing code.
        tv.press("down");
        tv.press("ok");
        assertTrue(tv.waitFor("手机扫一扫，就是电视的遥控器", 2000));
    }

    @Test
    public void themeRowRepaintsTheAppLightThenByTheClock() {
        int m = RestTest.minuteNow();
        Tv tv = home();
        openSettings(tv);
        section(tv, "外观");
        choose(tv, "界面主题", "浅色");
        tv.pump(600);                          // the shell fades out, is rebuilt, and fades in
        assertFalse(Ui.isDark);
        assertEquals(Ui.BG, ((ColorDrawable) tv.activity().getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xFFF2F2F7, Ui.BG);
        assertEquals("界面主题 / 浅色", tv.focus());

        // 按时间段: a start and an end; equal times are refused and the theme stays.
        tv.press("ok");
        tv.pump(300);
        pick(tv, "按时间段");
        keys(tv, "1900");
        tv.press("ok");
        keys(tv, "1900");
        tv.press("ok");
        assertTrue(tv.waitFor("开始和结束时间不能相同", 500));
        assertEquals(Ui.MODE_LIGHT, Ui.savedMode());

        // A dark window around now turns the theme dark again.
        tv.pump(300);
        tv.press("ok");
        tv.pump(300);
        pick(tv, "按时间段");
        keys(tv, hhmm(m - 60));
        tv.press("ok");
        assertTrue(tv.waitFor("早于开始时间即表示到第二天", 1000));
        keys(tv, hhmm(m + 60));
        tv.press("ok");
        tv.pump(600);
        assertEquals(Ui.MODE_SCHEDULE, Ui.savedMode());
        assertTrue(Ui.isDark);
        assertEquals(0xFF0F0F12, Ui.BG);
        assertEquals("界面主题 / 按时间段 · " + Ui.darkWindowLabel(), tv.focus());
        assertEquals(RestMode.label(m - 60) + " – " + RestMode.label(m + 60), Ui.darkWindowLabel().replace("次日 ", ""));
    }

    @Test
    public void dataRowsShowTheCachesAndClearTheHistory() {
        Store.markHistory("h9-series", "设置页的剧", 3, 2, "h9-vid");   // watched before this start
        int watched = Store.history().size();
        Tv tv = home();
        openSettings(tv);
        section(tv, "数据");
        assertTrue(tv.focus(), tv.focus().startsWith("缓存占用 / "));
        tv.press("ok");
        assertTrue(tv.waitFor("视频片段", 2000));
        assertTrue(tv.texts().contains("封面图片"));
        assertTrue(tv.texts().contains("内存中的图片"));
        assertTrue(tv.texts().contains("清理不影响收藏和观看记录"));
        row(tv, "清理缓存");
        tv.press("ok");
        assertTrue(tv.waitFor("缓存已清理", 2000));
        assertEquals(0, ImageLoader.diskBytes());
        assertEquals(0, VideoCache.usedBytes(App.ctx()));

        tv.pump(300);
        row(tv, "观看记录 / " + watched + " 部");
        tv.press("ok");
        assertTrue(tv.waitFor("设置页的剧", 1000));
        row(tv, "清空观看记录");
        tv.press("ok");
        assertTrue(tv.waitFor("清空观看记录？", 1000));
        tv.press("right");                     // from 取消 to 清空
        assertEquals("清空", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("正在同步删除记录", 500));
        assertTrue(Store.history().isEmpty());
        tv.pump(300);
        assertEquals("观看记录 / 0 部", tv.focus());
    }
}
