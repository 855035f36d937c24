/*
 * Keeps per-installation playback limits in the app preferences. One is a 1080P status that caps
 * the short side at 720 for a while after a failure; the other is a decoder rung whose deeper
 * setting is remembered for a limited time. initialize runs a startup capability scan whose
 * findings go only to the diagnostics journal. confirmed, failed, rungWorked and reset change the
 * stored state that maxShortSide and startRung read, and those two readers expire stale entries as
 * they go. Two classifiers sort MediaCodec decoders into software and hardware.
 */
package ink.pengfei.lvguo.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import ink.pengfei.lvguo.App;

import java.util.Locale;

/** Device-local 1080P confirmation and release-scoped Media3 decoder rungs. */
public final class PlaybackCompatibility {

    /**
     * Both limits last 30 minutes (1,800,000 ms) from the time stamp stored with them.
     */
    private static final long RUNG_TTL_MS = 30 * 60 * 1000L;
    private static final long FAIL_TTL_MS = 30 * 60 * 1000L;

    /** Default Media3 decoding without a quality cap. */
    public static final int RUNG_MEDIA3 = 0;
    /** Media3 decoding capped at 720P. */
    public static final int RUNG_MEDIA3_720 = 1;
    public static final int RUNG_LAST = RUNG_MEDIA3_720;

    private PlaybackCompatibility() { }

    /**
     * The key changes whenever the device build fingerprint or the fixed suffix changes, and a
     * change makes initialize rescan and reset the decode state.
     */
    private static String profile() {
        return Build.FINGERPRINT + ":media3-1.5.1-v23-hevc-hw-sw-fallback";
    }

    /** Compute app-local, capability-driven startup settings for this installation. */
    public static void initialize() {
        // A one-time marker: quality is set to 1080p once per marker value, so later user choices
        // survive restarts.
        String defaultProfile = "1080p-default-v2";
        if (!defaultProfile.equals(App.prefs().getString("quality_default_profile", ""))) {
            App.prefs().edit()
                    .putString("quality", "1080p")
                    .putString("quality_default_profile", defaultProfile)
                    .apply();
        }

        String current = profile();
        // Same profile as last time: keep the stored state and only fill in a missing rung.
        if (current.equals(App.prefs().getString("decode_profile", ""))) {
            if (!App.prefs().contains("decode_rung")) {
                App.prefs().edit().putInt("decode_rung", RUNG_MEDIA3).apply();
            }
            return;
        }
        boolean hardware = false;
        boolean software = false;
        boolean maybe1080 = false;
        String codecName = "";
        try {
            // The scan only feeds the journal message. hardware and software record which kinds of
            // HEVC decoder exist, and codecName ends as the last hardware one. maybe1080 is set
            // when a hardware decoder accepts 1080x1920 at 30 fps. Any exception silently ends or
            // skips that part of the scan.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                boolean hevc = false;
                for (String type : info.getSupportedTypes()) {
                    if ("video/hevc".equalsIgnoreCase(type)) {
                        hevc = true;
                        break;
                    }
                }
                if (!hevc) continue;
                if (!isHardware(info)) {
                    software = true;
                    continue;
                }
                hardware = true;
                codecName = info.getName();
                try {
                    MediaCodecInfo.VideoCapabilities video = info
                            .getCapabilitiesForType("video/hevc").getVideoCapabilities();
                    if (video != null && video.areSizeAndRateSupported(1080, 1920, 30d)) {
                        maybe1080 = true;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // A new profile starts with unconfirmed 1080P and the default rung, whatever the scan
        // found.
        App.prefs().edit()
                .putString("decode_profile", current)
                .putInt("decode_1080", 0)
                .putInt("decode_rung", RUNG_MEDIA3)
                .apply();
        PlaybackDiagnostics.event("capability_screen",
                (hardware ? "hardware HEVC advertised"
                        : (software ? "software HEVC advertised" : "no HEVC decoder advertised"))
                        + "; " + (maybe1080 ? "1080P candidate" : "default 720P")
                        + (codecName.isEmpty() ? "" : " (" + codecName + ")")
                        + "; Media3 HEVC hardware-first with software fallback");
    }

    /** Conservatively classify software MediaCodec routes by codec name. */
    public static boolean isSoftware(String codecName) {
        // Platform Google and Android codec prefixes, FFmpeg-based names, and names with an sw
        // segment count as software; a null name does not.
        if (codecName == null) {
            return false;
        }
        String value = codecName.toLowerCase(Locale.US);
        return value.startsWith("omx.google.") || value.startsWith("c2.android.")
                || value.startsWith("omx.ffmpeg.") || value.startsWith("c2.ffmpeg.")
                || value.contains(".sw.") || value.endsWith(".sw");
    }

    /** A missing codec info counts as software; otherwise the platform query is preferred. */
    public static boolean isSoftware(MediaCodecInfo codecInfo) {
        if (codecInfo == null) {
            return true;
        }
        // On API 29 and later the platform flag decides, and the name check is used if that query
        // throws.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                return codecInfo.isSoftwareOnly();
            } catch (RuntimeException ignored) {
            }
        }
        return isSoftware(codecInfo.getName());
    }

    /** A decoder may use hardware only when both platform facts agree. */
    public static boolean isHardware(MediaCodecInfo codecInfo) {
        // On API 29 and later the decoder must also report hardware acceleration; a throwing query
        // falls through to true.
        if (codecInfo == null || isSoftware(codecInfo)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                return codecInfo.isHardwareAccelerated();
            } catch (RuntimeException ignored) {
            }
        }
        // Without the platform query, any decoder not named as software counts as hardware.
        return true;
    }

    /** Records confirmed 1080P playback and clears any degradation. */
    public static void confirmed() {
        // Writes and logs only when the state would change, so repeated confirmations cost
        // nothing.
        boolean alreadyConfirmed = App.prefs().getInt("decode_1080", 0) == 1
                && App.prefs().getInt("decode_rung", RUNG_MEDIA3) == RUNG_MEDIA3;
        if (!alreadyConfirmed) {
            App.prefs().edit()
                    .putInt("decode_1080", 1)
                    .putInt("decode_rung", RUNG_MEDIA3)
                    .remove("decode_rung_at")
                    .remove("decode_1080_at")
                    .apply();
            PlaybackDiagnostics.event("1080_confirmed", "real rendered playback; degradation cleared");
        }
    }

    /**
     * decode_1080 is 0 when unknown, 1 when confirmed and -1 after failed, and any value of 0 or
     * more allows 1080. After a failure, 720 is returned until 30 minutes past decode_1080_at, and
     * then the state resets to unknown. A missing time stamp reads as 0 and so counts as expired.
     */
    public static int maxShortSide() {
        int confirmed = App.prefs().getInt("decode_1080", 0);
        if (confirmed >= 0) return 1080;
        if (System.currentTimeMillis() - App.prefs().getLong("decode_1080_at", 0L) > FAIL_TTL_MS) {
            App.prefs().edit().putInt("decode_1080", 0).remove("decode_1080_at").apply();
            return 1080;
        }
        return 720;
    }

    /**
     * Marks 1080P as failed and stamps the time, so maxShortSide returns 720 for the next 30
     * minutes.
     */
    public static void failed() {
        App.prefs().edit()
                .putInt("decode_1080", -1)
                .putLong("decode_1080_at", System.currentTimeMillis())
                .apply();
        PlaybackDiagnostics.event("1080_unavailable", "compatibility playback failed; capped to 720P temporarily");
    }

    /**
     * The stored rung is clamped into RUNG_MEDIA3..RUNG_LAST. A deeper rung older than
     * RUNG_TTL_MS, or with no time stamp, is reset and logged, so this read can also write
     * preferences.
     */
    public static int startRung() {
        int rung = Math.max(RUNG_MEDIA3, Math.min(RUNG_LAST,
                App.prefs().getInt("decode_rung", RUNG_MEDIA3)));
        if (rung > RUNG_MEDIA3 && System.currentTimeMillis()
                - App.prefs().getLong("decode_rung_at", 0L) > RUNG_TTL_MS) {
            App.prefs().edit().putInt("decode_rung", RUNG_MEDIA3).apply();
            PlaybackDiagnostics.event("decode_rung_expired", label(rung));
            return RUNG_MEDIA3;
        }
        return rung;
    }

    /** Remember a rung only when it is deeper than the current start rung. */
    public static void rungWorked(int rung) {
        // Comparing against startRung lets an expired rung be replaced; saving refreshes the time
        // stamp and starts a new 30-minute window.
        if (rung > startRung()) {
            App.prefs().edit()
                    .putInt("decode_rung", rung)
                    .putLong("decode_rung_at", System.currentTimeMillis())
                    .apply();
            PlaybackDiagnostics.event("decode_rung_saved", label(rung));
        }
    }

    /**
     * Time stamps stay in place but are ignored once the rung is default and 1080P is unknown; the
     * logged label is the default one.
     */
    public static void reset() {
        App.prefs().edit().putInt("decode_rung", RUNG_MEDIA3).putInt("decode_1080", 0).apply();
        PlaybackDiagnostics.event("decode_reset", label(startRung()));
    }

    /**
     * Rung 1 or higher caps at 720, anything lower at 1080.
     */
    public static int ceiling(int rung) {
        return rung >= RUNG_MEDIA3_720 ? 720 : 1080;
    }

    /**
     * Any rung value other than RUNG_MEDIA3_720 gets the uncapped label.
     */
    public static String label(int rung) {
        switch (rung) {
            case RUNG_MEDIA3_720:
                return "Media3 解码 · 最高 720P";
            default:
                return "Media3 解码";
        }
    }
}
