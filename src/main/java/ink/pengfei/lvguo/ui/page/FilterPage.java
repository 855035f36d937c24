/*
 * Shows a browsable list of short series under selectable boards and filter chips, either as a
 * ranking page or as a category page depending on rankMode. onShow fetches category options on a
 * background thread, configure rebuilds the chip rows from them, and reset starts paging through
 * Browse.categoryPage into a CardGrid. Chip clicks change board, contentType or the selected map,
 * then trigger a rebuild or reload. A shared generation counter is bumped on every option load and
 * reset, so results from older requests are ignored on the UI thread. paint restyles every chip
 * from this state.
 */
package ink.pengfei.lvguo.ui.page;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.media.PlaybackWarmup;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Browse;
import ink.pengfei.lvguo.ui.Page;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.CardGrid;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;
import ink.pengfei.lvguo.ui.widget.SkeletonView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FilterPage extends Page {
    private final boolean rankMode;
    /**
     * board starts as a fixed id but is replaced by the first offered board whenever configure
     * cannot find it in the options. session is regenerated on each reset and then replaced by the
     * session the server returns with each page.
     */
    private String board = "ranklist_hot_sc", filter = "", session = UUID.randomUUID().toString();
    private ScrollView scroll;
    private LinearLayout groups, groupTabs, optionHost;
    private TextView status, filterSummary, more; private CardGrid grid; private View first;
    /**
     * generation is captured by each background request and compared when the result arrives.
     * cursor is the server's next-page position. emptyPages counts consecutive pages that added no
     * new series, and automatic loading stops at three.
     */
    private int cursor, generation, nav, activeGroup, emptyPages; private boolean loading, hasMore = true, started, selectors, refocusType;
    /**
     * seen holds the series ids already shown, so repeated items across pages are dropped. chips
     * maps each chip view to {kind "board" or "filter", id, group title}. Its insertion order
     * decides which chip the refocus loops find first.
     */
    private final Set<String> seen = new HashSet<>(); private final Map<TextView, String[]> chips = new LinkedHashMap<>();
    /**
     * selected maps a filter group title to the chosen id. A missing key means that group is on
     * its "全部" entry. contentType is the 体裁 choice and starts as "all".
     */
    private String contentType = "all"; private JSONObject categoryOptions; private final JSONObject selected = new JSONObject(); private String selectorShape = "";
    /**
     * Rows of the active board's filter groups, kept so paint can look up labels. It stays empty
     * in rank mode.
     */
    private JSONArray selectorRows = new JSONArray();

    public FilterPage(boolean rankMode) { this.rankMode = rankMode; }
    @Override public boolean onBack() {
        // When scrolled down, Back moves focus to the first chip and scrolls to the top, and the
        // event is consumed. Only at the top does it return false so the host handles Back.
        if (scroll != null && scroll.getScrollY() > 0) { if (first != null) first.requestFocus(); scroll.post(() -> scroll.smoothScrollTo(0, 0)); return true; }
        return false;
    }
    @Override protected View build() {
        scroll = new FocusScrollView(ctx); scroll.setVerticalScrollBarEnabled(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); scroll.setFocusable(false);
        LinearLayout root = Ui.column(ctx); Ui.padding(root, 48, 24, 48, 32); scroll.addView(root);
        TextView title = Ui.text(ctx, rankMode ? "榜单" : "分类", 26, Ui.TEXT, true);
        LinearLayout.LayoutParams tlp = Ui.lp(-2, -2); tlp.bottomMargin = Ui.dp(ctx, rankMode ? 6f : 10f); root.addView(title, tlp);
        groups = Ui.column(ctx); groups.setClipChildren(false); groups.setClipToPadding(false); root.setClipChildren(false); root.setClipToPadding(false); root.addView(groups, Ui.lp(-1, -2));
        // Until options arrive, rank mode shows three hard-coded boards. configure later clears
        // groups, which removes this row and the skeleton below it.
        if (rankMode) addGroup("榜单", new String[] { "推荐", "热播", "新剧" }, new String[] { "ranklist_hot_sc", "ranklist_hot_play_sc", "ranklist_new_rank_sc" }, true);
        groups.addView(new SkeletonView(ctx, 3, 4, 0, 4), Ui.lp(-1, -2));
        status = Ui.text(ctx, "", 13, Ui.TEXT_3, false); Ui.padding(status, 0, 16, 0, 16); root.addView(status);
        // Highlighting a card schedules playback warmup for its series, and picking it opens the
        // detail page through the host.
        grid = new CardGrid(ctx, 104, 130, 18); grid.setLeftAligned(true); grid.setOnPick(host::openDetail); grid.setOnBindCard((card, series) -> card.setOnHighlighted(() -> PlaybackWarmup.schedule(series.seriesId)));
        LinearLayout.LayoutParams gl = Ui.lp(-1, -2); gl.topMargin = Ui.dp(ctx, 18); root.addView(grid, gl);
        // The button stays hidden and unfocusable during normal paging and only appears as a retry
        // after a failure. Clicking it refetches options if they never loaded, otherwise it
        // retries the page load.
        more = Ui.action(ctx, "继续加载", -1, false); more.setFocusable(false); more.setVisibility(View.GONE); grid.setOnNearEnd(this::load); more.setOnClickListener(v -> { if (categoryOptions == null) loadCategoryOptions(); else load(); });
        root.addView(more, Ui.lp(-1, Ui.dp(ctx, 46f)));
        // Scrolling also checks for more pages, in addition to the grid's near-end callback.
        Ui.onScrollWhileAttached(scroll, this::requestMoreIfNear); return scroll;
    }
    private void addGroup(String title, String[] labels, String[] ids, boolean isBoard) {
        // Art-style groups are never shown.
        if ("画风".equals(title) || "剧集画风".equals(title)) return;
        // Filter groups without an explicit "all" entry get one prepended
        if (!isBoard && !"体裁".equals(title) && !Arrays.asList(ids).contains("")) { String[] l = new String[labels.length + 1]; String[] v = new String[ids.length + 1]; l[0] = "全部"; v[0] = ""; System.arraycopy(labels, 0, l, 1, labels.length); System.arraycopy(ids, 0, v, 1, ids.length); labels = l; ids = v; }
        // Board and 体裁 rows have no visible title, so their title view gets zero width.
        LinearLayout row = Ui.row(ctx); String shortTitle = shortLabel(title); boolean hideTitle = isBoard || "体裁".equals(title);
        TextView t = Ui.text(ctx, hideTitle ? "" : shortTitle, 15, Ui.TEXT_3, false); t.setSingleLine(true); t.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(t, Ui.lp(Ui.dp(ctx, hideTitle ? 0 : 52), Ui.dp(ctx, isBoard ? 44 : 36)));
        HorizontalScrollView hs = new HorizontalScrollView(ctx); hs.setHorizontalScrollBarEnabled(false); hs.setHorizontalFadingEdgeEnabled(false); hs.setOverScrollMode(View.OVER_SCROLL_NEVER); hs.setFocusable(false);
        LinearLayout chipRow = Ui.row(ctx); Ui.padding(chipRow, isBoard ? 0 : 4, isBoard ? 6 : 1, 8, isBoard ? 6 : 1); chipRow.setClipChildren(false); chipRow.setClipToPadding(false); hs.setClipChildren(false); hs.setClipToPadding(false); hs.addView(chipRow); row.addView(hs, Ui.lp(0, -2, 1f));
        // Rows without a title column are pulled left by 14dp. Board rows also get extra space
        // below them.
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.bottomMargin = Ui.dp(ctx, isBoard ? 10f : 0f); if (isBoard) lp.leftMargin = -Ui.dp(ctx, 14f); else if ("体裁".equals(title)) { lp.leftMargin = -Ui.dp(ctx, 14f); lp.bottomMargin = Ui.dp(ctx, 4f); } groups.addView(row, lp);
        // Filter chips with an empty id always read "全部", whatever label the options gave.
        for (int i = 0; i < labels.length; i++) { String id = ids[i]; TextView chip = Ui.text(ctx, !isBoard && id.isEmpty() ? "全部" : labels[i], isBoard ? 18 : 15, Ui.TEXT_2, false); chip.setSingleLine(true); chip.setFocusable(true); chip.setId(View.generateViewId()); Ui.padding(chip, isBoard ? 14 : 10, 0, isBoard ? 14 : 10, 0); chip.setIncludeFontPadding(false); chip.setMinHeight(0); chip.setGravity(Gravity.CENTER); chip.setLineSpacing(0, 1.0f); chips.put(chip, new String[] { isBoard ? "board" : "filter", id, title });
            // Every focus change repaints all chips, because focus affects styling. On gaining
            // focus, the chip is centred in its strip. For example, a strip 600 wide with a chip
            // 100 wide at left 900 scrolls to 900 − 250 = 650. For the top row, the page also
            // returns to the top after 120ms if the chip still has focus.
            final HorizontalScrollView hs2 = hs; chip.setOnFocusChangeListener((v, has) -> { paint(); if (!has) return; hs2.post(() -> hs2.smoothScrollTo(Math.max(0, chip.getLeft() - (hs2.getWidth() - chip.getWidth()) / 2), 0)); if (groups.indexOfChild(row) == 0) scroll.postDelayed(() -> { if (chip.hasFocus()) scroll.smoothScrollTo(0, 0); }, 120); });
            final String value = id; final LinearLayout chipRow2 = chipRow;
            // Clicking the chip that is already active does nothing. A 体裁 click clears the board
            // and all selections, then reloads options; reset happens only after they arrive. A
            // board click first parks focus on groups, because configure destroys the focused
            // chip. After layout, it moves focus to the rebuilt chip for that board and makes
            // groups unfocusable again. A filter click stores the id, or removes the key for "全部",
            // before the grid reloads.
            chip.setOnClickListener(v -> { if (value.equals("体裁".equals(title) ? contentType : isBoard ? board : selected.optString(title))) return; if ("体裁".equals(title)) { contentType = value; board = ""; selectedReset(); refocusType = true; paint(); loadCategoryOptions(); return; } if (isBoard) { groups.setFocusableInTouchMode(true); groups.requestFocus(); board = value; configure(null); groups.post(() -> { for (Map.Entry<TextView, String[]> e : chips.entrySet()) { String[] m = e.getValue(); if ("board".equals(m[0]) && value.equals(m[1])) { e.getKey().requestFocus(); groups.setFocusableInTouchMode(false); groups.setFocusable(false); break; } } }); } else { try { if (value.isEmpty()) selected.remove(title); else selected.put(title, value); } catch (Exception ignored) {} } paint(); reset();
                // Keep the picked chip and its right neighbour inside the visible strip
                chipRow2.post(() -> { View next = chipRow2.getChildAt(chipRow2.indexOfChild(chip) + 1); int visibleRight = next == null ? chip.getRight() : next.getRight(); int scrollX = hs2.getScrollX(), pad = Ui.dp(ctx, 8); if (chip.getLeft() < scrollX + pad) hs2.smoothScrollTo(Math.max(0, chip.getLeft() - pad), 0); else if (visibleRight > scrollX + hs2.getWidth() - pad) hs2.smoothScrollTo(Math.max(0, visibleRight - hs2.getWidth() + pad), 0); }); });
            // The first chip ever added becomes the target for focusFirst and onBack. A chip that
            // is already selected is centred in its strip once laid out.
            LinearLayout.LayoutParams clp = Ui.lp(-2, Ui.dp(ctx, isBoard ? 44 : 32)); clp.rightMargin = Ui.dp(ctx, isBoard ? 14 : 4); chipRow = chipRow2; chipRow.addView(chip, clp); if (first == null) first = chip; if (value.equals(isBoard ? board : selected.optString(title))) hs.post(() -> hs.smoothScrollTo(Math.max(0, chip.getLeft() - (hs.getWidth() - chip.getWidth()) / 2), 0)); }
    paint(); }
    /**
     * Known group titles map to fixed two-character labels. Other titles longer than two
     * characters keep their last two characters, so "热门地区" becomes "地区".
     */
    private static String shortLabel(String s) { if (s == null) return ""; switch (s) { case "体裁": return "类型"; case "主题情节": case "主题": return "题材"; case "角色设定": case "设定": return "人设"; case "综合": return "受众"; case "时代背景": return "背景"; default: return s.length() > 2 ? s.substring(s.length() - 2) : s; } }
    private void paint() {
        // Chip styling is chosen by priority: focused first, then an active board with an
        // underline, then an active filter or type with a tinted pill, then plain. A filter "全部"
        // chip counts as active whenever its group has no selection.
        if (filterSummary != null) { String label = ""; for (int i = 0; i < selectorRows.length(); i++) { JSONObject row = selectorRows.optJSONObject(i); JSONArray items = row == null ? null : row.optJSONArray("items"); for (int j = 0; items != null && j < items.length(); j++) { JSONObject item = items.optJSONObject(j); if (item != null && !filter.isEmpty() && filter.equals(item.optString("id"))) label = item.optString("label"); } } filterSummary.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE); filterSummary.setText("当前题材：" + label); }
        for (Map.Entry<TextView, String[]> e : chips.entrySet()) { TextView chip = e.getKey(); String[] meta = e.getValue(); boolean active = meta[1].equals("体裁".equals(meta[2]) ? contentType : "board".equals(meta[0]) ? board : selected.optString(meta[2])); boolean focused = chip.hasFocus(); if ("filter".equals(meta[0]) && meta[1].isEmpty()) active = selected.optString(meta[2]).isEmpty(); boolean bottom = "board".equals(meta[0]); if (focused) { chip.setBackground(Ui.pill(ctx, Ui.FOCUS_FILL)); chip.setTextColor(Ui.ON_FOCUS); } else if (active && bottom) { chip.setBackground(underline()); chip.setTextColor(Ui.TEXT); } else if (active) { chip.setBackground(Ui.pill(ctx, Ui.TINT_PRIMARY)); chip.setTextColor(Ui.ACCENT_TEXT); } else { chip.setBackground(null); chip.setTextColor(Ui.TEXT_2); } chip.setTypeface(null, focused || active ? Typeface.BOLD : Typeface.NORMAL); chip.setPaintFlags(chip.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG); } }
    /**
     * Draws a 22×3dp rounded bar centred at the bottom, inset 2dp, as the active-board marker.
     */
    private Drawable underline() { GradientDrawable g = new GradientDrawable(); g.setColor(Ui.PRIMARY); g.setCornerRadius(Ui.dp(ctx, 2)); LayerDrawable d = new LayerDrawable(new Drawable[] { g }); d.setLayerGravity(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); d.setLayerWidth(0, Ui.dp(ctx, 22)); d.setLayerHeight(0, Ui.dp(ctx, 3)); d.setLayerInsetBottom(0, Ui.dp(ctx, 2)); return d; }
    /**
     * Keys are copied into a list first, so entries are not removed while the JSONObject's key
     * iterator is still walking them.
     */
    private void selectedReset() { List<String> keys = new ArrayList<>(); for (Iterator<String> it = selected.keys(); it.hasNext(); ) keys.add(it.next()); for (String key : keys) selected.remove(key); }
    // Responses from an older generation or another content type are dropped
    private void loadCategoryOptions() { String requestType = contentType; int g = ++generation; loading = false; App.io().execute(() -> { try { JSONObject options = Browse.categoryOptions(requestType); host.runOnUiThread(() -> { if (g != generation || !requestType.equals(contentType)) return; categoryOptions = options; configure(null); reset(); }); } catch (Exception e) { host.runOnUiThread(() -> { if (g != generation) return; grid.finishLoading(); status.setText("分类加载失败"); status.setVisibility(View.VISIBLE); more.setText("重试"); more.setVisibility(View.VISIBLE); more.setFocusable(true); }); } }); }
    /**
     * Rebuilds every chip row from the current options. In rank mode with a specific type, boards
     * ending in _hot_sc or _hot_rank are hidden, unless that would leave none. If the current
     * board is not offered, the first board becomes active.
     */
    private void configure(JSONObject extra) { if (categoryOptions == null) return; try { groups.removeAllViews(); chips.clear(); first = null; JSONArray types = categoryOptions.getJSONArray("types"); JSONArray rawBoards = categoryOptions.getJSONArray("boards"); JSONArray boards = rawBoards; if (rankMode && !"all".equals(contentType)) { JSONArray filteredBoards = new JSONArray(); for (int i = 0; i < rawBoards.length(); i++) { String id = rawBoards.getJSONObject(i).optString("id"); if (!id.endsWith("_hot_sc") && !id.endsWith("_hot_rank")) filteredBoards.put(rawBoards.getJSONObject(i)); } if (filteredBoards.length() > 0) boards = filteredBoards; } JSONObject activeBoard = null; for (int i = 0; i < boards.length(); i++) if (board.equals(boards.getJSONObject(i).optString("id"))) activeBoard = boards.getJSONObject(i); if (activeBoard == null && boards.length() > 0) { activeBoard = boards.getJSONObject(0); board = activeBoard.getString("id"); } if (rankMode && types.length() > 1) addJsonGroup("体裁", types, false);
            // Rank mode shows no filter rows. Category mode takes them from the active board's
            // "groups". A group counts as valid only when its selected id is still one of that
            // group's items.
            if (rankMode) addJsonGroup("榜单", boards, true); JSONArray next = activeBoard == null || rankMode ? new JSONArray() : activeBoard.getJSONArray("groups"); selectorRows = next; Set<String> valid = new HashSet<>(); for (int i = 0; i < next.length(); i++) { JSONObject row = next.getJSONObject(i); JSONArray choices = row.getJSONArray("items"); String group = row.getString("name"); for (int j = 0; j < choices.length(); j++) if (selected.optString(group).equals(choices.getJSONObject(j).getString("id"))) valid.add(group); }
            // Drop selections that the current board no longer offers
            List<String> remove = new ArrayList<>(); for (Iterator<String> it = selected.keys(); it.hasNext(); ) { String key = it.next(); if (!valid.contains(key)) remove.add(key); } for (String key : remove) selected.remove(key);
            // nav is re-applied because the rebuilt chips lost their left-focus links. After a
            // type switch, focus returns to the new 体裁 chip. Any JSON error ends the rebuild
            // silently, possibly leaving only some rows.
            for (int i = 0; i < next.length(); i++) { JSONObject row = next.getJSONObject(i); addJsonGroup(row.getString("name"), row.getJSONArray("items"), false); } selectors = true; paint(); if (nav != 0) bindNav(nav); if (refocusType) { refocusType = false; for (Map.Entry<TextView, String[]> e : chips.entrySet()) { String[] m = e.getValue(); if ("体裁".equals(m[2]) && contentType.equals(m[1])) { TextView chip = e.getKey(); chip.post(chip::requestFocus); break; } } } } catch (Exception ignored) {} }
    /**
     * Converts an array of {label, id} objects into parallel arrays. A missing key throws, which
     * the calling configure catches.
     */
    private void addJsonGroup(String title, JSONArray values, boolean isBoard) throws JSONException { String[] labels = new String[values.length()]; String[] ids = new String[values.length()]; for (int i = 0; i < values.length(); i++) { JSONObject o = values.getJSONObject(i); labels[i] = o.getString("label"); ids[i] = o.getString("id"); } addGroup(title, labels, ids, isBoard); }
    /**
     * Bumping generation makes any in-flight page result stale. The cursor, session, dedup set and
     * grid all start fresh before the first page loads.
     */
    private void reset() { emptyPages = 0; generation++; cursor = 0; session = UUID.randomUUID().toString(); loading = false; hasMore = true; seen.clear(); grid.setData(null); grid.showLoading(); load(); }
    /**
     * Loads the next page when less than a screen, or at least 650dp, of content remains below the
     * viewport. For example, with content 3000, scrollY 1500 and height 1080, remaining is 420,
     * which triggers a load. Loading stops while one is in flight, after the last page, or after
     * three empty pages in a row.
     */
    private void requestMoreIfNear() { if (!scroll.isShown() || !started || loading || !hasMore || emptyPages >= 3) return; int remaining = scroll.getChildAt(0).getHeight() - scroll.getScrollY() - scroll.getHeight(); if (remaining < Math.max(scroll.getHeight(), Ui.dp(ctx, 650))) load(); }
    /**
     * The request parameters are snapshotted on the UI thread, and selected is serialized, so the
     * background call sees one consistent query. On success, only unseen series are appended.
     * "暂无相关短剧" shows only when nothing was ever shown and no more pages exist. Posting
     * requestMoreIfNear keeps loading until the screen is filled. On failure, the retry button
     * appears.
     */
    private void load() { if (loading || !hasMore) return; loading = true; int g = generation, c = cursor; String id = board, s = session, type = contentType; String selectedJson = selected.toString(); status.setText(""); status.setVisibility(View.GONE); more.setText("•••"); grid.showTailLoading(); App.io().execute(() -> { try { Browse.Result r = Browse.categoryPage(type, id, new JSONObject(selectedJson), c, s); host.runOnUiThread(() -> { if (g != generation) return; loading = false; cursor = r.next; session = r.session; hasMore = r.more; List<Series> fresh = new ArrayList<>(); for (Series x : r.items) if (seen.add(x.seriesId)) fresh.add(x); grid.append(fresh); grid.setLeftNavId(nav); emptyPages = fresh.isEmpty() ? emptyPages + 1 : 0; boolean empty = seen.isEmpty() && !hasMore; status.setText(empty ? "暂无相关短剧" : ""); status.setVisibility(empty ? View.VISIBLE : View.GONE); more.setText(hasMore ? "加载更多" : "没有更多了"); more.setVisibility(View.GONE); scroll.post(this::requestMoreIfNear); }); } catch (Exception e) { host.runOnUiThread(() -> { if (g != generation) return; loading = false; grid.finishLoading(); status.setVisibility(View.VISIBLE); status.setText("加载失败"); more.setText("重试"); more.setVisibility(View.VISIBLE); more.setFocusable(true); }); } }); }
    /**
     * Options are fetched only on the first show. Later shows keep the existing state.
     */
    @Override public void onShow() { if (!started) { started = true; grid.showLoading(); loadCategoryOptions(); } }
    @Override public void focusFirst() { if (first != null) first.requestFocus(); }
    /**
     * The id is stored so configure can re-apply it after rebuilding chips. The first chip and the
     * grid both send left focus to it.
     */
    @Override public void bindNav(int id) { nav = id; if (first != null) first.setNextFocusLeftId(id); grid.setLeftNavId(id); if (groupTabs != null && groupTabs.getChildCount() > 0) groupTabs.getChildAt(0).setNextFocusLeftId(id); if (optionHost != null) for (int i = 0; i < optionHost.getChildCount(); i++) { LinearLayout row = (LinearLayout) optionHost.getChildAt(i); if (row.getChildCount() > 0) row.getChildAt(0).setNextFocusLeftId(id); } }
}
