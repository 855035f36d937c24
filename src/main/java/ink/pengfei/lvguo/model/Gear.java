/*
 * Describes one quality variant of a stream and gives two keys for choosing between variants.
 * shortSide gives a resolution number, and codecRank orders codecs as H.264, then HEVC, then
 * unknown, then proprietary.
 */
package ink.pengfei.lvguo.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 一个清晰度档位。 */
public final class Gear {
    public int width;
    public int height;
    public String codec;       // bytevc1 / bytevc3 / h264 / h265 …
    public float fps;
    public long size;
    public String definition;  // 1080P / 480P …
    public String kid;
    public String spadeA;
    public String mainUrl;
    public String backupUrl;
    public final List<String> backupUrls = new ArrayList<>();
    public long expiresAtMillis;

    public boolean encrypted;

    /** 短边，用作清晰度比较。 */
    public int shortSide() {
        // Uses the smaller dimension so portrait and landscape variants of the same quality
        // compare equal; e.g. 1080x1920 gives 1080.
        int s = Math.min(width, height);
        if (s > 0) return s;
        // 退化：从定义里取数字
        if (definition != null) {
            // Takes the first run of three or four digits, so "1080P" yields 1080; with no
            // dimensions and no such digits the result is 0.
            Matcher m = Pattern.compile("(\\d{3,4})").matcher(definition);
            if (m.find()) return Integer.parseInt(m.group(1));
        }
        return 0;
    }

    public boolean isH264() {
        String c = codec == null ? "" : codec.toLowerCase(Locale.US).trim();
        return c.equals("h264") || c.equals("avc") || c.equals("avc1") || c.contains("h.264");
    }

    public boolean isH265() {
        String c = codec == null ? "" : codec.toLowerCase(Locale.US).trim();
        return c.equals("h265") || c.equals("hevc") || c.contains("h.265");
    }

    public boolean isProprietary() {
        String c = codec == null ? "" : codec.toLowerCase(Locale.US);
        // Substring matching, so names such as bytevc1 and bytevc3 both count as proprietary.
        return c.contains("bytevc") || c.contains("bvc") || c.contains("vvc");
    }

    /** 默认编码优先级：H.264 > HEVC > 其他 > 私有档。 */
    public int codecRank() {
        if (isH264()) return 0;
        if (isH265()) return 1;
        if (isProprietary()) return 3;
        // Null or unrecognised codecs land here, ranked ahead of proprietary ones.
        return 2;
    }
}
