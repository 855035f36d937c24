/*
 * Loads rank lists, series details, seasons and playback variants through the core bridge, or
 * through OtherSources for IDs that it claims. Results go into bounded LRU maps guarded by the
 * Repo class lock. Details and seasons stay until they are evicted. Playback lists expire after
 * sixty seconds, and invalidatePlay both drops a vid's entry and flags that vid's next play()
 * request as fresh. pickGear then chooses one variant from a play() result.
 */
package ink.pengfei.lvguo.net;

import android.os.SystemClock;

import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.model.Series;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Repo {
    private Repo() {}

    public static final String TAB_VIDEO = "26";
    public static final String DEFAULT_CELL = "7470092475068071998";

    public static final int DEVICE_LEVEL_H265 = 2;

    public static final String BOARD_RECOMMEND = "ranklist_hot_sc";
    public static final String BOARD_NEW = "ranklist_new_rank_sc";
    public static final String BOARD_HOT = "ranklist_hot_play_sc";

    /**
     * Access-ordered (third argument true), so get() moves an entry to the tail, and the least
     * recently used entry is dropped once the map holds more than 256 entries. Because get() also
     * changes the order, every read and write goes through the Repo lock.
     */
    private static final Map<String, Detail> DETAIL_CACHE = new LinkedHashMap<String, Detail>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Detail> eldest) { return size() > MAX_MEM_CACHE; }
    };
    private static final Map<String, List<Season>> SEASON_CACHE = new LinkedHashMap<String, List<Season>>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<Season>> eldest) { return size() > MAX_MEM_CACHE; }
    };
    private static final Map<String, List<Gear>> PLAY_CACHE = new LinkedHashMap<String, List<Gear>>(64, 0.75f, true) {
        // Holds at most 96 vids. Freshness is judged separately from the timestamps in
        // PLAY_CACHE_TS.
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<Gear>> eldest) { return size() > 96; }
    };
    private static final Map<String, Long> PLAY_CACHE_TS = new HashMap<>();
    /**
     * Vids flagged by invalidatePlay. play() removes the flag and sends "fresh": true exactly once
     * per flag.
     */
    private static final Set<String> FRESH_PLAY_VIDS = new HashSet<>();
    private static final long PLAY_CACHE_TTL_MS = 60_000L;
    private static final int MAX_MEM_CACHE = 256;

    public static final class Season {
        public String id = "";
        public String title = "";
        public String cover = "";
        public int number;
        public int episodes;
    }

    public static final class Detail {
        public String title = "", cover = "", intro = "";
        public int episodeCount;
        public String rating = "", heatText = "", hotTag = "";
        public long playCount;
        public int payType = -1;
        public boolean multiSeason;
        public int seasonIndex;
        public String relatedAlbumId = "";
        public final List<String> actors = new ArrayList<>();
        public final List<Episode> episodes = new ArrayList<>();

        /**
         * payType is -1 when unset, and both -1 and 0 count as free.
         */
        public boolean free() { return payType == -1 || payType == 0; }
    }

    /**
     * Accepts either of two key names for the id, episode count and play count. A missing
     * "episodes" falls back to "episodeCount", then to 0. Entries with no id are dropped, and a
     * null array gives an empty list.
     */
    static List<Series> parseSeriesList(JSONArray arr) {
        List<Series> items = new ArrayList<>();
        if (arr == null) return items;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            if (j == null) continue;
            Series s = new Series();
            s.seriesId = j.optString("id");
            if (s.seriesId.isEmpty()) s.seriesId = j.optString("seriesId");
            s.title = j.optString("title");
            s.cover = j.optString("cover");
            s.episodeCount = j.optInt("episodes", j.optInt("episodeCount"));
            s.playCount = j.optLong("plays", j.optLong("playCount"));
            s.intro = j.optString("intro");
            s.category = j.optString("category");
            s.firstVid = j.optString("firstVid");
            s.rank = j.optInt("rank");
            s.showRank = s.rank > 0;
            if (!s.seriesId.isEmpty()) items.add(s);
        }
        return items;
    }

    /**
     * Always requests offset 0, and an empty board means the recommend board. The whole list is
     * merged into Catalog before trimming. For example, 50 items with limit 20 return a copy of
     * the first 20; a limit of 0 or less means no cap.
     */
    public static List<Series> rank(String board, String sessionId, int limit) throws Exception {
        JSONObject req = new JSONObject()
                .put("board", board == null || board.isEmpty() ? BOARD_RECOMMEND : board)
                .put("offset", 0);
        JSONObject result = CoreBridge.call("rank", req);
        List<Series> items = parseSeriesList(result.optJSONArray("items"));
        Catalog.merge(items);
        if (limit > 0 && items.size() > limit) return new ArrayList<>(items.subList(0, limit));
        return items;
    }

    public static synchronized Detail cachedDetail(String seriesId) {
        return seriesId == null ? null : DETAIL_CACHE.get(seriesId);
    }

    public static synchronized Detail memoryDetail(String seriesId) {
        return cachedDetail(seriesId);
    }

    public static Detail detail(String seriesId) throws Exception {
        return fetchDetail(seriesId, false);
    }

    public static Detail retryDetail(String seriesId) throws Exception {
        return fetchDetail(seriesId, true);
    }

    /**
     * forceFresh skips the cache read but still stores the new result. A cached detail with no
     * episodes counts as a miss and is fetched again.
     */
    private static Detail fetchDetail(String seriesId, boolean forceFresh) throws Exception {
        if (seriesId == null || seriesId.isEmpty()) throw new IllegalArgumentException("剧集 ID 为空");
        // IDs claimed by OtherSources skip the core but share DETAIL_CACHE.
        if (OtherSources.is(seriesId)) {
            if (!forceFresh) {
                Detail cached = memoryDetail(seriesId);
                if (cached != null && !cached.episodes.isEmpty()) return cached;
            }
            Detail detail = OtherSources.detail(seriesId);
            synchronized (Repo.class) { DETAIL_CACHE.put(seriesId, detail); }
            return detail;
        }
        if (!forceFresh) {
            Detail cached = memoryDetail(seriesId);
            if (cached != null && !cached.episodes.isEmpty()) return cached;
        }
        JSONObject out = CoreBridge.call("detail", new JSONObject().put("id", seriesId).put("lite", true));
        JSONObject d = out.optJSONObject("detail");
        if (d == null) throw new IOException("详情数据为空");
        Detail detail = new Detail();
        detail.title = d.optString("title"); detail.cover = d.optString("cover"); detail.intro = d.optString("intro");
        detail.episodeCount = d.optInt("count"); detail.rating = d.optString("rating"); detail.heatText = d.optString("heat");
        detail.hotTag = d.optString("tag"); detail.playCount = d.optLong("plays"); detail.multiSeason = d.optBoolean("multiSeason");
        detail.seasonIndex = d.optInt("seasonIndex"); detail.relatedAlbumId = d.optString("relatedAlbumId");
        JSONArray actors = d.optJSONArray("actors");
        if (actors != null) for (int i = 0; i < actors.length(); i++) { String p = actors.optString(i).trim(); if(!p.isEmpty()) detail.actors.add(p); }
        JSONArray eps = d.optJSONArray("episodes");
        if (eps != null) for (int i = 0; i < eps.length(); i++) {
            JSONObject e = eps.optJSONObject(i); if(e==null) continue;
            Episode episode = new Episode();
            // A missing index defaults to the 1-based position. Episodes without a vid are
            // dropped, so the list can be shorter than the array.
            episode.index = e.optInt("index", i + 1); episode.title = e.optString("title"); episode.vid = e.optString("vid");
            episode.durationSec = e.optInt("duration"); episode.cover = e.optString("cover");
            if(!episode.vid.isEmpty()) detail.episodes.add(episode);
        }
        // If the count is missing or zero, it falls back to the number of kept episodes.
        if(detail.episodeCount <= 0) detail.episodeCount = detail.episodes.size();
        synchronized (Repo.class) { DETAIL_CACHE.put(seriesId, detail); }
        return detail;
    }

    public static Map<String, Detail> prefetch(Collection<String> seriesIds) {
        Map<String, Detail> out = new LinkedHashMap<>();
        if (seriesIds == null) return out;
        // A failure for one id is swallowed, so the result can hold fewer entries than the input.
        // Order follows the input, and duplicate ids collapse into one entry.
        for (String id : seriesIds) if (id != null && !id.isEmpty()) try { out.put(id, detail(id)); } catch (Exception ignored) {}
        return out;
    }

    /**
     * These two methods differ only in the quick flag sent to the core.
     */
    public static List<Season> seasons(String seriesId, String firstVid) throws Exception { return fetchSeasons(seriesId, false); }
    public static List<Season> seasonsQuick(String seriesId, String firstVid) throws Exception { return fetchSeasons(seriesId, true); }

    /**
     * Returns only what fetchSeasons stored, or null if the series was never fetched or came back
     * empty.
     */
    public static synchronized List<Season> cachedSeasonsQuick(String seriesId, String firstVid) {
        return seriesId == null ? null : SEASON_CACHE.get(seriesId);
    }

    private static List<Season> fetchSeasons(String seriesId, boolean quick) throws Exception {
        JSONObject out = CoreBridge.call("seasons", new JSONObject().put("id", seriesId == null ? "" : seriesId).put("quick", quick));
        JSONArray arr = out.optJSONArray("items");
        List<Season> seasons = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i); if(j==null) continue;
            Season season = new Season(); season.id = j.optString("id"); season.title = j.optString("title"); season.cover = j.optString("cover"); season.number = j.optInt("number"); season.episodes = j.optInt("episodes");
            if(!season.id.isEmpty()) seasons.add(season);
        }
        // Empty results are not cached, so a later call retries. A null seriesId is sent as "" and
        // is never cached.
        if (!seasons.isEmpty() && seriesId != null) synchronized (Repo.class){ SEASON_CACHE.put(seriesId, seasons); }
        return seasons;
    }

    public static synchronized void invalidatePlay(String vid) { if (vid != null && !vid.isEmpty()) { PLAY_CACHE.remove(vid); PLAY_CACHE_TS.remove(vid); FRESH_PLAY_VIDS.add(vid); } }
    public static void refreshPlaybackProfile(String vid) { invalidatePlay(vid); }

    public static synchronized List<Gear> memoryPlay(String vid, int deviceLevel) {
        if (vid == null) return null;
        Long ts = PLAY_CACHE_TS.get(vid);
        // Uses the monotonic clock, so changes to the wall clock don't matter. For example, an
        // entry stored at 10000 ms is still returned at 69999 ms and is removed at 70000 ms.
        if (ts != null && SystemClock.elapsedRealtime() - ts < PLAY_CACHE_TTL_MS) return PLAY_CACHE.get(vid);
        PLAY_CACHE.remove(vid); PLAY_CACHE_TS.remove(vid); return null;
    }

    /**
     * play() never reads PLAY_CACHE; it always asks the source and only writes the result into the
     * cache.
     */
    public static List<Gear> play(String vid, int deviceLevel) throws Exception {
        if (vid == null || vid.isEmpty()) return Collections.emptyList();
        if (OtherSources.is(vid)) { List<Gear> sourceGears = OtherSources.play(vid); synchronized(Repo.class){ if(!sourceGears.isEmpty()){PLAY_CACHE.put(vid,sourceGears);PLAY_CACHE_TS.put(vid,SystemClock.elapsedRealtime());} } return sourceGears; }
        // The fresh flag is taken and cleared under the lock, so only one request carries it.
        boolean fresh; synchronized(Repo.class){ fresh=FRESH_PLAY_VIDS.remove(vid); }
        JSONObject req = new JSONObject().put("vid", vid); if(fresh) req.put("fresh", true);
        JSONObject out = CoreBridge.call("play", req);
        JSONArray sourceGears = out.optJSONArray("gears"); List<Gear> gears = new ArrayList<>(); String media = CoreBridge.mediaBaseUrl();
        if(sourceGears != null) for(int i=0;i<sourceGears.length();i++){ JSONObject j=sourceGears.optJSONObject(i); if(j==null) continue;
            Gear gear = new Gear(); gear.definition=j.optString("definition","720p"); gear.codec=j.optString("codec","h264"); gear.width=j.optInt("width"); gear.height=j.optInt("height"); gear.size=j.optLong("size"); gear.encrypted=false;
            // URLs are built from the core's media base rather than from the reply, so an empty
            // base yields gears with an empty mainUrl.
            gear.mainUrl=buildMediaUrl(media, vid, gear.definition); gears.add(gear); }
        // If the reply lists no usable gears, a single h264 gear is built from "mediaUrl",
        // defaulting to 720p at 720x1280.
        if(gears.isEmpty()) { String url=out.optString("mediaUrl"); if(!url.isEmpty()){Gear gear=new Gear();gear.definition=out.optString("definition","720p");gear.codec="h264";gear.width=out.optInt("width",720);gear.height=out.optInt("height",1280);gear.encrypted=false;gear.mainUrl=url;gears.add(gear);} }
        synchronized(Repo.class){ if(!gears.isEmpty()){PLAY_CACHE.put(vid,gears);PLAY_CACHE_TS.put(vid,SystemClock.elapsedRealtime());} }
        return gears;
    }

    private static String buildMediaUrl(String media, String vid, String label) {
        if(media==null||media.isEmpty()) return "";
        // For example, base "B", vid "v1" and label "720p" give "B/media/v1.mp4?q=720p". If
        // encoding fails, the query string is left off.
        try { return media + "/media/" + vid + ".mp4?q=" + URLEncoder.encode(label == null ? "720p" : label, StandardCharsets.UTF_8.name()); }
        catch(Exception ignored){ return media + "/media/" + vid + ".mp4"; }
    }

    /**
     * Keeps gears whose shortSide() is within maxShortSide; if none fit, it considers all of them.
     * An exact definition match wins, with the lower codecRank breaking ties. For example, gears
     * 1080p, 720p/h264 and 720p/h265 with max 720 and prefer "720p" narrow to the two 720p gears,
     * and the one with the lower codecRank is returned.
     */
    public static Gear pickGear(List<Gear> gears, String prefer, int maxShortSide) {
        if (gears == null || gears.isEmpty()) return null;
        List<Gear> allowed = new ArrayList<>();
        for (Gear g : gears) if (g != null && g.shortSide() <= maxShortSide) allowed.add(g);
        if (allowed.isEmpty()) allowed.addAll(gears);
        if (prefer != null && !prefer.isEmpty()) {
            Gear exact = null;
            for (Gear g : allowed) if (prefer.equals(g.definition) && (exact == null || g.codecRank() < exact.codecRank())) exact = g;
            if (exact != null) return exact;
        }
        Gear best = null;
        // Without a match, the largest shortSide wins, then the lower codecRank; on a full tie,
        // the earlier gear in the list is kept.
        for (Gear g : allowed) if (best == null || g.shortSide() > best.shortSide() || (g.shortSide() == best.shortSide() && g.codecRank() < best.codecRank())) best = g;
        return best;
    }
}
