package ink.pengfei.lvguo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A phone beside the TV, against the stand-in server: it scans the QR codes the TV shows, opens
 * the phone-side sign-in pages, reads its SMS inbox, and as the phone app (another device of the
 * same account) reads and writes the account's library.
 */
public final class Phone {
    public final String number;
    private final String device;

    /** The phone app of number, signed in to its account through a QR code of its own. */
    public Phone(String number) throws Exception {
        this.number = number;
        this.device = "phone-" + number + "-" + System.nanoTime();
        String token = call("login.qr.start", null).getString("token");
        get("/phone/qr/confirm?token=" + token + "&phone=" + number);
        if (!"confirmed".equals(call("login.qr.poll", new JSONObject().put("token", token)).getString("state")))
            throw new IllegalStateException("the phone app did not sign in");
    }

    /** A number no account has yet, so a run starts with an empty library. */
    public static String newNumber() {
        return "137" + String.format("%08d", (System.nanoTime() / 1000) % 100_000_000L);
    }

    /** One action of the phone app, as the core sends it; returns data. */
    public JSONObject call(String action, JSONObject params) throws Exception {
        JSONObject r = request("/core/" + action, params == null ? "{}" : params.toString(), device);
        if (!r.optBoolean("ok")) throw new IOException(r.optString("error"));
        return r.optJSONObject("data") == null ? new JSONObject() : r.optJSONObject("data");
    }

    /** The account's history and favourites, as the phone app lists them. */
    public JSONObject history() {
        try { return call("history.list", new JSONObject().put("limit", 120)); } catch (Exception e) { throw new AssertionError(e); }
    }

    public JSONObject favorites() {
        try { return call("favorites.list", null); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Opens a phone-side page of the stand-in (path with query); returns its JSON reply. */
    public static JSONObject get(String path) throws Exception {
        return request(path, null, null);
    }

    /** The code the stand-in last "sent" to a number by SMS. */
    public static String smsCode(String number) throws Exception {
        return get("/phone/sms/inbox?phone=" + number).getString("code");
    }

    /** Scans the TV's screen with the camera: the text of the first QR code shown, or null. */
    public static String scan(Tv tv) {
        return tv.activity() == null ? null : scan(tv.activity().getWindow().getDecorView());
    }

    private static String scan(View v) {
        if (!v.isShown()) return null;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            try {
                return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
            } catch (Exception notQr) {
                return null;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = scan(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The token of the sign-in QR code on the TV's screen. */
    public static String qrToken(Tv tv) {
        String url = scan(tv);
        // The image may come a moment after the countdown text.
        for (int i = 0; i < 15 && (url == null || !url.contains("/phone/qr?token=")); i++) {
            tv.pump(200);
            url = scan(tv);
        }
        if (url == null || !url.contains("/phone/qr?token=")) throw new AssertionError("no sign-in QR code on screen: " + url);
        return url.substring(url.indexOf("token=") + "token=".length());
    }

    /** Scans the sign-in QR code on the TV and confirms it as number; returns once the TV is back in the app. */
    public static void confirmOnTv(Tv tv, String number) throws Exception {
        if (!tv.waitFor("秒后刷新", 5000)) throw new AssertionError("no sign-in QR code on screen: " + tv.texts());
        String token = qrToken(tv);
        get("/phone/qr/scan?token=" + token);
        get("/phone/qr/confirm?token=" + token + "&phone=" + number);
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; tv.pump(200)) {
            if (tv.activity() instanceof ink.pengfei.lvguo.ui.RootActivity) return;
        }
        throw new AssertionError("the TV did not sign in: " + tv.texts());
    }

    private static JSONObject request(String path, String body, String device) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lvguo.server") + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        if (device != null) c.setRequestProperty("X-Lvguo-Device", device);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream i = in) { i.transferTo(buf); }
        return new JSONObject(buf.toString(StandardCharsets.UTF_8.name()));
    }
}
