/*
 * Wraps the core's suggest and search calls. It turns their JSON replies into a list of trimmed
 * suggestion strings or into a Page of Series, and it also merges every fetched page into Catalog.
 * Errors from CoreBridge.call propagate to the caller.
 */
package ink.pengfei.lvguo.net;

import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.model.Series;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 通过 core 的 suggest 与 search 调用进行在线搜索。 */
public final class OnlineSearch {
    private OnlineSearch() {}

    public static final class Page {
        public final List<Series> items = new ArrayList<>();
        public int number;
        public int total;
        public boolean more;
    }

    public static List<String> suggest(String query) throws Exception {
        List<String> out = new ArrayList<>();
        // A null or blank query returns an empty list without calling the core.
        if (query == null || query.trim().isEmpty()) return out;
        JSONObject response = CoreBridge.call("suggest", new JSONObject().put("q", query.trim()));
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // Blank entries are dropped, and kept ones are trimmed.
                String item = items.optString(i).trim();
                if (!item.isEmpty()) out.add(item);
            }
        }
        return out;
    }

    public static Page page(String query, int pageNumber) throws Exception {
        JSONObject response = CoreBridge.call("search", new JSONObject()
                .put("q", query == null ? "" : query.trim())
                .put("page", Math.max(1, pageNumber)));
        Page page = new Page();
        // Values from the reply take precedence; the defaults apply only when a field is absent.
        page.number = response.optInt("page", Math.max(1, pageNumber));
        page.total = response.optInt("total", 0);
        page.more = response.optBoolean("more", false);
        List<Series> items = Repo.parseSeriesList(response.optJSONArray("items"));
        page.items.addAll(items);
        Catalog.merge(items);
        return page;
    }
}
