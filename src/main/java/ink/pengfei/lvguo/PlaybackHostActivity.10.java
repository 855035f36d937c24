package ink.pengfei.lvguo;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.model.Episode;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.net.Repo;
import ink.pengfei.lvguo.store.Store;
import ink.pengfei.lvguo.ui.Ui;
import java.util.ArrayList;
import java.util.List;

public class PlaybackHostActivity extends Activity implements SurfaceHolder.Callback {

    private FrameLayout centerToggle;
    private final List<View> controls = new ArrayList<>();

    private FrameLayout episodeOverlay;
    private LinearLayout episodeSheet;
    private LinearLayout episodeSeasonTabs;
    private HorizontalScrollView episodeSeasonScroll;
    private LinearLayout episodeDetailBox;
    private ImageView episodeDetailCover;
    private TextView episodeDetailTitle, episodeDetailMeta, episodeDetailIntro;
    private TextView jumpHint;
    private TextView keypadDisplay;
    private String browseSeriesId;
    private Repo.Detail browseDetail;
    private List<Repo.Season> browseSeasons;
    private int browseSeasonRequest;
    private List<Episode> browseEpisodes;
    private GridView episodeGrid;
    private TextView episodeButton;
    private boolean episodeChromeBefore;
    private LinearLayout episodeRangeTabsHost;
    private View episodeRanges;

    private String seriesId;
    private String seriesTitle;
    private Repo.Detail seriesDetail;
    private List<Episode> episodes;
    private int index;
    private boolean degraded;
    private int restorePosition;
    private boolean restorePaused;
    private boolean feedMode;
    private boolean feedHadHistory;
    private boolean feedHistoryCommitted;

    private final Handler ui = new Handler(Looper.getMainLooper());

    private int episodePage;
    private final List<TextView> rangeTabs = new ArrayList<>();

    private final List<TextView> seasonTabViews = new ArrayList<>();
    private String jumpBuffer = "";
    private LinearLayout keypad;
    private boolean jumpPending;
    /**
     * The timed commit only previews the target in the grid. Playback starts only from the
     * keypad's confirm key.
     */
    private final Runnable jumpCommit = () -> {
        jumpPending = false;
        jumpTo(false);
    };
    private int episodeOverlayGen;

    private void renderSeasonTabsInDrawer(View episodeButton, boolean focusCurrent) {
        // Season tabs are built only when there is more than one season.
        if (episodeSeasonTabs == null || browseSeasons == null || browseSeasons.size() <= 1) {
            return;
        }
        episodeSeasonTabs.removeAllViews();
        seasonTabViews.clear();
        for (int i = 0; i < browseSeasons.size(); i++) {
            final int idx = i;
            final Repo.Season season = browseSeasons.get(i);
            TextView tab = Ui.action(this, "第 " + season.number + " 季", -1, false);
            tab.setCompoundDrawables(null, null, null, null);
            tab.setCompoundDrawablePadding(0);
            LinearLayout.LayoutParams tp = Ui.lp(-2, dp(36f));
            tp.rightMargin = dp(8f);
            Ui.padding(tab, 14f, 0f, 14f, 0f);
            episodeSeasonTabs.addView(tab, tp);
            seasonTabViews.add(tab);
            boolean current = season.id.equals(browseSeriesId);
            paintRangeTab(tab, false, current);
            tab.setOnFocusChangeListener((v, focused) -> {
                // Current-season state is read at focus time because browseSeriesId changes after
                // the tab is built.
                boolean cur = season.id.equals(browseSeriesId);
                paintRangeTab(tab, focused, cur);
                if (focused) {
                    episodeSeasonScroll.smoothScrollTo(
                            Math.max(0, tab.getLeft() - dp(12f)), 0);
                }
            });
            tab.setOnClickListener(v -> browseSeasonInDrawer(season, episodeButton));
            tab.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    episodeButton.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (!rangeTabs.isEmpty()) {
                        // Moves to the tab of the open page, clamped to the last tab.
                        rangeTabs.get(Math.min(episodePage, rangeTabs.size() - 1)).requestFocus();
                    } else {
                        episodeGrid.requestFocus();
                    }
                    return true;
                }
                // Consuming LEFT on the first tab and RIGHT on the last keeps focus from leaving
                // the strip.
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT && idx == 0
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && idx == seasonTabViews.size() - 1;
            });
        }
        episodeSeasonScroll.setVisibility(View.VISIBLE);
        // Posted so focus is requested after the new tabs are laid out.
        if (focusCurrent) episodeSeasonScroll.post(this::focusCurrentSeasonTab);
    }

    private void focusCurrentSeasonTab() {
        if (browseSeasons == null || seasonTabViews.isEmpty()) return;
        // Falls back to the first tab when the browsed season is not among the tabs.
        int target = 0;
        for (int i = 0; i < browseSeasons.size() && i < seasonTabViews.size(); i++) {
            if (browseSeasons.get(i).id.equals(browseSeriesId)) {
                target = i;
                break;
            }
        }
        seasonTabViews.get(target).requestFocus();
    }

    private void paintSeasonTabsInDrawer() {
        if (browseSeasons == null) return;
        for (int i = 0; i < browseSeasons.size() && i < seasonTabViews.size(); i++) {
            TextView tab = seasonTabViews.get(i);
            boolean current = browseSeasons.get(i).id.equals(browseSeriesId);
            paintRangeTab(tab, tab.hasFocus(), current);
        }
    }

    // Load a season's episode list into the drawer only. Unlike switchPlayingSeason it never
    // stops/saves/plays — the video keeps running on the original season.
    private void browseSeasonInDrawer(Repo.Season season, View episodeButton) {
        if (season == null || season.id.equals(browseSeriesId)) return;
        // Each browse takes a fresh token. A result whose token no longer matches the latest
        // request is ignored, so quick tab changes cannot show an older season's list.
        final int requestId = ++browseSeasonRequest;
        browseSeriesId = season.id;
        paintSeasonTabsInDrawer();
        if (season.id.equals(seriesId) && seriesDetail != null) {
            browseDetail = seriesDetail;
            browseEpisodes = episodes;
            // Returning to the playing season reopens the page holding the current episode, so
            // index 234 opens page 2.
            applyBrowsedSeasonUi(episodeButton, index / 100);
            return;
        }
        // Fast path: render the season's episodes from the in-memory detail cache; only fetch
        // from the network if it isn't there.
        Repo.Detail cached = Repo.memoryDetail(season.id);
        // An empty cached list counts as a miss and goes to the network.
        if (cached != null && !cached.episodes.isEmpty()) {
            browseDetail = cached;
            browseEpisodes = cached.episodes;
            applyBrowsedSeasonUi(episodeButton, 0);
            return;
        }
        episodeDetailTitle.setText(season.title != null ? season.title : ("第 " + season.number + " 季"));
        episodeDetailMeta.setText("正在加载该季选集…");
        episodeDetailIntro.setVisibility(View.GONE);
        // Placeholder while the episode page loads: keep the season cover if we have one.
        if (season.cover != null && !season.cover.isEmpty())
            ImageLoader.load(season.cover, episodeDetailCover, dp(50f), dp(68f));
        App.io().execute(() -> {
            try {
                Repo.Detail d = Repo.detail(season.id);
                ui.post(() -> {
                    // Runs on the main thread. It is dropped if the drawer closed or a newer
                    // season was picked meanwhile.
                    if (!isEpisodeOpen() || requestId != browseSeasonRequest) return;
                    browseDetail = d;
                    browseEpisodes = d.episodes;
                    applyBrowsedSeasonUi(episodeButton, 0);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (!isEpisodeOpen() || requestId != browseSeasonRequest) return;
                    toast("该季加载失败，请重试");
                });
            }
        });
    }

    private void applyBrowsedSeasonUi(View episodeButton, int page) {
        renderBrowseDetailHeader();
        // Dim the refreshed header (cover + text) and fade it back in.
        episodeDetailBox.setAlpha(0.55f);
        // Cancelling first makes the fade restart from 0.55 even if an earlier fade is still
        // running.
        episodeDetailBox.animate().cancel();
        episodeDetailBox.animate().alpha(1f).setDuration(160).start();
        episodePage = page;
        rebuildRangeTabs(episodeButton);
        selectEpisodePage(episodePage);
    }

    private void rebuildRangeTabs(View episodeButton) {
        if (episodeRangeTabsHost == null) return;
        episodeRangeTabsHost.removeAllViews();
        rangeTabs.clear();
        int total = browseEpisodes == null ? 0 : browseEpisodes.size();
        HorizontalScrollView rangeScroll = (HorizontalScrollView) episodeRanges;
        // Range tabs only for series longer than one page of 100 episodes; otherwise the strip stays hidden.
        int pages = total > 100 ? (total + 99) / 100 : 0;
        // Each page holds 100 episodes. With 250 episodes, (250+99)/100 = 3 tabs: "1~100",
        // "101~200" and "201~250".
        for (int page = 0; page < pages; page++) {
            final int pageIndex = page;
            int start = page * 100 + 1, end = Math.min(total, page * 100 + 100);
            TextView tab = Ui.action(this, start + "~" + end, 13, false);
            tab.setCompoundDrawables(null, null, null, null);
            tab.setCompoundDrawablePadding(0);
            LinearLayout.LayoutParams rp = Ui.lp(-2, dp(36f));
            rp.rightMargin = dp(8f);
            Ui.padding(tab, 14f, 0f, 14f, 0f);
            episodeRangeTabsHost.addView(tab, rp);
            rangeTabs.add(tab);
            tab.setOnFocusChangeListener((v, focused) -> {
                paintRangeTab(tab, focused, pageIndex == episodePage);
                if (focused) {
                    rangeScroll.smoothScrollTo(
                            Math.max(0, tab.getLeft() - dp(12f)), 0);
                }
            });
            boolean sameSeason = seriesId != null && seriesId.equals(browseSeriesId);
            tab.setOnClickListener(v -> {
                selectEpisodePage(pageIndex);
                episodeGrid.requestFocus();
                // Only the playing season's own page preselects the current episode (index 234
                // selects cell 34). Other pages start at their first cell.
                episodeGrid.setSelection(sameSeason && pageIndex == index / 100 ? index % 100 : 0);
            });
            tab.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    selectEpisodePage(pageIndex);
                    episodeGrid.requestFocus();
                    episodeGrid.setSelection(sameSeason && pageIndex == index / 100 ? index % 100 : 0);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (!seasonTabViews.isEmpty()) focusCurrentSeasonTab();
                    else episodeButton.requestFocus();
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pageIndex == 0
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && pageIndex == rangeTabs.size() - 1;
            });
        }
        if (episodeRanges != null) episodeRanges.setVisibility(total > 100 ? View.VISIBLE : View.GONE);
    }

    // In-place season switch: save position, close the overlay without restoring chrome, then
    // start playback of the new season through playAt().
    private void switchPlayingSeason(String id, Repo.Detail detail, int startIndex) {
        if (id == null || detail == null || detail.episodes.isEmpty()) return;
        // Position is saved and flushed before seriesId is replaced, so progress is recorded
        // against the season that was actually playing.
        savePlaybackPosition();
        LibrarySync.flushProgress();
        // Closed at once and without restoring chrome, because playAt takes over the screen right
        // after.
        closeEpisodes(true, false);
        this.seriesId = id;
        this.seriesTitle = detail.title;
        this.seriesDetail = detail;
        this.episodes = detail.episodes;
        this.degraded = false;
        this.restorePosition = 0;
        this.restorePaused = false;
        playbackIntent().putExtra("series_id", seriesId).putExtra("title", seriesTitle)
                .putExtra("cover", detail.cover);
        Store.Item w = Store.watched(seriesId);
        this.feedHadHistory = w != null && w.episodeIndex >= 1;
        // History counts as committed unless all of these hold: feed mode, no earlier history, and
        // starting on the first entry.
        this.feedHistoryCommitted = !feedMode || feedHadHistory || startIndex >= 1;
        paintFavorite();
        // Clamped into the list. The guard above ensures the list is non-empty.
        playAt(Math.max(0, Math.min(startIndex, episodes.size() - 1)));
    }

    private void typeDigit(int d) {
        // At most four digits. A fifth keypress starts a new number instead of extending this one.
        if (jumpBuffer.length() >= 4) jumpBuffer = "";
        // Leading zeros are dropped, so a lone "0" empties the buffer and resets the hint.
        jumpBuffer = (jumpBuffer + d).replaceFirst("^0+", "");
        if (jumpBuffer.isEmpty()) { clearJump(); return; }
        jumpHint.setText("跳至第 " + jumpBuffer + " 集");
        jumpHint.setTextColor(Ui.PRIMARY);
        // Each digit restarts the 1.2 s timer, so the preview comes only after typing pauses.
        ui.removeCallbacks(jumpCommit);
        jumpPending = true;
        ui.postDelayed(jumpCommit, 1200);
    }

    private void clearJump() {
        jumpBuffer = "";
        jumpPending = false;
        ui.removeCallbacks(jumpCommit);
        if (jumpHint != null) {
            jumpHint.setText("按数字键直接跳集");
            jumpHint.setTextColor(0x80FFFFFF);
        }
    }

    private void jumpTo(boolean playNow) {
        List<Episode> list = browseEpisodes != null ? browseEpisodes : episodes;
        if (jumpBuffer.isEmpty() || list == null) return;
        int target;
        try { target = Integer.parseInt(jumpBuffer); } catch (NumberFormatException e) { clearJump(); return; }
        int idx = -1;
        // Matches the episode's own number first. If no entry carries that number, it falls back
        // to position, so 3 picks the third entry.
        for (int i = 0; i < list.size(); i++) if (list.get(i).index == target) { idx = i; break; }
        if (idx < 0 && target >= 1 && target <= list.size()) idx = target - 1;
        if (idx < 0) {
            jumpHint.setText("没有第 " + target + " 集");
            jumpHint.setTextColor(0xFFFF8A80);
            // The buffer is cleared, but the red hint stays until the next digit or clear.
            jumpBuffer = "";
            return;
        }
        selectEpisodePage(idx / 100);
        episodeGrid.requestFocus();
        episodeGrid.setSelection(idx % 100);
        refreshEpisodeCells();
        if (playNow) {
            jumpBuffer = "";
            // A jump within the playing season switches episodes in place; a jump on another
            // browsed season switches playback to that season.
            if (seriesId != null && seriesId.equals(browseSeriesId)) {
                // Choosing the episode already playing just closes the drawer. Any other episode
                // has its restore state zeroed so it starts from the beginning.
                if (idx == index) closeEpisodes();
                else { restorePosition = 0; restorePaused = false; playAt(idx); }
            } else if (browseDetail != null) {
                switchPlayingSeason(browseSeriesId, browseDetail, idx);
            }
        } else {
            jumpHint.setText("第 " + target + " 集 · 按确定播放");
            jumpBuffer = "";
        }
    }

    private void showKeypad() {
        if (keypad != null) return;
        clearJump();
        keypad = Ui.column(this);
        keypad.setGravity(Gravity.CENTER_HORIZONTAL);
        keypadDisplay = text("第  —  集", 30, 0xFFFFFFFF, true);
        keypadDisplay.setGravity(Gravity.CENTER);
        keypad.addView(keypadDisplay, Ui.lp(-1, dp(64f)));
        final String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"删除", "0", "确定"}};
        View first = null;
        for (String[] rowKeys : keys) {
            LinearLayout r = Ui.row(this);
            for (final String k : rowKeys) {
                TextView key = text(k, k.length() > 1 ? 16 : 22, 0xFFFFFFFF, true);
                key.setGravity(Gravity.CENTER);
                key.setFocusable(true);
                playbackTile(key, false, k.equals("确定"), 14);
                key.setOnFocusChangeListener((v, hasFocus) -> playbackTile((TextView) v, hasFocus, k.equals("确定"), 14));
                key.setOnClickListener(v -> {
                    if (k.equals("删除")) {
                        if (!jumpBuffer.isEmpty())
                            jumpBuffer = jumpBuffer.substring(0, jumpBuffer.length() - 1);
                    } else if (k.equals("确定")) {
                        // The keypad is removed before the jump. closeKeypad sees a non-empty
                        // buffer and leaves grid focus and selection to jumpTo.
                        if (!jumpBuffer.isEmpty()) { closeKeypad(); jumpTo(true); }
                        return;
                    } else if (jumpBuffer.length() < 4) {
                        // Unlike typeDigit, digits beyond four are ignored here rather than
                        // starting a new number.
                        jumpBuffer = (jumpBuffer + k).replaceFirst("^0+", "");
                    }
                    keypadDisplay.setText(jumpBuffer.isEmpty() ? "第  —  集" : ("第 " + jumpBuffer + " 集"));
                });
                LinearLayout.LayoutParams kp = Ui.lp(0, dp(56f), 1f);
                kp.setMargins(dp(5f), dp(5f), dp(5f), dp(5f));
                r.addView(key, kp);
                if (first == null) first = key;
            }
            keypad.addView(r, Ui.lp(-1, -2));
        }
        TextView hint = text("返回键收起键盘", 13, 0x80FFFFFF, false);
        LinearLayout.LayoutParams hp = Ui.lp(-2, -2);
        hp.topMargin = dp(10f);
        keypad.addView(hint, hp);
        episodeGrid.setVisibility(View.GONE);
        if (episodeRanges != null) episodeRanges.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.topMargin = dp(14f);
        episodeSheet.addView(keypad, lp);
        if (first != null) first.requestFocus();
    }

    private void closeKeypad() {
        if (keypad == null) return;
        episodeSheet.removeView(keypad);
        keypad = null;
        List<Episode> list = browseEpisodes != null ? browseEpisodes : episodes;
        episodeGrid.setVisibility(View.VISIBLE);
        // The strip is hidden while the keypad shows. It comes back only if the list spans more
        // than 100 episodes.
        if (episodeRanges != null) episodeRanges.setVisibility(list != null && list.size() > 100 ? View.VISIBLE : View.GONE);
        if (jumpBuffer.isEmpty()) {
            episodeGrid.requestFocus();
            boolean sameSeason = seriesId != null && seriesId.equals(browseSeriesId);
            episodeGrid.setSelection(sameSeason ? index % 100 : 0);
        }
    }

    private void paintRangeTab(TextView tab, boolean focused, boolean current) {
        playbackTile(tab, focused, current, 100);
    }

    private void selectEpisodePage(int page) {
        // The adapter is notified before the cells are repainted.
        episodePage = page;
        ((BaseAdapter) episodeGrid.getAdapter()).notifyDataSetChanged();
        for (int i = 0; i < rangeTabs.size(); i++) {
            TextView tab = rangeTabs.get(i);
            boolean selected = i == page;
            paintRangeTab(tab, tab.hasFocus(), selected);
        }
        refreshEpisodeCells();
    }

    private void paintEpisode(TextView cell, int episodeIndex, boolean focusedCell) {
        List<Episode> list = browseEpisodes != null ? browseEpisodes : episodes;
        if (list == null || episodeIndex < 0 || episodeIndex >= list.size()) return;
        boolean sameSeason = seriesId != null && seriesId.equals(browseSeriesId);
        // The "now playing" badge appears only while browsing the season that is playing.
        boolean active = sameSeason && episodeIndex == index;
        Episode e = list.get(episodeIndex);
        String number = String.valueOf(e.index);
        String badge = active ? "播放中" : "";
        SpannableString label = new SpannableString(number + (badge.isEmpty() ? "" : "\n" + badge));
        // The span starts after the newline, so only the badge shrinks to 65%.
        if (!badge.isEmpty()) label.setSpan(new RelativeSizeSpan(0.65f), number.length() + 1, label.length(), 0);
        cell.setText(label);
        cell.setContentDescription("第" + e.index + "集" + (badge.isEmpty() ? "" : "，" + badge));
        playbackTile(cell, focusedCell, active, 14);
        cell.setTextSize(17);
    }

    private void refreshEpisodeCells() {
        List<Episode> list = browseEpisodes != null ? browseEpisodes : episodes;
        if (episodeGrid == null || list == null) return;
        for (int i = 0; i < episodeGrid.getChildCount(); i++) {
            View child = episodeGrid.getChildAt(i);
            if (!(child instanceof TextView) || !(child.getTag() instanceof Integer)) continue;
            int episodeIndex = (Integer) child.getTag();
            // Tags hold absolute episode indexes, and cells past the current list are skipped. On
            // page 1 with grid position 5, the focused cell is 105.
            if (episodeIndex < list.size())
                paintEpisode((TextView) child, episodeIndex,
                        episodeGrid.hasFocus() && episodeIndex == episodePage * 100 + episodeGrid.getSelectedItemPosition());
        }
    }

    private void closeEpisodes() {
        closeEpisodes(false, true);
    }

    private void closeEpisodes(boolean immediate, boolean restoreChrome) {
        if (!isEpisodeOpen()) return;
        // Bumping the generation lets a close animation that ends after the drawer was reopened
        // see a newer value and leave the overlay visible.
        final int gen = ++episodeOverlayGen;
        // Invalidates any season load still in flight, so its result is dropped once the drawer
        // closes.
        browseSeasonRequest++;
        stopSeasonSkeletonAnimator();
        // The keypad is dropped directly rather than through closeKeypad, which would re-show and
        // focus the grid.
        if (keypad != null) { episodeSheet.removeView(keypad); keypad = null; }
        clearJump();
        if (immediate || episodeSheet == null) {
            if (episodeSheet != null) episodeSheet.animate().cancel();
            episodeOverlay.setVisibility(View.GONE);
            if (restoreChrome) restoreChrome(episodeChromeBefore, episodeButton);
            return;
        }
        episodeSheet.animate().cancel();
        // Slides 80 dp right and fades over 150 ms. The overlay is hidden only when the animation
        // ends.
        episodeSheet.animate().translationX(dp(80f)).alpha(0f).setDuration(150)
                .withEndAction(() -> {
                    if (gen != episodeOverlayGen) return;
                    episodeOverlay.setVisibility(View.GONE);
                    if (restoreChrome) restoreChrome(episodeChromeBefore, episodeButton);
                })
                .start();
    }

    private View focusedView() {
        View direct = super.getCurrentFocus();
        // When the activity reports no focus, the decor view's tree is searched directly.
        if (direct != null) return direct;
        return getWindow() == null ? null : getWindow().getDecorView().findFocus();
    }

    private boolean controlFocused() {
        View focus = focusedView();
        return focus == centerToggle || (focus != null && controls.contains(focus));
    }

}
