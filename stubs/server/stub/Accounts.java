// Stand-in for the app's backend: sign-in (QR, SMS code, SMS verification), the library per account or device, and core hot-update state.
package stub;

import static stub.Catalog.bool;
import static stub.Catalog.num;
import static stub.Catalog.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Accounts {
    private static final long DAY = 86_400_000L;

    static final class Library {
        final Map<String, JsonObject> history = new HashMap<>();
        final Map<String, Long> favorites = new HashMap<>();
        final Map<String, Long> reservations = new HashMap<>();
    }

    static final class Account {
        final JsonObject data;
        final Library lib = new Library();
        Account(JsonObject data) { this.data = data; }
    }

    /** One app install (X-Lvguo-Device): who is signed in, its own library when not, and its core update channel. */
    static final class Device {
        String phone = "", mode = "default", customUrl = "", staged = "", lastError = "";
        long loginAt;
        final Library lib = new Library();
    }

    static final class Qr { String state = "waiting", phone = ""; long expiresAt; boolean applied; }

    static final class Sms { String phone, code, content = ""; boolean mfa, sent; long expiresAt; }

    private final Catalog catalog;
    private final long started = System.currentTimeMillis();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Qr> qrs = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    /** The last code "sent" to each phone: the phone's inbox. */
    private final Map<String, String> inbox = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Accounts(Catalog catalog) {
        this.catalog = catalog;
        for (JsonElement e : catalog.root.getAsJsonArray("accounts")) {
            Account a = new Account(e.getAsJsonObject());
            for (String k : new String[] {"favorites", "reservations"})
                if (a.data.has(k)) for (JsonElement id : a.data.getAsJsonArray(k))
                    ("favorites".equals(k) ? a.lib.favorites : a.lib.reservations).put(id.getAsString(), started);
            accounts.put(str(a.data, "phone"), a);
        }
    }

    private Device device(Server.Ctx c) { return devices.computeIfAbsent(c.device, k -> new Device()); }
    private Library lib(Device d) { return d.phone.isEmpty() ? d.lib : account(d.phone).lib; }
    private static boolean validPhone(String p) { return p.matches("^1[3-9]\\d{9}$"); }

    private Account account(String phone) {
        return accounts.computeIfAbsent(phone, p -> {
            JsonObject d = new JsonObject();
            d.addProperty("phone", p);
            d.addProperty("uid", "u" + p.substring(7));
            d.addProperty("name", "用户" + p.substring(7));
            return new Account(d);
        });
    }

    private void login(Server.Ctx c, String phone) {
        Device d = device(c);
        d.phone = phone;
        d.loginAt = System.currentTimeMillis();
        account(phone);
        System.out.println("[stub] device " + c.device + " signed in as " + phone);
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    // ---- profile ----
    synchronized JsonObject me(Server.Ctx c) {
        Device d = device(c);
        JsonObject o = new JsonObject();
        o.addProperty("loggedIn", !d.phone.isEmpty());
        if (d.phone.isEmpty()) return o;
        JsonObject a = account(d.phone).data, p = new JsonObject();
        o.addProperty("daysLeft", Math.max(0, 90 - (System.currentTimeMillis() - d.loginAt) / DAY));
        String uid = str(a, "uid");
        long watchMs = 0;
        Set<LocalDate> days = new HashSet<>();
        for (JsonObject h : lib(d).history.values()) {
            watchMs += num(h, "watchedMs", 0);
            days.add(LocalDate.ofEpochDay(num(h, "time", 0) / DAY));
        }
        p.addProperty("uid", uid);
        p.addProperty("name", str(a, "name"));
        p.addProperty("avatar", c.base + "/cover/avatar-" + uid + ".png");
        p.addProperty("cover", c.base + "/cover/profile-" + uid + ".png");
        p.addProperty("coverColor", "#2a6f97");
        p.addProperty("signature", str(a, "signature"));
        p.addProperty("vip", bool(a, "vip"));
        p.addProperty("vipExpire", bool(a, "vip") ? started + num(a, "vipDays", 0) * DAY : 0);
        p.addProperty("gender", num(a, "gender", 0));
        p.addProperty("watchMs", watchMs);
        p.addProperty("activeDays", num(a, "activeDays", 0) + days.size());
        o.add("profile", p);
        return o;
    }

    synchronized JsonObject logout(Server.Ctx c) {
        device(c).phone = "";
        return new JsonObject();
    }

    // ---- QR sign-in: the phone side moves a token on (see Server's /phone/qr paths) ----
    synchronized JsonObject qrStart(Server.Ctx c) {
        String token = hex(16), url = c.base + "/phone/qr?token=" + token;
        Qr q = new Qr();
        q.expiresAt = System.currentTimeMillis() + Long.getLong("stub.qr.ttl", 120_000L); // a run may shorten the QR's life
        qrs.put(token, q);
        System.out.println("[stub] QR login: open " + url + " on the phone side (or /phone/qr/scan, /phone/qr/confirm?token=" + token + "&phone=N)");
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("qr", Server.qrPng(url));
        o.addProperty("expiresAt", q.expiresAt);
        return o;
    }

    private String state(Qr q) {
        if (q == null) return "expired";
        if (("waiting".equals(q.state) || "scanned".equals(q.state)) && System.currentTimeMillis() > q.expiresAt) q.state = "expired";
        return q.state;
    }

    synchronized JsonObject qrPoll(Server.Ctx c, String token) {
        Qr q = qrs.get(token);
        String state = state(q);
        if ("confirmed".equals(state) && !q.applied) { q.applied = true; login(c, q.phone); }
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        return o;
    }

    /** The phone's part: scan, confirm (as phone, default the first account) or cancel. Returns the new state. */
    synchronized String qrPhone(String step, String token, String phone) {
        Qr q = qrs.get(token);
        String state = state(q);
        if (q == null) throw new Server.Fail("二维码不存在");
        if ("expired".equals(state)) throw new Server.Fail("二维码已过期");
        boolean open = "waiting".equals(state) || "scanned".equals(state);
        if ("scan".equals(step) && "waiting".equals(state)) q.state = "scanned";
        if ("cancel".equals(step) && open) q.state = "canceled";
        if ("confirm".equals(step) && open) {
            String who = phone.isEmpty() ? accounts.keySet().iterator().next() : phone;
            if (!validPhone(who)) throw new Server.Fail("手机号格式不正确");
            q.phone = who;
            q.state = "confirmed";
        }
        return q.state;
    }

    // ---- SMS code sign-in, with the verification text for numbers the data marks "mfa" ----
    synchronized JsonObject phoneSend(Server.Ctx c, JsonObject p) {
        String phone = str(p, "phone").trim();
        if (!validPhone(phone)) throw new Server.Fail("手机号格式不正确");
        String id = sms.containsKey(str(p, "sessionId")) ? str(p, "sessionId") : hex(12);
        Sms s = new Sms();
        s.phone = phone;
        s.code = String.format("%06d", random.nextInt(1_000_000));
        s.expiresAt = System.currentTimeMillis() + 300_000L;
        sms.put(id, s);
        inbox.put(phone, s.code);
        System.out.println("SMS code for " + phone + ": " + s.code);
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", id);
        return o;
    }

    synchronized JsonObject phoneLogin(Server.Ctx c, JsonObject p) {
        String id = str(p, "sessionId");
        Sms s = sms.get(id);
        if (s == null || !s.phone.equals(str(p, "phone").trim())) throw new Server.Fail("请先获取验证码");
        if (System.currentTimeMillis() > s.expiresAt) throw new Server.Fail("验证码已过期，请重新获取");
        if (!s.code.equals(str(p, "code").trim())) throw new Server.Fail("验证码错误");
        JsonObject a = account(s.phone).data, o = new JsonObject();
        if (bool(a, "mfa")) {
            s.mfa = true;
            s.content = "DL" + String.format("%04d", random.nextInt(10_000));
            System.out.println("[stub] verification for " + s.phone + ": text \"" + s.content + "\" to " + str(a, "mfaNumber")
                    + ", then GET " + c.base + "/phone/sms/sent?sessionId=" + id);
            o.addProperty("status", "mfa");
            o.addProperty("number", str(a, "mfaNumber"));
            o.addProperty("content", s.content);
            return o;
        }
        sms.remove(id);
        login(c, s.phone);
        o.addProperty("status", "success");
        return o;
    }

    synchronized JsonObject phoneVerify(Server.Ctx c, String id) {
        Sms s = sms.get(id);
        if (s == null || !s.mfa) throw new Server.Fail("验证会话不存在，请重新登录");
        JsonObject o = new JsonObject();
        if (!s.sent) { o.addProperty("status", "pending"); return o; }
        sms.remove(id);
        login(c, s.phone);
        o.addProperty("status", "success");
        return o;
    }

    /** The phone's inbox: the last code sent to it. */
    synchronized String smsInbox(String phone) {
        if (!inbox.containsKey(phone)) throw new Server.Fail("没有发给该手机号的验证码");
        return inbox.get(phone);
    }

    /** The phone's part of verification: the text was sent (by session id, or the latest waiting session of a phone). */
    synchronized void smsSent(String id, String phone) {
        Sms s = sms.get(id);
        if (s == null) for (Sms x : sms.values()) if (x.mfa && x.phone.equals(phone)) s = x;
        if (s == null || !s.mfa) throw new Server.Fail("没有等待验证的会话");
        s.sent = true;
    }

    // ---- library ----
    private JsonObject entry(Server.Ctx c, String id, long time) {
        JsonObject e = new JsonObject(), s = catalog.series.get(id);
        e.addProperty("seriesId", id);
        e.addProperty("time", time);
        if (s == null) return e;
        e.addProperty("title", str(s, "title"));
        e.addProperty("cover", Catalog.cover(c.base, id));
        e.addProperty("episodeCount", num(s, "episodes", 0));
        if (!catalog.upcoming(s)) e.addProperty("vid", Catalog.vid(id, 1));
        e.addProperty("desc", str(s, "intro"));
        return e;
    }

    private static JsonObject items(List<JsonObject> rows, int limit) {
        rows.sort(Comparator.comparingLong((JsonObject e) -> -num(e, "time", 0)));
        JsonArray a = new JsonArray();
        for (int i = 0; i < rows.size() && i < limit; i++) a.add(rows.get(i).deepCopy());
        JsonObject o = new JsonObject();
        o.add("items", a);
        return o;
    }

    private static String seriesId(JsonObject p) {
        if (str(p, "seriesId").isEmpty()) throw new Server.Fail("缺少 seriesId");
        return str(p, "seriesId");
    }

    synchronized JsonObject historyList(Server.Ctx c, JsonObject p) {
        return items(new ArrayList<>(lib(device(c)).history.values()), (int) Math.max(1, num(p, "limit", 120)));
    }

    synchronized JsonObject historyDelete(Server.Ctx c, JsonObject p) {
        lib(device(c)).history.remove(seriesId(p));
        return new JsonObject();
    }

    /** Keeps the latest progress of a series as a history Entry; watchedMs grows by what was played since the last report. */
    synchronized JsonObject progress(Server.Ctx c, JsonObject p) {
        String id = seriesId(p), vid = str(p, "vid");
        Device d = device(c);
        JsonObject old = lib(d).history.get(id), s = catalog.series.get(id), e = new JsonObject();
        long pos = Math.max(0, num(p, "positionMs", 0)), now = System.currentTimeMillis();
        long index = num(p, "index", 0);
        long played = old != null && vid.equals(str(old, "vid")) ? Math.max(0, pos - num(old, "positionMs", 0)) : pos;
        e.addProperty("seriesId", id);
        e.addProperty("title", !str(p, "title").isEmpty() ? str(p, "title") : s != null ? str(s, "title") : str(old, "title"));
        e.addProperty("cover", !str(p, "cover").isEmpty() ? str(p, "cover") : s != null ? Catalog.cover(c.base, id) : str(old, "cover"));
        e.addProperty("vid", vid);
        e.addProperty("episodeIndex", index);
        e.addProperty("episodeCount", num(p, "episodeCount", 0) > 0 ? num(p, "episodeCount", 0) : num(s, "episodes", 0));
        e.addProperty("positionMs", pos);
        e.addProperty("durationMs", catalog.seriesOfVid(vid) != null ? catalog.episodeDurationMs(vid) : num(old, "durationMs", 0));
        e.addProperty("time", now);
        e.addProperty("progressTime", now);
        e.addProperty("watchedMs", num(old, "watchedMs", 0) + played);
        e.addProperty("desc", "看到第" + (index + 1) + "集");
        lib(d).history.put(id, e);
        JsonObject o = new JsonObject();
        o.addProperty("localOnly", d.phone.isEmpty());
        return o;
    }

    synchronized JsonObject favoritesList(Server.Ctx c) {
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, Long> f : lib(device(c)).favorites.entrySet()) {
            // A favourite carries the library's progress of the series; one never watched has none.
            JsonObject e = entry(c, f.getKey(), f.getValue()), h = lib(device(c)).history.get(f.getKey());
            e.addProperty("progressTime", 0);
            if (h != null) for (String k : new String[] {"vid", "episodeIndex", "positionMs", "durationMs", "watchedMs", "progressTime"})
                if (h.has(k)) e.add(k, h.get(k));
            rows.add(e);
        }
        return items(rows, Integer.MAX_VALUE);
    }

    synchronized JsonObject favoriteSet(Server.Ctx c, JsonObject p) {
        Map<String, Long> favs = lib(device(c)).favorites;
        if (bool(p, "add")) favs.put(seriesId(p), System.currentTimeMillis()); else favs.remove(seriesId(p));
        return new JsonObject();
    }

    /** online true: reserved titles already online; false: the upcoming ones, with their date. */
    synchronized JsonObject reservationsList(Server.Ctx c, JsonObject p) {
        boolean online = bool(p, "online");
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, Long> r : lib(device(c)).reservations.entrySet()) {
            JsonObject s = catalog.series.get(r.getKey());
            if (s == null || catalog.upcoming(s) == online) continue;
            // A reservation's time is the day its title goes (or went) online.
            JsonObject e = entry(c, r.getKey(), System.currentTimeMillis() + (online ? -num(s, "onlineDaysAgo", 0) : num(s, "onlineInDays", 0)) * DAY);
            LocalDate day = LocalDate.now().plusDays(num(s, "onlineInDays", 0));
            e.addProperty("publishText", online ? "已上线" : day.getMonthValue() + "月" + day.getDayOfMonth() + "日上线");
            e.addProperty("online", online);
            rows.add(e);
        }
        return items(rows, Integer.MAX_VALUE);
    }

    synchronized JsonObject reservationSet(Server.Ctx c, JsonObject p) {
        Map<String, Long> res = lib(device(c)).reservations;
        if (bool(p, "add")) res.put(seriesId(p), System.currentTimeMillis()); else res.remove(seriesId(p));
        return new JsonObject();
    }

    /** How many libraries (accounts and signed-out devices) favourite or reserve a series. */
    synchronized int follows(String id) {
        int n = 0;
        List<Library> libs = new ArrayList<>();
        for (Account a : accounts.values()) libs.add(a.lib);
        for (Device d : devices.values()) libs.add(d.lib);
        for (Library l : libs) if (l.favorites.containsKey(id) || l.reservations.containsKey(id)) n++;
        return n;
    }

    // ---- core hot update, per device ----
    static int compareVersions(String a, String b) {
        String[] x = a.replaceFirst("^[vV]", "").split("[^0-9]+"), y = b.replaceFirst("^[vV]", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    synchronized JsonObject coreUpdate(Server.Ctx c, String action, JsonObject p) {
        Device d = device(c);
        JsonObject core = catalog.root.getAsJsonObject("core");
        // Until the maker publishes the newer core, the latest one is the released core every install has.
        String latest = str(core, Server.corePublished ? "latestVersion" : "releasedVersion");
        // A core that says which version it runs (optional header) is never offered that version again; one that does not runs the released core.
        String running = c.coreVersion.isEmpty() ? str(core, "releasedVersion") : c.coreVersion;
        boolean current = compareVersions(running, latest) >= 0;
        if (current) d.staged = "";
        if ("core.update.check".equals(action) && !"disabled".equals(d.mode)) {
            d.lastError = "custom".equals(d.mode) && !d.customUrl.matches("https?://\\S+") ? "自建渠道地址无效" : "";
            if (d.lastError.isEmpty() && !current && bool(p, "autoDownload")) d.staged = latest;
        } else if ("core.update.channel".equals(action)) {
            String mode = str(p, "mode");
            if (!List.of("default", "custom", "disabled").contains(mode)) throw new Server.Fail("未知更新渠道: " + mode);
            d.mode = mode;
            if (p.has("customUrl")) d.customUrl = str(p, "customUrl").trim();
            d.lastError = "";
        } else if ("core.update.rollback".equals(action)) {
            d.staged = "";
            d.lastError = "";
        }
        JsonObject o = new JsonObject();
        o.addProperty("mode", d.mode);
        o.addProperty("customUrl", d.customUrl);
        o.addProperty("latestVersion", latest);
        o.addProperty("restartRequired", !d.staged.isEmpty());
        o.addProperty("lastError", d.lastError);
        o.addProperty("stagedVersion", d.staged);
        return o;
    }
}
