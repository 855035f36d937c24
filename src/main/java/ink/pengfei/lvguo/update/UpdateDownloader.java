package ink.pengfei.lvguo.update;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/** 把安装包下载到 update-<code>.apk.part，校验大小与 SHA-256 后改名为 update-<code>.apk。 */
final class UpdateDownloader {

    /** 下载进度：已下载字节与总字节。 */
    interface Progress { void onProgress(long done, long total); }

    private volatile boolean cancelled;
    private volatile HttpURLConnection conn;

    UpdateDownloader() {}

    /** 安装包所在目录（应用私有），UpdateFileProvider 只提供这里的文件。 */
    static File dir(Context context) {
        File d = new File(context.getFilesDir(), "update");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** 在后台线程调用。成功返回已校验的安装包；取消或校验失败返回 null，网络错误抛出。 */
    File download(Context context, UpdateInfo info, Progress progress) throws IOException {
        File dir = dir(context);
        File part = new File(dir, info.fileName() + ".part");
        File dest = new File(dir, info.fileName());
        HttpURLConnection c = (HttpURLConnection) new URL(info.url).openConnection();
        conn = c;
        try {
            if (cancelled) return null;
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setUseCaches(false);
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : info.size;
            long done = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while (!cancelled && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    progress.onProgress(done, total);
                }
            }
        } catch (IOException e) {
            part.delete();
            // cancel() disconnects, which makes the read throw; that ends as a cancel, not an error.
            if (cancelled) return null;
            throw e;
        } finally {
            c.disconnect();
            conn = null;
        }
        // A corrupt or truncated file is refused and removed.
        if (cancelled || !verify(part, info)) { part.delete(); return null; }
        dest.delete();
        return part.renameTo(dest) ? dest : null;
    }

    void cancel() {
        cancelled = true;
        HttpURLConnection c = conn;
        if (c != null) {
            try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    boolean isCancelled() { return cancelled; }

    /** 文件大小与 SHA-256 都与版本信息一致才算通过；缺少 SHA-256 的版本不予安装。 */
    static boolean verify(File file, UpdateInfo info) {
        if (file == null || !file.isFile() || info.sha256.isEmpty()) return false;
        if (info.size > 0 && file.length() != info.size) return false;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString().equalsIgnoreCase(info.sha256.trim());
        } catch (Exception e) {
            return false;
        }
    }
}
