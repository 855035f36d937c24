/*
 * Guards remote access with a 4 to 6 digit password and signed session tokens, all kept in
 * App.prefs(). setPassword stores a random salt, a 20000-round SHA-256 hash and a fresh HMAC
 * secret, and login checks an attempt against that hash under a failure counter shared by all
 * callers. A successful login returns a nonce.signature token. authorized, allowed and bearerOk
 * accept that token from a Cookie or Authorization header when its signature, recomputed with the
 * current secret, matches. Any secret rotation therefore voids every token issued before it.
 */
package ink.pengfei.lvguo.remote;

import ink.pengfei.lvguo.App;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** 远程访问的密码校验与 cookie 会话。
 *  只存加盐 SHA-256；登录成功后发 HttpOnly + SameSite=Strict 的 HMAC 会话 cookie，
 *  失败 5 次锁 60s。 */
public final class RemoteAuth {

    static final String K_ON = "remote_on";        // 默认 true
    static final String K_SALT = "remote_pwd_salt";
    static final String K_HASH = "remote_pwd_hash";
    static final String K_SECRET = "remote_secret"; // 签 cookie 的 HMAC key
    public static final int MIN_LEN = 4, MAX_LEN = 6;
    private static final int MAX_FAIL = 5;
    private static final long LOCK_MS = 60_000L;
    public static final String COOKIE = "lvguo_remote";
    /**
     * 400 * 24 * 60 * 60 = 34,560,000 seconds, which still fits in an int.
     */
    static final int MAX_AGE_S = 400 * 24 * 60 * 60;    // 400 天

    private RemoteAuth() {}

    public static boolean remoteOn() { return App.prefs().getBoolean(K_ON, true); }
    public static void setRemoteOn(boolean on) { App.prefs().edit().putBoolean(K_ON, on).commit(); }

    public static boolean hasPassword() {
        String h = App.prefs().getString(K_HASH, "");
        return h != null && !h.isEmpty();
    }

    public static boolean validFormat(String p) {
        // matches needs the whole string to be digits, so "0123" passes while "12a4" and "1234567"
        // fail.
        return p != null && p.length() >= MIN_LEN && p.length() <= MAX_LEN && p.matches("[0-9]+");
    }

    /** 设 / 改密码：同轮换 secret（改密即把所有已发 cookie 作废）。 */
    public static void setPassword(String pw) {
        if (!validFormat(pw)) throw new IllegalArgumentException("密码需要 4~6 位数字");
        // 16 random bytes become a 32-character hex salt.
        String salt = hex(random(16));
        App.prefs().edit()
                .putString(K_SALT, salt)
                .putString(K_HASH, hash(salt, pw))
                .putString(K_SECRET, hex(random(32)))
                .commit();
        // Clears any lock so the new password works at once.
        synchronized (RemoteAuth.class) { failCount = 0; lockUntilMs = 0; }
    }

    /** 清密码，secret 一并轮换。 */
    public static void clearPassword() {
        // With the hash removed, hasPassword is false and allowed(...) lets every request through.
        App.prefs().edit()
                .remove(K_SALT).remove(K_HASH)
                .putString(K_SECRET, hex(random(32)))
                .commit();
    }

    /**
     * Result of one login attempt: locked and waitS say when further attempts are refused, and
     * cookie is set only on success.
     */
    public static final class Login {
        public final boolean ok, locked;
        public final int waitS;
        /** ok 时非空：cookie 值。 */
        public final String cookie;
        Login(boolean ok, boolean locked, int waitS, String cookie) {
            this.ok = ok; this.locked = locked; this.waitS = waitS; this.cookie = cookie;
        }
    }

    private static int failCount = 0;
    private static long lockUntilMs = 0;

    /** 校密码。成功发 cookie；失败累计，5 次锁 60s。 */
    public static Login login(String attempt) {
        long now = System.currentTimeMillis();
        int n;
        synchronized (RemoteAuth.class) {
            if (now < lockUntilMs) { // 还在锁里
                // Rounds the remaining wait up, e.g. 1500 ms left gives (1500 + 999) / 1000 = 2 s.
                return new Login(false, true, (int) ((lockUntilMs - now + 999) / 1000), null);
            }
            // 先记一次失败再算哈希，并发请求共用同一个计数；成功时再清零。
            n = ++failCount;
            // failCount is cleared only by a success or a new password, so once a lock ends the
            // next failure makes n = 6 and locks again for 60 s.
            if (n >= MAX_FAIL) lockUntilMs = now + LOCK_MS;
        }
        // With no password set, ok is always false, so login cannot succeed.
        boolean ok = hasPassword() && attempt != null
                && constantEquals(hash(App.prefs().getString(K_SALT, ""), attempt),
                                  App.prefs().getString(K_HASH, ""));
        synchronized (RemoteAuth.class) {
            if (!ok) {
                // locked is true only when this attempt reached the limit, reporting the full 60 s
                // wait.
                return new Login(false, n >= MAX_FAIL, n >= MAX_FAIL ? (int) (LOCK_MS / 1000) : 0, null);
            }
            failCount = 0; lockUntilMs = 0;
        }
        return new Login(true, false, 0, issue());
    }

    /** 发新 cookie 值：nonce.sig。 */
    static String issue() {
        // 12 bytes give a 24-character nonce, and the HMAC adds a 64-character signature after the
        // dot.
        String nonce = hex(random(12));
        return nonce + "." + sign(nonce);
    }

    /** 校 Cookie 头里的 lvguo_remote。 */
    public static boolean authorized(String cookieHeader) {
        String v = cookieValue(cookieHeader, COOKIE);
        if (v == null) return false;
        int dot = v.indexOf('.');
        // Splits at the first dot and rejects a missing dot, an empty nonce or an empty signature.
        if (dot <= 0 || dot == v.length() - 1) return false;
        String nonce = v.substring(0, dot), sig = v.substring(dot + 1);
        String expect = sign(nonce);
        return constantEquals(expect, sig);
    }

    /** 未设密码时 allowed；已设密码时走 cookie 校验。 */
    public static boolean allowed(String cookieHeader) {
        if (!hasPassword()) return true;
        return authorized(cookieHeader);
    }

    /** 带 Authorization: Bearer <token> 时走这条；token 等同 cookie value。 */
    public static boolean allowed(String cookieHeader, String authBearer) {
        // The cookie is checked first, and without a password it already allows, so the bearer
        // path matters only once a password is set.
        if (allowed(cookieHeader)) return true;
        return bearerOk(authBearer);
    }

    /**
     * Issues the same nonce.signature form as a login cookie, so the result also passes bearerOk.
     */
    public static String issueBinding() { return issue(); }

    public static boolean bearerOk(String raw) {
        if (raw == null) return false;
        String s = raw.trim();
        // The "Bearer " prefix, trailing space included, is 7 characters, matched
        // case-insensitively.
        if (!s.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
        String tok = s.substring(7).trim();
        int dot = tok.indexOf('.');
        if (dot <= 0 || dot == tok.length() - 1) return false;
        String nonce = tok.substring(0, dot), sig = tok.substring(dot + 1);
        return constantEquals(sign(nonce), sig);
    }

    /** 用现有 cookie 值重发 Set-Cookie，刷新 Max-Age。 */
    public static String renewCookie(String cookieHeader) {
        String v = cookieValue(cookieHeader, COOKIE);
        if (v == null) return null;
        // Returns null when no lvguo_remote value is present. Otherwise the value is re-emitted
        // unchanged with a fresh Max-Age.
        return setCookie(v);
    }

    public static String setCookie(String cookieValue) {
        return COOKIE + "=" + cookieValue
                + "; Max-Age=" + MAX_AGE_S + "; Path=/; HttpOnly; SameSite=Strict";
    }

    static String cookieValue(String header, String name) {
        if (header == null) return null;
        for (String kv : header.split(";")) {
            String t = kv.trim();
            // The first pair with this name wins, and an empty value is treated as absent.
            if (t.startsWith(name + "=")) {
                String v = t.substring(name.length() + 1).trim();
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }

    private static String secret() {
        String s = App.prefs().getString(K_SECRET, "");
        // Creates and stores a secret on first use, so signing works even before any password is
        // set.
        if (s == null || s.isEmpty()) {
            s = hex(random(32));
            App.prefs().edit().putString(K_SECRET, s).commit();
        }
        return s;
    }

    static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The UTF-8 bytes of the hex secret string serve as the HMAC key.
            mac.init(new SecretKeySpec(secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** 20000 轮 SHA-256。 */
    static String hash(String salt, String pw) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = (salt + ":" + pw).getBytes(StandardCharsets.UTF_8);
            // The first round digests "salt:pw", and each later round digests the previous 32-byte
            // output.
            for (int i = 0; i < 20000; i++) h = md.digest(h);
            return hex(h);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static boolean constantEquals(String a, String b) {
        if (a == null || b == null) return false;
        // isEqual returns false for different lengths.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8),
                                     b.getBytes(StandardCharsets.UTF_8));
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static byte[] random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending, so each byte prints as
        // exactly two lowercase hex digits.
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }
}
