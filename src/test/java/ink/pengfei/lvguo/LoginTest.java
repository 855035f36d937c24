package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.LoginActivity;
import ink.pengfei.lvguo.ui.RootActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** The stand-in's VIP account (stubs/data/catalog.json), and the one that asks for SMS verification. */
    static final String VIP = "13800138000", VERIFIED = "13900139000";

    /** A signed-out TV whose own library is empty, whatever earlier tests of this process left. */
    @Before public void signedOut() {
        if (Session.loggedIn()) Session.logout();
        Store.clearAccountData();
    }
    @After public void signOut() { if (Session.loggedIn()) Session.logout(); }

    /** Turns the TV on and agrees to the usage consent; the first-visit login prompt comes up over home. */
    static Tv home() {
        Tv tv = Tv.launch();
        tv.pump(1000);
        for (int i = 0; i < 3 && !tv.focus().equals("同意并继续"); i++) tv.press("back");
        tv.press("ok");
        assertTrue(tv.waitFor("今日热播 Top 10", 5000));
        return tv;
    }

    /** Waits for the TV to show a sign-in QR code other than old; returns its token. */
    private static String nextToken(Tv tv, String old, long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; tv.pump(200)) {
            String url = Phone.scan(tv);
            if (url != null && url.contains("/phone/qr?token=") && !url.endsWith("=" + old)) return Phone.qrToken(tv);
        }
        throw new AssertionError("the QR code stayed " + old);
    }

    static void type(Tv tv, String digits) {
        for (char c : digits.toCharArray()) tv.press(String.valueOf(c));
    }

    @Test
    public void qrCodeFollowsThePhoneThroughCancelExpiryScanAndConfirm() throws Exception {
        Tv tv = home();
        assertTrue(tv.waitFor("暂不登录，直接看", 3000));
        assertEquals("立即登录", tv.focus());
        // With the network down the code can't be fetched: the hint says so, and 重新获取二维码
        // fetches it again.
        System.setProperty("stub.down", "login.qr.start");
        try {
            tv.press("ok");
            assertTrue(tv.texts().toString(), tv.waitFor("二维码获取失败，请检查网络", 5000));
        } finally {
            System.clearProperty("stub.down");
        }
        for (int i = 0; i < 3 && !tv.focus().equals("重新获取二维码"); i++) tv.press("down");
        assertEquals("重新获取二维码", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("秒后刷新", 5000));
        assertTrue(tv.activity() instanceof LoginActivity);
        String first = Phone.qrToken(tv);

        // The phone scans the code: the TV marks it and waits for the phone's confirm.
        Phone.get("/phone/qr/scan?token=" + first);
        assertTrue(tv.waitFor("已扫码，等待手机确认", 4000));
        assertTrue(tv.texts().contains("扫码成功"));

        // The phone cancels: the TV fetches a new code. This one lives 2 s on the server, so its
        // next poll says expired and the TV fetches another one by itself, with no button.
        System.setProperty("stub.qr.ttl", "2000");
        String shortLived;
        try {
            Phone.get("/phone/qr/cancel?token=" + first);
            shortLived = nextToken(tv, first, 4000);
        } finally {
            System.clearProperty("stub.qr.ttl");
        }
        assertFalse(tv.texts().contains("扫码成功"));
        String third = nextToken(tv, shortLived, 8000);
        assertTrue(tv.waitFor("秒后刷新", 2000));
        assertFalse(tv.texts().contains("重新获取二维码"));

        // Scan and confirm on the phone as the VIP account: the TV signs in, loads the profile and
        // returns to the app.
        Phone.get("/phone/qr/scan?token=" + third);
        Phone.get("/phone/qr/confirm?token=" + third + "&phone=" + VIP);
        for (long end = System.currentTimeMillis() + 6000; !(tv.activity() instanceof RootActivity) && System.currentTimeMillis() < end; ) tv.pump(200);
        assertTrue(tv.activity() instanceof RootActivity);
        assertTrue(Session.loggedIn());
        assertEquals("观众小果", Session.profile().name);
        assertTrue(CoreBridge.call("me", null).getBoolean("loggedIn"));
    }

    @Test
    public void phoneNumberSignInChecksTheNumberCountsDownRejectsAWrongCodeAndWaitsForTheVerificationText() throws Exception {
        Tv tv = home();
        assertTrue(tv.waitFor("立即登录", 3000));
        tv.press("ok");
        assertTrue(tv.waitFor("秒后刷新", 5000));
        tv.press("right"); // the 手机号登录 tab shows the form
        assertTrue(tv.texts().contains("手机号登录"));
        assertFalse(tv.texts().contains("秒后刷新"));

        // A number of ten digits is refused before anything is sent.
        tv.press("down");
        type(tv, VERIFIED.substring(0, 10));
        tv.press("down");
        tv.press("right");
        assertEquals("发送验证码", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("请输入正确的 11 位手机号", 1000));

        // The whole number: the code is sent and the button counts down from 60 s.
        tv.press("up");
        type(tv, VERIFIED.substring(10));
        assertEquals(VERIFIED, tv.focus());
        tv.press("down");
        tv.press("right");
        tv.press("ok");
        assertTrue(tv.waitFor("验证码已发送", 3000));
        String code = Phone.smsCode(VERIFIED);
        tv.pump(2000);
        assertTrue(tv.focus(), tv.focus().matches("5\\ds"));

        // A wrong code is refused by the server and the reason is shown.
        tv.press("left");
        type(tv, code.startsWith("9") ? "111111" : "999999");
        tv.press("down");
        assertEquals("登录", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("验证码错误 · 可改用「扫码登录」", 3000));
        assertFalse(Session.loggedIn());

        // The right code: this number must also send a verification text, shown with its SMSTO QR.
        tv.press("up");
        ((EditText) tv.activity().getWindow().getDecorView().findFocus()).setText(""); // the keyboard's delete
        type(tv, code);
        tv.press("down");
        tv.press("ok");
        assertTrue(tv.waitFor("需要完成短信验证", 3000));
        assertTrue(tv.texts().contains("106900009000"));
        String text = null;
        for (String t : tv.texts()) if (t.matches("DL\\d{4}")) text = t;
        assertEquals("SMSTO:106900009000:" + text, Phone.scan(tv));
        assertEquals("我已发送", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("正在等待红果确认短信…", 3000));
        assertFalse(Session.loggedIn());

        // The phone sends the text; the next check signs the TV in.
        Phone.get("/phone/sms/sent?phone=" + VERIFIED);
        for (long end = System.currentTimeMillis() + 6000; !(tv.activity() instanceof RootActivity) && System.currentTimeMillis() < end; ) tv.pump(200);
        assertTrue(tv.activity() instanceof RootActivity);
        assertTrue(Session.loggedIn());
        assertEquals("剧迷老周", Session.profile().name);
    }

    @Test
    public void skippingLeavesTheTvSignedOutAndTheFirstVisitPromptComesOnce() {
        Tv tv = home();
        assertTrue(tv.waitFor("暂不登录，直接看", 3000));
        tv.press("back");
        assertFalse(tv.texts().contains("登录红果账号"));
        assertTrue(App.prefs().getBoolean("login_prompt_dismissed", false));

        // 我的 → 登录, then Back: the login page closes and 我的 is on screen again, signed out.
        tv.press("up");
        for (int i = 0; i < 6 && !tv.focus().equals("我的"); i++) tv.press("right");
        tv.press("ok");
        assertTrue(tv.waitFor("未登录", 2000));
        MePageTest.pressUntil(tv, "up", "登录");
        tv.press("ok");
        assertTrue(tv.waitFor("用红果 App 扫码登录", 3000));
        tv.press("back");
        assertTrue(tv.activity() instanceof RootActivity);
        assertTrue(tv.waitFor("未登录", 2000));
        // Again, then 暂不登录 at the top right.
        tv.press("ok");
        assertTrue(tv.waitFor("用红果 App 扫码登录", 3000));
        tv.press("up");
        assertEquals("暂不登录", tv.focus());
        tv.press("ok");
        assertTrue(tv.activity() instanceof RootActivity);
        assertFalse(Session.loggedIn());

        // A reservation asks for a login every time, whatever the first-visit prompt did.
        Series upcoming = new Series();
        upcoming.seriesId = "7430000000000001014";
        upcoming.title = "长夜将明";
        ((RootActivity) tv.activity()).openDetail(upcoming);
        assertTrue(tv.waitFor("预约", 4000));
        for (int i = 0; i < 4 && !tv.focus().equals("预约"); i++) tv.press("up");
        assertEquals("预约", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("登录后可预约上线提醒，开播第一时间在「我的」查看。", 2000));
        assertEquals("立即登录", tv.focus());
        tv.press("ok");
        assertTrue(tv.waitFor("用红果 App 扫码登录", 3000));
        tv.press("back");

        // The next start of the app comes up without the first-visit prompt.
        Tv again = Tv.launch();
        assertTrue(again.waitFor("今日热播 Top 10", 5000));
        again.pump(1000);
        assertFalse(again.texts().contains("暂不登录，直接看"));
    }
}
