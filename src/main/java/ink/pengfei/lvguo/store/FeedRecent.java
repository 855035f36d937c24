/*
 * Keeps a set of recently seen feed ids, ordered oldest to newest and capped at 300, persisted as
 * one comma-joined preference string. The set loads lazily on first use and is rewritten in full
 * on each mark. All three public methods synchronize on the class, so the shared static set is
 * touched by one caller at a time.
 */
package ink.pengfei.lvguo.store;

import ink.pengfei.lvguo.App;

import java.util.LinkedHashSet;

/**
 * 首页信息流本地"最近刷到过"集合：每次刷到把 id 记下来。上限 MAX，超出丢最早的。
 */
public final class FeedRecent {
    private static final String KEY = "feed_recent_ids";
    private static final int MAX = 300;
    private static LinkedHashSet<String> ids;

    private FeedRecent() {}

    /**
     * The stored string is read only on the first call; later calls return the cached set. If
     * prefs are null at that moment, the set starts empty and stays cached.
     */
    private static LinkedHashSet<String> load() {
        if (ids == null) {
            ids = new LinkedHashSet<>();
            String s = App.prefs() == null ? "" : App.prefs().getString(KEY, "");
            if (s != null && !s.isEmpty()) {
                for (String id : s.split(",")) ids.add(id);
            }
        }
        return ids;
    }

    public static synchronized boolean has(String id) {
        return id != null && load().contains(id);
    }

    public static synchronized void mark(String id) {
        if (id == null || id.isEmpty()) return;
        LinkedHashSet<String> s = load();
        // Removing first makes a repeat id move to the end, so the iterator's first element is
        // always the oldest; at 301 entries, one loop pass drops that head.
        s.remove(id);
        s.add(id); // 移到末尾（最近）
        while (s.size() > MAX) s.remove(s.iterator().next()); // 丢最早的
        if (App.prefs() != null) {
            StringBuilder sb = new StringBuilder();
            for (String x : s) { if (sb.length() > 0) sb.append(','); sb.append(x); }
            App.prefs().edit().putString(KEY, sb.toString()).apply();
        }
    }

    /** 清空"最近刷到过"集合。 */
    public static synchronized void clear() {
        load().clear();
        if (App.prefs() != null) App.prefs().edit().remove(KEY).apply();
    }
}
