/*
 * Base for screens hosted by RootActivity. attach stores the host as both host and context before
 * calling the subclass's build, so build can rely on both. The lifecycle hooks default to no-ops.
 * Two walks over the root view tree save and restore scroll offsets and jump back to the top.
 */
package ink.pengfei.lvguo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ink.pengfei.lvguo.ui.page.DetailPage;
import ink.pengfei.lvguo.ui.page.FeedPage;

import java.util.IdentityHashMap;
import java.util.Map;

/** 一个页面。 */
public abstract class Page {
    protected RootActivity host;
    protected Context ctx;
    public View root;

    /** 宿主挂入页面时建视图。 */
    final public void attach(RootActivity host) {
        this.host = host;
        this.ctx = host;
        root = build();
        // 页面背景透明；DetailPage 与 FeedPage 例外，保留自己的背景。
        if (!(this instanceof DetailPage) && !(this instanceof FeedPage)) {
            root.setBackgroundColor(0x00000000);
        }
    }

    protected abstract View build();

    /** 切入时回调。默认空。 */
    public void onShow() {}
    /** 隐藏时回调。默认空。 */
    public void onHide() {}
    /** 返回键分发给页面，返回 true=页面已处理。默认 false。 */
    public boolean onBack() { return false; }
    /** 把焦点落到本页首个可聚焦元素。默认空。 */
    public void focusFirst() {}

    /** 绑定底部 Tab 栏序号。默认空。 */
    public void bindNav(int navIndex) {}

    /** 记录本页所有滚动容器的滚动位置，返回的 Runnable 把它们恢复原状。 */
    public Runnable rememberScroll() {
        // The map is keyed by identity, so views match as instances rather than by equals. The
        // returned Runnable scrolls those same objects back to the captured x and y.
        Map<View, int[]> positions = new IdentityHashMap<>();
        remember(root, positions);
        return () -> {
            for (Map.Entry<View, int[]> entry : positions.entrySet()) {
                entry.getKey().scrollTo(entry.getValue()[0], entry.getValue()[1]);
            }
        };
    }

    private void remember(View v, Map<View, int[]> positions) {
        // Only the two scroll view types are recorded, but recursion still enters them, so nested
        // scrollers are saved too.
        if (v instanceof android.widget.ScrollView
                || v instanceof android.widget.HorizontalScrollView) {
            positions.put(v, new int[] { v.getScrollX(), v.getScrollY() });
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) remember(g.getChildAt(i), positions);
        }
    }

    /** 若内容向下滚过，则回顶并把焦点落到第一项。返回是否确实回顶。 */
    public boolean returnToTop() {
        android.widget.ScrollView sv = findScrolled(root);
        if (sv == null) return false;      // 已在顶，什么都不做
        focusFirst();
        // Posted, so the smooth scroll starts on a later message-loop pass, after focusFirst has
        // run.
        sv.post(() -> sv.smoothScrollTo(0, 0));
        return true;
    }

    private android.widget.ScrollView findScrolled(View v) {
        // Depth-first, this returns the first vertical ScrollView with a positive offset; a
        // scroller at 0 is passed over and its children are searched.
        if (v instanceof android.widget.ScrollView && v.getScrollY() > 0) return (android.widget.ScrollView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.ScrollView f = findScrolled(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
