/*
 * Keeps downloaded MP4 files for each video and quality in an app-private "videos" directory, and
 * lets concurrent callers for the same target file share one download. prepare returns an existing
 * validated file at once. Otherwise it registers or joins a Job in JOBS, keyed by the final path,
 * runs that job's FutureTask and waits while listeners receive percentages. The job downloads into
 * a ".part" sibling, renames it into place, then calls trim to keep the directory near its size
 * budget. trim, clear and clearDirectory check JOBS and skip a file that a live job is producing.
 */
package ink.pengfei.lvguo.media;

import android.content.Context;
import android.os.Build;

import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.RedFruitUserAgent;
import ink.pengfei.lvguo.net.Repo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/** Single-writer video cache: each quality of a video is downloaded by one job at a time. */
public final class VideoCache {

    /** Largest short side of a gear that can be played or cached. */
    public static final int MAX_SHORT_SIDE = 1080;

    /**
     * Size budget for all cached ".mp4" files: 512 MiB (536,870,912 bytes), enforced by trim after
     * each finished download.
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;
    /**
     * Running jobs, keyed by the absolute path of their final file; an entry lasts from
     * registration until that job's call finishes, so later callers for the same path join it.
     */
    private static final ConcurrentHashMap<String, Job> JOBS = new ConcurrentHashMap<>();
    /**
     * One worker thread, so prefetch requests run one after another in submission order.
     */
    private static final ExecutorService PREFETCH = Executors.newSingleThreadExecutor();

    public interface Progress {
        void onProgress(int percent);
    }

    private VideoCache() {
    }

    /**
     * Prefers the external app files directory and falls back to the internal cache directory when
     * that returns null; the directory is created on demand.
     */
    public static File dir(Context context) {
        File external = context.getExternalFilesDir("videos");
        File dir = external != null ? external : new File(context.getCacheDir(), "videos");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Builds the cache file name: vid "abc" and def "720p" give "abc_720p.mp4", and a null
     * definition maps to "auto".
     */
    private static String name(String vid, String def) {
        return vid + "_" + (def == null ? "auto" : def) + ".mp4";
    }

    /** Complete validated cache file, or null. */
    public static File cached(Context context, String vid, String def) {
        File file = new File(dir(context), name(vid, def));
        // Files of 1024 bytes or less count as absent, the same floor the download enforces.
        if (!file.isFile() || file.length() <= 1024) return null;
        // On API 28 and lower the file goes through Mp4Timing.normalizeFile before use; if that
        // throws, the file is reported as not cached.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                Mp4Timing.normalizeFile(file);
            } catch (IOException ignored) {
                return null;
            }
        }
        return file;
    }

    /** Gears with a known short side no larger than MAX_SHORT_SIDE. */
    public static List<Gear> playable(List<Gear> gears) {
        List<Gear> out = new ArrayList<>();
        if (gears != null) {
            for (Gear g : gears) {
                if (g != null && g.shortSide() > 0 && g.shortSide() <= MAX_SHORT_SIDE) out.add(g);
            }
        }
        return out;
    }

    /**
     * Restricts the list to playable gears and asks Repo for the requested definition, defaulting
     * to "720p", under the 1080 cap.
     */
    public static Gear pick(List<Gear> gears, String chosen) {
        return Repo.pickGear(playable(gears),
            chosen == null ? "720p" : chosen, MAX_SHORT_SIDE);
    }

    /** Picks the chosen quality within the cap and prepares its cache file. */
    public static File prepare(Context context, String vid, List<Gear> gears,
                               String chosen, int androidCap, Progress progress) throws Exception {
        // A positive device cap is clamped to MAX_SHORT_SIDE, and anything else means no extra
        // cap: 720 stays 720, 2160 becomes 1080, 0 becomes 1080.
        int cap = androidCap > 0 ? Math.min(androidCap, MAX_SHORT_SIDE) : MAX_SHORT_SIDE;
        Gear gear = Repo.pickGear(playable(gears), chosen, cap);
        if (gear == null) throw new IllegalStateException("没有可用播放源");
        return prepare(context, vid, gear, progress);
    }

    /** Ensure one quality is cached and block until its complete file is ready. */
    public static File prepare(Context context, String vid, Gear gear,
                               Progress progress) throws Exception {
        // Applies the same range rule as playable to gears passed in directly.
        if (gear == null || gear.shortSide() <= 0 || gear.shortSide() > MAX_SHORT_SIDE) {
            throw new IllegalArgumentException("播放清晰度超出支持范围");
        }
        File cached = cached(context, vid, gear.definition);
        if (cached != null) {
            // Touching the modification time on a hit means trim, which evicts oldest first, keeps
            // recently used videos.
            cached.setLastModified(System.currentTimeMillis());
            if (progress != null) progress.onProgress(100);
            return cached;
        }

        String key = new File(dir(context), name(vid, gear.definition)).getAbsolutePath();
        Job fresh = new Job(context.getApplicationContext(), key, vid, gear);
        // putIfAbsent lets exactly one Job win for a path; a concurrent caller gets the winner and
        // waits on the same task instead of starting a second download.
        Job existing = JOBS.putIfAbsent(key, fresh);
        Job job = existing != null ? existing : fresh;
        if (progress != null) job.listeners.add(progress);
        try {
            // FutureTask.run executes call only once; any other caller returns from run
            // immediately and then blocks in get until the shared result or failure is ready.
            job.task.run();
            return job.task.get();
        } catch (ExecutionException e) {
            // Unwraps the job's failure so callers see the original exception; a cause that is not
            // an Exception is wrapped in IOException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("视频缓存失败", cause);
        } finally {
            // Removes this caller's listener whether the wait succeeded or failed, so a returned
            // caller gets no further progress.
            if (progress != null) job.listeners.remove(progress);
        }
    }

    /**
     * One download of one quality to one path; the FutureTask wraps this Callable, so every joined
     * caller shares its result and failure.
     */
    private static final class Job implements Callable<File> {
        final Context context;
        final String key;
        final String vid;
        final Gear gear;
        final FutureTask<File> task;
        /**
         * The copy-on-write list lets callers add and remove listeners while report iterates on
         * the downloading thread.
         */
        final CopyOnWriteArrayList<Progress> listeners = new CopyOnWriteArrayList<>();

        Job(Context context, String key, String vid, Gear gear) {
            this.context = context;
            this.key = key;
            this.vid = vid;
            this.gear = gear;
            this.task = new FutureTask<>(this);
        }

        @Override
        public File call() throws Exception {
            // Downloads go to "<final path>.part", so an incomplete file never carries the ".mp4"
            // name that cached and trim look for.
            File part = new File(key + ".part");
            try {
                // Rechecks the cache inside the job, because a previous job may have completed the
                // file after the caller's own check.
                File complete = cached(context, vid, gear.definition);
                if (complete != null) return complete;

                // Main URL first, then each distinct backup URL.
                List<String> urls = new ArrayList<>();
                if (gear.mainUrl != null && !gear.mainUrl.isEmpty()) urls.add(gear.mainUrl);
                if (gear.backupUrls != null) {
                    for (String u : gear.backupUrls) {
                        if (u != null && !u.isEmpty() && !urls.contains(u)) urls.add(u);
                    }
                }
                if (gear.backupUrl != null && !gear.backupUrl.isEmpty()
                    && !urls.contains(gear.backupUrl)) urls.add(gear.backupUrl);
                IOException last = null;
                // Tries the URLs in order and stops at the first full download; each attempt
                // reopens the ".part" file, which truncates whatever an earlier failed attempt
                // wrote.
                for (String url : urls) {
                    try {
                        download(url, part, this::report);
                        last = null;
                        break;
                    } catch (IOException e) {
                        last = e;
                        // A read timeout moves on to the next URL, but an interrupted thread or
                        // any other interrupted I/O aborts the whole job at once.
                        if (Thread.currentThread().isInterrupted()
                            || (e instanceof InterruptedIOException
                                && !(e instanceof SocketTimeoutException))) throw e;
                    }
                }
                // When every URL failed, the last error is raised; with no URLs at all, last stays
                // null and the missing part file fails the length check below.
                if (last != null) throw last;
                if (part.length() < 1024) throw new IOException("视频下载不完整");
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    Mp4Timing.normalizeFile(part);
                }
                File out = new File(key);
                // The rename publishes the complete file under its final name, and progress 100 is
                // sent only after it succeeds.
                if (!part.renameTo(out)) throw new IOException("视频缓存写入失败");
                report(100);
                trim(context);
                return out;
            } finally {
                if (part.exists()) part.delete();
                // The two-argument remove drops the entry only while it still maps to this job,
                // and runs on failure too, so the next prepare can start a fresh attempt.
                JOBS.remove(key, this);
            }
        }

        /**
         * A listener that throws is skipped, so one bad callback cannot abort the download.
         */
        void report(int value) {
            for (Progress listener : listeners) {
                try {
                    listener.onProgress(value);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Streams the response body into the given file in 64 KiB chunks, with a 10 s connect timeout
     * and a 20 s read timeout; a non-2xx status raises IOException.
     */
    private static void download(String url, File out, Progress progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", RedFruitUserAgent.video());
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("视频下载 HTTP " + code);
            // Progress is reported only when the server sends a Content-Length; -1 means unknown
            // and produces no percentages.
            int length = conn.getContentLength();
            int last = -1;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream output = new FileOutputStream(out)) {
                byte[] buffer = new byte[65536];
                int read;
                int written = 0;
                while ((read = in.read(buffer)) != -1) {
                    // Checking the interrupt flag on each chunk lets a cancelled job stop between
                    // reads.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    output.write(buffer, 0, read);
                    written += read;
                    if (length > 0) {
                        // Long arithmetic avoids overflow, and the cap at 99 holds 100 back until
                        // the rename; 3,000,000 of 10,000,000 bytes gives 30, and each percentage
                        // is reported only once.
                        int percent = (int) Math.min(99L, (long) written * 100L / length);
                        if (percent != last) {
                            progress.onProgress(percent);
                            last = percent;
                        }
                    }
                }
                // A body shorter or longer than the declared length counts as a failed attempt.
                if (length > 0 && written != length) throw new IOException("视频下载不完整");
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Prepares the chosen quality of a video on a single background thread. */
    public static void prefetch(Context context, String vid, List<Gear> gears,
                                String chosen, int androidCap) {
        if (vid == null || vid.isEmpty()) return;
        Context app = context.getApplicationContext();
        // Failures are swallowed because no caller waits; since this goes through prepare, a
        // prefetch and a later playback of the same quality share one job.
        PREFETCH.execute(() -> {
            try {
                prepare(app, vid, gears, chosen, androidCap, null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Synchronized so that jobs finishing together do not trim at the same time. Sums the sizes of
     * all ".mp4" files, then deletes the oldest-modified first until the total fits MAX_BYTES; 600
     * MiB with a 100 MiB oldest file drops to 500 MiB and stops. A file that a live job is
     * producing is skipped but stays in the total.
     */
    public static synchronized void trim(Context context) {
        File[] files = dir(context).listFiles((d, n) -> n.endsWith(".mp4"));
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) {
            if (total <= MAX_BYTES) break;
            if (JOBS.containsKey(f.getAbsolutePath())) continue;
            long size = f.length();
            if (f.delete()) total -= size;
        }
    }

    /**
     * Deletes everything in the current video directory except files owned by a running job and
     * all ".part" files.
     */
    public static void clear(Context context) {
        File[] files = dir(context).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (JOBS.containsKey(f.getAbsolutePath())) continue;
            if (f.getName().endsWith(".part")) continue;
            f.delete();
        }
    }

    /**
     * Clears both the current video directory and the cache-dir "videos" directory,
     * skipping files that a running job is writing.
     */
    public static void clearLegacyForUpgrade(Context context) {
        File primary = dir(context);
        clearDirectory(primary);
        File legacy = new File(context.getCacheDir(), "videos");
        if (!legacy.equals(primary)) clearDirectory(legacy);
    }

    private static void clearDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (JOBS.containsKey(path)) continue;
            // A ".part" file is kept when removing its five-character suffix gives the path of a
            // running job.
            if (path.endsWith(".part")
                && JOBS.containsKey(path.substring(0, path.length() - 5))) continue;
            // Empties a subdirectory first, because File.delete removes only empty directories.
            if (file.isDirectory()) clearDirectory(file);
            file.delete();
        }
    }

    /**
     * Counts every entry in the directory, including ".part" files of downloads in progress.
     */
    public static long usedBytes(Context context) {
        File[] files = dir(context).listFiles();
        long total = 0;
        if (files != null) for (File f : files) total += f.length();
        return total;
    }
}
