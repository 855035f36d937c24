/*
 * Plain data for one episode; the three integer codes default to -1 so an unset code differs from
 * 0.
 */
package ink.pengfei.lvguo.model;

/** 一部剧中的一集。 */
public final class Episode {
    public String vid;
    public String cover;
    public int index;
    public int durationSec;
    public String title;
    public int videoPlatform = -1;
    public int videoSeriesIdType = -1;
    public int contentType = -1;
}
