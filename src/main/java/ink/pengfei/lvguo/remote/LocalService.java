/*
 * Runs a foreground Android service that binds the first free TCP port from 8765 to 8775 and
 * advertises it over NSD. It then answers a small hand-written HTTP/1.1 protocol for a phone on
 * the same network. A dedicated thread accepts sockets and hands each one to the workers pool.
 * There, handleRequest parses the request line and headers, and route serves static assets, the
 * open auth endpoints, or /api/ calls that pass the auth gate; slow content paths are re-queued on
 * contentWorkers. Any Set-Cookie value reaches respond through the SET_COOKIE thread-local.
 * Actions that touch the UI are posted to the main looper, and some wait up to three seconds for
 * the result.
 */
package ink.pengfei.lvguo.remote;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.PlayerActivity;
import ink.pengfei.lvguo.R;
import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.img.ImageUrls;
import ink.pengfei.lvguo.media.PlaybackDiagnostics;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.Browse;
import ink.pengfei.lvguo.net.Catalog;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.net.OnlineSearch;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.RootActivity;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 本地 HTTP 伴侣服务：供同一局域网内的手机选剧与遥控。 */
public final class LocalService extends Service {
    /**
     * Candidates run from PORT_BASE to PORT_BASE + 10 inclusive, eleven ports in all, and the
     * first that binds wins.
     */
    private static final int PORT_BASE = 8765; // 8765..8775 依次尝试，避被抢占
    /**
     * Volatile because the listener thread writes it while address(), advertise() and pairInfo
     * read it from other threads; it keeps PORT_BASE until a bind succeeds.
     */
    private static volatile int PORT = PORT_BASE;
    /**
     * Set true only after a successful bind and NSD registration, and cleared when the accept loop
     * ends or onDestroy runs; address() reports nothing while it is false.
     */
    private static volatile boolean running;
    /**
     * Assigned only inside the service lock, so onDestroy either sees it and closes it, or the
     * listener sees destroyed and closes the socket itself.
     */
    private ServerSocket server;
    private volatile boolean destroyed;      // 由 onDestroy 在 this 锁内置位
    private NsdManager nsd;                  // 局域网广播，供手机自动发现
    /**
     * Kept so onDestroy can unregister exactly the registration that advertise() made.
     */
    private NsdManager.RegistrationListener nsdListener;
    // 分发请求：耗时的磁盘/网络调用不占用唯一的 accept 循环。
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    /**
     * Kept separate so slow catalog and network fetches cannot use up the threads that parse new
     * requests and serve control actions such as keys and volume.
     */
    private final ExecutorService contentWorkers = Executors.newFixedThreadPool(4);

    /** 本设备遥控访问凭据；进程启动时随机生成，写入手机页。 */
    private static final String TOKEN = makeToken();
    /**
     * Maps the key names the phone sends to Android key codes; any name not in this map is
     * rejected by remoteKey, except home and the three volume names, which it handles before the
     * lookup.
     */
    private static final Map<String, Integer> KEYS = new HashMap<>();
    static {
        KEYS.put("up", KeyEvent.KEYCODE_DPAD_UP);
        KEYS.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
        KEYS.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
        KEYS.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
        KEYS.put("ok", KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put("back", KeyEvent.KEYCODE_BACK);
        KEYS.put("menu", KeyEvent.KEYCODE_MENU);
        KEYS.put("playpause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }
    /** 遥控按住会拆成按下、长按重复和松开；记录按下时间以保留同一按键的事件链。 */
    private static final Map<Integer, Long> keyDown = new HashMap<>();
    /** 当前请求线程要写出的 Set-Cookie 头。 */
    private static final ThreadLocal<String> SET_COOKIE = new ThreadLocal<>();

    /**
     * Fills 20 random bytes and writes each as two lowercase hex digits, giving a 40-character
     * token; the & 0xff turns a negative byte such as -1 into 255, so it prints as ff instead of a
     * sign-extended value.
     */
    private static String makeToken() {
        byte[] bytes = new byte[20]; // 160 位
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte value : bytes)
            token.append(String.format(Locale.US, "%02x", value & 0xff));
        return token.toString();
    }

    /** 本机局域网可达地址；服务未运行时返回 null。优先 wlan/eth 接口。 */
    public static String address() {
        // While nothing is listening there is no URL worth showing, so callers get null.
        if (!running) return null;
        String fallback = null;
        try {
            // Every interface is scanned; down and loopback interfaces never contribute an
            // address.
            for (Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                 nets.hasMoreElements(); ) {
                NetworkInterface iface = nets.nextElement();
                if (!iface.isUp() || iface.isLoopback()) continue;
                // TUN/TAP/PPP 地址手机未必可达，跳过。
                String name = iface.getName().toLowerCase(Locale.US);
                if (name.startsWith("tun") || name.startsWith("tap") || name.startsWith("ppp")) continue;
                for (Enumeration<InetAddress> addrs = iface.getInetAddresses(); addrs.hasMoreElements(); ) {
                    InetAddress addr = addrs.nextElement();
                    // Only private IPv4 addresses qualify, because isSiteLocalAddress is true for
                    // IPv4 only in the 10/8, 172.16/12 and 192.168/16 ranges.
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        String url = "http://" + addr.getHostAddress() + ":" + PORT + "/";
                        // A wlan or eth match returns at once; an address on any other interface
                        // is kept only as the first fallback, so it is used only when no wlan or
                        // eth address exists.
                        if (name.startsWith("wlan") || name.startsWith("eth")) return url;
                        if (fallback == null) fallback = url;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Null here means no qualifying address was found, or the interface enumeration threw.
        return fallback;
    }

    @Override public void onCreate() {
        super.onCreate();
        // 前台服务：保后台不被回收，常驻通知提示已开启。
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("companion", "手机选剧", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "companion") : new Notification.Builder(this);
        // Tapping the notification opens RootActivity; the PendingIntent is immutable, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, RootActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // startForeground runs before the socket thread starts, so the service is already in the
        // foreground while it binds.
        startForeground(71, b.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("果多 · 手机选剧已开启")
                .setContentText("手机连接相同 Wi-Fi，可扫码点播到电视")
                .setContentIntent(open).setOngoing(true).build());

        // Binding and accept() block, so they run on their own thread rather than on the main
        // thread, where onCreate runs.
        new Thread(() -> {
            try {
                // 依次尝试端口：8765 被占则顺延。
                IOException last = null;
                for (int p = PORT_BASE; p < PORT_BASE + 11; p++) {
                    ServerSocket s = null;
                    try {
                        s = new ServerSocket();
                        // 允许复用仍处于 TIME_WAIT 的地址重新监听。
                        s.setReuseAddress(true);
                        // Binds the wildcard address, so the port is reachable on every interface,
                        // including the one address() reports.
                        s.bind(new InetSocketAddress(p));
                        // Shares the lock with onDestroy: if teardown ran during the bind, this
                        // thread closes its own socket and stops, so no port stays open after the
                        // service is gone.
                        synchronized (LocalService.this) {
                            if (destroyed) { s.close(); break; }
                            server = s;
                            PORT = p;
                        }
                        break;
                    } catch (IOException e) {
                        // The most recent bind error is kept, so a run where all eleven ports fail
                        // reports why the last one failed.
                        last = e;
                        if (s != null) try { s.close(); } catch (IOException ignored) { }
                    }
                }
                if (destroyed) return;
                // With no port bound, the exception goes to the catch below and the thread ends
                // without serving anything.
                if (server == null) throw last != null ? last : new IOException("没有可用端口");
                Log.i("TVCompanion", "listening on " + PORT);
                // running and NSD registration happen under the lock, so they cannot happen after
                // onDestroy has already unregistered and closed the socket.
                synchronized (LocalService.this) {
                    if (destroyed) return;
                    running = true;
                    advertise(); // 广播服务，手机端可自动发现本机
                }
                // The loop ends when onDestroy closes the server: accept() then throws, the
                // IOException handler below logs it, and finally clears running.
                while (!server.isClosed()) {
                    Socket client = server.accept();
                    try {
                        // Once shutdownNow has run, execute rejects new work; the client socket is
                        // then closed at once instead of being left open without a handler.
                        workers.execute(() -> handle(client));
                    } catch (RejectedExecutionException rejected) {
                        client.close();
                    }
                }
            } catch (IOException e) {
                // 端口全占用等本地环境失败：记录日志并结束监听线程。
                Log.e("TVCompanion", "Local service unavailable", e);
            } finally {
                // Cleared however the thread ends, so address() stops advertising a URL that no
                // longer answers.
                running = false;
            }
        }, "TVCompanion").start();
    }

    /**
     * START_NOT_STICKY: if the system kills the service, it is not recreated until something
     * starts it again.
     */
    @Override public int onStartCommand(Intent i, int f, int s) { return START_NOT_STICKY; }

    /** 以 mDNS/NSD 广播本机为"果多"服务：手机端 NsdManager 可发现，免输 IP。 */
    private void advertise() {
        try {
            nsd = (NsdManager) getSystemService(NSD_SERVICE);
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(App.tvName());
            info.setServiceType("_guoduo._tcp"); // 服务类型固化，勿改
            info.setPort(PORT);
            info.setAttribute("id", App.tvId());
            info.setAttribute("api", "1");
            info.setAttribute("app", "guoduo-tv");
            nsdListener = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo i) {
                    Log.i("TVCompanion", "nsd registered " + i.getServiceName()); }
                @Override public void onRegistrationFailed(NsdServiceInfo i, int code) {
                    Log.w("TVCompanion", "nsd register failed " + code); }
                @Override public void onServiceUnregistered(NsdServiceInfo i) {}
                @Override public void onUnregistrationFailed(NsdServiceInfo i, int code) {}
            };
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdListener);
        } catch (Throwable t) { Log.w("TVCompanion", "nsd unavailable", t); }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Sets destroyed and closes the server under the same lock the listener thread uses, then
     * shuts down both pools. shutdownNow rejects new tasks and interrupts running ones.
     */
    @Override public void onDestroy() {
        synchronized (this) {
            destroyed = true;
            try { if (nsd != null && nsdListener != null) nsd.unregisterService(nsdListener); }
            catch (Throwable ignored) {}
            running = false;
            try { if (server != null) server.close(); } catch (IOException ignored) { }
        }
        workers.shutdownNow();
        contentWorkers.shutdownNow();
        super.onDestroy();
    }

    /**
     * Reads byte by byte up to LF and drops every CR, so no bytes past the header are pulled from
     * the stream; route later reads the POST body from the same stream. End of stream returns what
     * was read so far, so a closed connection yields "". More than 8192 bytes in one line aborts
     * the request.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') return line.toString("UTF-8");
            if (b != '\r') line.write(b);
            if (line.size() > 8192) throw new IOException("Header too large");
        }
        return line.toString("UTF-8");
    }

    /** Decode an application/x-www-form-urlencoded query string. */
    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> result = new HashMap<>();
        if (query == null) return result;
        for (String item : query.split("&")) {
            String[] pair = item.split("=", 2);
            result.put(URLDecoder.decode(pair[0], "UTF-8"),
                    pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return result;
    }

    /**
     * Runs on a workers thread. An exception from handleRequest becomes a 500 JSON reply and the
     * socket is closed. A normal return closes the socket only when handleRequest says so, because
     * serveApi closes it otherwise. Errors that are not Exceptions still close the socket and are
     * rethrown.
     */
    private void handle(Socket socket) {
        try {
            boolean closeNow;
            try {
                closeNow = handleRequest(socket);
            } catch (Exception e) {
                try { json(socket, 500, new JSONObject().put("error",
                        e.getMessage() == null ? "请求失败，请重试" : e.getMessage())); }
                catch (Exception ignored) { }
                closeNow = true;
            }
            if (closeNow) { try { socket.close(); } catch (IOException ignored) { } }
        } catch (Throwable t) {
            try { socket.close(); } catch (IOException ignored) { } throw t;
        }
    }

    /** 返回 true 表示由调用方关闭连接；false 表示已交给 serveApi 负责关闭。 */
    private boolean handleRequest(Socket socket) throws Exception {
        // A 15-second read timeout means an idle or very slow client cannot hold a worker forever;
        // the timeout surfaces as an exception and a 500 reply.
        socket.setSoTimeout(15000);
        InputStream in = socket.getInputStream();
        // "GET /api/status?x=1 HTTP/1.1" splits into method, target and version; fewer than two
        // tokens, such as the empty line from a closed connection, closes the connection without a
        // reply.
        String[] request = line(in).split(" ");
        if (request.length < 2) return true;
        // getPath returns the decoded path, while the raw query goes to params, so each key and
        // value is percent-decoded exactly once.
        URI uri = new URI(request[1]);
        String path = uri.getPath();
        Map<String, String> query = params(uri.getRawQuery());
        Map<String, String> headers = new HashMap<>();
        String header; int headerBytes = 0;
        // Headers are read up to the blank line; names are lower-cased and values trimmed, a
        // repeated name keeps its last value, and lines with no colon, or a colon in first
        // position, are ignored. The total is capped at 16384 characters.
        while (!(header = line(in)).isEmpty()) {
            headerBytes += header.length();
            if (headerBytes > 16384) throw new IOException("Header too large");
            int split = header.indexOf(':');
            if (split > 0) headers.put(header.substring(0, split).toLowerCase(Locale.US),
                    header.substring(split + 1).trim());
        }
        return route(socket, in, request[0], path, query, headers);
    }

    /**
     * Checks run in a fixed order: static assets, then the POST body, then the status, pairing and
     * login endpoints, then the gate on every other /api/ path, then dispatch. Returning true
     * means a reply was already written and handle must close the socket; false means serveApi
     * owns the socket.
     */
    private boolean route(Socket socket, InputStream in, String method, String path,
            Map<String, String> query, Map<String, String> headers) throws Exception {
        // 评论表情：按编号读取打包的 WebP 资源。
        if (path.matches("/emoji/[0-9]{1,2}\\.webp")) {
            // Strips "/emoji/" and ".webp", so "/emoji/12.webp" looks up drawable
            // comment_emoji_12; getIdentifier returns 0 for a missing resource, which becomes a
            // 500 reply.
            String name = path.substring(7, path.length() - 5);
            int drawable = getResources().getIdentifier(
                    "comment_emoji_" + name, "drawable", getPackageName());
            if (drawable == 0) throw new IOException("Image unavailable");
            try (InputStream input = getResources().openRawResource(drawable)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
                respond(socket, 200, "image/webp", bytes.toByteArray());
            }
            return true;
        }
        if ("/brand-logo-v2.webp".equals(path)) {
            try (InputStream input = getResources().openRawResource(R.drawable.logo_mark)) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n;
                while ((n = input.read(buf)) != -1) b.write(buf, 0, n);
                respond(socket, 200, "image/webp", b.toByteArray());
            }
            return true;
        }
        // PWA 清单：让手机浏览器可"添加到主屏幕"作为独立窗口运行。
        if ("/manifest.webmanifest".equals(path)) {
            // The manifest points its icon at /guoduo-icon.png, which the next branch serves from
            // the app icon drawable.
            String m = "{\"name\":\"果多遥控\",\"short_name\":\"果多\","
                    + "\"start_url\":\"/\",\"display\":\"standalone\","
                    + "\"background_color\":\"#0f0f12\",\"theme_color\":\"#0f0f12\","
                    + "\"icons\":[{\"src\":\"/guoduo-icon.png\",\"sizes\":\"512x512\",\"type\":\"image/png\"}]}";
            respond(socket, 200, "application/manifest+json", m.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        // 服务应用自身图标：供 manifest（手机安装后主屏图标）与页面 favicon 共用。
        if ("/app-icon.png".equals(path) || "/app-icon-final.png".equals(path)
                || "/guoduo-icon.png".equals(path)) {
            try (InputStream input = getResources().openRawResource(R.drawable.app_icon)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096]; int n;
                while ((n = input.read(b)) != -1) buf.write(b, 0, n);
                respond(socket, 200, "image/png", buf.toByteArray());
            }
            return true;
        }
        if ("/".equals(path)) {
            // The page template has its __TV_SESSION__ placeholder replaced with TOKEN, so every
            // page load in one process run gets the same token until the process restarts.
            try (InputStream input = getResources().openRawResource(R.raw.companion)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096]; int n;
                while ((n = input.read(b)) != -1) buf.write(b, 0, n);
                String html = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                respond(socket, 200, "text/html; charset=utf-8",
                        html.replace("__TV_SESSION__", TOKEN).getBytes(StandardCharsets.UTF_8));
                return true;
            }
        }
        JSONObject body = new JSONObject();
        if ("POST".equals(method)) {
            // A missing Content-Length counts as 0, and a non-numeric value throws and becomes a
            // 500 reply; bodies larger than 8192 bytes are refused.
            int n = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0");
            if (n < 0 || n > 8192) throw new IOException("Body too large");
            byte[] raw = new byte[n];
            // read() may return fewer bytes than asked for, so the loop keeps reading until all n
            // bytes arrive; an early end of stream throws EOFException.
            for (int offset = 0, count; offset < n; offset += count) {
                count = in.read(raw, offset, n - offset);
                if (count < 0) throw new EOFException();
            }
            // With an empty body the empty JSONObject stays, so later optString and optBoolean
            // calls return their defaults instead of failing.
            if (n > 0) body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        }
        // Both headers are passed to RemoteAuth exactly as received; a missing header is null.
        String session = headers.get("cookie");
        String authorization = headers.get("authorization");
        // 状态/认证接口不要求密码；浏览器需要拿到 needPassword 才能显示登录。
        if ("/api/remote/state".equals(path)) { json(socket, 200, remoteState(session)); return true; }
        if ("/api/pair/info".equals(path)) { json(socket, 200, pairInfo(authorization, session)); return true; }
        // Binding and login answer only POST; a GET to these paths falls through to the /api/ gate
        // below and gets a 401 or 404 instead.
        if ("/api/pair/bind".equals(path) && "POST".equals(method)) { pairBind(socket, body); return true; }
        if ("/api/remote/login".equals(path) && "POST".equals(method)) { remoteLogin(socket, body); return true; }
        if (path.startsWith("/api/")) {
            // 业务接口统一门禁，避免新增路由时忘记鉴权。
            if (!RemoteAuth.remoteOn()) {
                json(socket, 403, new JSONObject().put("error", "手机遥控已在电视上关闭").put("remoteOff", true)); return true;
            }
            if (!RemoteAuth.allowed(session, authorization)) {
                json(socket, 401, new JSONObject().put("error", "请先输入电视上设置的遥控密码").put("needPassword", true)); return true;
            }
            if (RestMode.isResting() && !"/api/status".equals(path)) {
                json(socket, 423, new JSONObject().put("error", "休息时段内暂不可用").put("rest", true)); return true;
            }
        }
        // The renewed cookie is computed here and passed on explicitly, because SET_COOKIE is
        // thread-local and serveApi may run on a contentWorkers thread; with no password set, no
        // cookie is sent.
        String setCookie = !RemoteAuth.hasPassword() ? null : RemoteAuth.renewCookie(session);
        // body is reassigned above, so it is not effectively final; the lambda below needs this
        // final copy.
        JSONObject payload = body;
        // 可能较慢的内容接口交给独立线程池，避免阻塞控制类请求。
        if (Arrays.asList("/api/home", "/api/browse", "/api/category/options",
                "/api/category/page", "/api/search", "/api/hot", "/api/suggest",
                "/api/detail", "/api/seasons", "/api/comments", "/api/reservations",
                "/api/play", "/api/favorite").contains(path)) {
            // False tells handle not to close the socket: the content worker writes the reply and
            // closes it.
            contentWorkers.execute(() -> serveApi(socket, path, query, method, payload, setCookie));
            return false;
        }
        serveApi(socket, path, query, method, payload, setCookie);
        return false;
    }

    /**
     * Uses user_avatar, then expand_user_avatar; an absent user, empty values, or a null from
     * ImageUrls.compatible all give "".
     */
    private static String avatarUrl(JSONObject user) {
        if (user == null) return "";
        String value = user.optString("user_avatar", "");
        if (value.isEmpty()) value = user.optString("expand_user_avatar", "");
        if (value.isEmpty()) return "";
        String compatible = ImageUrls.compatible(value);
        return compatible != null ? compatible : "";
    }

    /**
     * Sets SET_COOKIE so respond can add the header, and writes the result as a 200 unless
     * apiResponse already wrote the reply itself. Any exception becomes a 500 reply. finally
     * clears the thread-local, since pool threads are reused and a stale cookie would be sent to
     * the next request, and always closes the socket.
     */
    private void serveApi(Socket socket, String path, Map<String, String> query, String method,
            JSONObject body, String setCookie) {
        try {
            SET_COOKIE.set(setCookie);
            try {
                JSONObject response = apiResponse(socket, path, query, method, body);
                if (response != null) json(socket, 200, response);
            } catch (Exception e) {
                try {
                    json(socket, 500, new JSONObject().put("error",
                            e.getMessage() == null ? "请求失败，请重试" : e.getMessage()));
                } catch (Exception ignored) {}
            }
        } finally {
            SET_COOKIE.remove();
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /** 返回 null 表示已直接写完响应。 */
    private JSONObject apiResponse(Socket socket, String path, Map<String, String> query,
            String method, JSONObject body) throws Exception {
        // Path checks run in order and the first match returns; a path that matches nothing gets a
        // 404 written here and null returned.
        JSONObject result = new JSONObject();
        if ("/api/status".equals(path)) return PlaybackControl.status().put("rest", RestMode.isResting());
        if ("/api/playback/diagnostics".equals(path)) return PlaybackDiagnostics.snapshot();
        if ("/api/category/options".equals(path)) {
            return Browse.categoryOptions(query.containsKey("type")
                    ? query.get("type") : "all");
        }
        // Defaults are type all, board ranklist_hot_sc and selected "{}"; selected must be valid
        // JSON or the call fails with a 500. A negative offset is raised to 0, and the session
        // query parameter carries pagination state back to Browse.
        if ("/api/category/page".equals(path)) {
            Browse.Result page = Browse.categoryPage(query.containsKey("type")
                    ? query.get("type") : "all",
                    query.containsKey("board") ? query.get("board") : "ranklist_hot_sc",
                    new JSONObject(query.containsKey("selected") ? query.get("selected") : "{}"),
                    Math.max(0, Integer.parseInt(query.containsKey("offset")
                            ? query.get("offset") : "0")), query.get("session"));
            result.put("items", series(page.items)).put("offset", page.next)
                    .put("more", page.more).put("session", page.session);
            return result;
        }
        if ("/api/filters".equals(path)) {
            result.put("groups", Browse.cachedFilters());
            return result;
        }
        if ("/api/history/clear".equals(path) && "POST".equals(method)) {
            // A negative operation id is reported as an account switch; otherwise the id is
            // returned so the phone can poll /api/history/clear/status with it, where a missing id
            // is sent as -1.
            long operation = Store.clearHistory();
            if (operation < 0) throw new IOException("账号已切换，请重试");
            result.put("operation", operation);
            return result;
        }
        if ("/api/history/clear/status".equals(path)) {
            result.put("status", LibrarySync.historyClearStatus(Long.parseLong(
                    query.containsKey("operation") ? query.get("operation") : "-1")));
            return result;
        }
        if ("/api/profile".equals(path)) {
            Session.Profile profile = Session.profile();
            String compatibleAvatar = profile.avatar == null
                    ? "" : ImageUrls.compatible(profile.avatar);
            // watchHours uses integer division, so 5,400,000 ms gives 1 hour, not 1.5.
            result.put("loggedIn", Session.loggedIn()).put("name", profile.name)
                    .put("avatar", compatibleAvatar != null ? compatibleAvatar : "")
                    .put("signature", profile.signature).put("vip", profile.vip)
                    .put("watchHours", profile.watchMs / 3_600_000L)
                    .put("activeDays", profile.activeDays)
                    .put("history", Store.history().size())
                    .put("favorites", Store.favorites().size());
            return result;
        }
        if ("/api/tv/settings".equals(path)) {
            return "POST".equals(method)
                    ? TvSettings.set(body.optString("key"), body.opt("value"))
                    : TvSettings.all();
        }
        if ("/api/library".equals(path)) {
            String kind = query.containsKey("kind") ? query.get("kind") : "history";
            if (!"history".equals(kind) && !"favorites".equals(kind))
                throw new IOException("书架分类不存在");
            List<Store.Item> source = "history".equals(kind)
                    ? Store.history() : Store.favorites();
            // Pages hold 30 items and offset is clamped to [0, size]. With 75 items, offset 60
            // returns items 60 to 74 with more false; offset 90 is clamped to 75, giving an empty
            // page with more false.
            int offset = Math.min(source.size(), Math.max(0, Integer.parseInt(
                    query.containsKey("offset") ? query.get("offset") : "0")));
            int end = Math.min(source.size(), offset + 30);
            JSONArray items = new JSONArray();
            LibrarySnapshot snapshot = new LibrarySnapshot();
            for (int i = offset; i < end; i++) {
                Store.Item item = source.get(i);
                items.put(snapshot.apply(new JSONObject()
                        .put("id", item.seriesId).put("title", item.title)
                        .put("cover", ImageUrls.compatible(item.cover))
                        .put("count", item.episodeCount)));
            }
            result.put("items", items).put("offset", end)
                    .put("more", end < source.size()).put("total", source.size());
            return result;
        }
        if ("/api/reservations".equals(path)) {
            // 在线与下线两组预约共用一个书架快照。
            Account.Reservations online = Account.reservations(true);
            Account.Reservations offline = Account.reservations(false);
            JSONArray items = new JSONArray(); LibrarySnapshot snapshot = new LibrarySnapshot();
            for (Account.Entry item : online.items) items.put(reservationItem(item, snapshot));
            for (Account.Entry item : offline.items) items.put(reservationItem(item, snapshot));
            // Each total is at least the number of items actually returned, so the sum can never
            // be smaller than the list length.
            int onlineTotal = Math.max(online.onlineTotal, online.items.size());
            int offlineTotal = Math.max(offline.offlineTotal, offline.items.size());
            result.put("items", items).put("total", onlineTotal + offlineTotal)
                    .put("onlineTotal", onlineTotal).put("offlineTotal", offlineTotal);
            return result;
        }
        if ("/api/home".equals(path) || "/api/browse".equals(path)) {
            // 首页与分类浏览共用榜单分页与筛选。
            String board = query.containsKey("board") ? query.get("board") : "ranklist_hot_sc";
            // Only these three boards are accepted; filter must be empty, cate_ followed by 1 to 8
            // digits, or one of the two gender values, and anything else is rejected before any
            // fetch.
            if (!Arrays.asList("ranklist_hot_sc", "ranklist_hot_play_sc",
                    "ranklist_new_rank_sc").contains(board))
                throw new IOException("榜单不存在");
            String filter = query.containsKey("filter") ? query.get("filter") : "";
            if (!filter.matches("(?:|cate_[0-9]{1,8}|gender_female|gender_male)"))
                throw new IOException("分类条件无效");
            Browse.Result page = Browse.page(board, filter,
                    Math.max(0, Integer.parseInt(query.containsKey("offset")
                            ? query.get("offset") : "0")), query.get("session"));
            result.put("items", series(page.items))
                    .put("offset", page.next).put("more", page.more)
                    .put("session", page.session);
            // Only the browse path also returns filter groups, built from the page's selector for
            // the chosen board.
            if ("/api/browse".equals(path)) result.put("groups", Browse.filters(
                    page.selector, board));
            return result;
        }
        if ("/api/hot".equals(path)) {
            // 官方热搜榜前 20 部。
            result.put("items", series(Repo.rank("ranklist_hot_search_sc", null, 20)));
            return result;
        }
        if ("/api/suggest".equals(path)) {
            String keyword = (query.containsKey("q") ? query.get("q") : "").trim();
            result.put("words", new JSONArray(OnlineSearch.suggest(keyword)));
            return result;
        }
        if ("/api/search".equals(path)) {
            String keyword = (query.containsKey("q") ? query.get("q") : "").trim();
            // The trimmed keyword must be 1 to 100 characters; page is at least 1, and the
            // returned offset is the next page number, so page 1 reports offset 2.
            if (keyword.isEmpty() || keyword.length() > 100)
                throw new IOException("请输入剧名，最多100字");
            OnlineSearch.Page results = OnlineSearch.page(keyword,
                    Math.max(1, Integer.parseInt(query.containsKey("page")
                            ? query.get("page") : "1")));
            result.put("items", series(results.items)).put("total", results.total)
                    .put("offset", results.number + 1).put("more", results.more)
                    .put("source", "official");
            return result;
        }
        if ("/api/detail".equals(path)) {
            String id = id(query.get("id")); Repo.Detail detail = Repo.detail(id);
            JSONArray episodes = new JSONArray();
            // index 给前端用（跳第 N 集 / 续播定位）；number 仍保留真实集号供显示。
            for (int i = 0; i < detail.episodes.size(); i++)
                episodes.put(new JSONObject().put("index", i)
                        .put("number", detail.episodes.get(i).index));
            String cover = seriesCover(id, detail);
            result.put("id", id).put("title", detail.title).put("intro", detail.intro)
                    .put("cover", ImageUrls.compatible(cover)).put("episodes", episodes)
                    .put("multiSeason", detail.multiSeason).put("season", detail.seasonIndex);
            // 分类取自榜单缓存；评分/热度由 Detail 带回。
            java.util.List<Series> cat2 = Catalog.cached();
            String catCn = "";
            if (cat2 != null) for (Series it : cat2)
                if (id.equals(it.seriesId) && it.category != null) { catCn = it.category; break; }
            JSONArray actors = new JSONArray();
            // At most the first three actors are sent.
            for (int i = 0; i < Math.min(3, detail.actors.size()); i++)
                actors.put(detail.actors.get(i));
            result.put("rating", detail.rating != null ? detail.rating : "")
                    .put("heat", detail.heatText != null ? detail.heatText : "")
                    .put("hotTag", detail.hotTag != null ? detail.hotTag : "")
                    .put("free", detail.free())
                    .put("category", Browse.categoryNames(catCn))
                    .put("actors", actors);
            // result already holds id, so the snapshot adds watched, favorite and progress fields
            // to the detail itself.
            new LibrarySnapshot().apply(result);
            return result;
        }
        if ("/api/comments".equals(path)) {
            // 第 0 集按剧评读取；带集号时按该集评论读取。
            String id = id(query.get("id"));
            // Episode 0 requests series-level comments with a null video id. A positive number is
            // matched against episode numbers, not array positions, and an unknown number is an
            // error.
            int episode = Integer.parseInt(
                    query.containsKey("episode") ? query.get("episode") : "0");
            String videoId = null;
            if (episode > 0) {
                for (Episode item : Repo.detail(id).episodes) {
                    if (item.index == episode) { videoId = item.vid; break; }
                }
                if (videoId == null) throw new IOException("集数不存在");
            }
            String offset = query.containsKey("offset") ? query.get("offset") : "";
            JSONObject page = Browse.comments(id, videoId, offset);
            JSONArray rows = page.optJSONArray("comment");
            JSONArray comments = new JSONArray();
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                JSONObject user = row.optJSONObject("user_info");
                comments.put(new JSONObject()
                        .put("id", row.optString("comment_id"))
                        .put("name", user == null ? "观众" : user.optString("user_name", "观众"))
                        .put("avatar", avatarUrl(user))
                        .put("text", Browse.commentText(row))
                        .put("images", Browse.commentImages(row))
                        .put("likes", row.optLong("digg_count")));
            }
            // When next_offset is missing, the offset that was sent is echoed back.
            result.put("items", comments).put("total", page.optLong("comment_cnt"))
                    .put("offset", page.optString("next_offset", offset))
                    .put("more", page.optBoolean("has_more"));
            return result;
        }
        if ("/api/seasons".equals(path)) {
            String id = id(query.get("id")); Repo.Detail detail = Repo.detail(id);
            JSONArray seasons = new JSONArray();
            // Seasons are fetched only for multi-season series; otherwise items is an empty array.
            if (detail.multiSeason) for (Repo.Season s : Repo.seasons(id, detail.relatedAlbumId))
                seasons.put(new JSONObject().put("id", s.id).put("title", s.title)
                        .put("cover", s.cover).put("number", s.number).put("count", s.episodes));
            result.put("items", seasons); return result;
        }
        if ("/api/favorite".equals(path) && "POST".equals(method)) {
            String id = id(body.optString("id")); boolean enabled = body.optBoolean("enabled");
            Repo.Detail detail = Repo.detail(id);
            // The phone's cover is used if Store accepts it, else seriesCover's fallback chain;
            // the first episode's vid is stored, or null when the series has no episodes.
            String cover = Store.usableCover(body.optString("cover"))
                    ? body.optString("cover") : seriesCover(id, detail);
            Store.setFavorite(id, detail.title, cover, !detail.episodes.isEmpty()
                    ? detail.episodes.get(0).vid : null, enabled);
            result.put("ok", true).put("favorite", enabled); return result;
        }
        if ("/api/play".equals(path) && "POST".equals(method)) {
            // A negative requested index is raised to 0, and position starts at 0 unless resume
            // finds stored progress.
            String id = id(body.optString("id")); int index = Math.max(0, body.optInt("index"));
            Repo.Detail detail = Repo.detail(id);
            int position = 0;
            if (body.optBoolean("resume")) {
                JSONObject playback = PlaybackControl.status();
                // If this series is already playing and has not ended, a play command is sent and
                // its reply written here; null tells serveApi the reply is already written.
                if (playback.optBoolean("playing") && !playback.optBoolean("ended")
                        && id.equals(playback.optString("id"))) {
                    json(socket, 200, PlaybackControl.command("play", new JSONObject()));
                    return null;
                }
                // 续播：已接近片尾（<1s 收尾）则跳到下一集开头。
                Store.Item watched = Store.watched(id);
                if (watched != null) {
                    // Stored progress is clamped into [0, size-1]. With duration 600000 and
                    // position 599500, 599500 >= 599000, so playback moves to the next episode at
                    // 0, or restarts the last episode at 0 if there is no next one.
                    index = Math.min(Math.max(0, watched.episodeIndex),
                            Math.max(0, detail.episodes.size() - 1));
                    position = watched.positionMs;
                    if (watched.durationMs > 0 && position >= watched.durationMs - 1000) {
                        if (index + 1 < detail.episodes.size()) index = index + 1;
                        position = 0;
                    }
                }
            }
            // Also catches a series with no episodes, since index 0 is then out of range.
            if (index >= detail.episodes.size()) throw new IOException("集数超出范围");
            Intent intent = new Intent(this, PlayerActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("series_id", id).putExtra("title", detail.title)
                    .putExtra("index", index);
            Episode episode = detail.episodes.get(index);
            intent.putExtra("vid", episode.vid).putExtra("episode_no", episode.index);
            intent.putExtra("position_ms", position).putExtra("cover", body.optString("cover"));
            // Activity start and pairing dismissal must run on the main thread; playback is
            // released before the new player starts.
            new Handler(Looper.getMainLooper()).post(() -> {
                Pairing.dismiss();            // 开始播放：关闭配对二维码弹窗
                PlaybackControl.releaseForExternalPlayback();
                startActivity(intent);
            });
            result.put("ok", true);
            return result;
        }
        if ("/api/remote/input".equals(path) && "POST".equals(method)) {
            // 手机输入的文字交给电视主界面的搜索框；submit 表示同时提交搜索。
            String text = body.optString("text", "");
            boolean submit = body.optBoolean("submit", false);
            // The task runs on the main looper; get waits at most 3 seconds, and a timeout throws,
            // giving a 500 reply. ok is false when no main screen exists or it is finishing.
            FutureTask<Boolean> task = new FutureTask<>(
                    () -> {
                        RootActivity root = RootActivity.current();
                        if (root == null || root.isFinishing()) return false;
                        // 主界面不在前台时先拉回前台。
                        if (App.topActivity() != root)
                            startActivity(new Intent(this, RootActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                        root.remoteSearchInput(text, submit);
                        return true;
                    });
            new Handler(Looper.getMainLooper()).post(task);
            result.put("ok", task.get(3, TimeUnit.SECONDS));
            return result;
        }
        if ("/api/remote/volume".equals(path)) {
            // A GET of this path only reads the volume; changes go through /api/remote/key.
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            return volumeState(audio);
        }
        if ("/api/remote/key".equals(path) && "POST".equals(method)) {
            return remoteKey(body.optString("key"), body.optString("phase", "tap"));
        }
        if ("/api/control".equals(path) && "POST".equals(method)) {
            String action = body.optString("action");
            // Actions outside this list are rejected before they reach PlaybackControl.
            if (!Arrays.asList("toggle","play","pause","seek","next","previous",
                    "forward","rewind","back","episodes","comments","menu",
                    "boost","home","speed","quality","speedLock","autoplay")
                    .contains(action)) throw new IOException("未知操作");
            return PlaybackControl.command(action, body);
        }
        json(socket, 404, new JSONObject().put("error", "页面不存在")); return null;
    }

    /**
     * home is handled first, then names from KEYS; whatever is left can only be vol_up, vol_down
     * or mute and goes to volume().
     */
    private JSONObject remoteKey(String name, String phase) throws Exception {
        if ("home".equals(name)) {
            // 遥控"首页"：拉回主界面并切到首页标签。
            Intent home = new Intent(this, RootActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("open_tab", 0);
            new Handler(Looper.getMainLooper()).post(() -> {
                Pairing.dismiss();
                startActivity(home);
            });
            return new JSONObject().put("ok", true);
        }
        if (!"vol_up".equals(name) && !"vol_down".equals(name) && !"mute".equals(name)) {
            Integer key = KEYS.get(name);
            if (key == null) throw new IOException("未知按键");
            String keyPhase = phase != null ? phase : "tap";
            // 没有可见界面时先拉起主界面，本次按键不再分发。
            if (App.topActivity() == null) {
                Intent wake = new Intent(this, RootActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                new Handler(Looper.getMainLooper()).post(() -> startActivity(wake));
                return new JSONObject().put("ok", true).put("opened", true);
            }
            // 重复与抬起沿用记录的按下时间，保证长按判定。
            long now = SystemClock.uptimeMillis();
            List<KeyEvent> events = new ArrayList<>();
            // Requests for the same key can arrive on different worker threads, so the map is
            // locked. Down records its time; up removes it and reuses it as the down time. Repeat
            // sends repeat count 1 with the original time: down at 1000 and repeat at 1500 give
            // downTime 1000 and eventTime 1500. Any other phase sends a down, then an up 40 ms
            // later.
            synchronized (keyDown) {
                if ("down".equals(keyPhase)) {
                    keyDown.put(key, now);
                    events.add(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
                } else if ("up".equals(keyPhase)) {
                    Long downAt = keyDown.remove(key);
                    events.add(new KeyEvent(downAt == null ? now : downAt, now,
                            KeyEvent.ACTION_UP, key, 0));
                } else if ("repeat".equals(keyPhase)) {
                    Long downAt = keyDown.get(key);
                    events.add(new KeyEvent(downAt == null ? now : downAt, now,
                            KeyEvent.ACTION_DOWN, key, 1));
                } else {
                    events.add(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
                    events.add(new KeyEvent(now, now + 40, KeyEvent.ACTION_UP, key, 0));
                }
            }
            FutureTask<Boolean> input =
                    new FutureTask<>(() -> {
                // A top dialog takes the keys before the activity; keys neither one handles fall
                // back to moveFocus. The task returns false only when there is no dialog and no
                // live activity.
                Dialog dlg = App.topDialog();
                Activity top = App.topActivity();
                if (dlg != null) {
                    // 有弹窗时按键交给弹窗，未处理的方向键再手动移动焦点。
                    Window window = dlg.getWindow();
                    for (KeyEvent event : events) {
                        if (!dlg.dispatchKeyEvent(event) && window != null)
                            moveFocus(window.getDecorView(), event);
                    }
                    return true;
                } else {
                    if (top == null || top.isFinishing()) return false;
                    for (KeyEvent event : events) {
                        if (!top.dispatchKeyEvent(event))
                            moveFocus(top.getWindow().getDecorView(), event);
                    }
                    return true;
                }
            });
            new Handler(Looper.getMainLooper()).post(input);
            // The boolean result is not used: ok is true once the task finishes within 3 seconds,
            // and a timeout throws, giving a 500 reply.
            input.get(3, TimeUnit.SECONDS);
            return new JSONObject().put("ok", true);
        }
        return volume(name);
    }

    /** 未被处理的方向键按下时，在窗口内按方向查找并聚焦下一个视图。 */
    private static void moveFocus(View root, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || !(root instanceof ViewGroup)) return;
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            default: return;
        }
        View current = root.findFocus();
        View next = current == null
                ? FocusFinder.getInstance().findNextFocus((ViewGroup) root, null, direction)
                : FocusFinder.getInstance().findNextFocus((ViewGroup) root, current, direction);
        if (next != null) next.requestFocus(direction);
    }

    /**
     * Adjusts the music stream: vol_up raises, vol_down lowers, and any other name toggles mute;
     * FLAG_SHOW_UI shows the system volume bar on the TV. The new state is then read back and
     * returned.
     */
    private JSONObject volume(String name) throws Exception {
        AudioManager a = (AudioManager) getSystemService(AUDIO_SERVICE);
        int dir = "vol_up".equals(name) ? AudioManager.ADJUST_RAISE
                : "vol_down".equals(name) ? AudioManager.ADJUST_LOWER
                : AudioManager.ADJUST_TOGGLE_MUTE;
        a.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI);
        return volumeState(a);
    }

    private static JSONObject volumeState(AudioManager a) throws JSONException {
        int max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = a.getStreamVolume(AudioManager.STREAM_MUSIC);
        boolean muted = a.isStreamMute(AudioManager.STREAM_MUSIC);
        return new JSONObject().put("ok", true).put("volume", cur).put("max", max).put("muted", muted);
    }

    /** 配对探测：返回设备信息、是否需要密码以及当前请求是否已绑定。 */
    private static JSONObject pairInfo(String bearer, String cookie) throws Exception {
        String v = "";
        try { v = App.ctx().getPackageManager()
                    .getPackageInfo(App.ctx().getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        return new JSONObject()
                .put("app", "guoduo-tv").put("api", 1)
                .put("id", App.tvId()).put("name", App.tvName())
                .put("model", Build.MODEL).put("version", v)
                .put("port", PORT)
                .put("remoteOn", RemoteAuth.remoteOn())
                .put("needPassword", RemoteAuth.hasPassword())
                .put("bound", RemoteAuth.bearerOk(bearer)
                        || RemoteAuth.hasPassword() && RemoteAuth.authorized(cookie));
    }

    /** 验证遥控密码（如已设置）后颁发绑定凭据；失败/锁定沿用登录的限流语义。 */
    private static void pairBind(Socket socket, JSONObject body)
            throws IOException, JSONException {
        if (!RemoteAuth.remoteOn()) {
            json(socket, 403, new JSONObject().put("error", "手机遥控已在电视上关闭")
                    .put("remoteOff", true));
            return;
        }
        if (RemoteAuth.hasPassword()) {
            RemoteAuth.Login login = RemoteAuth.login(body.optString("password"));
            if (!login.ok) {
                String message = login.locked
                        ? "密码错误次数过多，请 " + login.waitS + " 秒后再试"
                        : "遥控密码不正确";
                json(socket, login.locked ? 429 : 403,
                        new JSONObject().put("error", message).put("needPassword", true));
                return;
            }
        }
        String device = body.optString("device", "手机");
        Log.i("TVCompanion", "bound phone: "
                + (device.length() > 40 ? device.substring(0, 40) : device));
        json(socket, 200, new JSONObject().put("ok", true)
                .put("token", RemoteAuth.issueBinding())
                .put("id", App.tvId()).put("name", App.tvName()));
    }

    /**
     * restUntil is added only when rest mode has a positive end time, formatted as hours and
     * minutes in the default time zone.
     */
    private static JSONObject remoteState(String cookie) throws JSONException {
        JSONObject result = new JSONObject()
                .put("on", RemoteAuth.remoteOn())
                .put("needPassword", RemoteAuth.hasPassword())
                .put("authorized", RemoteAuth.allowed(cookie))
                .put("rest", RestMode.isResting());
        long restUntil = RestMode.restEndsAt();
        if (restUntil > 0) result.put("restUntil",
                new SimpleDateFormat("HH:mm", Locale.US).format(new Date(restUntil)));
        return result;
    }

    /**
     * With no password set, login succeeds without issuing a cookie. On success the cookie reaches
     * respond through SET_COOKIE for this one reply and is removed in finally, since this runs on
     * a reused worker thread.
     */
    private static void remoteLogin(Socket socket, JSONObject body)
            throws IOException, JSONException {
        if (!RemoteAuth.remoteOn()) {
            json(socket, 403, new JSONObject().put("error", "手机遥控已在电视上关闭").put("remoteOff", true));
            return;
        }
        if (!RemoteAuth.hasPassword()) {
            json(socket, 200, new JSONObject().put("ok", true));
            return;
        }
        RemoteAuth.Login result = RemoteAuth.login(body.optString("password"));
        if (!result.ok) {
            String message = result.locked
                    ? "密码错误次数过多，请 " + result.waitS + " 秒后再试" : "密码不正确";
            json(socket, result.locked ? 429 : 403,
                    new JSONObject().put("error", message).put("needPassword", true));
            return;
        }
        SET_COOKIE.set(RemoteAuth.setCookie(result.cookie));
        try { json(socket, 200, new JSONObject().put("ok", true)); }
        finally { SET_COOKIE.remove(); }
    }

    private static String id(String value) throws IOException {
        // Accepts 5 to 22 ASCII digits: "12345" passes, while "1234", null or "abc12345" are
        // rejected.
        if (value == null || !value.matches("[0-9]{5,22}")) throw new IOException("剧集编号无效");
        return value;
    }

    /** 预约条目：附带书架状态的卡片数据。 */
    private static JSONObject reservationItem(Account.Entry e, LibrarySnapshot s) throws Exception {
        return s.apply(new JSONObject().put("id", e.seriesId).put("title", e.title)
                .put("cover", ImageUrls.compatible(e.cover)).put("count", e.episodeCount)
                .put("online", e.online).put("time", e.time)
                .put("publishText", e.publishText != null ? e.publishText : ""));
    }

    /**
     * Tries the detail cover, then the cached catalog entry for this id, then Store.bestCover,
     * then the first episode's cover; a series with no episodes gives "".
     */
    private static String seriesCover(String id, Repo.Detail detail) {
        if (Store.usableCover(detail.cover)) return detail.cover;
        java.util.List<Series> catalog = Catalog.cached();
        if (catalog != null) for (Series item : catalog)
            if (id.equals(item.seriesId) && Store.usableCover(item.cover)) return item.cover;
        String best = Store.bestCover(id, null);
        if (Store.usableCover(best)) return best;
        return detail.episodes.isEmpty() ? "" : detail.episodes.get(0).cover;
    }

    /**
     * One snapshot serves the whole list, so history, favorites and playback are read once rather
     * than once per item.
     */
    private static JSONArray series(java.util.List<Series> list) throws JSONException {
        JSONArray result = new JSONArray();
        LibrarySnapshot snapshot = new LibrarySnapshot();
        for (Series item : list) result.put(snapshot.apply(new JSONObject()
                .put("id", item.seriesId).put("title", item.title)
                .put("cover", ImageUrls.compatible(item.cover)).put("count", item.episodeCount)
                .put("heat", item.playText())));
        return result;
    }
    private static void json(Socket socket, int code, JSONObject body) throws IOException {
        respond(socket, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 统一的 HTTP/1.1 响应写出：带 Content-Length 与 Connection: close。 */
    private static void respond(Socket socket, int code, String type, byte[] body) throws IOException {
        OutputStream out = socket.getOutputStream();
        String cookie = SET_COOKIE.get();
        // 图标等静态资源可长缓存；页面/API 禁缓存（保持控制实时）
        String cache = type.startsWith("image/") ? "public, max-age=604800" : "no-store";
        String header = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nCache-Control: " + cache + "\r\nX-Content-Type-Options: nosniff\r\n"
                + (cookie == null ? "" : "Set-Cookie: " + cookie + "\r\n")
                + "Connection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** One view of history, favorites and current playback, shared within one response. */
    private static final class LibrarySnapshot {
        final Map<String, Store.Item> watched = new HashMap<>();
        final Set<String> favorites = new HashSet<>();
        final JSONObject active;
        LibrarySnapshot() throws JSONException {
            for (Store.Item item : Store.history()) watched.put(item.seriesId, item);
            for (Store.Item item : Store.favorites()) favorites.add(item.seriesId);
            active = PlaybackControl.status();
        }
        /**
         * Looks up the item's id in history, with zeros when it has none. If that series is
         * playing now, live episode, position and duration replace the stored ones, but lastIndex
         * still comes from history. Example: stored position 30000 while the player reports 45000
         * gives position 45000.
         */
        JSONObject apply(JSONObject item) throws JSONException {
            String id = item.optString("id");
            Store.Item history = watched.get(id);
            int episode = history == null ? 0 : history.lastEpisode;
            int index = history == null ? 0 : history.episodeIndex;
            int position = history == null ? 0 : history.positionMs;
            int duration = history == null ? 0 : history.durationMs;
            if (active.optBoolean("playing") && id.equals(active.optString("id"))) {
                episode = active.optInt("episode");
                position = active.optInt("position");
                duration = active.optInt("duration");
            }
            return item.put("watched", history != null).put("lastEpisode", episode)
                    .put("lastIndex", index).put("position", position)
                    .put("duration", duration).put("favorite", favorites.contains(id));
        }
    }
}
