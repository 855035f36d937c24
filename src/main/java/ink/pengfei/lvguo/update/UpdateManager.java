package ink.pengfei.lvguo.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import ink.pengfei.lvguo.App;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Orchestrates the app's own update flow: check (silently on resume, or on
 *  demand from the settings item), download the release in the background,
 *  and offer an install confirmation. Holds its state in static fields. */
public final class UpdateManager {

    private static final String P_LAST = "update_last_check";
    private static final String P_IGNORED = "update_ignored_code";
    private static final int INSTALL_COUNTDOWN = 3;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker serialises checks, downloads and cleanup, so they never run concurrently.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "update");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    });

    private UpdateManager() {}

    private enum State { IDLE, AVAILABLE, DOWNLOADING, READY }

    private static volatile State state = State.IDLE;
    private static volatile UpdateInfo info;
    private static volatile File apk;
    private static volatile long total;
    private static volatile long done;
    private static volatile boolean checking;
    private static volatile boolean readyPrompted;
    /** versionCode whose update dialog already appeared this process, so
     *  repeated resumes of the home page don't re-prompt a dismissed offer. */
    private static volatile int promptedCode;
    private static volatile long lastSessionCheckAt;
    private static volatile UpdateDownloader downloader;
    private static volatile UpdateDialog progressDialog;

    private static SharedPreferences prefs() { return App.prefs(); }

    // ---------- status label (the settings item's right-hand text) ----------

    /** Live status shown on the settings item's label. Safe without network. */
    public static String statusLabel() {
        try {
            switch (state) {
                // A null info throws here, and the catch returns the fallback label.
                case AVAILABLE:   return "发现 " + info.versionName;
                case DOWNLOADING: return "下载中 " +percent() + "%";
                case READY:       return "可安装 " + info.versionName;
            }
            return "已是最新";
        } catch (Throwable ignored) { return "检查更新"; }
    }

    // ---------- entry points ----------

    /** From home resume: resume a pending install first; a ready APK is offered
     *  once per process. Otherwise a silent server check runs when the check
     *  interval has elapsed since the last successful check this process. */
    public static void onHomeResume(Activity activity) {
        try {
            resumePendingInstall(activity);
            // While an APK is ready, no server check runs.
            if (state == State.READY) { promptReadyOnce(activity); return; }
            if (state == State.DOWNLOADING || checking) return;
            if (state == State.AVAILABLE && info != null && shouldPrompt(info)) {
                showFound(activity);
                return;
            }
            long now = System.currentTimeMillis();
            // Zero means no successful check in this process, so the first resume always checks.
            // Only this in-memory time is consulted, not the stored P_LAST.
            if (lastSessionCheckAt > 0
                    && now - lastSessionCheckAt < UpdateConfig.checkInterval(activity)) return;
            runCheck(activity, /*userInitiated*/ false);
        } catch (Throwable ignored) {}
    }

    /** From the settings item click: start, continue, or prompt as appropriate. */
    public static void onItemClick(Activity activity) {
        try {
            switch (state) {
                // AVAILABLE without info falls through to a fresh check.
                case AVAILABLE:   if (info != null) { showFound(activity); return; }
                    break;
                case DOWNLOADING: showProgress(activity); return;
                case READY:       install(activity); return;
            }
            if (checking) { toast(activity, "正在检查…"); return; }
            toast(activity, "正在检查更新…");
            runCheck(activity, /*userInitiated*/ true);
        } catch (Throwable t) { safeToast(activity, "检查失败，请稍后重试"); }
    }

    // ---------- install-cache housekeeping ----------

    /** Delete update files whose version is not newer than the installed one,
     *  and files whose name carries no version. Failures are swallowed so the
     *  startup cleanup never crashes. */
    public static void cleanup(Context context) {
        POOL.execute(() -> {
            try {
                int cur = UpdateChecker.versionCode(context);
                File[] files = UpdateDownloader.dir(context).listFiles();
                if (files == null) return;
                for (File f : files) {
                    String n = f.getName();
                    int code = -1;
                    // update-123.apk and update-123.apk.part both yield 123. A name whose result
                    // is not an integer keeps -1 and is deleted.
                    try { code = Integer.parseInt(n.replaceAll("^update-(\\d+)\\.apk(\\.part)?$", "$1")); } catch (Exception ignored) {}
                    // A file is kept only when its code is strictly newer than the installed
                    // versionCode.
                    if (!(code > cur) || code < 0) f.delete();
                }
            } catch (Throwable ignored) {}
        });
    }

    /** Remove update files after a check resolves, keeping only those of
     *  {@code keepCode} (if positive). Skipped while a download is in
     *  progress. */
    private static void purgeExcept(Context context, int keepCode) {
        try {
            // Deleting now would remove the .part file the downloader is writing.
            if (state == State.DOWNLOADING) return;
            File[] files = UpdateDownloader.dir(context).listFiles();
            if (files == null) return;
            String keepName = keepCode > 0 ? "update-" + keepCode + ".apk" : null;
            for (File f : files) {
                if (!f.getName().startsWith("update-")) continue;
                // The prefix match keeps both update-12.apk and update-12.apk.part. update-123.apk
                // is not kept for 12, because ".apk" must follow the code.
                if (keepName != null && f.getName().startsWith(keepName)) continue;
                f.delete();
            }
        } catch (Throwable ignored) {}
    }

    // ---------- check ----------

    private static void runCheck(Activity activity, boolean userInitiated) {
        // Set on the calling thread before queueing, so a resume or click arriving meanwhile sees
        // the check as running.
        checking = true;
        Context app = activity.getApplicationContext();
        POOL.execute(() -> {
            UpdateChecker.Result result;
            try { result = UpdateChecker.check(app); }
            catch (Throwable t) { result = new UpdateChecker.Result(false, null); }
            final UpdateChecker.Result r = result;
            checking = false;
            if (r.ok) {
                lastSessionCheckAt = System.currentTimeMillis();
                prefs().edit().putLong(P_LAST, lastSessionCheckAt).apply();
                // A successful check with no release purges every update- file.
                purgeExcept(app, r.info == null ? -1 : r.info.versionCode);
            }
            MAIN.post(() -> {
                try {
                    if (r.info != null) {
                        info = r.info;
                        // An already-downloaded APK for this code survives restart.
                        File existing = new File(UpdateDownloader.dir(app), info.fileName());
                        // A verified file from an earlier download goes straight to READY and
                        // skips downloading again.
                        if (existing.isFile() && UpdateDownloader.verify(existing, info)) {
                            apk = existing; state = State.READY;
                        } else if (state != State.DOWNLOADING) {
                            state = State.AVAILABLE;
                        }
                        // State is updated even for a finishing activity. Only the UI is skipped.
                        if (activity.isFinishing()) return;
                        if (state == State.READY) {
                            if (userInitiated) install(activity);
                            else promptReadyOnce(activity);
                        } else if (state == State.AVAILABLE && (userInitiated || shouldPrompt(info))) {
                            showFound(activity);
                        }
                    } else if (userInitiated) {
                        toast(activity, r.ok ? "已是最新版本" : "检查失败，请稍后重试");
                    }
                } catch (Throwable ignored) {}
            });
        });
    }

    private static boolean shouldPrompt(UpdateInfo u) {
        // Quiet releases never auto-prompt. Clicks still reach showFound through userInitiated.
        if (u.quiet()) return false;
        // Per-process dedup: only prompt once per versionCode per process.
        return promptedCode != u.versionCode;
    }

    private static boolean ignored(UpdateInfo u) {
        return false;
    }

    /** Version name to show in the settings main screen, or null when there
     *  is no usable new release. */
    public static String availableVersion() {
        UpdateInfo u = info;
        return u != null && state != State.IDLE ? u.versionName : null;
    }

    // ---------- dialogs ----------

    private static void showFound(Activity activity) {
        UpdateInfo u = info;
        if (u == null || activity.isFinishing()) return; // no active info
        // Recorded before the dialog is shown, so the offer is suppressed afterwards whether it is
        // accepted or dismissed.
        promptedCode = u.versionCode;
        String cur = UpdateChecker.versionName(activity);
        // Bytes to MiB, e.g. 15728640 gives 15.0 MB.
        double v = u.size / (1024.0 * 1024.0);
        String body = String.format(Locale.US, "当前 %s → 新版 %s · %.1f MB",
                cur == null ? "" : cur.split("-")[0], u.versionName, v)
                + (u.notes.isEmpty() ? "" : "\n\n更新内容\n" + u.notes);
        String title = "发现新版本 " + u.versionName;
        UpdateDialog.Btn later = new UpdateDialog.Btn("以后再说", false, null);
        UpdateDialog.Btn update = new UpdateDialog.Btn("一键更新", true,
                () -> { startDownload(activity, u, true); showProgress(activity); });
        new UpdateDialog(activity, title, body, /*detailsMono*/ false, null, later, update);
    }

    /** Progress dialog bound to the singleton downloader. Only one is ever
     *  on screen; tickProgress refreshes it without rebuilding. */
    private static void showProgress(Activity activity) {
        UpdateInfo u = info;
        if (u == null || activity.isFinishing()) return;
        if (progressDialog != null && progressDialog.showing()) return;
        progressDialog = new UpdateDialog(activity, "正在下载 " + u.versionName,
                progressText(), /*detailsMono*/ true,
                () -> progressDialog = null,
                new UpdateDialog.Btn("取消", false, UpdateManager::cancelDownload),
                new UpdateDialog.Btn("后台更新", true,
                        () -> toast(activity, "已转入后台下载")));
        tickProgress();
    }

    private static void tickProgress() {
        UpdateDialog d = progressDialog;
        if (d == null || !d.showing()) return;
        d.setProgress(total > 0 ? (float) done / total : 0, progressText());
        // Refreshes every 300 ms only while downloading. The loop stops once the dialog closes or
        // the state changes.
        if (state == State.DOWNLOADING) MAIN.postDelayed(UpdateManager::tickProgress, 300);
    }

    private static String progressText() {
        return String.format(Locale.US, "%d%% · %.1f / %.1f MB",
                percent(), done / (1024.0 * 1024.0), total / (1024.0 * 1024.0));
    }

    private static int percent() {
        // Done 5 MB of 20 MB gives 25. min caps the value at 100 if done exceeds total.
        return total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
    }

    /** Auto-prompt at most once per process when an APK we already have is
     *  ready. */
    private static void promptReadyOnce(Activity activity) {
        UpdateInfo u = info;
        if (readyPrompted || u == null || apk == null
                || activity.isFinishing() || ignored(u)) return;
        readyPrompted = true;
        new UpdateDialog(activity, "新版本已下载",
                u.versionName + " 已准备好，是否现在安装？", false, null,
                new UpdateDialog.Btn("取消", false, null),
                new UpdateDialog.Btn("安装", true, () -> install(activity)));
    }

    // ---------- download ----------

    private static void startDownload(Activity activity, UpdateInfo u, boolean userInitiated) {
        if (state == State.DOWNLOADING) return;
        state = State.DOWNLOADING;
        // total starts from the advertised size until the downloader reports its own.
        done = 0; total = u.size;
        Context app = activity.getApplicationContext();
        UpdateDownloader dl = new UpdateDownloader();
        downloader = dl;
        POOL.execute(() -> {
            File file = null;
            try { file = dl.download(app, u, (d, t) -> { done = d; total = t; }); }
            catch (Throwable t) { /* leaves file null */ }
            // Cleared before the UI post, so a cancel arriving after the download ended does
            // nothing.
            downloader = null;
            final File out = file;
            MAIN.post(() -> {
                try {
                    UpdateDialog d = progressDialog;
                    if (out != null) {
                        // readyPrompted is set so promptReadyOnce does not offer this APK again.
                        apk = out; state = State.READY; readyPrompted = true;
                        if (d != null && d.showing()) d.dismiss();
                        if (activity.isFinishing() || !isForeground(activity)) return;
                        // Started by the user or watched in the progress dialog:
                        // go straight to install; otherwise ask first.
                        if (userInitiated || d != null) install(activity);
                        else new UpdateDialog(activity, "新版本已下载",
                                u.versionName + " 已准备好，是否现在安装？",
                                false, null,
                                new UpdateDialog.Btn("取消", false, null),
                                new UpdateDialog.Btn("安装", true, () -> install(activity)));
                    } else {
                        state = State.AVAILABLE;
                        if (d != null && d.showing()) {
                            d.dismiss();
                            // A cancelled download also ends with a null file, so the failure
                            // toast is shown only when the download was not cancelled.
                            if (!dl.isCancelled()) safeToast(activity, "下载失败，可在「设置 · 关于」重试");
                        }
                    }
                } catch (Throwable ignored) {}
            });
        });
    }

    private static void cancelDownload() {
        UpdateDownloader dl = downloader;
        if (dl != null) dl.cancel();
    }

    // ---------- install (online) ----------

    /** True when the activity is neither finishing nor destroyed. */
    private static boolean isForeground(Activity a) {
        return !a.isFinishing() && !a.isDestroyed();
    }

    private static void install(Activity activity) {
        File file = apk;
        // A missing file drops back to AVAILABLE, so the next click offers the download again.
        if (file == null || !file.isFile()) { state = State.AVAILABLE; return; }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String title = info != null ? info.versionName : "新版本";
        final Activity a = activity;
        final File dest = file;
        // Single-element arrays give the lambdas shared mutable state. cancelled also stops go
        // from running twice, via both the button and the tick.
        final boolean[] cancelled = {false};
        final Runnable[] tick = new Runnable[1];
        final UpdateDialog[] dlg = new UpdateDialog[1];
        final Runnable go = () -> {
            if (cancelled[0]) return;
            // Set before dismissing, so the dismiss callback sees the countdown as already
            // handled.
            cancelled[0] = true;
            MAIN.removeCallbacks(tick[0]);
            if (dlg[0] != null) dlg[0].dismiss();
            // Armed before the installer launches.
            UpdateRelaunchReceiver.arm(a);
            if (!UpdateInstaller.install(a, dest))
                toast(a, "无法调起系统安装器，请重新下载或使用 U 盘安装");
        };
        dlg[0] = new UpdateDialog(a, "即将安装 " + title,
                countdownText(INSTALL_COUNTDOWN), /*detailsMono*/ true,
                () -> { if (!cancelled[0]) { cancelled[0] = true; MAIN.removeCallbacks(tick[0]); } },
                new UpdateDialog.Btn("取消", false, null),
                new UpdateDialog.Btn("立即安装", true, go));
        final long total = INSTALL_COUNTDOWN * 1000L;
        // uptimeMillis is monotonic, so wall-clock changes cannot skip or stall the countdown.
        final long start = SystemClock.uptimeMillis();
        tick[0] = new Runnable() {
            @Override public void run() {
                if (cancelled[0]) return;
                long elapsed = SystemClock.uptimeMillis() - start;
                if (elapsed >= total) { go.run(); return; }
                // 2100 ms left shows 3 and 100 ms shows 1. 0 is never shown, because go runs once
                // elapsed reaches total.
                int secs = (int) Math.ceil((total - elapsed) / 1000.0);
                dlg[0].setProgress(elapsed / (float) total, countdownText(secs));
                MAIN.postDelayed(this, 100);
            }
        };
        MAIN.post(tick[0]);
    }

    private static String countdownText(int secs) {
        return secs + " 秒后进入系统安装，选「继续更新」，装好后按「打开」即可。";
    }

    // ---------- install permission resume ----------

    /** Once the install permission is granted, continue installing the APK
     *  held in {@code UpdateInstaller.pending}. */
    private static void resumePendingInstall(Activity activity) {
        File p = UpdateInstaller.pending;
        if (p == null) return;
        // While the permission is still missing, pending is kept so the next resume retries.
        if (Build.VERSION.SDK_INT >= 26
                && !activity.getPackageManager().canRequestPackageInstalls()) return;
        // Cleared before installing. UpdateInstaller.install sets it again if the permission was
        // revoked.
        UpdateInstaller.pending = null;
        if (p.isFile()) UpdateInstaller.install(activity, p);
    }

    // ---------- toasts ----------

    private static void toast(Activity activity, String msg) {
        try { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); }
        catch (Throwable ignored) {}
    }

    private static void safeToast(Activity activity, String msg) { toast(activity, msg); }
}
