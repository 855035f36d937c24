// Stand-in for the app's backend: the catalog (lists, boards, filters, search, detail, play, comments, danmaku) from stubs/data/catalog.json.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

final class Catalog {
    static final int PAGE = 10;
    /** Search answers in smaller pages than the lists. */
    static final int SEARCH_PAGE = 5;

    /** One real mp4 in stubs/media; size, dimensions and duration are read from the file. */
    static final class Media {
        /** series: set when the clip belongs to that series alone (its episodes all play it). */
        String file, definition, series;
        Path path;
        long size;
        int width, height, durationMs;
    }

    final JsonObject root;
    final Path dir;
    final Map<String, JsonObject> series = new LinkedHashMap<>();
    final Map<String, JsonObject> boards = new LinkedHashMap<>();
    final List<Media> media = new ArrayList<>();

    Catalog(Path stubs) throws IOException {
        dir = stubs;
        root = JsonParser.parseString(Files.readString(stubs.resolve("data/catalog.json"))).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("series")) series.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : root.getAsJsonArray("boards")) boards.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : root.getAsJsonArray("media")) {
            Media m = new Media();
            m.file = str(e.getAsJsonObject(), "file");
            m.definition = str(e.getAsJsonObject(), "definition");
            m.series = str(e.getAsJsonObject(), "series");
            m.path = stubs.resolve("media").resolve(m.file);
            readMp4(m, Files.readAllBytes(m.path));
            media.add(m);
        }
    }

    // ---- small JSON helpers shared by the stand-in ----
    static String str(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    static long num(JsonObject o, String k, long def) {
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : def; } catch (RuntimeException e) { return def; }
    }
    static boolean bool(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }
    static JsonArray strings(Iterable<String> values) { JsonArray a = new JsonArray(); for (String v : values) a.add(v); return a; }

    /** Reads duration (mvhd) and the video track's size (tkhd) from an mp4's moov box. */
    private static void readMp4(Media m, byte[] b) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        m.size = b.length;
        for (int i = 4; i + 4 < b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd' && m.durationMs == 0) {
                boolean v1 = b[i + 4] == 1;
                long scale = buf.getInt(i + (v1 ? 24 : 16)) & 0xffffffffL;
                long dur = v1 ? buf.getLong(i + 28) : buf.getInt(i + 20) & 0xffffffffL;
                m.durationMs = (int) (dur * 1000 / Math.max(1, scale));
            } else if (b[i] == 't' && b[i + 1] == 'k' && b[i + 2] == 'h' && b[i + 3] == 'd' && m.width == 0) {
                int end = i - 4 + buf.getInt(i - 4);
                m.width = buf.getInt(end - 8) >>> 16;
                m.height = buf.getInt(end - 4) >>> 16;
            }
        }
    }

    // ---- series helpers ----
    boolean upcoming(JsonObject s) { return bool(s, "upcoming"); }
    static String cover(String base, String id) { return base + "/cover/" + id + ".png"; }
    static String vid(String seriesId, int index) { return seriesId + "_" + String.format(Locale.ROOT, "%03d", index); }

    /** The series a vid belongs to, or null. */
    JsonObject seriesOfVid(String vid) {
        int at = vid == null ? -1 : vid.lastIndexOf('_');
        if (at <= 0) return null;
        JsonObject s = series.get(vid.substring(0, at));
        try {
            int n = Integer.parseInt(vid.substring(at + 1));
            return s != null && !upcoming(s) && n >= 1 && n <= num(s, "episodes", 0) ? s : null;
        } catch (NumberFormatException e) { return null; }
    }

    /**
     * Every vid maps onto one of the real mp4s of the asked definition (the first definition when
     * unknown): its series' own clip when there is one, else one of the shared clips.
     */
    Media media(String vid, String definition) {
        String seriesId = vid.lastIndexOf('_') > 0 ? vid.substring(0, vid.lastIndexOf('_')) : "";
        for (Media m : media) if (m.definition.equals(definition) && m.series.equals(seriesId)) return m;
        List<Media> pick = new ArrayList<>();
        for (Media m : media) if (m.definition.equals(definition) && m.series.isEmpty()) pick.add(m);
        if (pick.isEmpty()) for (Media m : media) if (m.definition.equals(media.get(0).definition) && m.series.isEmpty()) pick.add(m);
        return pick.get(Math.floorMod(vid.hashCode(), pick.size()));
    }

    String category(JsonObject s) {
        List<String> names = new ArrayList<>();
        JsonArray first = root.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("items");
        Set<String> tags = tags(s);
        for (JsonElement e : first) if (tags.contains(str(e.getAsJsonObject(), "id"))) names.add(str(e.getAsJsonObject(), "label"));
        return String.join(",", names);
    }

    static Set<String> tags(JsonObject s) {
        Set<String> out = new HashSet<>();
        if (s.has("tags")) for (JsonElement e : s.getAsJsonArray("tags")) out.add(e.getAsString());
        return out;
    }

    JsonObject item(JsonObject s, String base, int rank) {
        JsonObject o = new JsonObject();
        String id = str(s, "id");
        o.addProperty("id", id);
        o.addProperty("title", str(s, "title"));
        o.addProperty("cover", cover(base, id));
        o.addProperty("episodes", num(s, "episodes", 0));
        o.addProperty("plays", num(s, "plays", 0));
        o.addProperty("intro", str(s, "intro"));
        o.addProperty("category", category(s));
        if (!upcoming(s)) o.addProperty("firstVid", vid(id, 1));
        if (rank > 0) o.addProperty("rank", rank);
        return o;
    }

    /** The list view: one page from offset, with next/more and the session (a new one when none came). */
    JsonObject page(List<JsonObject> all, int offset, String session, String base, boolean ranked) {
        int from = Math.max(0, Math.min(offset, all.size())), to = Math.min(all.size(), from + PAGE);
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) items.add(item(all.get(i), base, ranked ? i + 1 : 0));
        JsonObject o = new JsonObject();
        o.add("items", items);
        o.addProperty("next", to);
        o.addProperty("more", to < all.size());
        o.addProperty("total", all.size());
        o.addProperty("session", session == null || session.isEmpty() ? UUID.randomUUID().toString() : session);
        return o;
    }

    // ---- boards, feed, categories ----
    JsonObject board(String id) {
        JsonObject b = boards.get(id == null || id.isEmpty() ? "ranklist_hot_sc" : id);
        if (b == null) throw new Server.Fail("榜单不存在: " + id);
        return b;
    }

    /** The series of a type on a board, sorted by the board's key; follows adds the live favourite/reservation counts. */
    List<JsonObject> boardList(String type, JsonObject board, ToIntFunction<String> follows) {
        String only = str(board, "only");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : series.values()) {
            if (!"all".equals(type) && !type.equals(str(s, "type"))) continue;
            if ("upcoming".equals(only) ? !upcoming(s) : upcoming(s) || (!only.isEmpty() && !bool(s, only))) continue;
            out.add(s);
        }
        String sort = str(board, "sort");
        Comparator<JsonObject> by = "new".equals(sort) ? Comparator.comparingLong(s -> num(s, "onlineDaysAgo", 0))
                : "follows".equals(sort) ? Comparator.comparingLong(s -> -(num(s, "follows", 0) + follows.applyAsInt(str(s, "id"))))
                : "rating".equals(sort) ? Comparator.comparingDouble(s -> -s.get("rating").getAsDouble())
                : Comparator.comparingLong(s -> -num(s, sort, 0));
        out.sort(by.thenComparing(s -> str(s, "id")));
        return out;
    }

    JsonObject rank(JsonObject p, String base, ToIntFunction<String> follows) {
        JsonObject b = board(str(p, "board"));
        return page(boardList(str(b, "type"), b, follows), (int) num(p, "offset", 0), str(p, "session"), base, true);
    }

    /** The recommend feed: the channel's online titles in an order fixed by the session. */
    JsonObject forYou(JsonObject p, String base) {
        String type = "all";
        for (JsonElement e : root.getAsJsonArray("channels"))
            if (str(e.getAsJsonObject(), "id").equals(str(p, "channel"))) type = str(e.getAsJsonObject(), "type");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject s : series.values()) if (!upcoming(s) && ("all".equals(type) || type.equals(str(s, "type")))) all.add(s);
        String session = str(p, "session").isEmpty() ? UUID.randomUUID().toString() : str(p, "session");
        Collections.shuffle(all, new Random(session.hashCode()));
        JsonObject o = page(all, (int) num(p, "offset", 0), session, base, false);
        o.addProperty("cell", str(p, "cell").isEmpty() ? "feed-" + str(p, "channel") : str(p, "cell"));
        return o;
    }

    JsonObject home() {
        JsonObject o = new JsonObject();
        JsonArray channels = new JsonArray();
        for (JsonElement e : root.getAsJsonArray("channels")) {
            JsonObject c = new JsonObject();
            c.addProperty("id", str(e.getAsJsonObject(), "id"));
            c.addProperty("label", str(e.getAsJsonObject(), "label"));
            channels.add(c);
        }
        o.add("channels", channels);
        return o;
    }

    /** Types, and the type's boards, each with the filter chips that match at least one of its titles. */
    JsonObject categoryOptions(String type) {
        String t = type.isEmpty() ? "all" : type;
        Set<String> present = new HashSet<>();
        for (JsonObject s : series.values()) if ("all".equals(t) || t.equals(str(s, "type"))) present.addAll(tags(s));
        JsonArray groups = new JsonArray();
        for (JsonElement g : root.getAsJsonArray("groups")) {
            JsonArray items = new JsonArray();
            for (JsonElement i : g.getAsJsonObject().getAsJsonArray("items"))
                if (present.contains(str(i.getAsJsonObject(), "id"))) items.add(i.deepCopy());
            if (items.isEmpty()) continue;
            JsonObject group = new JsonObject();
            group.addProperty("name", str(g.getAsJsonObject(), "name"));
            group.add("items", items);
            groups.add(group);
        }
        JsonArray boardList = new JsonArray();
        for (JsonObject b : boards.values()) {
            if (!t.equals(str(b, "type"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", str(b, "id"));
            o.addProperty("label", str(b, "label"));
            o.addProperty("name", str(b, "name"));
            o.add("groups", groups.deepCopy());
            boardList.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("types", root.getAsJsonArray("types").deepCopy());
        o.add("boards", boardList);
        return o;
    }

    /** A board's titles of a type that carry every selected chip (the group names do not matter). */
    JsonObject categoryList(JsonObject p, String base, ToIntFunction<String> follows) {
        String type = str(p, "type").isEmpty() ? "all" : str(p, "type");
        JsonObject b = boards.get(str(p, "board"));
        if (b == null) for (JsonObject x : boards.values()) if (type.equals(str(x, "type"))) { b = x; break; }
        if (b == null) b = board("");
        List<JsonObject> all = boardList(type, b, follows);
        JsonObject selected = p.has("selected") && p.get("selected").isJsonObject() ? p.getAsJsonObject("selected") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : selected.entrySet()) {
            String want = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
            if (!want.isEmpty()) all.removeIf(s -> !tags(s).contains(want));
        }
        return page(all, (int) num(p, "offset", 0), str(p, "session"), base, false);
    }

    // ---- search ----
    JsonObject search(JsonObject p, String base) {
        String q = str(p, "q").trim().toLowerCase(Locale.ROOT);
        int page = (int) Math.max(1, num(p, "page", 1));
        List<JsonObject> hits = new ArrayList<>();
        if (!q.isEmpty()) for (JsonObject s : series.values()) if (str(s, "title").toLowerCase(Locale.ROOT).contains(q)) hits.add(s);
        // Titles first, then the titles whose intro mentions the words.
        if (!q.isEmpty()) for (JsonObject s : series.values()) if (!hits.contains(s) && str(s, "intro").toLowerCase(Locale.ROOT).contains(q)) hits.add(s);
        JsonObject o = page(hits.subList(0, Math.min(hits.size(), page * SEARCH_PAGE)), (page - 1) * SEARCH_PAGE, "", base, false);
        o.remove("session");
        o.remove("next");
        o.addProperty("page", page);
        o.addProperty("more", page * SEARCH_PAGE < hits.size());
        o.addProperty("total", hits.size());
        return o;
    }

    JsonObject suggest(String q) {
        String needle = q.trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (JsonObject s : series.values())
            if (!needle.isEmpty() && str(s, "title").toLowerCase(Locale.ROOT).contains(needle) && out.size() < 8) out.add(str(s, "title"));
        JsonObject o = new JsonObject();
        o.add("items", strings(out));
        return o;
    }

    // ---- detail, seasons, play ----
    JsonObject series(String id) {
        JsonObject s = series.get(id);
        if (s == null) throw new Server.Fail("剧集不存在: " + id);
        return s;
    }

    int episodeDurationMs(String vid) { return media(vid, media.get(0).definition).durationMs; }

    List<JsonObject> album(JsonObject s) {
        List<JsonObject> out = new ArrayList<>();
        if (str(s, "album").isEmpty()) return out;
        for (JsonObject x : series.values()) if (str(s, "album").equals(str(x, "album"))) out.add(x);
        out.sort(Comparator.comparingLong(x -> num(x, "season", 0)));
        return out;
    }

    JsonObject detail(String id, String base) {
        JsonObject s = series(id);
        JsonObject d = new JsonObject();
        d.addProperty("title", str(s, "title"));
        d.addProperty("cover", cover(base, id));
        d.addProperty("intro", str(s, "intro"));
        d.addProperty("count", num(s, "episodes", 0));
        d.addProperty("rating", upcoming(s) ? "" : s.get("rating").getAsString());
        d.addProperty("heat", upcoming(s) ? num(s, "follows", 0) + "人预约"
                : String.format(Locale.ROOT, "%.1f万热度", num(s, "plays", 0) / 10000.0));
        d.addProperty("tag", upcoming(s) ? "即将上线" : bool(s, "updating") ? "更新中" : "已完结");
        d.addProperty("plays", num(s, "plays", 0));
        List<JsonObject> seasons = album(s);
        d.addProperty("multiSeason", seasons.size() > 1);
        d.addProperty("seasonIndex", num(s, "season", 0));
        d.addProperty("relatedAlbumId", str(s, "album"));
        d.add("actors", s.has("actors") ? s.getAsJsonArray("actors").deepCopy() : new JsonArray());
        JsonArray eps = new JsonArray();
        for (int i = 1; !upcoming(s) && i <= num(s, "episodes", 0); i++) {
            JsonObject e = new JsonObject();
            String vid = vid(id, i);
            e.addProperty("index", i);
            e.addProperty("title", "第" + i + "集");
            e.addProperty("vid", vid);
            e.addProperty("duration", episodeDurationMs(vid) / 1000);
            e.addProperty("cover", cover(base, id));
            eps.add(e);
        }
        d.add("episodes", eps);
        JsonObject o = new JsonObject();
        o.add("detail", d);
        return o;
    }

    /** The seasons of the album a series (or the album id itself) belongs to. */
    JsonObject seasons(String id, String base) {
        JsonObject s = series.get(id);
        if (s == null) for (JsonObject x : series.values()) if (str(x, "album").equals(id) && !id.isEmpty()) { s = x; break; }
        JsonArray items = new JsonArray();
        if (s != null) for (JsonObject x : album(s)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(x, "id"));
            o.addProperty("title", str(x, "title"));
            o.addProperty("cover", cover(base, str(x, "id")));
            o.addProperty("number", num(x, "season", 0));
            o.addProperty("episodes", upcoming(x) ? 0 : num(x, "episodes", 0));
            items.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    JsonObject play(String vid) {
        if (seriesOfVid(vid) == null) throw new Server.Fail("视频不存在: " + vid);
        JsonArray gears = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (Media def : media) {
            if (!seen.add(def.definition)) continue;
            Media m = media(vid, def.definition);
            JsonObject g = new JsonObject();
            g.addProperty("definition", m.definition);
            g.addProperty("codec", "h264");
            g.addProperty("width", m.width);
            g.addProperty("height", m.height);
            g.addProperty("size", m.size);
            gears.add(g);
        }
        JsonObject o = new JsonObject();
        o.add("gears", gears);
        return o;
    }

    // ---- danmaku and comments, generated from the data ----
    JsonObject danmaku(JsonObject p) {
        String vid = str(p, "vid");
        long dur = num(p, "durationMs", 0) > 0 ? num(p, "durationMs", 0) : seriesOfVid(vid) != null ? episodeDurationMs(vid) : 0;
        JsonArray texts = root.getAsJsonArray("danmaku"), items = new JsonArray();
        int n = (int) Math.min(200, dur / 500);
        Random r = new Random((str(p, "id") + vid).hashCode());
        for (int i = 0; i < n; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("text", texts.get(r.nextInt(texts.size())).getAsString());
            o.addProperty("offsetMs", i * dur / n + r.nextInt((int) Math.max(1, dur / n)));
            o.addProperty("likes", r.nextInt(40));
            items.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    JsonObject comments(JsonObject p, String base) {
        String id = str(p, "id");
        series(id);
        int total = 8 + Math.floorMod(id.hashCode() * 31, 23), from;
        try { from = str(p, "cursor").isEmpty() ? 0 : Integer.parseInt(str(p, "cursor")); } catch (NumberFormatException e) { from = 0; }
        int to = Math.min(total, Math.max(0, from) + PAGE);
        JsonArray texts = root.getAsJsonArray("comments"), users = root.getAsJsonArray("commenters"), items = new JsonArray();
        for (int i = Math.max(0, from); i < to; i++) {
            Random r = new Random(id.hashCode() * 131L + i);
            JsonObject c = new JsonObject();
            c.addProperty("id", id + "-c" + i);
            c.addProperty("text", texts.get(r.nextInt(texts.size())).getAsString());
            c.addProperty("score", r.nextInt(3) == 0 ? "" : String.valueOf(6 + r.nextInt(5)));
            c.addProperty("likes", r.nextInt(2000) / (i + 1));
            c.add("images", new JsonArray());
            c.addProperty("user", users.get(r.nextInt(users.size())).getAsString());
            c.addProperty("avatar", base + "/cover/avatar-" + (i % 4) + ".png");
            items.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        o.addProperty("comment_cnt", total);
        o.addProperty("total", total);
        o.addProperty("cursor", String.valueOf(to));
        o.addProperty("has_more", to < total);
        return o;
    }
}
