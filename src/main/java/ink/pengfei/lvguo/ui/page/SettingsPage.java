/*
 * Builds the settings screen as a two-pane TV layout: a sidebar with one row per section on the
 * left, and on the right the rows of whichever section is current. buildSections fills a list of
 * Section objects, and each holds Items whose Value suppliers read the current setting and whose
 * Actions open a dialog or detail panel. show() rebuilds the right pane from that list and wires
 * D-pad focus between its rows. Actions save through preferences or the owning module, then call
 * refreshRows. It runs show() again for the section of the last clicked row and puts focus back on
 * that row. The field current links the sidebar highlight, the right pane and the left-key return.
 */
package ink.pengfei.lvguo.ui.page;

import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.care.WatchCare;
import ink.pengfei.lvguo.core.CoreUpdateManager;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.img.ImageUrls;
import ink.pengfei.lvguo.media.VideoCache;
import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.remote.Pairing;
import ink.pengfei.lvguo.remote.RemoteAuth;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.IconView;
import ink.pengfei.lvguo.ui.Page;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.AmbientLight;
import ink.pengfei.lvguo.ui.widget.DanmakuView;
import ink.pengfei.lvguo.ui.widget.DetailPanel;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;
import ink.pengfei.lvguo.ui.widget.PinDialog;
import ink.pengfei.lvguo.ui.widget.TimeDialog;
import ink.pengfei.lvguo.ui.widget.TimeRangeDialog;
import ink.pengfei.lvguo.ui.widget.TvDialog;
import ink.pengfei.lvguo.update.UpdateManager;

import java.util.ArrayList;
import java.util.List;

/** 设置页。 */
public class SettingsPage extends Page {

    /**
     * Parallel arrays: the preference stores the QUALITIES code and the dialog shows the label at
     * the same index, so both must keep the same length and order.
     */
    private static final String[] QUALITIES = {"1080p", "720p", "540p", "480p", "360p"};
    private static final String[] QUALITY_LABEL = {"1080P 超清", "720P 高清", "540P 标清", "480P 流畅", "360P 省流"};

    private static final String REMOTE_NOTE = "同一网络内的手机可遥控电视并访问账号数据，公共网络下请设置密码。";
    private static final String[] THEME_LABEL = {"跟随系统", "浅色", "深色", "按时间段"};
    private static final String[] RESUME_LABEL = {"询问", "直接继续", "不提示"};

    /**
     * One sidebar category. Its key is compared with "storage" in show() to start a cache recount.
     * The note appears under the title only when non-null, and items are rendered in list order.
     */
    private static final class Section {
        final String key;
        final String title;
        final String note;
        final List<Item> items = new ArrayList<>();
        final int icon;

        Section(String key, String title, int icon, String note) {
            this.key = key; this.title = title; this.icon = icon; this.note = note;
        }
    }

    /**
     * A Value is read each time a row is built, so a row shows the setting as it stood at the last
     * show(). An Action receives the clicked row, which the dialogs use as their anchor.
     */
    private interface Value { String get(); }
    private interface Action { void run(View row); }

    /**
     * One settings row. Its key must be unique across all sections, because sectionFor, focusRow
     * and restoreFocus find rows by key. A null action makes the row unfocusable and hides its
     * arrow.
     */
    private static final class Item {
        final String key;
        final String label;
        final Value value;
        final Action action;
        final boolean danger;

        Item(String key, String label, Value value, Action action) {
            this(key, label, value, action, false);
        }

        Item(String key, String label, Value value, Action action, boolean danger) {
            this.key = key; this.label = label; this.value = value; this.action = action; this.danger = danger;
        }
    }

    /**
     * sections and categoryViews share indices: categoryViews.get(i) is the sidebar row for
     * sections.get(i), and current indexes both lists.
     */
    private final List<Section> sections = new ArrayList<>();
    private final List<LinearLayout> categoryViews = new ArrayList<>();
    private LinearLayout backRow;
    private LinearLayout rows;

    private ScrollView rightScroll;
    private TextView sectionTitle, sectionNote;
    /**
     * Index of the section shown on the right; it is also the sidebar row that gets the selected
     * look and the row that left-key returns to.
     */
    private int current = 0;
    private int navId;

    /** 缓存占用在后台统计，统计完成前显示占位文字。 */
    private String cacheTotal = "正在统计…";
    private String cacheDetail = null;

    @Override
    protected View build() {
        // Sections must exist before sidebar() runs, because the sidebar creates one row for each
        // section.
        buildSections();

        FrameLayout frame = new FrameLayout(ctx);
        LinearLayout body = Ui.row(ctx);
        frame.addView(body, new FrameLayout.LayoutParams(-1, -1));

        // The sidebar has a fixed width of 156dp, and the right scroll view takes the remaining
        // width through weight 1.
        body.addView(sidebar(), Ui.lp(Ui.dp(ctx, 156), -1));
        rightScroll = new FocusScrollView(ctx);
        rightScroll.setVerticalScrollBarEnabled(false);
        rightScroll.setClipToPadding(false);
        LinearLayout content = Ui.column(ctx);
        Ui.padding(content, 36, 30, 48, 40);
        sectionTitle = Ui.text(ctx, "", 20, Ui.TEXT, true);
        content.addView(sectionTitle, Ui.lp(-1, -2));
        sectionNote = Ui.text(ctx, "", 13, Ui.TEXT_3, false);
        LinearLayout.LayoutParams noteLp = Ui.lp(-1, -2); noteLp.topMargin = Ui.dp(ctx, 6);
        content.addView(sectionNote, noteLp);
        rows = Ui.column(ctx);
        LinearLayout.LayoutParams rowsLp = Ui.lp(-1, -2); rowsLp.topMargin = Ui.dp(ctx, 18);
        content.addView(rows, rowsLp);
        rightScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        body.addView(rightScroll, Ui.lp(0, -1, 1));

        // Chains vertical focus through the categories, with the first row's up and the last row's
        // down pointing at themselves so the D-pad stops at the ends. Example with three rows:
        // row0 goes up to row0 and down to row1, and row2 goes down to row2.
        for (int i = 0; i < categoryViews.size(); i++) {
            LinearLayout row = categoryViews.get(i);
            row.setNextFocusUpId(i == 0 ? row.getId() : categoryViews.get(i - 1).getId());
            row.setNextFocusDownId(i == categoryViews.size() - 1 ? row.getId() : categoryViews.get(i + 1).getId());
        }
        // The back row leads down into the first category and holds focus on up and right.
        if (!categoryViews.isEmpty()) {
            backRow.setNextFocusDownId(categoryViews.get(0).getId());
            backRow.setNextFocusUpId(backRow.getId());
            backRow.setNextFocusRightId(backRow.getId());
        }
        // Called only after every view exists, because show() writes to sectionTitle, sectionNote,
        // rows and rightScroll.
        show(0);
        return frame;
    }

    private LinearLayout sidebar() {
        LinearLayout side = Ui.column(ctx);
        Ui.padding(side, 16, 28, 12, 16);
        side.setBackgroundColor(Ui.SURFACE);

        // 返回行：默认隐藏且不可聚焦。
        backRow = Ui.row(ctx);
        backRow.setGravity(Gravity.CENTER_VERTICAL);
        backRow.setFocusable(true);
        backRow.setId(View.generateViewId());
        // On API 26 and above, the system focus highlight is turned off because paintBack draws
        // the focused state itself.
        if (Build.VERSION.SDK_INT >= 26) backRow.setDefaultFocusHighlightEnabled(false);
        Ui.padding(backRow, 12, 0, 18, 0);
        IconView backIcon = new IconView(ctx, IconView.BACK, 18);
        backRow.addView(backIcon, Ui.lp(Ui.dp(ctx, 18), Ui.dp(ctx, 18)));
        TextView backLabel = Ui.text(ctx, "返回", 16, Ui.TEXT, true);
        LinearLayout.LayoutParams bll = Ui.lp(-2, -2); bll.leftMargin = Ui.dp(ctx, 6);
        backRow.addView(backLabel, bll);
        // Recolors the back row from its current focus state. It runs once for the unfocused look
        // and again on every focus change.
        java.lang.Runnable paintBack = () -> {
            boolean f = backRow.isFocused();
            backRow.setBackground(Ui.round(ctx, f ? Ui.FOCUS_FILL : Ui.FILL, 22));
            backIcon.setColor(f ? Ui.ON_FOCUS : Ui.TEXT);
            backLabel.setTextColor(f ? Ui.ON_FOCUS : Ui.TEXT);
        };
        paintBack.run();
        backRow.setOnFocusChangeListener((v, h) -> paintBack.run());
        backRow.setOnClickListener(v -> host.focusNav(5));
        backRow.setVisibility(View.GONE);
        backRow.setFocusable(false);
        side.addView(backRow, Ui.lp(-2, Ui.dp(ctx, 44)));

        for (int i = 0; i < sections.size(); i++) {
            final int index = i;
            Section s = sections.get(i);
            LinearLayout row = Ui.row(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true);
            row.setId(View.generateViewId());
            Ui.padding(row, 14, 0, 12, 0);
            row.addView(new IconView(ctx, s.icon, 20), Ui.lp(Ui.dp(ctx, 20), Ui.dp(ctx, 20)));
            TextView t = Ui.text(ctx, s.title, 17, Ui.TEXT, false);
            LinearLayout.LayoutParams tl = Ui.lp(0, -2, 1); tl.leftMargin = Ui.dp(ctx, 14);
            row.addView(t, tl);
            // Focusing a category switches the pane only when it differs from current and no
            // rebuild is under way. During refreshRows, focus can land on a category while the old
            // rows are removed. Switching there would replace the section being rebuilt.
            row.setOnFocusChangeListener((v, h) -> {
                if (h && current != index && !rebuildingRows) show(index);
                paintCategories();
            });
            // Right moves into the first focusable row of the right pane, and left hands focus to
            // the host through focusNav(5). Both consume the key-down by returning true.
            row.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusFirstRow();
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    host.focusNav(5);
                    return true;
                }
                return false;
            });
            // A click re-shows the section only if it changed, but it always repaints the sidebar
            // so the selected state is current.
            row.setOnClickListener(v -> {
                if (current != index) show(index);
                paintCategories();
                // 触摸模式下只切换内容，不移动焦点。
                if (!v.isInTouchMode()) focusFirstRow();
            });
            LinearLayout.LayoutParams rl = Ui.lp(-1, Ui.dp(ctx, 48));
            rl.bottomMargin = Ui.dp(ctx, 4);
            side.addView(row, rl);
            categoryViews.add(row);
        }
        return side;
    }

    private void buildSections() {
        sections.clear();

        // ── 播放 ──
        Section play = new Section("play", "播放", IconView.PLAY_CIRCLE, null);
        // The label comes from qualityIndex. A choice stores the QUALITIES code at the chosen
        // index; for example, index 2 stores "540p". refreshRows then redraws the value.
        play.items.add(new Item("quality", "默认画质", () -> QUALITY_LABEL[qualityIndex()],
                row -> TvDialog.choose(host, "默认画质", null, QUALITY_LABEL, qualityIndex(), row, i -> {
                    App.prefs().edit().putString("quality", QUALITIES[i]).apply();
                    refreshRows();
                })));
        // The default passed to getBoolean must match in the Value and the Action, otherwise the
        // row and the dialog's preselection could disagree before the key is first written.
        play.items.add(new Item("autoplay", "自动连播",
                () -> App.prefs().getBoolean("autoplay_next", true) ? "开启" : "关闭",
                row -> choiceOnOff(row, "自动连播", null, App.prefs().getBoolean("autoplay_next", true),
                        on -> App.prefs().edit().putBoolean("autoplay_next", on).apply())));
        play.items.add(new Item("speedlock", "保持倍速",
                () -> App.prefs().getBoolean("speed_lock", false) ? "开启" : "关闭",
                row -> choiceOnOff(row, "保持倍速", "换集后沿用倍速",
                        App.prefs().getBoolean("speed_lock", false),
                        on -> App.prefs().edit().putBoolean("speed_lock", on).apply())));
        // The chosen index is saved to ambient_level, and host.applyAmbient applies it right away
        // before the rows are redrawn.
        play.items.add(new Item("ambient", "环境光", () -> AmbientLight.LABELS[AmbientLight.level()],
                row -> TvDialog.choose(host, "环境光",
                        "竖屏剧把画面边缘实时延展到两侧，整屏像一块横屏", AmbientLight.LABELS,
                        AmbientLight.level(), row, i -> {
                            App.prefs().edit().putInt("ambient_level", i).apply();
                            host.applyAmbient();
                            refreshRows();
                        })));
        play.items.add(new Item("player_clock", "显示时间",
                () -> App.prefs().getBoolean("player_clock", false) ? "开启" : "关闭",
                row -> choiceOnOff(row, "显示时间", "播放时在画面右上角显示当前时间",
                        App.prefs().getBoolean("player_clock", false),
                        on -> App.prefs().edit().putBoolean("player_clock", on).apply())));
        play.items.add(new Item("player_progress", "进度条常驻",
                () -> App.prefs().getBoolean("player_progress_pinned", false) ? "开启" : "关闭",
                row -> choiceOnOff(row, "进度条常驻", "播放时在画面最底边显示一条细进度线",
                        App.prefs().getBoolean("player_progress_pinned", false),
                        on -> App.prefs().edit().putBoolean("player_progress_pinned", on).apply())));
        play.items.add(new Item("home_preview", "首页预告",
                () -> App.prefs().getBoolean("home_preview", true) ? "开启" : "关闭",
                row -> choiceOnOff(row, "首页预告", "焦点停在一部剧上，大海报直接静音播放第 1 集",
                        App.prefs().getBoolean("home_preview", true),
                        on -> App.prefs().edit().putBoolean("home_preview", on).apply())));
        sections.add(play);

        // ── 弹幕 ──
        Section dm = new Section("danmaku", "弹幕", IconView.DANMAKU, null);
        // The state is read through DanmakuView.enabled(), while the Action writes the "dm_on"
        // preference directly.
        dm.items.add(new Item("dm_on", "弹幕显示",
                () -> DanmakuView.enabled() ? "开启" : "关闭",
                row -> choiceOnOff(row, "弹幕显示", null, DanmakuView.enabled(),
                        on -> App.prefs().edit().putBoolean("dm_on", on).apply())));
        // Speed, size, line count, placement and alpha all store the chosen index, not a value, so
        // each DanmakuView label array must stay aligned with what that index means there.
        dm.items.add(new Item("dm_speed", "弹幕速度",
                () -> DanmakuView.SPEED_LABELS[DanmakuView.speedIndex()],
                row -> TvDialog.choose(host, "弹幕速度", null, DanmakuView.SPEED_LABELS,
                        DanmakuView.speedIndex(), row, i -> {
                            App.prefs().edit().putInt("dm_speed", i).apply();
                            refreshRows();
                        })));
        dm.items.add(new Item("dm_size", "弹幕字号",
                () -> DanmakuView.SIZE_LABELS[DanmakuView.sizeIndex()],
                row -> TvDialog.choose(host, "弹幕字号", null, DanmakuView.SIZE_LABELS,
                        DanmakuView.sizeIndex(), row, i -> {
                            App.prefs().edit().putInt("dm_size", i).apply(); refreshRows();
                        })));
        dm.items.add(new Item("dm_lines", "显示行数",
                () -> DanmakuView.LINES_LABELS[DanmakuView.linesIndex()],
                row -> TvDialog.choose(host, "显示行数", "最多同时显示几行；选「不限」按画面大小自动排",
                        DanmakuView.LINES_LABELS, DanmakuView.linesIndex(), row, i -> {
                            App.prefs().edit().putInt("dm_lines", i).apply(); refreshRows();
                        })));
        // 只在选了行数上限时才有意义。
        dm.items.add(new Item("dm_place", "显示位置",
                () -> DanmakuView.PLACE_LABELS[DanmakuView.placeIndex()],
                row -> TvDialog.choose(host, "显示位置", "选了行数上限后，这几行放在弹幕区的顶部、中部还是底部",
                        DanmakuView.PLACE_LABELS, DanmakuView.placeIndex(), row, i -> {
                            App.prefs().edit().putInt("dm_place", i).apply(); refreshRows();
                        })));
        // Labels are built by appending "%" to each ALPHAS entry, so dialog index i maps straight
        // to ALPHAS[i], which is the index stored.
        dm.items.add(new Item("dm_alpha", "弹幕透明",
                () -> DanmakuView.ALPHAS[DanmakuView.alphaIndex()] + "%",
                row -> {
                    String[] al = new String[DanmakuView.ALPHAS.length];
                    for (int i = 0; i < al.length; i++) al[i] = DanmakuView.ALPHAS[i] + "%";
                    TvDialog.choose(host, "弹幕透明度", null, al, DanmakuView.alphaIndex(), row, i -> {
                        App.prefs().edit().putInt("dm_alpha", i).apply(); refreshRows();
                    });
                }));
        sections.add(dm);

        // Inserts the reminder, rest and remote sections at this point, so they appear between
        // danmaku and appearance in the sidebar.
        buildCareSections();

        // ── 主题 ──
        Section look = new Section("look", "外观", IconView.APPEARANCE, null);
        // Mode 3 shows the saved dark-window label; other modes index THEME_LABEL directly, so a
        // saved mode must stay within 0 to 3.
        look.items.add(new Item("theme", "界面主题",
                () -> Ui.savedMode() == 3 ? ("按时间段 · " + Ui.darkWindowLabel()) : THEME_LABEL[Ui.savedMode()],
                row -> TvDialog.choose(host, "界面主题", null, THEME_LABEL, Ui.savedMode(), row, i -> {
                    // 按时间段需先选开始/结束时间，选完才一起保存并应用。
                    if (i == 3) { chooseWindow(row); return; }
                    // Picking the mode already saved does nothing. Picking 3 always goes to
                    // chooseWindow, even when 3 is already saved, so the window times can still be
                    // changed.
                    if (i == Ui.savedMode()) return;
                    Ui.saveMode(i);
                    host.applyThemeInPlace("theme");
                })));
        sections.add(look);

        // ── 存储 ──
        Section store = new Section("storage", "数据", IconView.STORAGE, null);
        // Shows cacheTotal, which holds the placeholder until refreshCache posts the computed
        // total.
        store.items.add(new Item("cache", "缓存占用", () -> cacheTotal,
                row -> App.io().execute(() -> {
                    long media = VideoCache.usedBytes(App.ctx()), poster = ImageLoader.diskBytes();
                    host.runOnUiThread(() -> DetailPanel.show(host, new DetailPanel.Spec()
                            .icon(IconView.DOWNLOAD)
                            .title("缓存 " + mb(media + poster))
                            .subtitle("清理不影响收藏和观看记录")
                            .fact("视频片段", mb(media))
                            .fact("封面图片", mb(poster))
                            .fact("内存中的图片", ImageLoader.memoryCount() + " 张")
                            .action("清理缓存", false, () -> App.io().execute(() -> {
                                ImageLoader.clearDisk(); ImageLoader.clearMemory(); VideoCache.clear(App.ctx());
                                host.runOnUiThread(() -> { host.toast("缓存已清理"); refreshCache(); });
                            })),
                            row));
                })));
        // The count is read from Store.history() each time the row is built.
        store.items.add(new Item("records", "观看记录", () -> Store.history().size() + " 部",
                row -> {
                    java.util.List<Store.Item> hist = Store.history();
                    DetailPanel.Spec spec = new DetailPanel.Spec()
                            .icon(IconView.HISTORY).title("观看记录").subtitle("与手机红果 App 同步")
                            .fact("看过的剧", hist.size() + " 部");
                    // Only added when history is non-empty; element 0 is shown as the latest, and
                    // a null title shows a dash.
                    if (!hist.isEmpty()) spec.fact("最近在看", hist.get(0).title == null ? "—" : hist.get(0).title);
                    DetailPanel.show(host, spec
                            .action("清空观看记录", true, () -> TvDialog.confirm(host, "清空观看记录？",
                                    "将同步清空红果 App 的观看历史。", "清空", () -> {
                                // refreshRows re-shows the section of this row, so the record
                                // count under "观看记录" updates after clearing.
                                Store.clearHistory();
                                host.toast("正在同步删除记录");
                                refreshRows();
                            })), row);
                }));
        sections.add(store);

        // ── 账号 ──
        Section acct = new Section("account", "账号", IconView.USER, null);
        // A null or empty profile name shows the generic logged-in label.
        acct.items.add(new Item("account", "账号信息", () -> {
            String n = Session.profile().name; return n == null || n.isEmpty() ? "已登录" : n;
        }, row -> {
            Session.Profile p = Session.profile();
            String name = p.name != null && !p.name.isEmpty() ? p.name : "红果用户";
            DetailPanel.Spec spec = new DetailPanel.Spec()
                    .avatar(ImageUrls.compatible(p.avatar), name.substring(0, name.offsetByCodePoints(0, 1)))
                    .title(name)
                    .subtitle(p.signature != null && !p.signature.isEmpty() ? p.signature : "红果账号 · 收藏与进度实时同步");
            if (p.vip) spec.fact("会员", "VIP");
            // Integer division by 3,600,000: 5,400,000 ms gives 1 hour. Anything under an hour
            // gives 0, and that fact is left out.
            long watchHours = p.watchMs / 3600000L;
            if (watchHours > 0) spec.fact("累计观看", watchHours + " 小时");
            if (p.activeDays > 0) spec.fact("活跃", p.activeDays + " 天");
            spec.fact("看过 / 追剧", Store.history().size() + " / " + Store.favorites().size());
            DetailPanel.show(host, spec.action("退出登录", true, () -> TvDialog.confirm(host, "退出登录？",
                    "退出后需重新登录。", "退出登录", () -> {
                // 清除本地会话前先取出 cookie，用于在后台通知服务端注销。
                final String cookie = Session.cookieHeader();
                App.io().execute(() -> Account.logoutRemote(cookie));
                Session.logout();
                host.toast("已退出登录");
                refreshRows();
            })), row);
        }));
        // The account section is added only if a session exists when buildSections runs, so
        // otherwise the sidebar has one category fewer.
        if (Session.loggedIn()) sections.add(acct);

        // ── 关于 ──
        Section about = new Section("about", "关于", IconView.INFO, null);
        // 版本号只取 '-' 之前的部分。
        String full = "";
        // Any exception while reading package info is ignored, and full keeps its initial value.
        try { full = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        // Example: a versionName of "2.1.0-beta" becomes "2.1.0". A name without '-' is used
        // whole.
        final String short_ = full.split("-")[0];
        about.items.add(new Item("update", "检查更新", UpdateManager::statusLabel, row -> {
            UpdateManager.onItemClick(host);
            // 稍后重画一次，让状态文字跟上。
            row.postDelayed(this::refreshRows, 1500);
        }));
        about.items.add(new Item("core", "播放核心", CoreUpdateManager::statusLabel, row -> {
            CoreUpdateManager.onItemClick(host);
            row.postDelayed(this::refreshRows, 1500);
        }));
        // The row's value is the shortened version name, and a click opens AboutPage through the
        // host.
        about.items.add(new Item("about", "关于软件", () -> short_, row -> host.openList(new AboutPage())));
        sections.add(about);
    }

    /**
     * Linear search that returns the position of v in a, or fallback when v is absent. The clock
     * dialog passes 0, so an unknown stored step preselects the first option. The warning dialog
     * passes -1.
     */
    private static int indexOf(int[] a, int v, int fallback) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return fallback;
    }

    /** 休息中禁止修改休息相关设置。 */
    private boolean restLocked() {
        // Returns true after a toast while rest mode is locked, so every rest item can return
        // before opening any dialog.
        if (!RestMode.locked()) return false;
        host.toast("休息中，暂不可修改");
        return true;
    }

    /** 休息设置改动后刷新行并立即按新设置执行。 */
    private void afterRestChange() {
        // The rows are redrawn first, then RestMode.enforce applies the new settings at once
        // instead of waiting.
        refreshRows();
        RestMode.enforce(host);
    }

    private void buildCareSections() {
        // ── 提醒 ──
        Section care = new Section("care", "提醒", IconView.HISTORY, "仅在播放时提示。");
        care.items.add(new Item("care_remind", "久看提醒",
                () -> WatchCare.remindOn() ? "开启" : "关闭",
                row -> choiceOnOff(row, "久看提醒", "连续观看每满 1 小时提示一次",
                        WatchCare.remindOn(), on -> WatchCare.setRemindOn(on))));
        care.items.add(new Item("care_clock", "整点报时",
                () -> WatchCare.clockLabel(WatchCare.clockStep()),
                row -> {
                    // Labels are built from CLOCK_OPTIONS, so the chosen index i maps back to
                    // CLOCK_OPTIONS[i] when saving.
                    String[] labels = new String[WatchCare.CLOCK_OPTIONS.length];
                    for (int i = 0; i < labels.length; i++) labels[i] = WatchCare.clockLabel(WatchCare.CLOCK_OPTIONS[i]);
                    TvDialog.choose(host, "整点报时", "在画面右上角显示当前时间", labels,
                            indexOf(WatchCare.CLOCK_OPTIONS, WatchCare.clockStep(), 0), row, i -> {
                                WatchCare.setClock(WatchCare.CLOCK_OPTIONS[i]);
                                refreshRows();
                            });
                }));
        sections.add(care);

        // ── 休息 ──
        Section rest = new Section("rest", "休息", IconView.MOON, "休息时段内无法使用应用与手机遥控。");
        rest.items.add(new Item("rest_on", "强制休息",
                () -> RestMode.enabled() ? "开启" : "关闭",
                row -> {
                    // Checked before the dialog opens, so nothing about rest can be changed while
                    // it is in effect.
                    if (restLocked()) return;
                    TvDialog.choose(host, "强制休息", null, new String[]{"开启", "关闭"},
                            RestMode.enabled() ? 0 : 1, row, i -> {
                                // Index 0 is the "开启" option in the two-item array above.
                                boolean on = i == 0;
                                // 在休息时段内开启会立即锁定，先让用户确认。
                                if (on && !RestMode.enabled()
                                        && RestMode.inWindowNow(RestMode.startMinute(), RestMode.endMinute())) {
                                    TvDialog.confirm(host, "现在已在休息时段内",
                                            "开启后将立即进入强制休息，直到 " + RestMode.label(RestMode.endMinute()) + " 才能继续使用。",
                                            "开启", () -> { RestMode.setEnabled(true); afterRestChange(); });
                                    return;
                                }
                                // Turning off, turning on outside the window, or choosing on while
                                // already on all apply without confirmation.
                                RestMode.setEnabled(on);
                                afterRestChange();
                            });
                }));
        rest.items.add(new Item("rest_range", "休息时段",
                () -> RestMode.rangeLabel(),
                row -> {
                    if (restLocked()) return;
                    TimeRangeDialog.show(host, "休息时段", "结束早于开始则为次日",
                            RestMode.startMinute(), RestMode.endMinute(), row, (s, e) -> {
                                RestMode.setStart(s); RestMode.setEnd(e);
                                afterRestChange();
                            });
                }));
        rest.items.add(new Item("rest_warn", "提前预告",
                () -> RestMode.warnLabel(RestMode.warnSeconds()),
                row -> {
                    if (restLocked()) return;
                    String[] labels = new String[RestMode.WARN_OPTIONS.length];
                    for (int i = 0; i < labels.length; i++) labels[i] = RestMode.warnLabel(RestMode.WARN_OPTIONS[i]);
                    TvDialog.choose(host, "提前预告", "休息前提示，随后左上角显示秒数", labels,
                            indexOf(RestMode.WARN_OPTIONS, RestMode.warnSeconds(), -1), row, i -> {
                                RestMode.setWarn(RestMode.WARN_OPTIONS[i]);
                                refreshRows();
                            });
                }));
        sections.add(rest);

        // ── 遥控 ──
        Section remote = new Section("remote", "遥控", IconView.LOCK, REMOTE_NOTE);
        remote.items.add(new Item("remote_on", "手机遥控",
                () -> RemoteAuth.remoteOn() ? "开启" : "关闭",
                row -> choiceOnOff(row, "手机遥控", "关闭后手机无法遥控这台电视", RemoteAuth.remoteOn(),
                        on -> {
                            RemoteAuth.setRemoteOn(on);
                            // 关闭时收起配对界面。
                            if (!on) Pairing.dismiss();
                        })));
        // The row shows only whether a password exists, never the password itself.
        remote.items.add(new Item("remote_pwd", "遥控密码",
                () -> RemoteAuth.hasPassword() ? "已设置" : "未设置",
                row -> {
                    // 未设置时直接进入设置密码。
                    if (!RemoteAuth.hasPassword()) { askNewPin(row); return; }
                    TvDialog.choose(host, "遥控访问密码", "修改后手机需重新验证",
                            new String[]{"修改密码", "清除密码"}, -1, row, i -> {
                                if (i == 0) askNewPin(row);
                                else TvDialog.confirm(host, "清除遥控访问密码？",
                                        "清除后，同一网络内的手机无需密码即可遥控。", "清除", () -> {
                                            RemoteAuth.clearPassword();
                                            host.toast("已清除遥控访问密码");
                                            refreshRows();
                                        });
                            });
                }));
        remote.items.add(new Item("phone", "连接手机", () -> "扫码连接", row -> {
            // remoteOn is checked at click time, so turning the switch on needs no rebuild before
            // pairing works.
            if (!RemoteAuth.remoteOn()) { host.toast("手机遥控已关闭，请先开启"); return; }
            Pairing.show(host);
        }));
        sections.add(remote);
    }

    /** 设置/修改密码：输入两次，一致才保存。 */
    private void askNewPin(View anchor) {
        // The second dialog opens only after the first returns p1, and both accept 4 to 6 digits.
        // On a mismatch, a toast is shown, nothing is stored, and the flow must start over.
        PinDialog.show(host, "设置遥控访问密码", "4~6 位数字，手机首次连接时输入", 4, 6, anchor, p1 ->
                PinDialog.show(host, "再输入一次", "确认刚才的密码", 4, 6, anchor, p2 -> {
                    if (!p1.equals(p2)) { host.toast("两次输入不一致"); return; }
                    RemoteAuth.setPassword(p1);
                    host.toast("密码已设置，手机需重新验证");
                    refreshRows();
                }));
    }

    /** 选深色时间窗：开始、结束各选一次。 */
    private void chooseWindow(View anchor) {
        // Nested dialogs: the start time s is captured by the inner callback. The window is saved
        // before mode 3, so applyThemeInPlace sees both.
        TimeDialog.show(host, "深色开始时间", "从这个时间开始使用深色",
                Ui.darkStart(), anchor, s -> TimeDialog.show(host, "深色结束时间", "早于开始时间即表示到第二天",
                        Ui.darkEnd(), anchor, e -> {
                            // Equal start and end are rejected, because such a window would have
                            // no length.
                            if (s == e) { host.toast("开始和结束时间不能相同"); return; }
                            Ui.saveDarkWindow(s, e);
                            Ui.saveMode(3);
                            host.applyThemeInPlace("theme");
                        }));
    }

    /** "开启/关闭" 二选一。 */
    private void choiceOnOff(View anchor, String title, String note, boolean isOn, OnOff setter) {
        // Index 0 means on and 1 means off, and the current state preselects the matching one.
        // After the setter runs, refreshRows redraws the value text.
        TvDialog.choose(host, title, note, new String[]{"开启", "关闭"}, isOn ? 0 : 1, anchor,
                i -> { setter.set(i == 0); refreshRows(); });
    }

    private interface OnOff { void set(boolean on); }

    /** 启动时续播策略：0=询问 / 1=直接继续 / 2=不提示。 */
    private static int resumeMode() {
        return Math.max(0, Math.min(2, App.prefs().getInt("resume_on_launch", 0)));
    }

    /**
     * Returns the position of the stored code. Both the default "720p" and any unrecognised stored
     * value give 1.
     */
    private static int qualityIndex() {
        String q = App.prefs().getString("quality", "720p");
        for (int i = 0; i < QUALITIES.length; i++) if (QUALITIES[i].equals(q)) return i;
        return 1;
    }

    /**
     * Rebuilds the right pane for the section at index, which must be within sections.
     */
    private void show(int index) {
        current = index;
        Section section = sections.get(index);
        sectionTitle.setText(section.title);
        sectionNote.setText(section.note == null ? "" : section.note);
        sectionNote.setVisibility(section.note == null ? View.GONE : View.VISIBLE);
        // Removing every row also drops focus if a row held it; this is why refreshRows sets
        // rebuildingRows around this call.
        rows.removeAllViews();
        for (Item item : section.items) rows.addView(row(item), rowLp());

        // Only focusable rows are chained. The first and last rows hold focus on up and down, and
        // right holds on the row itself. Left is handled by each row's key listener.
        java.util.List<View> visible = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) if (rows.getChildAt(i).isFocusable()) visible.add(rows.getChildAt(i));
        for (int i = 0; i < visible.size(); i++) {
            View row = visible.get(i);
            row.setNextFocusUpId(i == 0 ? row.getId() : visible.get(i - 1).getId());
            row.setNextFocusDownId(i == visible.size() - 1 ? row.getId() : visible.get(i + 1).getId());
            row.setNextFocusRightId(row.getId());
        }
        // Each switch of section scrolls the pane back to the top.
        rightScroll.smoothScrollTo(0, 0);
        // The storage section starts a background recount every time it is shown, including
        // redraws from refreshRows.
        if ("storage".equals(section.key)) refreshCache();
        // Repaints the sidebar last, so its selected row follows the new current.
        paintCategories();
    }

    /** 设置行的布局参数。 */
    private LinearLayout.LayoutParams rowLp() {
        LinearLayout.LayoutParams lp = Ui.lp(-1, Ui.dp(ctx, 58));
        lp.bottomMargin = Ui.dp(ctx, 8);
        return lp;
    }

    /**
     * Child order is fixed: label at 0, value at 1, arrow at 2. refreshCache writes to child 1 and
     * relies on this order.
     */
    private android.view.View row(Item it) {
        LinearLayout r = Ui.row(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // 带 key 以便按行定位。
        r.setTag(it.key);
        r.setFocusable(it.action != null);
        r.setId(View.generateViewId());
        Ui.padding(r, 22, 0, 18, 0);

        TextView label = Ui.text(ctx, it.label, 17, it.danger ? 0xFFFF6B60 : Ui.TEXT, false);
        r.addView(label, Ui.lp(0, -2, 1));

        // The value text is read once here. Later changes show only after the row is rebuilt,
        // except for the cache row.
        TextView value = Ui.text(ctx, it.value == null ? "" : it.value.get(), 15, Ui.TEXT_2, false);
        value.setSingleLine(true);
        value.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // A maximum width of 320dp with end ellipsis keeps a long value on one line without
        // crowding out the label.
        value.setMaxWidth(Ui.dp(ctx, 320));
        value.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams vlp = Ui.lp(-2, -2); vlp.leftMargin = Ui.dp(ctx, 16);
        r.addView(value, vlp);
        // 可点击的行显示右箭头。
        IconView arrow = new IconView(ctx, IconView.CHEVRON_RIGHT, 16);
        LinearLayout.LayoutParams alp = Ui.lp(Ui.dp(ctx, 16), Ui.dp(ctx, 16)); alp.leftMargin = Ui.dp(ctx, 10);
        arrow.setVisibility(it.action == null ? View.GONE : View.VISIBLE);
        r.addView(arrow, alp);

        // 有焦点时整行填色、文字加粗。
        java.lang.Runnable paint = () -> {
            boolean f = r.hasFocus();
            r.setBackground(Ui.round(ctx, f ? Ui.FOCUS_FILL : Ui.FILL_2, 14));
            label.setTextColor(f ? Ui.ON_FOCUS : (it.danger ? 0xFFFF6B60 : Ui.TEXT));
            label.setTypeface(null, f ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            value.setTextColor(f ? Ui.ON_FOCUS : Ui.TEXT_2);
            arrow.setColor(f ? Ui.ON_FOCUS : Ui.TEXT_3);
        };
        paint.run();
        // 焦点变化时同时重绘左侧分类。
        r.setOnFocusChangeListener((v, h) -> { paint.run(); paintCategories(); });

        // 左键回到左侧当前分类。
        r.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left goes to the sidebar row of the section now shown, not to whichever category
                // last held focus.
                categoryViews.get(current).requestFocus();
                return true;
            }
            return false;
        });
        if (it.action != null) r.setOnClickListener(v -> {
            // 记住操作的行，刷新后把焦点放回。
            lastRowKey = it.key;
            it.action.run(v);
        });
        return r;
    }

    /** 左侧分类的焦点/选中态：有焦点填充，选中的浅色底，其余无底。 */
    private void paintCategories() {
        // Each category takes one of three looks: focused, selected (index equals current), or
        // plain. The casts rely on the sidebar row's icon being child 0 and its title child 1.
        for (int i = 0; i < categoryViews.size(); i++) {
            LinearLayout row = categoryViews.get(i);
            boolean f = row.hasFocus(), sel = i == current;
            row.setBackground(f ? Ui.round(ctx, Ui.FOCUS_FILL, 14)
                    : sel ? Ui.round(ctx, Ui.TINT_PRIMARY, 14) : null);
            int ink = f ? Ui.ON_FOCUS : sel ? Ui.ACCENT_TEXT : Ui.TEXT_2;
            ((IconView) row.getChildAt(0)).setColor(ink);
            TextView t = (TextView) row.getChildAt(1);
            t.setTextColor(ink);
            t.setTypeface(null, f || sel ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    private String lastRowKey;

    /**
     * Redraws after a setting changes and keeps focus on the row that was clicked.
     */
    private void refreshRows() {
        // 回到上次操作的行所在分类，找不到就留在当前分类。
        String key = lastRowKey;
        // Example: lastRowKey "dm_speed" gives section 1 from sectionFor, so show(1) runs and
        // focus returns to that row. A key in no section keeps current.
        int cat = key != null ? sectionFor(key) : -1;
        if (cat < 0) cat = current;
        // 重建行期间屏蔽焦点引发的分类切换。
        rebuildingRows = true;
        try {
            show(cat);
            if (key != null) focusRow(key);
        } finally { rebuildingRows = false; }
        // 布局完成后再放一次焦点。
        if (key != null) {
            final int target = cat;
            // A second focus attempt after layout. It is skipped if another section has been shown
            // in the meantime, and it keeps the same guard against category switching.
            rows.post(() -> {
                if (current != target) return;
                rebuildingRows = true;
                try { focusRow(key); } finally { rebuildingRows = false; }
            });
        }
    }

    /** 找 key 所在的分类，找不到返回 -1。 */
    private int sectionFor(String key) {
        // Scans the items of every section in order and returns the first section whose items
        // contain key.
        if (key == null) return -1;
        for (int i = 0; i < sections.size(); i++)
            for (Item it : sections.get(i).items)
                if (key.equals(it.key)) return i;
        return -1;
    }

    /** 把焦点放到 key 指定的行。 */
    private void focusRow(String key) {
        // Focuses the first row whose tag equals key. If no row matches, nothing changes.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            if (key.equals(child.getTag())) { child.requestFocus(); return; }
        }
    }

    /** 焦点移到右侧第一个可聚焦的行。 */
    private void focusFirstRow() {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).isFocusable()) { rows.getChildAt(i).requestFocus(); return; }
    }

    private boolean rebuildingRows;

    /** 后台统计缓存占用，完成后回到主线程更新缓存行。 */
    private void refreshCache() {
        // Disk sizes are read on the I/O executor. The fields and views are touched only inside
        // the runnable posted to the UI thread.
        App.io().execute(() -> {
            long media = VideoCache.usedBytes(App.ctx());
            long poster = ImageLoader.diskBytes();
            String total = mb(media + poster);
            String detail = "视频 " + mb(media) + " · 封面 " + mb(poster);
            host.runOnUiThread(() -> {
                cacheTotal  = total;
                cacheDetail = detail;
                // The value text of the cache row is updated in place instead of rebuilding the
                // section, so focus is not disturbed. The bounds check guards the current index.
                if (current < sections.size() && "storage".equals(sections.get(current).key)) {
                    for (int i = 0; i < rows.getChildCount(); i++) {
                        View r = rows.getChildAt(i);
                        if ("cache".equals(r.getTag())) {
                            ((android.widget.TextView) ((LinearLayout) r).getChildAt(1)).setText(total);
                        }
                    }
                }
            });
        });
    }

    private static String mb(long bytes) {
        // Bytes divided by 1,048,576. For example, 50,000 bytes gives about 0.048 and shows "0
        // MB", 5,242,880 gives "5.0 MB", and 20,971,520 gives "20 MB".
        double m = bytes / (1024.0 * 1024.0);
        // 不到 0.1 MB 直接显示 0 MB。
        if (m < 0.1) return "0 MB";
        // Locale.US keeps a dot as the decimal separator. Below 10 MB one decimal is shown, and
        // from 10 MB whole numbers are shown.
        return String.format(java.util.Locale.US, m < 10 ? "%.1f MB" : "%.0f MB", m);
    }

    /**
     * Finds the first section holding rowKey and posts show() plus focusRow to root, so both run
     * after pending layout. An unknown key does nothing.
     */
    public void restoreFocus(String rowKey) {
        for (int i = 0; i < sections.size(); i++)
            for (Item it : sections.get(i).items)
                if (it.key.equals(rowKey)) {
                    final int s = i;
                    root.post(() -> { show(s); focusRow(rowKey); });
                    return;
                }
    }

    /**
     * rows is null until build() has run. After that, show(current) runs again so each Value
     * re-reads settings that changed while the page was away.
     */
    @Override public void onShow() {
        root.setBackgroundColor(Ui.BG);
        if (rows != null) show(current);
    }
    /**
     * Focus goes to the sidebar row of the section now shown, not always the first one.
     */
    @Override public void focusFirst() { if (!categoryViews.isEmpty()) categoryViews.get(current).requestFocus(); }
    /**
     * Sets left focus from every category row to the host view whose id is navId.
     */
    @Override public void bindNav(int navId) {
        this.navId = navId;
        for (View c : categoryViews) c.setNextFocusLeftId(navId);
    }
}
