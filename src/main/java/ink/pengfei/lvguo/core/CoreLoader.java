/*
 * Chooses between a hot-update core library under filesDir/core_hot and the copy packaged in the
 * APK, and loads one of them per process. The hot file is used only if it meets three conditions:
 * it is larger than 16384 bytes, its version.txt is newer than the bundled core_version.txt (or
 * the bundled version is unknown), and it has fewer than two recorded start attempts. Otherwise,
 * or if System.load throws, the hot files are deleted and System.loadLibrary loads the built-in
 * copy. The .attempt counter is raised before each hot load and removed by markHealthy once
 * CoreBridge initialization succeeds.
 */
package ink.pengfei.lvguo.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 核心动态库装载器：优先加载 {@code filesDir/core_hot} 下版本高于内置的热更核心，
 * 缺失、不完整、版本不新、连续启动失败或加载失败时清理热更并回退加载 APK 内置基线。
 */
public final class CoreLoader {
    private static final String TAG = "LvguoCoreLoader";

    private static final String CORE_LIB_NAME = "lvguo_core";
    private static final String CORE_LIB_FILE = "liblvguo_core.so";

    private static final String CORE_HOT_DIR = "core_hot";
    private static final String CORE_VERSION_FILE = "version.txt";

    private static final String ATTEMPT_FILE = ".attempt";

    /**
     * Guard for ensureLoaded; once true, later calls return without touching any files.
     */
    private static volatile boolean loaded;
    private static volatile boolean loadedFromHot;
    /**
     * Application context captured by ensureLoaded so recordHotVersion can work without a Context
     * argument; it stays null until then.
     */
    private static volatile Context appCtx;

    private CoreLoader() {}

    public static File hotDir(Context context) {
        return new File(context.getFilesDir(), CORE_HOT_DIR);
    }

    public static File hotFile(Context context) {
        return new File(hotDir(context), CORE_LIB_FILE);
    }

    private static File hotVersionFile(Context context) {
        return new File(hotDir(context), CORE_VERSION_FILE);
    }

    /** 最近一次加载是否走热更路径。 */
    public static boolean isLoadedFromHot() {
        return loadedFromHot;
    }

    /** 优先加载热更核心（若存在），失败回退内置；幂等。 */
    public static synchronized void ensureLoaded(Context context) {
        if (loaded) return;
        appCtx = context.getApplicationContext();
        File hot = hotFile(context);
        File attempt = new File(hotDir(context), ATTEMPT_FILE);
        File version = hotVersionFile(context);

        // With no hot library, a leftover version file is removed so a later hot file cannot be
        // judged by it.
        if (!hot.isFile()) {
            safeDelete(version);
        } else if (hot.length() <= 16384L) {
            // 文件过小：视为不完整的热更，清理并用内置
            Log.w(TAG, "[lvguo-core] 热更文件不完整，清理并加载内置基线");
            safeDelete(hot);
            safeDelete(attempt);
            safeDelete(version);
        } else {
            String builtin = baselineVersion(context);
            String hotVer = readVersion(version);
            // 内置版本未知时，只要热更有版本即视为更新
            boolean newer = !hotVer.isEmpty()
                    && (builtin.isEmpty() || isNewer(hotVer, builtin));
            if (!newer) {
                if (hotVer.isEmpty()) {
                    Log.w(TAG, "[lvguo-core] 热更版本缺失，清理热更并加载内置基线");
                } else {
                    Log.w(TAG, "[lvguo-core] 热更 " + hotVer + " <= 内置 "
                            + (builtin.isEmpty() ? "未知" : builtin)
                            + "，清理热更并加载内置基线");
                }
                safeDelete(hot);
                safeDelete(attempt);
                safeDelete(version);
            } else {
                int attempts = readAttemptCount(attempt);
                // Trace: the first hot start writes 1 and loads. If init never reaches
                // markHealthy, the next start reads 1 and writes 2, and the start after that reads
                // 2 and falls back.
                if (attempts >= 2) {
                    // 连续启动失败：回退内置并清理热更
                    Log.w(TAG, "[lvguo-core] 热更连续启动失败 " + attempts
                            + " 次，清理并加载内置基线");
                    safeDelete(hot);
                    safeDelete(attempt);
                    safeDelete(version);
                } else {
                    // The count is written before loading, so a crash inside System.load or a
                    // later init still leaves the attempt recorded.
                    writeAttemptCount(attempt, attempts + 1);
                    try {
                        System.load(hot.getAbsolutePath());
                        loadedFromHot = true;
                        loaded = true;
                        Log.i(TAG, "[lvguo-core] 热更 " + hotVer
                                + " > 内置 "
                                + (builtin.isEmpty() ? "未知" : builtin)
                                + "，加载热更核心：" + hot.getAbsolutePath());
                        return;
                    } catch (Throwable t) {
                        Log.w(TAG, "[lvguo-core] 热更加载失败："
                                + t.getMessage() + "，清理并加载内置基线");
                        safeDelete(hot);
                        safeDelete(attempt);
                        safeDelete(version);
                    }
                }
            }
        }
        // Reached on every path that does not return from a hot load, including after a failed
        // one; a failure here is not caught and reaches the caller.
        System.loadLibrary(CORE_LIB_NAME);
        loadedFromHot = false;
        loaded = true;
        Log.i(TAG, "[lvguo-core] 加载内置基线");
    }

    /** 初始化成功调用：清除启动尝试计数。 */
    public static void markHealthy(Context context) {
        // Deleting the file rather than writing zero means the next hot start reads 0 all the
        // same.
        safeDelete(new File(hotDir(context), ATTEMPT_FILE));
    }

    /** 作废热更核心（ABI 校验失败时由桥接层调用）。 */
    public static void invalidateHot(Context context) {
        safeDelete(hotFile(context));
        safeDelete(new File(hotDir(context), ATTEMPT_FILE));
        safeDelete(hotVersionFile(context));
    }

    /** 记录热更版本（仅当热更文件存在时）；供下次冷启动比较。 */
    public static void recordHotVersion(String version) {
        Context c = appCtx;
        String v = version == null ? "" : version.trim();
        if (c == null || v.isEmpty()) return;
        // Written only while a hot library is present, so a version is recorded here only together
        // with the file it describes.
        if (hotFile(c).isFile()) writeVersion(hotVersionFile(c), v);
    }

    private static String baselineVersion(Context context) {
        try (InputStream in = context.getAssets().open("core_version.txt")) {
            byte[] buf = new byte[32];
            // A single read of at most 32 bytes; the text is trimmed, and a missing asset or empty
            // file gives "".
            int n = in.read(buf);
            if (n <= 0) return "";
            return new String(buf, 0, n, StandardCharsets.UTF_8).trim();
        } catch (Throwable t) {
            return "";
        }
    }

    private static String readVersion(File file) {
        if (file == null || !file.isFile()) return "";
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[32];
            int n = in.read(buf);
            if (n <= 0) return "";
            return new String(buf, 0, n, StandardCharsets.UTF_8).trim();
        } catch (Throwable t) {
            return "";
        }
    }

    private static void writeVersion(File file, String version) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            File tmp = new File(parent, file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp, false)) {
                out.write(version.getBytes(StandardCharsets.UTF_8));
            }
            // The temporary file is renamed over the target; if that rename fails, the target is
            // deleted and the rename is tried once more.
            if (!tmp.renameTo(file)) {
                safeDelete(file);
                tmp.renameTo(file);
            }
        } catch (Throwable ignored) { /* 版本记录失败只影响下次比较 */ }
    }

    /**
     * 热版值是否严格晚于内置（段位 MAJOR.MINOR.PATCH.TWEAK，宽松截断）。
     * 纯比较、无状态。
     */
    static boolean isNewer(String hot, String builtin) {
        int[] a = versionParts(hot);
        int[] b = versionParts(builtin);
        for (int i = 0; i < 4; i++) {
            // The first differing segment decides: "1.2.10" against "1.2.9" is newer, and equal
            // versions return false.
            if (a[i] != b[i]) return a[i] > b[i];
        }
        return false;
    }

    private static int[] versionParts(String version) {
        int[] out = new int[] {0, 0, 0, 0};
        if (version == null) return out;
        String s = version.trim();
        // Example: "v1.4.2-beta" drops the leading v and everything from the hyphen, giving {1, 4,
        // 2, 0}; a plus marks the cut only when there is no hyphen.
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        int cut = s.indexOf('-');
        if (cut < 0) cut = s.indexOf('+');
        if (cut >= 0) s = s.substring(0, cut);
        String[] parts = s.split("\\.");
        for (int i = 0; i < 4 && i < parts.length; i++) {
            try {
                // A non-numeric segment counts as 0, and any segments past the fourth are ignored.
                out[i] = Integer.parseInt(parts[i].trim());
            } catch (Throwable ignored) {
                out[i] = 0;
            }
        }
        return out;
    }

    private static int readAttemptCount(File file) {
        if (!file.isFile()) return 0;
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            byte[] buf = new byte[16];
            int n = in.read(buf);
            if (n <= 0) return 0;
            // Content that does not parse yields 0, the same as a missing file.
            return Integer.parseInt(new String(buf, 0, n, StandardCharsets.UTF_8).trim());
        } catch (Throwable t) {
            return 0;
        }
    }

    private static void writeAttemptCount(File file, int count) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file, false)) {
                out.write(String.valueOf(count).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) { /* 计数写失败只影响自动回退阈值 */ }
    }

    private static void safeDelete(File file) {
        if (file != null && file.exists()) file.delete();
    }
}
