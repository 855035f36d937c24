package ink.pengfei.lvguo.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 读取已安装的版本，并从 {@link UpdateConfig#feedUrl()} 拉取版本信息：
 * {"versionCode":…,"versionName":…,"url":…,"size":…,"sha256":…,"notes":…,"quiet":…}。
 * 相对的 url 按版本信息地址解析。
 */
final class UpdateChecker {

    private UpdateChecker() {}

    /** 一次检查的结果：ok 表示拿到了版本信息；info 仅在有更新的版本时非空。 */
    static final class Result {
        final boolean ok;
        final UpdateInfo info;

        Result(boolean ok, UpdateInfo info) {
            this.ok = ok;
            this.info = info;
        }
    }

    /** 已安装的 versionCode；读取失败时为 0。 */
    static int versionCode(Context context) {
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? (int) p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** 已安装的 versionName；读取失败时为 null。 */
    static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** 在后台线程调用。网络或格式错误返回 ok=false。 */
    static Result check(Context context) {
        String feed = UpdateConfig.feedUrl();
        if (feed == null) return new Result(false, null);
        try {
            JSONObject o = new JSONObject(get(feed));
            int code = o.getInt("versionCode");
            if (code <= versionCode(context)) return new Result(true, null);
            String url = new URL(new URL(feed), o.getString("url")).toString();
            return new Result(true, new UpdateInfo(code, o.optString("versionName", String.valueOf(code)),
                    url, o.optLong("size", 0), o.optString("sha256", ""),
                    o.optString("notes", ""), o.optBoolean("quiet", false)));
        } catch (Exception e) {
            return new Result(false, null);
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
