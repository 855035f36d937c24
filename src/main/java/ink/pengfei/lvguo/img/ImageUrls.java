/*
 * Normalizes cover image URLs from several hosts into one canonical https form on a single host,
 * then derives resized variants from that form. compatible does the normalization, preview builds
 * a 48-pixel thumbnail from its result, and sized swaps the noop suffix for a size bucket.
 */
package ink.pengfei.lvguo.img;

import java.net.URI;

/**
 * 番茄小说图片地址处理；新封面和原封面都统一转成新渠道地址。
 */
public final class ImageUrls {
    private ImageUrls() {}

    /** 返回 48 尺寸的小图地址，无法识别的地址返回 null。 */
    public static String preview(String url) {
        String compat = compatible(url);
        if (compat == null) {
            return null;
        }
        // Hosts that compatible did not rewrite keep their own prefix, fail this check and yield
        // null.
        if (compat.startsWith("https://p3-novel.byteimg.com/img/novel-pic/")) {
            // Drops everything from the first tilde, so ".../id~tplv-noop.jpeg" becomes ".../id"
            // before the 48 suffix is appended.
            String original = compat.split("~")[0];
            return original + "~tplv-shrink:48:0.jpeg";
        }
        return null;
    }

    /**
     * 按字面长边选择图片尺寸，不考虑设备像素比；超过 720 时保留原图地址。
     */
    public static String sized(String url, int maxEdge) {
        if (url == null || maxEdge <= 0) {
            return url;
        }
        if (!url.startsWith("https://p3-novel.byteimg.com/img/novel-pic/") || !url.endsWith("~tplv-noop.jpeg")) {
            return url;
        }
        int size = 0;
        // Rounds up to the next bucket: maxEdge 300 gives 360, 720 gives 720, and 721 leaves size
        // at 0.
        if (maxEdge <= 240) {
            size = 240;
        } else if (maxEdge <= 360) {
            size = 360;
        } else if (maxEdge <= 540) {
            size = 540;
        } else if (maxEdge <= 720) {
            size = 720;
        }
        if (size == 0) {
            return url;
        }
        // With maxEdge 300, ".../id~tplv-noop.jpeg" becomes ".../id~tplv-shrink:360:0.jpeg".
        return url.substring(0, url.length() - "tplv-noop.jpeg".length()) + "tplv-shrink:" + size + ":0.jpeg";
    }

    /**
     * 同一个封面会出现 http / https、多个域名和新图床地址。
     * 这里统一成稳定的 https 地址。
     */
    public static String compatible(String url) {
        if (url == null) {
            return null;
        }
        String result = url;
        // Only http URLs on the listed host suffixes are upgraded; a parse failure leaves the URL
        // unchanged.
        if (result.startsWith("http://")) {
            try {
                String host = new URI(result).getHost();
                if (host != null && (host.endsWith(".fqnovelpic.com") || host.endsWith(".byteimg.com")
                        || host.endsWith(".snssdk.com") || host.endsWith(".pstatp.com"))) {
                    result = "https://" + result.substring("http://".length());
                }
            } catch (Exception ignored) {}
        }
        try {
            URI u = new URI(result);
            String host = u.getHost();
            String path = u.getPath();
            if (host != null && (host.endsWith(".fqnovelpic.com") || host.endsWith(".byteimg.com")) && path != null) {
                for (String kind : new String[] {"/novel-pic/", "/novel-static/"}) {
                    int at = path.contains(kind) ? path.indexOf(kind) : -1;
                    if (at < 0) {
                        continue;
                    }
                    // Takes the text after the kind up to the first tilde or dot, and accepts it
                    // only as a 32-digit hex id.
                    String id = path.substring(at + kind.length()).split("[~.]")[0];
                    if (id.matches("[a-fA-F0-9]{32}")) {
                        return "https://p3-novel.byteimg.com/img" + kind + id + "~tplv-noop.jpeg";
                    }
                }
            }
        } catch (Exception ignored) {}
        // Unmatched or unparsable URLs come back as the input, upgraded to https where that
        // applied.
        return result;
    }
}
