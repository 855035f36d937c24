/*
 * Presents the host's single shared feed view as a page, passing show, hide and focus events to
 * the host.
 */
package ink.pengfei.lvguo.ui.page;

import android.view.View;
import android.view.ViewGroup;

import ink.pengfei.lvguo.ui.Page;

/**
 * Feed 页：复用宿主持有的同一个 FeedView 实例，不重新创建。
 */
public final class FeedPage extends Page {

    @Override
    protected View build() {
        // A View can have only one parent, so adding it while still attached elsewhere would throw
        // IllegalStateException.
        View feed = host.feedView();
        // 若已挂在其他父容器上，先移除再交给本页。
        if (feed.getParent() instanceof ViewGroup) {
            ((ViewGroup) feed.getParent()).removeView(feed);
        }
        return feed;
    }

    @Override
    public void onShow() {
        host.showFeed();
    }

    @Override
    public void onHide() {
        host.hideFeed();
    }

    @Override
    public void focusFirst() {
        host.focusFeed();
    }

    @Override
    public boolean returnToTop() {
        // 纵向回退由 Feed 自己处理。
        return false;
    }
}
