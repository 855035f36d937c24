/*
 * Pure boolean rules for reconciling local watch history with remote state: whether a pending
 * local change wins, whether a remote deletion supersedes it, and whether a remote record confirms
 * pending progress.
 */
package ink.pengfei.lvguo.store;

final class HistoryConflict {
    private HistoryConflict() {}

    static boolean keepPending(boolean hasPendingSync,
                               long localChangedAt,
                               long latestRemoteChangedAt) {
        return hasPendingSync && localChangedAt >= latestRemoteChangedAt;
    }

    static boolean deletedAfterLocal(long localChangedAt, long deletedAt) {
        // A deletedAt of 0 means no deletion, and an equal timestamp counts as deleted after
        // local.
        return deletedAt > 0L && deletedAt >= localChangedAt;
    }

    static boolean queryDeletion(boolean deletionGenerationMoved, boolean deleted) {
        return deletionGenerationMoved && deleted;
    }

    static boolean confirmsProgress(long pendingSince,
                                    int pendingEpisode,
                                    int pendingPosition,
                                    String pendingDeviceId,
                                    long remoteUpdatedAt,
                                    int remoteEpisode,
                                    int remotePosition,
                                    String remoteDeviceId) {
        // Accepts a remote time up to 1000 before pendingSince, a blank remote device, and a
        // position gap up to 5000; pending 60000 against remote 64000 passes, 66000 fails.
        return pendingSince > 0L
                && remoteUpdatedAt >= pendingSince - 1000L
                && pendingEpisode == remoteEpisode
                && (remoteDeviceId == null || remoteDeviceId.isEmpty()
                || remoteDeviceId.equals(pendingDeviceId))
                && Math.abs((long) pendingPosition - remotePosition) <= 5000L;
    }
}
