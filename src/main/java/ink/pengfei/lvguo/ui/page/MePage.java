/*
 * Builds a TV "me" page: a header with avatar, name, signature, VIP line, three counters and a
 * login/logout tile, then poster rows for local watch history, favorites and reservations split
 * into released/upcoming tabs. build() creates every view once; onShow() and a Store listener
 * re-fill them from Store and Session, while reservations and the profile are fetched on App.io()
 * and applied back on the UI thread. Reservation state lives in fields that clearReservations
 * resets and stamps with a new generation, so loads started before a logout are dropped. D-pad
 * listeners, bindNav and removeAndRefocus keep focus on sensible views as rows are rebuilt.
 */
package ink.pengfei.lvguo.ui.page;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.LoginActivity;
import ink.pengfei.lvguo.ui.Page;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;
import ink.pengfei.lvguo.ui.widget.HScrollRow;
import ink.pengfei.lvguo.ui.widget.MoreTile;
import ink.pengfei.lvguo.ui.widget.PosterCard;
import ink.pengfei.lvguo.ui.widget.RoundFrame;
import ink.pengfei.lvguo.ui.widget.TvDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 「我」：未登录展示本机历史/收藏和登录引导；登录后展示同步预约与账号动作。 */
public class MePage extends Page {
    /**
     * Cards per row before a MoreTile is appended; with 13 items a row shows 10 cards plus a tile
     * counting the 3 left over.
     */
    private static final int ROW_MAX = 10;
    private static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private ScrollView scroll;
    private ImageView avatar;
    private TextView letter, name, signature, meta;
    /**
     * -1 means the reservation total is unknown, and renderStats then shows a dash;
     * renderReservations sets it and clearReservations resets it.
     */
    private int reservationCount = -1;
    private LinearLayout stats, actionTiles, reserveSkeleton;
    private View phoneButton;
    private TextView historyCount, favoriteCount, historyEmpty, favoriteEmpty, reserveEmpty;
    private View historyClear, favoriteClear;
    private HScrollRow historyRow, favoriteRow, reserveRow;
    /**
     * Last id passed to bindNav, kept so that each re-render can rewire the new first cards to the
     * nav.
     */
    private int navId;
    /**
     * Both false means a load is pending and the skeleton shows; ready is set by a successful
     * load, and failed only by a failure that happens before any success.
     */
    private boolean reservationsReady, reservationsFailed;
    /**
     * Time the last load result was applied; onShow refetches only when it is over 60 s old, and 0
     * (after clearReservations) forces a fetch.
     */
    private long reservationsLoadedAt;
    /** Bumped by clearReservations so results of a load started before it are dropped. */
    private int reservationsGen;
    private final TextView[] reserveTabs = new TextView[2];
    /**
     * reserveTab stays -1 until the first load picks a tab; the two totals are shown in the tab
     * labels.
     */
    private int reserveTab = -1, onlineTotal, offlineTotal;

    /**
     * Entries shown by the released (0) and upcoming (1) tabs; replaced as whole lists, never
     * edited in place.
     */
    private List<Account.Entry> onlineItems = new ArrayList<>(), offlineItems = new ArrayList<>();

    @Override protected View build() {
        // The listener is registered before any view exists, which is fine because it only renders
        // once root is shown.
        Store.listen(libraryListener);
        scroll = new FocusScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);

        LinearLayout col = Ui.column(ctx);
        Ui.padding(col, 48, 40, 48, 48);
        col.setClipChildren(false);
        scroll.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout head = Ui.row(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Ui.padding(head, 0, 8, 0, 8);

        // The letter sits under the ImageView, so it is visible until an avatar image loads and
        // again once the drawable is cleared on logout.
        RoundFrame avWrap = new RoundFrame(ctx, 36);
        letter = Ui.text(ctx, "", 30, 0xFFFFFFFF, true);
        letter.setGravity(Gravity.CENTER);
        letter.setBackgroundColor(Ui.PRIMARY_DIM);
        avWrap.addView(letter, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        avatar = new ImageView(ctx);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avWrap.addView(avatar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        head.addView(avWrap, Ui.lp(Ui.dp(ctx, 72), Ui.dp(ctx, 72)));

        LinearLayout userCol = Ui.column(ctx);
        name = Ui.text(ctx, "", 22, Ui.TEXT, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        userCol.addView(name, Ui.lp(WRAP, WRAP));
        signature = Ui.text(ctx, "", 14, Ui.TEXT_3, false);
        signature.setSingleLine(true);
        signature.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams sp = Ui.lp(MP, WRAP);
        sp.topMargin = Ui.dp(ctx, 6);
        userCol.addView(signature, sp);
        meta = Ui.text(ctx, "", 12, Ui.ACCENT_TEXT, true);
        meta.setVisibility(View.GONE);
        LinearLayout.LayoutParams mp = Ui.lp(WRAP, WRAP);
        mp.topMargin = Ui.dp(ctx, 8);
        userCol.addView(meta, mp);
        LinearLayout.LayoutParams ucp = Ui.lp(0, WRAP, 1);
        ucp.leftMargin = Ui.dp(ctx, 18);
        head.addView(userCol, ucp);

        stats = Ui.row(ctx);
        stats.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams stp = Ui.lp(WRAP, WRAP);
        stp.rightMargin = Ui.dp(ctx, 16);
        head.addView(stats, stp);

        actionTiles = Ui.row(ctx);
        // Logged out, a click opens LoginActivity; logged in, it asks for confirmation and then
        // logs out locally without waiting for the remote call.
        View phone = exitButton(v -> {
            scrollPageToTop();
            if (!Session.loggedIn()) {
                host.startActivity(new Intent(host, LoginActivity.class));
                return;
            }
            TvDialog.confirm(host, "退出登录？", "退出后需重新登录。", "退出登录", () -> {
                scrollPageToTop();
                // The cookie header is read before Session.logout() runs, so the background remote
                // logout still gets the header from the logged-in session.
                String cookie = Session.cookieHeader();
                App.io().execute(() -> Account.logoutRemote(cookie));
                Session.logout();
                // Clearing before rendering bumps the generation, so a reservation load still in
                // flight cannot repopulate the page after logout.
                clearReservations();
                renderProfile();
                renderReservationArea();
            });
        }, this::scrollPageToTop);
        actionTiles.addView(phone, Ui.lp(Ui.dp(ctx, 88), Ui.dp(ctx, 76)));
        head.addView(actionTiles, Ui.lp(WRAP, WRAP));
        phoneButton = phone;
        // A generated id lets the tile name itself as its right and up neighbour, trapping those
        // keys on it; left is sent to the nav by the key listener.
        phone.setId(View.generateViewId());
        phone.setNextFocusRightId(phone.getId());
        phone.setNextFocusUpId(phone.getId());
        phone.setOnKeyListener((v, keyCode, ev) -> {
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Left hands focus to the nav through host.focusNav(4) and consumes the key so default
            // focus search does not run.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { host.focusNav(4); return true; }
            return false;
        });

        col.addView(head, Ui.lp(MP, WRAP));

        historyRow = new HScrollRow(ctx, 14);
        historyCount = sectionHead(col, "观看历史");
        // sectionHead returns the count label, whose parent is the header row, so the clear button
        // is appended at that row's right end.
        LinearLayout headerRow = (LinearLayout) historyCount.getParent();
        historyClear = clearButton(headerRow, "清空历史", () -> TvDialog.confirm(host, "清空观看历史？",
                "将同步清空红果 App 的观看历史。", "清空", () -> {
                    Store.clearHistory();
                    renderLibrary();
                }));
        historyEmpty = empty(col, "暂无观看记录");
        col.addView(historyRow, rowLp());

        favoriteRow = new HScrollRow(ctx, 14);
        favoriteCount = sectionHead(col, "我的收藏");
        headerRow = (LinearLayout) favoriteCount.getParent();
        favoriteClear = clearButton(headerRow, "清空收藏", () -> TvDialog.confirm(host, "清空全部收藏？",
                "将同步取消红果 App 的收藏。", "清空", () -> {
                    // Ids are gathered first and removed in one call, then the rows are rebuilt
                    // from Store.
                    List<String> ids = new ArrayList<>();
                    for (Store.Item it : Store.favorites()) ids.add(it.seriesId);
                    Store.removeFavorites(ids);
                    renderLibrary();
                }));
        favoriteEmpty = empty(col, "暂无收藏");
        col.addView(favoriteRow, rowLp());

        LinearLayout reserveHead = Ui.row(ctx);
        reserveHead.setGravity(Gravity.CENTER_VERTICAL);
        reserveHead.addView(Ui.text(ctx, "我的预约", 20, Ui.TEXT, true));
        LinearLayout tabs = Ui.row(ctx);
        reserveTabs[0] = reserveTab("已上线", 0);
        reserveTabs[1] = reserveTab("待上线", 1);
        tabs.addView(reserveTabs[0], Ui.lp(WRAP, Ui.dp(ctx, 36)));
        LinearLayout.LayoutParams t1 = Ui.lp(WRAP, Ui.dp(ctx, 36));
        t1.leftMargin = Ui.dp(ctx, 8);
        tabs.addView(reserveTabs[1], t1);
        LinearLayout.LayoutParams tp = Ui.lp(WRAP, WRAP);
        tp.leftMargin = Ui.dp(ctx, 20);
        reserveHead.addView(tabs, tp);
        LinearLayout.LayoutParams rhp = Ui.lp(MP, Ui.dp(ctx, 44));
        rhp.topMargin = Ui.dp(ctx, 30);
        col.addView(reserveHead, rhp);
        reserveRow = new HScrollRow(ctx, 14);
        col.addView(reserveRow, rowLp());
        // Text starts empty; renderReservationArea sets either the load-failed or the
        // no-reservations message.
        reserveEmpty = empty(col, "");
        reserveSkeleton = Ui.row(ctx);
        // Seven grey blocks sized like the 104 by 130 poster cards stand in for the reservation
        // row while a load is pending.
        for (int i = 0; i < 7; i++) {
            View sk = new View(ctx);
            sk.setBackground(Ui.round(ctx, Ui.SKELETON, 14));
            LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(ctx, 104), Ui.dp(ctx, 130));
            if (i > 0) lp.leftMargin = Ui.dp(ctx, 14);
            reserveSkeleton.addView(sk, lp);
        }
        col.addView(reserveSkeleton, rowLp());
        // Both stay hidden until renderReservationArea decides between cards, skeleton and
        // message.
        reserveRow.setVisibility(View.GONE);
        reserveSkeleton.setVisibility(View.GONE);
        // With reserveTab still -1, neither tab is drawn as selected.
        updateReserveTabs();
        return scroll;
    }

    /**
     * Creates one reservation tab; once data is ready, focusing a tab selects it, so moving across
     * the tabs switches content without a click.
     */
    private TextView reserveTab(String label, int index) {
        TextView tab = Ui.text(ctx, label, 16, Ui.TEXT_2, true);
        tab.setGravity(Gravity.CENTER);
        tab.setFocusable(true);
        if (Build.VERSION.SDK_INT >= 26) tab.setDefaultFocusHighlightEnabled(false);
        Ui.padding(tab, 18, 0, 18, 0);
        tab.setOnFocusChangeListener((v, focused) -> {
            // updateReserveTabs runs on both focus gain and loss so the highlight follows the
            // cursor.
            if (focused && reservationsReady && reserveTab != index) selectReserveTab(index);
            updateReserveTabs();
        });
        tab.setOnClickListener(v -> { if (reservationsReady) selectReserveTab(index); });
        tab.setOnKeyListener((v, key, ev) -> {
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Left from the first tab goes to the nav, right on the second is swallowed so focus
            // cannot leave the header, and down enters the row only when it has cards.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT && index == 0) {
                host.focusNav(4);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT && index == 1) return true;
            if (key == KeyEvent.KEYCODE_DPAD_DOWN && reserveRow.getVisibility() == View.VISIBLE
                    && reserveRow.size() > 0) {
                reserveRow.focusFirst();
                return true;
            }
            return false;
        });
        return tab;
    }

    /**
     * Focus outranks selection: a focused tab gets FOCUS_FILL with ON_FOCUS text, a selected
     * unfocused tab gets FILL with accent text, others get no background.
     */
    private void updateReserveTabs() {
        for (int i = 0; i < 2; i++) {
            TextView tab = reserveTabs[i];
            if (tab == null) continue;
            boolean focused = tab.hasFocus();
            boolean selected = i == reserveTab;
            tab.setBackground(focused ? Ui.round(ctx, Ui.FOCUS_FILL, 18)
                    : selected ? Ui.round(ctx, Ui.FILL, 18) : null);
            tab.setTextColor(focused ? Ui.ON_FOCUS : selected ? Ui.ACCENT_TEXT : Ui.TEXT_2);
        }
    }

    private LinearLayout.LayoutParams rowLp() {
        LinearLayout.LayoutParams lp = Ui.lp(MP, WRAP);
        lp.topMargin = Ui.dp(ctx, 12);
        return lp;
    }

    /**
     * Scrolls at once and again after the next queued frame, so a layout pass that moves the view
     * is corrected as well; the null checks cover calls before build.
     */
    private void scrollPageToTop() {
        if (scroll == null) return;
        scroll.scrollTo(0, 0);
        scroll.post(() -> { if (scroll != null) scroll.scrollTo(0, 0); });
    }

    /**
     * Adds a title row to col and returns its count label; the label's weight of 1 fills the free
     * width and pushes later additions to the right.
     */
    private TextView sectionHead(LinearLayout col, String title) {
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(ctx, title, 20, Ui.TEXT, true));
        TextView count = Ui.text(ctx, "", 14, Ui.TEXT_3, false);
        LinearLayout.LayoutParams cp = Ui.lp(0, WRAP, 1);
        cp.leftMargin = Ui.dp(ctx, 10);
        row.addView(count, cp);
        LinearLayout.LayoutParams rp = Ui.lp(MP, Ui.dp(ctx, 44));
        rp.topMargin = Ui.dp(ctx, 30);
        col.addView(row, rp);
        return count;
    }

    private View clearButton(LinearLayout row, String text, Runnable action) {
        TextView b = Ui.action(ctx, text, IconView.TRASH, false);
        Ui.padding(b, 14, 0, 16, 0);
        b.setTextSize(13);
        b.setMinHeight(Ui.dp(ctx, 36));
        b.setOnClickListener(v -> action.run());
        row.addView(b, Ui.lp(WRAP, Ui.dp(ctx, 36)));
        return b;
    }

    /**
     * Adds a hidden message label under the current content of col and returns it for later
     * toggling.
     */
    private TextView empty(LinearLayout col, String text) {
        TextView t = Ui.text(ctx, text, 15, Ui.TEXT_3, false);
        LinearLayout.LayoutParams lp = Ui.lp(MP, WRAP);
        lp.topMargin = Ui.dp(ctx, 10);
        col.addView(t, lp);
        t.setVisibility(View.GONE);
        return t;
    }

    /**
     * Logged-out state drops any reservation data first; then local data renders at once, and when
     * logged in the profile, library sync and stale reservations are refreshed in the background
     * before the reservation area is drawn from what is held now.
     */
    @Override public void onShow() {
        root.setBackgroundColor(Ui.BG);
        if (!Session.loggedIn()) clearReservations();
        renderProfile();
        renderLibrary();
        if (Session.loggedIn()) {
            App.io().execute(() -> {
                try { Account.profile();
                      // A failed profile fetch is ignored and the header keeps whatever
                      // Session.profile() held.
                      host.runOnUiThread(this::renderProfile); } catch (Exception e) {}
            });
            LibrarySync.pull();
            // Example: shown 30 s after the last load there is no fetch; after clearReservations
            // loadedAt is 0, so a fetch always starts.
            if (System.currentTimeMillis() - reservationsLoadedAt > 60_000) loadReservations();
        }
        renderReservationArea();
    }

    /**
     * Fills the header from Session; the logged-out branch returns early with placeholder texts,
     * and both paths refresh the counters.
     */
    private void renderProfile() {
        boolean on = Session.loggedIn();
        relabelAccountTile(on ? "退出账号" : "登录", on ? IconView.LOGOUT : IconView.USER);
        if (!on) {
            name.setText("未登录");
            letter.setText("游");
            signature.setText("登录后同步手机红果的进度与收藏");
            meta.setVisibility(View.GONE);
            avatar.setImageDrawable(null);
            renderStats();
            return;
        }
        Session.Profile profile = Session.profile();
        String username = profile.name != null && !profile.name.isEmpty() ? profile.name : "红果用户";
        name.setText(username);
        // Takes the first code point, not the first char, so a character outside the basic plane
        // is not split; username is never empty here because of the fallback.
        letter.setText(username.substring(0, username.offsetByCodePoints(0, 1)));
        signature.setText(profile.signature != null && !profile.signature.isEmpty()
                ? profile.signature : "");
        meta.setText("VIP 会员");
        meta.setVisibility(profile.vip ? View.VISIBLE : View.GONE);
        renderStats();
        // Only values starting with "http" are loaded; any other value leaves the avatar image as
        // it was.
        if (profile.avatar != null && profile.avatar.startsWith("http")) {
            ImageLoader.load(profile.avatar, avatar, Ui.dp(ctx, 160), Ui.dp(ctx, 160));
        }
    }

    /**
     * Walks the direct children of the tile built by exitButton, giving the IconView the new icon
     * type and text children the new label.
     */
    private void relabelAccountTile(String label, int type) {
        if (!(phoneButton instanceof ViewGroup)) return;
        ViewGroup tile = (ViewGroup) phoneButton;
        for (int i = 0; i < tile.getChildCount(); i++) {
            View v = tile.getChildAt(i);
            if (v instanceof IconView) ((IconView) v).setType(type);
            else if (v instanceof TextView) ((TextView) v).setText(label);
        }
        phoneButton.setContentDescription(label);
    }

    /**
     * Rebuilds all three counter columns on every call: history size, favorite size, and
     * reservationCount or a dash while it is negative.
     */
    private void renderStats() {
        if (stats == null) return;
        Session.profile();
        stats.removeAllViews();
        List<String[]> items = new ArrayList<>();
        items.add(new String[]{String.valueOf(Store.history().size()), "看过"});
        items.add(new String[]{String.valueOf(Store.favorites().size()), "收藏"});
        items.add(new String[]{reservationCount >= 0 ? String.valueOf(reservationCount) : "–",
                "预约"});
        for (int i = 0; i < items.size(); i++) {
            LinearLayout column = Ui.column(ctx);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView value = Ui.text(ctx, items.get(i)[0], 30, Ui.TEXT, true);
            value.setGravity(Gravity.CENTER);
            column.addView(value, Ui.lp(WRAP, WRAP));
            TextView label = Ui.text(ctx, items.get(i)[1], 14, Ui.TEXT_3, false);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = Ui.lp(WRAP, WRAP);
            lp.topMargin = Ui.dp(ctx, 4);
            column.addView(label, lp);
            LinearLayout.LayoutParams cell = Ui.lp(WRAP, WRAP);
            if (i > 0) cell.leftMargin = Ui.dp(ctx, 44);
            stats.addView(column, cell);
        }
    }

    /**
     * Re-renders only while the page is on screen; onShow renders the library anyway when the page
     * returns.
     */
    private final Store.Listener libraryListener = () -> {
        if (root != null && root.isShown()) renderLibrary();
    };

    /**
     * Rebuilds both library rows from Store, capped at ROW_MAX cards plus a MoreTile, and toggles
     * count, empty message and clear button per row.
     */
    private void renderLibrary() {
        List<Store.Item> hist = Store.history();
        // Focus must be checked before clear(), which removes the focused card; afterwards focus
        // goes back to the remembered card or the first one.
        boolean refocusHistory = historyRow.hasFocusInside();
        historyRow.clear();
        for (int i = 0; i < Math.min(ROW_MAX, hist.size()); i++)
            historyRow.add(historyCard(hist.get(i)));
        if (hist.size() > ROW_MAX) historyRow.add(moreTile("观看历史", hist, true));
        historyCount.setText(hist.isEmpty() ? "" : hist.size() + " 部");
        historyEmpty.setVisibility(hist.isEmpty() ? View.VISIBLE : View.GONE);
        historyRow.setVisibility(hist.isEmpty() ? View.GONE : View.VISIBLE);
        historyClear.setVisibility(hist.isEmpty() ? View.GONE : View.VISIBLE);
        if (refocusHistory && historyRow.size() > 0) {
            if (!historyRow.focusRemembered()) historyRow.focusFirst();
        }
        List<Store.Item> fav = Store.favorites();
        boolean refocusFavorites = favoriteRow.hasFocusInside();
        favoriteRow.clear();
        for (int i = 0; i < Math.min(ROW_MAX, fav.size()); i++)
            favoriteRow.add(favoriteCard(fav.get(i)));
        if (fav.size() > ROW_MAX) favoriteRow.add(moreTile("我的收藏", fav, false));
        favoriteCount.setText(fav.isEmpty() ? "" : fav.size() + " 部");
        favoriteEmpty.setVisibility(fav.isEmpty() ? View.VISIBLE : View.GONE);
        favoriteRow.setVisibility(fav.isEmpty() ? View.GONE : View.VISIBLE);
        favoriteClear.setVisibility(fav.isEmpty() ? View.GONE : View.VISIBLE);
        if (refocusFavorites && favoriteRow.size() > 0) {
            if (!favoriteRow.focusRemembered()) favoriteRow.focusFirst();
        }
        renderStats();
        // The rows now hold new card views, so their left-focus link to the nav has to be set
        // again.
        bindNav(navId);
    }

    /** 「查看更多」尾卡——同时覆盖观看历史和我的收藏。展开时带回对应徽标。 */
    private View moreTile(String title, List<Store.Item> items, boolean badgePlays) {
        // Converts items to Series for ListPage; byId lets the list page's binder find the Store
        // item behind each card, and a repeated seriesId keeps the later item.
        List<Series> list = new ArrayList<>();
        Map<String, Store.Item> byId = new HashMap<>();
        for (Store.Item i : items) {
            list.add(series(i.seriesId, i.title, i.cover, i.vid));
            byId.put(i.seriesId, i);
        }
        // The tile shows covers after the first ROW_MAX and the count beyond it, e.g. 15 items
        // give 5.
        return new MoreTile(ctx, 104, 130, HomePage.coversAfter(list, ROW_MAX),
                items.size() - ROW_MAX, () -> {
            // A one-element array lets the remove callback reach the page that is created in the
            // same statement.
            final ListPage[] page = new ListPage[1];
            page[0] = ListPage.of(title, list, (card, s) -> {
                Store.Item it = byId.get(s.seriesId);
                if (it == null) return;
                // History cards always show progress; favorites follow the same rule as
                // favoriteCard.
                if (badgePlays) card.setBadge(progress(it));
                else if (it.progressTime > 0 && it.lastEpisode > 0) card.setBadge(progress(it));
                else if (it.episodeCount > 0) card.setBadge("共 " + it.episodeCount + " 集");

                card.enableRemove("移除", () -> {
                    Store.remove(badgePlays ? "history" : "fav", it.seriesId);
                    host.toast(badgePlays ? "已移除" : "已取消收藏，手机端同步");
                    page[0].remove(it.seriesId);
                });
            });
            host.openList(page[0]);
        });
    }

    /**
     * Builds a progress badge: lastEpisode 3 with episodeCount 0 and a cached detail of 20
     * episodes gives "3/20", with no cache "第3集", and lastEpisode 0 gives null.
     */
    static String progress(Store.Item item) {
        if (item.lastEpisode <= 0) return null;
        int total = item.episodeCount;
        if (total <= 0) {
            Repo.Detail cached = Repo.cachedDetail(item.seriesId);
            if (cached != null) total = cached.episodes.size();
        }
        return total > 0 ? item.lastEpisode + "/" + total : "第" + item.lastEpisode + "集";
    }

    /**
     * Builds a fresh Series, taking the cover from Store.bestCover rather than the passed value
     * directly.
     */
    private Series series(String id, String title, String cover, String vid) {
        Series s = new Series();
        s.seriesId = id;
        s.title = title;
        s.cover = Store.bestCover(id, cover);
        s.firstVid = vid;
        return s;
    }

    private PosterCard historyCard(Store.Item item) {
        PosterCard c = new PosterCard(ctx, series(item.seriesId, item.title, item.cover, item.vid),
                104, 130);
        // Clicks open the detail with a newly built Series, not the one drawn on the card.
        c.setBadge(progress(item)); c.setOnClickListener(v -> host.openDetail(series(
                item.seriesId, item.title, item.cover, item.vid)));
        c.enableRemove("移除", () -> removeAndRefocus(
                "history", item.seriesId, historyRow, c, "已移除"));
        return c;
    }

    private PosterCard favoriteCard(Store.Item item) {
        PosterCard c = new PosterCard(ctx, series(item.seriesId, item.title, item.cover, item.vid),
                104, 130);
        // Progress is shown only when both progressTime and lastEpisode are positive; otherwise
        // the episode total, otherwise no badge.
        if (item.progressTime > 0 && item.lastEpisode > 0) c.setBadge(progress(item));
        else if (item.episodeCount > 0) c.setBadge("共 " + item.episodeCount + " 集");
        c.setOnClickListener(v -> host.openDetail(series(
                item.seriesId, item.title, item.cover, item.vid)));
        c.enableRemove("移除", () -> removeAndRefocus(
                "fav", item.seriesId, favoriteRow, c, "已取消收藏，手机端同步"));
        return c;
    }

    /**
     * Fetches released and upcoming lists one after the other on the io executor; results are
     * applied on the UI thread only if no clearReservations happened since, tracked by the
     * captured gen.
     */
    private void loadReservations() {
        final int gen = reservationsGen;
        App.io().execute(() -> {
            try {
                Account.Reservations online = Account.reservations(true);
                Account.Reservations offline = Account.reservations(false);
                host.runOnUiThread(() -> {
                    if (gen != reservationsGen) return;
                    reservationsLoadedAt = System.currentTimeMillis();
                    renderReservations(online, offline);
                });
            } catch (Exception e) {
                Log.w("MePage", "reservations failed: " + e.getMessage());
                // A failure after an earlier success is only logged, so already shown reservations
                // stay on screen.
                if (!reservationsReady) host.runOnUiThread(() -> {
                    if (gen != reservationsGen) return;
                    reservationsFailed = true;
                    renderReservationArea();
                });
            }
        });
    }

    /**
     * Stores both lists and totals, marks data ready, and picks the initial tab on the first load
     * only.
     */
    private void renderReservations(Account.Reservations online, Account.Reservations offline) {
        onlineItems = online.items;
        offlineItems = offline.items;
        // Totals take the larger of the server count and the list size, e.g. a total of 25 with 10
        // items gives 25, and a total of 0 with 3 items gives 3.
        onlineTotal = Math.max(online.onlineTotal, online.items.size());
        offlineTotal = Math.max(offline.offlineTotal, offline.items.size());
        int total = onlineTotal + offlineTotal;
        reservationCount = total;
        reservationsReady = true;
        reservationsFailed = false;
        renderStats();
        // Released is chosen unless it is empty while upcoming has entries; e.g. 0 released and 4
        // upcoming gives tab 1, and both empty gives tab 0.
        if (reserveTab < 0) reserveTab = !onlineItems.isEmpty() || offlineItems.isEmpty() ? 0 : 1;
        renderReservationArea();
    }

    private void selectReserveTab(int tab) {
        if (reserveTab == tab) return;
        reserveTab = tab;
        renderReservationArea();
    }

    /**
     * Returns to the unknown state; loadedAt 0 forces the next onShow to fetch, and the generation
     * bump discards results of loads already running.
     */
    private void clearReservations() {
        onlineItems = Collections.emptyList();
        offlineItems = Collections.emptyList();
        onlineTotal = 0;
        offlineTotal = 0;
        reservationCount = -1;
        reservationsReady = false;
        reservationsFailed = false;
        reservationsLoadedAt = 0;
        reservationsGen++;
    }

    /**
     * Draws one of four states: logged out, loading (skeleton), failed (message), or the cards of
     * the selected tab.
     */
    private void renderReservationArea() {
        if (!Session.loggedIn()) {
            reserveTabs[0].setText("已上线");
            reserveTabs[1].setText("待上线");
            updateReserveTabs();
            reserveSkeleton.setVisibility(View.GONE);
            reserveRow.clear();
            reserveRow.setVisibility(View.GONE);
            reserveEmpty.setText("暂无预约");
            reserveEmpty.setVisibility(View.VISIBLE);
            return;
        }
        reserveTabs[0].setText(reservationsReady ? "已上线 " + onlineTotal : "已上线");
        reserveTabs[1].setText(reservationsReady ? "待上线 " + offlineTotal : "待上线");
        updateReserveTabs();
        // Loading means neither a success nor a failure has been recorded yet.
        boolean loading = !reservationsReady && !reservationsFailed;
        reserveSkeleton.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (!reservationsReady) {
            reserveRow.setVisibility(View.GONE);
            reserveEmpty.setText("预约加载失败");
            reserveEmpty.setVisibility(reservationsFailed ? View.VISIBLE : View.GONE);
            return;
        }
        boolean online = reserveTab == 0;
        List<Account.Entry> items = online ? onlineItems : offlineItems;
        boolean refocus = reserveRow.hasFocusInside();
        reserveRow.clear();
        int index = 0;
        for (Account.Entry e : items) {
            // The post-increment counts cards already added, so the 11th entry adds a MoreTile and
            // stops; 14 entries give 10 cards and a tile for 4.
            if (index++ >= ROW_MAX) {
                reserveRow.add(reservationMore(online ? "我的预约 · 已上线" : "我的预约 · 待上线", items));
                break;
            }
            PosterCard c = new PosterCard(ctx, series(e.seriesId, e.title, e.cover, e.vid), 104, 130);
            if (online) {
                c.setBadge(e.time > 0 ? date(e.time) + " 上线" : "已上线");
                c.setOnClickListener(v -> host.openDetail(series(e.seriesId, e.title, e.cover, e.vid)));
            } else {
                // Upcoming badge: text without any digit is dropped, text over 9 chars ending in
                // "上线" loses those two chars, a positive time replaces the text, and an empty
                // result falls back to "待上线".
                String publish = e.publishText == null ? "" : e.publishText.trim();
                if (!publish.matches(".*\\d.*")) publish = "";
                if (publish.length() > 9 && publish.endsWith("上线")) {
                    publish = publish.substring(0, publish.length() - 2).trim();
                }
                if (e.time > 0) publish = date(e.time) + " 上线";
                else if (publish.isEmpty()) publish = "待上线";
                c.setBadge(publish);
                c.setOnClickListener(v -> host.openDetail(series(e.seriesId, e.title, e.cover, e.vid)));
            }
            reserveRow.add(c);
        }
        reserveRow.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        reserveEmpty.setText("暂无预约");
        reserveEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // Restores focus only if it was in the row before clear() and no remembered card could be
        // refocused.
        if (refocus && reserveRow.size() > 0 && !reserveRow.focusRemembered()) reserveRow.focusFirst();
        bindNav(navId);
    }

    /**
     * The opened list gets no binder, so its cards have no badges or remove action.
     */
    private View reservationMore(String title, List<Account.Entry> entries) {
        List<Series> list = new ArrayList<>();
        for (Account.Entry e : entries) list.add(series(e.seriesId, e.title, e.cover, e.vid));
        return new MoreTile(ctx, 104, 130, HomePage.coversAfter(list, ROW_MAX),
                entries.size() - ROW_MAX, () -> host.openList(ListPage.of(title, list, null)));
    }

    /**
     * Values above 10_000_000_000 are taken as milliseconds and smaller ones as seconds times
     * 1000; the output is month and day, prefixed with the year only when it differs from the
     * current one.
     */
    private static String date(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time > 10_000_000_000L ? time : time * 1000);
        Calendar today = Calendar.getInstance();
        String text = (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日";
        return calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                ? text : calendar.get(Calendar.YEAR) + "年" + text;
    }

    /**
     * The old index is read before Store.remove and renderLibrary replace the row's children.
     */
    private void removeAndRefocus(String kind, String seriesId, HScrollRow row,
                                  View removed, String message) {
        int oldIndex = row.inner().indexOfChild(removed);
        Store.remove(kind, seriesId);
        host.toast(message);
        renderLibrary();
        // Posted so the rebuilt row is laid out first; focus goes to the same index clamped to the
        // new size, e.g. removing index 4 of 5 cards focuses index 3, and an empty row hands focus
        // to the page's first target.
        row.post(() -> {
            int size = row.size();
            if (size == 0) { focusFirst(); return; }
            View next = row.item(Math.max(0, Math.min(oldIndex, size - 1)));
            if (next != null) next.requestFocus();
        });
    }

    private void focusRow(HScrollRow row) {
        row.post(() -> { if (row.size() > 0) row.focusFirst(); });
    }

    /**
     * Focuses the first card of the first row that is visible, non-empty and has a visible parent,
     * scrolling to the top; with none, the account tile takes focus.
     */
    @Override public void focusFirst() {
        for (HScrollRow row : new HScrollRow[]{historyRow, favoriteRow, reserveRow}) {
            if (row.getVisibility() == View.VISIBLE && row.size() > 0
                    && ((View) row.getParent()).getVisibility() == View.VISIBLE) {
                scroll.smoothScrollTo(0, 0);
                row.focusFirst();
                return;
            }
        }
        if (phoneButton != null) phoneButton.requestFocus();
    }

    /**
     * Stores the id and points the first card of each non-empty row left at it.
     */
    @Override public void bindNav(int navId) {
        this.navId = navId;
        for (HScrollRow row : new HScrollRow[]{historyRow, favoriteRow, reserveRow}) {
            if (row != null && row.size() > 0) row.item(0).setNextFocusLeftId(navId);
        }
    }

    /** 右上角账号按钮（登录/退出）：获得焦点时高亮，并回调 onFocus。 */
    private View exitButton(final View.OnClickListener click, final Runnable onFocus) {
        // The tile starts as logout with its label; renderProfile switches the label and icon to
        // the login form when logged out.
        LinearLayout t = Ui.column(ctx);
        t.setGravity(Gravity.CENTER);
        t.setFocusable(true);
        if (Build.VERSION.SDK_INT >= 26) t.setDefaultFocusHighlightEnabled(false);
        String buttonLabel = "退出账号";
        t.setContentDescription(buttonLabel);
        IconView icon = new IconView(ctx, IconView.LOGOUT, 24);
        t.addView(icon, Ui.lp(Ui.dp(ctx, 24), Ui.dp(ctx, 24)));
        TextView tx = Ui.text(ctx, buttonLabel, 13, Ui.TEXT_2, false);
        LinearLayout.LayoutParams tp = Ui.lp(WRAP, WRAP);
        tp.topMargin = Ui.dp(ctx, 6);
        t.addView(tx, tp);
        // Repaints for the current focus: a red rounded fill with white text and icon when
        // focused, and no background with secondary colour otherwise.
        final Runnable sync = () -> {
            boolean f = t.isFocused();
            t.setBackground(f ? Ui.round(ctx, 0xFFFF453A, 16) : null);
            int c = f ? 0xFFFFFFFF : Ui.TEXT_2;
            tx.setTextColor(c);
            icon.setColor(c);
        };
        // Run once so the initial look matches the unfocused state before any focus event.
        sync.run();
        t.setOnFocusChangeListener((v, f) -> {
            sync.run();
            if (f && onFocus != null) onFocus.run();
        });
        t.setOnClickListener(click);
        return t;
    }
}
