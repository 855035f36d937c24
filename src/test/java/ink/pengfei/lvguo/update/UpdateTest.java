package ink.pengfei.lvguo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import ink.pengfei.lvguo.Tv;
import ink.pengfei.lvguo.ui.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeResumeOffersThePublishedReleaseOnceAndItsDownloadReachesTheSystemInstaller() throws Exception {
        newProcess();
        publish("app=1");
        try {
            // A corrupt file left from an earlier download of this release is refused: the
            // check offers the download again instead of installing it.
            File dir = UpdateDownloader.dir(app);
            Files.write(new File(dir, "update-2.apk").toPath(), "corrupt".getBytes());

            Tv tv = Tv.launch();
            assertTrue(tv.waitFor("发现新版本 1.1.0", 5000));
            assertTrue(tv.texts().contains("当前 1.0.0 → 新版 1.1.0 · 0.0 MB\n\n更新内容\n1. 首页榜单加载更快\n"
                    + "2. 播放页支持记忆清晰度\n3. 修复若干已知问题"));
            assertEquals("一键更新", tv.focus());
            tv.press("back"); // puts the offer off
            assertEquals("同意并继续", tv.focus());
            tv.press("ok");
            assertTrue(tv.waitFor("立即登录", 5000));
            tv.press("back");
            // The offer comes once per versionCode: the next home resume does not repeat it.
            UpdateManager.onHomeResume(tv.activity());
            tv.pump(1500);
            assertFalse(shows(tv, "发现新版本"));

            // 设置 · 关于: the row shows the release; a user check offers it.
            for (String k : "up up right right right right right right ok down down down down down down down right".split(" ")) tv.press(k);
            assertEquals("检查更新 / 发现 1.1.0", tv.focus());
            tv.press("ok");
            assertTrue(tv.waitFor("发现新版本 1.1.0", 3000));
            tv.press("ok"); // 一键更新
            assertTrue(tv.waitFor("正在下载 1.1.0", 1000));
            tv.press("left");
            assertEquals("取消", tv.focus());
            tv.press("ok");
            tv.pump(1500);
            assertFalse(shows(tv, "正在下载"));
            assertFalse(new File(dir, "update-2.apk.part").exists());
            assertEquals("发现 1.1.0", UpdateManager.statusLabel());

            // 关于软件 offers it too; this time the download goes on in the background.
            tv.press("down");
            tv.press("down");
            tv.press("ok");
            assertTrue(tv.waitFor("更新到 1.1.0", 2000));
            assertEquals("1.1.0", UpdateManager.availableVersion());
            for (int i = 0; i < 3 && !tv.focus().equals("更新到 1.1.0"); i++) tv.press("left");
            tv.press("ok");
            assertTrue(tv.waitFor("发现新版本 1.1.0", 2000));
            tv.press("ok"); // 一键更新
            tv.pump(300);
            assertTrue(tv.texts().toString(), shows(tv, "% · 0.0 / 0.0 MB"));
            assertEquals("后台更新", tv.focus());
            tv.press("ok");
            assertTrue(tv.texts().contains("已转入后台下载"));
            assertFalse(shows(tv, "正在下载"));
            assertTrue(UpdateManager.statusLabel(), UpdateManager.statusLabel().startsWith("下载中 "));

            // Downloaded and verified: the 3 s countdown, then the system installer. The TV is
            // not pumped from here on, so the intents the app hands the system stay readable.
            assertTrue(tv.waitFor("即将安装 1.1.0", 4000));
            assertEquals("可安装 1.1.0", UpdateManager.statusLabel());
            assertTrue(Arrays.equals(Files.readAllBytes(new File(dir, "update-2.apk").toPath()), releasedApk()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
            // First the permission to install unknown apps.
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());
            assertEquals("请允许安装未知应用，返回后自动继续", ShadowToast.getTextOfLatestToast());

            // Granted; back on home, the install goes on with the TV's installer screen.
            Uri uri = Uri.parse("content://" + app.getPackageName() + ".update/update-2.apk");
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            UpdateManager.onHomeResume(tv.activity());
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(uri, view.getData());
            assertEquals(APK, view.getType());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The installer reads the release through the app's provider.
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertTrue(Arrays.equals(releasedApk(), in.readAllBytes()));
            }

            // Once the new package replaces this one, the app opens again, once.
            replacePackage();
            Intent relaunch = shadowOf(app).getNextStartedActivity();
            assertEquals(StartupActivity.class.getName(), relaunch.getComponent().getClassName());
            assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            replacePackage();
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            publish("app=0");
            newProcess();
        }
    }

    @Test
    public void aReplaceLongerThanThirtyMinutesAfterArmingDoesNotRelaunch() {
        app.getSharedPreferences("update", Context.MODE_PRIVATE).edit()
                .putLong("relaunch_after_update", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        replacePackage();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutAnInstallerScreenTheApkGoesThroughAPackageInstallerSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(UpdateDownloader.dir(app), "update-2.apk");
        Files.copy(Paths.get(System.getProperty("lvguo.stubs"), "media", "update.apk"), apk.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        assertTrue(UpdateInstaller.install(activity, apk));
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = pi.getMySessions();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());

        // Robolectric's installer reports the commit at once, without a status; no screen is opened for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The system asks the user to confirm: the receiver opens its confirmation screen.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A failed session falls back to the system installer's screen, now that there is one.
        Uri uri = UpdateFileProvider.uriFor(app, apk);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK), installer());
        installStatus(PackageInstaller.STATUS_FAILURE, null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
    }

    /** What the system's installer reports for the app's session. */
    private void installStatus(int status, Intent extra) {
        Intent i = new Intent(app, UpdateInstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (extra != null) i.putExtra(Intent.EXTRA_INTENT, extra);
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's state as a new process has it. UpdateManager keeps its state in static fields,
     * which outlive a test here, as all tests share one JVM.
     */
    private static void newProcess() throws Exception {
        for (Field f : UpdateManager.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            Class<?> t = f.getType();
            f.setAccessible(true);
            f.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L
                    : t.isEnum() ? t.getEnumConstants()[0] : null);
        }
        UpdateInstaller.pending = null;
        UpdateInstaller.lastApk = null;
    }

    private static boolean shows(Tv tv, String text) {
        for (String t : tv.texts()) if (t.contains(text)) return true;
        return false;
    }

    /** The maker publishes (1) or withdraws (0) a release on the stand-in server. */
    private static void publish(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lvguo.server")
                + "/release/publish?" + query).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static byte[] releasedApk() throws Exception {
        return Files.readAllBytes(Paths.get(System.getProperty("lvguo.stubs"), "media", "update.apk"));
    }

    /** The system installer's screen, as the host's package manager lists it. */
    private static ResolveInfo installer() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.packageinstaller";
        ri.activityInfo.name = "com.android.packageinstaller.InstallStart";
        return ri;
    }

    /** What the system sends once a new version of the app has replaced this one. */
    private void replacePackage() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
