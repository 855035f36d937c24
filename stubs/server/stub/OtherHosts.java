// Stand-in for the two third-party hosts net/OtherSources calls: xifan-api-cn.youlishipin.com (JSON) and www.kuaikaw.cn (pages).
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 西饭与河马两个外部站点的替身：一个 HTTPS 服务（127.0.0.1:443，自签证书 stubs/other/stub.p12），
 * 按 Host 头分给两站，所有回答都由 stubs/data/other.json 算出。
 */
public final class OtherHosts {
    static final String XIFAN = "xifan-api-cn.youlishipin.com";
    static final String HEMA = "www.kuaikaw.cn";
    private static final String PASSWORD = "changeit";
    /** 同一 JVM 中别的类加载器（如 Robolectric 沙箱）已启动时设置。 */
    private static final String STARTED = "lvguo.stub.other.started";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern HM_BROWSE = Pattern.compile("/browse/([0-9]+(?:-[0-9]+)*)(?:/([0-9]+))?/?");
    private static final Pattern HM_DRAMA = Pattern.compile("/drama/([0-9]+)/?");
    private static final Gson GSON = new Gson();
    private static HttpsServer server;
    private static Path dir;
    private static JsonObject xifan;
    private static JsonObject hema;

    private OtherHosts() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("other hosts on https://" + XIFAN + " and https://" + HEMA + " (127.0.0.1:443)");
        Thread.currentThread().join();
    }

    /** 启动一次；线程都是守护线程。 */
    public static synchronized void start() throws Exception {
        if (server != null || Boolean.getBoolean(STARTED)) return;
        dir = Paths.get(System.getProperty("lvguo.stubs", "stubs"));
        JsonObject data;
        try (Reader in = Files.newBufferedReader(dir.resolve("data/other.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        xifan = data.getAsJsonObject("xifan");
        hema = data.getAsJsonObject("hema");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("other/stub.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // JDK 的 TLS 第一次建引擎时向排在首位的提供者要 EC 曲线参数，而 Robolectric 放在首位的 Conscrypt
        // 不认其中的二进制域曲线：所以在这里先建一次（Conscrypt 已在首位时暂时移开）。
        Provider first = Security.getProviders()[0];
        boolean conscrypt = first.getClass().getName().startsWith("org.conscrypt.");
        if (conscrypt) Security.removeProvider(first.getName());
        try { ssl.createSSLEngine(); } finally { if (conscrypt) Security.insertProviderAt(first, 1); }
        if (!serve(ssl)) {
            // 另一个进程里的同一个替身已在 443 上服务同样的数据；它退出后由这里接手。
            Thread wait = new Thread(() -> {
                try { while (!serve(ssl)) Thread.sleep(200); } catch (Exception ignored) {}
            }, "other-hosts-wait");
            wait.setDaemon(true);
            wait.start();
        }
        System.setProperty(STARTED, "true");
    }

    /** 在 hosts 设置给两站的本机地址（没有时 127.0.0.1）的 443 上开服务；端口被占时返回 false。 */
    private static synchronized boolean serve(SSLContext ssl) throws Exception {
        InetAddress at = InetAddress.getByName(HEMA);
        if (!at.isLoopbackAddress()) at = InetAddress.getLoopbackAddress();
        final HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress(at, 443), 0);
        } catch (java.net.BindException taken) {
            return false;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "other-hosts");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", OtherHosts::handle);
        // 服务的分发线程继承启动它的线程的守护属性。
        Thread starter = new Thread(s::start, "other-hosts-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        server = s;
        return true;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/") && path.endsWith(".mp4")) {
                // Any episode name is mapped onto one of the local mp4 files by its hash (see
                // media). Unlike a real video host, different episodes, and the 720p and plain
                // links of the same chapter, can therefore come back as the same file.
                file(ex, media(path.substring("/media/".length())), "video/mp4");
            } else if (path.startsWith("/cover/")) {
                // Every cover path returns the same local PNG whatever title it names, whereas a
                // real site serves each title its own cover image.
                file(ex, dir.resolve("media/other-cover.png"), "image/png");
            } else if (XIFAN.equals(host)) {
                xifan(ex, path, query(ex.getRequestURI().getRawQuery()));
            } else if (HEMA.equals(host)) {
                hema(ex, path);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "unknown host " + host);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- 西饭：/xifan/... JSON，{"ret":0,"result":{...}} ----

    private static void xifan(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/xifan/play")) {
            JsonObject series = xfFind(q.get("source"), q.get("duanjuId"));
            int index = toInt(q.get("index"), 0);
            if (series == null || index < 1 || index > series.get("free").getAsInt()) {
                send(ex, 404, "text/plain; charset=utf-8", "no such episode");
                return;
            }
            ex.getResponseHeaders().set("Location", "https://" + XIFAN + "/media/" + xfEpisodeId(series, index) + ".mp4");
            ex.sendResponseHeaders(302, -1);
            return;
        }
        JsonObject result = null;
        if (path.equals("/xifan/drama/portalPage") && "duanjuCategory".equals(q.get("reqType"))) {
            JsonArray contents = new JsonArray();
            for (JsonElement c : xifan.getAsJsonArray("categories")) {
                JsonObject item = new JsonObject();
                item.add("categoryItemVo", xfCategory(c.getAsJsonObject()));
                contents.add(item);
            }
            result = xfElements(contents, false);
        } else if (path.equals("/xifan/drama/portalPage") && "aggregationPage".equals(q.get("reqType"))) {
            Set<String> labels = xfLabels(toInt(q.get("categoryId"), 0));
            if (!labels.isEmpty()) {
                List<JsonObject> hits = new ArrayList<>();
                for (JsonElement e : xifan.getAsJsonArray("series")) {
                    for (JsonElement g : e.getAsJsonObject().getAsJsonArray("genres")) {
                        if (labels.contains(g.getAsString())) { hits.add(e.getAsJsonObject()); break; }
                    }
                }
                result = xfPage(hits, Math.max(0, toInt(q.get("offset"), 0)), xifan.get("pageSize").getAsInt(), null);
            }
        } else if (path.equals("/xifan/search/getSearchList")) {
            String keyword = q.getOrDefault("keyword", "").trim();
            List<JsonObject> hits = new ArrayList<>();
            for (JsonElement e : xifan.getAsJsonArray("series")) {
                JsonObject s = e.getAsJsonObject();
                if (!keyword.isEmpty() && (matches(s.get("title"), keyword) || matches(s.get("desc"), keyword)
                        || matches(s.get("genres"), keyword))) hits.add(s);
            }
            int size = xifan.get("searchPageSize").getAsInt();
            result = xfPage(hits, (Math.max(1, toInt(q.get("pageIndex"), 1)) - 1) * size, size, keyword);
        } else if (path.equals("/xifan/drama/getDuanjuInfo")) {
            JsonObject s = xfFind(q.get("source"), q.get("duanjuId"));
            if (s != null) {
                result = xfDuanju(s, null);
                JsonArray episodes = new JsonArray();
                int free = s.get("free").getAsInt();
                for (int i = 1; i <= s.get("episodes").getAsInt(); i++) {
                    String eid = xfEpisodeId(s, i);
                    JsonObject ep = new JsonObject();
                    ep.addProperty("episodeId", eid);
                    ep.addProperty("index", i);
                    ep.addProperty("title", "第" + i + "集");
                    ep.addProperty("unlock", i <= free);
                    ep.addProperty("videoDuration", s.get("duration").getAsDouble());
                    ep.addProperty("coverImageUrl", result.get("coverImageUrl").getAsString());
                    ep.addProperty("playUrl", i <= free ? "https://" + XIFAN + "/xifan/play?source="
                            + s.get("source").getAsString() + "&duanjuId=" + s.get("id").getAsString() + "&index=" + i : "");
                    ep.addProperty("videoWidth", 720);
                    ep.addProperty("videoHeight", 1280);
                    Path file = i <= free ? media(eid + ".mp4") : null;
                    ep.addProperty("videoSize", file == null ? 0 : Files.size(file));
                    episodes.add(ep);
                }
                result.add("episodeList", episodes);
            }
        } else {
            send(ex, 404, "application/json; charset=utf-8", "{\"ret\":404,\"msg\":\"not found\"}");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("ret", result == null ? 1 : 0);
        body.addProperty("msg", result == null ? "参数错误" : "ok");
        if (result != null) body.add("result", result);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static JsonObject xfCategory(JsonObject c) {
        JsonObject out = new JsonObject();
        out.addProperty("categoryId", c.get("id").getAsInt());
        out.addProperty("oppoCategory", c.get("name").getAsString());
        out.addProperty("version", c.get("version").getAsInt());
        if (c.has("children")) {
            JsonArray subs = new JsonArray();
            for (JsonElement child : c.getAsJsonArray("children")) subs.add(xfCategory(child.getAsJsonObject()));
            out.add("subCategories", subs);
        }
        return out;
    }

    /** 分类 id 对应的题材名：它自己的名字和它子分类的名字。 */
    private static Set<String> xfLabels(int id) {
        Set<String> out = new HashSet<>();
        List<JsonObject> todo = new ArrayList<>();
        for (JsonElement c : xifan.getAsJsonArray("categories")) todo.add(c.getAsJsonObject());
        for (int i = 0; i < todo.size(); i++) {
            JsonObject c = todo.get(i);
            if (c.get("id").getAsInt() == id) {
                out.add(c.get("name").getAsString());
                if (c.has("children")) {
                    for (JsonElement child : c.getAsJsonArray("children")) {
                        out.add(child.getAsJsonObject().get("name").getAsString());
                    }
                }
            } else if (c.has("children")) {
                for (JsonElement child : c.getAsJsonArray("children")) todo.add(child.getAsJsonObject());
            }
        }
        return out;
    }

    private static JsonObject xfPage(List<JsonObject> hits, int offset, int size, String keyword) {
        JsonArray contents = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + size); i++) {
            JsonObject item = new JsonObject();
            item.add("duanjuVo", xfDuanju(hits.get(i), keyword));
            contents.add(item);
        }
        return xfElements(contents, offset + size < hits.size());
    }

    private static JsonObject xfElements(JsonArray contents, boolean hasMore) {
        JsonObject element = new JsonObject();
        element.add("contents", contents);
        JsonArray elements = new JsonArray();
        elements.add(element);
        JsonObject out = new JsonObject();
        out.add("elements", elements);
        out.addProperty("hasMore", hasMore);
        return out;
    }

    /** 搜索结果的标题把关键词包在 <em> 里。 */
    private static JsonObject xfDuanju(JsonObject s, String keyword) {
        String id = s.get("id").getAsString();
        String title = s.get("title").getAsString();
        JsonObject out = new JsonObject();
        out.addProperty("source", s.get("source").getAsString());
        out.addProperty("duanjuId", id);
        out.addProperty("title", keyword == null || keyword.isEmpty() ? title
                : title.replace(keyword, "<em>" + keyword + "</em>"));
        out.addProperty("coverImageUrl", "https://" + XIFAN + "/cover/" + s.get("source").getAsString() + "-" + id + ".png");
        out.addProperty("total", s.get("episodes").getAsInt());
        out.addProperty("desc", s.get("desc").getAsString());
        JsonArray categories = s.getAsJsonArray("genres").deepCopy();
        categories.add("全" + s.get("episodes").getAsInt() + "集");
        out.add("categories", categories);
        out.addProperty("playViewText", heat(s.get("plays").getAsLong()));
        if (s.get("free").getAsInt() > 0) {
            JsonObject first = new JsonObject();
            first.addProperty("episodeId", xfEpisodeId(s, 1));
            out.add("currentEpisode", first);
        }
        return out;
    }

    private static JsonObject xfFind(String source, String id) {
        for (JsonElement e : xifan.getAsJsonArray("series")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("source").getAsString().equals(source) && s.get("id").getAsString().equals(id)) return s;
        }
        return null;
    }

    private static String xfEpisodeId(JsonObject s, int index) {
        return s.get("id").getAsString() + String.format(Locale.ROOT, "%03d", index);
    }

    private static String heat(long plays) {
        if (plays >= 100_000_000L) return String.format(Locale.ROOT, "%.1f亿", plays / 1e8);
        if (plays >= 10_000L) return String.format(Locale.ROOT, "%.1f万", plays / 1e4);
        return String.valueOf(plays);
    }

    // ---- 河马：页面里的 __NEXT_DATA__，以及 POST 搜索 ----

    private static void hema(HttpExchange ex, String path) throws IOException {
        Matcher browse = HM_BROWSE.matcher(path);
        Matcher drama = HM_DRAMA.matcher(path);
        if (path.equals("/seo/video/6007")) {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", "POST only");
                return;
            }
            JsonObject req;
            try (Reader in = new java.io.InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                req = JsonParser.parseReader(in).getAsJsonObject();
            }
            String keyword = req.has("keyword") ? req.get("keyword").getAsString().trim() : "";
            int index = req.has("index") ? Math.max(1, req.get("index").getAsInt()) : 1;
            List<JsonObject> hits = new ArrayList<>();
            for (JsonElement e : hema.getAsJsonArray("books")) {
                JsonObject b = e.getAsJsonObject();
                if (!keyword.isEmpty() && (matches(b.get("name"), keyword) || matches(b.get("intro"), keyword))) hits.add(b);
            }
            int size = hema.get("searchPageSize").getAsInt();
            JsonObject data = new JsonObject();
            data.add("bookList", hmBooks(hits, (index - 1) * size, size));
            data.addProperty("isMore", index * size < hits.size() ? 1 : 0);
            data.addProperty("total", hits.size());
            JsonObject body = new JsonObject();
            body.addProperty("retCode", 0);
            body.addProperty("retMsg", "成功");
            body.add("data", data);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body));
        } else if (path.equals("/browse") || path.equals("/browse/") || browse.matches()) {
            String scope = browse.matches() ? browse.group(1) : "0";
            int page = browse.matches() && browse.group(2) != null ? Math.max(1, toInt(browse.group(2), 1)) : 1;
            Set<Integer> ids = new HashSet<>();
            for (String id : scope.split("-")) ids.add(Integer.parseInt(id));
            List<JsonObject> hits = new ArrayList<>();
            for (JsonElement e : hema.getAsJsonArray("books")) {
                JsonObject b = e.getAsJsonObject();
                boolean hit = ids.contains(0);
                for (JsonElement t : b.getAsJsonArray("types")) hit |= ids.contains(t.getAsInt());
                if (hit) hits.add(b);
            }
            int size = hema.get("pageSize").getAsInt();
            int pages = Math.max(1, (hits.size() + size - 1) / size);
            JsonArray groups = new JsonArray();
            for (JsonElement e : hema.getAsJsonArray("groups")) {
                JsonObject g = new JsonObject();
                g.addProperty("name", e.getAsJsonObject().get("name").getAsString());
                g.add("typeThreeIds", e.getAsJsonObject().getAsJsonArray("ids").deepCopy());
                groups.add(g);
            }
            JsonObject props = new JsonObject();
            props.add("typeThreeList", groups);
            props.add("bookList", hmBooks(hits, (page - 1) * size, size));
            props.addProperty("currentPage", page);
            props.addProperty("totalPage", pages);
            StringBuilder html = new StringBuilder("<ul>");
            for (JsonElement b : props.getAsJsonArray("bookList")) {
                html.append("<li><a href=\"/drama/").append(b.getAsJsonObject().get("bookId").getAsString()).append("\">")
                        .append(esc(b.getAsJsonObject().get("bookName").getAsString())).append("</a></li>");
            }
            html.append("</ul><nav>");
            for (int p = 1; p <= pages; p++) {
                html.append("<a href=\"/browse/").append(scope).append('/').append(p).append("\">").append(p).append("</a>");
            }
            html.append("</nav>");
            send(ex, 200, "text/html; charset=utf-8", nextPage("/browse/[...slug]", props, html.toString()));
        } else if (drama.matches()) {
            JsonObject book = null;
            for (JsonElement e : hema.getAsJsonArray("books")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(drama.group(1))) book = e.getAsJsonObject();
            }
            if (book == null) {
                send(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>404</body></html>");
                return;
            }
            String id = book.get("id").getAsString();
            int free = book.get("free").getAsInt();
            JsonArray chapters = new JsonArray();
            for (int i = 1; i <= book.get("chapters").getAsInt(); i++) {
                String chapterId = id + String.format(Locale.ROOT, "%03d", i);
                JsonObject video = new JsonObject();
                video.addProperty("mp4720p", i <= free ? "https://" + HEMA + "/media/" + chapterId + "-720p.mp4" : "");
                video.addProperty("mp4", i <= free ? "https://" + HEMA + "/media/" + chapterId + ".mp4" : "");
                JsonObject ch = new JsonObject();
                ch.addProperty("chapterId", chapterId);
                ch.addProperty("chapterIndex", i);
                ch.addProperty("chapterName", "第" + i + "集");
                ch.addProperty("isCharge", i <= free ? "0" : "1");
                ch.add("chapterVideoVo", video);
                chapters.add(ch);
            }
            JsonObject props = new JsonObject();
            props.add("bookInfoVo", hmBook(book));
            props.add("chapterList", chapters);
            send(ex, 200, "text/html; charset=utf-8", nextPage("/drama/[id]", props,
                    "<h1>" + esc(book.get("name").getAsString()) + "</h1>"));
        } else {
            send(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>404</body></html>");
        }
    }

    private static JsonArray hmBooks(List<JsonObject> hits, int from, int size) {
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(hits.size(), from + size); i++) out.add(hmBook(hits.get(i)));
        return out;
    }

    private static JsonObject hmBook(JsonObject b) {
        JsonObject out = new JsonObject();
        out.addProperty("bookId", b.get("id").getAsString());
        out.addProperty("bookName", b.get("name").getAsString());
        out.addProperty("coverWap", "https://" + HEMA + "/cover/" + b.get("id").getAsString() + ".png");
        out.addProperty("totalChapterNum", String.valueOf(b.get("chapters").getAsInt()));
        out.addProperty("introduction", b.get("intro").getAsString());
        JsonArray labels = new JsonArray();
        for (JsonElement t : b.getAsJsonArray("types")) {
            for (JsonElement type : hema.getAsJsonArray("types")) {
                if (type.getAsJsonObject().get("id").getAsInt() == t.getAsInt()) labels.add(type.deepCopy());
            }
        }
        out.add("bookTypeThree", labels);
        return out;
    }

    /** Next.js 样式的页面：正文加 __NEXT_DATA__ 脚本（Gson 会把 < 转义，脚本里不会出现 </script>）。 */
    private static String nextPage(String page, JsonObject pageProps, String body) {
        JsonObject props = new JsonObject();
        props.add("pageProps", pageProps);
        JsonObject next = new JsonObject();
        next.add("props", props);
        next.addProperty("page", page);
        // The build id is the fixed word "stub", not the per-build id that a real Next.js
        // deployment writes, so it never changes between runs.
        next.addProperty("buildId", "stub");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><div id=\"__next\">" + body
                + "</div><script id=\"__NEXT_DATA__\" type=\"application/json\">" + GSON.toJson(next)
                + "</script></body></html>";
    }

    // ---- 媒体与封面：支持 Range（206 / Content-Range）和 HEAD ----

    /** 按名字固定地挑 stubs/media 里的一个 mp4；还没有时为 null。 */
    private static Path media(String name) throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> all = Files.newDirectoryStream(dir.resolve("media"), "*.mp4")) {
            for (Path p : all) files.add(p);
        } catch (java.nio.file.NoSuchFileException e) {
            return null;
        }
        if (files.isEmpty()) return null;
        files.sort(null);
        return files.get(Math.floorMod(name.hashCode(), files.size()));
    }

    private static void file(HttpExchange ex, Path file, String type) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "no media yet");
            return;
        }
        long length = Files.size(file);
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count);
        try (SeekableByteChannel in = Files.newByteChannel(file); OutputStream out = ex.getResponseBody()) {
            in.position(start);
            ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
            while (count > 0) {
                buf.clear();
                if (count < buf.capacity()) buf.limit((int) count);
                int n = in.read(buf);
                if (n < 0) break;
                out.write(buf.array(), 0, n);
                count -= n;
            }
        }
    }

    // ---- 小工具 ----

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static boolean matches(JsonElement field, String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        if (field.isJsonArray()) {
            for (JsonElement e : field.getAsJsonArray()) if (e.getAsString().toLowerCase(Locale.ROOT).contains(k)) return true;
            return false;
        }
        return field.getAsString().toLowerCase(Locale.ROOT).contains(k);
    }

    private static int toInt(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (Exception e) { return fallback; }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
