package ink.pengfei.lvguo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ink.pengfei.lvguo.ui.widget.HScrollRow;

/** The viewer's way from a fresh launch to the home rails and along them, and where the focus sits on home. */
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
        tv.waitFor("今日热播 Top 10", 8000);
        tv.pump(600);
        if (tv.texts().contains("暂不登录，直接看")) tv.press("back", 400);
    }

    /** Up from the home rails to the top nav, along it to the named item, and OK. */
    static void topNav(Tv tv, String item) {
        for (int i = 0; i < 20 && !rail(tv).isEmpty(); i++) tv.press("up", 100);
        for (int i = 0; i < 8 && !tv.focus().equals(item); i++) tv.press("right", 100);
        tv.press("ok", 300);
    }

    /** Down the home rails until the focus is on the named one; false when it is not reached. */
    static boolean toRail(Tv tv, String name) {
        for (int i = 0; i < 20 && !rail(tv).equals(name); i++) {
            String from = rail(tv);
            tv.press("down", 100);
            for (int w = 0; w < 20 && rail(tv).equals(from); w++) tv.pump(100);
            if (rail(tv).equals(from)) return false;
        }
        return rail(tv).equals(name);
    }

    /** Along the focused rail to the card of the named title; false when it is not there. */
    static boolean toCard(Tv tv, String title) {
        for (String key : new String[]{"left", "right"}) {
            for (int i = 0; i < 25 && !tv.focus().startsWith(title); i++) {
                String from = tv.focus();
                tv.press(key, 100);
                if (tv.focus().equals(from)) break;
            }
        }
        return tv.focus().startsWith(title);
    }

    /** The heading of the home rail that holds the focus, or "" when the focus is on no rail. */
    static String rail(Tv tv) {
        View v = tv.activity() == null ? null : tv.activity().getWindow().getDecorView().findFocus();
        while (v != null && !(v.getTag() instanceof HScrollRow)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v == null ? "" : ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
    }
}
