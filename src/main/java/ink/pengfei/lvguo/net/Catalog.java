/*
 * Keeps up to 600 series keyed by id, filled by every parsed list page and by refresh. It also
 * offers a substring search over any pool, such as the cached() snapshot. merge and cached share
 * one lock, and insertion order decides which entries are evicted.
 */
package ink.pengfei.lvguo.net;

import ink.pengfei.lvguo.model.Series;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 剧目候选缓存：按 seriesId 去重，按插入顺序有界保存。 */
public final class Catalog {

    private Catalog() {}

    private static final Map<String, Series> CACHE = new LinkedHashMap<>();

    public static synchronized void merge(List<Series> items) {
        if (items == null) return;
        for (Series s : items) {
            if (s == null || s.seriesId == null || s.seriesId.isEmpty()) continue;
            // Re-putting an existing id replaces the series but keeps its original position, so it
            // does not move back in the eviction order.
            CACHE.put(s.seriesId, s);
        }
        // 有界：超出上限淘汰最早的
        while (CACHE.size() > 600) {
            // Evicts oldest-inserted entries first; e.g. 605 entries lose the first five inserted.
            String first = CACHE.keySet().iterator().next();
            CACHE.remove(first);
        }
    }

    public static synchronized List<Series> cached() {
        return new ArrayList<>(CACHE.values());
    }

    public static synchronized boolean stale() {
        return CACHE.isEmpty();
    }

    /** 刷新榜单 TOP40 候选，返回本批次剧目；失败时返回已缓存的。 */
    public static List<Series> refresh() {
        try {
            List<Series> top = Repo.rank("ranklist_hot_sc", "7470092475068071998", 40);
            merge(top);
            return top;
        } catch (Exception e) {
            // Any failure returns the cached snapshot instead of throwing.
            return cached();
        }
    }

    /** 预热：刷新榜单候选集合。 */
    public static void warm() {
        refresh();
    }

    /** 用关键词在候选里做大小写不敏感子串匹配（标题/题材/主演）。 */
    public static List<Series> search(List<Series> pool, String keyword) {
        List<Series> out = new ArrayList<>();
        if (pool == null || keyword == null) return out;
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        // A blank keyword matches nothing, as does a null pool or keyword.
        if (k.isEmpty()) return out;
        for (Series s : pool) {
            if (s == null) continue;
            // Title, category and actors are joined with spaces, so a keyword containing a space
            // can match across two fields.
            String hay = ((s.title == null ? "" : s.title) + " " + (s.category == null ? "" : s.category)
                    + " " + (s.actors == null ? "" : s.actors)).toLowerCase(Locale.ROOT);
            if (hay.contains(k)) out.add(s);
        }
        return out;
    }
}
