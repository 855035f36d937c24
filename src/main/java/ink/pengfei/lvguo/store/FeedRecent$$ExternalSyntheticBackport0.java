/*
 * An empty public final class with no fields, methods or state.
 */
package ink.pengfei.lvguo.store;

public final class FeedRecent$$ExternalSyntheticBackport0 {}
