package ink.pengfei.lvguo.update;

import android.content.Context;

/** 应用自更新的设置：版本信息地址与自动检查间隔。 */
final class UpdateConfig {

    /** 版本信息（JSON）的完整地址，由启动命令设置；未设置时不检查。 */
    static final String URL_PROPERTY = "lvguo.update.url";
    private static final long DEFAULT_INTERVAL = 6 * 60 * 60 * 1000L;

    private UpdateConfig() {}

    /** 版本信息地址；未设置时为 null。 */
    static String feedUrl() {
        String url = System.getProperty(URL_PROPERTY);
        return url == null || url.trim().isEmpty() ? null : url.trim();
    }

    /** 两次静默检查之间的最短间隔（毫秒）。 */
    static long checkInterval(Context context) {
        return DEFAULT_INTERVAL;
    }
}
