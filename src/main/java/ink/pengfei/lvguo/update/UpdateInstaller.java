package ink.pengfei.lvguo.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import ink.pengfei.lvguo.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Install downloaded APK online: launch the system installer via a
 * FileProvider content URI as the primary path, falling back to a
 * PackageInstaller session only if the system installer can't be launched.
 */
final class UpdateInstaller {

    private static final String MIME_APK = "application/vnd.android.package-archive";

    /** APK awaiting the install-permission (unknown sources) grant — resumed
     *  on onResume. Survives Activity recreation. */
    static volatile File pending;

    private UpdateInstaller() {}

    /** Install {@code apk} via the system installer; PackageInstaller
     *  session as last resort. Returns true if some installer UI launched.
     *  On API 26+ first ensures the "install unknown apps" permission;
     *  the APK is held in {@code pending} and installed when the user
     *  returns from settings (see {@code UpdateManager.resumePendingInstall}). */
    static boolean install(Activity activity, File apk) {
        // A true result also covers the case where only the "install unknown apps" settings screen
        // was opened, so the session fallback runs only when no screen could be started at all.
        if (systemInstall(activity, apk)) return true;
        return sessionInstall(activity, apk);
    }

    private static boolean systemInstall(Activity activity, File apk) {
        try {
            // A missing or empty file returns false, and sessionInstall rejects it too.
            if (apk == null || !apk.isFile() || apk.length() <= 0) return false;
            if (Build.VERSION.SDK_INT >= 26
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                // Stored before leaving for settings so resumePendingInstall can finish the
                // install on return. Returning true keeps the session path from also starting.
                pending = apk;
                Toast.makeText(activity,
                        "请允许安装未知应用，返回后自动继续", Toast.LENGTH_LONG).show();
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                // The system installer follows once the user grants the
                // permission and returns.
                return true;
            }
            // Cleared once the permission is held, so a later resume does not reinstall this file.
            pending = null;
            Uri uri = UpdateFileProvider.uriFor(activity, apk);
            // 1) ACTION_VIEW + FileProvider URI.
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, MIME_APK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (startIfHandled(activity, view)) return true;
            // 2) Below API 24: try a file:// URI in app-specific external
            //    storage.
            if (Build.VERSION.SDK_INT < 24) {
                File pub = publishToExternal(activity, apk);
                if (pub != null) {
                    Intent v2 = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(pub), MIME_APK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (startIfHandled(activity, v2)) return true;
                }
            }
            // 3) INSTALL_PACKAGE with scoped grant.
            Intent ip = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(uri)
                    .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (startIfHandled(activity, ip)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** True when {@code intent} has a handler and was started. */
    private static boolean startIfHandled(Activity activity, Intent intent) {
        try {
            // Checking for a handler first lets the next strategy run instead of startActivity
            // throwing.
            if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
            activity.startActivity(intent);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /** Copy {@code apk} into app-specific external files dir and return
     *  the new File (for a file:// ACTION_VIEW fallback). Returns null
     *  on any I/O error. */
    private static File publishToExternal(Activity activity, File apk) {
        try {
            File dir = activity.getExternalFilesDir("updates");
            if (dir == null) return null;
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File dest = new File(dir, apk.getName());
            // A same-size copy is reused without copying again. Only the length is compared.
            if (dest.isFile() && dest.length() == apk.length()) return dest;
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return dest;
        } catch (Throwable ignored) { return null; }
    }

    /** Called by the BroadcastReceiver: falls back to the Activity-context
     *  system installer for the last session APK. */
    static void fallbackFromReceiver(Context context) {
        // lastApk is written only by sessionInstall, so this has a file only after a session
        // attempt.
        File apk = lastApk;
        Activity act = App.topActivity();
        if (apk == null || !apk.isFile() || act == null) return;
        // systemInstall starts activities, so it runs on the UI thread of the current top activity
        // rather than through the receiver's context.
        act.runOnUiThread(() -> systemInstall(act, apk));
    }

    // --- PackageInstaller session fallback ---

    static volatile File lastApk;

    private static boolean sessionInstall(Activity activity, File apk) {
        // Recorded before any validation, so the receiver fallback always targets the most recent
        // attempt.
        lastApk = apk;
        if (apk == null) return false;
        try {
            if (!apk.isFile() || apk.length() <= 0) return false;
            PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            try {
                params.setAppPackageName(activity.getPackageName());
            } catch (Throwable ignored) {}
            int id = pi.createSession(params);
            PackageInstaller.Session session = pi.openSession(id);
            try {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0,
                             apk.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // Flushes the written bytes to disk before the stream closes and the session
                    // commits.
                    session.fsync(out);
                }
                Intent recv = new Intent(
                        activity.getApplicationContext(), UpdateInstallReceiver.class);
                // API 31+ requires an explicit mutability flag. A mutable intent lets the
                // installer add its status extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 31
                        ? PendingIntent.FLAG_MUTABLE : 0);
                // The session id is used as the request code, so each session gets its own
                // PendingIntent instead of overwriting another session's.
                PendingIntent pending = PendingIntent.getBroadcast(
                        activity.getApplicationContext(), id, recv, flags);
                session.commit(pending.getIntentSender());
            } catch (Throwable t) {
                // On any failure the session is abandoned so its staged data is discarded, and
                // install reports false.
                try { session.abandon(); } catch (Throwable ignored) {}
                try { session.close(); } catch (Throwable ignored) {}
                return false;
            }
            try { session.close(); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
