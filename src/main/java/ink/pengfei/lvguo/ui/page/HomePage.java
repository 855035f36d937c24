package ink.pengfei.lvguo.ui.page;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.PlaybackHostActivity;
import ink.pengfei.lvguo.PlayerActivity;
import ink.pengfei.lvguo.media.PlaybackWarmup;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Browse;
import ink.pengfei.lvguo.net.Catalog;
import ink.pengfei.lvguo.net.OtherSources;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.Page;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.GlassMenu;
import ink.pengfei.lvguo.ui.widget.HScrollRow;
import ink.pengfei.lvguo.ui.widget.HeroBanner;
import ink.pengfei.lvguo.ui.widget.MoreCard;
import ink.pengfei.lvguo.ui.widget.NfCard;

import java.util.List;

/**
 * Home page: a full-bleed hero at the top, with the rails rendered as
 * transparent overlay cards below it.
 */
public class HomePage extends Page {

    /** Hero height. */
    private static final int HERO_DP = 236;

    /** Maximum number of cards in a regular rail. */
    private static final int ROW_MAX = 20;

    private HeroBanner hero;
    private ScrollView scroll;
    private LinearLayout column;

    /** Chip bar (zones + category). */
    private LinearLayout bar;
    private final List<TextView> chips = new java.util.ArrayList<>();
    private TextView categoryChip;
    private GlassMenu categoryMenu;
    private TextView searchButton;
    private TextView phoneButton;

    /** Home zones: {key, label}. */
    private static final String[][] ZONES = {
            {"human", "真人剧"}, {"comic_series_rank", "漫剧"},
            {"ai_playlet", "AI剧"}, {"series_album", "系列剧"},
    };
    /** How many zones get their own pill; the rest live in the 类别 dropdown. */
    private static final int PILL_ZONES = 2;
    private String zone = "";

    private TextView title, meta, intro, eyebrow;
    private LinearLayout info;
    private boolean billboardFromUser;
    private boolean started;
    private String shownId = "";
    private final java.util.Set<String> detailFilled = new java.util.HashSet<>();
    /** Generation guard so rails built for a previous zone are dropped. */
    private int generation;

    // --- Rows ----------------------------------------------------------------
    private static final class RowSpec {
        final String zone, board, title;
        final boolean top10;
        RowSpec(String z, String b, String t, boolean top10) {
            zone = z; board = b; title = t; this.top10 = top10;
        }
        String key() { return zone + "|" + board; }
    }

    private static final RowSpec[] ALL_ROWS = {
            new RowSpec("all", "ranklist_hot_play_sc", "今日热播 Top 10", true),
            new RowSpec("all", "ranklist_hot_sc", "为你推荐", false),
            new RowSpec("all", "ranklist_new_rank_sc", "新剧上线", false),
            new RowSpec("all", "ranklist_must_watch", "口碑必看", false),
            new RowSpec("comic_series_rank", "comic_series_hot_rank", "漫剧推荐", false),
            new RowSpec("xifan", "", "西饭 · 都市热播", false),
            new RowSpec("all", "ranklist_hot_search_sc", "大家都在搜", false),
            new RowSpec("human", "human_hot_play", "真人剧热播", false),
            new RowSpec("all", "ranklist_chase_update", "正在追更", false),
            new RowSpec("series_album", "series_album_new_rank", "系列剧新季", false),
            new RowSpec("hema", "", "河马 · 免费短剧", false),
            new RowSpec("ai_playlet", "ai_playlet_hot_sc", "AI剧推荐", false),
            new RowSpec("all", "ranklist_followed", "收藏最多", false),
            new RowSpec("all", "ranklist_prestige", "臻果精选", false),
            new RowSpec("all", "ranklist_subscribe", "即将上线", false),
    };
    private final List<Object[]> rows = new java.util.ArrayList<>(); // {spec, section, row, loaded}
    /** Cross-page rank cache so revisits paint instantly. */
    private static final java.util.Map<String, List<Series>> CACHE = new java.util.HashMap<>();

    private LinearLayout favSection, continueSection;
    private HScrollRow favRow, continueRow;
    /** Re-renders the library rows the instant the store changes. */
    private final Store.Listener libraryListener = () -> {
        // Store changes while the page is hidden are skipped. onShow calls renderLibrary again
        // when the page returns.
        if (root != null && root.isShown()) renderLibrary();
    };

    @Override
    protected View build() {
        FrameLayout root = new FrameLayout(ctx);
        root.setClipChildren(true); // keep the preview window inside the hero
        hero = new HeroBanner(ctx, dp(HERO_DP));
        root.addView(hero, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(HERO_DP), Gravity.TOP));

        scroll = new ScrollView(ctx) {
            // Rows arrive asynchronously; never let a focus/relayout pull the
            // list under the user's finger. Scrolling stays under our control.
            @Override
            protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
                return 0;
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFocusable(false);
        scroll.setClipChildren(false);
        // Content slides up under the hero with a fade (not a hard edge).
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(dp(14));
        column = Ui.column(ctx);
        column.setClipChildren(false);
        column.setPadding(0, dp(6), 0, dp(260)); // bottom spacer lifts the last rail
        scroll.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Rails start right below the hero.
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The scroll view starts at the hero's bottom edge. Its content fades under the hero
        // instead of covering it.
        scrollLp.topMargin = dp(HERO_DP);
        root.addView(scroll, scrollLp);
        // Load rows the moment they are scrolled near.
        Ui.onScrollWhileAttached(scroll, this::loadVisibleRows);
        return root;
    }

    private View buildHeader() {
        // Zones only.
        bar = Ui.row(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(44), dp(4), dp(48), 0);
        bar.setClipChildren(false);
        chips.clear();
        chips.add(chip("全部", ""));
        for (int i = 0; i < PILL_ZONES; i++) chips.add(chip(ZONES[i][1], ZONES[i][0]));
        categoryChip = chip("类别 ▾", null);
        categoryChip.setOnClickListener(v -> categoryMenu.show(0));
        chips.add(categoryChip);
        for (TextView c : chips) {
            LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    dp(34));
            lp.rightMargin = dp(8);
            bar.addView(c, lp);
        }
        // The first and last chips point focus at themselves, so Left/Right cannot leave the bar.
        chips.get(0).setNextFocusLeftId(chips.get(0).getId());
        categoryChip.setNextFocusRightId(categoryChip.getId());
        paintChips();
        return bar;
    }

    private List<TextView> allChips() {
        List<TextView> all = new java.util.ArrayList<>(chips);
        if (searchButton != null) all.add(searchButton);
        if (phoneButton != null) all.add(phoneButton);
        return all;
    }

    private TextView chip(String text, String tag) {
        TextView t = Ui.text(ctx, text, 14, Ui.TEXT_2, false);
        t.setId(View.generateViewId());
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        // Pills own their focus paint; the default focus highlight is disabled
        // where the API level allows.
        t.setFocusable(true);
        t.setCompoundDrawablePadding(dp(6));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            t.setDefaultFocusHighlightEnabled(false);
        }
        Ui.padding(t, 16, 0, 16, 0);
        t.setTag(tag);
        t.setOnFocusChangeListener((v, f) -> paintChips());
        if (tag != null) t.setOnClickListener(v -> selectZone(tag));
        return t;
    }

    private void paintChips() {
        for (TextView c : allChips()) {
            // Buttons whose tag is not a zone string must not match ""
            // and light up as if they were the 全部 pill.
            boolean selected = (c.getTag() instanceof String && c.getTag().equals(zone))
                    || (c == categoryChip && isCategoryZone(zone));
            boolean foc = c.hasFocus();
            c.setBackground(Ui.pill(ctx, foc ? Ui.FOCUS_FILL
                    : (selected ? 0x47FFFFFF : 0x1FFFFFFF)));
            c.setTextColor(foc ? Ui.ON_FOCUS : (selected ? android.graphics.Color.WHITE : Ui.TEXT_2));
            Ui.tintIcons(c, foc ? Ui.ON_FOCUS : (selected ? android.graphics.Color.WHITE : Ui.TEXT_2));
            c.setTypeface(android.graphics.Typeface.defaultFromStyle(
                    foc || selected ? Typeface.BOLD : Typeface.NORMAL));
        }
        if (categoryChip != null) {
            String label = "类别 ▾";
            for (int i = PILL_ZONES; i < ZONES.length; i++)
                if (ZONES[i][0].equals(zone)) label = ZONES[i][1] + " ▾";
            categoryChip.setText(label);
        }
    }

    private static boolean isCategoryZone(String z) {
        for (int i = PILL_ZONES; i < ZONES.length; i++)
            if (ZONES[i][0].equals(z)) return true;
        return false;
    }

    private int dp(float v) {
        return Ui.dp(ctx, v);
    }

    private void selectZone(String z) {
        // A null tag means the 全部 pill, whose zone is "".
        if (z == null) z = "";
        // Picking the active zone again does nothing, so rails already loaded are not thrown away.
        if (z.equals(zone)) return;
        zone = z;
        paintChips();
        rebuildRows();
    }

    /**
     * Rebuilds the rail column for the selected zone. 全部 keeps the curated home;
     * any other zone builds the live rail list for that zone's boards.
     */
    private void rebuildRows() {
        // Each rebuild bumps the generation. Async work captures the value it started under, so
        // results that land after a later zone switch are dropped instead of being added to the
        // new column.
        final int gen = ++generation;
        column.removeAllViews();
        rows.clear();
        favSection = null;
        continueSection = null;
        favRow = null;
        continueRow = null;
        scroll.scrollTo(0, 0);
        billboardFromUser = false;
        shownId = "";
        if (zone.isEmpty()) {
            // 全部: continue watching + favorites + the curated boards.
            List<RowSpec> specs = new java.util.ArrayList<>();
            continueRow = new HScrollRow(ctx, 14);
            continueSection = section("继续观看", continueRow);
            favRow = new HScrollRow(ctx, 14);
            favSection = section("我的追剧", favRow);
            renderLibrary();
            for (RowSpec s : ALL_ROWS) specs.add(s);
            for (RowSpec s : specs) addRow(s);
            scroll.post(this::loadVisibleRows);
            return;
        }
        // A real content zone: load that zone's boards.
        final String z = zone;
        final String zn = zoneName(z);
        App.io().execute(() -> {
            // Network work, kept off the UI thread.
            List<String[]> boards;
            try {
                boards = Browse.zoneBoards(z);
            } catch (Exception e) {
                // A failed board lookup leaves the list empty. That falls through to the zone's
                // default board below.
                boards = new java.util.ArrayList<>();
            }
            // Top 10 = the zone's own 热播 board.
            java.util.List<RowSpec> spec = new java.util.ArrayList<>();
            java.util.List<RowSpec> rest = new java.util.ArrayList<>();
            java.util.List<RowSpec> tail = new java.util.ArrayList<>();
            for (String[] b : boards) {
                String title = b[1] == null ? "" : b[1];
                // Only the first 热播 board becomes the top-10 rail. Later ones go into rest.
                if (title.contains("热播") && spec.isEmpty()) {
                    spec.add(new RowSpec(z, b[0], zn + "热播 Top 10", true));
                } else if (title.contains("预约")) {
                    // 即将上线 sits last, like the home page does.
                    tail.add(new RowSpec(z, b[0], "即将上线", false));
                } else {
                    rest.add(new RowSpec(z, b[0], boardTitle(title), false));
                }
            }
            // Final order is the top-10 rail, then the other boards in server order, then the 预约
            // boards.
            spec.addAll(rest);
            spec.addAll(tail);
            if (spec.isEmpty()) {
                spec.add(new RowSpec(z, defaultBoard(z), zn + "推荐", false));
            }
            host.runOnUiThread(() -> {
                // The zone changed again, or the page lost its root, while the boards were
                // loading. These rails belong to a stale column, so they are discarded.
                if (gen != generation || root == null) return;
                for (RowSpec s : spec) addRow(s);
                scroll.post(this::loadVisibleRows);
            });
        });
    }

    /** Maps network board names to the rail titles shown on the home page. */
    private static String boardTitle(String t) {
        switch (t) {
            case "推荐榜": return "为你推荐";
            case "新剧榜": return "新剧上线";
            case "必看榜": return "口碑必看";
            case "热搜榜": return "大家都在搜";
            case "收藏榜": return "收藏最多";
            case "新季榜": return "新季上线";
            default: return t;
        }
    }

    private static String defaultBoard(String z) {
        switch (z) {
            case "human": return "human_hot_sc";
            case "comic_series_rank": return "comic_series_hot_rank";
            case "ai_playlet": return "ai_playlet_hot_sc";
            case "series_album": return "series_album_hot_sc";
            default: return "ranklist_hot_sc";
        }
    }

    private static String zoneName(String z) {
        for (String[] e : ZONES) if (e[0].equals(z)) return e[1];
        return "";
    }

    /** Builds a titled rail and returns its container (already added, hidden). */
    private LinearLayout section(String title, HScrollRow row) {
        LinearLayout sec = Ui.column(ctx);
        sec.setClipChildren(false);
        TextView t = Ui.text(ctx, title, 17, Ui.TEXT, true);
        t.setPadding(dp(48), 0, dp(48), dp(8));
        sec.addView(t, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(dp(45), 0, dp(48), 0);
        row.setClipToPadding(false);
        sec.addView(row, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(156)));
        LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(16);
        column.addView(sec, lp);
        // Starts hidden. Library sections are shown by renderLibrary only when they have cards,
        // and addRow shows its own.
        sec.setVisibility(View.GONE);
        // The row is kept as the section's tag. visibleSections, focusRow and focusFirst use it to
        // tell rails apart from other children.
        sec.setTag(row);
        return sec;
    }

    /** Appends a rail; it is loaded later, once it nears the viewport. */
    private void addRow(RowSpec spec) {
        HScrollRow row = new HScrollRow(ctx, 14);
        LinearLayout sec = section(spec.title, row);
        sec.setVisibility(View.VISIBLE);
        // Visible but transparent, so the section keeps real layout space and getTop() feeds the
        // load-distance check. It fades in once filled.
        sec.setAlpha(0f);
        // Entry layout is {spec, section, row, loaded}. The flag is a boolean[] so it can be
        // flipped in place.
        Object[] entry = {spec, sec, row, new boolean[] {false}};
        rows.add(entry);
    }

    /** Kicks off loads for rails within two viewports of what is on screen. */
    private void loadVisibleRows() {
        if (scroll == null) return;
        // Rails whose top sits within two viewports of the scroll position get loaded. The 400dp
        // floor covers the first call, before layout, when getHeight() is still 0. Example:
        // scrollY 0 and height 1080px means every section with top ≤ 2160px loads.
        int view = scroll.getScrollY() + Math.max(scroll.getHeight(), dp(400)) * 2;
        for (Object[] e : rows) {
            boolean[] loaded = (boolean[]) e[3];
            View s = (View) e[1];
            // The loaded flag is set before the request starts, so repeated scroll callbacks never
            // fire a second load for the same rail. It is never cleared within a generation.
            if (loaded[0] || s.getTop() > view) continue;
            // Setting the flag here, not when the data arrives, is what blocks the duplicate
            // requests while a load is still in flight.
            loaded[0] = true;
            loadRow((RowSpec) e[0], s, (HScrollRow) e[2]);
        }
    }

    /** Kicks off one rail's load (and the first rail drives the billboard). */
    private void loadRow(RowSpec spec, View sec, HScrollRow row) {
        List<Series> cached;
        // CACHE is static and written from io threads. Every read and write goes through its
        // monitor.
        synchronized (CACHE) { cached = CACHE.get(spec.key()); }
        if (cached != null) {
            fillRow(spec, sec, row, cached);
            return;
        }
        // Captured at request time and compared on the UI thread, so a rail from an older
        // generation is never filled.
        final int gen = generation;
        App.io().execute(() -> {
            List<Series> items = new java.util.ArrayList<>();
            try {
                // 西饭 and 河马 rails come from OtherSources starting at page 1. Every other rail asks
                // Browse for offset 0 with a fresh random session.
                if ("xifan".equals(spec.zone) || "hema".equals(spec.zone)) {
                    items.addAll(OtherSources.browse(spec.zone, spec.board, 1).items);
                } else {
                    items.addAll(Browse.rankIn(spec.zone, spec.board, 0,
                            java.util.UUID.randomUUID().toString()).items);
                }
            } catch (Exception ignored) {}
            // Cache only real rows: a transient failure must not freeze an
            // empty rail for the whole process lifetime.
            if (!items.isEmpty()) synchronized (CACHE) { CACHE.put(spec.key(), items); }
            host.runOnUiThread(() -> {
                if (gen != generation || root == null) return;
                fillRow(spec, sec, row, items);
            });
        });
    }

    private void fillRow(RowSpec spec, View sec, HScrollRow row, List<Series> items) {
        // An empty rail collapses to GONE. That pulls the sections below it up, so the load window
        // is checked again for rails that have now come into range.
        if (items.isEmpty()) {
            sec.setVisibility(View.GONE);
            scroll.post(this::loadVisibleRows);
            return;
        }
        // Rebuilding drops whatever is focused; it must be re-found afterwards.
        boolean refocus = row.hasFocusInside();
        row.clear();
        int rank = 0;
        // Top-10 rails stop at 10 cards. Others stop at ROW_MAX (20). The more-card is added after
        // the cap.
        int limit = spec.top10 ? 10 : ROW_MAX;
        for (Series s : items) {
            if (rank >= limit) break;
            rank++;
            NfCard c = new NfCard(ctx, s, spec.top10 ? rank : 0);
            // Top-10 cards show their rank in the meta line. Example: rail "今日热播 Top 10" at rank 3
            // gives "今日热播 · 第 3 名".
            String meta = spec.top10
                    ? spec.title.replace(" Top 10", "") + " · 第 " + rank + " 名"
                    : spec.title;
            bindCard(c, s, meta);
            c.setOnClickListener(v -> { hero.stopPreview(); host.openDetail(s); });
            row.add(c);
        }
        if (!items.isEmpty()) {
            row.add(moreCard(spec.title.replace(" Top 10", ""), rowSource(spec, items)));
        }
        // The first card's left neighbour is itself, so D-pad Left at the start of a rail does not
        // leave it.
        if (row.size() > 0) row.item(0).setNextFocusLeftId(row.item(0).getId());
        sec.animate().cancel();
        sec.animate().alpha(1f).setDuration(220).start();
        // Only the first rail to fill drives the hero, and only until the user focuses a card.
        // rebuildRows clears both flags so a new zone can take over.
        if (!billboardFromUser && shownId.isEmpty()) {
            showInfo(items.get(0), spec.title);
        }
        if (refocus && !row.focusRemembered()) row.focusFirst();
        maybeAutoFocus();
    }

    /** The closing card that opens the full list. */
    private View moreCard(String heading, ListPage page) {
        MoreCard c = new MoreCard(ctx, heading);
        c.setOnClickListener(v -> {
            hero.stopPreview();
            host.openList(page);
        });
        return c;
    }

    /** The paged full-list source behind a row. */
    private ListPage rowSource(RowSpec spec, List<Series> top) {
        String title = spec.title.replace(" Top 10", "");
        // Held in a one-element array so the paging lambda can replace it. Each later page reuses
        // the session the server returned last.
        final String[] sess = {java.util.UUID.randomUUID().toString()};
        if ("xifan".equals(spec.zone) || "hema".equals(spec.zone)) {
            return new ListPage(title, page -> {
                // OtherSources pages are clamped to at least 1, while Browse paging starts at 0.
                OtherSources.Page r = OtherSources.browse(spec.zone, spec.board, Math.max(1, page));
                return new ListPage.Chunk(r.items, r.next, r.more);
            }, null);
        }
        return new ListPage(title, page -> {
            Browse.Result r = Browse.rankIn(spec.zone, spec.board, page, sess[0]);
            if (r.session != null && !r.session.isEmpty()) sess[0] = r.session;
            return new ListPage.Chunk(r.items, r.next, r.more);
        }, null);
    }

    /**
     * Wires billboard sync, row snapping and playback warmup for one rail card.
     */
    private void bindCard(NfCard c, Series s, String metaText) {
        c.setOnFocused(() -> {
            billboardFromUser = true;
            showInfo(s, metaText);
            snapRow(c);
            PlaybackWarmup.schedule(s.seriesId);
        });
    }

    /** Smoothly scrolls the focused card's rail to the top of the list. */
    private void snapRow(View card) {
        // Walk up from the card to the section that lives in the scroll column.
        View child = card;
        // Climbs until the direct child of the column is reached. A card not under the column ends
        // at a non-View parent, and the check below returns without scrolling.
        while (child.getParent() instanceof View && child.getParent() != column) {
            child = (View) child.getParent();
        }
        if (child.getParent() != column) return;
        // The 6dp offset matches the column's top padding, so the snapped rail lines up where the
        // first rail sits.
        scroll.smoothScrollTo(0, Math.max(0, child.getTop() - dp(6)));
    }

    private void renderLibrary() {
        if (continueRow == null) return;
        // Id -> server series, so saved items render with full detail.
        java.util.Map<String, Series> index = new java.util.HashMap<>();
        // Full catalog, when cached.
        List<Series> catalog = Catalog.cached();
        if (catalog != null)
            for (Series s : catalog) index.put(s.seriesId, s);
        // --- 继续观看 -------------------------------------------------------
        boolean refocus = continueRow.hasFocusInside();
        continueRow.clear();
        java.util.Set<String> finished = Store.completedIds();
        int done = 0;
        Store.Item first = null;
        for (Store.Item it : Store.history()) {
            if (finished.contains(it.seriesId)) continue;
            // Skips series already watched through: the last episode is reached and either the
            // duration is unknown or the position is within 15 s of the end. Example: duration
            // 600000 ms, position 586000 ms is skipped.
            if (it.episodeCount > 0 && it.lastEpisode >= it.episodeCount
                    && (it.durationMs <= 0 || it.positionMs >= it.durationMs - 15000)) continue;
            // The post-increment lets exactly ROW_MAX (20) items through before breaking.
            if (done++ >= ROW_MAX) break;
            if (first == null) first = it;
            Series s = fromItem(it, index);
            NfCard c = new NfCard(ctx, s, 0);
            String badge = MePage.progress(it);
            if (badge != null) c.setBadge(badge);
            // Progress bar = how far through the series you are.
            int total = s.episodeCount > 0 ? s.episodeCount : it.episodeCount;
            // Example: episode 3 of 12 gives a bar at 0.25. The ratio is clamped to 1 when the
            // saved episode runs past the total.
            if (total > 0 && it.lastEpisode > 0) c.setProgress(Math.min(1f, (float) it.lastEpisode / total));
            String meta = it.lastEpisode > 0 ? "继续观看 · 第 " + it.lastEpisode + " 集" : "继续观看";
            bindCard(c, s, meta);
            c.setOnClickListener(v -> { hero.stopPreview(); resume(it, s); });
            continueRow.add(c);
        }
        if (continueRow.size() > 0) continueRow.item(0).setNextFocusLeftId(continueRow.item(0).getId());
        continueSection.setVisibility(continueRow.size() > 0 ? View.VISIBLE : View.GONE);
        if (refocus && continueRow.size() > 0 && !continueRow.focusRemembered()) continueRow.focusFirst();

        // --- 我的追剧 -------------------------------------------------------
        boolean refocusFav = favRow.hasFocusInside();
        favRow.clear();
        int fav = 0;
        for (Store.Item it : Store.favorites()) {
            if (fav++ >= ROW_MAX) break;
            Series s = fromItem(it, index);
            s.firstVid = it.vid;
            NfCard c = new NfCard(ctx, s, 0);
            bindCard(c, s, "我的追剧");
            c.setOnClickListener(v -> { hero.stopPreview(); host.openDetail(s); });
            favRow.add(c);
        }
        if (favRow.size() > 0) {
            // The full list covers every favorite, not just the ones in the rail.
            List<Series> rendered = new java.util.ArrayList<>();
            // Built from every favorite, not the capped rail, so the list page shows all of them.
            for (Store.Item it : Store.favorites()) rendered.add(fromItem(it, index));
            favRow.add(moreCard("我的追剧", ListPage.of("我的追剧", rendered, null)));
        }
        if (favRow.size() > 0) favRow.item(0).setNextFocusLeftId(favRow.item(0).getId());
        favSection.setVisibility(favRow.size() > 0 ? View.VISIBLE : View.GONE);
        if (refocusFav && favRow.size() > 0 && !favRow.focusRemembered()) favRow.focusFirst();

        // Until the user focuses a card, the hero shows the most recent watch.
        if (!billboardFromUser && continueRow.size() > 0) {
            // continueRow has at least one card here, so first holds the item of its first card.
            Store.Item top = first;
            shownId = ""; // force the hero back to the watch item
            showInfo(fromItem(top, index), top.lastEpisode > 0
                    ? "继续观看 · 第 " + top.lastEpisode + " 集" : "继续观看");
        }
    }

    /** Rebuilds a Series from a persisted Item, enriched by the catalog match
     *  when we have it. */
    private static Series fromItem(Store.Item it, java.util.Map<String, Series> index) {
        Series s = new Series();
        s.seriesId = it.seriesId;
        s.title = it.title;
        s.cover = Store.bestCover(it.seriesId, it.cover);
        s.episodeCount = it.episodeCount;
        Series m = index.get(it.seriesId);
        if (m != null) {
            s.intro = m.intro;
            s.playCount = m.playCount;
            s.category = m.category;
            if (s.episodeCount <= 0) s.episodeCount = m.episodeCount;
        }
        return s;
    }

    /** Opens the player at the exact episode + position from history. */
    private void resume(Store.Item it, Series s) {
        // The card keeps the row as it was drawn; the position saved since then is in Store.
        Store.Item saved = Store.watched(it.seriesId);
        if (saved != null) it = saved;
        Intent i = new Intent(host, PlayerActivity.class);
        i.putExtra("series_id", it.seriesId);
        i.putExtra("title", it.title);
        i.putExtra("cover", s.cover);
        i.putExtra("index", it.episodeIndex);
        // Exact episode by vid when we have it.
        if (it.vid != null && !it.vid.isEmpty()) {
            i.putExtra("vid", it.vid);
            i.putExtra("episode_no", it.lastEpisode);
        }
        // A "resume" at (or past) the end is really a finished watch — start the
        // episode over from its beginning instead of immediately completing.
        int pos = it.positionMs;
        // A saved position within 1.5 s of the end restarts the episode. Example: duration 600000
        // ms, position 599000 ms sends 0.
        if (it.durationMs > 0 && pos >= it.durationMs - 1500) pos = 0;
        i.putExtra("position_ms", pos);
        // The host's own player is released before the external player activity starts.
        if (host instanceof PlaybackHostActivity)
            ((PlaybackHostActivity) host).releaseForExternalPlayback();
        host.startActivity(i);
    }

    private void showInfo(Series s, String meta) {
        if (s == null) return;
        // A null id becomes "", so the equals checks and the detail fetch guard below never see
        // null.
        String id = s.seriesId == null ? "" : s.seriesId;
        hero.show(s, meta);
        // The backdrop behind the hero follows the billboard.
        if (!id.equals(shownId)) host.setCoverBackground(s.cover);
        shownId = id;
        // Rails carry lean metadata; the billboard backfills synopsis,
        // episode count and popularity from the detail endpoint.
        String intro = s.intro != null ? s.intro.trim() : "";
        if ((intro.isEmpty() || s.episodeCount <= 0 || s.playCount <= 0) && !id.isEmpty()
                && detailFilled.add(id)) {
            App.io().execute(() -> {
                try {
                    Repo.Detail d = Repo.detail(id);
                    // Fields are checked again on the io thread and only blanks are filled. The
                    // Series object is updated in place, so every holder of it sees the result.
                    if (s.intro == null || s.intro.trim().isEmpty()) s.intro = d.intro;
                    if (s.episodeCount <= 0) s.episodeCount = d.episodes.size();
                    if (s.playCount <= 0) s.playCount = d.playCount;
                    if ((s.firstVid == null || s.firstVid.isEmpty()) && !d.episodes.isEmpty())
                        s.firstVid = d.episodes.get(0).vid;
                    host.runOnUiThread(() -> {
                        // The hero is refreshed only if it still shows this series. A user who has
                        // moved on is not overwritten.
                        if (id.equals(shownId)) hero.show(s, meta);
                    });
                } catch (Exception ignored) {}
            });
        }
    }

    /** Extracts up to {@code max} tag names from a JSON array or comma text. */
    private static List<String> tags(String raw, int max) {
        List<String> out = new java.util.ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        if (raw.trim().startsWith("[")) {
            try {
                org.json.JSONArray arr = new org.json.JSONArray(raw);
                for (int i = 0; i < arr.length() && out.size() < max; i++) {
                    org.json.JSONObject o = arr.optJSONObject(i);
                    String n = o == null ? "" : o.optString("name");
                    if (!n.isEmpty()) out.add(n);
                }
            } catch (Exception ignored) {}
        } else {
            for (String p : raw.split("[,，|/]")) {
                p = p.trim();
                if (!p.isEmpty() && out.size() < max) out.add(p);
            }
        }
        return out;
    }

    // --- Lifecycle -------------------------------------------------------------

    /** Up to four covers starting at {@code idx}, wrapping to the start of the rail. */
    static List<String> coversAfter(List<Series> rail, int idx) {
        List<String> out = new java.util.ArrayList<>();
        for (int i = idx; i < rail.size() && out.size() < 4; i++) out.add(rail.get(i).cover);
        // Wraps to the rail's start. Example: a 6-item rail with idx 4 gives covers 4, 5, 0, 1.
        // Rails shorter than four repeat items.
        for (int i = 0; i < rail.size() && out.size() < 4; i++) out.add(rail.get(i).cover);
        return out;
    }

    @Override
    public void onHide() {
        if (hero != null) hero.setActive(false);
    }

    @Override
    public void onShow() {
        if (hero != null) { hero.setActive(true); hero.replay(); }
        // The store listener is registered once for the life of the page.
        if (!libListening) {
            libListening = true;
            Store.listen(libraryListener);
        }
        if (!started) {
            started = true;
            // The first show builds the column. Later shows only refresh the library rows, keeping
            // loaded rails and scroll position.
            rebuildRows(); // 全部 zone = curated home with continue/favorites
        } else {
            renderLibrary();
        }
    }

    private boolean autoFocus = true;
    private boolean libListening;

    /** Runs once, on the first home load: home takes focus if nothing holds it. */
    private void maybeAutoFocus() {
        // While another tab or an overlay is active this returns early without clearing autoFocus,
        // so a later fill can still try.
        if (!autoFocus || host.currentTab() != 0 || host.isOverlayOpen()) return;
        android.view.View cur = host.getWindow().getDecorView().findFocus();
        // Cleared before the focus check, so this runs at most once even when focus is already
        // held elsewhere.
        autoFocus = false;
        // Keep whatever already holds focus.
        if (cur != null && cur.isShown()) return;
        focusFirst();
    }

    @Override
    public boolean onBack() {
        if (categoryMenu != null && categoryMenu.isShowing()) {
            categoryMenu.hide(); categoryChip.requestFocus(); return true;
        }
        // Back from a rail scrolls this page to the top and moves focus to the top nav.
        View cur = host.getWindow().getDecorView().findFocus();
        // Back is consumed only when focus is inside the rails. Otherwise the host handles it.
        if (cur != null && column != null && isInside(column, cur)) {
            if (scroll != null) scroll.smoothScrollTo(0, 0);
            host.focusTopNav();
            return true;
        }
        return false;
    }

    @Override
    public boolean returnToTop() { return onBack(); }

    /** D-pad Up/Down stay inside the page; horizontal keys are untouched. */
    public boolean handleKey(KeyEvent e) {
        if (categoryMenu != null && categoryMenu.isShowing())
            return categoryMenu.handleKey(e);
        int code = e.getKeyCode();
        if (code != android.view.KeyEvent.KEYCODE_DPAD_UP
                && code != android.view.KeyEvent.KEYCODE_DPAD_DOWN) return false;
        View cur = host.getWindow().getDecorView().findFocus();
        if (cur == null || root == null) return false;
        boolean onBar = isInside(bar, cur);
        boolean onRail = isInside(column, cur);
        if (!onBar && !onRail) return false;
        // Key-up for vertical keys on the page is consumed as well, so no ACTION_UP reaches other
        // handlers without its ACTION_DOWN.
        if (e.getAction() != android.view.KeyEvent.ACTION_DOWN) return true;

        List<View> sections = visibleSections();
        if (onBar) {
            if (code == android.view.KeyEvent.KEYCODE_DPAD_DOWN && !sections.isEmpty()) {
                focusRow(sections.get(0), cur);
            } else if (code == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                host.focusTopNav();
            }
            return true; // swallow vertical keys on the bar
        }
        View s = cur;
        while (s.getParent() instanceof View && s.getParent() != column)
            s = (View) s.getParent();
        int idx = sections.indexOf(s);
        // Focus is in the column but not in a shown, non-empty rail, so the key is left to the
        // default handling.
        if (idx < 0) return false;
        int next = idx + (code == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
        if (next < 0) {
            scroll.smoothScrollTo(0, 0);
            host.focusTopNav();
            return true;
        }
        // At the last rail, Down is swallowed and focus stays put.
        if (next >= sections.size()) return true;
        focusRow(sections.get(next), cur);
        return true;
    }

    /** Rails that are shown and have content, top-to-bottom. */
    private List<View> visibleSections() {
        List<View> out = new java.util.ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            View v = column.getChildAt(i);
            // Rails still at alpha 0 are waiting for data and must not receive focus.
            if (v.getVisibility() != View.VISIBLE || v.getAlpha() <= 0.01f) continue;
            if (!(v.getTag() instanceof HScrollRow)) continue;
            if (((HScrollRow) v.getTag()).size() == 0) continue;
            out.add(v);
        }
        return out;
    }

    /** Picks the card on {@code target} nearest to {@code from}'s column. */
    private void focusRow(View target, View from) {
        HScrollRow row = (HScrollRow) target.getTag();
        // A rail's remembered card wins. Otherwise the card whose horizontal centre is closest to
        // the current one is picked.
        View best = row.rememberedFocus();
        if (best == null) {
            int[] fl = new int[2];
            from.getLocationOnScreen(fl);
            int fx = fl[0] + from.getWidth() / 2;
            int bestDx = Integer.MAX_VALUE;
            for (int i = 0; i < row.size(); i++) {
                View v = row.item(i);
                int[] vl = new int[2];
                v.getLocationOnScreen(vl);
                int dx = Math.abs(vl[0] + v.getWidth() / 2 - fx);
                if (dx < bestDx) { bestDx = dx; best = v; }
            }
        }
        if (best != null) best.requestFocus();
    }

    /** Puts focus on the chip for the active zone. */
    private void focusHeaderChip() {
        TextView target = chips.get(0);
        for (TextView c : chips)
            if (c.getTag() instanceof String && ((String) c.getTag()).equals(zone))
                target = c;
        if (isCategoryZone(zone)) target = categoryChip;
        target.requestFocus();
        scroll.smoothScrollTo(0, 0);
    }

    private static boolean isInside(View ancestor, View v) {
        View s = v;
        while (s != null) {
            if (s == ancestor) return true;
            s = s.getParent() instanceof View ? (View) s.getParent() : null;
        }
        return false;
    }

    @Override
    public void focusFirst() {
        for (int i = 0; i < column.getChildCount(); i++) {
            View v = column.getChildAt(i);
            // Takes the first shown rail with cards, including the library rows on 全部.
            if (v.getVisibility() != View.VISIBLE || !(v.getTag() instanceof HScrollRow)) continue;
            HScrollRow r = (HScrollRow) v.getTag();
            if (r.size() == 0) continue;
            r.smoothScrollTo(0, 0);
            r.focusFirst();
            scroll.smoothScrollTo(0, 0);
            return;
        }
        // No rail loaded yet: fall back to the nav.
        host.focusTopNav();
    }

    @Override
    public void bindNav(int firstNavId) {}

    public void focusSearchButton() {
        focusFirst();
    }
}
