/*
 * Prefetches a drama's detail and play info on one background thread, 300 ms after schedule. Each
 * schedule cancels the pending task and bumps a generation counter, and a task that finds the
 * counter changed after fetching detail drops its work. last holds the most recently completed id
 * so repeat requests are skipped.
 */
package ink.pengfei.lvguo.media;

import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.store.Store;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class PlaybackWarmup {
    private static final ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledFuture<?> pending;
    private static volatile int generation;
    private static volatile String last;

    public static synchronized void schedule(String dramaId) {
        // Only completed warmups are deduplicated; an id that is still pending is rescheduled and
        // its delay restarts.
        if (dramaId == null || dramaId.equals(last)) return;
        // cancel(false) does not interrupt a running task, which is why the task re-checks
        // generation.
        if (pending != null) pending.cancel(false);
        final int gen = ++generation;
        pending = EXEC.schedule(() -> {
            try {
                Repo.Detail d = Repo.detail(dramaId);
                // A newer schedule or cancel supersedes this run.
                if (gen != generation) return;
                if (!d.episodes.isEmpty()) {
                    Store.Item it = Store.watched(dramaId);
                    // Uses the saved episode index when it is in range; otherwise it uses the
                    // first episode.
                    int i = it != null && it.episodeIndex >= 0 && it.episodeIndex < d.episodes.size() ? it.episodeIndex : 0;
                    Repo.play(d.episodes.get(i).vid, 2);
                }
                // Set even when there are no episodes; an exception skips this, so the id can be
                // warmed again later.
                last = dramaId;
            } catch (Exception ignored) {}
        }, 300, TimeUnit.MILLISECONDS);
    }

    public static synchronized void cancel() {
        // Makes any in-flight task return after its detail call; last is not reset.
        generation++;
        if (pending != null) pending.cancel(false);
        pending = null;
    }
}
