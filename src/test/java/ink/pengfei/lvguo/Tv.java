package ink.pengfei.lvguo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The TV around the app under Robolectric, the host's part only: launches the launcher activity,
 * follows the activities and services the app starts, delivers remote keys, pumps the main
 * looper with the display's frames, reads the texts on screen and takes screenshots. Of the TV's
 * own screens it has the settings screen for installing unknown apps and the package installer.
 */
public final class Tv {
    /** Remote keys by name, and their key codes. */
    private static final Map<String, Integer> CODES = new LinkedHashMap<>();
    static {
        CODES.put("up", KeyEvent.KEYCODE_DPAD_UP);
        CODES.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
        CODES.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
        CODES.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
        CODES.put("ok", KeyEvent.KEYCODE_DPAD_CENTER);
        CODES.put("back", KeyEvent.KEYCODE_BACK);
        CODES.put("menu", KeyEvent.KEYCODE_MENU);
        for (int d = 0; d <= 9; d++) CODES.put(String.valueOf(d), KeyEvent.KEYCODE_0 + d);
    }
    /** The names {@link #press} takes. */
    public static final Set<String> KEYS = Collections.unmodifiableSet(CODES.keySet());

    /** One pump step of TV time, also slept for real so the app's other threads (network, files) keep pace. */
    private static final long STEP_MS = 40;
    /** Lifecycle states of an activity here: PAUSED also stands for started and not yet resumed. */
    private static final int CREATED = 0, RESUMED = 1, PAUSED = 2, STOPPED = 3;

    /**
     * Starts the stand-in backend and third-party hosts once per JVM and points the app at them,
     * before Robolectric creates the Application (listed in
     * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin). It touches no
     * Android class, so it runs in whatever class loader Robolectric gives it.
     */
    public static final class StandIns implements TestEnvironmentLifecyclePlugin {
        @Override public void onSetupApplicationState() {
            synchronized (System.class) {
                if (System.getProperty("lvguo.server") != null) return;
                try {
                    String base = stub.Server.start(0);
                    stub.OtherHosts.start();
                    System.setProperty("lvguo.update.url", base + "/update/release.json");
                    System.setProperty("lvguo.server", base);
                } catch (Exception e) {
                    throw new IllegalStateException("stand-ins did not start", e);
                }
            }
        }
    }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        int state = CREATED;
        boolean visible;
        Entry(ActivityController<? extends Activity> c) { controller = c; activity = c.get(); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /** The task's activities, bottom first; the last one, when resumed, is the screen. */
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Every activity launched here, to tell their windows apart. */
    private final List<Activity> known = new ArrayList<>();
    private int startId;
    private int toastCount;
    private String toastText;
    private long toastUntil;
    /** Whether the TV's settings screen for installing unknown apps shows over the app. */
    private boolean installSources;

    private Tv() {}

    /** The TV of the last launch. A launch turns it off first, so no activity or service of an earlier test lives on. */
    private static Tv last;

    /** Turns the TV on: starts the app from its launcher activity, as the launcher does, and pumps 1 s. */
    public static Tv launch() {
        MediaDevice.install(); // the TV's decoders and surfaces
        if (last != null) last.off();
        Tv tv = last = new Tv();
        warmGraphics();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a TV starts out of touch mode
        // The TV's package installer, which opens the APKs an app hands it.
        ComponentName installer = new ComponentName("com.android.packageinstaller",
                "com.android.packageinstaller.InstallStart");
        ShadowPackageManager pm = shadowOf(tv.app.getPackageManager());
        pm.addActivityIfNotPresent(installer);
        IntentFilter apk = IntentFilter.create(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(installer, apk);
        tv.launcher();
        tv.pump(1000);
        return tv;
    }

    /**
     * The app's icon on the TV's launcher: starts the app's launcher activity when none of its
     * activities is open; else its task, the only one here, is in front already.
     */
    public void launcher() {
        if (!stack.isEmpty()) return;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        if (ri == null) throw new IllegalStateException("no launcher activity in the manifest");
        main.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(main);
    }

    /**
     * Presses and releases a remote key by name: up, down, left, right, ok, back, menu, 0-9. On the
     * TV's settings screen for unknown apps, ok allows this app to install and back returns.
     */
    public void press(String key) {
        int code = code(key);
        follow();
        if (installSources) {
            if (key.equals("ok")) {
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                System.out.println("(the TV's settings: " + app.getPackageName() + " may install apps)");
            }
            if (key.equals("back")) installSources = false;
            pump(STEP_MS);
            return;
        }
        long down = SystemClock.uptimeMillis();
        send(key(down, down, KeyEvent.ACTION_DOWN, code, 0));
        pump(80);
        send(key(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        pump(STEP_MS);
    }

    /** Presses a key, then lets ms of TV time pass. */
    public void press(String key, long ms) {
        press(key);
        pump(ms);
    }

    /** Holds a remote key for ms: a key-down, the remote's repeats every 50 ms after 400 ms, then the key-up. */
    public void hold(String key, long ms) {
        int code = code(key);
        long down = SystemClock.uptimeMillis();
        send(key(down, down, KeyEvent.ACTION_DOWN, code, 0));
        pump(Math.min(ms, 400));
        int repeat = 0;
        while (SystemClock.uptimeMillis() - down < ms) {
            send(key(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, ++repeat));
            pump(50);
        }
        send(key(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        pump(STEP_MS);
    }

    /**
     * Runs the main looper for ms of TV time, in small steps with real sleeps so background threads
     * finish, and lets the display's frame pass and the other loopers catch up after each.
     */
    public void pump(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        do {
            follow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            frame();
            keepPace();
            follow();
            try { Thread.sleep(STEP_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        } while (SystemClock.uptimeMillis() < end);
    }

    /**
     * Lets the TV's other loopers (the player's threads and the decoder's among them) run what is
     * due by the TV's clock before it moves on, as a TV's threads keep up with its clock however
     * busy the machine that runs it is.
     */
    private static void keepPace() {
        for (int round = 0; round < 3; round++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l == Looper.getMainLooper() || !l.getThread().isAlive()) continue;
                CountDownLatch done = new CountDownLatch(1);
                if (!new Handler(l).post(done::countDown)) continue;
                try { done.await(1, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    /** Pumps until some text on screen contains the given text, at most ms; true when it showed. */
    public boolean waitFor(String text, long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            for (String t : texts()) if (t.contains(text)) return true;
            if (SystemClock.uptimeMillis() >= end) return false;
            pump(200);
        }
    }

    /** The resumed activity on top, or null when the app is not on screen. */
    public Activity activity() {
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        return top != null && top.state == RESUMED ? top.activity : null;
    }

    /** The texts a viewer sees: every shown, unclipped TextView of the screen's windows, the top window first, then a toast. */
    public List<String> texts() {
        follow();
        List<String> out = new ArrayList<>();
        List<View> roots = screen();
        for (int i = roots.size() - 1; i >= 0; i--) collect(roots.get(i), out);
        if (toastText != null && SystemClock.uptimeMillis() < toastUntil) out.add(toastText);
        return out;
    }

    /** What has the key focus: the texts inside the focused view, else its description or class. */
    public String focus() {
        View root = keyWindow();
        View f = root == null ? null : root.findFocus();
        if (f == null) return "";
        List<String> t = new ArrayList<>();
        collect(f, t);
        if (!t.isEmpty()) return String.join(" / ", t);
        if (f.getContentDescription() != null) return f.getContentDescription().toString();
        return f.getClass().getSimpleName();
    }

    /** Saves the screen as a PNG: each of the screen's windows, bottom first, with the dim of a dialog. */
    public void screenshot(File png) {
        follow();
        Point size = new Point();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        Bitmap bmp = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);
        List<View> roots = screen();
        // The window manager dims once, under the top-most window that asks for it.
        View dimmed = null;
        for (View root : roots) {
            if ((attrs(root).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) dimmed = root;
        }
        for (View root : roots) {
            WindowManager.LayoutParams lp = attrs(root);
            if (root == dimmed) canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            Rect frame = new Rect();
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, size.x, size.y),
                    lp.x, lp.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        bmp.recycle();
    }

    // ---- the host's part ----

    /**
     * Robolectric's native graphics looks up its JNI class references (java.nio buffers) on first
     * use and aborts the JVM if that lookup fails on an app thread; doing it once here, on the
     * main thread, settles them before the app's image threads start.
     */
    private static void warmGraphics() {
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        b.copyPixelsToBuffer(ByteBuffer.allocate(b.getByteCount()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        try {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(
                    ByteBuffer.wrap(png.toByteArray())));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int code(String key) {
        Integer code = CODES.get(key);
        if (code == null) throw new IllegalArgumentException("no such key: " + key);
        return code;
    }

    /** A key of the remote: the D-pad's keys come from its D-pad, the others from its keys. */
    private static KeyEvent key(long down, long time, int action, int code, int repeat) {
        boolean dpad = code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER;
        return new KeyEvent(down, time, action, code, repeat, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                dpad ? InputDevice.SOURCE_DPAD : InputDevice.SOURCE_KEYBOARD);
    }

    /**
     * The display's part of a frame: steps the scroll animations of every shown view of the
     * screen's windows (as View.draw does through computeScroll), then tells the window's scroll
     * listeners when something scrolled (as ViewRootImpl.draw does).
     */
    private void frame() {
        for (View root : screen()) {
            ViewRootImpl vri = root.getViewRootImpl();
            scroll(root);
            Object info = ReflectionHelpers.getField(vri, "mAttachInfo");
            if (ReflectionHelpers.<Boolean>getField(info, "mViewScrollChanged")) {
                ReflectionHelpers.setField(info, "mViewScrollChanged", false);
                ReflectionHelpers.callInstanceMethod(root.getViewTreeObserver(), "dispatchOnScrollChanged");
            }
        }
    }

    private static void scroll(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        v.computeScroll();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) scroll(g.getChildAt(i));
        }
    }

    private void send(KeyEvent e) {
        View root = keyWindow();
        if (root == null) return;
        ViewRootImpl vri = root.getViewRootImpl();
        if (vri != null) vri.dispatchInputEvent(e);
    }

    /** Follows every activity and service start and stop the app asked for, then settles the lifecycles. */
    private void follow() {
        boolean again = true;
        while (again) {
            again = false;
            Intent i;
            while ((i = shadowApp.getNextStartedActivity()) != null) { startActivity(i); again = true; }
            while ((i = shadowApp.getNextStartedService()) != null) { startService(i); again = true; }
            while ((i = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> sc = services.remove(i.getComponent() == null ? "" : i.getComponent().getClassName());
                if (sc != null) { sc.destroy(); again = true; }
            }
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
                ServiceController<? extends Service> sc = it.next();
                if (shadowOf(sc.get()).isStoppedBySelf()) { it.remove(); sc.destroy(); again = true; }
            }
            if (settle()) again = true;
        }
        if (ShadowToast.shownToastCount() != toastCount) {
            toastCount = ShadowToast.shownToastCount();
            toastText = ShadowToast.getTextOfLatestToast();
            Toast t = ShadowToast.getLatestToast();
            toastUntil = SystemClock.uptimeMillis()
                    + (t != null && t.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
        }
        focusWindows();
    }

    private void startActivity(Intent intent) {
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
            installSources = true;
            System.out.println("(the TV's settings screen, over the app: " + intent.getAction() + " "
                    + intent.getDataString() + "; ok allows installing, back returns)");
            return;
        }
        Class<?> cls = component(intent, true);
        if (cls == null) return;
        int f = intent.getFlags();
        if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (f & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Entry e : stack) e.activity.finish();
        } else {
            Entry found = null;
            for (int k = stack.size() - 1; k >= 0 && found == null; k--) {
                Entry e = stack.get(k);
                if (e.activity.getClass() == cls && !e.activity.isFinishing()) found = e;
            }
            boolean top = found != null && found == stack.get(stack.size() - 1);
            if (found != null && (f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int k = stack.indexOf(found) + 1; k < stack.size(); k++) stack.get(k).activity.finish();
                if ((f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) { newIntent(found, intent); return; }
                found.activity.finish();
            } else if (found != null && ((f & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                    || (top && (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))) {
                newIntent(found, intent);
                return;
            }
        }
        pauseAll();
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
        Entry e = new Entry(c);
        stack.add(e);
        known.add(e.activity);
        c.create();
    }

    private void newIntent(Entry e, Intent intent) {
        if (e.state == RESUMED) { e.controller.pause(); e.state = PAUSED; }
        e.controller.newIntent(intent);
        stack.remove(e);
        stack.add(e);
    }

    private void pauseAll() {
        for (Entry e : stack) if (e.state == RESUMED) { e.controller.pause(); e.state = PAUSED; }
    }

    /**
     * Brings the lifecycles in line with the stack as Android does: the others pause, the top
     * live activity resumes, then the others stop and the finished ones are destroyed.
     */
    private boolean settle() {
        boolean changed = false;
        Entry top = null;
        for (int k = stack.size() - 1; k >= 0 && top == null && !installSources; k--) {
            if (!stack.get(k).activity.isFinishing()) top = stack.get(k);
        }
        for (Entry e : stack) {
            if (e != top && e.state == RESUMED) { e.controller.pause(); e.state = PAUSED; changed = true; }
        }
        if (top != null && top.state != RESUMED) {
            if (top.state == CREATED) top.controller.start().postCreate(null);
            else if (top.state == STOPPED) top.controller.restart();
            top.state = PAUSED;
            if (!top.activity.isFinishing()) {
                top.controller.resume();
                if (!top.visible) top.controller.visible();
                top.visible = true;
                top.controller.topActivityResumed(true);
                top.state = RESUMED;
            }
            changed = true;
        }
        for (Entry e : new ArrayList<>(stack)) {
            if (e == top) continue;
            if (e.state == PAUSED) { e.controller.stop(); e.state = STOPPED; changed = true; }
            if (e.activity.isFinishing()) {
                e.controller.destroy();
                stack.remove(e);
                changed = true;
            }
        }
        return changed;
    }

    /** Closes every activity, top first, and every service, as the end of the app's process would. */
    private void off() {
        for (int k = stack.size() - 1; k >= 0; k--) {
            Entry e = stack.get(k);
            try {
                if (e.state == RESUMED) e.controller.pause();
                if (e.state == RESUMED || e.state == PAUSED) e.controller.stop();
                e.controller.destroy();
            } catch (RuntimeException ignored) { } // what an earlier test left half-closed
        }
        stack.clear();
        for (ServiceController<? extends Service> sc : services.values()) {
            try { sc.destroy(); } catch (RuntimeException ignored) { }
        }
        services.clear();
    }

    private void startService(Intent intent) {
        Class<?> cls = component(intent, false);
        if (cls == null) return;
        ServiceController<? extends Service> sc = services.get(cls.getName());
        if (sc == null) {
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> created =
                    Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            sc = created;
            services.put(cls.getName(), sc);
        }
        sc.withIntent(intent).startCommand(0, ++startId);
    }

    /** The app's class an intent names or resolves to; null (and a note) when it leaves the app. */
    private Class<?> component(Intent intent, boolean activity) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = activity ? app.getPackageManager().resolveActivity(intent, 0)
                    : app.getPackageManager().resolveService(intent, 0);
            if (ri != null) {
                cn = activity ? new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)
                        : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
        }
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            System.out.println("(outside the app, not followed: " + intent
                    + (intent.getData() == null ? "" : " for " + intent.getDataString()) + ")");
            return null;
        }
        try {
            return Class.forName(cn.getClassName(), true, Tv.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The windows on screen, bottom first: the top activity's, its dialogs and popups, and app-wide ones. */
    private List<View> screen() {
        Activity top = activity();
        List<View> out = new ArrayList<>();
        if (top == null) return out;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getViewRootImpl() == null || root.getVisibility() != View.VISIBLE) continue;
            Activity owner = owner(root);
            if (owner == top || owner == null) out.add(root);
        }
        // By window type, the order of adding within one type, as the window manager stacks them.
        out.sort((a, b) -> Integer.compare(layer(a), layer(b)));
        return out;
    }

    private static int layer(View root) {
        int type = attrs(root).type;
        // An activity's own window lies under its dialogs even when a dialog was added first.
        return type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0
                : type < WindowManager.LayoutParams.FIRST_SUB_WINDOW ? 1
                : type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW ? 2 : 3;
    }

    private static WindowManager.LayoutParams attrs(View root) {
        return root.getViewRootImpl().mWindowAttributes;
    }

    private Activity owner(View root) {
        for (Activity a : known) {
            if (a.getWindow() != null && a.getWindow().peekDecorView() == root) return a;
        }
        Context c = root.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The top window that takes keys. */
    private View keyWindow() {
        List<View> roots = screen();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View r = roots.get(i);
            if ((attrs(r).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return r;
        }
        return null;
    }

    /** Gives window focus to the key window and takes it from every other, as the window manager does. */
    private void focusWindows() {
        View target = keyWindow();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ViewRootImpl vri = root.getViewRootImpl();
            if (vri == null) continue;
            boolean want = root == target;
            if (root.hasWindowFocus() != want) ((ShadowViewRootImpl) Shadow.extract(vri)).callWindowFocusChanged(want);
        }
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown() || alpha(v) < 0.05f) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static float alpha(View v) {
        float a = 1f;
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) a *= x.getAlpha();
        return a;
    }
}
