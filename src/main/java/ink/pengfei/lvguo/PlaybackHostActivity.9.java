package ink.pengfei.lvguo;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.ui.Ui;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {
    private Repo.Detail browseDetail;
    private List<Episode> browseEpisodes; // 抽屉里浏览的集
    private int browseSeasonRequest;
    private List<Repo.Season> browseSeasons;
    private String browseSeriesId;
    private boolean chromeVisible;
    private boolean episodeChromeBefore;
    private TextView episodeCountText;
    private LinearLayout episodeDetailBox;
    private ImageView episodeDetailCover;
    private TextView episodeDetailIntro;
    private TextView episodeDetailMeta;
    private TextView episodeDetailTitle;
    private GridView episodeGrid;
    private FrameLayout episodeOverlay;
    private int episodeOverlayGen;
    private int episodePage;
    private TextView episodePlayingStatus;
    private LinearLayout episodeRangeTabsHost;
    private View episodeRanges;
    private HorizontalScrollView episodeSeasonScroll;
    private LinearLayout episodeSeasonTabs;
    private LinearLayout episodeSheet;
    private List<Episode> episodes;
    private int index;
    private TextView jumpHint;
    private boolean restorePaused;
    private int restorePosition;
    private FrameLayout root;
    private ObjectAnimator seasonSkeletonAnimator;
    private Repo.Detail seriesDetail;
    private String seriesId;
    private String seriesTitle;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<TextView> rangeTabs = new ArrayList<>();
    private final List<TextView> episodeCells = new ArrayList<>();
    private final List<TextView> seasonTabViews = new ArrayList<>();
    private String jumpBuffer = "";

    /**
     * Builds and slides in the episode drawer over the current series without changing the playing
     * episode. It returns early when there are no episodes or the drawer is already open. noAnim
     * is passed on to the season tab rendering.
     */
    private void openEpisodes(boolean noAnim) {
        if (episodes == null || episodes.isEmpty() || isEpisodeOpen()) return;
        episodeOverlayGen++;
        // Remembered before hideChrome so the chrome state from before the drawer is known.
        episodeChromeBefore = chromeVisible;
        hideChrome();
        episodeOverlay.removeAllViews();
        episodeCells.clear();      // 去掉已被 removeAllViews 移除的旧格子引用
        // 抽屉先浏览当前剧集，不修改当前播放集数。
        browseSeriesId = seriesId;
        browseDetail = seriesDetail;
        browseEpisodes = episodes;
        browseSeasons = null;
        // Bumping this invalidates any season fetch from an earlier open. The posted callback
        // compares its captured requestId with this counter and drops stale results.
        browseSeasonRequest++;
        seasonTabViews.clear();
        rangeTabs.clear();

        // The sheet is the smaller of 470dp and 48% of the root width. On a 1920px root that is
        // 921px, unless 470dp is narrower on the device.
        int sheetW = Math.min(dp(470), (int) (root.getWidth() * 0.48f));

        episodeSheet = Ui.column(this);
        episodeSheet.setClickable(true); // 拦截点击，防穿透
        Ui.padding(episodeSheet, 26f, 22f, 26f, 20f);
        episodeSheet.setBackground(Ui.roundStroke(this, 0xeb1c1c1f, 28f, 0x1fffffff, 1f));
        LinearLayout head = Ui.row(this);
        head.addView(text("选集", 22, 0xffffffff, true));
        episodeCountText = text("共 " + browseEpisodes.size() + " 集", 14, 0x99ffffff, false);
        LinearLayout.LayoutParams clp = Ui.lp(0, -2, 1);
        clp.leftMargin = dp(10);
        head.addView(episodeCountText, clp);
        jumpHint = text("按数字键直接跳集", 13, 0x80ffffff, false);
        jumpHint.setSingleLine(true);
        // Digits typed during an earlier open must not carry into this one.
        jumpBuffer = "";

        TextView keypad = Ui.action(this, "输入集数", 0xffffffff, false);
        playbackButtonState(keypad, false);
        keypad.setOnFocusChangeListener((v, f) -> playbackButtonState(keypad, f));
        keypad.setOnClickListener(v -> showKeypad());
        head.addView(keypad, Ui.lp(-2, dp(40)));

        TextView close = Ui.action(this, "收起", 15, false);
        close.setId(View.generateViewId());
        playbackButtonState(close, false);
        close.setOnFocusChangeListener((v, f) -> playbackButtonState(close, f));
        close.setOnClickListener(v -> closeEpisodes());
        head.addView(close, Ui.lp(-2, dp(40)));
        ((LinearLayout.LayoutParams) close.getLayoutParams()).leftMargin = dp(8);
        episodeSheet.addView(head, Ui.lp(-1, dp(42)));

        // 当前浏览剧集抬头：封面、标题、季号、全集数、热度和简介。
        episodeDetailBox = Ui.column(this);
        episodeDetailBox.setBackground(Ui.roundStroke(this, 0x14ffffff, 14f, 0x18ffffff, 1f));
        Ui.padding(episodeDetailBox, 12f, 10f, 12f, 10f);
        LinearLayout detailTop = Ui.row(this);
        detailTop.setGravity(Gravity.CENTER_VERTICAL);
        episodeDetailCover = new ImageView(this);
        episodeDetailCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        episodeDetailCover.setBackground(Ui.round(this, 0x22ffffff, 8f));
        episodeDetailCover.setClipToOutline(true);
        detailTop.addView(episodeDetailCover, Ui.lp(dp(50), dp(68)));
        LinearLayout detailText = Ui.column(this);
        LinearLayout.LayoutParams detailTextLp = Ui.lp(0, -2, 1);
        detailTextLp.leftMargin = dp(12);
        episodeDetailTitle = text("", 15, 0xffffffff, true);
        episodeDetailTitle.setSingleLine(true);
        episodeDetailTitle.setEllipsize(TextUtils.TruncateAt.END);
        episodeDetailMeta = text("", 12, 0xaaffffff, false);
        episodeDetailMeta.setSingleLine(true);
        episodeDetailMeta.setEllipsize(TextUtils.TruncateAt.END);
        episodeDetailIntro = text("", 12, 0x88ffffff, false);
        episodeDetailIntro.setMaxLines(2);
        episodeDetailIntro.setEllipsize(TextUtils.TruncateAt.END);
        detailText.addView(episodeDetailTitle, Ui.lp(-1, -2));
        LinearLayout.LayoutParams detailMetaLp = Ui.lp(-1, -2);
        detailMetaLp.topMargin = dp(3);
        detailText.addView(episodeDetailMeta, detailMetaLp);
        LinearLayout.LayoutParams detailIntroLp = Ui.lp(-1, -2);
        detailIntroLp.topMargin = dp(3);
        detailText.addView(episodeDetailIntro, detailIntroLp);
        detailTop.addView(detailText, detailTextLp);
        episodeDetailBox.addView(detailTop, Ui.lp(-1, -2));

        episodePlayingStatus = text("", 12, Ui.ACCENT_TEXT, true);
        episodePlayingStatus.setSingleLine(true);
        episodePlayingStatus.setVisibility(View.GONE);
        LinearLayout.LayoutParams playingLp = Ui.lp(-1, -2);
        playingLp.topMargin = dp(6);
        episodeDetailBox.addView(episodePlayingStatus, playingLp);
        LinearLayout.LayoutParams detailLp = Ui.lp(-1, -2);
        detailLp.topMargin = dp(10);
        episodeSheet.addView(episodeDetailBox, detailLp);
        renderBrowseDetailHeader();

        // 季选择器：抬头下方横向滚动胶囊；只有多季合集才显示。
        episodeSeasonScroll = new HorizontalScrollView(this);
        episodeSeasonScroll.setHorizontalScrollBarEnabled(false);
        episodeSeasonScroll.setClipToPadding(false);
        episodeSeasonScroll.setFillViewport(true);
        episodeSeasonTabs = Ui.row(this);
        episodeSeasonScroll.addView(episodeSeasonTabs);
        episodeSeasonScroll.setVisibility(View.GONE);
        LinearLayout.LayoutParams seasonLp = Ui.lp(-1, dp(40));
        seasonLp.topMargin = dp(10);
        episodeSheet.addView(episodeSeasonScroll, seasonLp);

        LinearLayout.LayoutParams tipLp = Ui.lp(-1, -2);
        tipLp.topMargin = dp(6);
        episodeSheet.addView(jumpHint, tipLp);

        // 分集区间 Tab：每 100 集一页。
        episodePage = index / 100;

        HorizontalScrollView rangeScroll = new HorizontalScrollView(this);
        rangeScroll.setHorizontalScrollBarEnabled(false);
        rangeScroll.setClipToPadding(false);
        episodeRangeTabsHost = Ui.row(this);
        rangeScroll.addView(episodeRangeTabsHost);
        episodeRanges = rangeScroll;
        LinearLayout.LayoutParams rangeTabLp = Ui.lp(-1, dp(40));
        rangeTabLp.topMargin = dp(8);
        episodeSheet.addView(rangeScroll, rangeTabLp);

        // 百宫格：GridView 只展示当前区间
        episodeGrid = new GridView(this);
        episodeGrid.setNumColumns(5);           // 每行五列
        episodeGrid.setHorizontalSpacing(dp(10));
        episodeGrid.setVerticalSpacing(dp(10));
        episodeGrid.setClipToPadding(false);
        episodeGrid.setPadding(0, dp(4), 0, dp(8));
        episodeGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        episodeGrid.setSelector(android.R.color.transparent);
        episodeGrid.setVerticalScrollBarEnabled(false);
        episodeGrid.setAdapter(new BaseAdapter() {
            @Override public int getCount() {
                if (browseEpisodes == null) return 0;
                // Clamped to 0..100. With 250 episodes, page 2 shows 50 cells. A page past the end
                // gives 0, not a negative count.
                return Math.max(0, Math.min(100, browseEpisodes.size() - episodePage * 100));
            }
            @Override public Object getItem(int i) {
                return browseEpisodes.get(episodePage * 100 + i);
            }
            @Override public long getItemId(int i) { return episodePage * 100 + i; }
            @Override public View getView(int i, View convert, ViewGroup parent) {
                TextView cell = convert instanceof TextView ? (TextView) convert : text("", 15, Ui.TEXT, true);
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(new AbsListView.LayoutParams(-1, dp(52)));
                // The tag holds the absolute episode index, page * 100 + i, not the grid position.
                cell.setTag(episodePage * 100 + i);
                paintEpisode(cell, episodePage * 100 + i,
                        episodeGrid.hasFocus() && episodeGrid.getSelectedItemPosition() == i);
                return cell;
            }
        });
        episodeGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { refreshEpisodeCells(); }
            public void onNothingSelected(AdapterView<?> p) { }
        });
        episodeGrid.setOnFocusChangeListener((v, hasFocus) -> refreshEpisodeCells());
        episodeGrid.setOnItemClickListener((p, v, pos, id) -> {
            if (browseEpisodes == null) return;
            int target = episodePage * 100 + pos;
            if (target < 0 || target >= browseEpisodes.size()) return;
            // Same series as the one playing: tapping the current episode only closes the drawer.
            // Any other episode restarts from the start, unpaused.
            if (seriesId != null && seriesId.equals(browseSeriesId)) {
                if (target == index) {
                    closeEpisodes();
                } else {
                    restorePosition = 0;
                    restorePaused = false;
                    playAt(target);
                }
            } else {
                // 选中其它季的分集时切换到该季播放。
                if (browseDetail != null && !browseDetail.episodes.isEmpty()) {
                    switchPlayingSeason(browseSeriesId, browseDetail, target);
                }
            }
        });
        // 网格方向键：在左右和底部边缘拦截；第一行上键回到区间 Tab、季 Tab 或输入按钮。
        episodeGrid.setOnKeyListener((kv, kc, ke) -> {
            if (ke.getAction() != KeyEvent.ACTION_DOWN) return false;
            // The column comes from the page-relative position and assumes the 5 columns set
            // above. Change both together.
            int selectedCol = episodeGrid.getSelectedItemPosition() % 5;
            // Left in the first column is consumed so focus stays inside the sheet.
            if (kc == KeyEvent.KEYCODE_DPAD_LEFT && selectedCol == 0) return true;
            if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int abs = episodeGrid.getSelectedItemPosition();
                // Right is consumed at the last column or the last cell. With 23 cells the last
                // one is at position 22, in column 2, so right stops there.
                if (selectedCol == 5 - 1 || abs == episodeGrid.getCount() - 1) return true;
            }
            if (kc == KeyEvent.KEYCODE_DPAD_UP && episodeGrid.getSelectedItemPosition() < 5) {
                if (!rangeTabs.isEmpty()) {
                    // Focus goes to the tab of the current page, clamped in case there are fewer
                    // tabs than pages.
                    rangeTabs.get(Math.min(episodePage, rangeTabs.size() - 1)).requestFocus();
                    return true;
                }
                if (!seasonTabViews.isEmpty()) { focusCurrentSeasonTab(); return true; }
                keypad.requestFocus();
                return true;
            }
            // On the last row, down is consumed so focus stays in the grid. For example, with 23
            // cells, position 18 gives 18+5 >= 23 and is held, while position 17 still moves down
            // to 22.
            return kc == KeyEvent.KEYCODE_DPAD_DOWN
                    && episodeGrid.getSelectedItemPosition() + 5 >= episodeGrid.getCount();
        });
        // 顶部按钮：下键进入季 Tab、区间 Tab 或网格；上键拦截；左右在两个按钮间切换。
        View.OnKeyListener epHeadNav = (hv, kc, ke) -> {
            if (ke.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (kc == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!seasonTabViews.isEmpty()) { focusCurrentSeasonTab(); return true; }
                if (!rangeTabs.isEmpty()) {
                    rangeTabs.get(Math.min(episodePage, rangeTabs.size() - 1)).requestFocus();
                    return true;
                }
                episodeGrid.requestFocus(); return true;
            }
            // Up is consumed so focus cannot leave the sheet above the header buttons.
            if (kc == KeyEvent.KEYCODE_DPAD_UP) return true;
            // The input button is on the left and close is on the right, so left and right just
            // pick one of the two.
            if (kc == KeyEvent.KEYCODE_DPAD_LEFT) { keypad.requestFocus(); return true; }
            if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) { close.requestFocus(); return true; }
            return false;
        };
        keypad.setOnKeyListener(epHeadNav);
        close.setOnKeyListener(epHeadNav);
        rebuildRangeTabs(keypad); // 初次构建 Tab
        LinearLayout.LayoutParams glp = Ui.lp(-1, 0, 1);
        glp.topMargin = dp(10);
        episodeSheet.addView(episodeGrid, glp);

        FrameLayout.LayoutParams sp =
                new FrameLayout.LayoutParams(sheetW, -1, Gravity.RIGHT);
        sp.setMargins(0, dp(24), dp(36), dp(24));
        episodeOverlay.addView(episodeSheet, sp);
        episodeOverlay.setVisibility(View.VISIBLE);

        // The sheet starts off-screen by its width plus 40dp and fades and slides in over 220ms.
        episodeSheet.setTranslationX(sp.width + dp(40));
        episodeSheet.setAlpha(0f);
        episodeSheet.animate().translationX(0f).alpha(1f).setDuration(220)
            .setInterpolator(new DecelerateInterpolator(2f)).start();
        // 焦点落在当前 100 集区间的正在播放集。
        episodeGrid.post(() -> {
            selectEpisodePage(index / 100);
            episodeGrid.requestFocus();
            // The cell within the page, e.g. index 234 selects position 34 of page 2.
            episodeGrid.setSelection(index % 100);
            refreshEpisodeCells();
        });

        // 多季：先用缓存的季列表；没有缓存时显示骨架并在后台拉取。
        if (seriesDetail != null && seriesDetail.relatedAlbumId != null
                && !seriesDetail.relatedAlbumId.isEmpty()) {
            // These are captured into locals so the background task works with the series and
            // album of this open, even if the fields change before it finishes.
            final String sid = seriesId;
            final String aid = seriesDetail.relatedAlbumId;
            List<Repo.Season> cachedSeasons = Repo.cachedSeasonsQuick(sid, aid);
            if (cachedSeasons != null) {
                List<Repo.Season> cached = new ArrayList<>();
                // Keep seasons that have episodes, plus the playing season even if it reports
                // none. Tabs appear only when more than one season is left.
                for (Repo.Season s : cachedSeasons) if (s.episodes > 0 || sid.equals(s.id)) cached.add(s);
                if (cached.size() > 1) { browseSeasons = cached; renderSeasonTabsInDrawer(keypad, noAnim); renderBrowseDetailHeader(); }
            } else {
                showSeasonTabsSkeleton();
                final int requestId = browseSeasonRequest;
                App.io().execute(() -> {
                try {
                    List<Repo.Season> all = Repo.seasonsQuick(sid, aid);
                    List<Repo.Season> multi = new ArrayList<>();
                    for (Repo.Season s : all) if (s.episodes > 0 || sid.equals(s.id)) multi.add(s);
                    ui.post(() -> {
                        // Drop the result if the drawer was closed or reopened since the fetch
                        // began. A newer open has already bumped browseSeasonRequest.
                        if (!isEpisodeOpen() || requestId != browseSeasonRequest) return;
                        stopSeasonSkeletonAnimator();
                        // One season or none: the selector is hidden instead of showing a single
                        // tab.
                        if (multi.size() <= 1) { episodeSeasonTabs.removeAllViews(); episodeSeasonScroll.setVisibility(View.GONE); return; }
                        browseSeasons = multi;
                        renderSeasonTabsInDrawer(keypad, noAnim);
                        renderBrowseDetailHeader();
                    });
                } catch (Exception e) {
                    // On failure the skeleton is cleared and the selector hidden, without showing
                    // an error.
                    ui.post(() -> { if (!isEpisodeOpen() || requestId != browseSeasonRequest) return; stopSeasonSkeletonAnimator(); episodeSeasonTabs.removeAllViews(); episodeSeasonScroll.setVisibility(View.GONE); });
                }
                });
            }
        }
    }

    /**
     * Shows four non-focusable placeholder pills pulsing between 0.45 and 0.95 alpha every 700ms,
     * until stopSeasonSkeletonAnimator runs. Clearing seasonTabViews makes D-pad navigation skip
     * the season row while it loads.
     */
    private void showSeasonTabsSkeleton() {
        if (episodeSeasonTabs == null || episodeSeasonScroll == null) return;
        // Cancels any earlier pulse so two animators never drive the same alpha.
        stopSeasonSkeletonAnimator();
        episodeSeasonTabs.removeAllViews();
        seasonTabViews.clear();
        for (int i = 0; i < 4; i++) {
            View ghost = new View(this);
            ghost.setFocusable(false);
            ghost.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ghost.setBackground(Ui.round(this, 0x24ffffff, 18f));
            LinearLayout.LayoutParams lp = Ui.lp(dp(74), dp(36));
            lp.rightMargin = dp(8);
            episodeSeasonTabs.addView(ghost, lp);
        }
        episodeSeasonTabs.setAlpha(0.55f);
        episodeSeasonScroll.setVisibility(View.VISIBLE);
        seasonSkeletonAnimator = ObjectAnimator.ofFloat(episodeSeasonTabs, "alpha", 0.45f, 0.95f);
        seasonSkeletonAnimator.setDuration(700L);
        seasonSkeletonAnimator.setRepeatMode(ValueAnimator.REVERSE);
        seasonSkeletonAnimator.setRepeatCount(ValueAnimator.INFINITE);
        seasonSkeletonAnimator.start();
    }

    /**
     * Cancelling leaves alpha wherever the pulse stopped, so it is reset to fully opaque.
     */
    private void stopSeasonSkeletonAnimator() {
        if (seasonSkeletonAnimator != null) { seasonSkeletonAnimator.cancel(); seasonSkeletonAnimator = null; }
        if (episodeSeasonTabs != null) episodeSeasonTabs.setAlpha(1f);
    }

    /**
     * Fills the drawer header from the browsed detail, falling back to the playing series. It does
     * nothing until the header views exist.
     */
    private void renderBrowseDetailHeader() {
        if (episodeDetailBox == null) return;
        Repo.Detail d = browseDetail != null ? browseDetail : seriesDetail;
        // Without a cover in the detail, the cover extra passed in the intent is used.
        String cover = d != null && d.cover != null && !d.cover.isEmpty() ? d.cover : playbackIntent().getStringExtra("cover");
        if (cover != null && !cover.isEmpty())
            ImageLoader.load(cover, episodeDetailCover, dp(50), dp(68));
        String title = d != null && d.title != null && !d.title.isEmpty() ? d.title
                : seriesTitle != null ? seriesTitle : "";
        episodeDetailTitle.setText(title);
        List<String> meta = new ArrayList<>();
        // The season number appears only once the season list is known.
        if (browseSeasons != null) for (Repo.Season s : browseSeasons) if (s.id.equals(browseSeriesId)) {
            meta.add("第 " + s.number + " 季"); break;
        }
        int total = browseEpisodes != null ? browseEpisodes.size() : 0;
        if (total > 0) meta.add("全 " + total + " 集");
        if (d != null && d.playCount > 0) {
            // Locale.US keeps '.' as the decimal mark. 123456789 shows as "1.2亿播放", 56789 as
            // "5.7万播放", and counts below 10000 are left out.
            if (d.playCount >= 100000000L) meta.add(String.format(Locale.US, "%.1f亿播放", d.playCount / 100000000.0));
            else if (d.playCount >= 10000L) meta.add(String.format(Locale.US, "%.1f万播放", d.playCount / 10000.0));
        }
        episodeDetailMeta.setText(TextUtils.join(" · ", meta));
        String intro = d != null && d.intro != null ? d.intro.trim() : "";
        episodeDetailIntro.setText(intro);
        episodeDetailIntro.setVisibility(intro.isEmpty() ? View.GONE : View.VISIBLE);
        if (episodeCountText != null) episodeCountText.setText("共 " + total + " 集");
        // The "still playing" line appears only while browsing a season other than the playing
        // one, and only when index is within episodes.
        if (seriesId != null && browseSeriesId != null && !seriesId.equals(browseSeriesId)
                && episodes != null && index >= 0 && index < episodes.size()) {
            String season = "";
            if (browseSeasons != null) for (Repo.Season s : browseSeasons) if (seriesId.equals(s.id)) {
                season = "第 " + s.number + " 季 · "; break;
            }
            // This shows the episode's own index field, not its list position.
            episodePlayingStatus.setText("当前仍在播放：" + season + "第 " + episodes.get(index).index + " 集");
            episodePlayingStatus.setVisibility(View.VISIBLE);
        } else {
            episodePlayingStatus.setVisibility(View.GONE);
        }
    }
}
