/*
 * Holds one drama entry from list responses and formats its play count and episode count as
 * display text.
 */
package ink.pengfei.lvguo.model;

import java.util.Locale;

/** 一个短剧条目（一部剧）。 */
public final class Series {
    public String seriesId;
    public String title;
    public String cover;
    public int episodeCount;  // 总集数；0 表示未知
    public int durationSec;
    public String firstVid;   // 第一集 vid
    public String category;   // 题材标签
    public String intro;      // 简介
    public String actors;     // 主演/演职人员
    public long playCount;    // 播放量
    public int rank;          // 排行名次
    public boolean showRank;

    public String playText() {
        // Zero or negative counts give an empty string, as an unknown (0) episode count does in
        // epText.
        if (playCount <= 0) return "";
        // One decimal place in units of 100 million or 10 thousand; e.g. 123456789 formats as 1.2
        // with the hundred-million suffix, and 25000 as 2.5 with the ten-thousand suffix.
        if (playCount >= 100_000_000) return String.format(Locale.US, "%.1f亿次播放", playCount / 1.0e8);
        if (playCount >= 10_000) return String.format(Locale.US, "%.1f万次播放", playCount / 1.0e4);
        return playCount + "次播放";
    }

    public String epText() {
        return episodeCount > 0 ? "全" + episodeCount + "集" : "";
    }
}
