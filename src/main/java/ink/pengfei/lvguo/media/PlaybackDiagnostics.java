/*
 * Keeps a rolling journal of playback events in the app preferences and builds a JSON report that
 * joins it with app, device and HEVC decoder facts. event appends to the journal and source
 * formats gear details into it. snapshot reads the journal back, together with the current 1080P
 * state from PlaybackCompatibility, for export.
 */
package ink.pengfei.lvguo.media;

import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.model.Gear;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local-only playback journal and compatibility evidence; source URLs are never stored. */
public final class PlaybackDiagnostics {

    private PlaybackDiagnostics() { }

    /**
     * Reads, appends and writes back the whole array under the class lock, so concurrent calls in
     * the process do not drop each other's entries. Any failure, including unparseable stored
     * JSON, silently drops the event.
     */
    public static synchronized void event(String stage, String detail) {
        try {
            JSONArray array = new JSONArray(App.prefs()
                    .getString("playback_diagnostics", "[]"));
            // Each http or https URL in the detail, up to the next whitespace, becomes a
            // placeholder, and a null detail becomes empty.
            array.put(new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("stage", stage)
                    .put("detail", detail == null ? "" : detail.replaceAll("https?://[^\\s]+", "[media-url]")));
            JSONArray trimmed = new JSONArray();
            // Only the newest 200 entries are kept; with 201 entries, copying starts at index 1.
            for (int index = Math.max(0, array.length() - 200); index < array.length(); index++) {
                trimmed.put(array.get(index));
            }
            App.prefs().edit().putString("playback_diagnostics", trimmed.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Logs quality label, size, codec and frame rate; a null gear logs nothing.
     */
    public static void source(Gear gear, String stage) {
        if (gear != null) {
            event("source", stage + " " + gear.definition + " " + gear.width + "x"
                    + gear.height + " codec=" + gear.codec + " fps=" + gear.fps);
        }
    }

    /**
     * Each part degrades on its own: unreadable package info leaves version 0 and an empty name,
     * and catching Throwable for the core version also covers Error subclasses.
     */
    public static JSONObject snapshot() throws JSONException {
        int version = 0;
        String versionName = "";
        try {
            PackageInfo info = App.ctx().getPackageManager()
                    .getPackageInfo(App.ctx().getPackageName(), 0);
            // On API 28 and later the long version code is narrowed to int.
            version = Build.VERSION.SDK_INT >= 28
                    ? (int) info.getLongVersionCode() : info.versionCode;
            versionName = info.versionName;
        } catch (Exception ignored) { }
        String coreVersion = "";
        try {
            coreVersion = CoreBridge.version();
        } catch (Throwable ignored) { }
        JSONObject root = new JSONObject()
                .put("appVersionCode", version).put("appVersionName", versionName)
                .put("coreVersion", coreVersion).put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL).put("brand", Build.BRAND)
                .put("device", Build.DEVICE).put("product", Build.PRODUCT)
                .put("board", Build.BOARD)
                .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                .put("livePlayers", CompatMediaPlayer.liveCount());

        // One entry per HEVC decoder, with 1080 size support in both orientations and its
        // profile-level pairs. A capability failure is recorded in the entry by exception class
        // name, and a registry failure on the root.
        JSONArray codecs = new JSONArray();
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!"video/hevc".equalsIgnoreCase(type)) continue;
                    JSONObject item = new JSONObject().put("name", info.getName());
                    try {
                        MediaCodecInfo.CodecCapabilities capabilities =
                                info.getCapabilitiesForType(type);
                        MediaCodecInfo.VideoCapabilities video =
                                capabilities.getVideoCapabilities();
                        if (video != null) {
                            item.put("landscape1080",
                                    video.isSizeSupported(1920, 1080))
                                .put("portrait1080",
                                        video.isSizeSupported(1080, 1920));
                        }
                        JSONArray profiles = new JSONArray();
                        for (MediaCodecInfo.CodecProfileLevel profile
                                : capabilities.profileLevels) {
                            profiles.put(new JSONObject()
                                    .put("profile", profile.profile)
                                    .put("level", profile.level));
                        }
                        item.put("profiles", profiles);
                    } catch (Exception detailError) {
                        item.put("capabilityError", detailError.getClass().getSimpleName());
                    }
                    codecs.put(item);
                }
            }
        } catch (Exception error) {
            root.put("codecRegistryError", error.getClass().getSimpleName());
        }
        // maxShortSide may reset an expired 1080P failure, so taking a snapshot can write
        // preferences; unparseable stored events make this throw JSONException.
        return root.put("hevcDecoders", codecs)
                .put("confirmed1080", App.prefs().getInt("decode_1080", 0))
                .put("maximumQuality", PlaybackCompatibility.maxShortSide())
                .put("events", new JSONArray(App.prefs().getString("playback_diagnostics", "[]")));
    }
}
