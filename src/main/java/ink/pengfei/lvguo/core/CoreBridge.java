/*
 * Wraps the native core. init loads the library through CoreLoader, checks the ABI version, and
 * passes the data directory and saved update-channel preferences to nativeInit. It then caches the
 * reported version, target and media base URL. After a successful init, call sends an action name
 * with JSON parameters and unwraps the {"ok","data"|"error"} envelope into the data object or an
 * IOException. callQuiet turns any failure into null. Until init succeeds, call throws.
 */
package ink.pengfei.lvguo.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 核心 JNI 桥。
 *
 * <p>{@link #nativeCall(String, String)} 按 action 名与参数 JSON 调用核心，返回
 * {@code {"ok","data"|"error"}} 形式的 JSON 响应。本类负责加载库、
 * 初始化运行时、按 action 名调用并解包响应。
 */
public final class CoreBridge {
    private static final String TAG = "LvguoCoreBridge";

    /** 桥接协议版本：核心 ABI 版本须等于此。 */
    public static final int EXPECTED_ABI_VERSION = 1;
    private static final String PREF_UPDATE_MODE = "core_update_mode";
    private static final String PREF_UPDATE_URL = "core_update_custom_url";

    /**
     * Set only after nativeInit reports ok, so a failed init leaves it false and a later init call
     * runs the whole sequence again.
     */
    private static volatile boolean initialized;
    private static volatile String version = "";
    private static volatile String target = "";
    private static volatile String mediaBaseUrl = "";

    private CoreBridge() {}

    public static native int nativeAbiVersion();
    public static native String nativeInit(String options);
    public static native String nativeCall(String action, String paramsJson);
    public static native String nativeVersion();
    public static native void nativeShutdown();

    /**
     * 初始化核心运行时（数据目录、更新渠道偏好）。
     * 可重复调用（幂等）。
     *
     * @throws IllegalStateException 核心 ABI 版本读取失败
     */
    public static synchronized void init(Context context) {
        if (initialized) return;
        CoreLoader.ensureLoaded(context);

        // ABI 校验：读取失败或不符且来自热更时，作废热更核心
        int abi;
        try {
            // Throwable is caught so that a link error from a library lacking this symbol is
            // handled the same as other failures.
            abi = nativeAbiVersion();
        } catch (Throwable t) {
            if (CoreLoader.isLoadedFromHot()) CoreLoader.invalidateHot(context);
            throw new IllegalStateException("Core ABI 读取失败: " + t.getMessage(), t);
        }
        // A mismatch only invalidates a hot core and logs. Initialization continues with the
        // library already in the process, and the deleted files matter only on the next launch.
        if (abi != EXPECTED_ABI_VERSION) {
            if (CoreLoader.isLoadedFromHot()) CoreLoader.invalidateHot(context);
            Log.w(TAG, "Core ABI 不匹配: got=" + abi + " expected=" + EXPECTED_ABI_VERSION);
        }

        SharedPreferences prefs = context.getSharedPreferences("lvguo", Context.MODE_PRIVATE);
        JSONObject options = new JSONObject();
        try {
            options.put("dataDir", context.getFilesDir().getAbsolutePath());
            options.put("hostKind", "android-tv");
            options.put("lowMemory", true);
            String updateMode = prefs.getString(PREF_UPDATE_MODE, "");
            String customUrl = prefs.getString(PREF_UPDATE_URL, "");
            if (updateMode != null && !updateMode.isEmpty()) {
                options.put("updateMode", updateMode);
            }
            if (customUrl != null && !customUrl.isEmpty()) {
                options.put("customUpdateUrl", customUrl);
            }
        } catch (Exception ignored) { }

        String raw = nativeInit(options.toString());
        try {
            // A null response parses as an empty object, which fails the ok check below and is
            // logged as an init failure.
            JSONObject response = new JSONObject(raw == null ? "{}" : raw);
            if (!response.optBoolean("ok", false)) {
                Log.e(TAG, response.optString("error", "Core 初始化失败"));
                return;
            }
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                version = data.optString("version", "");
                target = data.optString("target", "");
                mediaBaseUrl = data.optString("mediaBaseUrl", "");
            }
            // 初始化成功：清除热更启动尝试计数
            CoreLoader.markHealthy(context);
            initialized = true;
            Log.i(TAG, "Core 就绪 version=" + version + " target=" + target
                    + " hot=" + CoreLoader.isLoadedFromHot());
        } catch (Exception e) {
            Log.e(TAG, "解析 nativeInit 响应失败: " + raw, e);
        }
    }

    /** 核心版本号（未初始化返回空）。 */
    public static String version() {
        // Prefers the version cached by init. Only when it is empty and init has succeeded is the
        // native call made, and any error yields an empty string.
        if (!version.isEmpty()) return version;
        try {
            return initialized ? nativeVersion() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /** 核心报告的平台键。 */
    public static String target() {
        return target;
    }

    /** 核心报告的本地媒体服务基址。 */
    public static String mediaBaseUrl() {
        return mediaBaseUrl;
    }

    /**
     * 调用核心 action。
     *
     * @return data 字段 JSONObject（无 data 返回空对象）
     * @throws IOException action 错误、核心未初始化或响应解析失败
     */
    public static JSONObject call(String action, JSONObject params) throws IOException {
        if (!initialized) throw new IOException("核心尚未初始化");
        // Null params are sent as an empty JSON object.
        String raw = nativeCall(action, params == null ? "{}" : params.toString());
        if (raw == null || raw.isEmpty()) throw new IOException("核心返回空响应");
        try {
            JSONObject response = new JSONObject(raw);
            if (!response.optBoolean("ok", false)) {
                throw new IOException(response.optString("error", "核心调用失败"));
            }
            JSONObject data = response.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("核心响应解析失败: " + e.getMessage(), e);
        }
    }

    /** 同 {@link #call}，错误吞掉返回 null（记录日志）。 */
    public static JSONObject callQuiet(String action, JSONObject params) {
        try {
            return call(action, params);
        } catch (Throwable t) {
            Log.w(TAG, "action=" + action + " failed: " + t.getMessage());
            return null;
        }
    }

    /** 保存更新渠道偏好（下次 init 注入核心）。 */
    public static void saveUpdateChannelPref(Context context, String mode, String customUrl) {
        SharedPreferences.Editor e =
                context.getSharedPreferences("lvguo", Context.MODE_PRIVATE).edit();
        // A null or empty value removes the key, so the next init leaves that option out.
        if (mode != null && !mode.isEmpty()) e.putString(PREF_UPDATE_MODE, mode);
        else e.remove(PREF_UPDATE_MODE);
        if (customUrl != null && !customUrl.isEmpty()) e.putString(PREF_UPDATE_URL, customUrl);
        else e.remove(PREF_UPDATE_URL);
        e.apply();
    }
}
