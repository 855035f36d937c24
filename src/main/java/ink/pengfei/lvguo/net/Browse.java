/*
 * Fetches list pages, filter configuration, danmaku and comments through core verbs and turns list
 * responses into Result pages of Series. Every list response passes through parseResult, which
 * also merges the page into Catalog, so browsing fills the local search pool. Two static caches
 * hold the all-category filter groups and the feed channel list. The for-you feed keeps a
 * per-channel cursor that each call reads and then rewrites, so pages of one channel must be
 * requested in order. Ranking requests with a tag or a zone other than all share the category.list
 * path.
 */
package ink.pengfei.lvguo.net;

import android.util.Log;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.model.Series;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表数据/配置/弹幕/评论。全部经 core 动词：推荐 foryou、排行 rank、分类 category.*、
 * 筛选配置 category.options、弹幕 danmaku、评论 comments。
 */
public final class Browse {

    private Browse() {}

    /**
     * Replaced wholesale when categoryOptions runs for the all type; it stays an empty array until
     * that first succeeds.
     */
    private static volatile JSONArray cachedFilterGroups = new JSONArray();
    /**
     * Written only from a successful non-empty home response; callers always receive copies.
     */
    private static volatile List<String[]> cachedChannels = new ArrayList<>();

    /** 分区筛选条件 groups 的同步读取——读缓存。 */
    public static JSONArray cachedFilters() {
        return cachedFilterGroups;
    }

    /** 后台预取筛选配置（core category.options 动词）。 */
    public static void preloadFilters() {
        // Runs on the app IO executor and drops failures, so on failure the cached groups keep
        // their previous value.
        App.io().execute(() -> {
            try {
                categoryOptions("all");
            } catch (Exception ignored) {
            }
        });
    }

    /** 推荐频道列表：[[channelId, label], ...]。阻塞。 */
    public static synchronized List<String[]> feedChannels() {
        // Once filled, the channel list is served from the cache without asking core again.
        if (!cachedChannels.isEmpty()) return new ArrayList<>(cachedChannels);
        try {
            JSONObject r = CoreBridge.call("home", null);
            JSONArray channels = r.optJSONArray("channels");
            List<String[]> out = new ArrayList<>();
            if (channels != null) {
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject c = channels.optJSONObject(i);
                    if (c == null) continue;
                    String id = c.optString("id"), label = c.optString("label");
                    // Channels missing either an id or a label are skipped.
                    if (!id.isEmpty() && !label.isEmpty()) out.add(new String[]{id, label});
                }
            }
            // An empty result is not cached, so the next call asks core again.
            if (!out.isEmpty()) { cachedChannels = out; return new ArrayList<>(out); }
        } catch (Exception ignored) {
        }
        // On failure or when no channels are usable, a single recommend channel is returned and
        // nothing is cached.
        List<String[]> fallback = new ArrayList<>();
        fallback.add(new String[]{CH_RECOMMEND, "推荐"});
        return fallback;
    }

    /** 「为你推荐」频道 channel_id。 */
    public static final String CH_RECOMMEND = "16";

    /** 推荐流游标：频道 → {cell, session}。 */
    private static final Map<String, String[]> feedState = new ConcurrentHashMap<>();

    /** 首页推荐流 → core 动词 foryou（默认频道）。 */
    public static Result forYou(int offset) throws Exception {
        return forYou(CH_RECOMMEND, offset, false);
    }

    /** 其它频道的推荐流。 */
    public static Result forYou(String channelId, int offset) throws Exception {
        return forYou(channelId, offset, false);
    }

    /** reset 为 true 时丢弃该频道保存的游标；每频道独立游标。 */
    public static Result forYou(String channelId, int offset, boolean reset) throws Exception {
        // A null or empty channel falls back to the recommend channel.
        String ch = channelId == null || channelId.isEmpty() ? CH_RECOMMEND : channelId;
        // With reset, empty cell and session are sent, restarting the feed; the new cursor still
        // replaces the stored one afterwards.
        String[] st = reset ? null : feedState.get(ch);
        JSONObject r = CoreBridge.call("foryou", new JSONObject()
                .put("channel", ch).put("offset", Math.max(0, offset))
                .put("cell", st == null ? "" : st[0]).put("session", st == null ? "" : st[1]));
        JSONObject page = r.optJSONObject("page");
        // Items may be wrapped in a page object; otherwise the top-level response is parsed.
        Result res = parseResult(page != null ? page : r);
        // 游标续接：响应未给 session 时沿用旧值
        String cell = r.optString("cell", st != null ? st[0] : "");
        // Session prefers the top-level field, then the parsed page's session, then the stored
        // one; e.g. with no session anywhere and a stored pair {c1, s1}, s1 is kept.
        String session = r.optString("session", res.session);
        if (session.isEmpty() && st != null) session = st[1];
        // Saved even when the page is empty, so the next non-reset call continues from this
        // cursor.
        feedState.put(ch, new String[]{cell, session});
        Log.i("GDFEED", "foryou ch=" + ch + " first=" + reset + " offset=" + offset
                + " n=" + res.items.size() + " next=" + res.next + " more=" + res.more);
        return res;
    }

    /** 一页结果：剧集列表 + 下一页偏移 + 是否有更多。 */
    public static final class Result {
        public final List<Series> items = new ArrayList<>();
        /**
         * Filled by parseResult; when the response has no next field it defaults to the number of
         * items on the page.
         */
        public int next;        // 下一页 offset
        public boolean more;    // 是否还有下一页
        public String session = ""; // 续页票据
        public JSONObject selector;
    }

    /** 排行榜（type 为 all）。 */
    public static Result page(String board, String tag, int p, String session) throws Exception {
        return page("all", board, tag, p, session);
    }

    /** 排行榜；tag 非空时按「精选」标签走 category.list。 */
    public static Result page(String type, String board, String tag, int p, String session) throws Exception {
        // A non-empty tag turns the ranking into a category query whose selection maps the
        // featured key to that tag.
        if (tag != null && !tag.isEmpty()) {
            JSONObject sel = new JSONObject(); sel.put("精选", tag);
            return categoryPage(type, board, sel, p, session);
        }
        // A null or empty board uses ranklist_hot_sc; negative offsets become 0 and a null session
        // becomes empty.
        JSONObject r = CoreBridge.call("rank", new JSONObject()
                .put("board", board == null || board.isEmpty() ? "ranklist_hot_sc" : board)
                .put("offset", Math.max(0, p)).put("session", session == null ? "" : session));
        return parseResult(r);
    }

    /** 某分区的排行榜；"all" 走 rank，其它分区走 category.list。 */
    public static Result rankIn(String type, String board, int p, String session) throws Exception {
        if (type == null || type.isEmpty()) type = "all";
        // The all zone goes through page with an empty tag, so it always reaches the rank verb.
        if ("all".equals(type)) return page(board, "", p, session);
        // Other zones pass no selection, which categoryPage sends as an empty object.
        return categoryPage(type, board, null, p, session);
    }

    /** 一个分区的榜单 → [[boardId, label], ...]（core category.options 动词）。 */
    public static List<String[]> zoneBoards(String type) throws Exception {
        JSONObject r = categoryOptions(type == null || type.isEmpty() ? "all" : type);
        List<String[]> out = new ArrayList<>();
        JSONArray boards = r.optJSONArray("boards");
        for (int i = 0; boards != null && i < boards.length(); i++) {
            JSONObject b = boards.optJSONObject(i);
            if (b == null) continue;
            // The board name falls back to label; boards without an id are dropped.
            String id = b.optString("id"), nm = b.optString("name", b.optString("label"));
            if (!id.isEmpty()) out.add(new String[]{id, nm});
        }
        return out;
    }

    /** 分类筛选配置（core category.options 动词）：返回 JSON 视图（boards/groups）；"all" 时缓存首个 board 的 groups。 */
    public static JSONObject categoryOptions(String type) throws Exception {
        JSONObject r = CoreBridge.call("category.options",
                new JSONObject().put("type", type == null || type.isEmpty() ? "all" : type));
        JSONArray boards = r.optJSONArray("boards");
        // Only the all type updates the filter cache, and only from the first board; other types
        // just return their options.
        if (boards != null && boards.length() > 0
                && (type == null || type.isEmpty() || "all".equals(type))) {
            JSONObject b = boards.optJSONObject(0);
            // If the first board has no groups array, the previous cache stays in place.
            if (b != null && b.optJSONArray("groups") != null) cachedFilterGroups = b.optJSONArray("groups");
        }
        return r;
    }

    /** 分类筛选翻页（core category.list 动词）。 */
    public static Result categoryPage(String type, String board, JSONObject selector, int offset, String session)
            throws Exception {
        // Normalises every argument: a null type becomes all, a null board or session becomes
        // empty, a missing selection becomes an empty object, and negative offsets become 0.
        JSONObject r = CoreBridge.call("category.list", new JSONObject()
                .put("type", type == null || type.isEmpty() ? "all" : type)
                .put("board", board == null ? "" : board)
                .put("selected", selector == null ? new JSONObject() : selector)
                .put("offset", Math.max(0, offset)).put("session", session == null ? "" : session));
        return parseResult(r);
    }

    /** 返回缓存的筛选条件 groups。 */
    public static JSONArray filters(JSONObject root, String type) throws JSONException {
        return cachedFilterGroups;
    }

    // ---------------- 弹幕 ----------------

    /** 弹幕 → core 动词 danmaku，返回 core 的 JSON 视图。 */
    public static JSONObject danmaku(String seriesId, String vid, int durationSec) throws Exception {
        // Duration is sent in milliseconds, e.g. 90 seconds becomes 90000; 0 or negative seconds
        // send 0.
        return CoreBridge.call("danmaku", new JSONObject().put("id", seriesId == null ? "" : seriesId)
                .put("vid", vid == null ? "" : vid).put("durationMs", durationSec > 0 ? durationSec * 1000L : 0L)
                .put("all", true));
    }

    // ---------------- 评论 ----------------

    /** 评论列表 → core 动词 comments；未给 vid 时取详情第一集。
     *  返回 {comment:[...], comment_cnt, next_offset, has_more}。 */
    public static JSONObject comments(String seriesId, String videoId, String offset) throws Exception {
        // Null and "0" both mean the first page and are sent as an empty cursor.
        offset = offset == null || "0".equals(offset) ? "" : offset;
        // Without a video id, the first episode from the series detail is used; if that lookup
        // fails it is ignored and an empty vid is sent.
        if (videoId == null || videoId.isEmpty()) {
            try { Repo.Detail d = Repo.detail(seriesId);
                if (d != null && d.episodes != null && !d.episodes.isEmpty()) videoId = d.episodes.get(0).vid; }
            catch (Exception ignored) {}
        }
        JSONObject c = CoreBridge.call("comments", new JSONObject().put("id", seriesId == null ? "" : seriesId)
                .put("vid", videoId == null ? "" : videoId).put("cursor", offset));
        // 归一为 Ui 消费的 comment 数组形（comment_id/text/score/digg_count/images/user_info）
        JSONArray items = c.optJSONArray("items"), comment = new JSONArray();
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            JSONObject o = new JSONObject();
            String itemId = it.optString("id");
            // Items without an id get one built from series id, cursor and position; e.g. series
            // 42, first page, third item gives 42__2.
            o.put("comment_id", itemId.isEmpty() ? seriesId + "_" + offset + "_" + i : itemId);
            o.put("text", it.optString("text")); o.put("score", it.optString("score"));
            // Core's likes field becomes digg_count, 0 when absent.
            o.put("digg_count", it.optLong("likes"));
            o.put("images", it.optJSONArray("images") == null ? new JSONArray() : it.optJSONArray("images"));
            // A missing user name falls back to the default viewer label and a missing avatar to
            // an empty string.
            o.put("user_info", new JSONObject().put("user_name", it.optString("user", "观众")).put("user_avatar", it.optString("avatar", "")));
            comment.put(o);
        }
        // The count prefers comment_cnt, then total, then this page's item count; next_offset is
        // core's cursor, empty when absent, and has_more defaults to false.
        return new JSONObject().put("comment", comment)
                .put("comment_cnt", c.optLong("comment_cnt", c.optLong("total", comment.length())))
                .put("next_offset", c.optString("cursor", "")).put("has_more", c.optBoolean("has_more", false));
    }

    /** 取评论正文（text，空时取 content）。 */
    public static String commentText(JSONObject c) {
        if (c == null) return "";
        String t = c.optString("text");
        // Falls back to content when text is missing or empty.
        return t.isEmpty() ? c.optString("content") : t;
    }

    /** 取评论图片列表（images 原样数组）。 */
    public static JSONArray commentImages(JSONObject c) {
        JSONArray img = c == null ? null : c.optJSONArray("images");
        // Always returns an array, empty when there is no comment or it has no images.
        return img == null ? new JSONArray() : img;
    }

    // ---------------- 搜索 ----------------

    /** 搜索：取 OnlineSearch 第一页。 */
    public static List<Series> search(String keyword) throws Exception {
        // Only the first page of online search results is returned.
        return OnlineSearch.page(keyword, 1).items;
    }

    // ---------------- 公共解析 ----------------

    /** 空实现。 */
    public static void collect(Object node, List<Series> out, Set<String> seen) {
    }

    /** 分类名：JSON 数组（字符串或含 name/category_name 的对象）拼成逗号分隔；非数组原样返回。 */
    public static String categoryNames(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // Text that does not start with a bracket is returned unchanged; e.g. "romance" stays
        // "romance".
        if (!raw.trim().startsWith("[")) return raw;
        try {
            JSONArray arr = new JSONArray(raw);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                String name = arr.optJSONObject(i) != null ? "" : arr.optString(i);
                if (name == null || name.isEmpty()) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) name = o.optString("name", o.optString("category_name"));
                }
                // Blank names are skipped and the rest trimmed, so [" a ", "", "b"] becomes "a,b".
                if (name == null || name.trim().isEmpty()) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(name.trim());
            }
            return sb.toString();
        } catch (Exception e) {
            // Malformed JSON falls back to the raw text.
            return raw;
        }
    }

    /** core 列表视图 {items, next, more, session} → Result，并合入 Catalog 缓存。 */
    private static Result parseResult(JSONObject o) {
        Result res = new Result();
        if (o == null) return res;
        List<Series> items = Repo.parseSeriesList(o.optJSONArray("items"));
        res.items.addAll(items);
        // When the response has no next field, next is this page's item count, e.g. 20 for 20
        // items; a missing more flag counts as false, which ends paging.
        res.next = o.optInt("next", items.size());
        res.more = o.optBoolean("more", false);
        res.session = o.optString("session", "");
        // Every parsed page is merged into Catalog, so browsed series become available to local
        // search.
        Catalog.merge(items);
        return res;
    }
}
