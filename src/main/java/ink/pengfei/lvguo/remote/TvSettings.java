/*
 * Builds the settings page the phone remote shows and applies the changes it sends back. all()
 * reads current values from preferences and from the playback, danmaku, care, rest, theme, cache
 * and history helpers, and wraps them in titled groups of typed items serialised as JSON. set()
 * takes an item key and a raw value, clamps or validates it, stores it, pushes visible effects to
 * the TV's activities on their UI thread, and returns a fresh all() so the phone redraws from
 * stored state. Choice values travel as indices, and the arrays that supply the labels also bound
 * the indices set() accepts.
 */
package ink.pengfei.lvguo.remote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.PlaybackHostActivity;
import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.care.WatchCare;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.media.VideoCache;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.RootActivity;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.AmbientLight;
import ink.pengfei.lvguo.ui.widget.DanmakuView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Structured settings for the phone remote; the TV keeps the values and execution. */
public final class TvSettings {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private TvSettings() { }

    /**
     * Builds the whole settings tree from scratch on every call, so the phone always sees values
     * read back from storage rather than echoed input; the result is a single object whose
     * "groups" array keeps display order.
     */
    public static JSONObject all() throws Exception {
        String version = "";
        try {
            PackageInfo info = App.ctx().getPackageManager()
                    .getPackageInfo(App.ctx().getPackageName(), 0);
            // Only the text before the first hyphen is shown; if the package lookup fails, the
            // about row shows an empty version.
            version = info.versionName.split("-")[0];
        } catch (Exception ignored) { }
        long video = VideoCache.usedBytes(App.ctx());
        long image = ImageLoader.diskBytes();
        // The clone keeps the shared THEME constant unchanged when the time-window label is
        // appended to the fourth entry below.
        String[] themes = THEME.clone();
        if (Ui.savedMode() == 3) {
            themes[3] += " · " + Ui.darkWindowLabel();
        }
        // The dark start and end pickers appear only when the saved theme is index 3, the
        // time-period mode; in any other mode the group holds just the theme choice.
        JSONObject appearance = Ui.savedMode() == 3
                ? group("外观", null,
                        choice("theme", "界面主题", themes, Ui.savedMode(), null),
                        time("dark_start", "深色开始", Ui.darkStart(), Ui.clock(Ui.darkStart()), null),
                        time("dark_end", "深色结束", Ui.darkEnd(),
                                (Ui.darkEnd() <= Ui.darkStart() ? "次日 " : "")
                                        + Ui.clock(Ui.darkEnd()), null))
                : group("外观", null,
                        choice("theme", "界面主题", themes, Ui.savedMode(), null));
        List<Store.Item> history = Store.history();
        List<String[]> historyFacts = new ArrayList<>();
        // The count and the first history item's title become the detail rows of the records menu
        // further down.
        historyFacts.add(new String[]{"看过的剧", history.size() + " 部"});
        if (!history.isEmpty()) {
            String title = history.get(0).title;
            // A null or empty title is shown as a dash.
            historyFacts.add(new String[]{"最近在看",
                    title == null || title.isEmpty() ? "—" : title});
        }
        // Group order here is the order the phone renders; the appearance group built above is
        // inserted after the TV group.
        JSONArray groups = new JSONArray()
                .put(group("播放", null,
                        choice("quality", "默认画质", QUALITY, qualityIndex(), null),
                        toggle("autoplay", "自动连播",
                                App.prefs().getBoolean("autoplay_next", true), null),
                        toggle("speedlock", "保持倍速",
                                App.prefs().getBoolean("speed_lock", false), null),
                        choice("ambient", "环境光", AmbientLight.LABELS,
                                AmbientLight.level(),
                                "竖屏剧把画面边缘实时延展到两侧，整屏像一块横屏"),
                        toggle("home_preview", "首页预告",
                                App.prefs().getBoolean("home_preview", true),
                                "焦点停在一部剧上，大海报直接静音播放")))
                .put(group("弹幕", null,
                        toggle("dm_on", "弹幕显示", DanmakuView.enabled(), null),
                        choice("dm_speed", "弹幕速度", DanmakuView.SPEED_LABELS,
                                DanmakuView.speedIndex(), null),
                        choice("dm_size", "弹幕字号", DanmakuView.SIZE_LABELS,
                                DanmakuView.sizeIndex(), null),
                        choice("dm_lines", "显示行数", DanmakuView.LINES_LABELS,
                                DanmakuView.linesIndex(), "最多同时显示几行；选「不限」按画面大小自动排"),
                        choice("dm_place", "显示位置", DanmakuView.PLACE_LABELS,
                                DanmakuView.placeIndex(), "选了行数上限后，这几行放在弹幕区的顶部、中部还是底部"),
                        choice("dm_alpha", "弹幕透明", alphaLabels(),
                                DanmakuView.alphaIndex(), null)))
                .put(group("提醒", "仅在播放时提示。",
                        toggle("care_remind", "久看提醒", WatchCare.remindOn(),
                                "连续观看每满 1 小时提示一次"),
                        choice("care_clock", "整点报时", clockLabels(),
                                indexOf(WatchCare.CLOCK_OPTIONS, WatchCare.clockStep()), null)))
                .put(group("休息", "休息时段内无法使用应用与手机遥控。",
                        toggle("rest_on", "强制休息", RestMode.enabled(), null),
                        range("rest_range", "休息时段", RestMode.startMinute(),
                                RestMode.endMinute(), RestMode.windowLabel()),
                        choice("rest_warn", "提前预告", warnLabels(),
                                indexOf(RestMode.WARN_OPTIONS, RestMode.warnSeconds()), null)))
                .put(group("这台电视",
                        "手机遥控可访问账号资料与观看记录。公共或不可信网络下，请在电视「设置 → 遥控」设置遥控密码。",
                        info("tv_name", "电视名称", App.tvName()),
                        info("tv_addr", "连接地址",
                                LocalService.address() == null ? "未连网"
                                        : LocalService.address()
                                        .replace("http://", "").replaceAll("/$", "")),
                        info("remote_pwd", "遥控密码",
                                RemoteAuth.hasPassword() ? "已设置" : "未设置"),
                        menu("phone_app", "手机版果多", "免扫码",
                                "同一 Wi-Fi 下自动找到这台电视，绑定一次即可遥控",
                                new String[][]{{"pair_qr", "在电视上显示二维码", ""}})))
                .put(appearance)
                .put(group("数据", null,
                        facts(menu("cache", "缓存占用", formatMegabytes(video + image),
                                "清理不影响收藏和观看记录",
                                new String[][]{{"cache_clear", "清理缓存", ""}}),
                                new String[][]{{"视频片段", formatMegabytes(video)},
                                        {"封面图片", formatMegabytes(image)}}),
                        facts(menu("records", "观看记录", history.size() + " 部",
                                "与手机红果 App 同步",
                                new String[][]{{"history_clear", "清空观看记录",
                                        "将同步清空红果 App 的观看历史。"}}),
                                historyFacts.toArray(new String[0][]))))
                .put(group("关于", null,
                        menu("about", "关于果多", version, null, new String[0][]),
                        link("repo", "项目仓库", REPO_TEXT, REPO_URL)));
        return new JSONObject().put("groups", groups);
    }

    /**
     * Shown on the about group's link item.
     */
    public static final String REPO_URL = "https://git.example/example-dev/GuoDuo";
    public static final String REPO_TEXT = "example-dev/GuoDuo";
    static final String[] RESUME = {"询问", "直接继续", "不提示"};
    static final String[] QUALITY_IDS = {"1080p", "720p", "540p", "480p", "360p"};
    static final String[] QUALITY = {"1080P 超清", "720P 高清", "540P 标清", "480P 流畅", "360P 省流"};
    static final String[] THEME = {"跟随系统", "浅色", "深色", "按时间段"};
    static final String[] ON_OFF = {"开启", "关闭"};

    /**
     * Maps the stored quality id to its index in QUALITY_IDS, for example "540p" gives 2; a
     * missing or unknown id gives 1, the index of the "720p" default.
     */
    private static int qualityIndex() {
        String current = App.prefs().getString("quality", "720p");
        for (int i = 0; i < QUALITY_IDS.length; i++) if (QUALITY_IDS[i].equals(current)) return i;
        return 1;
    }

    /**
     * Each label is the alpha value with a percent sign, index-aligned with DanmakuView.ALPHAS so
     * the chosen index can be stored as is.
     */
    private static String[] alphaLabels() {
        int length = DanmakuView.ALPHAS.length;
        String[] labels = new String[length];
        for (int i = 0; i < length; i++) labels[i] = DanmakuView.ALPHAS[i] + "%";
        return labels;
    }

    /**
     * Labels are index-aligned with RestMode.WARN_OPTIONS; set() stores the option at the chosen
     * index.
     */
    private static String[] warnLabels() {
        int length = RestMode.WARN_OPTIONS.length;
        String[] labels = new String[length];
        for (int i = 0; i < length; i++) labels[i] = RestMode.warnLabel(RestMode.WARN_OPTIONS[i]);
        return labels;
    }

    /**
     * Labels are index-aligned with WatchCare.CLOCK_OPTIONS, matching the clamp in the care_clock
     * branch of set().
     */
    private static String[] clockLabels() {
        int length = WatchCare.CLOCK_OPTIONS.length;
        String[] labels = new String[length];
        for (int i = 0; i < length; i++) labels[i] = WatchCare.clockLabel(WatchCare.CLOCK_OPTIONS[i]);
        return labels;
    }

    /**
     * A choice item carries the option labels plus the selected index; a null hint becomes an
     * empty string so the phone always receives the field.
     */
    private static JSONObject choice(String key, String title, String[] options,
                                     int value, String hint) throws Exception {
        return new JSONObject().put("key", key).put("type", "choice")
                .put("title", title).put("options", new JSONArray(Arrays.asList(options)))
                .put("value", value).put("hint", hint == null ? "" : hint);
    }
    private static JSONObject toggle(String key, String title, boolean value, String hint)
            throws Exception {
        return new JSONObject().put("key", key).put("type", "toggle").put("title", title)
                .put("value", value).put("hint", hint == null ? "" : hint);
    }
    /**
     * A time item sends the minute-of-day value for editing together with preformatted display
     * text.
     */
    private static JSONObject time(String key, String title, int value, String text, String hint)
            throws Exception {
        return new JSONObject().put("key", key).put("type", "time").put("title", title)
                .put("value", value).put("text", text).put("hint", hint == null ? "" : hint);
    }
    /**
     * Unlike the other item builders, a range item has no hint field; it sends both bounds and a
     * display text.
     */
    private static JSONObject range(String key, String title, int start, int end, String text)
            throws Exception {
        return new JSONObject().put("key", key).put("type", "range").put("title", title)
                .put("start", start).put("end", end).put("text", text);
    }
    private static JSONObject info(String key, String title, String text) throws Exception {
        return new JSONObject().put("key", key).put("type", "info")
                .put("title", title).put("text", text);
    }
    private static JSONObject action(String key, String title, String confirm) throws Exception {
        return new JSONObject().put("key", key).put("type", "action")
                .put("title", title).put("confirm", confirm);
    }
    private static JSONObject link(String key, String title, String text, String url)
            throws Exception {
        return new JSONObject().put("key", key).put("type", "link")
                .put("title", title).put("text", text).put("url", url);
    }
    /**
     * Items are added in argument order; a null footer becomes an empty string.
     */
    private static JSONObject group(String title, String foot, JSONObject... items)
            throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) array.put(item);
        return new JSONObject().put("title", title).put("foot", foot == null ? "" : foot)
                .put("items", array);
    }
    /**
     * Each action row is {key, title, confirm}; a row with only two entries gets an empty confirm
     * text. The empty "facts" array is created here so facts() can fill it later.
     */
    private static JSONObject menu(String key, String title, String text, String hint,
                                   String[][] actions) throws Exception {
        JSONArray array = new JSONArray();
        for (String[] action : actions) {
            array.put(new JSONObject().put("key", action[0]).put("title", action[1])
                    .put("confirm", action.length > 2 ? action[2] : ""));
        }
        return new JSONObject().put("key", key).put("type", "menu").put("title", title)
                .put("text", text).put("hint", hint == null ? "" : hint)
                .put("actions", array).put("facts", new JSONArray());
    }
    /**
     * Appends label/value pairs to the item's existing "facts" array in place and returns the same
     * object, so it only works on items built by menu(); getJSONArray throws when that array is
     * absent.
     */
    private static JSONObject facts(JSONObject item, String[][] facts) throws Exception {
        JSONArray array = item.getJSONArray("facts");
        for (String[] fact : facts) array.put(new JSONArray().put(fact[0]).put(fact[1]));
        return item;
    }

    /**
     * Converts bytes to binary megabytes: 104857 bytes is just under 0.1 and gives "0 MB", 5242880
     * gives "5.0 MB", and 16357785 (about 15.6) gives "16 MB". Locale.US keeps a dot as the
     * decimal separator.
     */
    private static String formatMegabytes(long bytes) {
        double megabytes = bytes / (1024d * 1024d);
        if (megabytes < 0.1d) return "0 MB";
        return String.format(Locale.US, megabytes < 10d ? "%.1f MB" : "%.0f MB", megabytes);
    }

    private interface OnRoot { void run(RootActivity root); }

    /**
     * Posts the action to the current RootActivity's UI thread; nothing happens when there is no
     * root, and the action is skipped if the root started finishing before it ran. The action may
     * run after set() has already returned.
     */
    private static void onTv(OnRoot action) {
        final RootActivity root = RootActivity.current();
        if (root == null) return;
        root.runOnUiThread(() -> { if (!root.isFinishing()) action.run(root); });
    }

    /**
     * Dispatches on the item key; every branch either saves a value or throws, and the fresh
     * snapshot from all() is returned only on success. An unknown key throws before anything is
     * stored.
     */
    public static JSONObject set(String key, Object value) throws Exception {
        SharedPreferences prefs = App.prefs();
        SharedPreferences.Editor editor = prefs.edit();
        // Only JSON numbers yield an index; any other value, including the string "2", gives 0,
        // which clamp then maps to the first option.
        int raw = value instanceof Number ? ((Number) value).intValue() : 0;
        // A boolean is used as is; otherwise only text equal to "true" counts as on, so the number
        // 1 reads as off.
        boolean on = value instanceof Boolean
                ? (Boolean) value : "true".equals(String.valueOf(value));
        switch (key) {
            case "care_remind":
                WatchCare.setRemindOn(on);
                break;
            case "care_clock":
                // Out-of-range indices are clamped to the ends, so -3 selects the first option and
                // 99 the last.
                WatchCare.setClock(WatchCare.CLOCK_OPTIONS[clamp(raw, WatchCare.CLOCK_OPTIONS.length)]);
                break;
            case "rest_on":
                // Every rest-mode branch checks the lock first, so a locked window rejects the
                // change before anything is written.
                requireRestEditable();
                RestMode.setEnabled(on);
                // Applies the new state on the TV at once, so enabling inside the window takes
                // effect immediately.
                enforceRestOnTv();
                break;
            case "rest_warn":
                requireRestEditable();
                RestMode.setWarn(RestMode.WARN_OPTIONS[clamp(raw, RestMode.WARN_OPTIONS.length)]);
                break;
            case "rest_start": {
                // start == end would leave an empty window, so it is rejected.
                requireRestEditable();
                int start = minuteOfDay(value);
                // The new start is compared with the saved end, since only one bound changes here.
                if (start == RestMode.endMinute())
                    throw new IOException("开始和结束时间不能相同");
                RestMode.setStart(start);
                enforceRestOnTv();
                break;
            }
            case "rest_end": {
                requireRestEditable();
                int end = minuteOfDay(value);
                if (end == RestMode.startMinute())
                    throw new IOException("开始和结束时间不能相同");
                RestMode.setEnd(end);
                enforceRestOnTv();
                break;
            }
            case "rest_range": {
                requireRestEditable();
                // Expects "start,end" in minutes, for example "1320,420" for 22:00 to 07:00 the
                // next day; both parts are parsed and checked before either is saved, so bad input
                // leaves the stored window unchanged.
                String[] parts = String.valueOf(value).split(",");
                if (parts.length != 2) throw new IOException("时间无效");
                int start = minuteOfDay(parts[0].trim());
                int end = minuteOfDay(parts[1].trim());
                if (start == end) throw new IOException("开始和结束时间不能相同");
                RestMode.setStart(start);
                RestMode.setEnd(end);
                enforceRestOnTv();
                break;
            }
            // The stored value is limited to 0..2.
            case "resume": editor.putInt("resume_on_launch", clamp(raw, 3)).apply(); break;
            case "quality": editor.putString("quality", QUALITY_IDS[clamp(raw, QUALITY_IDS.length)]).apply(); break;
            case "ambient":
                editor.putInt("ambient_level", clamp(raw, AmbientLight.LEVELS.length)).apply();
                onTv(RootActivity::applyAmbient);
                // A player host shown above the RootActivity is not reached by onTv,
                // so it is updated separately.
                final Activity visible = App.topActivity();
                // The identity check avoids applying twice when the root activity is itself the
                // top activity.
                if (visible instanceof PlaybackHostActivity && visible != RootActivity.current())
                    visible.runOnUiThread(((PlaybackHostActivity) visible)::applyAmbient);
                break;
            case "autoplay":
                // While something is playing, the change goes to the player as a live command and
                // the preference is not written here; otherwise, or if the command fails, the
                // preference is stored directly.
                if (!live("autoplay", on)) editor.putBoolean("autoplay_next", on).apply();
                break;
            case "home_preview":
                editor.putBoolean("home_preview", on).apply();
                break;
            case "speedlock":
                if (!live("speedLock", on)) editor.putBoolean("speed_lock", on).apply();
                break;
            case "dm_on":
                // commit(), not apply(): the value is written synchronously before
                // the danmaku view is told to reload it.
                editor.putBoolean("dm_on", on).commit(); PlaybackControl.danmakuChanged(); break;
            case "dm_speed":
                editor.putInt("dm_speed", clamp(raw, DanmakuView.SPEED_LABELS.length)).commit(); PlaybackControl.danmakuChanged(); break;
            case "dm_size":
                editor.putInt("dm_size", clamp(raw, DanmakuView.SIZE_LABELS.length)).commit(); PlaybackControl.danmakuChanged(); break;
            case "dm_lines":
                editor.putInt("dm_lines", clamp(raw, DanmakuView.LINES.length)).commit(); PlaybackControl.danmakuChanged(); break;
            case "dm_place":
                editor.putInt("dm_place", clamp(raw, DanmakuView.PLACE_LABELS.length)).commit(); PlaybackControl.danmakuChanged(); break;
            case "dm_alpha":
                editor.putInt("dm_alpha", clamp(raw, DanmakuView.ALPHAS.length)).commit(); PlaybackControl.danmakuChanged(); break;
            case "theme":
                // The saved mode is clamped to 0..3, the indices of THEME.
                Ui.saveMode(clamp(raw, THEME.length));
                onTv(root -> root.applyThemeInPlace("theme"));
                break;
            case "dark_start":
            case "dark_end": {
                // Only the named bound changes; the other keeps its saved value.
                int start = "dark_start".equals(key) ? minuteOfDay(value) : Ui.darkStart();
                int end = "dark_end".equals(key) ? minuteOfDay(value) : Ui.darkEnd();
                if (start == end) throw new IOException("开始和结束时间不能相同");
                Ui.saveDarkWindow(start, end);
                // The window affects the screen only in time-period mode, so the theme is
                // refreshed only then.
                if (Ui.savedMode() == 3)
                    onTv(root -> root.applyThemeInPlace("theme"));
                break;
            }
            case "rail_labels":
                editor.putBoolean("rail_labels", on).apply();
                onTv(RootActivity::applyRailLabels);
                break;
            case "history_clear":
                Store.clearHistory();
                break;
            case "pair_qr":
                // Over a player the code opens on the player, where it can be seen.
                onTv(root -> Pairing.show(App.topActivity() instanceof PlaybackHostActivity
                        ? App.topActivity() : root));
                break;
            case "cache_clear":
                // Disk and memory image caches and the video cache are all cleared; the returned
                // snapshot then reports the new sizes.
                ImageLoader.clearDisk();
                ImageLoader.clearMemory();
                VideoCache.clear(App.ctx());
                break;
            default:
                throw new IOException("未知设置项");
        }
        return all();
    }

    /**
     * Limits an index to 0..length-1; for example clamp(7, 5) gives 4 and clamp(-1, 5) gives 0.
     */
    private static int clamp(int value, int length) { return Math.max(0, Math.min(length - 1, value)); }

    private static void enforceRestOnTv() {
        onTv(RestMode::enforce);
    }

    /** Minutes since midnight from a JSON number or numeric string; throws if out of range. */
    private static int minuteOfDay(Object value) throws IOException {
        // Numbers are truncated by intValue, so 90.7 becomes 90; strings must be plain integers,
        // and text such as "22:00" parses to -1 and is rejected.
        int minute;
        if (value instanceof Number) {
            minute = ((Number) value).intValue();
        } else {
            try { minute = Integer.parseInt(String.valueOf(value)); }
            catch (NumberFormatException e) { minute = -1; }
        }
        // Accepts 0 through 1439, the minutes of one day.
        if (minute < 0 || minute >= 24 * 60) throw new IOException("时间无效");
        return minute;
    }

    /**
     * A value not in the options falls back to index 0, so the phone still receives a valid
     * selection.
     */
    private static int indexOf(int[] options, int value) {
        for (int i = 0; i < options.length; i++) if (options[i] == value) return i;
        return 0;
    }

    /** Rejects rest-mode changes while RestMode is locked. */
    private static void requireRestEditable() throws IOException {
        if (RestMode.locked()) throw new IOException("休息中，暂不可修改");
    }

    /**
     * Returns true only when the playback status reports "playing" and the command call does not
     * throw; any exception counts as not applied, so the caller stores the preference instead.
     */
    private static boolean live(String action, boolean value) {
        try {
            if (!PlaybackControl.status().optBoolean("playing")) return false;
            PlaybackControl.command(action, new JSONObject().put("enabled", value));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
