/*
 * Keeps the user's favorites, likes and watch history as arrays of JSON rows inside one JSON
 * object, which is read lazily from a file in the app's files directory and rewritten whole
 * through AtomicFile after changes. Public static methods, most of them synchronized on the class,
 * change the cached object in place and then call flush, which takes the snapshot under the class
 * lock and writes it under a separate disk lock. Cloud results enter through replaceFromCloud and
 * its favorite and history mergers, which rebuild the arrays while keeping local rows marked
 * pending_sync or listed in fav_pending. Local favorite, progress and deletion changes go out
 * through an optional Sync callback, and the many IfCurrent methods drop results whose Session
 * generation no longer matches. Listeners are called back on the main looper.
 */
package ink.pengfei.lvguo.store;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.net.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local library of favorites, likes and play history, stored as JSON in app
 * private storage.
 */
public final class Store {
    /**
     * Guards the lazy load in data() and the one-time merge in favorites(); it is a different
     * monitor from Store.class, which the synchronized methods hold.
     */
    private static final Object LOCK = new Object();
    /**
     * Row cap for the fav array; trim removes rows from the front, which is the oldest end, until
     * the array fits. History uses the same cap.
     */
    public static final int FAVORITE_LIMIT = 100000;
    public static final int HISTORY_LIMIT = FAVORITE_LIMIT;

    private Store() {}

    /**
     * Both readAll and flush go through this one path, so the read and write sides always agree on
     * the file.
     */
    private static File file() {
        return new File(App.ctx().getFilesDir(), "library.json");
    }

    /**
     * Loaded once and cached for the process. A missing or unparsable file gives an empty library,
     * and data is then non-null, so the read is not tried again. A read failure gives an uncached
     * empty library, so nothing is flushed over the file and the next call reads it again.
     */
    private static JSONObject data() {
        synchronized (LOCK) {
            if (data != null) return data;
            try {
                data = new JSONObject(new String(readAll(file()), "UTF-8"));
            } catch (java.io.FileNotFoundException | org.json.JSONException unusable) {
                data = new JSONObject();
            } catch (Throwable t) {
                // Any other failure, such as an I/O error, returns a throwaway object and leaves
                // data null. Changes callers make to it are lost, and flush returns early while
                // data is null, so the file on disk is left untouched.
                return new JSONObject();
            }
            return data;
        }
    }

    /**
     * Reads in 8 KB chunks until read returns -1, so the result holds the whole file however many
     * chunks it takes.
     */
    private static byte[] readAll(File file) throws Exception {
        AtomicFile repository = new AtomicFile(file);
        FileInputStream in = repository.openRead();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
        in.close();
        return out.toByteArray();
    }

    /**
     * The parsed library, null until the first load. Its top-level keys are the fav, like and
     * history arrays, the fav_pending object of unsent favorite intents, and the merged_likes_v15
     * flag.
     */
    private static JSONObject data;
    private static final Object DISK_LOCK = new Object();
    /**
     * nextWrite numbers each snapshot as it is taken, under the class lock. written holds the
     * number of the last snapshot that was committed, and it is read and set under DISK_LOCK.
     */
    private static long nextWrite;
    private static long written;

    /** Writes are numbered; an older snapshot never overwrites a newer one. */
    private static void flush() {
        byte[] snapshot;
        long generation;
        // Serializing and numbering happen together under the class lock, so a higher number
        // always holds later content, and no synchronized method can change the object while
        // toString runs.
        synchronized (Store.class) {
            if (data == null) return;
            try {
                snapshot = data.toString().getBytes("UTF-8");
                generation = ++nextWrite;
            } catch (Exception ignored) {
                return;
            }
        }
        // Example: snapshots 5 and 6 are taken by two threads. If the thread holding 6 writes
        // first, written becomes 6, and the thread holding 5 then sees 5 <= 6 and skips its write.
        synchronized (DISK_LOCK) {
            if (generation <= written) return;
            AtomicFile repository = new AtomicFile(file());
            FileOutputStream stream = null;
            try {
                stream = repository.startWrite();
                stream.write(snapshot);
                // written advances only after finishWrite commits. On failure failWrite discards
                // the partial file and written keeps its old value, so the next flush writes
                // again.
                repository.finishWrite(stream);
                written = generation;
            } catch (Exception ignored) {
                if (stream != null) repository.failWrite(stream);
            }
        }
    }

    /**
     * Flat view of one stored row, filled by list() from the JSON keys id, title, cover, ep,
     * epIdx, ts, vid, pos, dur, count, progress_ts and watched_ms.
     */
    public static final class Item {
        public String seriesId;
        public String title;
        public String cover;
        public int lastEpisode;  // 1-based episode number (display)
        public int episodeIndex; // 0-based index of last-viewed episode
        public long time;
        public String vid;       // video id of the last-viewed episode
        public int positionMs;   // resume position (ms)
        public int durationMs;   // video duration (ms)
        public int episodeCount; // total episodes of the series
        public long progressTime; // progress timestamp; 0 when absent
        public long watchedMs;   // actually played duration
    }

    /** Optional callback that sends local changes to the cloud. */
    public interface Sync {
        /**
         * Called from progress() after each saved position. favorite is called from put, remove,
         * setFavorite and removeFavorites, historyDeleted from remove, and historyCleared from
         * clearHistory, whose return value it passes through.
         */
        void progress(String seriesId, String vid, int episodeIndex, int positionMs, int durationMs);
        void favorite(String seriesId, boolean add);
        void historyDeleted(List<Item> items);
        long historyCleared(List<Item> localRowsSnapshot, long uiConfirmedAt);
    }
    /**
     * Volatile, so clearHistory and other readers see the latest callback. Callers copy it to a
     * local variable before the null check.
     */
    private static volatile Sync sync;
    public static void setSync(Sync s) { sync = s; }

    public interface Listener { void onLibraryChanged(); }
    /**
     * Guarded by its own monitor rather than the class lock; listen rejects duplicates, so each
     * listener is called at most once per change.
     */
    private static final List<Listener> listeners = new ArrayList<>();

    public static void listen(Listener l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) listeners.add(l);
        }
    }

    public static void unlisten(Listener l) {
        synchronized (listeners) { listeners.remove(l); }
    }

    /**
     * The copy lets listeners call listen or unlisten during a callback. Posting to the main
     * looper runs callbacks on the UI thread even when the change happened on a background thread.
     * A RuntimeException from one listener does not stop the rest.
     */
    public static void notifyChanged() {
        final List<Listener> copy;
        synchronized (listeners) { copy = new ArrayList<>(listeners); }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener l : copy) {
                try { l.onLibraryChanged(); } catch (RuntimeException ignored) {}
            }
        });
    }

    /**
     * A cloud list fetched under an older session generation, for example before an account
     * switch, is dropped instead of overwriting the current account's rows.
     */
    public static synchronized void replaceFromCloudIfCurrent(String kind,
                                                               List<Account.Entry> entries,
                                                               long generation) {
        if (generation != Session.generation()) return;
        replaceFromCloud(kind, entries);
    }

    /**
     * Rebuild the local list from the cloud list, keeping local fields the
     * cloud entries lack. History and favorites are merged instead.
     */
    public static synchronized void replaceFromCloud(String kind, List<Account.Entry> entries) {
        // Indexes the current rows by id. When an id repeats, the later row overwrites the earlier
        // one in the map. arr also creates the key when it is missing.
        JSONArray old = arr(kind);
        java.util.Map<String, JSONObject> existing = new java.util.HashMap<>();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null) existing.put(item.optString("id"), item);
        }
        // History and favorites go to mergers that keep unsent local work. Any other kind, such as
        // like, is rebuilt wholly from the cloud list, so local rows the cloud lacks are dropped.
        if ("history".equals(kind)) { mergeHistory(entries, existing); return; }
        if ("fav".equals(kind)) { mergeFavorites(entries, existing); return; }
        JSONArray out = new JSONArray();
        // walk the cloud entries in reverse order
        for (int i = entries.size() - 1; i >= 0; --i) {
            Account.Entry e = entries.get(i);
            JSONObject local = existing.get(e.seriesId);
            try {
                JSONObject o = new JSONObject();
                o.put("id", e.seriesId);
                // The title comes from the cloud when it is non-empty, otherwise from the local
                // row, otherwise it is "". The cover follows the same order, using usableCover as
                // the test.
                o.put("title", (e.title != null && !e.title.isEmpty()) ? e.title
                        : (local == null ? "" : local.optString("title")));
                o.put("cover", usableCover(e.cover) ? e.cover
                        : (local == null ? "" : local.optString("cover")));
                if (!e.vid.isEmpty()) o.put("vid", e.vid);
                else if (local != null && local.has("vid")) o.put("vid", local.optString("vid"));
                // ep is 1-based for display and epIdx is 0-based; cloud index 0 is stored as ep 1.
                o.put("ep", e.episodeIndex + 1);
                o.put("epIdx", e.episodeIndex);
                o.put("pos", e.positionMs);
                // Watched time never shrinks: with 30000 ms in the cloud and 45000 ms locally,
                // 45000 is kept.
                o.put("watched_ms", Math.max(e.watchedMs,
                        local == null ? 0 : local.optLong("watched_ms")));
                // The local duration is kept only when the local row is on the same episode.
                // Otherwise the cloud duration is used, because a duration measured for another
                // episode would not fit.
                o.put("dur", local != null && local.optInt("epIdx", -1) == e.episodeIndex
                        ? local.optInt("dur") : e.durationMs);
                // A cloud entry without a time gets the current time, so it sorts as newest.
                o.put("ts", e.time > 0 ? e.time : System.currentTimeMillis());
                if (e.episodeCount > 0) o.put("count", e.episodeCount);
                // completed_total exists only locally and is carried over from the old row.
                if (local != null && local.optInt("completed_total") > 0)
                    o.put("completed_total", local.optInt("completed_total"));
                out.put(o);
            } catch (Exception ignored) {}
        }
        try { data().put(kind, out); } catch (Exception ignored) {}
        flush();
    }

    /**
     * Collects one candidate per cloud id in a LinkedHashMap, applies fav_pending on top, sorts by
     * ts ascending and trims to FAVORITE_LIMIT before replacing fav.
     */
    private static void mergeFavorites(List<Account.Entry> entries, java.util.Map<String, JSONObject> existing) {
        java.util.Map<String, JSONObject> candidates = new java.util.LinkedHashMap<>();
        for (int i = entries.size() - 1; i >= 0; --i) {
            Account.Entry e = entries.get(i);
            JSONObject local = existing.get(e.seriesId);
            try {
                JSONObject o = new JSONObject();
                o.put("id", e.seriesId);
                o.put("title", (e.title != null && !e.title.isEmpty()) ? e.title
                        : (local == null ? "" : local.optString("title")));
                o.put("cover", usableCover(e.cover) ? e.cover
                        : (local == null ? "" : local.optString("cover")));
                // Progress has a priority order: cloud progress (progressTime > 0) first, then
                // local progress (progress_ts > 0). When neither exists, the row gets no pos, dur,
                // watched_ms or progress_ts.
                boolean cloudProgress = e.progressTime > 0;
                boolean localProgress = local != null && local.optLong("progress_ts", 0) > 0;
                // Example of the vid chain: with no cloud progress, a cloud vid "a" and local
                // progress on vid "b", the row keeps "b". The plain cloud vid and then the plain
                // local vid are used only when no side has progress.
                if (cloudProgress && !e.vid.isEmpty()) o.put("vid", e.vid);
                else if (localProgress && local.has("vid")) o.put("vid", local.optString("vid"));
                else if (!e.vid.isEmpty()) o.put("vid", e.vid);
                else if (local != null && local.has("vid")) o.put("vid", local.optString("vid"));
                // The episode follows the same priority. A local row with progress but without
                // epIdx falls back to the cloud index.
                int episode = cloudProgress ? e.episodeIndex
                        : localProgress ? local.optInt("epIdx", e.episodeIndex) : e.episodeIndex;
                o.put("ep", episode + 1);
                o.put("epIdx", episode);
                o.put("ts", e.time > 0 ? e.time : System.currentTimeMillis());
                if (e.episodeCount > 0) o.put("count", e.episodeCount);
                if (cloudProgress) {
                    o.put("pos", e.positionMs);
                    o.put("dur", e.durationMs);
                    o.put("watched_ms", e.watchedMs);
                    o.put("progress_ts", e.progressTime);
                } else if (localProgress) {
                    o.put("pos", local.optInt("pos", 0));
                    o.put("dur", local.optInt("dur", 0));
                    o.put("watched_ms", local.optLong("watched_ms", 0));
                    o.put("progress_ts", local.optLong("progress_ts", 0));
                }
                if (local != null && local.optInt("completed_total") > 0)
                    o.put("completed_total", local.optInt("completed_total"));
                candidates.put(e.seriesId, o);
            } catch (Exception ignored) {}
        }
        // fav_pending holds intents not yet acknowledged. A false intent drops the series even
        // though the cloud still lists it. A true intent for a series the cloud lacks keeps a copy
        // of the local row, or a minimal row with id and the current ts.
        JSONObject pending = data().optJSONObject("fav_pending");
        if (pending != null) {
            for (java.util.Iterator<String> it = pending.keys(); it.hasNext(); ) {
                String id = it.next();
                if (!pending.optBoolean(id)) {
                    candidates.remove(id);
                } else if (!candidates.containsKey(id)) {
                    JSONObject local = existing.get(id);
                    try {
                        // The toString round trip copies the row, so the new fav array does not
                        // share the object held by the old one.
                        JSONObject o = local == null ? new JSONObject()
                                : new JSONObject(local.toString());
                        o.put("id", id);
                        if (!o.has("ts")) o.put("ts", System.currentTimeMillis());
                        candidates.put(id, o);
                    } catch (Exception ignored) {}
                }
            }
        }
        List<JSONObject> ordered = new ArrayList<>(candidates.values());
        // Oldest first by ts, and rows without ts sort as 0. Collections.sort is stable, so rows
        // with equal ts keep their order.
        Collections.sort(ordered, (left, right) ->
                Long.compare(left.optLong("ts"), right.optLong("ts")));
        JSONArray out = new JSONArray();
        for (JSONObject item : ordered) out.put(item);
        // Drops the oldest rows beyond the cap after sorting, so the newest favorites survive.
        trim(out, FAVORITE_LIMIT);
        try { data().put("fav", out); } catch (Exception ignored) {}
        flush();
    }

    /** Remove every user-owned row that can belong to the previous account. */
    public static synchronized void clearAccountData() {
        // merged_likes_v15 is not removed, so the one-time copy of likes into favorites does not
        // run again for the next account.
        for (String key : new String[]{"fav", "like", "history", "fav_pending"}) {
            data().remove(key);
        }
        flush();
        notifyChanged();
    }

    /**
     * A missing key gets a new empty array stored in data. Callers can then change the returned
     * array in place and flush will write it. If data() returned a throwaway object, such changes
     * are lost.
     */
    private static JSONArray arr(String key) {
        JSONArray a = data().optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            try { data().put(key, a); } catch (Throwable ignored) {}
        }
        return a;
    }

    /**
     * Walks the cloud entries in their given order. For each one it either keeps the local row
     * (HistoryConflict.keepPending) or builds a new row from the cloud. It then adds unmatched
     * pending rows, sorts by ts and trims.
     */
    private static void mergeHistory(List<Account.Entry> entries, java.util.Map<String, JSONObject> existing) {
        java.util.Map<String, JSONObject> candidates = new java.util.LinkedHashMap<>();
        long cloudNow = 0;
        for (Account.Entry e : entries) {
            cloudNow = Math.max(cloudNow, e.time);
            JSONObject local = existing.get(e.seriesId);
            // Changes the stored local object in place. It marks the row as seen in the cloud and,
            // when the cloud is on the same episode, raises watched_ms to the larger value, even
            // if the local row ends up winning.
            if (local != null && local.optBoolean("pending_sync")) {
                try {
                    local.put("cloud_seen", true);
                    if (sameHistoryEpisode(e, local)) {
                        // Keep the larger watched time of cloud and local.
                        local.put("watched_ms", Math.max(e.watchedMs,
                                local.optLong("watched_ms", 0)));
                    }
                } catch (Exception ignored) {}
            }
            // HistoryConflict.keepPending chooses from the pending flag, the local ts and the
            // cloud time. When the local row wins, the same object goes into the result unchanged.
            if (local != null && HistoryConflict.keepPending(
                    local.optBoolean("pending_sync"), local.optLong("ts", 0), e.time)) {
                candidates.put(e.seriesId, local);
                continue;
            }
            try {
                JSONObject o = new JSONObject();
                o.put("id", e.seriesId);
                // Rows built from the cloud carry cloud_seen but no pending_sync, so
                // pendingProgress will not offer them for upload.
                o.put("cloud_seen", true);
                o.put("title", (e.title != null && !e.title.isEmpty()) ? e.title
                        : (local == null ? "" : local.optString("title")));
                o.put("cover", usableCover(e.cover) ? e.cover
                        : (local == null ? "" : local.optString("cover")));
                if (!e.vid.isEmpty()) o.put("vid", e.vid);
                else if (local != null && local.has("vid")) o.put("vid", local.optString("vid"));
                o.put("ep", e.episodeIndex + 1);
                o.put("epIdx", e.episodeIndex);
                o.put("pos", e.positionMs);
                // The larger watched time is kept only when sameHistoryEpisode holds. On another
                // episode the cloud value is used, floored at 0.
                o.put("watched_ms", sameHistoryEpisode(e, local)
                        ? Math.max(e.watchedMs, local.optLong("watched_ms", 0))
                        : Math.max(0, e.watchedMs));
                o.put("dur", local != null && local.optInt("epIdx", -1) == e.episodeIndex
                        ? local.optInt("dur") : e.durationMs);
                o.put("ts", e.time > 0 ? e.time : System.currentTimeMillis());
                // The episode count comes from the cloud when it is positive, otherwise from the
                // local row, otherwise it is left out.
                if (e.episodeCount > 0) o.put("count", e.episodeCount);
                else if (local != null && local.optInt("count") > 0) o.put("count", local.optInt("count"));
                if (local != null && local.optInt("completed_total") > 0)
                    o.put("completed_total", local.optInt("completed_total"));
                candidates.put(e.seriesId, o);
            } catch (Exception ignored) {}
        }

        // Keep local rows still waiting to sync even when the cloud lacks them.
        for (JSONObject local : existing.values()) {
            // A pending local row the cloud does not list, such as a new watch not yet uploaded,
            // stays in history.
            String id = local.optString("id");
            if (!candidates.containsKey(id) && local.optBoolean("pending_sync"))
                candidates.put(id, local);
        }
        List<JSONObject> ordered = new ArrayList<>(candidates.values());
        Collections.sort(ordered, (left, right) ->
                Long.compare(left.optLong("ts"), right.optLong("ts")));
        JSONArray out = new JSONArray();
        for (JSONObject item : ordered) out.put(item);
        trim(out, HISTORY_LIMIT);
        try { data().put("history", out); } catch (Exception ignored) {}
        flush();
    }

    /** True when the cloud entry is the local row's episode (and vid, when known). */
    private static boolean sameHistoryEpisode(Account.Entry remote, JSONObject local) {
        // Example: local epIdx 2 with vid "x" matches a remote entry at index 2 with vid "" or
        // "x", but not one with vid "y". A different index never matches.
        if (local == null || local.optInt("epIdx", -1) != remote.episodeIndex) return false;
        String localVid = local.optString("vid", "");
        return remote.vid == null || remote.vid.isEmpty() || remote.vid.equals(localVid);
    }

    /** Cap a JSON array to its last {@code max} entries (list is oldest-first). */
    private static void trim(JSONArray a, int max) {
        while (a.length() > max) a.remove(0);
    }

    /**
     * Linear scan: true when any row in the array has this id.
     */
    public static synchronized boolean isIn(String key, String id) {
        JSONArray a = arr(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Sends to the cloud: putInternal runs with sendToCloud true, so a fav row also records its
     * intent and notifies Sync.
     */
    public static synchronized void put(String key, String id, String title, String cover, String vid) {
        putInternal(key, id, title, cover, vid, true);
    }

    private static void putInternal(String key, String id, String title, String cover,
                                    String vid, boolean sendToCloud) {
        // A null id is ignored, so nothing is stored, recorded or sent.
        if (id == null) return;
        boolean asFavorite = "fav".equals(key) && sendToCloud;
        // The intent is recorded before the local change, so a cloud merge keeps this favorite
        // until favoriteSyncedIfCurrent clears the intent.
        if (asFavorite && Session.loggedIn()) favoriteIntent(id, true);
        JSONArray a = arr(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // When the id already exists, its fields are updated in place. The row keeps its
            // position and ts, so it does not move to the newest end.
            if (o == null || !id.equals(o.optString("id"))) continue;
            boolean changed = false;
            try {
                // Update cover, title and vid of the existing row when they differ.
                if (usableCover(cover) && !cover.equals(o.optString("cover", ""))) {
                    o.put("cover", cover);
                    changed = true;
                }
                if (title != null && !title.isEmpty() && !title.equals(o.optString("title", ""))) {
                    o.put("title", title);
                    changed = true;
                }
                // optString with a null fallback returns null when vid is absent, so any non-null
                // vid counts as a change for a row without one.
                if (vid != null && !vid.equals(o.optString("vid", null))) {
                    o.put("vid", vid);
                    changed = true;
                }
                // An update to an existing row is written to disk but does not notify listeners.
                if (changed) flush();
            } catch (Throwable ignored) {}
            // Sync is told about the favorite even when the row already existed, so a repeated put
            // re-sends the add.
            if (asFavorite && sync != null) sync.favorite(id, true);
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("title", title == null ? "" : title);
            o.put("cover", cover == null ? "" : cover);
            if (vid != null) o.put("vid", vid);
            o.put("ts", System.currentTimeMillis());
            // A new favorite for a series already finished in history gets completed_total from
            // the episode count of the cached detail, when one is cached.
            if ("fav".equals(key) && watched(id) != null && completed(id)) {
                Repo.Detail detail = Repo.cachedDetail(id);
                if (detail != null) o.put("completed_total", detail.episodes.size());
            }
            // Appended at the end, which is the newest end, so list() shows it first.
            a.put(o);
            flush();
            notifyChanged();
            if (asFavorite && sync != null) sync.favorite(id, true);
        } catch (Throwable ignored) {}
    }

    /**
     * Runs under the class lock, so the membership check and the put or remove cannot interleave
     * with other synchronized calls.
     */
    public static synchronized void toggle(String key, String id, String title, String cover, String vid) {
        if (isIn(key, id)) remove(key, id);
        else put(key, id, title, cover, vid);
    }

    /**
     * favorites() runs first so that the one-time merge of likes into fav has happened before the
     * lookup.
     */
    public static synchronized boolean isFavorite(String id) { favorites(); return id != null && isIn("fav", id); }
    public static synchronized boolean isLiked(String id)    { return isIn("like", id); }
    public static synchronized void toggleFavorite(String id, String t, String c, String v) { toggle("fav", id, t, c, v); }
    public static synchronized void toggleLike(String id, String t, String c, String v)     { toggle("like", id, t, c, v); }
    /**
     * Logged out or without Sync, every history row is deleted at once, since every ts is <=
     * Long.MAX_VALUE, and 0 is returned. Otherwise the rows stay, and Sync.historyCleared gets the
     * snapshot and the current time; its result is returned.
     */
    public static long clearHistory() {
        final List<Item> snapshot;
        synchronized (Store.class) {
            snapshot = history();
            List<String> ids = new ArrayList<>();
            for (Item item : snapshot) ids.add(item.seriesId);
            Sync currentSync = sync;
            // Without sync or a login, delete the local rows right away.
            if (currentSync == null || !Session.loggedIn()) {
                applyHistoryDeletion(ids, Long.MAX_VALUE);
                return 0;
            }
            return currentSync.historyCleared(snapshot, System.currentTimeMillis());
        }
    }

    /**
     * Drops a deletion confirmed under an older session generation.
     */
    public static synchronized void applyHistoryDeletionIfCurrent(List<String> ids,
                                                                  long confirmedAt,
                                                                  long generation) {
        if (generation != Session.generation()) return;
        applyHistoryDeletion(ids, confirmedAt);
    }

    /**
     * The map goes from series id to cloud deletion time, and HistoryConflict.deletedAfterLocal
     * decides each matching row. Walking backwards keeps indexes that have not been visited stable
     * as rows are removed.
     */
    public static synchronized void applyCloudHistoryDeletionsIfCurrent(java.util.Map<String, Long> deletions,
                                                                        long generation) {
        if (generation != Session.generation() || deletions.isEmpty()) return;
        JSONArray old = arr("history");
        for (int index = old.length() - 1; index >= 0; index--) {
            JSONObject item = old.optJSONObject(index);
            if (item == null) continue;
            Long deletedAt = deletions.get(item.optString("id"));
            if (deletedAt != null
                    && HistoryConflict.deletedAfterLocal(item.optLong("ts", 0), deletedAt)) {
                old.remove(index);
            }
        }
        flush();
    }

    /**
     * Only rows with ts <= confirmedAt are removed. Example: with confirmedAt 1000, a row watched
     * again at ts 1200 survives. Every row with a listed id is checked.
     */
    public static synchronized void applyHistoryDeletion(List<String> ids, long confirmedAt) {
        java.util.Set<String> deleted = new java.util.HashSet<>(ids);
        JSONArray old = arr("history");
        for (int index = old.length() - 1; index >= 0; index--) {
            JSONObject item = old.optJSONObject(index);
            if (item != null && deleted.contains(item.optString("id"))
                    && item.optLong("ts", 0) <= confirmedAt) {
                old.remove(index);
            }
        }
        flush();
        notifyChanged();
    }

    public static synchronized boolean usableCover(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("http://"));
    }

    /** The incoming cover if usable, else the first usable cover stored for the id. */
    public static synchronized String bestCover(String id, String incoming) {
        if (usableCover(incoming)) return incoming;
        if (id == null) return null;
        // Searched in the order fav, like, history. The first usable cover found for the id wins,
        // and if none is found the result is null.
        for (String key : new String[]{"fav", "like", "history"}) {
            JSONArray a = arr(key);
            for (int i = 0; i < a.length(); i++) {
                JSONObject item = a.optJSONObject(i);
                if (item == null || !id.equals(item.optString("id"))) continue;
                String value = item.optString("cover", "");
                if (usableCover(value)) return value;
            }
        }
        return null;
    }

    /** Set the cover on every stored row of the id. */
    public static synchronized void updateCover(String id, String cover) {
        // A null id or an unusable cover leaves everything unchanged. Otherwise every row of the
        // id in fav, like and history gets the cover.
        if (id == null || !usableCover(cover)) return;
        for (String key : new String[]{"fav", "like", "history"}) {
            JSONArray a = arr(key);
            for (int i = 0; i < a.length(); i++) {
                JSONObject item = a.optJSONObject(i);
                if (item == null || !id.equals(item.optString("id"))) continue;
                try { item.put("cover", cover); } catch (Throwable ignored) {}
            }
        }
        flush();
    }

    public static synchronized void markHistory(String id, String title, int episode, int episodeIndex, String vid) {
        markHistory(id, title, episode, episodeIndex, vid, null);
    }

    /**
     * Moves the series' history row to the newest end, or creates one. It sets the episode, marks
     * the row pending_sync and notifies listeners.
     */
    public static synchronized void markHistory(String id, String title, int episode, int episodeIndex, String vid, String cover) {
        if (id == null) return;
        JSONArray a = arr("history");
        JSONObject rec = null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Taking the row out and appending it again keeps the array ordered oldest to newest
            // by ts.
            if (o != null && id.equals(o.optString("id"))) { rec = o; a.remove(i); break; }
        }
        try {
            if (rec == null) rec = new JSONObject();
            rec.put("id", id);
            rec.put("title", title == null ? "" : title);
            // Uses the given cover when it is usable, otherwise a usable cover stored for the id
            // in any list. When neither exists, the old cover field stays.
            String usable = bestCover(id, cover);
            if (usableCover(usable)) rec.put("cover", usable);
            // Switching to another episode resets the resume fields.
            if (rec.optInt("epIdx", -1) != episodeIndex) {
                rec.put("pos", 0);
                rec.put("dur", 0);
                rec.put("watched_ms", 0);
            }
            // The row's state changed, so earlier upload markers no longer describe it.
            clearSubmissionMarkers(rec);
            rec.put("ep", episode);
            rec.put("epIdx", episodeIndex);
            // A null vid keeps the saved one.
            if (vid != null) {
                rec.remove("vid");
                rec.put("vid", vid);
            }
            rec.put("ts", System.currentTimeMillis());
            // Marks the row for upload. progressSynced and confirmCloudProgressIfCurrent remove
            // the mark.
            rec.put("pending_sync", true);
            a.put(rec);
            // Appending can push the array one row past the cap; trim drops the oldest row.
            trim(a, HISTORY_LIMIT);
            flush();
            notifyChanged();
        } catch (Throwable ignored) {}
    }

    /**
     * Builds items newest first by walking the array backwards. bestCover lets a row without a
     * usable cover take one from another list. Missing numbers become 0, and a missing vid becomes
     * null.
     */
    public static synchronized List<Item> list(String key) {
        List<Item> out = new ArrayList<>();
        JSONArray a = arr(key);
        for (int i = a.length() - 1; i >= 0; i--) {   // newest first
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Item it = new Item();
            it.seriesId = o.optString("id");
            it.title = o.optString("title");
            it.cover = bestCover(it.seriesId, o.optString("cover"));
            it.lastEpisode = o.optInt("ep", 0);
            it.episodeIndex = o.optInt("epIdx", 0);
            it.vid = o.optString("vid", null);
            it.time = o.optLong("ts", 0);
            it.progressTime = o.optLong("progress_ts", 0);
            it.positionMs = o.optInt("pos");
            it.durationMs = o.optInt("dur");
            it.episodeCount = o.optInt("count");
            it.watchedMs = o.optLong("watched_ms", 0);
            out.add(it);
        }
        return out;
    }

    /**
     * history() is newest first, so the first match is the most recent row for the id. The call
     * may also trim and flush history.
     */
    public static synchronized Item watched(String id) {
        for (Item it : history()) if (it.seriesId.equals(id)) return it;
        return null;
    }

    /** Set or clear a favorite; a removal of a row not stored locally is
     *  still recorded and sent. */
    public static synchronized void setFavorite(
            String id, String title, String cover, String vid, boolean favorited) {
        // A removal of a series that is not stored still records a false intent when logged in and
        // tells Sync, so a favorite that exists only in the cloud can be removed.
        favorites();
        if (favorited) put("fav", id, title, cover, vid);
        else if (isIn("fav", id)) remove("fav", id);
        else {
            if (Session.loggedIn()) favoriteIntent(id, false);
            if (sync != null) sync.favorite(id, false);
        }
    }

    /**
     * For fav while logged in, the false intent is recorded before anything else, so a merge drops
     * the series even before the cloud acknowledges the removal.
     */
    public static synchronized void remove(String key, String id) {
        boolean removeCloud = "fav".equals(key) && Session.loggedIn();
        if (removeCloud) favoriteIntent(id, false);
        // For history while logged in, with Sync set and the row present, only Sync is told.
        // applyHistoryDeletion later removes the row once the cloud confirms.
        boolean pendingHistoryDeletion = "history".equals(key)
                && sync != null && Session.loggedIn() && isIn(key, id);
        if (pendingHistoryDeletion) {
            // Keep the local row; it is removed once the cloud confirms the deletion.
            Item item = watched(id);
            if (item != null) sync.historyDeleted(java.util.Collections.singletonList(item));
            return;
        }
        JSONArray a = arr(key);
        boolean changed = false;
        // Looked up before the loop removes its rows.
        Item removed = "history".equals(key) ? watched(id) : null;
        // Walks backwards and removes every row with the id, so duplicate rows go too.
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) {
                a.remove(i);
                changed = true;
            }
        }
        // The file is written even when no row matched, but listeners and Sync are told only when
        // a row was removed.
        flush();
        if (changed) notifyChanged();
        Sync currentSync = sync;
        if (currentSync != null && changed) {
            if ("fav".equals(key)) currentSync.favorite(id, false);
            else if ("history".equals(key)) {
                if (removed != null) currentSync.historyDeleted(java.util.Collections.singletonList(removed));
            }
        }
    }

    /**
     * One fav_pending entry: the series id and whether the intent is to add or to remove.
     */
    public static final class FavoriteChange {
        public final String seriesId;
        public final boolean add;
        private FavoriteChange(String seriesId, boolean add) {
            this.seriesId = seriesId;
            this.add = add;
        }
    }

    /** Remove several favorites and send each removed one to the cloud. */
    public static synchronized void removeFavorites(java.util.Collection<String> ids) {
        // When signed in, a false intent is recorded for every id, found or not. Sync is told only
        // about ids whose rows were actually found and removed.
        boolean signedIn = Session.loggedIn();
        JSONArray a = arr("fav");
        JSONObject pending = data().optJSONObject("fav_pending");
        if (pending == null) pending = new JSONObject();
        List<String> changed = new ArrayList<>();
        try {
            for (String id : ids) {
                if (id == null) continue;
                if (signedIn) pending.put(id, false);
                boolean removed = false;
                for (int i = a.length() - 1; i >= 0; --i) {
                    JSONObject o = a.optJSONObject(i);
                    if (o != null && id.equals(o.optString("id"))) {
                        a.remove(i);
                        removed = true;
                    }
                }
                if (removed) changed.add(id);
            }
            // The intents are stored only when signed in; otherwise the object built here is
            // thrown away.
            if (signedIn) data().put("fav_pending", pending);
        } catch (Exception ignored) {}
        flush();
        Sync currentSync = sync;
        if (currentSync != null) for (String id : changed) currentSync.favorite(id, false);
    }

    /**
     * Only the latest intent for an id is kept, so an add followed by a remove leaves false.
     */
    private static void favoriteIntent(String id, boolean add) {
        if (id == null) return;
        JSONObject pending = data().optJSONObject("fav_pending");
        if (pending == null) pending = new JSONObject();
        try {
            pending.put(id, add);
            data().put("fav_pending", pending);
            flush();
        } catch (Exception ignored) {}
    }

    /**
     * One entry per id in fav_pending, in the key order the JSONObject gives. It is empty when
     * nothing is pending.
     */
    public static synchronized List<FavoriteChange> pendingFavorites() {
        List<FavoriteChange> out = new ArrayList<>();
        JSONObject pending = data().optJSONObject("fav_pending");
        if (pending == null) return out;
        for (java.util.Iterator<String> it = pending.keys(); it.hasNext(); ) {
            String id = it.next();
            out.add(new FavoriteChange(id, pending.optBoolean(id)));
        }
        return out;
    }

    /**
     * False when the generation changed, or when the stored intent for the id is missing or
     * different. For example, after the user toggles again, a stale add is no longer current.
     */
    public static synchronized boolean favoriteIntentIsCurrent(
            String id, boolean add, long generation) {
        if (generation != Session.generation()) return false;
        JSONObject pending = data().optJSONObject("fav_pending");
        return pending != null && pending.has(id) && pending.optBoolean(id) == add;
    }

    /**
     * Clears the intent only if it still matches the acknowledged one, so a newer opposite intent
     * survives. The key is removed once the object is empty.
     */
    public static synchronized void favoriteSyncedIfCurrent(
            String id, boolean add, long generation) {
        if (!favoriteIntentIsCurrent(id, add, generation)) return;
        JSONObject pending = data().optJSONObject("fav_pending");
        if (pending == null) return;
        pending.remove(id);
        if (pending.length() == 0) data().remove("fav_pending");
        flush();
    }

    /**
     * Looks for the newest history row of the series on that same episode. If there is none, for
     * example before markHistory, nothing is saved and Sync is not called. A negative position or
     * duration is stored as 0.
     */
    public static synchronized void progress(String id, int episodeIndex, int positionMs, int durationMs) {
        JSONArray a = arr("history");
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id")) && o.optInt("epIdx", -1) == episodeIndex) {
                // Upload markers are cleared only when the position really changed, so repeated
                // saves at the same position keep them.
                if (o.optInt("pos", -1) != Math.max(0, positionMs)) clearSubmissionMarkers(o);
                try {
                    o.put("pos", Math.max(0, positionMs));
                    o.put("dur", Math.max(0, durationMs));
                    o.put("ts", System.currentTimeMillis());
                    o.put("pending_sync", true);
                } catch (Exception ignored) {}
                // Write to disk on the io executor.
                App.io().execute(Store::flush);
                Sync currentSync = sync;
                if (currentSync != null) {
                    currentSync.progress(id, o.optString("vid", null), episodeIndex, positionMs, durationMs);
                }
                return;
            }
        }
    }

    /** History items still waiting to sync, newest first. */
    public static synchronized List<Item> pendingProgress() {
        // First collects the ids of pending rows, then filters list("history") by them, so the
        // result is newest first and has Item fields.
        List<Item> out = new ArrayList<>();
        java.util.Set<String> pendingIds = new java.util.HashSet<>();
        JSONArray a = arr("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optBoolean("pending_sync")) pendingIds.add(o.optString("id"));
        }
        if (pendingIds.isEmpty()) return out;
        for (Item item : list("history")) {
            if (pendingIds.contains(item.seriesId)) out.add(item);
        }
        return out;
    }

    /** Ids of history rows selected by HistoryConflict.queryDeletion. */
    public static synchronized List<String> pendingIdsSeenInCloud() {
        // Keeps array order, oldest first. The choice per row depends only on its pending_sync and
        // cloud_seen flags, passed to HistoryConflict.queryDeletion.
        List<String> out = new ArrayList<>();
        JSONArray a = arr("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && HistoryConflict.queryDeletion(
                    o.optBoolean("pending_sync"), o.optBoolean("cloud_seen")))
                out.add(o.optString("id"));
        }
        return out;
    }

    /** Clear only if the corresponding playback save has not moved meanwhile. */
    public static synchronized void progressSynced(String id, int episodeIndex, int positionMs, long generation) {
        // Example: position 60000 was uploaded, but the row is now at 65000, so it stays pending
        // and the newer position is sent later. Only the first row that matches is cleared.
        if (generation != Session.generation()) return;
        JSONArray a = arr("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))
                    && o.optInt("epIdx", -1) == episodeIndex && o.optInt("pos", -1) == positionMs) {
                o.remove("pending_sync");
                clearSubmissionMarkers(o);
                flush();
                return;
            }
        }
    }

    /** Clear pending history rows whose recorded upload the cloud list confirms. */
    public static synchronized void confirmCloudProgressIfCurrent(
            List<Account.Entry> cloud, long generation) {
        if (generation != Session.generation()) return;
        // Keeps the entry with the highest time per series when the cloud list repeats a series.
        java.util.Map<String, Account.Entry> newest = new java.util.HashMap<>();
        for (Account.Entry entry : cloud) {
            Account.Entry previous = newest.get(entry.seriesId);
            if (previous == null || entry.time > previous.time) newest.put(entry.seriesId, entry);
        }
        JSONArray a = arr("history");
        boolean changed = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject local = a.optJSONObject(i);
            if (local == null || !local.optBoolean("pending_sync")) continue;
            Account.Entry remote = newest.get(local.optString("id"));
            if (remote == null) continue;
            int submittedEpisode = local.optInt("epIdx", -1);
            int submittedPosition = local.optInt("pos", -1);
            String submittedVid = local.optString("vid", "");
            // A row counts as submitted only when a rate upload for its current vid, episode and
            // position was recorded, and its history markers match that same state.
            // HistoryConflict.confirmsProgress then compares them with the newest cloud entry.
            boolean logicalSubmitted = progressRateSubmittedAt(local.optString("id"),
                    submittedVid, submittedEpisode, submittedPosition, generation) != 0
                    && local.optInt("submitted_episode", -1) == submittedEpisode
                    && local.optInt("submitted_pos", -1) == submittedPosition
                    && submittedVid.equals(local.optString("submitted_vid", ""));
            if (logicalSubmitted && HistoryConflict.confirmsProgress(
                    local.optLong("submitted_at", 0), submittedEpisode, submittedPosition, submittedVid,
                    remote.time, remote.episodeIndex, remote.positionMs, remote.vid)) {
                local.remove("pending_sync");
                clearSubmissionMarkers(local);
                changed = true;
            }
        }
        // The file is written only when some row was cleared.
        if (changed) flush();
    }

    public static synchronized void progressSubmitted(String id, String vid,
                                                      int episodeIndex, int positionMs,
                                                      long submittedAt, long generation) {
        // Records the markers only when the row is still pending on that vid, episode and position
        // under the current generation. A save that moved on in the meantime is not marked.
        if (!pendingProgressIsCurrent(id, vid, episodeIndex, positionMs, generation)) return;
        JSONArray a = arr("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) {
                try {
                    o.put("submitted_at", submittedAt);
                    o.put("submitted_pos", positionMs);
                    o.put("submitted_episode", episodeIndex);
                    o.put("submitted_vid", vid);
                    flush();
                } catch (Exception ignored) {}
                return;
            }
        }
    }

    /** Time recorded for the matching history upload, or 0. */
    public static synchronized long progressSubmittedAt(String id, String vid,
                                                        int episodeIndex, int positionMs,
                                                        long generation) {
        // Returns 0 unless the row is still pending on that state and its history markers match
        // vid, episode and position exactly.
        if (!pendingProgressIsCurrent(id, vid, episodeIndex, positionMs, generation)) return 0;
        JSONArray a = arr("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))
                    && o.optInt("submitted_episode", -1) == episodeIndex
                    && o.optInt("submitted_pos", -1) == positionMs
                    && vid.equals(o.optString("submitted_vid"))) {
                return o.optLong("submitted_at", 0);
            }
        }
        return 0;
    }

    /** Records a separate rate upload for the current pending progress. */
    public static synchronized void progressRateSubmitted(String id, String vid,
                                                          int episodeIndex, int positionMs,
                                                          long submittedAt, long generation) {
        // Records the rate markers on the first row of the id, and sets split_progress_uploads so
        // the history markers no longer stand in for the rate.
        if (!pendingProgressIsCurrent(id, vid, episodeIndex, positionMs, generation)) return;
        JSONArray a = arr("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) {
                try {
                    o.put("split_progress_uploads", true);
                    o.put("rate_submitted_at", submittedAt);
                    o.put("rate_submitted_pos", positionMs);
                    o.put("rate_submitted_episode", episodeIndex);
                    o.put("rate_submitted_vid", vid);
                    flush();
                } catch (Exception ignored) {}
                return;
            }
        }
    }

    /** Marks the row as having separate rate and history uploads. */
    public static synchronized void splitProgressSubmissions(String id, String vid,
                                                             int episodeIndex, int positionMs,
                                                             long generation) {
        // Only sets the split flag. After this, progressRateSubmittedAt counts only the rate
        // markers.
        if (!pendingProgressIsCurrent(id, vid, episodeIndex, positionMs, generation)) return;
        JSONArray a = arr("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) {
                try {
                    o.put("split_progress_uploads", true);
                    flush();
                } catch (Exception ignored) {}
                return;
            }
        }
    }

    public static synchronized long progressRateSubmittedAt(String id, String vid,
                                                            int episodeIndex, int positionMs,
                                                            long generation) {
        // Returns the rate upload time when the rate markers match. Otherwise, on a row without
        // the split flag, it returns the history upload time when those markers match, and 0 when
        // neither matches.
        if (!pendingProgressIsCurrent(id, vid, episodeIndex, positionMs, generation)) return 0;
        JSONArray a = arr("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null || !id.equals(o.optString("id"))) continue;
            if (o.optInt("rate_submitted_episode", -1) == episodeIndex
                    && o.optInt("rate_submitted_pos", -1) == positionMs
                    && vid.equals(o.optString("rate_submitted_vid", ""))) {
                return o.optLong("rate_submitted_at", 0);
            }
            // Without split uploads the history marker also stands for the rate.
            if (!o.optBoolean("split_progress_uploads")
                    && o.optInt("submitted_episode", -1) == episodeIndex
                    && o.optInt("submitted_pos", -1) == positionMs
                    && vid.equals(o.optString("submitted_vid", ""))) {
                return o.optLong("submitted_at", 0);
            }
        }
        return 0;
    }

    /**
     * Once per install, drops the history upload markers of pending rows so
     * those rows are uploaded again.
     */
    public static synchronized void resendUnconfirmedHistoryOnce() {
        // The stored preference value 2 means done; any lower value, including the missing default
        // 0, runs the pass again.
        final String key = "history_resend_version";
        SharedPreferences prefs = App.prefs();
        // Only history markers are removed; rate markers and the split flag stay on the row.
        if (prefs.getInt(key, 0) >= 2) return;
        JSONArray a = arr("history");
        boolean changed = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null || !o.optBoolean("pending_sync")) continue;
            if (o.has("submitted_at")) {
                o.remove("submitted_at");
                o.remove("submitted_pos");
                o.remove("submitted_episode");
                o.remove("submitted_vid");
                changed = true;
            }
        }
        if (changed) flush();
        // The value is set even when no row changed, so the pass never repeats.
        prefs.edit().putInt(key, 2).apply();
    }

    /**
     * Removes both the history and rate markers and the split flag. It runs whenever a row's
     * playback state changes or an upload is confirmed.
     */
    private static void clearSubmissionMarkers(JSONObject row) {
        row.remove("submitted_at");
        row.remove("submitted_pos");
        row.remove("submitted_episode");
        row.remove("submitted_vid");
        row.remove("rate_submitted_at");
        row.remove("rate_submitted_pos");
        row.remove("rate_submitted_episode");
        row.remove("rate_submitted_vid");
        row.remove("split_progress_uploads");
    }

    public static synchronized boolean pendingProgressIsCurrent(
            String id, String vid, int episodeIndex, int positionMs, long generation) {
        // The first row with the id decides. A negative positionMs skips the position check, so -1
        // matches any position on that vid and episode.
        if (generation != Session.generation()) return false;
        JSONArray a = arr("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null || !id.equals(o.optString("id"))) continue;
            return o.optBoolean("pending_sync") && vid.equals(o.optString("vid"))
                    && o.optInt("epIdx", -1) == episodeIndex
                    && (positionMs < 0 || o.optInt("pos", -1) == positionMs);
        }
        return false;
    }

    /**
     * Trims and writes only when the array is over the cap, then returns the rows newest first.
     */
    public static synchronized List<Item> history() {
        // Cap stored history at HISTORY_LIMIT rows.
        JSONArray history = arr("history");
        if (history.length() > HISTORY_LIMIT) {
            trim(history, HISTORY_LIMIT);
            flush();
        }
        return list("history");
    }

    public static synchronized List<Item> favorites() {
        // Takes LOCK inside the class lock. The one-time merge copies each like into fav through
        // put, so when logged in it also records intents and calls Sync. likes are newest first
        // and put appends, so the oldest like lands at the newest end.
        synchronized (LOCK) {
            if (!data().optBoolean("merged_likes_v15")) {
                List<Item> likes = list("like");
                for (Item item : likes) {
                    // The size is checked before each put, so the copy stops adding once fav is
                    // full.
                    if (arr("fav").length() < FAVORITE_LIMIT)
                        put("fav", item.seriesId, item.title, item.cover, item.vid);
                }
                // Likes are kept; the flag makes this merge run only once.
                try { data().put("merged_likes_v15", true); } catch (Exception ignored) {}
                flush();
            }
            // Enforces the cap even after cloud merges or an oversized file, dropping the oldest
            // favorites.
            if (arr("fav").length() > FAVORITE_LIMIT) {
                trim(arr("fav"), FAVORITE_LIMIT);
                flush();
            }
            return list("fav");
        }
    }

    /**
     * Newest first, with no cap and no merge step.
     */
    public static synchronized List<Item> likes()     { return list("like"); }

    /** True when a fav or history row has a completed_total covering all cached episodes. */
    public static synchronized boolean completed(String id) {
        // A row counts when its completed_total is positive and at least the cached episode count,
        // or when no detail is cached. Example: total 12 with 13 cached episodes does not count.
        for (String key : new String[]{"fav", "history"}) {
            JSONArray a = arr(key);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && id.equals(o.optString("id"))
                        && o.optInt("completed_total") > 0) {
                    Repo.Detail detail = Repo.cachedDetail(id);
                    if (detail == null
                            || detail.episodes.size() <= o.optInt("completed_total"))
                        return true;
                }
            }
        }
        return false;
    }

    /** Ids of all series for which {@link #completed(String)} holds. */
    public static synchronized java.util.Set<String> completedIds() {
        // Each id is checked until it qualifies; once added, later rows of the same id skip the
        // cache lookup.
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (String key : new String[]{"fav", "history"}) {
            JSONArray a = arr(key);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null || o.optInt("completed_total") <= 0) continue;
                String id = o.optString("id");
                if (!ids.contains(id)) {
                    Repo.Detail detail = Repo.cachedDetail(id);
                    if (detail == null
                            || detail.episodes.size() <= o.optInt("completed_total"))
                        ids.add(id);
                }
            }
        }
        return ids;
    }

    public static synchronized void markCompleted(String id, int total) {
        // Only positive totals are stored. Every fav and history row of the id gets it; likes and
        // listeners are left unchanged.
        if (id == null || total <= 0) return;
        for (String key : new String[]{"fav", "history"}) {
            JSONArray a = arr(key);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && id.equals(o.optString("id"))) {
                    try { o.put("completed_total", total); } catch (Exception ignored) {}
                }
            }
        }
        flush();
    }
}
