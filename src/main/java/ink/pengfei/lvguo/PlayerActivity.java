/*
 * A player screen with no behavior of its own beyond PlaybackHostActivity.
 */
package ink.pengfei.lvguo;

public class PlayerActivity extends PlaybackHostActivity {}
