/*
 * Sorts a playback failure into one of six kinds and attaches a short code, the throwable's
 * message as detail, and fixed user-facing title and message text. classify checks connectivity
 * first, then walks the cause chain, matching exception types and message substrings, and falls
 * back on whether the player was still loading. retryWithSameDecoder tells callers which kinds
 * warrant retrying without changing decoders.
 */
package ink.pengfei.lvguo.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

@SuppressWarnings("deprecation")
public final class PlaybackError {
    public enum Kind { OFFLINE, NETWORK, DECODE, UNAVAILABLE, LICENSE, SERIES }

    public final Kind kind;
    public final String code;
    public final String detail;

    private PlaybackError(Kind k, String code, String d) {
        kind = k; this.code = code; detail = d;
    }

    /**
     * A null throwable gives an empty detail, but a throwable with a null message gives the text
     * "null" through String.valueOf.
     */
    public static PlaybackError of(Kind k, Throwable t) {
        String cls = codeFor(k);
        return new PlaybackError(k, cls, t == null ? "" : String.valueOf(t.getMessage()));
    }

    // Walks the cause chain until one throwable matches a known type or message pattern.
    public static PlaybackError classify(Context ctx, Throwable t, boolean playerLoading) {
        // Connectivity wins over every cause, so even a DecoderFailure is reported as OFFLINE when
        // no network is active.
        if (!online(ctx)) return of(Kind.OFFLINE, t);
        Kind k = null;
        // The loop stops at the first throwable that sets k, so outer exceptions take precedence:
        // a wrapper whose message contains "HTTP 404" yields UNAVAILABLE even if its cause is a
        // SocketException.
        for (Throwable c = t; c != null && k == null; c = c.getCause()) {
            // An InterruptedIOException counts as NETWORK only when its message lacks the tested
            // substring; otherwise it falls through to the message checks.
            if (c instanceof DecoderFailure) k = Kind.DECODE;
            else if (c instanceof UnknownHostException || c instanceof ConnectException ||
                    c instanceof SocketException || c instanceof SSLException ||
                    c instanceof EOFException ||
                    (c instanceof InterruptedIOException && (c.getMessage() == null || !c.getMessage().contains("取消")))) k = Kind.NETWORK;
            else {
                String msg = c.getMessage() == null ? "" : c.getMessage();
                // Order matters here: specific status codes are tested before the bare "HTTP"
                // substring below, so "HTTP 404" gives UNAVAILABLE while "HTTP 500" gives NETWORK.
                if (msg.contains("HTTP 401") || msg.contains("HTTP 403") || msg.contains("HTTP 404") || msg.contains("HTTP 410") ||
                        msg.contains("没有可用播放源") || msg.contains("播放节点为空") || msg.contains("没有可播放的剧集")) k = Kind.UNAVAILABLE;
                else if (msg.contains("密钥") || msg.contains("解密")) k = Kind.LICENSE;
                else if (msg.contains("解码器") || msg.contains("解码失败") || msg.contains("解码停滞") || msg.toLowerCase(Locale.US).contains("decoder")) k = Kind.DECODE;
                else if (msg.contains("HTTP") || msg.contains("接口无响应") || msg.contains("取播放信息失败") || msg.contains("读取失败") ||
                        msg.contains("分段") || msg.contains("下载") || msg.contains("加载播放源失败")) k = Kind.NETWORK;
            }
        }
        // Reached when nothing in the chain matched or t is null.
        if (k == null) k = playerLoading ? Kind.NETWORK : Kind.DECODE;
        return of(k, t);
    }

    // Assumes online when connectivity cannot be determined.
    public static boolean online(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing manager, like a RuntimeException below, is treated as online.
            if (cm == null) return true;
            NetworkInfo n = cm.getActiveNetworkInfo();
            return n != null && n.isConnected();
        } catch (RuntimeException ignored) { return true; }
    }

    /**
     * DECODE, UNAVAILABLE and SERIES return false.
     */
    public boolean retryWithSameDecoder() {
        return kind == Kind.NETWORK || kind == Kind.OFFLINE || kind == Kind.LICENSE;
    }

    public String title() {
        switch (kind) {
            case OFFLINE: return "网络已断开";
            case NETWORK: return "网络不太稳定";
            case DECODE: return "这台设备暂时播放不了本集";
            case UNAVAILABLE: return "本集暂时无法播放";
            case LICENSE: return "播放授权没有通过";
            default: return "剧集加载失败";
        }
    }

    public String message() {
        switch (kind) {
            case OFFLINE: return "网络已断开，恢复后自动继续播放。";
            case NETWORK: return "视频无法连接，请稍后重试。";
            case DECODE: return "多种解码方式与清晰度均无法播放本集。";
            case UNAVAILABLE: return "暂无可用片源。";
            case LICENSE: return "播放授权未通过。";
            default: return "剧集信息加载失败，请检查网络。";
        }
    }

    public static final class DecoderFailure extends java.io.IOException {
        public DecoderFailure(String m) { super(m); }
    }

    /**
     * SERIES has no case of its own and gets the default code.
     */
    private static String codeFor(Kind k) {
        switch (k) {
            case OFFLINE: return "NET-00";
            case NETWORK: return "NET-01";
            case DECODE: return "DEC-01";
            case UNAVAILABLE: return "SRC-01";
            case LICENSE: return "DRM-01";
            default: return "API-01";
        }
    }
}
