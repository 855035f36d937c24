/*
 * Turns account actions into calls to named CoreBridge verbs with JSON arguments: profile, session
 * check, watch history, progress, favourites and reservations. Every list verb returns an object
 * whose items array goes through parseEntries into Entry records. Helpers that take a list call
 * the single-item verb once per element, so an exception partway through leaves the earlier items
 * already applied. Most methods let CoreBridge exceptions propagate, but reportHistory swallows
 * them.
 */
package ink.pengfei.lvguo.net;

import android.util.Log;

import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账号消费端：历史、收藏、预约等交互都经 core 动词完成。
 */
public final class Account {

    private Account() {}

    /** 个人中心：从 core 刷新会话缓存后读取资料。 */
    public static Session.Profile profile() throws Exception {
        // The refresh runs before the read so the returned profile comes from the freshly loaded
        // cache.
        Session.refreshFromCore();
        return Session.profile();
    }

    /** 会话保活：动词 me，返回 loggedIn 判定；异常向上抛，由调用方处理。 */
    public static boolean heartbeat() throws Exception {
        // A missing loggedIn field counts as logged out.
        return CoreBridge.call("me", null).optBoolean("loggedIn", false);
    }

    /** 远端登出：动词 logout（静默调用）。 */
    public static void logoutRemote(String sessionValue) {
        CoreBridge.callQuiet("logout", null);
    }

    /** 取历史列表（core history.list）。 */
    public static List<Entry> history(int count) throws Exception {
        // The limit is clamped to at least 1, so 0 or a negative count still asks for one item.
        JSONObject r = CoreBridge.call("history.list", new JSONObject().put("limit", Math.max(1, count)));
        return parseEntries(r.optJSONArray("items"));
    }

    /** 删除墓碑时间：恒返回空。 */
    public static Map<String, Long> deletedHistoryTimes(List<String> seriesIds) {
        return new HashMap<>();
    }

    /** 删除历史：动词 history.delete，逐条调用。 */
    public static void deleteHistory(List<Store.Item> items) throws Exception {
        if (items == null) return;
        for (Store.Item o : items) {
            // Null items and blank ids are skipped without a call; duplicate ids are sent once
            // each.
            if (o == null || o.seriesId == null || o.seriesId.isEmpty()) continue;
            CoreBridge.call("history.delete", new JSONObject().put("seriesId", o.seriesId));
        }
    }

    /**
     * 进度上报：动词 progress.report，本地已看记录有标题/封面时一并带上。
     */
    public static void uploadProgress(String seriesId, String vid, int episodeIndex,
                                      int positionMs, int durationMs, int episodeCount) throws Exception {
        if (seriesId == null || seriesId.isEmpty()) return;
        // The local watched record only adds an optional title and cover; without one, progress is
        // still reported.
        Store.Item local = Store.watched(seriesId);
        JSONObject args = new JSONObject().put("seriesId", seriesId).put("vid", vid == null ? "" : vid)
                .put("index", episodeIndex).put("positionMs", Math.max(0, positionMs))
                .put("episodeCount", Math.max(0, episodeCount));
        if (local != null) {
            if (local.title != null) args.put("title", local.title);
            if (local.cover != null) args.put("cover", local.cover);
        }
        JSONObject r = CoreBridge.call("progress.report", args);
        // Logs whether core treated the report as local-only; a null result logs false.
        Log.i("GDFEED", "progress.report -> localOnly=" + (r != null && r.optBoolean("localOnly", false)));
    }

    /** 记历史：动词同 progress.report，异常忽略。 */
    public static void reportHistory(String seriesId, String title, String vid, int episodeIndex,
                                     String cover, int episodeCount, int positionMs) {
        try {
            // Unlike uploadProgress, nulls become empty strings and title and cover come from the
            // arguments, not the local store.
            JSONObject args = new JSONObject().put("seriesId", seriesId == null ? "" : seriesId)
                    .put("title", title == null ? "" : title).put("vid", vid == null ? "" : vid)
                    .put("index", episodeIndex).put("cover", cover == null ? "" : cover)
                    .put("episodeCount", Math.max(0, episodeCount)).put("positionMs", Math.max(0, positionMs));
            CoreBridge.call("progress.report", args);
        } catch (Exception ignored) {
        }
    }

    /** 取收藏列表：动词 favorites.list。 */
    public static List<Entry> favorites() throws Exception {
        JSONObject r = CoreBridge.call("favorites.list", null);
        return parseEntries(r.optJSONArray("items"));
    }

    /** 收藏/退藏：动词 favorite.set。 */
    public static void setFavorite(String seriesId, boolean add) throws Exception {
        CoreBridge.call("favorite.set", new JSONObject().put("seriesId", seriesId == null ? "" : seriesId).put("add", add));
    }

    /** 批量收藏/退藏（逐条写）。 */
    public static void setFavorites(List<String> seriesIds, boolean add) throws Exception {
        // A null list does nothing; null or empty ids are skipped.
        if (seriesIds == null) return;
        for (String id : seriesIds) {
            if (id == null || id.isEmpty()) continue;
            setFavorite(id, add);
        }
    }

    /** 预约列表结果。 */
    public static final class Reservations {
        public final List<Entry> items = new ArrayList<>();
        public int onlineTotal;
        public int offlineTotal;
    }

    public static Reservations reservations(boolean online) throws Exception {
        JSONObject r = CoreBridge.call("reservations.list", new JSONObject().put("online", online));
        Reservations out = new Reservations();
        List<Entry> es = parseEntries(r.optJSONArray("items"));
        // Every entry is tagged with the requested flag, overriding the online value parseEntries
        // read.
        for (Entry e : es) { e.online = online; out.items.add(e); }
        // Only the requested side's total is set and the other stays 0; e.g. online with 5 items
        // gives onlineTotal 5 and offlineTotal 0.
        if (online) out.onlineTotal = es.size();
        else out.offlineTotal = es.size();
        return out;
    }

    /** 设预约/取消预约：动词 reservation.set。 */
    public static void setReservation(String seriesId, boolean add) throws Exception {
        CoreBridge.call("reservation.set", new JSONObject().put("seriesId", seriesId == null ? "" : seriesId).put("add", add));
    }

    /** 响应 items 条目 → Entry，跳过无 seriesId 的条目。 */
    private static List<Entry> parseEntries(JSONArray items) {
        List<Entry> out = new ArrayList<>();
        // Returns an empty list, never null, when items is missing.
        if (items == null) return out;
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            Entry e = new Entry();
            e.seriesId = o.optString("seriesId");
            e.title = o.optString("title");
            e.cover = o.optString("cover");
            e.vid = o.optString("vid");
            e.desc = o.optString("desc");
            e.publishText = o.optString("publishText");
            e.episodeIndex = o.optInt("episodeIndex");
            e.episodeCount = o.optInt("episodeCount");
            e.positionMs = o.optInt("positionMs");
            e.durationMs = o.optInt("durationMs");
            e.time = o.optLong("time");
            e.watchedMs = o.optLong("watchedMs");
            // progressTime falls back to time when absent.
            e.progressTime = o.optLong("progressTime", e.time);
            e.online = o.optBoolean("online", true);
            // optString yields an empty string for a missing seriesId, so such entries are dropped
            // here after parsing.
            if (e.seriesId.isEmpty()) continue;
            out.add(e);
        }
        return out;
    }

    /** 账号面板条目（历史/收藏/预约统一口径）。 */
    public static final class Entry {
        /**
         * Defaults match what parseEntries writes for missing keys: empty strings and online true.
         */
        public String seriesId = "";
        public String title = "";
        public String cover = "";
        public String vid = "";
        public String desc = "";
        public String publishText = "";
        public int episodeIndex;
        public int episodeCount;
        public int positionMs;
        public int durationMs;
        public long time;
        public long watchedMs;
        public long progressTime;
        public boolean online = true;
    }

    /** 账号请求异常。 */
    public static final class AccountException extends IOException {
        /**
         * True when the failure came from an expired session, so callers can tell it apart from
         * other IO errors.
         */
        public final boolean sessionExpired;
        public AccountException(String m, boolean expired) { super(m); sessionExpired = expired; }
    }
}
