/*
 * Drives a QR-code login through the core bridge: start() gets a token, a QR image and an expiry
 * time, and poll() reports the scan state for that token, marking the session logged in once the
 * scan is confirmed. start() must run before poll(), because poll sends the stored token, which is
 * empty until start succeeds.
 */
package ink.pengfei.lvguo.net;

import android.util.Base64;

import ink.pengfei.lvguo.core.CoreBridge;

import java.util.Locale;

import org.json.JSONObject;

public final class QrLogin {
    public enum State { WAITING, SCANNED, CONFIRMED, EXPIRED, CANCELED }

    public long expiresAt;
    public byte[] image;
    private String token = "";

    public void start() throws Exception {
        JSONObject out = CoreBridge.call("login.qr.start", null);
        token = out.optString("token");
        String qr = out.optString("qr");
        int comma = qr.indexOf(',');
        // A data URI such as "data:image/png;base64,AAAA" is cut to the text after its first
        // comma, while a bare base64 string is decoded as it is.
        if (qr.startsWith("data:") && comma > 0) qr = qr.substring(comma + 1);
        image = Base64.decode(qr, Base64.DEFAULT);
        // If the core sends no expiry, the code falls back to two minutes from now.
        expiresAt = out.optLong("expiresAt", System.currentTimeMillis() + 120_000L);
    }

    public State poll() throws Exception {
        JSONObject out = CoreBridge.call("login.qr.poll", new JSONObject().put("token", token));
        // The state is matched without regard to case, and a missing or unknown state counts as
        // WAITING.
        switch (out.optString("state", "waiting").toLowerCase(Locale.US)) {
            case "scanned":
                return State.SCANNED;
            case "confirmed":
                Session.markLoggedInFromCore();
                return State.CONFIRMED;
            case "expired":
                return State.EXPIRED;
            case "canceled":
                return State.CANCELED;
            default:
                return State.WAITING;
        }
    }
}
