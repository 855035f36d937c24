// Stand-in for the app's backend: the HTTP server the stand-in core forwards to (core actions, media, covers, app update feed and its publishing, phone-side sign-in).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class Server {
    /** An action's failure: the reply is {"ok":false,"error":message}. */
    static final class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    /** The caller of one request: the app install, the base URL it reached us by, and the core version it may announce. */
    static final class Ctx {
        final String device, base, coreVersion;
        Ctx(String device, String base, String coreVersion) { this.device = device; this.base = base; this.coreVersion = coreVersion; }
    }

    private static String base;
    private static Catalog catalog;
    private static Accounts accounts;
    private static byte[] apk;
    private static String apkSha256;
    /** Whether the maker has published the newer app release and the newer core (POST /release/publish?app=1&core=1); until then the feeds offer the installed versions. */
    static volatile boolean appPublished, corePublished;

    private Server() {}

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 18080));
        Thread.currentThread().join();
    }

    /**
     * Starts once on 127.0.0.1 (port 0 = any free port) and returns "http://127.0.0.1:PORT". The base is also kept in the
     * system property stub.server.base, so a copy of this class in another class loader (a test sandbox) reuses the running server.
     */
    public static synchronized String start(int port) {
        if (base != null) return base;
        if (System.getProperty("stub.server.base") != null) return System.getProperty("stub.server.base");
        try {
            Path stubs = findStubs();
            catalog = new Catalog(stubs);
            accounts = new Accounts(catalog);
            apk = Files.readAllBytes(stubs.resolve("media").resolve(Catalog.str(catalog.root.getAsJsonObject("update"), "file")));
            apkSha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            http.createContext("/", Server::handle);
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(http::start, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + http.getAddress().getPort();
            System.setProperty("stub.server.base", base);
            return base;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start: " + e, e);
        }
    }

    /** stubs/ is found from -Dlvguo.stubs (the same setting as OtherHosts), else ./stubs. */
    private static Path findStubs() throws Exception {
        Path dir = Paths.get(System.getProperty("lvguo.stubs", "stubs"));
        if (!Files.isRegularFile(dir.resolve("data/catalog.json")))
            throw new IOException("stubs/data/catalog.json not found (set -Dlvguo.stubs)");
        return dir;
    }

    // ---- HTTP ----
    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            Ctx ctx = new Ctx(header(ex, "X-Lvguo-Device", "default"), host == null ? base : "http://" + host, header(ex, "X-Lvguo-Core-Version", ""));
            if (path.startsWith("/core/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                sendJson(ex, 200, envelope(path.substring("/core/".length()), body, ctx));
            } else if (path.matches("/media/[^/]+\\.mp4")) {
                // -Dstub.down=media: the clips fail too, as on a dropped connection.
                if (down("media")) throw new IOException("网络连接失败");
                String vid = path.substring("/media/".length(), path.length() - 4);
                Catalog.Media m = catalog.media(vid, q.getOrDefault("q", ""));
                sendBytes(ex, Files.readAllBytes(m.path), "video/mp4");
            } else if (path.startsWith("/cover/")) {
                JsonArray covers = catalog.root.getAsJsonArray("covers");
                String file = covers.get(Math.floorMod(path.hashCode(), covers.size())).getAsString();
                sendBytes(ex, Files.readAllBytes(catalog.dir.resolve("media").resolve(file)), "image/png");
            } else if (path.equals("/update/release.json")) {
                sendJson(ex, 200, release(ctx));
            } else if (path.equals("/release/publish")) {
                sendJson(ex, 200, publish(q));
            } else if (appPublished && path.equals("/update/app-" + Catalog.num(catalog.root.getAsJsonObject("update"), "versionCode", 0) + ".apk")) {
                sendPaced(ex, apk, "application/vnd.android.package-archive");
            } else if (path.startsWith("/phone/")) {
                phone(ex, path, q, ctx);
            } else {
                sendJson(ex, 404, error("not found: " + path));
            }
        } catch (Exception e) {
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static String header(HttpExchange ex, String name, String def) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null || v.isEmpty() ? def : v;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject envelope(String action, String body, Ctx c) {
        try {
            JsonObject p = body.isEmpty() || "null".equals(body) ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            o.add("data", dispatch(action, p, c));
            return o;
        } catch (Fail e) {
            return error(e.getMessage());
        } catch (RuntimeException e) {
            return error("服务异常: " + e);
        }
    }

    /** Whether -Dstub.down (comma-separated names) names this one, while it is set. */
    private static boolean down(String name) {
        return java.util.Arrays.asList(System.getProperty("stub.down", "").split(",")).contains(name);
    }

    private static JsonObject dispatch(String action, JsonObject p, Ctx c) {
        // The actions named in -Dstub.down fail as on a dropped connection.
        if (down(action)) throw new Fail("网络连接失败");
        switch (action) {
            case "home": return catalog.home();
            case "foryou": return catalog.forYou(p, c.base);
            case "rank": return catalog.rank(p, c.base, accounts::follows);
            case "category.options": return catalog.categoryOptions(Catalog.str(p, "type"));
            case "category.list": return catalog.categoryList(p, c.base, accounts::follows);
            case "search": return catalog.search(p, c.base);
            case "suggest": return catalog.suggest(Catalog.str(p, "q"));
            case "detail": return catalog.detail(Catalog.str(p, "id"), c.base);
            case "seasons": return catalog.seasons(Catalog.str(p, "id"), c.base);
            case "play": return catalog.play(Catalog.str(p, "vid"));
            case "danmaku": return catalog.danmaku(p);
            case "comments": return catalog.comments(p, c.base);
            case "me": return accounts.me(c);
            case "logout": return accounts.logout(c);
            case "login.qr.start": return accounts.qrStart(c);
            case "login.qr.poll": return accounts.qrPoll(c, Catalog.str(p, "token"));
            case "login.phone.send": return accounts.phoneSend(c, p);
            case "login.phone.login": return accounts.phoneLogin(c, p);
            case "login.phone.verify": return accounts.phoneVerify(c, Catalog.str(p, "sessionId"));
            case "history.list": return accounts.historyList(c, p);
            case "history.delete": return accounts.historyDelete(c, p);
            case "progress.report": return accounts.progress(c, p);
            case "favorites.list": return accounts.favoritesList(c);
            case "favorite.set": return accounts.favoriteSet(c, p);
            case "reservations.list": return accounts.reservationsList(c, p);
            case "reservation.set": return accounts.reservationSet(c, p);
            case "core.update.status": case "core.update.check": case "core.update.channel": case "core.update.rollback":
                return accounts.coreUpdate(c, action, p);
            default: throw new Fail("unknown action: " + action);
        }
    }

    /** The maker's act: app=1 / core=1 publishes the newer release, 0 withdraws it; a missing one stays as it is. */
    private static JsonObject publish(Map<String, String> q) {
        if (q.containsKey("app")) appPublished = "1".equals(q.get("app"));
        if (q.containsKey("core")) corePublished = "1".equals(q.get("core"));
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("app", appPublished);
        o.addProperty("core", corePublished);
        return o;
    }

    /** The release feed: the installed release until the newer one is published. */
    private static JsonObject release(Ctx c) {
        JsonObject u = catalog.root.getAsJsonObject("update"), o = new JsonObject();
        if (!appPublished) {
            JsonObject r = u.getAsJsonObject("released");
            o.addProperty("versionCode", Catalog.num(r, "versionCode", 0));
            o.addProperty("versionName", Catalog.str(r, "versionName"));
            return o;
        }
        long code = Catalog.num(u, "versionCode", 0);
        o.addProperty("versionCode", code);
        o.addProperty("versionName", Catalog.str(u, "versionName"));
        o.addProperty("url", c.base + "/update/app-" + code + ".apk");
        o.addProperty("size", apk.length);
        o.addProperty("sha256", apkSha256);
        o.addProperty("notes", Catalog.str(u, "notes"));
        o.addProperty("quiet", Catalog.bool(u, "quiet"));
        return o;
    }

    /** The phone side of sign-in: /phone/qr (the QR's page, counts as the scan), /phone/qr/{scan,confirm,cancel}, /phone/sms/sent, /phone/sms/inbox. */
    private static void phone(HttpExchange ex, String path, Map<String, String> q, Ctx c) throws IOException {
        String token = q.getOrDefault("token", "");
        try {
            if ("/phone/qr".equals(path)) {
                accounts.qrPhone("scan", token, "");
                String page = "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'><title>电视登录</title>"
                        + "<h3>确认在电视上登录？</h3><form action='/phone/qr/confirm'><input type=hidden name=token value='" + token + "'>"
                        + "手机号 <input name=phone inputmode=numeric> <button>确认登录</button></form>"
                        + "<p><a href='/phone/qr/cancel?token=" + token + "'>取消</a></p>";
                send(ex, 200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            Matcher m = Pattern.compile("/phone/qr/(scan|confirm|cancel)").matcher(path);
            if (m.matches()) o.addProperty("state", accounts.qrPhone(m.group(1), token, q.getOrDefault("phone", "").trim()));
            else if ("/phone/sms/sent".equals(path)) accounts.smsSent(q.getOrDefault("sessionId", ""), q.getOrDefault("phone", ""));
            else if ("/phone/sms/inbox".equals(path)) o.addProperty("code", accounts.smsInbox(q.getOrDefault("phone", "")));
            else throw new Fail("not found: " + path);
            sendJson(ex, 200, o);
        } catch (Fail e) {
            sendJson(ex, 404, error(e.getMessage()));
        }
    }

    /** A QR code of text as a base64 PNG. */
    static String qrPng(String text) {
        try {
            BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, Map.of(EncodeHintType.MARGIN, 1));
            BufferedImage img = new BufferedImage(bits.getWidth(), bits.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < bits.getHeight(); y++)
                for (int x = 0; x < bits.getWidth(); x++) img.setRGB(x, y, bits.get(x, y) ? 0xff000000 : 0xffffffff);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new Fail("二维码生成失败: " + e);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** A whole file, or with Range: bytes=a-b / a- / -n the part of it (206 + Content-Range), 416 when out of range. */
    private static void sendBytes(HttpExchange ex, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(ex, 200, data, type);
            return;
        }
        long total = data.length, from, to;
        if (m.group(1).isEmpty()) { from = Math.max(0, total - Long.parseLong(m.group(2))); to = total - 1; }
        else { from = Long.parseLong(m.group(1)); to = m.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(m.group(2))); }
        if (from >= total || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
            send(ex, 416, new byte[0], type);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, part, 0, part.length);
        send(ex, 206, part, type);
    }

    /** The whole file at a home line's pace (5 KiB/s), so a download's progress can be watched and cancelled. */
    private static void sendPaced(HttpExchange ex, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = 0; off < data.length; off += 512) {
                out.write(data, off, Math.min(512, data.length - off));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
