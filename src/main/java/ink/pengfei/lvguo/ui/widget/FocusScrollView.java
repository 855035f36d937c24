package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that, whenever focus moves to a descendant, scrolls after the
 * next layout pass so the focused view becomes visible.
 */
public class FocusScrollView extends ScrollView {

    public FocusScrollView(Context c) {
        super(c);
        setSmoothScrollingEnabled(true);
    }

    /** Subclasses may disable the default focus-scroll behaviour. */
    protected boolean shouldScrollOnFocus(View focused) {
        return true;
    }

    /**
     * Disables ScrollView's own scrolling on focus changes; scrolling is done
     * explicitly through the superclass delta below.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Returning 0 stops ScrollView's built-in focus scrolling. The real delta is taken from
        // super directly in the methods below.
        return 0;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (focused != null && shouldScrollOnFocus(focused)) {
            // Posted so the focused view's position is read after the next layout pass.
            post(() -> scrollFocusedChildIntoView(focused));
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        // The rect is converted to this view's coordinates. Returns false when no scroll is
        // needed, and jumps instead of animating when immediate is true.
        if (child == null || rect == null)
            return false;
        Rect childRect = new Rect(rect);
        offsetDescendantRectToMyCoords(child, childRect);
        int delta = super.computeScrollDeltaToGetChildRectOnScreen(childRect);
        if (delta == 0)
            return false;
        if (immediate)
            scrollBy(0, delta);
        else
            smoothScrollBy(0, delta);
        return true;
    }

    /** Smoothly scrolls so that the given descendant is fully visible. */
    public void scrollFocusedChildIntoView(View focused) {
        // The posted call may run after the view was removed or moved elsewhere, so views no
        // longer under this one are ignored.
        if (focused == null || !shouldScrollOnFocus(focused) || !isDescendant(focused))
            return;
        Rect focusOnScreen = new Rect(0, 0, focused.getWidth(), focused.getHeight());
        offsetDescendantRectToMyCoords(focused, focusOnScreen);
        int delta = super.computeScrollDeltaToGetChildRectOnScreen(focusOnScreen);
        if (delta != 0)
            smoothScrollBy(0, delta);
    }

    /**
     * Walks up the parents. Returns false if the chain hits null or a non-View parent before
     * reaching this view.
     */
    private boolean isDescendant(View target) {
        View current = target;
        while (current != null && current != this) {
            if (!(current.getParent() instanceof View)) {
                return false;
            }
            current = (View) current.getParent();
        }
        return current == this;
    }
}
