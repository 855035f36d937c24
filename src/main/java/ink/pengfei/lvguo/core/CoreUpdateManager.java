/*
 * Caches Core update state from CoreBridge replies in volatile static fields so UI code can read
 * it without blocking. Every bridge call runs on a single daemon thread, so status refreshes,
 * checks, channel switches and rollbacks execute one at a time in submission order. applyStatus is
 * the only writer of the mode, URL, version, restart and error fields. onHomeResume refreshes the
 * status, runs a quiet check with auto-download, and shows the restart dialog at most once per
 * process. Dialogs and toasts are posted to the main-thread Handler.
 */
package ink.pengfei.lvguo.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Core 更新检查管理器：负责静默检查 / 自动下载 / 重启提示 / 更新渠道。
 */
public final class CoreUpdateManager {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread serializes all update work, so a refresh queued by statusLabel can never
     * overlap a check or a channel switch. The daemon flag keeps this thread from holding the
     * process open.
     */
    private static final java.util.concurrent.ExecutorService POOL =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "core-update");
                t.setDaemon(true);
                return t;
            });

    /** 进程内仅提示一次重启的标记 */
    private static volatile boolean prompted;
    /** 手动检查锁，避免重复点击 */
    private static volatile boolean checking;

    // ------------------------------------------------------------------
    // 状态缓存（非阻塞读取）
    // ------------------------------------------------------------------
    private static volatile boolean restartRequired;
    /**
     * The empty default makes refreshAsyncIfNeeded queue status refreshes until a reply supplies
     * latestVersion.
     */
    private static volatile String latestVersion = "";
    private static volatile String mode = "default";
    private static volatile String customUrl = "";
    private static volatile String lastError = "";

    private CoreUpdateManager() {}

    /** 后台刷新一次更新状态 */
    public static void cleanup(Context ctx) {
        // The Context argument is not used; this only queues one status refresh.
        POOL.execute(CoreUpdateManager::refreshStatusSync);
    }

    /** 返回首页（resume）触发：检查 + 自动下载更新 + 提示重启 */
    public static void onHomeResume(Activity act) {
        POOL.execute(() -> {
            // 先刷新本地状态
            refreshStatusSync();
            // 更新渠道已关闭：不检查、不提示
            if ("disabled".equals(mode)) return;
            // 1) 已有待重启更新则先提示
            maybePrompt(act);
            // 2) 静默检查远端 + 自动下载
            CoreBridge.callQuiet("core.update.check", quietBool("autoDownload", true));
            // 3) 再次刷新状态，必要时提示重启
            refreshStatusSync();
            // If a restart was already pending before the check, the first maybePrompt set
            // prompted, so this second call does nothing.
            if (restartRequired) maybePrompt(act);
        });
    }

    private static void maybePrompt(final Activity act) {
        // prompted is set before posting and is never cleared, so choosing "稍后" suppresses the
        // dialog until the process restarts. Only the pool thread calls this method, so the check
        // and the set cannot race.
        if (!restartRequired || prompted || act == null || act.isFinishing()) return;
        prompted = true;
        // The version is captured now, so the dialog shows the value read at prompt time.
        final String ver = latestVersion;
        MAIN.post(() -> {
            // The Activity may finish between posting and running.
            if (act.isFinishing()) return;
            new AlertDialog.Builder(act)
                    .setTitle("Core 已更新")
                    .setMessage("核心已更新到 " + (ver.isEmpty() ? "新版本" : ver) + "，重启应用后生效。")
                    .setPositiveButton("立即重启", (d, w) -> restart(act))
                    .setNegativeButton("稍后", null)
                    .show();
        });
    }

    /** 重启应用使新 Core 生效 */
    private static void restart(Activity act) {
        try {
            // If there is no launch intent, the app is still finished and killed, and nothing
            // relaunches it.
            Intent i = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
            }
            act.finishAffinity();
            // The process is killed so that the next start loads the new Core. Any failure here is
            // swallowed and the app keeps running.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable ignore) {}
    }

    // ------------------------------------------------------------------
    // 设置项点击：手动检查更新
    // ------------------------------------------------------------------
    public static void onItemClick(Activity ctx) {
        // A second click while a check is in progress only repeats the toast.
        if (checking) { toast(ctx, "正在检查 Core 更新…"); return; }
        checking = true;
        toast(ctx, "正在检查 Core 更新…");
        POOL.execute(() -> {
            String msg;
            try {
                // call, unlike callQuiet, lets failures throw, and the catch below turns the
                // exception message into the toast text.
                JSONObject r = CoreBridge.call("core.update.check", quietBool("autoDownload", true));
                applyStatus(r);
                if (restartRequired) {
                    // For example, restartRequired with latestVersion "1.2.0" gives "已就绪新版 Core
                    // 1.2.0，重启应用后生效".
                    msg = "已就绪新版 Core " + (latestVersion.isEmpty() ? "" : latestVersion) + "，重启应用后生效";
                } else if (!lastError.isEmpty()) {
                    msg = lastError;
                } else {
                    msg = "当前 Core 已是最新";
                }
            } catch (Throwable e) {
                msg = "检查失败: " + (e.getMessage() == null ? "网络异常" : e.getMessage());
            } finally {
                // checking is cleared before the toast is posted, so statusLabel stops showing
                // "检查中…".
                checking = false;
            }
            final String fm = msg;
            MAIN.post(() -> toast(ctx, fm));
        });
    }

    // ------------------------------------------------------------------
    // 列表显示辅助
    // ------------------------------------------------------------------
    /** 状态文案：检查中 / 重启生效 / 当前版本号 */
    public static String statusLabel() {
        // Returns cached values immediately; a refresh queued here only changes later calls.
        refreshAsyncIfNeeded();
        if (checking) return "检查中…";
        if (restartRequired) return "重启生效";
        // 无待重启更新时显示当前 Core 版本号
        String v = CoreBridge.version();
        if (v.isEmpty()) return "已是最新";
        // A leading "v" or "V" is stripped, so "v1.4.0" shows as "1.4.0".
        return v.startsWith("v") || v.startsWith("V") ? v.substring(1) : v;
    }

    /** 待重启生效的新版本号；无则 null */
    public static String availableVersion() {
        // Returns null when no restart is pending, or when one is pending but its version is
        // unknown.
        if (restartRequired && !latestVersion.isEmpty()) return latestVersion;
        return null;
    }

    public static String currentMode() { return mode; }
    public static String currentCustomUrl() { return customUrl; }

    public static String modeLabel() {
        if ("custom".equals(mode)) return "自建渠道";
        if ("disabled".equals(mode)) return "已关闭";
        return "官方默认";
    }

    /** 切换更新渠道并更新缓存，完成后回调 */
    public static void setChannel(Context ctx, String newMode, String newUrl, Runnable done) {
        POOL.execute(() -> {
            try {
                CoreBridge.saveUpdateChannelPref(ctx, newMode, newUrl);
                JSONObject a = new JSONObject().put("mode", newMode);
                // A null URL leaves customUrl out of the request.
                if (newUrl != null) a.put("customUrl", newUrl);
                applyStatus(CoreBridge.call("core.update.channel", a));
            } catch (Throwable e) {
                // 失败时重新拉取真实状态，并提示用户
                refreshStatusSync();
                final String em = "切换渠道失败: " + (e.getMessage() == null ? "网络异常" : e.getMessage());
                // A Toast is built directly because ctx is a plain Context, not an Activity that
                // the toast helper could check.
                if (ctx != null) MAIN.post(() -> Toast.makeText(ctx, em, Toast.LENGTH_SHORT).show());
            }
            // done is always posted to the main thread, after both success and a reported
            // failure.
            if (done != null) MAIN.post(done);
        });
    }

    /** 回滚 Core；完成后回调 */
    public static void rollback(Runnable done) {
        POOL.execute(() -> {
            // If the bridge returns null, the cached status stays as it was, but done still runs.
            JSONObject r = CoreBridge.callQuiet("core.update.rollback", null);
            if (r != null) applyStatus(r);
            if (done != null) MAIN.post(done);
        });
    }

    private static void refreshAsyncIfNeeded() {
        // Once a version is known, or while a manual check runs, label reads stop queueing
        // refreshes.
        if (!latestVersion.isEmpty() || checking) return;
        // 未拿到版本前，后台刷新一次状态（不阻塞 UI）
        POOL.execute(CoreUpdateManager::refreshStatusSync);
    }

    /** 同步拉取一次状态并写入缓存 */
    public static void refreshStatusSync() {
        JSONObject r = CoreBridge.callQuiet("core.update.status", null);
        if (r != null) applyStatus(r);
    }

    private static void applyStatus(JSONObject r) {
        if (r == null) return;
        // A key missing from a reply resets its field to the default, so a partial reply clears
        // the earlier values.
        mode = r.optString("mode", "default");
        customUrl = r.optString("customUrl", "");
        latestVersion = r.optString("latestVersion", "");
        restartRequired = r.optBoolean("restartRequired", false);
        lastError = r.optString("lastError", "");
        // 记录已暂存的新版本
        String staged = r.optString("stagedVersion", "");
        // Only a non-empty stagedVersion is forwarded to CoreLoader.
        if (!staged.isEmpty()) CoreLoader.recordHotVersion(staged);
    }

    private static JSONObject quietBool(String k, boolean v) {
        JSONObject o = new JSONObject();
        // If put fails, an empty object is sent instead.
        try { o.put(k, v); } catch (Exception ignore) {}
        return o;
    }

    private static void toast(Activity ctx, String msg) {
        // The Activity state is checked when toast is called, not when the posted Runnable runs.
        if (ctx == null || ctx.isFinishing() || ctx.isDestroyed()) return;
        MAIN.post(() -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show());
    }
}
