/*
 * Fills poster ImageViews in two passes. A small preview task decodes at 48px, and a target task
 * fetches the image at display size. Each result is posted to the main thread and applied only if
 * it raises the view's quality-stage tag (0 = nothing shown, 1 = preview, 2 = target). Decoded
 * bitmaps sit in an LRU keyed by URL plus a 64px size bucket. Raw downloaded bytes are stored on
 * disk under the MD5 of the scheme-less URL and trimmed oldest first once the folder passes 220
 * MB. WAITERS merges concurrent requests for one key, so a single fetch serves every view still
 * bound to that URL.
 */
package ink.pengfei.lvguo.img;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * 海报图片加载：内存 LRU + 磁盘缓存；先显示低分辨率预览，再加载目标尺寸图。
 */
public final class ImageLoader {
    /**
     * Applied separately to connect and to read, in milliseconds.
     */
    private static final int TIMEOUT = 12_000;
    private static final int DISK_MAX = 220 * 1024 * 1024;
    /**
     * Time of the last disk trim, used by trimAsync to run at most one trim per 30 seconds.
     */
    private static volatile long sLastTrim;

    /** 预览图与目标图各用一个 4 线程池，线程为后台优先级。 */
    private static final ExecutorService PREVIEWS = java.util.concurrent.Executors.newFixedThreadPool(4, r -> new Thread(() -> {
        // Priority is set inside the wrapped Runnable, so it applies to the worker thread itself
        // when the thread starts.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        r.run();
    }, "poster-preview"));
    private static final ExecutorService IMAGES = java.util.concurrent.Executors.newFixedThreadPool(4, r -> new Thread(() -> {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        r.run();
    }, "poster-loader"));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Each list is guarded by synchronizing on the list itself. Weak references let recycled or
     * destroyed views be collected while a fetch is still running.
     */
    private static final ConcurrentHashMap<String, List<WeakReference<ImageView>>> WAITERS = new ConcurrentHashMap<>();
    /**
     * Keys of preloads that are queued or running, so the same key is never preloaded twice at
     * once.
     */
    private static final java.util.Set<String> PRELOADING = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** 内存：解码后位图（键为 URL + 尺寸档，大小以 KB 计） */
    private static final LruCache<String, Bitmap> MEM;
    static {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The budget is a tenth of the max heap, in KB, clamped to 4–16 MB. For example, a 256 MB
        // heap gives 26214 KB, which is clamped to 16384.
        int size = Math.max(4 * 1024, Math.min(16 * 1024, maxKb / 10));
        MEM = new LruCache<String, Bitmap>(size) {
            @Override protected int sizeOf(String key, Bitmap v) {
                // Sizes are counted in KB to match the maxSize units; a bitmap under 1 KB counts
                // as 0.
                return v.getByteCount() / 1024;
            }
        };
    }

    private ImageLoader() {}

    private static String key(String origUrl, int dispSize) {
        // key 用原图 URL + 显示尺寸档（每 64px 一档）
        return dispSize > 0 ? origUrl + "@" + (dispSize / 64) : origUrl;
    }

    /** 预加载：解码并写入内存 LRU，不绑定 View */
    public static void preload(String url, int dispSize) {
        String origUrl = ImageUrls.compatible(url);
        if (origUrl == null || origUrl.isEmpty()) return;
        String k = key(origUrl, dispSize);
        if (MEM.get(k) != null) return;
        // add returns false when another preload for this key is already queued.
        if (!PRELOADING.add(k)) return;
        IMAGES.execute(() -> {
            try {
                // Checked again because load or another task may have filled the key while this
                // task waited.
                if (MEM.get(k) != null) return;
                Bitmap bmp = fetch(origUrl, dispSize);
                if (bmp != null) MEM.put(k, bmp);
            } catch (Throwable ignore) { } finally {
                // Removed in finally so that a failed preload can be retried.
                PRELOADING.remove(k);
            }
        });
    }

    /**
     * The class lock pairs with the synchronized(ImageLoader.class) blocks in the target task.
     * Joining an existing waiter list therefore cannot interleave with that task dropping or
     * taking the list.
     */
    public static synchronized void load(String url, ImageView target, int dispSize, int targetPx) {
        String origUrl = ImageUrls.compatible(url);
        if (target == null) return;
        Object oldTag = target.getTag(R.id.img_tag);
        // The stage resets when the URL changes or is null, so a stage left over from the previous
        // poster does not block the new preview. Rebinding the same URL keeps its stage, so a
        // preview never replaces a target image.
        if (origUrl == null || !origUrl.equals(oldTag)) {
            target.setTag(R.id.img_quality_stage, 0);
        }
        // publish compares this tag, so a view rebound to another URL ignores late results.
        target.setTag(R.id.img_tag, origUrl);
        if (origUrl == null || origUrl.isEmpty()) {
            target.setImageDrawable(null);
            return;
        }
        String k = key(origUrl, dispSize);

        Bitmap cached = MEM.get(k);
        if (cached != null) {
            // Stage 2 makes any preview that arrives later for this view a no-op.
            target.setTag(R.id.img_quality_stage, 2);
            target.setImageBitmap(cached);
            return;
        }
        // Clears the previous poster so a recycled view does not show it while loading.
        target.setImageDrawable(null);

        final List<WeakReference<ImageView>> waiters;
        List<WeakReference<ImageView>> existing = WAITERS.get(k);
        if (existing != null) {
            synchronized (existing) {
                // A request for this key is already in flight; the view joins its waiter list and
                // no new tasks are started.
                existing.add(new WeakReference<>(target));
                return;
            }
        }
        waiters = new ArrayList<>();
        waiters.add(new WeakReference<>(target));
        WAITERS.put(k, waiters);

        final List<WeakReference<ImageView>> fw = waiters;
        final File origCache = diskFile(origUrl);
        
        // 预览：原图已缓存则低分辨率解码；尺寸图已缓存则跳过；否则取预览图
        PREVIEWS.execute(() -> {
            Bitmap previewBmp = null;
            try {
                File cachedCache = diskFile(ImageUrls.sized(origUrl, dispSize));
                // If the original image is on disk, it is decoded at 48px. If the sized image is
                // on disk, no preview is made and the target task reads that file. Otherwise the
                // preview URL is decoded from disk or downloaded.
                if (origCache.exists() && origCache.length() > 0) {
                    previewBmp = decode(origCache, 48);
                } else if (!cachedCache.exists() || cachedCache.length() <= 0) {
                    // 原图没缓存，看是否有预览图
                    String previewUrl = ImageUrls.preview(origUrl);
                    if (previewUrl != null) {
                        File prevCache = diskFile(previewUrl);
                        if (prevCache.exists()) previewBmp = decode(prevCache, 48);
                        else previewBmp = download(previewUrl, 48);
                    }
                }
            } catch (Throwable ignore) { }

            if (previewBmp != null) {
                // Where a view already reached stage 2, publish ignores this stage 1 preview.
                publish(fw, origUrl, previewBmp, 1);
            }
        });

        // 目标图：按 dispSize 获取，写入内存后分发给等待的 View
        IMAGES.execute(() -> {
            // 没有仍可见且仍绑定此 URL 的 View 就跳过
            boolean hasVisible = false;
            // The task is skipped when no view is still shown (or not yet attached) and still
            // bound to this URL.
            synchronized (ImageLoader.class) {
                // Locks are taken class first, then list, the same order as in load.
                synchronized (fw) {
                    for (WeakReference<ImageView> wr : fw) {
                        ImageView tv = wr.get();
                        if (tv != null && origUrl.equals(tv.getTag(R.id.img_tag))
                                && (tv.isShown() || tv.getWindowToken() == null)) {
                            hasVisible = true; break;
                        }
                    }
                }
                if (!hasVisible) {
                    // Removing with the value only drops this exact list, so a list registered
                    // later for the same key stays.
                    WAITERS.remove(k, fw);
                    return;
                }
            }

            Bitmap bmp = null;
            // Fetched outside the locks because disk and network I/O can take seconds.
            try { bmp = fetch(origUrl, dispSize); } catch (Throwable ignore) { }
            List<WeakReference<ImageView>> w;
            synchronized (ImageLoader.class) {
                // Once the list is removed, later load calls start a new request; views that
                // joined before this point get this result.
                w = WAITERS.remove(k);
            }
            // On failure the list is already gone, so the next load for this key retries.
            if (bmp == null) return;
            // Cached before publishing, so a load made after this point hits memory.
            MEM.put(k, bmp);
            if (w != null) publish(w, origUrl, bmp, 2);
        });
    }

    private static Bitmap fetch(String origUrl, int dispSize) {
        // 原图磁盘缓存
        File origCache = diskFile(origUrl);
        if (origCache.exists() && origCache.length() > 0) {
            Bitmap bmp = decode(origCache, dispSize);
            if (bmp != null) return bmp;
        }
        // 尺寸图：先查磁盘缓存，再下载
        String sized = ImageUrls.sized(origUrl, dispSize);
        // When the sized URL equals the original, the sized step is skipped and only the original
        // is downloaded.
        if (!sized.equals(origUrl)) {
            File sizedCache = diskFile(sized);
            if (sizedCache.exists() && sizedCache.length() > 0) {
                Bitmap bmp = decode(sizedCache, dispSize);
                if (bmp != null) return bmp;
            }
            Bitmap bmp = download(sized, dispSize);
            if (bmp != null) return bmp;
        }
        // 最后回退下载原图
        return download(origUrl, dispSize);
    }

    private static void publish(final List<WeakReference<ImageView>> waiters, final String origUrl,
                                final Bitmap bmp, final int stage) {
        MAIN.post(() -> {
            synchronized (waiters) {
                for (WeakReference<ImageView> wr : waiters) {
                    ImageView t = wr.get();
                    // Views that are not shown are skipped and keep their current stage.
                    if (t == null || !t.isShown() || !origUrl.equals(t.getTag(R.id.img_tag))) continue;
                    Object st = t.getTag(R.id.img_quality_stage);
                    int cur = st instanceof Integer ? (Integer) st : 0;
                    // Only upgrades are applied: a preview arriving after the target image is
                    // dropped.
                    if (stage > cur) {
                        t.setImageBitmap(bmp);
                        t.setTag(R.id.img_quality_stage, stage);
                    }
                }
            }
        });
    }

    private static Bitmap decode(File file, int maxPx) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // A bounds-only decode reads the dimensions without allocating pixels.
        BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
        int sample = 1;
        // sample doubles while the halved width stays at least maxPx. For example, width 1000 and
        // maxPx 300 give sample 2 (500 ≥ 300, 250 < 300), so the decoded width is 500.
        if (maxPx > 0 && opt.outWidth > 0) {
            while (opt.outWidth / (sample * 2) >= maxPx) sample *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        // RGB_565 uses 2 bytes per pixel and drops alpha.
        o2.inPreferredConfig = Bitmap.Config.RGB_565;
        o2.inDither = false;
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), o2);
        if (bmp != null) return bmp;
        // The fallback reads the whole file into memory, so it runs only on API 28+ and for files
        // under 10 MB.
        if (Build.VERSION.SDK_INT < 28 || file.length() >= 10L * 1024 * 1024) return null;
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            in.close();
            // decodeBytes tries BitmapFactory again before ImageDecoder.
            return decodeBytes(out.toByteArray(), maxPx);
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static Bitmap download(String urlStr, int maxPx) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("User-Agent", ink.pengfei.lvguo.net.RedFruitUserAgent.app());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bao = new ByteArrayOutputStream(65536);
            byte[] buf = new byte[16384];
            int r;
            long total = 0;
            while ((r = in.read(buf)) >= 0) {
                total += r;
                // Bodies over 4 MB abort with an exception, which the catch turns into null;
                // nothing is cached.
                if (total > 4L * 1024 * 1024) throw new java.io.IOException("Image too large");
                bao.write(buf, 0, r);
            }
            in.close();
            byte[] data = bao.toByteArray();
            Bitmap bmp = decodeBytes(data, maxPx);
            // Bytes are saved to disk only when they decoded.
            if (bmp != null) saveDiskBytes(urlStr, data);
            // The log records the length and the first 16 bytes in hex.
            if (bmp == null) android.util.Log.w("HGIMG", "decode fail len=" + data.length + " magic=" + hex(data, 16));
            return bmp;
        } catch (Throwable e) {
            // 网络/解析异常视为本张加载失败：打日志并返回 null
            android.util.Log.w("HGIMG", "net fail " + e.getClass().getSimpleName() + " " + e.getMessage() + " url=" + urlStr);
            return null;
        } finally {
            // 无论成败都断开连接，释放套接字
            if (conn != null) conn.disconnect();
        }
    }

    private static String hex(byte[] b, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Math.min(n, b.length); i++) {
            // The high nibble goes first, and & 0xf drops the sign bits of negative bytes.
            s.append(Character.forDigit((b[i] >> 4) & 0xf, 16))
                    .append(Character.forDigit(b[i] & 0xf, 16));
        }
        return s.toString();
    }

    private static Bitmap decodeBytes(byte[] data, int maxPx) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            int sample = 1;
            if (maxPx > 0 && o.outWidth > 0) {
                while (o.outWidth / (sample * 2) >= maxPx) sample *= 2;
            }
            BitmapFactory.Options r = new BitmapFactory.Options();
            r.inSampleSize = sample;
            r.inPreferredConfig = Bitmap.Config.RGB_565;
            r.inDither = false;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, r);
            if (bmp != null) return bmp;
        } catch (Throwable ignore) {
            // BitmapFactory 失败时改用 ImageDecoder
        }
        // ImageDecoder 需 API 28+
        return Build.VERSION.SDK_INT >= 28 ? Api28.decode(data, maxPx) : null;
    }

    /**
     * ImageDecoder references live in this nested class, which is used only when SDK_INT is 28 or
     * higher.
     */
    @TargetApi(28)
    private static final class Api28 {
        static Bitmap decode(byte[] data, final int maxPx) {
            try {
                return ImageDecoder.decodeBitmap(ImageDecoder.createSource(
                        ByteBuffer.wrap(data)),
                        (decoder, info, src) -> {
                            android.util.Size s = info.getSize();
                            int w = s.getWidth(), h = s.getHeight();
                            // Shrinks only when the width exceeds twice maxPx, then scales to
                            // width maxPx. For example, 1200×1800 with maxPx 300 becomes 300×450.
                            if (maxPx > 0 && w > maxPx * 2) {
                                int w2 = maxPx, h2 = Math.max(1, (int) (h * ((float) maxPx / w)));
                                decoder.setTargetSize(w2, h2);
                            }
                            // A software allocator and the low-RAM policy are set on the decoder
                            // before decoding.
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                            decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
                        });
            } catch (Throwable e) {
                android.util.Log.w("HGIMG", "ImageDecoder fail " + e.getClass().getSimpleName() + " " + e.getMessage());
                return null;
            }
        }
    }

    private static File dir() {
        // The cache folder is recreated on demand if it was removed.
        File d = new File(App.ctx().getCacheDir(), "img");
        if (!d.exists()) //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
        return d;
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(Character.forDigit((x >> 4) & 0xf, 16));
                sb.append(Character.forDigit(x & 0xf, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            // If MD5 is unavailable, the file name falls back to the hex of String.hashCode.
            return Integer.toHexString(s.hashCode());
        }
    }

    private static File diskFile(String urlStr) {
        // Both schemes are stripped, so the http and https forms of one URL map to the same file.
        String k = md5(urlStr.replace("http://", "").replace("https://", ""));
        return new File(dir(), k);
    }

    private static void saveDiskBytes(String urlStr, byte[] data) {
        File out = diskFile(urlStr);
        // Data goes to a ".t" temp file and is then renamed, so the final name never holds a
        // partial write; readers also skip zero-length files.
        File tmp = new File(out.getAbsolutePath() + ".t");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(data);
            fos.flush();
        } catch (Throwable ignore) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return;
        }
        // If the rename fails, the temp file is deleted and any older file under the final name
        // stays.
        if (!tmp.renameTo(out)) //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        trimAsync();
    }

    private static void trimAsync() {
        long now = System.currentTimeMillis();
        if (now - sLastTrim < 30_000L) return;
        sLastTrim = now;
        App.io().execute(() -> {
            File[] fs = dir().listFiles();
            if (fs == null || fs.length == 0) return;
            long total = 0;
            for (File f : fs) total += f.length();
            if (total <= DISK_MAX) return;
            // Files are sorted oldest modified first, and deletion stops once the total is back
            // within DISK_MAX; temp files in the folder count too.
            java.util.Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : fs) {
                if (total <= DISK_MAX) break;
                long l = f.length();
                // Only files that were actually deleted are subtracted from the total.
                if (f.delete()) total -= l;
            }
        });
    }

    public static void trimMemory(int level) {
        // Levels of 15 or more empty the cache, 10 to 14 halve it, and lower levels leave it
        // alone.
        if (level >= 40) {
            MEM.evictAll();
        } else if (level >= 15) {
            MEM.evictAll();
        } else if (level >= 10) {
            MEM.trimToSize(MEM.maxSize() / 2);
        }
    }

    public static void clearMemory() {
        MEM.evictAll();
    }

    public static void clearDisk() {
        File[] fs = dir().listFiles();
        // Deletes every file in the cache folder but leaves the memory cache intact.
        if (fs != null) for (File f : fs) f.delete();
    }

    public static long diskBytes() {
        long t = 0;
        File[] fs = dir().listFiles();
        if (fs != null) for (File f : fs) t += f.length();
        return t;
    }

    public static int memoryCount() {
        return MEM.snapshot().size();
    }

    public static long memoryBytes() {
        // MEM.size is in KB, so this is an approximate byte count that rounds each bitmap down.
        return (long) MEM.size() * 1024L;
    }

    public static String stat() {
        long t = 0;
        File[] fs = dir().listFiles();
        if (fs != null) for (File f : fs) t += f.length();
        // Integer division truncates both figures, so under 1 MB shows as 0.
        return "图片缓存 " + (t / 1024 / 1024) + " MB · 内存图片 "
                + MEM.snapshot().size() + " 张（" + (MEM.size() / 1024) + " MB）";
    }
}
