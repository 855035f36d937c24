package ink.pengfei.lvguo;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The TV's media hardware under Robolectric, the host's part: a plain H.264 decoder registered
 * with Robolectric's MediaCodec shadows, the display's vsync on the TV's clock, and the video
 * surfaces the window system gives a SurfaceView while it is shown. Robolectric resets its codec
 * list after each test, so {@link #install()} runs at every TV start.
 *
 * <p>The stand-in clips' AAC track gets no decoder: Robolectric's AudioTrack counts every sample
 * as played the moment it is written, so an audio clock would run at whatever pace the player's
 * threads get CPU. Without it the player keeps time by the TV's clock, as the main looper is
 * pumped.
 */
public final class MediaDevice {
    /** Input buffer room: larger than any access unit of the stand-in clips. */
    private static final int INPUT_BYTES = 512 * 1024;

    /** The application the device was last installed for: one install a TV start. */
    private static Application installedFor;

    /** While set, the video decoder fails on every frame, as a TV's decoder may. */
    private static volatile boolean failing;

    /** Video decoders configured since the TV started. */
    private static final AtomicInteger opened = new AtomicInteger();

    private MediaDevice() {}

    /** How many times a player has configured the video decoder since the TV started. */
    public static int decodersOpened() {
        return opened.get();
    }

    /** Makes the video decoder fail from the next frame on, or work again. */
    public static void failDecoding(boolean fail) {
        failing = fail;
    }

    /** Registers the decoder and starts giving surfaces to the app's SurfaceViews; once a TV start. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == installedFor) return;
        installedFor = app;
        failing = false;
        opened.set(0);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("tv.avc.decoder").setIsVendor(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(video(MediaFormat.MIMETYPE_VIDEO_AVC))
                        .setProfileLevels(new CodecProfileLevel[] {
                                level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel51),
                                level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel51),
                                level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)})
                        .setColorFormats(new int[] {
                                android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // A plain decoder: each access unit comes out as its frame, at its time, with no pixels
        // drawn into the surface (the picture area stays dark in screenshots).
        ShadowMediaCodec.addDecoder("tv.avc.decoder",
                new ShadowMediaCodec.CodecConfig(INPUT_BYTES, INPUT_BYTES, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        if (failing) {
                            throw ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                                    ReflectionHelpers.ClassParameter.from(int.class, 0),
                                    ReflectionHelpers.ClassParameter.from(int.class, 0),
                                    ReflectionHelpers.ClassParameter.from(String.class, "the video decoder failed"));
                        }
                        out.put(in);
                    }

                    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        opened.incrementAndGet();
                    }
                }));

        // The app may have read the (then empty) codec list while starting; the next read sees these.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);

        // The display's vsync keeps to the TV's clock, 60 times a second; left free, every frame
        // the player's frame-release thread asks for would push the clock on by itself.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));

        app.registerActivityLifecycleCallbacks(new Surfaces());
    }

    private static MediaFormat video(String mime) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        f.setInteger(MediaFormat.KEY_MAX_WIDTH, 1920);
        f.setInteger(MediaFormat.KEY_MAX_HEIGHT, 1088);
        return f;
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel p = new CodecProfileLevel();
        p.profile = profile;
        p.level = level;
        return p;
    }

    /**
     * The window system's part for SurfaceViews: while an activity is started and a SurfaceView
     * of its window is shown and laid out, the view has a surface (created, then changed to its
     * size); when it is hidden, detached or the activity stops, the surface is destroyed.
     */
    private static final class Surfaces implements Application.ActivityLifecycleCallbacks {
        private final Map<Activity, ViewTreeObserver.OnGlobalLayoutListener> watched = new LinkedHashMap<>();
        private final Map<SurfaceView, Holder> live = new LinkedHashMap<>();

        @Override public void onActivityStarted(Activity a) {
            View decor = a.getWindow().getDecorView();
            ViewTreeObserver.OnGlobalLayoutListener l = () -> sync(a);
            watched.put(a, l);
            decor.getViewTreeObserver().addOnGlobalLayoutListener(l);
            sync(a);
        }

        @Override public void onActivityStopped(Activity a) {
            ViewTreeObserver.OnGlobalLayoutListener l = watched.remove(a);
            if (l != null) a.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(l);
            for (SurfaceView v : new ArrayList<>(live.keySet())) {
                if (v.getContext() == a || live.get(v).owner == a) destroy(v);
            }
        }

        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}

        private void sync(Activity a) {
            if (!watched.containsKey(a)) return;
            List<SurfaceView> shown = new ArrayList<>();
            find(a.getWindow().getDecorView(), shown);
            for (SurfaceView v : shown) {
                Holder h = live.get(v);
                if (h == null) create(a, v);
                else if (h.width != v.getWidth() || h.height != v.getHeight()) h.changed(v.getWidth(), v.getHeight());
            }
            for (SurfaceView v : new ArrayList<>(live.keySet())) {
                if (live.get(v).owner == a && !shown.contains(v)) destroy(v);
            }
        }

        private static void find(View v, List<SurfaceView> out) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof SurfaceView && v.isAttachedToWindow() && v.getWidth() > 0 && v.getHeight() > 0) {
                out.add((SurfaceView) v);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), out);
            }
        }

        private void create(Activity a, SurfaceView v) {
            ShadowSurfaceView shadow = Shadow.extract(v);
            ShadowSurfaceView.FakeSurfaceHolder old = shadow.getFakeSurfaceHolder();
            Holder h = old instanceof Holder ? (Holder) old : new Holder(old);
            if (h != old) ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", h);
            h.owner = a;
            live.put(v, h);
            h.create(v.getWidth(), v.getHeight());
        }

        private void destroy(SurfaceView v) {
            Holder h = live.remove(v);
            if (h != null) h.destroy();
        }
    }

    /**
     * The decoder's buffers: once started (also after a flush), a decoder in asynchronous mode
     * offers all its input buffers. Robolectric's offers one, so a player decoded a frame a round
     * trip and took seconds to reach the frame of a seek (listed in robolectric.properties).
     */
    @Implements(MediaCodec.class)
    public static final class Buffers extends ShadowMediaCodec {
        @Implementation
        @Override
        protected void native_start() {
            super.native_start();
            if (!ReflectionHelpers.<Boolean>getField(this, "isAsync")) return;
            BlockingQueue<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
            for (Integer i; (i = free.poll()) != null; ) {
                ReflectionHelpers.callInstanceMethod(this, "makeInputBufferAvailable", ReflectionHelpers.ClassParameter.from(int.class, i));
            }
        }
    }

    /** A SurfaceView's holder with a real surface while the view is shown. */
    private static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        Activity owner;
        int width, height;
        private ImageReader reader;

        Holder(ShadowSurfaceView.FakeSurfaceHolder old) {
            for (SurfaceHolder.Callback c : old.getCallbacks()) addCallback(c);
        }

        void create(int w, int h) {
            reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
            width = w;
            height = h;
            for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceCreated(this);
            for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
        }

        void changed(int w, int h) {
            width = w;
            height = h;
            for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
        }

        void destroy() {
            for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceDestroyed(this);
            reader.close();
            reader = null;
        }

        @Override public Surface getSurface() { return reader == null ? null : reader.getSurface(); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
    }
}
