/*
 * Holds retry limits and two pure helpers, one for backoff delay by failure count and one for
 * stepping playback height down a fixed ladder.
 */
package ink.pengfei.lvguo.media;

public final class PlaybackRecoveryPolicy {
    public static final int NETWORK_RETRY_LIMIT = 6;
    public static final int SOURCE_RETRY_LIMIT = 2;
    private static final long[] RETRY_DELAYS_MS = {750, 1500, 3000, 6000, 12000, 20000};

    private PlaybackRecoveryPolicy() {}

    public static long retryDelayMs(int failures) {
        // failures is one-based and clamped: 1 gives 750, 3 gives 3000, 6 or more give 20000, and
        // 0 or negative values give 750.
        int i = Math.max(0, Math.min(RETRY_DELAYS_MS.length - 1, failures - 1));
        return RETRY_DELAYS_MS[i];
    }

    /**
     * For example, 1080 gives 720 and 720 gives 540; 360 or below gives 0, meaning no lower step.
     */
    public static int nextLowerQuality(int height) {
        if (height > 720) return 720;
        if (height > 540) return 540;
        if (height > 480) return 480;
        if (height > 360) return 360;
        return 0;
    }
}
