package ink.pengfei.lvguo;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import ink.pengfei.lvguo.ui.widget.HScrollRow;

import org.robolectric.util.ReflectionHelpers;

/**
 * The display's part of each frame, which the Tv host leaves out between screenshots: steps the
 * scroll animations of every shown view (as View.draw does through computeScroll) and then tells
 * the window's scroll listeners when something scrolled (as ViewRootImpl.draw does). Also the
 * viewer's way from a fresh launch to the home rails, and where the focus sits on home.
 */
final class Display {
    private Display() {}

    /**
     * From a fresh launch to the home rails, as a viewer does: agrees to the usage consent (backing
     * out of any prompt over it) and puts off the first-visit login prompt when it shows.
     */
    static void home(Tv tv) {
        tv.pump(500);
        for (int i = 0; i < 3 && !tv.focus().equals("同意并继续"); i++) tv.press("back");
        tv.press("ok");
        waitFor(tv, "今日热播 Top 10", 8000);
        run(tv, 600);
        if (tv.texts().contains("暂不登录，直接看")) press(tv, "back", 400);
    }

    /** Up from the home rails to the top nav, along it to the named item, and OK. */
    static void topNav(Tv tv, String item) {
        for (int i = 0; i < 20 && !rail(tv).isEmpty(); i++) press(tv, "up", 100);
        for (int i = 0; i < 8 && !tv.focus().equals(item); i++) press(tv, "right", 100);
        press(tv, "ok", 300);
    }

    /** Down the home rails until the focus is on the named one; false when it is not reached. */
    static boolean toRail(Tv tv, String name) {
        for (int i = 0; i < 20 && !rail(tv).equals(name); i++) {
            String from = rail(tv);
            press(tv, "down", 100);
            for (int w = 0; w < 20 && rail(tv).equals(from); w++) run(tv, 100);
            if (rail(tv).equals(from)) return false;
        }
        return rail(tv).equals(name);
    }

    /** Along the focused rail to the card of the named title; false when it is not there. */
    static boolean toCard(Tv tv, String title) {
        for (String key : new String[]{"left", "right"}) {
            for (int i = 0; i < 25 && !tv.focus().startsWith(title); i++) {
                String from = tv.focus();
                press(tv, key, 100);
                if (tv.focus().equals(from)) break;
            }
        }
        return tv.focus().startsWith(title);
    }

    /** Lets ms of TV time pass frame by frame. */
    static void run(Tv tv, long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        do {
            frame();
            tv.pump(40);
        } while (SystemClock.uptimeMillis() < end);
        frame();
    }

    /** Presses a key, then lets ms pass frame by frame. */
    static void press(Tv tv, String key, long ms) {
        tv.press(key);
        run(tv, ms);
    }

    /**
     * Presses a D-pad key as the remote's D-pad does (source DPAD; Tv.press sends keyboard keys,
     * which a text field keeps to itself), then lets ms pass frame by frame.
     */
    static void dpad(Tv tv, String key, long ms) {
        int code = key.equals("up") ? KeyEvent.KEYCODE_DPAD_UP : key.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                : key.equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        ViewRootImpl vri = tv.activity().getWindow().getDecorView().getViewRootImpl();
        long down = SystemClock.uptimeMillis();
        vri.dispatchInputEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD));
        tv.pump(80);
        vri.dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD));
        run(tv, ms);
    }

    /** Lets frames pass until some text on screen contains the given text, at most ms; true when it showed. */
    static boolean waitFor(Tv tv, String text, long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            for (String t : tv.texts()) if (t.contains(text)) return true;
            if (SystemClock.uptimeMillis() >= end) return false;
            run(tv, 120);
        }
    }

    /** The heading of the home rail that holds the focus, or "" when the focus is on no rail. */
    static String rail(Tv tv) {
        View v = tv.activity() == null ? null : tv.activity().getWindow().getDecorView().findFocus();
        while (v != null && !(v.getTag() instanceof HScrollRow)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v == null ? "" : ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
    }

    private static void frame() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ViewRootImpl vri = root.getViewRootImpl();
            if (vri == null) continue;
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
}
