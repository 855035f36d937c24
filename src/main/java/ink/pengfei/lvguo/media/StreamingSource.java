/*
 * Serves a remote MP4 to Android's media framework through readAt, splitting the file into 256 KiB
 * blocks fetched with HTTP Range requests. Blocks sit in a 16-entry access-ordered cache.
 * Concurrent loads of the same block share one FutureTask in requests, so a reader and a
 * read-ahead worker download it only once. After each successful readAt, up to three following
 * blocks are queued on a shared low-priority pool. On API 28 and below, the constructor finds the
 * moov box and lets Mp4Timing.normalize rewrite a copy, which decrypt then overlays onto cached
 * and later-fetched blocks.
 */
package ink.pengfei.lvguo.media;

import android.media.MediaDataSource;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import ink.pengfei.lvguo.model.Gear;
import ink.pengfei.lvguo.net.RedFruitUserAgent;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class StreamingSource extends MediaDataSource {
    /**
     * Used both by readAhead and by warmStart.
     */
    private static final int AHEAD_BLOCKS = 3;
    /**
     * 256 * 1024 bytes, and also the largest body one Range request asks for.
     */
    private static final int BLOCK = 262144;
    /**
     * Shared by every instance, with two threads and a queue of six. When the queue is full,
     * execute throws RejectedExecutionException, and readAhead drops that block.
     */
    private static final ThreadPoolExecutor AHEAD =
            new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(6), r -> { Thread t = new Thread(r,
                    "VideoReadAhead"); t.setPriority(Thread.MIN_PRIORITY); t.setDaemon(true); return t; });
    /**
     * close hands each connection to this pool so that disconnecting does not run on the caller's
     * thread.
     */
    private static final ThreadPoolExecutor CLOSER =
            new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(32), r -> { Thread t = new Thread(r,
                    "VideoConnectionClose"); t.setDaemon(true); return t; });
    public interface Progress { void received(long total); }
    /**
     * size starts at gear.size and fetch overwrites it from response headers, possibly on a
     * read-ahead thread, hence volatile. timingHeader and timingOffset hold the normalized moov
     * copy and its file offset and are set only in the constructor. preferBackup records whether
     * the last successful fetch used a non-main URL.
     */
    private final Gear gear; private final Progress progress; private volatile long size; private byte[] timingHeader; private long timingOffset; private volatile boolean preferBackup;
    private volatile boolean closed;
    /**
     * elapsedRealtime milliseconds of the last failed readAt, where zero means none yet.
     */
    private volatile long lastReadFailureAt;
    private final AtomicLong networkNanos = new AtomicLong();
    private final AtomicLong cryptoNanos = new AtomicLong();
    private final AtomicLong readNanos = new AtomicLong();
    private final AtomicLong fetchCount = new AtomicLong();
    private final AtomicLong receivedBytes = new AtomicLong();
    /**
     * Connections currently in flight, kept so close can disconnect them.
     */
    private final Set<HttpURLConnection> active = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Holds at most one pending load per block index, because both block and readAhead insert with
     * putIfAbsent.
     */
    private final ConcurrentHashMap<Long, FutureTask<byte[]>> requests = new ConcurrentHashMap<>();
    /**
     * Access order makes get refresh recency, so after 16 entries (4 MiB) the least recently used
     * block is evicted. The map is not thread-safe, so every access locks on it.
     */
    private final LinkedHashMap<Long, byte[]> blocks = new LinkedHashMap<Long, byte[]>(20, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, byte[]> e) { return size() > 16; }
    };
    /** 上一次底层读取失败是否仍在近期。 */
    public boolean failedRecently(long ageMs) {
        // Example: a failure at 10000 ms, now 12500 ms and ageMs 3000 gives true, while zero means
        // no failure was recorded.
        long at = lastReadFailureAt; return at > 0
                && SystemClock.elapsedRealtime() - at <= ageMs;
    }
    public StreamingSource(Gear gear) throws Exception { this(gear, null); }
    public StreamingSource(Gear gear, Progress progress) throws Exception {
        this.progress = progress; this.gear = gear; this.size = gear.size;
        try {
            // Loading block 0 first lets fetch learn the real size from Content-Range when
            // gear.size is unknown.
            block(0);
            if (size <= 0) throw new IOException("视频长度不可用");
            // On API 28 and below, locate the moov box and normalize its timing once.
            if (Build.VERSION.SDK_INT <= 28) {
                long off = 0; boolean found = false;
                // Walks top-level boxes, each starting with a 32-bit big-endian length and a
                // four-character type, scanning at most 64 boxes.
                for (int boxes = 0; boxes < 64 && off + 8 <= size; boxes++) {
                    byte[] h = new byte[16];
                    if (readRaw(off, h, 0, (int) Math.min(16, size - off)) < 8) break;
                    long len = readUint32(h, 0);
                    int header = 8;
                    // A length of 1 means a 64-bit length follows in the next eight bytes, so the
                    // header is 16 bytes.
                    if (len == 1) { header = 16; len = (readUint32(h, 8) << 32) | readUint32(h, 12); }
                    // A length of 0 means the box runs to the end of the file.
                    if (len == 0) len = size - off;
                    if (len < header || off + len > size) throw new IOException("视频索引损坏");
                    if (h[4] == 'm' && h[5] == 'o' && h[6] == 'o' && h[7] == 'v') {
                        // The 8 MiB cap bounds the memory used for the in-memory copy.
                        if (len > 8 * 1024 * 1024) throw new IOException("视频索引过大");
                        byte[] movie = new byte[(int) len];
                        if (readRaw(off, movie, 0, movie.length) != movie.length) throw new EOFException();
                        if (Mp4Timing.normalize(movie)) {
                            timingHeader = movie; timingOffset = off;
                            Log.i("TVPlayback", "Normalized legacy MP4 movie clock");
                        }
                        found = true; break;
                    }
                    off += len;
                }
                if (!found) throw new IOException("未找到视频索引");
                // Blocks read during the scan were cached before timingHeader was set, so the
                // overlay is applied to them here, while later blocks get it in loadBlock.
                for (Map.Entry<Long, byte[]> cached : blocks.entrySet())
                    decrypt(cached.getKey(), cached.getValue());
            }
        } catch (Exception e) { close(); throw e; }
    }
    /**
     * Big-endian unsigned read, for example bytes 00 00 01 00 give 256.
     */
    private static long readUint32(byte[] b, int o) {
        return ((long) (b[o] & 0xff) << 24) | ((long) (b[o + 1] & 0xff) << 16)
                | ((long) (b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }
    private byte[] block(long index) throws IOException {
        checkOpen();
        synchronized (blocks) { byte[] b = blocks.get(index); if (b != null) return b; }
        FutureTask<byte[]> task = new FutureTask<>(() -> loadBlock(index));
        FutureTask<byte[]> previous = requests.putIfAbsent(index, task);
        // If another caller already registered a task, this one waits on that task's result
        // instead.
        if (previous != null) task = previous;
        // FutureTask.run does nothing once another thread has started the task, so only one
        // download happens and get waits. remove(index, task) removes only this exact task.
        try {
            task.run();
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); throw new InterruptedIOException();
        } catch (CancellationException e) {
            throw new IOException("视频已关闭", e);
        } catch (ExecutionException e) {
            throw new IOException("视频分段读取失败", e.getCause());
        } finally { requests.remove(index, task); }
    }
    private void checkOpen() throws IOException {
        // The interrupt check lets cancel(true) from close stop the loops that call this.
        if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("视频读取已取消");
    }
    private void decrypt(long index, byte[] data) throws IOException {
        if (timingHeader == null) return;
        // Example: block 2 starts at 524288 and moov spans 500000 to 600000, so 75712 bytes are
        // copied from header offset 24288 into block offset 0.
        long blockStart = index * BLOCK;
        long start = Math.max(blockStart, timingOffset);
        long end = Math.min(blockStart + data.length, timingOffset + timingHeader.length);
        if (start < end) System.arraycopy(
                timingHeader, (int) (start - timingOffset), data, (int) (start - blockStart), (int) (end - start));
    }

    private byte[] loadBlock(long index) throws IOException {
        // Checks the cache again, because another load may have cached the block since block()
        // looked.
        synchronized (blocks) { byte[] b = blocks.get(index); if (b != null) return b; }
        List<String> urls = new ArrayList<>();
        // 上次成功的是备源时先试备源，主地址放在最后。
        if (preferBackup) { addBackupCandidates(urls); addCandidate(urls, gear.mainUrl); }
        else { addCandidate(urls, gear.mainUrl); addBackupCandidates(urls); }
        IOException cause = null;
        for (String url : urls) {
            checkOpen();
            if (url == null || url.isEmpty()) continue;
            try {
                long n = System.nanoTime();
                fetchCount.incrementAndGet();
                byte[] data; try { data = fetch(url, index * BLOCK); }
                finally { networkNanos.addAndGet(System.nanoTime() - n); }
                checkOpen();
                decrypt(index, data);
                // Checking under the lock prevents a block from being inserted after close has
                // cleared the cache.
                synchronized (blocks) { checkOpen(); blocks.put(index, data); }
                // The URL that succeeded decides the candidate order for the next block.
                preferBackup = !url.equals(gear.mainUrl);
                return data;
            } catch (IOException e) { cause = e; } }
        // Rethrows the last URL's failure, and the empty-address error only when there were no
        // candidates.
        throw cause == null ? new IOException("视频地址为空") : cause;
    }
    /** 先加入备用地址列表，再加入单个备用地址。 */
    private void addBackupCandidates(List<String> urls) {
        // addCandidate skips blanks and duplicates, so a backup equal to the main URL is tried
        // once.
        if (gear.backupUrls != null) for (String url : gear.backupUrls) addCandidate(urls, url);
        addCandidate(urls, gear.backupUrl);
    }
    private static void addCandidate(List<String> urls, String url) {
        if (url != null && !url.isEmpty() && !urls.contains(url)) urls.add(url);
    }
    private byte[] fetch(String url, long from) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        active.add(c);
        c.setConnectTimeout(6000); c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", RedFruitUserAgent.video());
        // Example: from 262144 gives to 524287, and with size 300000 this is clamped to 299999.
        long to = from + BLOCK - 1;
        if (size > 0) to = Math.min(to, size - 1);
        c.setRequestProperty("Range", "bytes=" + from + "-" + to);
        try {
            checkOpen();
            int code = c.getResponseCode();
            if (code != 206 && code != 200) throw new IOException("视频 HTTP " + code);
            String cr = c.getHeaderField("Content-Range");
            // Example: "bytes 0-262143/1048576" sets size to 1048576, while an unparsable total is
            // ignored.
            if (cr != null && cr.contains("/"))
                try { size = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1)); } catch (NumberFormatException ignored) {}
            else if (code == 200 && c.getContentLength() > 0) size = c.getContentLength();
            try (InputStream raw = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream(BLOCK)) {
                // A 200 reply ignored the Range header and sends the file from its start, so the
                // leading bytes are discarded.
                if (code == 200 && from > 0) {
                    long remaining = from; while (remaining > 0) {
                        checkOpen();
                        long skipped = raw.skip(remaining);
                        // skip may return 0 before end of stream, so reading one byte tells a
                        // stall apart from EOF.
                        if (skipped <= 0) { if (raw.read() < 0) throw new EOFException(); skipped = 1; }
                        remaining -= skipped;
                    }
                }
                byte[] buffer = new byte[32768];
                int remaining = (int) (to - from + 1);
                while (remaining > 0) {
                    checkOpen();
                    int read = raw.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (read < 0) break;
                    // progress receives the running total for this source across all fetches,
                    // read-ahead included.
                    long total = receivedBytes.addAndGet(read);
                    if (progress != null) progress.received(total);
                    out.write(buffer, 0, read); remaining -= read;
                }
                if (out.size() == 0) throw new EOFException("视频内容为空");
                // Only the final block may be short, for example size 300000 and from 262144
                // require 37856 bytes.
                if (size > 0 && out.size() < Math.min(BLOCK, size - from))
                    throw new EOFException("视频分段不完整");
                return out.toByteArray();
            }
        } finally { c.disconnect(); active.remove(c); }
    }
    private int readRaw(long offset, byte[] buf, int dst, int len) throws IOException {
        // Stops at size, so near the end of the file it returns fewer than len bytes.
        int copied = 0; while (copied < len && offset + copied < size) {
            // Example: offset 300000 is block 1 at in-block offset 37856.
            long p = offset + copied; byte[] b = block(p / BLOCK); int o = (int) (p % BLOCK);
            int n = Math.min(len - copied, b.length - o);
            if (n <= 0) break; System.arraycopy(b, o, buf, dst + copied, n); copied += n;
        } return copied;
    }
    /**
     * Synchronized so one read runs at a time per source, while read-ahead loads run outside this
     * lock.
     */
    @Override public synchronized int readAt(long pos, byte[] dst, int off, int len) throws IOException {
        checkOpen(); if (pos < 0) throw new IOException("无效读取位置");
        // Returning -1 signals end of stream to MediaDataSource.
        if (len == 0) return 0; if (pos >= size) return -1;
        long read = System.nanoTime(); int n;
        try { n = readRaw(pos, dst, off, len); }
        catch (IOException e) { if (!closed) lastReadFailureAt = SystemClock.elapsedRealtime(); throw e; }
        finally { readNanos.addAndGet(System.nanoTime() - read); }
        // Read-ahead starts after the block holding the last byte read, for example pos 300000 and
        // n 100000 end in block 1, so blocks 2 to 4 are queued.
        if (n == 0) return -1; readAhead((pos + n - 1) / BLOCK + 1);
        return n;
    }
    private void readAhead(long start) {
        if (closed) return;
        for (long i = start; i < start + AHEAD_BLOCKS && i * BLOCK < size; i++) {
            synchronized (blocks) { if (blocks.containsKey(i)) continue; }
            long captured = i;
            FutureTask<byte[]> task = new FutureTask<>(() -> loadBlock(captured));
            // Skipped when another reader or worker is already loading this block.
            if (requests.putIfAbsent(captured, task) != null) continue;
            // The entry is removed when the task finishes or when the pool rejects it, so a later
            // read can register the block again.
            try { AHEAD.execute(() -> { try { task.run(); } finally { requests.remove(captured, task); } }); }
            catch (RejectedExecutionException ignored) { requests.remove(captured, task); }
        }
    }
    /** 同步预取第 1 至 3 块到缓存。 */
    public void warmStart() throws IOException {
        // Runs blocking on the caller's thread, and block 0 is already loaded by the constructor.
        for (int i = 1; i <= AHEAD_BLOCKS; i++) {
            long index = i;
            if (index * BLOCK >= size) break;
            block(index);
        }
    }
    /**
     * Sums are in nanoseconds and reported in milliseconds, and networkMs includes failed fetches
     * because the time is added in a finally block.
     */
    public String stats() { return "fetches=" + fetchCount.get() + " networkMs=" + networkNanos.get() / 1_000_000 + " cryptoMs=" + cryptoNanos.get() / 1_000_000 + " readMs=" + readNanos.get() / 1_000_000; }
    public long receivedBytes() { return receivedBytes.get(); }
    @Override public long getSize() { return size; }
    @Override public void close() {
        // Set first so the checkOpen calls in running loops stop, and cancel(true) interrupts the
        // threads running pending tasks.
        closed = true;
        for (FutureTask<byte[]> request : requests.values()) request.cancel(true);
        requests.clear(); synchronized (blocks) { blocks.clear(); }
        for (HttpURLConnection connection : active) {
            try { CLOSER.execute(() -> {
                try { connection.disconnect(); } catch (RuntimeException ignored) {}
            }); }
            catch (RejectedExecutionException ignored) {}
        }
    }
}
