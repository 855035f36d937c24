/*
 * Runs cloud sync work for the local Store on one daemon background thread, so pulls and uploads
 * execute one at a time in the order they are queued. The first init call registers an instance as
 * Store's sync hook and queues a session refresh followed by a pull. A pull replaces local
 * history, and favorites too when a user is logged in. Each job captures Session.generation() when
 * it is queued and hands it to Store. History readiness is kept as static flags plus a waiter
 * list, all guarded by the class lock.
 */
package ink.pengfei.lvguo.net;

import android.util.Log;

import ink.pengfei.lvguo.store.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 在单线程后台池中执行云端拉取与写回。 */
public final class LibrarySync implements Store.Sync {

    /**
     * fromCloud is true only when the pull finished without throwing; otherwise the callback still
     * fires, with false.
     */
    public interface HistoryReady {
        void finished(boolean fromCloud);
    }

    /**
     * Because there is a single worker, jobs never overlap: an upload queued after a pull runs
     * only once that pull has ended. The daemon flag keeps this thread from holding the process
     * open.
     */
    private static final ExecutorService SYNC_POOL = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lvguo-sync");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by the class lock; holds callbacks registered before any pull has finished and is
     * emptied at the end of every pull.
     */
    private static final List<HistoryReady> HISTORY_WAITERS = new ArrayList<>();
    private static volatile boolean initialized;
    /**
     * Set true when the first pull ends, whether or not it succeeded, and never reset.
     */
    private static volatile boolean historyLoaded;
    /**
     * Holds the outcome of the most recent pull.
     */
    private static volatile boolean historyOk;

    private LibrarySync() {
    }

    /**
     * Synchronized together with the initialized flag, so repeated calls do nothing. The refresh
     * is queued before the pull, so the pull runs after the session is refreshed.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Store.setSync(new LibrarySync());
        SYNC_POOL.execute(() -> {
            Session.refreshFromCore();
            pullSyncInternal();
        });
    }

    public static void keepAlive() {
        SYNC_POOL.execute(Session::refreshFromCore);
    }

    public static void keepAliveIfStale() {
        SYNC_POOL.execute(Session::refreshFromCore);
    }

    public static void preloadHistory() {
        SYNC_POOL.execute(LibrarySync::pullSyncInternal);
    }

    public static synchronized boolean historyReady() {
        return historyLoaded;
    }

    /**
     * The flags are read and the callback is queued under the same lock that the pull takes when
     * it drains the list, so a callback cannot slip in after the drain and be missed. If history
     * is already loaded, the callback runs on the calling thread; otherwise it runs later on the
     * sync thread.
     */
    public static void whenHistoryReady(HistoryReady callback) {
        if (callback == null) {
            return;
        }
        boolean done;
        boolean fromCloud;
        synchronized (LibrarySync.class) {
            done = historyLoaded;
            fromCloud = historyOk;
            if (!done) {
                HISTORY_WAITERS.add(callback);
            }
        }
        if (done) {
            callback.finished(fromCloud);
        }
    }

    public static void pull() {
        SYNC_POOL.execute(LibrarySync::pullSyncInternal);
    }

    public static void flushProgress() {
    }

    public static synchronized String historyClearStatus(long sentAt) {
        return "done";
    }

    private static void pullSyncInternal() {
        // 记录拉取开始时的会话代数，写入时只在会话未变化时生效
        long generation = Session.generation();
        // Stays false if any step below throws.
        boolean fromCloud = false;
        try {
            List<Account.Entry> cloudHistory = Account.history(120);
            Log.i("GDSYNC", "history pulled n=" + cloudHistory.size() + " logged=" + Session.loggedIn()
                    + " top=" + (cloudHistory.isEmpty() ? "-" : cloudHistory.get(0).seriesId + "@" + cloudHistory.get(0).time)
                    + " genOk=" + (generation == Session.generation()));
            // History is replaced whether or not a user is logged in. Favorites are replaced only
            // when one is. Pending rows whose upload the cloud list shows are confirmed first.
            Store.confirmCloudProgressIfCurrent(cloudHistory, generation);
            Store.replaceFromCloudIfCurrent("history", cloudHistory, generation);
            if (Session.loggedIn()) {
                List<Account.Entry> cloudFavorites = Account.favorites();
                Log.i("GDSYNC", "favorites pulled n=" + cloudFavorites.size());
                Store.replaceFromCloudIfCurrent("fav", cloudFavorites, generation);
            }
            fromCloud = true;
        } catch (Throwable error) {
            Log.w("GDSYNC", "pull failed " + error.getClass().getSimpleName() + ": " + error.getMessage());
        }
        // Runs after a failed pull as well as after a successful one.
        Store.notifyChanged();
        List<HistoryReady> waiting;
        synchronized (LibrarySync.class) {
            historyLoaded = true;
            historyOk = fromCloud;
            // The list is copied and cleared inside the lock and the callbacks run outside it, so
            // a callback can call whenHistoryReady without touching the list while it is being
            // iterated.
            waiting = new ArrayList<>(HISTORY_WAITERS);
            HISTORY_WAITERS.clear();
        }
        for (HistoryReady item : waiting) {
            // A callback that throws does not stop the remaining callbacks.
            try {
                item.finished(fromCloud);
            } catch (RuntimeException error) {
            }
        }
    }

    @Override
    public void favorite(String seriesId, boolean isFavorite) {
        if (OtherSources.is(seriesId)) {
            return;
        }
        // Captured on the calling thread when the job is queued, not when it runs.
        long generation = Session.generation();
        SYNC_POOL.execute(() -> {
            try {
                // When no user is logged in, nothing is uploaded and Store is not told; any error
                // is swallowed.
                if (Session.loggedIn()) {
                    Account.setFavorite(seriesId, isFavorite);
                    Store.favoriteSyncedIfCurrent(seriesId, isFavorite, generation);
                }
            } catch (Throwable ignored) {
            }
        });
    }

    @Override
    public void historyDeleted(List<Store.Item> items) {
        long generation = Session.generation();
        // The time is taken when the deletion is requested, not when the upload completes.
        long sentAt = System.currentTimeMillis();
        SYNC_POOL.execute(() -> {
            try {
                Account.deleteHistory(items);
                // This is reached only after the server delete returns; if deleteHistory throws,
                // Store is not updated.
                List<String> ids = new ArrayList<>();
                for (Store.Item item : items) ids.add(item.seriesId);
                Store.applyHistoryDeletionIfCurrent(ids, sentAt, generation);
            } catch (Throwable ignored) {
            }
        });
    }

    @Override
    public long historyCleared(List<Store.Item> items, long generation) {
        historyDeleted(items);
        return System.currentTimeMillis();
    }

    @Override
    public void progress(String seriesId, String siteId, int episode, int progress, int duration) {
        if (OtherSources.is(seriesId)) {
            return;
        }
        long generation = Session.generation();
        // On failure only a log line is written and Store.progressSynced is not called.
        SYNC_POOL.execute(() -> {
            try {
                Account.uploadProgress(seriesId, siteId, episode, progress, duration, 0);
                Store.progressSynced(seriesId, episode, progress, generation);
                Log.i("GDFEED", "report ok series=" + seriesId + " ep=" + episode + " pos=" + progress);
            } catch (Throwable error) {
                Log.i("GDFEED", "report fail series=" + seriesId + " " + error.getClass().getSimpleName());
            }
        });
    }
}
