package ink.pengfei.lvguo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import ink.pengfei.lvguo.Tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class CoreUpdateTest {

    @Test
    public void homeResumeStagesThePublishedCoreAndTheRestartDialogRelaunchesTheApp() throws Exception {
        // The core stages into the data folder it was started with (the first start of this JVM).
        File hot = CoreLoader.hotDir((Context) loaderField("appCtx").get(null));
        new File(hot, "liblvguo_core.so").delete();
        new File(hot, "version.txt").delete();
        publish("core=1");
        try {
            Tv tv = Tv.launch();
            assertTrue(tv.waitFor("Core 已更新", 5000));
            assertTrue(tv.texts().contains("核心已更新到 1.1.0，重启应用后生效。"));
            // The check downloaded the new core; the app recorded its version beside it.
            assertTrue(new File(hot, "liblvguo_core.so").isFile());
            assertEquals("1.1.0", read(new File(hot, "version.txt")));

            Activity before = tv.activity();
            for (int i = 0; i < 3 && !tv.focus().equals("立即重启"); i++) tv.press("left");
            tv.press("ok");
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            tv.pump(1500);
            assertTrue(before.isDestroyed());
            assertNotSame(before, tv.activity());
            assertEquals("同意并继续", tv.focus()); // the app's new start
        } finally {
            publish("core=0");
            CoreUpdateManager.refreshStatusSync();
        }
    }

    @Test
    public void theCoreRowChecksOnClickAndShowsTheRestartThatIsDue() throws Exception {
        Tv tv = Tv.launch();
        for (int i = 0; i < 3 && !tv.focus().equals("同意并继续"); i++) tv.press("back");
        tv.press("ok");
        assertTrue(tv.waitFor("立即登录", 5000));
        tv.press("back");
        for (String k : "up up right right right right right right ok down down down down down down down right down".split(" ")) tv.press(k);
        assertEquals("播放核心 / 1.0.0", tv.focus());
        publish("core=1");
        try {
            tv.press("ok");
            assertTrue(tv.waitFor("已就绪新版 Core 1.1.0，重启应用后生效", 3000));
            tv.pump(1500);
            assertEquals("播放核心 / 重启生效", tv.focus());
            assertEquals("1.1.0", CoreUpdateManager.availableVersion());
        } finally {
            publish("core=0");
            CoreUpdateManager.refreshStatusSync();
        }
    }

    @Test
    public void aStagedNewerCoreLoadsAtTheNextStartAndFallsBackAsTheLoaderRulesSay() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Field loaded = loaderField("loaded"), fromHot = loaderField("loadedFromHot"), appCtx = loaderField("appCtx");
        Object[] saved = {loaded.get(null), fromHot.get(null), appCtx.get(null)};
        File so = CoreLoader.hotFile(ctx);
        File version = new File(CoreLoader.hotDir(ctx), "version.txt");
        File attempt = new File(CoreLoader.hotDir(ctx), ".attempt");
        try {
            start(ctx);
            assertFalse(CoreLoader.isLoadedFromHot());
            // A staged version is recorded only once the staged library is there.
            CoreLoader.recordHotVersion("1.1.0");
            assertFalse(version.exists());
            stage(so);
            CoreLoader.recordHotVersion("1.1.0");
            assertEquals("1.1.0", read(version));

            // The next start loads the newer hot core; a healthy start clears its attempt count.
            start(ctx);
            assertTrue(CoreLoader.isLoadedFromHot());
            assertEquals("1", read(attempt));
            CoreLoader.markHealthy(ctx);
            assertFalse(attempt.exists());
            // After two starts that never got healthy, the third drops it for the built-in core.
            start(ctx);
            start(ctx);
            assertTrue(CoreLoader.isLoadedFromHot());
            start(ctx);
            assertFalse(CoreLoader.isLoadedFromHot());
            assertFalse(so.exists() || version.exists() || attempt.exists());

            // A hot core no newer than the built-in one (core_version.txt) is dropped.
            stage(so);
            CoreLoader.recordHotVersion("1.0.0");
            start(ctx);
            assertFalse(CoreLoader.isLoadedFromHot());
            assertFalse(so.exists() || version.exists());
        } finally {
            loaded.set(null, saved[0]);
            fromHot.set(null, saved[1]);
            appCtx.set(null, saved[2]);
        }
    }

    /** A start of a new process: CoreLoader loads once per process. */
    private static void start(Context ctx) throws Exception {
        loaderField("loaded").set(null, false);
        CoreLoader.ensureLoaded(ctx);
    }

    /** What the core's download leaves: a copy of the core library in core_hot. */
    private static void stage(File so) throws Exception {
        String name = System.mapLibraryName("lvguo_core");
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File lib = new File(dir, name);
            if (!lib.isFile()) continue;
            so.getParentFile().mkdirs();
            Files.copy(lib.toPath(), so.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        throw new IllegalStateException(name + " not on java.library.path");
    }

    private static Field loaderField(String name) throws Exception {
        Field f = CoreLoader.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }

    /** The maker publishes (1) or withdraws (0) a release on the stand-in server. */
    private static void publish(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lvguo.server")
                + "/release/publish?" + query).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
