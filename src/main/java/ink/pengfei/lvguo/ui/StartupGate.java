/*
 * A one-shot static latch between the home screen and the splash. watch and drawn both take the
 * listener and clear it under the class lock, then call it outside the lock, so it fires once
 * whichever comes first.
 */
package ink.pengfei.lvguo.ui;

/**
 * “首页首帧画出”信号。StartupActivity 监听它来决定何时结束品牌闪屏。
 */
final class StartupGate {
    private StartupGate() {}

    interface Listener { void onDrawn(); }

    private static boolean drawn;
    private static Listener listener;

    /** 每次启动序列开始前复位。 */
    static synchronized void reset() { drawn = false; listener = null; }

    /** 注册监听；若信号已经发生，立即触发。 */
    static void watch(Listener l) {
        boolean fire;
        synchronized (StartupGate.class) {
            listener = l;
            fire = drawn;
            if (fire) listener = null;
        }
        if (fire) l.onDrawn();
    }

    /**
     * Detaches only the listener passed in, leaving a newer registration in place.
     */
    static synchronized void clear(Listener l) { if (listener == l) listener = null; }

    /** 首页首帧画出时调用，只生效一次（幂等）。 */
    static void drawn() {
        Listener l;
        synchronized (StartupGate.class) {
            if (drawn) return;
            drawn = true;
            l = listener;
            listener = null;
        }
        if (l != null) l.onDrawn();
    }
}
