/*
 * Builds user-agent strings from a fixed client version plus the device's Android release, default
 * locale, model and build ID. The video variant differs only in its ending: it appends a
 * networking-stack suffix where the plain variant closes with ")".
 */
package ink.pengfei.lvguo.net;

import android.os.Build;

import java.util.Locale;

/** Builds the client user-agent strings. */
public final class RedFruitUserAgent {
    private static final String VERSION_CODE = "74132";
    private static final String TTNET_SUFFIX =
            "; Cronet/TTNetVersion:04657795 2026-01-23 QuicVersion:c67e9834 2025-09-08)";

    private RedFruitUserAgent() {}

    public static String app() {
        return build(false);
    }

    public static String video() {
        return build(true);
    }

    private static String build(boolean video) {
        StringBuilder ua = new StringBuilder();
        ua.append("com.phoenix.read/").append(VERSION_CODE)
                .append(" (Linux; U; Android ").append(Build.VERSION.RELEASE)
                .append("; ").append(Locale.getDefault());
        String model = Build.MODEL;
        // The model and build segments are each left out when empty, so a device with no model
        // gives "...; en_US; Build/XYZ)".
        if (model != null && !model.isEmpty()) ua.append("; ").append(model);
        String build = Build.ID;
        if (build != null && !build.isEmpty()) ua.append("; Build/").append(build);
        if (video) ua.append(TTNET_SUFFIX);
        else ua.append(')');
        return ua.toString();
    }
}
