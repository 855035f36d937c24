/*
 * Builds and runs a TV search screen with a text box, a QR card for typing on a paired phone, live
 * suggestions, local search history, a hot-search ranking and a paged result grid. Typing feeds a
 * debounced suggestion lookup. Submitting from the IME action, the button, a chip, a suggestion
 * row or remoteInput always goes through doSearch, which resets paging state and calls
 * loadSearchPage. Network work runs on App.io() and returns through host.runOnUiThread, where the
 * counters suggestSeq, searchGeneration and imeRequest drop answers that a newer action has
 * replaced. The hot ranking is fetched on the first onShow and then kept in memory, and most
 * methods expect the views that build creates.
 */
package ink.pengfei.lvguo.ui.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.LocaleList;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.OnlineSearch;
import ink.pengfei.lvguo.net.OtherSources;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.remote.LocalService;
import ink.pengfei.lvguo.remote.Pairing;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.Page;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.CardGrid;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Search. Type a drama name → keyword search; empty → hot-search rank. */
public class SearchPage extends Page {
    /**
     * Single-line search box. Its text drives the suggestions, and doSearch overwrites it with the
     * trimmed query.
     */
    private EditText mInput;
    private TextView mHint, mQrHint;
    private LinearLayout mHistoryHead, mHotHead, mHotHost, mResultBox, mSuggest;
    private HorizontalScrollView mHistoryRow;
    private CardGrid mGrid, mHotGrid;
    private ScrollView mScroll;
    private TextView mResultTitle, searchMore, mHotRotate;
    private ImageView mQr;
    private View mQrCard;
    private String mQrUrl;
    /**
     * Id of the view to the left of this page, stored by bindNav so that grids filled later can
     * link DPAD_LEFT to it; 0 means nothing has been bound yet.
     */
    private int mNavId;
    /**
     * Bumped by each focusSearchInput call; pending keyboard retries carry the value they started
     * with and stop once it no longer matches.
     */
    private int imeRequest;
    /**
     * Start index into hotWords for renderHot, always wrapped modulo the list size.
     */
    private int hotOffset;
    /**
     * searchGeneration is bumped for every new or cleared query, and a page load drops its result
     * when the value has changed. searchPage is the next page to request, and searchTotal is the
     * largest count reported so far.
     */
    private int searchGeneration, searchPage = 1, searchTotal;
    /**
     * searchBusy blocks overlapping page loads, searchHasMore stops requests after the last page,
     * and searchFailed stops scroll-triggered loads until the retry button is pressed.
     */
    private boolean searchBusy, searchHasMore, searchFailed;
    /**
     * Results shown in mGrid in arrival order, kept free of duplicate series ids with the help of
     * searchIds.
     */
    private final java.util.List<Series> searchItems = new java.util.ArrayList<>();
    /**
     * Series ids already in searchItems; a false return from add marks a duplicate.
     */
    private final java.util.Set<String> searchIds = new java.util.HashSet<>();
    private final List<Series> pendingOthers = new ArrayList<>();
    /**
     * Last submitted trimmed query; an empty value means the hot and history view is shown.
     * scheduleSuggest also compares against it, so box text equal to the submitted query opens no
     * suggestions.
     */
    private String mQuery = "";

    /**
     * Width of the QR card. The search row reserves this width plus a 24dp gap on its right so the
     * card never covers the box.
     */
    private static final int QR_CARD_DP = 132;

    /** Built-in hot-search keywords. */
    private static final String[] FALLBACK_HOT = {
            "总裁", "都市", "甜宠", "逆袭", "战神", "古装", "悬疑", "重生", "穿越", "闪婚", "萌宝", "大女主",
            "职场", "家庭", "喜剧", "年代", "马甲", "神医", "亲情", "青梅竹马", "赘婿", "仙侠", "破镜重圆",
            "打脸虐渣"
    };
    /** Maximum number of local search history entries kept. */
    private static final int HISTORY_MAX = 12;
    /**
     * Kept as one Runnable instance so that removeCallbacks can cancel a pending debounce.
     */
    private final Runnable suggestTask = this::runSuggest;
    /**
     * Newest text waiting for suggestions. runSuggest reads it when the delay fires, and a
     * response is dropped if the text has changed since.
     */
    private String pendingSuggest = "";
    /**
     * Incremented for each lookup and by doSearch; only a response carrying the current value is
     * displayed.
     */
    private int suggestSeq;

    /**
     * Titles from the hot ranking in rank order, read by renderHot and by the rotate button.
     */
    private List<String> hotWords = new ArrayList<>();
    /** Catalog series keyed by clean title — chips of hits open detail directly. */
    private final Map<String, Series> hotSeries = new LinkedHashMap<>();
    /**
     * mHotLoaded makes loadHot fetch only once, until the retry button clears it. hotShown records
     * whether the hot block should be visible, and late-arriving grid data consults it.
     */
    private boolean mHotLoaded, hotShown = true;

    /** Builds the search page layout. */
    @Override
    protected View build() {
        // A gradient backdrop sits under a vertical scroll view. Inside the scroll view, a
        // FrameLayout holds the column of sections and lays the QR card over its top-right corner.
        FrameLayout root = new FrameLayout(ctx);
        View backdrop = new View(ctx);
        backdrop.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ Ui.alpha(Ui.BG, 244), Ui.alpha(Ui.BG, 250), Ui.BG }));
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        mScroll = new FocusScrollView(ctx);
        mScroll.setVerticalScrollBarEnabled(false);
        mScroll.setFillViewport(true);
        // Clipping is turned off down the view chain so that children can draw past their own
        // bounds without being cut off.
        mScroll.setClipChildren(false);
        LinearLayout box = Ui.column(ctx);
        box.setPadding(Ui.dp(ctx, 48), Ui.dp(ctx, 28), Ui.dp(ctx, 48), Ui.dp(ctx, 40));
        box.setClipChildren(false);
        box.setClipToPadding(false);
        FrameLayout content = new FrameLayout(ctx);
        content.setClipChildren(false);
        content.addView(box, new FrameLayout.LayoutParams(-1, -2));
        mScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(mScroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout head = Ui.row(ctx);
        LinearLayout titles = Ui.column(ctx);
        titles.addView(Ui.text(ctx, "搜索", 26, Ui.TEXT, true), Ui.lp(-1, -2));
        TextView sub = Ui.text(ctx, "", 13, Ui.TEXT_4, false);
        LinearLayout.LayoutParams subLp = Ui.lp(-1, -2);
        subLp.topMargin = Ui.dp(ctx, 8);
        sub.setVisibility(View.GONE);
        titles.addView(sub, subLp);
        head.addView(titles, Ui.lp(0, -2, 1));
        head.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(head, Ui.lp(-1, -2));

        LinearLayout searchBox = Ui.row(ctx);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setBackground(Ui.roundStroke(ctx, Ui.SURFACE, 14, Ui.SEPARATOR, 1));
        searchBox.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 9), Ui.dp(ctx, 10), Ui.dp(ctx, 9));
        IconView glass = new IconView(ctx, IconView.SEARCH, 20);
        glass.setColor(Ui.TEXT_3);
        searchBox.addView(glass);
        mInput = new EditText(ctx);
        mInput.setFocusable(true);
        mInput.setFocusableInTouchMode(true);
        mInput.setShowSoftInputOnFocus(true);
        mInput.setSingleLine(true);
        mInput.setTextSize(17);
        mInput.setTextColor(Ui.TEXT);
        mInput.setHintTextColor(Ui.TEXT_4);
        mInput.setHint("输入剧名…");
        mInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // setImeHintLocales exists only from API 24. It asks the keyboard to prefer Simplified
        // Chinese input.
        if (Build.VERSION.SDK_INT >= 24) {
            mInput.setImeHintLocales(new LocaleList(Locale.SIMPLIFIED_CHINESE));
        }
        mInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mInput.setBackgroundColor(Color.TRANSPARENT);
        mInput.setPadding(0, 0, 0, 0);
        // The last submitted query is restored into the box, so a rebuilt view keeps the current
        // search text.
        mInput.setText(mQuery);
        mInput.setSelectAllOnFocus(false);
        LinearLayout.LayoutParams inputLp = Ui.lp(0, -2, 1);
        inputLp.leftMargin = Ui.dp(ctx, 14);
        searchBox.addView(mInput, inputLp);

        TextView go = Ui.text(ctx, "搜索", 15, Ui.TEXT, false);
        go.setGravity(Gravity.CENTER);
        go.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 8), Ui.dp(ctx, 20), Ui.dp(ctx, 8));
        go.setFocusable(true);
        Ui.tile(go, false, false, 100);
        go.setOnFocusChangeListener((v, f) -> Ui.tile(go, f, false, 100));
        // The button submits the raw box text; doSearch trims it.
        go.setOnClickListener(v -> doSearch(mInput.getText().toString()));
        searchBox.addView(go);
        LinearLayout searchRow = Ui.row(ctx);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.addView(searchBox, Ui.lp(0, -2, 1));
        LinearLayout.LayoutParams searchLp = Ui.lp(-1, -2);
        searchLp.topMargin = Ui.dp(ctx, 18);
        // The box column ends 48dp from the screen edge, so this margin ends the row 204dp from
        // it. The card spans 48 to 180dp, which leaves a 24dp gap.
        searchLp.rightMargin = Ui.dp(ctx, QR_CARD_DP + 24);
        box.addView(searchRow, searchLp);
        mQrCard = buildQrCard();
        content.addView(mQrCard, qrLp());

        // Highlight the search box outline while the input has focus.
        mInput.setOnFocusChangeListener((v, f) -> {
            Ui.focus(v);
            searchBox.setBackground(Ui.roundStroke(ctx,
                    f ? Ui.SURFACE_2 : Ui.SURFACE, 14,
                    f ? Ui.FOCUS_RING : Ui.SEPARATOR, f ? 2.5f : 1));
        });
        // Clicking the box or the input refocuses it and asks again for the keyboard.
        searchBox.setOnClickListener(v -> focusSearchInput());
        mInput.setOnClickListener(v -> focusSearchInput());
        // Both the IME search action and a hardware Enter key submit the search. The event can be
        // null, so it is checked before its key code is read.
        mInput.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doSearch(mInput.getText().toString());
                return true;
            }
            return false;
        });

        // Live suggestions: one column of focusable rows appears under the box
        // while typing (DPAD-reachable, same pattern as the history chips).
        mSuggest = Ui.column(ctx);
        mSuggest.setVisibility(View.GONE);
        LinearLayout.LayoutParams susLp = Ui.lp(-1, -2);
        susLp.topMargin = Ui.dp(ctx, 14);
        box.addView(mSuggest, susLp);
        mInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {
            }

            public void onTextChanged(CharSequence s, int i, int b, int c) {
            }

            public void afterTextChanged(Editable e) {
                // Wait until the current IME composition has been committed.
                if (BaseInputConnection.getComposingSpanStart(e) >= 0) return;
                scheduleSuggest(e.toString().trim());
            }
        });

        // Recent searches from local prefs (newest first, manually clearable).
        mHistoryHead = Ui.row(ctx);
        mHistoryHead.setGravity(Gravity.CENTER_VERTICAL);
        TextView hh = Ui.text(ctx, "搜索历史", 18, Ui.TEXT, true);
        mHistoryHead.addView(hh, Ui.lp(-2, -2));
        mHistoryHead.addView(new View(ctx), Ui.lp(0, 1, 1));
        TextView hc = Ui.action(ctx, "清除", IconView.TRASH, false);
        // Removing the prefs key makes history() fall back to "[]", so renderHistory hides the
        // section, and focus then returns to the input.
        hc.setOnClickListener(v -> {
            App.prefs().edit().remove("search_history").apply();
            renderHistory();
            focusSearchInput();
        });
        mHistoryHead.addView(hc, Ui.lp(-2, Ui.dp(ctx, 40)));
        LinearLayout.LayoutParams histHeadLp = Ui.lp(-1, -2);
        histHeadLp.topMargin = Ui.dp(ctx, 30);
        box.addView(mHistoryHead, histHeadLp);
        mHistoryRow = new HorizontalScrollView(ctx);
        mHistoryRow.setHorizontalScrollBarEnabled(false);
        mHistoryRow.setClipChildren(false);
        mHistoryRow.setClipToPadding(false);
        LinearLayout.LayoutParams histRowLp = Ui.lp(-1, -2);
        histRowLp.topMargin = Ui.dp(ctx, 12);
        box.addView(mHistoryRow, histRowLp);
        renderHistory();

        mHotHead = Ui.row(ctx);
        LinearLayout hotHeadRow = mHotHead;
        hotHeadRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hotHeadLp = Ui.lp(-1, -2);
        hotHeadLp.topMargin = Ui.dp(ctx, 34);
        View hotBadge = new View(ctx);
        hotBadge.setVisibility(View.GONE);
        hotHeadRow.addView(hotBadge, Ui.lp(0, 0));
        TextView ht = Ui.text(ctx, "热搜榜", 18, Ui.TEXT, true);
        hotHeadRow.addView(ht, Ui.lp(-2, -2));
        hotHeadRow.addView(new View(ctx), Ui.lp(0, 1, 1));
        mHotRotate = Ui.action(ctx, "换一批", IconView.REFRESH, false);
        mHotRotate.setEnabled(false);
        mHotRotate.setOnClickListener(v -> {
            // Rotate to the next batch of 12 hot words.
            hotOffset = hotWords.isEmpty() ? 0 : (hotOffset + 12) % hotWords.size();
            renderHot();
        });
        mHotRotate.setVisibility(View.GONE);
        hotHeadRow.addView(mHotRotate, Ui.lp(-2, Ui.dp(ctx, 40)));
        box.addView(hotHeadRow, hotHeadLp);
        mHotHost = Ui.column(ctx);
        mHotHost.setBackgroundColor(Color.TRANSPARENT);
        Ui.padding(mHotHost, 0, 0, 0, 0);
        LinearLayout.LayoutParams hotLp = Ui.lp(-1, -2);
        hotLp.topMargin = Ui.dp(ctx, 14);
        box.addView(mHotHost, hotLp);
        mHotGrid = new CardGrid(ctx, 104, 130, 12);
        // 左起，靠左铺开，不撑满宽
        mHotGrid.setLeftAligned(true);
        // Picking a ranked card opens that series' detail page directly.
        mHotGrid.setOnPick(series -> host.openDetail(series));
        LinearLayout.LayoutParams hotGridLp = Ui.lp(-1, -2);
        hotGridLp.topMargin = Ui.dp(ctx, 14);
        box.addView(mHotGrid, hotGridLp);
        mHotGrid.setVisibility(View.GONE);
        // The hot grid shows its loading state until loadHot delivers data or falls back.
        showHotLoading();

        mResultBox = Ui.column(ctx);
        LinearLayout.LayoutParams grow = Ui.lp(-1, -2);
        grow.topMargin = Ui.dp(ctx, 34);
        box.addView(mResultBox, grow);
        mResultBox.setVisibility(View.GONE);
        mResultTitle = Ui.text(ctx, "热门短剧", 18, Ui.TEXT, true);
        mResultBox.addView(mResultTitle, Ui.lp(-1, -2));
        mHint = Ui.text(ctx, "", 13, Ui.TEXT_4, false);
        LinearLayout.LayoutParams hintLp = Ui.lp(-1, -2);
        hintLp.topMargin = Ui.dp(ctx, 8);
        hintLp.bottomMargin = Ui.dp(ctx, 16);
        mResultBox.addView(mHint, hintLp);
        mGrid = new CardGrid(ctx, 104, 130, 12);
        mGrid.setLeftAligned(true);
        mGrid.setOnPick(series -> host.openDetail(series));
        mResultBox.addView(mGrid, Ui.lp(-1, -2));
        searchMore = Ui.action(ctx, "加载更多搜索结果", -1, false);
        // Keep the pagination button out of focus; the grid loads the next
        // page itself when it nears its end.
        searchMore.setFocusable(false);
        // The grid's near-end callback, the button and the scroll listener below all call
        // loadSearchPage. Its busy and has-more guards turn extra calls into no-ops.
        mGrid.setOnNearEnd(this::loadSearchPage);
        searchMore.setOnClickListener(v -> loadSearchPage());
        LinearLayout.LayoutParams moreLp = Ui.lp(-1, Ui.dp(ctx, 46));
        moreLp.topMargin = Ui.dp(ctx, 18);
        mResultBox.addView(searchMore, moreLp);
        // Load another page once scrolled within 400dp of the bottom.
        Ui.onScrollWhileAttached(mScroll, () -> {
            // The distance left equals content height minus scrollY minus viewport height. Example
            // at density 1: content 3000, scrollY 1800 and viewport 1000 leave 200, which is under
            // 400, so the next page loads. searchFailed keeps this listener from looping on
            // errors.
            if (mScroll.isShown() && searchHasMore && !searchBusy && !searchFailed
                    && mScroll.getChildAt(0).getHeight() - mScroll.getScrollY() - mScroll.getHeight()
                            < Ui.dp(ctx, 400)) {
                loadSearchPage();
            }
        });
        return root;
    }

    private FrameLayout.LayoutParams qrLp() {
        // Pins the card to the top-right corner of the content, 132dp wide, with the same 48dp
        // right inset as the column padding so both edges line up.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Ui.dp(ctx, QR_CARD_DP), -2, Gravity.TOP | Gravity.END);
        lp.topMargin = Ui.dp(ctx, 22);
        lp.rightMargin = Ui.dp(ctx, 48);
        return lp;
    }

    /** Top-right QR card for typing the search on a phone. */
    private View buildQrCard() {
        LinearLayout card = Ui.column(ctx);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.round(ctx, Ui.SURFACE, 16));
        Ui.padding(card, 10, 10, 10, 10);
        FrameLayout holder = new FrameLayout(ctx);
        holder.setBackground(Ui.round(ctx, Color.WHITE, 10));
        mQr = new ImageView(ctx);
        int qrSize = Ui.dp(ctx, 100);
        holder.addView(mQr, new FrameLayout.LayoutParams(
                qrSize, qrSize, Gravity.CENTER));
        card.addView(holder, Ui.lp(Ui.dp(ctx, 112), Ui.dp(ctx, 112)));
        mQrHint = Ui.text(ctx, "手机扫码输入", 12, Ui.TEXT_2, true);
        mQrHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hl = Ui.lp(-1, -2);
        hl.topMargin = Ui.dp(ctx, 8);
        card.addView(mQrHint, hl);
        TextView sub = Ui.text(ctx, "手机打字 · 电视同步", 10, Ui.TEXT_4, false);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sl = Ui.lp(-1, -2);
        sl.topMargin = Ui.dp(ctx, 2);
        card.addView(sub, sl);
        // The first QR attempt starts while the view is being built; onShow tries again later.
        refreshQr(0);
        return card;
    }

    /** Fetch (starting the local server if needed) and render the QR bitmap. */
    private void refreshQr(int tries) {
        // Polls every 500ms until the local server reports an address, for up to 60 retries (about
        // 30s). After 30 retries (about 15s) the hint switches to the no-network message. The
        // service start is repeated on each try, and its exceptions are ignored so that polling
        // continues.
        if (mQr == null) return;
        try {
            host.startService(new Intent(host, LocalService.class));
        } catch (Exception ignored) {
        }
        String base = LocalService.address();
        if (base == null) {
            mQrHint.setText(tries > 30 ? "电视没连网" : "正在开启…");
            if (tries < 60) mQr.postDelayed(() -> refreshQr(tries + 1), 500);
            return;
        }
        // The QR encodes the server address with a "#search" fragment appended.
        String url = base + "#search";
        // Nothing to redraw when this URL is already shown.
        if (url.equals(mQrUrl)) return;
        try {
            mQr.setImageBitmap(Pairing.qr(ctx, url, 360));
            // mQrUrl is recorded only after a bitmap succeeds, so a failed render is attempted
            // again on the next call.
            mQrUrl = url;
            mQrHint.setText("手机扫码输入");
        } catch (Exception e) {
            mQrHint.setText("二维码生成失败");
        }
    }

    private void focusSearchInput() {
        if (mInput == null) return;
        // Pre-incrementing the counter makes any retry loop from an earlier call stop at its next
        // check.
        final int request = ++imeRequest;
        mInput.requestFocus();
        // Show the IME once the input is attached and has window focus; a newer
        // request cancels older retries.
        mInput.post(() -> showSearchImeWhenReady(request, 0));
    }

    /**
     * Retries every 50ms, up to 12 times (about 600ms), until the input is attached and its window
     * has focus. It stops early when the input is hidden or a newer request exists. On API 30 and
     * above it uses WindowInsetsController, and otherwise, or when there is no controller, it
     * falls back to InputMethodManager.showSoftInput.
     */
    private void showSearchImeWhenReady(int request, int tries) {
        if (mInput == null || request != imeRequest || !mInput.isShown()) return;
        // Focus may have moved during the delay, so it is requested again before the keyboard is
        // shown.
        if (!mInput.hasFocus()) mInput.requestFocus();
        boolean canBind = mInput.isAttachedToWindow() && mInput.hasWindowFocus();
        if (canBind) {
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController controller = mInput.getWindowInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.ime());
                    return;
                }
            }
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
        } else if (tries < 12) {
            mInput.postDelayed(() -> showSearchImeWhenReady(request, tries + 1), 50);
        }
    }

    // ---- 本地搜索历史（新到旧，独立 prefs key）----
    private static List<String> history() {
        // Reads a JSON array string stored under "search_history"; a missing key parses as "[]".
        // If parsing fails the list is empty, and if a later element fails the entries read before
        // it are kept.
        List<String> out = new ArrayList<>();
        try {
            org.json.JSONArray a = new org.json.JSONArray(
                App.prefs().getString("search_history", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Moves q to the front, after removing any equal entry, and trims the list to HISTORY_MAX.
     * Example: 12 entries plus a new query drops the oldest (last) entry, while re-searching an
     * existing entry only moves it to index 0.
     */
    private static void remember(String q) {
        List<String> h = history();
        h.remove(q);  // 去重（相同则提前）
        h.add(0, q);
        while (h.size() > HISTORY_MAX) h.remove(h.size() - 1);
        App.prefs().edit().putString("search_history", new org.json.JSONArray(h).toString()).apply();
    }

    /** One focusable pill (used by history). */
    private TextView chip(String w, View.OnClickListener click) {
        // The tile style is applied unfocused first and then toggled by the focus listener.
        TextView t = Ui.text(ctx, w, 15, Ui.TEXT, false);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), 0);
        t.setFocusable(true);
        Ui.tile(t, false, false, 100);
        t.setOnFocusChangeListener((v, f) -> Ui.tile(t, f, false, 100));
        t.setOnClickListener(click);
        return t;
    }

    /** Render history as one horizontal DPAD row (newest first); right edge stays reachable. Hidden when empty. */
    private void renderHistory() {
        // Rebuilds the whole chip row on each call from the stored history. The section is shown
        // only when history is non-empty and neither the suggestion panel nor the results are
        // visible.
        if (mHistoryRow == null) return;
        List<String> h = history();
        LinearLayout row = Ui.row(ctx);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        for (String w : h) {
            TextView t = chip(w, v -> {
                mInput.setText(w);
                doSearch(w);
            });
            // Keep DPAD_RIGHT on the last chip.
            t.setId(View.generateViewId());
            // remember keeps entries unique, so matching the text of the last entry selects
            // exactly one chip, and that chip's right-focus target is itself.
            if (w.equals(h.get(h.size() - 1))) {
                t.setNextFocusRightId(t.getId());
            }
            LinearLayout.LayoutParams lp = Ui.lp(-2, Ui.dp(ctx, 38));
            lp.rightMargin = Ui.dp(ctx, 10);
            row.addView(t, lp);
        }
        mHistoryRow.removeAllViews();
        mHistoryRow.addView(row);
        // mSuggest has no null check here; build creates it before it first calls renderHistory.
        boolean show = !h.isEmpty() && mSuggest.getVisibility() != View.VISIBLE
                && (mResultBox == null || mResultBox.getVisibility() != View.VISIBLE);
        mHistoryHead.setVisibility(show ? View.VISIBLE : View.GONE);
        mHistoryRow.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ---- 实时搜索建议：输入后 250ms 防抖查 sug，列在输入框下方 ----
    private void scheduleSuggest(String q) {
        // Empty text, or text equal to the submitted query, hides the suggestions at once. Any
        // other text restarts a 250ms timer. Example: typing three characters 100ms apart starts
        // one lookup, for the full text, 250ms after the last keystroke.
        pendingSuggest = q;
        mSuggest.removeCallbacks(suggestTask);
        if (q.isEmpty() || q.equals(mQuery)) {
            showSuggest(null, q);
        } else {
            mSuggest.postDelayed(suggestTask, 250);
        }
    }

    private void runSuggest() {
        final String q = pendingSuggest;
        // The sequence number is captured before the network call so the UI callback can tell
        // whether a newer lookup or a submit came in meanwhile.
        final int seq = ++suggestSeq;
        App.io().execute(() -> {
            List<String> words = new ArrayList<>();
            try {
                // A failed lookup leaves an empty list, so showSuggest can still list matching
                // history entries.
                words = OnlineSearch.suggest(q);
            } catch (Exception ignored) {
            }
            final List<String> res = words;
            host.runOnUiThread(() -> {
                // The sequence check also catches doSearch, which bumps suggestSeq without
                // changing pendingSuggest.
                if (seq != suggestSeq || !q.equals(pendingSuggest)) return;  // 已被新输入取代
                showSuggest(res, q);
            });
        });
    }

    private void showSuggest(List<String> remote, String q) {
        mSuggest.removeAllViews();
        // A null list or empty text closes the panel, brings back the hot block unless results are
        // showing, and re-renders history.
        if (remote == null || q.isEmpty()) {
            mSuggest.setVisibility(View.GONE);
            if (mResultBox.getVisibility() != View.VISIBLE) setHotVisible(true);
            renderHistory();
            return;
        }
        // Up to 3 history entries that contain q without equalling it come first. Remote words not
        // already listed follow, up to 8 rows in total. Example: 2 history matches and 10 remote
        // words give 2 + 6 = 8 rows.
        List<String[]> merged = new ArrayList<>();  // {word, fromHistory}
        for (String h : history()) {
            if (h.contains(q) && !h.equals(q) && merged.size() < 3) merged.add(new String[]{h, "1"});
        }
        for (String w : remote) {
            boolean dup = false;
            for (String[] m : merged) if (m[0].equals(w)) dup = true;
            if (!dup && merged.size() < 8) merged.add(new String[]{w, "0"});
        }
        if (merged.isEmpty()) {
            // With nothing to list, a recursive call with empty text takes the hide path above.
            showSuggest(null, "");
            return;
        }
        for (String[] item : merged) {
            LinearLayout row = Ui.row(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true);
            Ui.padding(row, 16, 0, 16, 0);
            boolean history = "1".equals(item[1]);
            IconView glyph = new IconView(ctx, history ? 10 : 1, 18);
            row.addView(glyph, Ui.lp(Ui.dp(ctx, 18), Ui.dp(ctx, 18)));
            SpannableString ss = new SpannableString(item[0]);
            // Only the first occurrence of q is highlighted. A remote word that does not contain q
            // gets i = -1 and no span.
            int i = item[0].indexOf(q);
            if (i >= 0) ss.setSpan(new ForegroundColorSpan(Ui.ACCENT_TEXT), i, i + q.length(), 0);
            TextView lb = Ui.text(ctx, "", 16, history ? Ui.TEXT_2 : Ui.TEXT, false);
            lb.setText(ss);
            lb.setSingleLine(true);
            lb.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams llp = Ui.lp(0, -2, 1);
            llp.leftMargin = Ui.dp(ctx, 14);
            row.addView(lb, llp);
            row.setOnFocusChangeListener((v, f) -> {
                row.setBackground(f ? Ui.round(ctx, Ui.FOCUS_FILL, 12) : null);
                lb.setTextColor(f ? Ui.ON_FOCUS : (history ? Ui.TEXT_2 : Ui.TEXT));
                glyph.setColor(f ? Ui.ON_FOCUS : Ui.TEXT_3);
                // Drop the match highlight while focused, restore it afterwards.
                if (f && i >= 0) {
                    lb.setText(new SpannableString(item[0]));
                } else if (!f) lb.setText(ss);
            });
            glyph.setColor(Ui.TEXT_3);
            // Choosing a row writes its word into the box and submits it as a full search.
            row.setOnClickListener(v -> {
                mInput.setText(item[0]);
                doSearch(item[0]);
            });
            LinearLayout.LayoutParams rlp = Ui.lp(-1, Ui.dp(ctx, 48));
            rlp.bottomMargin = Ui.dp(ctx, 2);
            mSuggest.addView(row, rlp);
        }
        mSuggest.setVisibility(View.VISIBLE);
        // An open panel hides the history and the hot block so that the rows sit directly under
        // the box.
        mHistoryHead.setVisibility(View.GONE);
        mHistoryRow.setVisibility(View.GONE);
        setHotVisible(false);
    }

    /** Apply a search-box string from a paired phone. Submitting runs the same
     *  search as the IME action; otherwise the box mirrors the phone's text. */
    public void remoteInput(String text, boolean search) {
        if (mInput == null) return;
        // Null becomes empty text. An empty submit goes through doSearch and returns the page to
        // the hot view.
        String incoming = text == null ? "" : text;
        if (search) {
            doSearch(incoming);
        } else if (!incoming.equals(mInput.getText().toString())) {
            mInput.setText(incoming);
            mInput.setSelection(mInput.length());
        }
    }

    private void doSearch(String q) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, whichever source triggered the search.
        if (imm != null) imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
        mQuery = q == null ? "" : q.trim();
        // Cancel suggestions first. Advancing the sequence ensures a request
        // whose network response arrives later cannot reopen the panel.
        if (mSuggest != null) {
            mSuggest.removeCallbacks(suggestTask);
            suggestSeq++;
            mSuggest.removeAllViews();
            mSuggest.setVisibility(View.GONE);
        }
        // Non-empty queries are saved to history before either branch runs.
        if (!mQuery.isEmpty()) remember(mQuery);
        if (mQuery.isEmpty()) {
            // Bumping the generation makes any in-flight page result drop itself, and the paging
            // state returns to its initial values.
            searchGeneration++;
            searchHasMore = false;
            searchBusy = false;
            searchFailed = false;
            searchPage = 1;
            searchTotal = 0;
            searchItems.clear();
            searchIds.clear();
            mInput.setText("");
            mInput.setHint("输入剧名…");
            mResultBox.setVisibility(View.GONE);
            mGrid.setData(null);
            setHotVisible(true);
            renderHistory();
            searchMore.setVisibility(View.GONE);
            mHint.setText("");
            mScroll.smoothScrollTo(0, 0);
            return;
        }
        // Setting the text fires afterTextChanged. mQuery already equals that text, so
        // scheduleSuggest takes the hide path, which can briefly re-show the hot block and
        // history; the hide calls below run after it and take effect.
        mInput.setText(mQuery);
        mInput.setSelection(mInput.length());
        mInput.setHint("输入剧名…");
        mInput.clearFocus();
        searchGeneration++;
        searchPage = 1;
        searchTotal = 0;
        searchBusy = false;
        // searchHasMore is set to true so that loadSearchPage passes its guard for page 1.
        searchHasMore = true;
        searchItems.clear();
        searchIds.clear();
        pendingOthers.clear();
        setHotVisible(false);
        if (mHistoryHead != null) {
            mHistoryHead.setVisibility(View.GONE);
            mHistoryRow.setVisibility(View.GONE);
        }
        mScroll.smoothScrollTo(0, 0);
        mResultBox.setVisibility(View.VISIBLE);
        mResultTitle.setText("搜索结果");
        mGrid.setData(null);
        mGrid.showLoading();
        loadSearchPage();
    }

    /** Load the next page of online search results; page 1 also appends up to
     *  24 results from the other sources. Duplicates by series id are dropped. */
    private void loadSearchPage() {
        // Returns without doing anything while a load is running, after the last page, or with no
        // query.
        if (searchBusy || !searchHasMore || mQuery.isEmpty()) return;
        searchBusy = true;
        searchFailed = false;
        // Generation, page and query are captured so that both the worker and its UI callback use
        // the values from the moment the request started.
        final int generation = searchGeneration;
        final int requestedPage = searchPage;
        final String query = mQuery;
        searchMore.setVisibility(View.GONE);
        // The progress hint is shown only while no results are on screen.
        if (searchItems.isEmpty()) mHint.setText("正在搜索「" + query + "」…");
        App.io().execute(() -> {
            try {
                OnlineSearch.Page r = OnlineSearch.page(query, requestedPage);
                // TV UI work happens only after one consolidated result set is ready.
                List<Series> extra = new ArrayList<>();
                // Only page 1 merges results from two other sources. The cap of 24 counts both
                // sources together, and a failing source is skipped without failing the search.
                if (requestedPage == 1) {
                    for (String src : new String[]{"xifan", "hema"}) {
                        try {
                            for (Series s : OtherSources.search(src, query, 1).items) {
                                if (extra.size() >= 24) break;
                                extra.add(s);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                host.runOnUiThread(() -> {
                    // Drops the result if a newer search or a clear has happened meanwhile.
                    if (generation != searchGeneration) return;
                    // Extra items go after the online page, so an online result keeps its place
                    // when the same series id appears in both.
                    r.items.addAll(extra);
                    searchBusy = false;
                    // The next page number comes from the page number in the response, not from a
                    // local increment.
                    searchPage = r.number + 1;
                    // The total includes the extra-source items before duplicates are removed, so
                    // the hint takes the larger of it and the real count. Example: total 40, 10
                    // extras, 45 unique items shown gives "共 50 部". Only page 1 brings extras,
                    // so later pages keep the count that page 1 set.
                    searchTotal = Math.max(searchTotal, r.total + extra.size());
                    searchHasMore = r.more;
                    // The first occurrence of a series wins; original order is kept.
                    List<Series> added = new ArrayList<>();
                    for (Series s : r.items) {
                        if (searchIds.add(s.seriesId)) {
                            searchItems.add(s);
                            added.add(s);
                        }
                    }
                    // Page 1 replaces the grid data with the full list, and later pages append
                    // only the items that were new.
                    if (requestedPage == 1) mGrid.setData(searchItems);
                    else mGrid.append(added);
                    mHint.setText(searchItems.isEmpty() ? "没有找到相关短剧"
                            : "共 " + Math.max(searchTotal, searchItems.size()) + " 部");
                    searchMore.setVisibility(View.GONE);
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    if (generation != searchGeneration) return;
                    searchBusy = false;
                    searchFailed = true;
                    mGrid.finishLoading();
                    mHint.setText(e.getMessage());
                    searchMore.setVisibility(View.VISIBLE);
                    // On failure the button is made focusable so that it can be reached with DPAD
                    // as a retry control.
                    searchMore.setFocusable(true);
                    searchMore.setEnabled(true);
                    searchMore.setText("重试加载搜索结果");
                });
            }
        });
    }

    /** First N Series (or whole list when shorter). */
    private List<Series> topN(List<Series> all, int n) {
        if (all == null) return new ArrayList<>();
        return all.size() > n ? new ArrayList<>(all.subList(0, n)) : all;
    }

    private boolean hotVisible() {
        return hotShown;
    }

    /** Show/hide the whole 热搜榜 block (header+grid, or its host). */
    private void setHotVisible(boolean v) {
        // Shows either the ranked grid, when it holds cards, or the text host, for chips or the
        // retry button, and never both. Example: with v true and an empty grid, only the host and
        // the header are shown.
        hotShown = v;
        mHotHead.setVisibility(v ? View.VISIBLE : View.GONE);
        boolean cloudReady = mHotGrid != null && mHotGrid.count() > 0;
        if (mHotGrid != null) mHotGrid.setVisibility(v && cloudReady ? View.VISIBLE : View.GONE);
        mHotHost.setVisibility(v && !cloudReady ? View.VISIBLE : View.GONE);
    }

    /** Built-in hot words as a list. */
    private List<String> defaultHot() {
        // Copies FALLBACK_HOT into a new mutable list on each call.
        List<String> fallback = new ArrayList<>();
        for (String word : FALLBACK_HOT) fallback.add(word);
        return fallback;
    }

    /** Load the upstream's dedicated search-hot ranking once; chips for ranked
     *  titles open their catalog series directly. */
    private void loadHot() {
        // The flag is set before the fetch so that repeated onShow calls do not refetch; the retry
        // button clears it.
        if (mHotLoaded) return;
        mHotLoaded = true;
        App.io().execute(() -> {
            List<Series> loaded = new ArrayList<>();
            try {
                // Asks for up to 24 ranked series. A failure leaves an empty list and leads to the
                // retry path.
                loaded = Repo.rank("ranklist_hot_search_sc", null, 24);
            } catch (Exception ignored) {
            }
            final List<Series> fetched = loaded;
            host.runOnUiThread(() -> {
                hotSeries.clear();
                // Untitled entries are skipped. The LinkedHashSet keeps rank order and drops
                // repeated titles, while in hotSeries a later series with the same title replaces
                // the earlier one.
                java.util.LinkedHashSet<String> words = new java.util.LinkedHashSet<>();
                for (Series s : fetched) {
                    if (s.title == null || s.title.isEmpty()) continue;
                    hotSeries.put(s.title, s);
                    words.add(s.title);
                }
                hotOffset = 0;
                // Number the first 12 titled entries 1..12 for the ranked grid.
                List<Series> ranked = new ArrayList<>();
                for (Series series : fetched) {
                    if (series.title == null || series.title.isEmpty()) continue;
                    // Sets rank and showRank directly on the fetched Series objects before they go
                    // to the grid.
                    series.rank = ranked.size() + 1;
                    series.showRank = true;
                    ranked.add(series);
                    if (ranked.size() >= 12) break;
                }
                if (!ranked.isEmpty()) {
                    hotWords = new ArrayList<>(words);
                    mHotHost.removeAllViews();
                    mHotHost.setVisibility(View.GONE);
                    mHotGrid.setData(ranked);
                    mHotGrid.setVisibility(hotVisible() ? View.VISIBLE : View.GONE);
                    // The stored nav id is applied here because bindNav may have run before the
                    // grid had any data.
                    if (mNavId != 0) mHotGrid.setLeftNavId(mNavId);
                    return;
                }
                // Never leave the spinner on if the ranking fails or returns nothing.
                mHotGrid.finishLoading();
                mHotGrid.setVisibility(View.GONE);
                mHotHost.setVisibility(hotShown ? View.VISIBLE : View.GONE);
                // With no titled entries at all, a retry button replaces the words; it clears the
                // loaded flag, shows the loading state again and fetches again.
                if (words.isEmpty()) {
                    mHotHost.removeAllViews();
                    TextView retry = Ui.action(ctx, "热搜暂未加载，点击重试", IconView.REFRESH, false);
                    retry.setOnClickListener(v -> {
                        mHotLoaded = false;
                        showHotLoading();
                        loadHot();
                    });
                    mHotHost.addView(retry, Ui.lp(-2, Ui.dp(ctx, 44)));
                    return;
                }
                fillHot(new ArrayList<>(words));
            });
        });
    }

    /** Render the already-loaded list of recommended search words into the hot-search box. */
    private void fillHot(List<String> words) {
        // The rotate button is enabled only when there are words to rotate through.
        hotWords = new ArrayList<>(words);
        mHotRotate.setEnabled(!hotWords.isEmpty());
        renderHot();
    }

    /** Keep the visual loading state stable until hot-search words arrive. */
    private void showHotLoading() {
        mHotHost.removeAllViews();
        mHotHost.setVisibility(View.GONE);
        // The grid serves as the spinner, and it is visible only while the hot block should be
        // shown.
        mHotGrid.setVisibility(hotShown ? View.VISIBLE : View.GONE);
        mHotGrid.showLoading();
    }

    /** 渲染热搜：最多 12 个，宽屏一行 4 个、窄屏一行 3 个。整词显示，焦点圆角，点击打开详情或直接搜。 */
    private void renderHot() {
        mHotHost.removeAllViews();
        // Uses 4 columns at a screen width of 1100dp or more, and 3 otherwise.
        int cols = ctx.getResources().getConfiguration().screenWidthDp >= 1100 ? 4 : 3;
        int n = Math.min(12, hotWords.size());
        LinearLayout row = null;
        for (int i = 0; i < n; i++) {
            if (i % cols == 0) {
                row = Ui.row(ctx);
                LinearLayout.LayoutParams rlp = Ui.lp(-1, -2);
                rlp.bottomMargin = Ui.dp(ctx, 10);
                mHotHost.addView(row, rlp);
            }
            // Indices wrap around the list. Example: with 20 words and offset 12, the 12 chips
            // show words 12 to 19 and then 0 to 3.
            String w = hotWords.get((hotOffset + i) % hotWords.size());
            final String fw = w;
            // A word that exactly matches a ranked title opens that series; any other word runs a
            // search for it.
            Series exact = hotSeries.get(w);
            TextView t = Ui.text(ctx, w, 14, Ui.TEXT_2, false);
            t.setSingleLine(true);
            t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            t.setGravity(Gravity.CENTER_VERTICAL);
            t.setFocusable(true);
            t.setContentDescription(fw);
            Ui.tile(t, false, false, 14);
            Ui.padding(t, 16, 10, 16, 10);
            t.setOnFocusChangeListener((v, f) -> Ui.tile((TextView) v, f, false, 14));
            t.setOnClickListener(v -> {
                if (exact != null) host.openDetail(exact);
                else doSearch(fw);
            });
            LinearLayout.LayoutParams clp = Ui.lp(0, Ui.dp(ctx, 44), 1);
            // Keep DPAD_RIGHT from leaving a row at its last item.
            t.setId(View.generateViewId());
            // The right-focus target of the last chip in each row, and of the last chip overall,
            // points to itself.
            if (i % cols == cols - 1 || i == n - 1) {
                t.setNextFocusRightId(t.getId());
            }
            if (i % cols != 0) clp.leftMargin = Ui.dp(ctx, 10);
            row.addView(t, clp);
        }
        // 补齐占位，使末行与其他行同样均分列宽。
        if (row != null) {
            // Adds spacers until the last row has cols slots. Example: n = 10 with 4 columns
            // starts at 2 and adds 2 spacers, while n = 12 starts at 0 and adds none.
            for (int fill = n % cols; fill > 0 && fill < cols; fill++) {
                LinearLayout.LayoutParams fill_lp = Ui.lp(0, 1, 1);
                fill_lp.leftMargin = Ui.dp(ctx, 10);
                row.addView(new View(ctx), fill_lp);
            }
        }
    }

    @Override
    public void onShow() {
        loadHot();  // 热搜：首次进入拉一次，之后留在内存（返回免重请求）
        refreshQr(0);  // 地址变化或二维码尚未生成时重新绘制
    }

    private void renderList(List<Series> all) {
        mGrid.setData(all);
    }

    /** 返回键：有搜索词 → 清空回到热搜并把焦点放回输入框；否则交给 shell。 */
    @Override
    public boolean onBack() {
        // With no query the back key goes to the caller. Otherwise the page is cleared back to the
        // hot view and focus returns to the input.
        if (mQuery.isEmpty()) return false;
        doSearch("");
        focusFirst();
        mScroll.smoothScrollTo(0, 0);
        return true;
    }

    @Override
    public void focusFirst() {
        focusSearchInput();
    }

    @Override
    public void bindNav(int id) {
        // The id is stored for grids that are filled later and applied at once to the grids that
        // already exist.
        mNavId = id;
        if (mGrid != null) mGrid.setLeftNavId(id);
        if (mHotGrid != null) mHotGrid.setLeftNavId(id);
        // Sets the left-focus target on the box that wraps the input.
        if (mInput != null && mInput.getParent() instanceof View) {
            ((View) mInput.getParent()).setNextFocusLeftId(id);
        }
    }
}
