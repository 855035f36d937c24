package ink.pengfei.lvguo.ui.page;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.ui.Page;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.CardGrid;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;
import ink.pengfei.lvguo.ui.widget.PosterCard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A poster grid made of whatever a source hands over a chunk at a time.
 *
 * The grid grows as the user nears its end instead of loading every poster up
 * front. It is generic over a {@link Source}, so any list that can be produced
 * in chunks can be shown here.
 */
public class ListPage extends Page {
    /** One slice of a list. {@code next} is the offset to ask for after it. */
    public static final class Chunk {
        public final List<Series> items;
        public final int next;
        /** False marks the last slice, so the page stops asking. */
        public final boolean more;

        public Chunk(List<Series> items, int next, boolean more) {
            this.items = items;
            this.next = next;
            this.more = more;
        }
    }

    /**
     * Produces one slice. Runs on the IO executor and may throw; the page turns
     * a failure into a hint instead of a crash.
     */
    public interface Source {
        Chunk load(int offset) throws Exception;
    }

    /** Dresses and wires one card as it is bound. Optional. */
    public interface Binder {
        void bind(PosterCard card, Series series);
    }

    private final String title;
    private final Source source;
    private final Binder binder;

    private CardGrid grid;
    private TextView count;
    private TextView status;
    private ScrollView scroll;

    private int cursor;
    private boolean more = true;
    private boolean loading;
    private boolean started;
    /** Captured by each load so a result meant for another list can be told apart. */
    private int generation;
    private final Set<String> seen = new HashSet<>();

    public ListPage(String title, Source source, Binder binder) {
        this.title = title;
        this.source = source;
        this.binder = binder;
    }

    /** A page over a list already held whole, delivered as a single final chunk. */
    public static ListPage of(String title, List<Series> items, Binder binder) {
        // The source ignores the offset and copies the whole list on each call. Because more is
        // false it is asked only once, and next equals the list size.
        return new ListPage(title, offset -> new Chunk(new ArrayList<>(items),
                items.size(), false), binder);
    }

    @Override protected View build() {
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Ui.BG);
        root.setTag("ListPage");

        scroll = new FocusScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);

        LinearLayout body = Ui.column(ctx);
        Ui.padding(body, 64, 40, 64, 48);
        // Let a poster's focus ring and scale escape into the padding instead of
        // being shaved off by clipping.
        body.setClipChildren(false);

        LinearLayout head = Ui.row(ctx);
        head.setGravity(Gravity.BOTTOM);
        head.addView(Ui.text(ctx, title, 28, Ui.TEXT, true));
        count = Ui.text(ctx, "", 15, Ui.TEXT_3, false);
        LinearLayout.LayoutParams cl = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, -2);
        cl.leftMargin = Ui.dp(ctx, 14);
        cl.bottomMargin = Ui.dp(ctx, 4);
        head.addView(count, cl);
        body.addView(head, Ui.lp(-1, -2));
        // Hint on how to leave the page.
        LinearLayout.LayoutParams hl = Ui.lp(-2, -2);
        hl.topMargin = Ui.dp(ctx, 6);
        body.addView(Ui.text(ctx, "按返回键回到上一页", 13, Ui.TEXT_3, false), hl);

        grid = new CardGrid(ctx, 104, 130, 18);
        grid.setLeftAligned(true);
        grid.setOnPick(host::openDetail);
        if (binder != null) grid.setOnBindCard(binder::bind);
        // This callback and the scroll listener below can both fire repeatedly. load() drops calls
        // while one is in flight or the list is finished, so repeats are harmless.
        grid.setOnNearEnd(this::load);
        LinearLayout.LayoutParams gl = Ui.lp(-1, -2);
        gl.topMargin = Ui.dp(ctx, 24);
        body.addView(grid, gl);

        status = Ui.text(ctx, "", 14, Ui.TEXT_3, false);
        status.setGravity(Gravity.CENTER);
        Ui.padding(status, 0, 18, 0, 0);
        body.addView(status, Ui.lp(-1, -2));

        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        // Load ahead once the bottom is within 500dp.
        Ui.onScrollWhileAttached(scroll, () -> {
            View inner = scroll.getChildAt(0);
            if (inner == null) return;
            // Pixels left below the viewport. For example, content 3000 tall, scrolled 1800, in a
            // 1080 viewport leaves 120, which is under 500dp and triggers a load.
            int remaining = inner.getHeight() - scroll.getScrollY() - scroll.getHeight();
            if (remaining < Ui.dp(ctx, 500)) load();
        });
        return root;
    }

    @Override public void onShow() {
        // Only the first show starts loading; later shows keep what was already fetched.
        if (started) return;
        started = true;
        grid.showLoading();
        load();
    }

    private void load() {
        if (loading || !more) return;
        loading = true;
        // Generation and offset are captured before the background run, so the result is checked
        // against the state it was requested from.
        final int gen = generation;
        final int at = cursor;
        App.io().execute(() -> {
            try {
                Chunk chunk = source.load(at);
                host.runOnUiThread(() -> {
                    if (gen != generation) return; // a newer list has taken over
                    // loading is cleared before the trailing load() below; otherwise the guard
                    // would drop that call.
                    loading = false;
                    cursor = chunk.next;
                    more = chunk.more;

                    List<Series> fresh = new ArrayList<>();
                    for (Series s : chunk.items) {
                        // Items without an id are dropped, and an id already shown in an earlier
                        // chunk is skipped, so overlapping chunks never duplicate a card.
                        if (s.seriesId != null && seen.add(s.seriesId)) fresh.add(s);
                    }
                    // Read before appending, so focus is given only when the first cards arrive
                    // and not on every later chunk.
                    boolean empty = grid.count() == 0;
                    grid.append(fresh);
                    // The total appears only once the source reports no more, since until then it
                    // would be partial.
                    count.setText(more ? "" : "共 " + seen.size() + " 部");
                    status.setText(seen.isEmpty() ? "这里还没有内容"
                            : more ? "" : "已经到底了");
                    if (empty && grid.count() > 0) grid.focusFirst();

                    // Keep fetching while a chunk added nothing new or fewer
                    // than 30 titles are shown.
                    if (more && (fresh.isEmpty() || seen.size() < 30)) load();
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    if (gen != generation) return;
                    // more and cursor are left as they were, so the next scroll or near-end signal
                    // retries the same offset.
                    loading = false;
                    grid.finishLoading();
                    status.setText("加载失败，稍后再试");
                });
            }
        });
    }

    /**
     * Take a card out of the page without reloading it. Closes the overlay once
     * nothing is left.
     */
    public void remove(String seriesId) {
        // There is no grid before build(). An id not on the page is ignored.
        if (grid == null || !seen.remove(seriesId)) return;
        grid.remove(seriesId);
        count.setText(more ? "" : "共 " + seen.size() + " 部");
        if (seen.isEmpty()) {
            status.setText("这里还没有内容");
            host.closeOverlay();
        }
    }

    @Override public void focusFirst() {
        if (grid != null && grid.count() > 0) grid.focusFirst();
    }
}
