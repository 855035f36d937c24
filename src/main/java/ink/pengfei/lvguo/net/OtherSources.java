/*
 * Fetches catalogue pages, search results, series details and playable video URLs from two extra
 * short-drama sources: one a JSON API, the other HTML pages whose data sits in an embedded
 * `__NEXT_DATA__` script. Series IDs carry a source prefix, `xifan:source:id` or `hema:id`, and
 * the public methods pick a branch from that prefix or from the source key. `browse` and `search`
 * turn listings into Series through `xfSeries` or `hmSeries`. `detail` builds the episode list and
 * stores each episode's direct URL and dimensions in `PLAY_CACHE`; `play` reads that cache and
 * runs `detail` first when the entry is missing. Genres are cached per source for five minutes,
 * and JSON and HTML fetches go through `get` or `post`, which reject any status other than 200.
 */
package ink.pengfei.lvguo.net;

import android.text.TextUtils;

import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.model.Series;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 非红果内容源：西饭、河马。 */
public final class OtherSources {
    public static final String XIFAN = "xifan";
    public static final String HEMA = "hema";
    private static final String XIFAN_HOST = "https://xifan-api-cn.youlishipin.com";
    private static final String HEMA_HOST = "https://www.kuaikaw.cn";
    /**
     * Captures the body of the script tag whose id is `__NEXT_DATA__`; the lazy group stops at the
     * first closing script tag.
     */
    private static final Pattern NEXT_DATA_PATTERN = Pattern.compile(
            "<script[^>]*id=[\"']__NEXT_DATA__[\"'][^>]*>([\\s\\S]*?)</script>",
            Pattern.CASE_INSENSITIVE);
    /**
     * Maps a source key to {expiry millis as Long, List<Genre>}. It is a plain HashMap and relies
     * on `genres` being synchronized for its locking.
     */
    private static final Map<String, Object[]> GENRE_CACHE = new HashMap<>();
    /**
     * Maps an episode vid to {https play URL or "", width, height, size}, all as strings. Entries
     * are only ever added here and are never evicted.
     */
    private static final Map<String, String[]> PLAY_CACHE =
            Collections.synchronizedMap(new HashMap<String, String[]>());

    /**
     * `slug` is the value `browse` matches against its category argument. `id` and `version` are
     * only filled for xifan; hema genres use 0 and 0.
     */
    public static final class Genre {
        public final String slug;
        public final String label;
        final int id;
        final int version;
        Genre(String slug, String label, int id, int version) {
            this.slug = slug; this.label = label; this.id = id; this.version = version;
        }
    }

    /**
     * `next` is always the requested page plus one. `more` is false whenever the page parsed no
     * items, and `genres` is only filled by `browse`.
     */
    public static final class Page {
        public final List<Series> items = new ArrayList<Series>();
        public int next;
        public boolean more;
        public List<Genre> genres = new ArrayList<Genre>();
    }

    private OtherSources() {}

    /** seriesId 是否属于非红果来源。 */
    public static boolean is(String seriesId) {
        // Requires the colon after the prefix, so an id like "xifanabc" is not treated as another
        // source.
        return seriesId != null && (seriesId.startsWith(XIFAN + ":") || seriesId.startsWith(HEMA + ":"));
    }

    public static String sourceOf(String seriesId) {
        if (seriesId != null && seriesId.startsWith(XIFAN + ":")) return XIFAN;
        if (seriesId != null && seriesId.startsWith(HEMA + ":")) return HEMA;
        return "";
    }

    public static String label(String source) {
        if (XIFAN.equals(source)) return "西饭";
        if (HEMA.equals(source)) return "河马";
        // Any other value, including what `sourceOf` returns for unknown ids, gets the default
        // source's label.
        return "红果";
    }

    /** 5 分钟缓存的分类；西饭取子分类，河马是题材。 */
    public static synchronized List<Genre> genres(String source) throws Exception {
        Object[] cached = GENRE_CACHE.get(source);
        long now = System.currentTimeMillis();
        // `cached[0]` holds the expiry time. The cached list object itself is returned, so callers
        // share it with later calls.
        if (cached != null && ((Long) cached[0]) > now) return (List<Genre>) cached[1];
        List<Genre> out = new ArrayList<Genre>();
        // Deduplicates across every category: xifan by name, hema by the joined id key. The first
        // occurrence wins.
        Set<String> seen = new LinkedHashSet<String>();
        if (XIFAN.equals(source)) {
            // Each content element's `categoryItemVo` is a top-level category.
            JSONObject page = xf("/xifan/drama/portalPage", "reqType=duanjuCategory");
            for (JSONObject el : contents(page)) {
                JSONObject top = el.optJSONObject("categoryItemVo");
                if (top == null) continue;
                JSONArray children = top.optJSONArray("subCategories");
                List<JSONObject> leaves = new ArrayList<JSONObject>();
                // A top category that has subcategories contributes only its children; without
                // subcategories it becomes a leaf itself.
                if (children != null) {
                    for (int i = 0; i < children.length(); i++) leaves.add(children.optJSONObject(i));
                } else {
                    leaves.add(top);
                }
                for (JSONObject leaf : leaves) {
                    if (leaf == null) continue;
                    int id = leaf.optInt("categoryId");
                    String slug = leaf.optString("oppoCategory").trim();
                    if (id <= 0 || slug.isEmpty() || !seen.add(slug)) continue;
                    // The slug is "id-name", e.g. id 12 named 都市 gives "12-都市". The version
                    // defaults to 1 and is never below 1.
                    out.add(new Genre(id + "-" + slug, slug, id,
                            Math.max(1, leaf.optInt("version", 1))));
                }
            }
        } else {
            JSONObject page = hmPage("/browse");
            JSONArray types = page.optJSONArray("typeThreeList");
            if (types != null) {
                for (int i = 0; i < types.length(); i++) {
                    JSONObject type = types.optJSONObject(i);
                    if (type == null) continue;
                    JSONArray ids = type.optJSONArray("typeThreeIds");
                    String name = type.optString("name").trim();
                    if (ids == null || ids.length() == 0 || name.isEmpty()) continue;
                    // Joins `typeThreeIds` with '-', e.g. [3, 7] gives "3-7", which `browse` then
                    // uses as the URL path segment.
                    StringBuilder key = new StringBuilder();
                    for (int j = 0; j < ids.length(); j++) {
                        if (j > 0) key.append('-');
                        key.append(ids.optString(j));
                    }
                    // Skips the key "0", because `browse` uses "0" as the unfiltered scope.
                    if ("0".contentEquals(key) || !seen.add(key.toString())) continue;
                    out.add(new Genre(key.toString(), name, 0, 0));
                }
            }
        }
        // An empty result is thrown before caching, so the next call fetches again rather than
        // serving an empty list.
        if (out.isEmpty()) throw new IOException(label(source) + "没有返回题材");
        GENRE_CACHE.put(source, new Object[]{System.currentTimeMillis() + 5 * 60 * 1000L, out});
        return out;
    }

    /**
     * Loads one listing page. A xifan category is a genre slug; a hema category is a joined
     * type-id key, with null or empty meaning all.
     */
    public static Page browse(String source, String category, int page) throws Exception {
        Page out = new Page();
        int p = Math.max(1, page);
        if (XIFAN.equals(source)) {
            List<Genre> genres = genres(source);
            Genre selected = null;
            for (Genre genre : genres) {
                // With a category, the slug must match exactly; without one, the genre labelled 都市
                // is chosen. The first genre is the fallback, and `genres` guarantees the list is
                // non-empty.
                if (category != null && !category.isEmpty() ? genre.slug.equals(category)
                        : "都市".equals(genre.label)) { selected = genre; break; }
            }
            if (selected == null) selected = genres.get(0);
            // Pages hold 30 items, so page 3 becomes offset 60.
            JSONObject result = xf("/xifan/drama/portalPage",
                    "reqType=aggregationPage&offset=" + ((p - 1) * 30)
                            + "&categoryId=" + selected.id
                            + "&categoryNames=" + enc(selected.label)
                            + "&categoryVersion=" + selected.version);
            for (JSONObject el : contents(result)) {
                Series s = xfSeries(el.optJSONObject("duanjuVo"));
                if (s != null) out.items.add(s);
            }
            out.more = result.optBoolean("hasMore") && !out.items.isEmpty();
        } else {
            String scope = category == null || category.isEmpty() ? "0" : category;
            // Page 1 of scope "0" is /browse; otherwise the path is /browse/{scope}, plus /{p}
            // when p > 1. For example, scope 3-7 page 2 becomes /browse/3-7/2.
            String url = HEMA_HOST + ("0".equals(scope) && p == 1
                    ? "/browse" : "/browse/" + scope + (p > 1 ? "/" + p : ""));
            String html = get(url, true);
            JSONArray books = nextData(html).optJSONArray("bookList");
            if (books != null) {
                for (int i = 0; i < books.length(); i++) {
                    Series s = hmSeries(books.optJSONObject(i));
                    if (s != null) out.items.add(s);
                }
            }
            // There is no paging flag here, so more pages are inferred from a link to
            // /browse/{scope}/{p+1} in the HTML.
            out.more = !out.items.isEmpty()
                    && html.contains("href=\"/browse/" + scope + "/" + (p + 1) + "\"");
        }
        out.next = p + 1;
        // For xifan this is normally a cache hit from the lookup above; for hema it may fetch
        // /browse again.
        out.genres = genres(source);
        return out;
    }

    /**
     * Same paging contract as `browse`, but `genres` is left empty.
     */
    public static Page search(String source, String keyword, int page) throws Exception {
        Page out = new Page();
        int p = Math.max(1, page);
        if (XIFAN.equals(source)) {
            JSONObject result = xf("/xifan/search/getSearchList",
                    "keyword=" + enc(keyword) + "&pageIndex=" + p);
            for (JSONObject el : contents(result)) {
                Series s = xfSeries(el.optJSONObject("duanjuVo"));
                if (s != null) out.items.add(s);
            }
            out.more = result.optBoolean("hasMore") && !out.items.isEmpty();
        } else {
            // Hema search is a JSON POST; the 1-based page is sent as `index`.
            JSONObject body = new JSONObject()
                    .put("sourceType", 1).put("keyword", keyword).put("index", p);
            JSONObject data = new JSONObject(post(HEMA_HOST + "/seo/video/6007", body.toString()))
                    .optJSONObject("data");
            JSONArray books = data == null ? null : data.optJSONArray("bookList");
            if (books != null) {
                for (int i = 0; i < books.length(); i++) {
                    Series s = hmSeries(books.optJSONObject(i));
                    if (s != null) out.items.add(s);
                }
            }
            // Paging continues only when `isMore` is exactly 1 and the page produced items.
            out.more = data != null && data.optInt("isMore") == 1 && !out.items.isEmpty();
        }
        out.next = p + 1;
        return out;
    }

    /**
     * Returns null unless source, id and the tag-stripped title are all non-empty.
     */
    private static Series xfSeries(JSONObject duanju) {
        if (duanju == null) return null;
        String source = duanju.optString("source");
        String id = duanju.optString("duanjuId");
        String title = plain(duanju.optString("title"));
        if (source.isEmpty() || id.isEmpty() || title.isEmpty()) return null;
        Series s = new Series();
        // `detail` later splits this on ':' and expects exactly three parts.
        s.seriesId = XIFAN + ":" + source + ":" + id;
        s.title = title;
        s.cover = https(duanju.optString("coverImageUrl"));
        s.episodeCount = duanju.optInt("total");
        s.intro = plain(duanju.optString("desc"));
        JSONArray cats = duanju.optJSONArray("categories");
        if (cats != null) {
            List<String> labels = new ArrayList<String>();
            // Keeps at most four category labels and skips any label containing 集.
            for (int i = 0; i < cats.length() && labels.size() < 4; i++) {
                String c = plain(cats.optString(i));
                if (!c.isEmpty() && !c.contains("集")) labels.add(c);
            }
            s.category = TextUtils.join(",", labels);
        }
        s.playCount = heat(duanju.optString("playViewText"));
        JSONObject last = duanju.optJSONObject("currentEpisode");
        if (last != null && !last.optString("episodeId").isEmpty()) {
            // Uses the same seriesId:episodeId form as the vids built in `detail`, so `play` can
            // take it directly.
            s.firstVid = s.seriesId + ":" + last.optString("episodeId");
        }
        return s;
    }

    private static Series hmSeries(JSONObject book) {
        if (book == null) return null;
        String id = book.optString("bookId");
        String title = plain(book.optString("bookName"));
        // `bookId` must be 1 to 30 digits, so it can be placed straight into the /drama/ URL path.
        if (!id.matches("\\d{1,30}") || title.isEmpty()) return null;
        Series s = new Series();
        s.seriesId = HEMA + ":" + id;
        s.title = title;
        s.cover = https(book.optString("coverWap"));
        // A non-numeric chapter count leaves `episodeCount` unchanged.
        try { s.episodeCount = Integer.parseInt(book.optString("totalChapterNum", "0")); }
        catch (NumberFormatException ignored) {}
        s.intro = plain(book.optString("introduction"));
        JSONArray labels = book.optJSONArray("bookTypeThree");
        if (labels != null) {
            List<String> out = new ArrayList<String>();
            for (int i = 0; i < labels.length() && out.size() < 4; i++) {
                JSONObject label = labels.optJSONObject(i);
                if (label != null && !label.optString("name").isEmpty()) out.add(label.optString("name"));
            }
            s.category = TextUtils.join(",", out);
        }
        return s;
    }

    /** 取剧详情，并把各集播放地址存入缓存；播放时缓存缺失会重新取详情。 */
    public static Repo.Detail detail(String seriesId) throws Exception {
        // Besides returning the detail, this fills `PLAY_CACHE` for every episode it lists, which
        // `play` depends on.
        Repo.Detail out = new Repo.Detail();
        if (seriesId.startsWith(XIFAN + ":")) {
            String[] right = seriesId.split(":");
            // For example, "xifan:a:b" splits into three parts; any other count is rejected.
            if (right.length != 3) throw new IOException("西饭剧集编号无效");
            JSONObject data = xf("/xifan/drama/getDuanjuInfo",
                    "source=" + enc(right[1]) + "&duanjuId=" + enc(right[2]));
            out.title = plain(data.optString("title"));
            out.cover = https(data.optString("coverImageUrl"));
            out.intro = plain(data.optString("desc"));
            out.playCount = heat(data.optString("playViewText"));
            out.payType = 0;
            JSONArray episodes = data.optJSONArray("episodeList");
            if (episodes != null) {
                for (int i = 0; i < episodes.length(); i++) {
                    JSONObject ep = episodes.optJSONObject(i);
                    // Locked episodes get neither a list entry nor a cache entry, so `play` on
                    // them ends in the unlock error.
                    if (ep == null || !ep.optBoolean("unlock")) continue;
                    Episode e = new Episode();
                    // Missing indexes fall back to the 1-based array position.
                    e.index = ep.optInt("index", i + 1);
                    e.vid = seriesId + ":" + ep.optString("episodeId");
                    e.title = plain(ep.optString("title"));
                    e.durationSec = (int) ep.optDouble("videoDuration", 0);
                    e.cover = https(ep.optString("coverImageUrl"));
                    out.episodes.add(e);
                    // A non-https play URL is stored as "", which `play` treats as unplayable.
                    PLAY_CACHE.put(e.vid, new String[]{https(ep.optString("playUrl")),
                            String.valueOf(ep.optInt("videoWidth")),
                            String.valueOf(ep.optInt("videoHeight")),
                            String.valueOf(ep.optLong("videoSize"))});
                }
            }
        } else if (seriesId.startsWith(HEMA + ":")) {
            String id = seriesId.substring((HEMA + ":").length());
            JSONObject props = nextData(get(HEMA_HOST + "/drama/" + id, true));
            JSONObject book = props.optJSONObject("bookInfoVo");
            // Rejects a page whose `bookId` differs from the requested id.
            if (book == null || !id.equals(book.optString("bookId"))) {
                throw new IOException("河马返回的剧集与请求不一致");
            }
            out.title = plain(book.optString("bookName"));
            out.cover = https(book.optString("coverWap"));
            out.intro = plain(book.optString("introduction"));
            out.payType = 0;
            JSONArray chapters = props.optJSONArray("chapterList");
            if (chapters != null) {
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject ch = chapters.optJSONObject(i);
                    if (ch == null) continue;
                    // Keeps only chapters whose `isCharge` is the string "0".
                    if (!"0".equals(ch.optString("isCharge"))) continue;
                    JSONObject video = ch.optJSONObject("chapterVideoVo");
                    // Prefers the 720p MP4 and falls back to the plain MP4; either must be https.
                    String url = video == null ? "" : https(video.optString("mp4720p"));
                    if (url.isEmpty() && video != null) url = https(video.optString("mp4"));
                    if (url.isEmpty()) continue; // 无可播地址的集不放入目录
                    Episode e = new Episode();
                    e.index = ch.optInt("chapterIndex", i + 1);
                    e.vid = seriesId + ":" + ch.optString("chapterId");
                    e.title = plain(ch.optString("chapterName"));
                    out.episodes.add(e);
                    // Hema gives no dimensions, so a fixed 720x1280 and size 0 are recorded.
                    PLAY_CACHE.put(e.vid, new String[]{url, "720", "1280", "0"});
                }
            }
        } else throw new IllegalArgumentException("不是其它片源");
        // The count covers only the playable episodes listed, not the series total.
        out.episodeCount = out.episodes.size();
        if (out.title == null || out.title.isEmpty()) out.title = "未命名短剧";
        return out;
    }

    /** 返回单档直链。 */
    public static List<Gear> play(String episodeId) throws Exception {
        // `episodeId` must contain ':'. On a cache miss, the series id is the part before the last
        // colon, e.g. "hema:12:34" gives "hema:12".
        String[] hit = PLAY_CACHE.get(episodeId);
        if (hit == null) {
            detail(episodeId.substring(0, episodeId.lastIndexOf(':')));
            hit = PLAY_CACHE.get(episodeId);
        }
        // Covers an episode absent after re-fetching the detail, and a stored URL that was blank
        // or not https.
        if (hit == null || hit[0].isEmpty()) throw new IOException("这一集需要在官方 App 解锁");
        String playUrl = hit[0];
        // 西饭地址先跟随重定向，取最终地址。
        if (playUrl.contains("youlishipin.com")) playUrl = resolve(playUrl);
        Gear g = new Gear();
        g.definition = "720p";
        g.codec = "h264";
        // If width fails to parse, height and size are not set either.
        try {
            g.width = Integer.parseInt(hit[1]);
            g.height = Integer.parseInt(hit[2]);
            g.size = Long.parseLong(hit[3]);
        } catch (NumberFormatException ignored) {}
        // Any non-positive dimension resets both to a 720x1280 portrait size.
        if (g.width <= 0 || g.height <= 0) { g.width = 720; g.height = 1280; }
        g.mainUrl = playUrl;
        List<Gear> out = new ArrayList<Gear>();
        out.add(g);
        return out;
    }

    /**
     * Adds fixed client version parameters to every query. A response counts as success only when
     * `ret` is 0 and `result` is an object.
     */
    private static JSONObject xf(String path, String query) throws Exception {
        String url = XIFAN_HOST + path + "?" + query
                + "&version=2001001&androidVersionCode=28";
        JSONObject response = new JSONObject(get(url, false));
        if (response.optInt("ret", -1) != 0 || response.optJSONObject("result") == null) {
            throw new IOException("西饭来源暂不可用");
        }
        return response.getJSONObject("result");
    }

    /**
     * Flattens `elements[].contents[]` into one list, skipping null entries and elements without
     * contents.
     */
    private static List<JSONObject> contents(JSONObject page) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray elements = page.optJSONArray("elements");
        if (elements == null) return out;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject el = elements.optJSONObject(i);
            JSONArray items = el == null ? null : el.optJSONArray("contents");
            if (items == null) continue;
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item != null) out.add(item);
            }
        }
        return out;
    }

    private static JSONObject hmPage(String path) throws Exception {
        return nextData(get(HEMA_HOST + path, true));
    }

    /**
     * Throws when the script tag is absent; a missing props or pageProps object makes
     * `getJSONObject` throw instead.
     */
    private static JSONObject nextData(String html) throws Exception {
        Matcher m = NEXT_DATA_PATTERN.matcher(html == null ? "" : html);
        if (!m.find()) throw new IOException("河马目录数据异常");
        return new JSONObject(m.group(1)).getJSONObject("props").getJSONObject("pageProps");
    }

    /**
     * Redirects are not followed, so a 3xx reply surfaces as an IOException such as "HTTP 302".
     * The `html` flag sets the Accept header and adds the pname and Referer headers.
     */
    private static String get(String url, boolean html) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 10; TV) AppleWebKit/537.36 Chrome/120 Safari/537.36");
            conn.setRequestProperty("Accept", html ? "text/html" : "application/json");
            if (html) {
                conn.setRequestProperty("pname", "www.kuaikaw.cn");
                conn.setRequestProperty("Referer", "https://www.kuaikaw.cn/");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            return read(conn.getInputStream());
        } finally { conn.disconnect(); }
    }

    /**
     * Sends the body as UTF-8 JSON with the same pname and Referer headers as HTML requests, plus
     * Origin.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("pname", "www.kuaikaw.cn");
            conn.setRequestProperty("Origin", "https://www.kuaikaw.cn");
            conn.setRequestProperty("Referer", "https://www.kuaikaw.cn/");
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            return read(conn.getInputStream());
        } finally { conn.disconnect(); }
    }

    /**
     * Follows at most five redirect hops using HEAD requests. After five hops it returns the last
     * URL even if that URL still redirects.
     */
    private static String resolve(String url) throws Exception {
        for (int i = 0; i < 5; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("HEAD");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = conn.getResponseCode();
                // Any status that is not 3xx, errors included, ends the walk at the current URL.
                if (code / 100 != 3) return url;
                String next = conn.getHeaderField("Location");
                if (next == null || next.isEmpty()) return url;
                // Resolves a relative Location against the current URL.
                url = new URL(new URL(url), next).toString();
            } finally { conn.disconnect(); }
        }
        return url;
    }

    private static String read(InputStream in) throws Exception {
        // Closes the stream once the body has been read or the read has failed.
        try (InputStream src = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[16 * 1024];
            int n;
            int total = 0;
            while ((n = src.read(b)) > 0) {
                out.write(b, 0, n);
                total += n;
                // The limit is checked after each chunk is buffered, so a body over 8 MiB throws.
                if (total > 8 * 1024 * 1024) throw new IOException("响应过大");
            }
            // Always decodes as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }

    private static String enc(String s) {
        // If encoding fails, the raw string is returned unchanged.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String plain(String s) {
        // Null becomes "". Anything between angle brackets is removed, then the result is trimmed.
        return s == null ? "" : s.replaceAll("<[^>]*>", "").trim();
    }

    private static String https(String s) {
        // Keeps only https URLs; null, http and other values become "".
        return s == null || !s.startsWith("https://") ? "" : s;
    }

    /**
     * Keeps digits and dots, then scales by the unit; e.g. "1.2万" gives 12000 and "3亿" gives
     * 300000000. Text with no digits or several dots fails to parse and returns 0.
     */
    private static long heat(String text) {
        if (text == null || text.isEmpty()) return 0;
        try {
            double n = Double.parseDouble(text.replaceAll("[^0-9.]", ""));
            if (text.contains("亿")) n *= 100000000;
            else if (text.contains("万")) n *= 10000;
            return (long) n;
        } catch (Exception e) { return 0; }
    }
}
