/*
 * Filters a list of gears down to those the device should be able to decode. Non-proprietary gears
 * are kept, and if any of them is H.264, only the H.264 ones are returned. Otherwise the
 * platform's decoder list is read and cached, and H.265 or unlabeled gears are kept when a
 * hardware H.265 decoder reports support for their size and frame rate. When a decoder check fails
 * or leaves nothing, compatible falls back to smallestQuality.
 */
package ink.pengfei.lvguo.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import ink.pengfei.lvguo.model.Gear;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the quality values that the current device can play.
 *
 * <p>Proprietary codec variants are dropped. H.264 choices are kept intact; H.265 values
 * are checked against the device's hardware decoders, falling back to the smallest quality.
 */
public final class VideoDecoderSupport {

    private static final String TAG = "VideoDecoderSupport";
    private static final String MIME_HEVC = "video/hevc";
    /** Decoder list, read once. */
    private static volatile MediaCodecInfo[] CODEC_CACHE;

    private VideoDecoderSupport() {
    }

    /**
     * Returns a new list, which is empty for null or empty input or when every gear is
     * proprietary.
     */
    public static List<Gear> compatible(List<Gear> gears) {
        List<Gear> result = new ArrayList<>();
        if (gears == null || gears.isEmpty()) return result;
        // Drop proprietary codec variants.
        List<Gear> playable = new ArrayList<>();
        List<Gear> h264Playable = new ArrayList<>();
        for (Gear gear : gears) {
            if (!supportedCodec(gear)) continue;
            playable.add(gear);
            if (gear.isH264()) h264Playable.add(gear);
        }
        if (playable.isEmpty()) return result;
        // When H.264 variants exist, use only those.
        if (!h264Playable.isEmpty()) return h264Playable;

        MediaCodecInfo[] codecs;
        try {
            // Reading the volatile field into a local means concurrent first calls may each query
            // MediaCodecList; one of the results is kept.
            MediaCodecInfo[] cached = CODEC_CACHE;
            if (cached == null) {
                cached = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
                CODEC_CACHE = cached;
            }
            codecs = cached;
        } catch (Throwable t) {
            // Any failure of the platform query, errors included, falls back to one small gear
            // instead of failing.
            Log.w(TAG, "Could not inspect decoders; trying the smallest quality", t);
            return smallestQuality(playable);
        }

        List<MediaCodecInfo> hardwareHevc = new ArrayList<>();
        boolean softwareHevc = false;
        for (MediaCodecInfo codec : codecs) {
            // Only decoders that list "video/hevc" among their types count;
            // PlaybackCompatibility.isHardware splits them into hardware and software.
            if (codec.isEncoder() || !advertises(codec, MIME_HEVC)) continue;
            if (PlaybackCompatibility.isHardware(codec)) hardwareHevc.add(codec);
            else softwareHevc = true;
        }
        if (hardwareHevc.isEmpty()) {
            // Software-only H.265 support is not used for the full list; the choice falls back to
            // the smallest gear.
            if (softwareHevc) {
                Log.w(TAG, "No hardware H.265 decoder; trying system software decoder at the smallest quality");
            } else {
                Log.w(TAG, "No H.265 decoder advertised; trying the smallest quality");
            }
            return smallestQuality(playable);
        }

        for (Gear gear : playable) {
            if (gear == null || gear.mainUrl == null || gear.mainUrl.isEmpty()) continue;
            // A gear with no codec label is treated as H.265 and size-checked; other labelled
            // codecs pass without a check.
            if (gear.isH265() || gear.codec == null || gear.codec.isEmpty()) {
                if (supportsSize(hardwareHevc, gear.width, gear.height, gear.fps)) result.add(gear);
                else Log.i(TAG, String.format(Locale.US,
                    "Skipping unsupported H.265 quality %s (%dx%d)",
                    gear.definition, gear.width, gear.height));
            } else {
                result.add(gear);
            }
        }
        if (result.isEmpty()) {
            Log.w(TAG, "No advertised H.265 size matched; trying the smallest quality");
            return smallestQuality(playable);
        }
        return result;
    }

    /** Last resort after hardware/software/capability probes have failed. */
    private static List<Gear> smallestQuality(List<Gear> playable) {
        List<Gear> result = new ArrayList<>();
        Gear smallest = null;
        if (playable != null) {
            for (Gear gear : playable) {
                if (!supportedCodec(gear) || gear.mainUrl == null || gear.mainUrl.isEmpty()) continue;
                int shortSide = gear.shortSide();
                // Prefers the smallest positive short side, and keeps a gear of unknown size only
                // until a sized one appears: short sides 0, 720, 480 select 0, then 720, then 480.
                if (smallest == null || (shortSide > 0 && (smallest.shortSide() <= 0 || shortSide < smallest.shortSide()))) {
                    smallest = gear;
                }
            }
        }
        if (smallest != null) result.add(smallest);
        return result;
    }

    private static boolean supportedCodec(Gear gear) {
        return gear != null && !gear.isProprietary();
    }

    private static boolean advertises(MediaCodecInfo codec, String mime) {
        for (String type : codec.getSupportedTypes()) {
            if (mime.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    private static boolean supportsSize(List<MediaCodecInfo> codecs, int width, int height, float fps) {
        // Unknown dimensions are not rejected.
        if (width <= 0 || height <= 0) return true;
        for (MediaCodecInfo codec : codecs) {
            try {
                MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType(MIME_HEVC);
                MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
                if (video == null) continue;
                // With a known frame rate, size and rate are checked together, otherwise size
                // alone; one supporting decoder is enough.
                if (fps > 0f
                    ? video.areSizeAndRateSupported(width, height, fps)
                    : video.isSizeSupported(width, height)) {
                    return true;
                }
            } catch (Throwable t) {
                // A decoder whose capability query throws is skipped, and the next one is tried.
                Log.d(TAG, "Incomplete H.265 capabilities for " + codec.getName(), t);
            }
        }
        return false;
    }
}
