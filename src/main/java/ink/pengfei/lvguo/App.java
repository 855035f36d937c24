/*
 * Runs when the app process starts. It creates two fixed thread pools, opens the "lvguo"
 * preferences, records version changes and a one-time cache cleanup, loads or generates a 16-digit
 * device id, and then initializes playback, the core bridge and library sync. The static accessors
 * at the end read fields that onCreate fills, so they only work after the framework has called
 * onCreate. It also follows the resumed Activity and the shown dialogs through weak references, so
 * callers can find the topmost window without keeping it in memory.
 */
package ink.pengfei.lvguo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.media.PlaybackCompatibility;
import ink.pengfei.lvguo.media.VideoCache;
import ink.pengfei.lvguo.net.LibrarySync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Global context holder + thread pools for the whole app. */
public final class App extends Application {
    public static final String UA = "com.phoenix.read/74132 (Linux; U; Android 13; zh_CN; 22041211AC; Build/TKQ1.220807.001;tt-ok/3.12.13.20)";

    /** Device identity, generated once per install and persisted in prefs "device_id". */
    public static volatile String deviceId;
    public static volatile String iid;
    public static volatile String cdid;

    private static App sInst;
    private static ExecutorService sPool;
    private static ExecutorService sIo;
    private SharedPreferences mPrefs;

    /** 当前前台的 Activity；由生命周期回调维护。 */
    private static java.lang.ref.WeakReference<android.app.Activity> sTop = new java.lang.ref.WeakReference<>(null);
    public static android.app.Activity topActivity() { return sTop.get(); }

    /** 已弹出的弹窗跟踪，用于找到最上层的弹窗。 */
    private static final java.util.List<java.lang.ref.WeakReference<android.app.Dialog>> sDialogs = new java.util.ArrayList<java.lang.ref.WeakReference<android.app.Dialog>>();
    /**
     * Drops entries that were garbage-collected and any earlier entry for the same dialog, then
     * appends this one. The list therefore stays ordered by most recent show, and showing a dialog
     * again moves it to the end.
     */
    public static void dialogShown(android.app.Dialog d) {
        synchronized (sDialogs) {
            for (java.util.Iterator<java.lang.ref.WeakReference<android.app.Dialog>> it = sDialogs.iterator(); it.hasNext();) {
                android.app.Dialog old = it.next().get();
                if (old == null || old == d) it.remove();
            }
            sDialogs.add(new java.lang.ref.WeakReference<android.app.Dialog>(d));
        }
    }
    /** 当前真正可见的最上层弹窗；没有则 null。已关闭或已回收的条目顺带清掉。 */
    public static android.app.Dialog topDialog() {
        synchronized (sDialogs) {
            for (int i = sDialogs.size() - 1; i >= 0; i--) {
                android.app.Dialog d = sDialogs.get(i).get();
                if (d != null && d.isShowing() && d.getWindow() != null && d.getWindow().getDecorView().isShown()) return d;
                if (d == null || !d.isShowing()) sDialogs.remove(i);
            }
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setting the static instance first means ctx() has a value for the initializers called
        // further down.
        sInst = this;
        sPool = Executors.newFixedThreadPool(4);
        sIo = Executors.newFixedThreadPool(8);
        mPrefs = getSharedPreferences("lvguo", MODE_PRIVATE);

        // Remember the installed version code.
        try {
            // On API 28 and later the long version code is cut to an int; older releases use the
            // deprecated int field.
            int ver = (Build.VERSION.SDK_INT >= 28) ? (int) getPackageManager()
                    .getPackageInfo(getPackageName(), 0).getLongVersionCode()
                    : getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // The default of 0 makes a first install count as a change too, so "update_last_check"
            // is also removed then.
            if (mPrefs.getInt("last_seen_app_version", 0) != ver) {
                // Version changed (upgrade/downgrade): clear stored update-check state.
                mPrefs.edit().putInt("last_seen_app_version", ver).remove("update_last_check").commit();
            }
        } catch (Exception ignored) { }
        // 一次性清理旧版的播放缓存。
        if (mPrefs.getInt("playback_cache_epoch", 0) < 1) {
            VideoCache.clearLegacyForUpgrade(this);
            mPrefs.edit().putInt("playback_cache_epoch", 1).commit();
        }

        deviceId = mPrefs.getString("device_id", null);
        if (deviceId == null) {
            // 16-digit numeric id, generated once.
            deviceId = String.valueOf(1_000_000_000_000_000L
                    + (long) (Math.random() * 8_999_999_999_999_999d));
            mPrefs.edit().putString("device_id", deviceId).apply();
        }
        // Both identifiers take the same value as the device id.
        iid = cdid = deviceId;
        PlaybackCompatibility.initialize();
        CoreBridge.init(this);
        LibrarySync.init();

        // 跟踪前台 Activity。
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(android.app.Activity a) { sTop = new java.lang.ref.WeakReference<>(a); }
            // The reference is cleared only if the paused activity is the one recorded, so a pause
            // that arrives late cannot wipe out a newer resumed activity.
            @Override public void onActivityPaused(android.app.Activity a) { if (sTop.get() == a) sTop.clear(); }
            @Override public void onActivityCreated(android.app.Activity a, Bundle b) {}
            @Override public void onActivityStarted(android.app.Activity a) {}
            @Override public void onActivityStopped(android.app.Activity a) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(android.app.Activity a) {}
        });
    }

    /** This TV's user-visible display name, set in prefs "tv_name". Empty/missing → 果多TV. */
    public static String tvName() {
        String n = prefs().getString("tv_name", null);
        return (n == null || n.isEmpty()) ? "果多TV" : n;
    }

    /** Stable per-install 64-bit id as 16 hex chars, generated once and persisted in prefs "tv_id". */
    public static String tvId() {
        // Eight SecureRandom bytes become two hex digits each, giving 16 lowercase characters.
        // Masking with 0xff makes negative bytes print as 80–ff (for example, -1 becomes "ff").
        // The id is saved asynchronously with apply().
        String id = prefs().getString("tv_id", null);
        if (id == null) {
            byte[] r = new byte[8]; new java.security.SecureRandom().nextBytes(r);
            StringBuilder sb = new StringBuilder();
            for (byte b : r) sb.append(String.format(java.util.Locale.US, "%02x", b & 0xff));
            id = sb.toString();
            prefs().edit().putString("tv_id", id).apply();
        }
        return id;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 内存紧张：释放图片内存缓存。
        ink.pengfei.lvguo.img.ImageLoader.trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ink.pengfei.lvguo.img.ImageLoader.clearMemory();
    }

    public static Context ctx() { return sInst; }
    public static ExecutorService pool() { return sPool; }
    public static ExecutorService io() { return sIo; }
    /**
     * Dereferences sInst, so calling it before onCreate throws a NullPointerException.
     */
    public static SharedPreferences prefs() { return sInst.mPrefs; }
}
