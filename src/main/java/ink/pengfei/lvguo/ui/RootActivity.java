package ink.pengfei.lvguo.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.PlaybackHostActivity;
import ink.pengfei.lvguo.R;
import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.core.CoreUpdateManager;
import ink.pengfei.lvguo.img.ImageLoader;
import ink.pengfei.lvguo.media.PlaybackWarmup;
import ink.pengfei.lvguo.model.Series;
import ink.pengfei.lvguo.net.Browse;
import ink.pengfei.lvguo.net.LibrarySync;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.remote.LocalService;
import ink.pengfei.lvguo.remote.Pairing;
import ink.pengfei.lvguo.ui.page.DetailPage;
import ink.pengfei.lvguo.ui.page.FeedPage;
import ink.pengfei.lvguo.ui.page.FilterPage;
import ink.pengfei.lvguo.ui.page.HomePage;
import ink.pengfei.lvguo.ui.page.MePage;
import ink.pengfei.lvguo.ui.page.SearchPage;
import ink.pengfei.lvguo.ui.page.SettingsPage;
import ink.pengfei.lvguo.ui.widget.CoverBackdrop;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;
import ink.pengfei.lvguo.ui.widget.HScrollRow;
import ink.pengfei.lvguo.ui.widget.LoginPrompt;
import ink.pengfei.lvguo.ui.widget.PosterCard;
import ink.pengfei.lvguo.ui.widget.ResumePrompt;
import ink.pengfei.lvguo.ui.widget.TvDialog;
import ink.pengfei.lvguo.ui.widget.UsageConsent;
import ink.pengfei.lvguo.update.UpdateManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Single-activity shell: a top nav, a hidden side rail and a content area that
 * hosts the tab pages. Sub-pages (series detail, category lists) open as a
 * full-window overlay above everything else.
 */
public class RootActivity extends PlaybackHostActivity {

    // Tab indices into mPages; negative values are top-nav actions.
    public static final int TAB_HOME = 0;
    /**
     * TAB_ME, TAB_FAVORITES and TAB_HISTORY are all index 4 and open the same page.
     */
    public static final int TAB_RANK = 1;
    public static final int TAB_FILTER = 2;
    public static final int TAB_SEARCH = 3;
    public static final int TAB_ME = 4;
    public static final int TAB_FAVORITES = 4;
    public static final int TAB_HISTORY = 4;
    public static final int TAB_MINE = 5;
    public static final int TAB_FEED = 6;
    private static final int ACT_SETTINGS = -3;
    private static final int ACT_PHONE = -4;

    private FrameLayout mRoot;          // whole window: content + rail + overlay
    private FrameLayout mContent;       // hosts the active page
    private CoverBackdrop mCoverBackdrop; // full-window detail-cover watermark
    private LinearLayout mRail;
    private TextView mRailWordmark;     // 「果多」 under the logo when labels are on
    private View mLogoRow;              // logo + wordmark block
    private ValueAnimator mRailAnim;
    private Dialog mExitDialog;         // keep exit-confirm dialogs from stacking
    private boolean mRailOpen;
    private boolean intentionalRailFocus;
    private View mRailScrim;

    private FrameLayout mOverlay;       // full-window page/detail layer
    private Page mListPage;             // list page currently shown in the overlay
    private DetailPage mDetail;
    private SettingsPage mSettings;
    private boolean mDetailOverList;
    private View mFocusInList;
    private final List<NavItem> mNavItems = new ArrayList<>();
    /**
     * Sized for indices 0..6; TAB_FEED (6) is the highest tab.
     */
    private final Page[] mPages = new Page[7];
    /**
     * Keys are weak, and values are weak references, so detached rows and dropped pages are not
     * kept alive by these records.
     */
    private final Map<HorizontalScrollView, WeakReference<View>> mHorizontalFocus = new WeakHashMap<>();
    private final Map<Page, WeakReference<View>> mPageFocus = new WeakHashMap<>();
    private int mCur = -1;
    // true once the shell's first frame has drawn
    private boolean startupFrameDrawn;
    /**
     * Runs on the UI thread and does nothing once the activity is finishing or destroyed. It
     * re-runs onShow() on the current page so the page reflects the new session state.
     */
    private final Runnable sessionWatcher = () -> runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        if (mCur >= 0 && mCur < mPages.length && mPages[mCur] != null) mPages[mCur].onShow();
        if (!Session.loggedIn() && Session.wasExpired())
            toast("登录已过期，当前以游客模式继续观看");
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Rest-mode watch loop: checked every 15 s while the UI is up.
    private final Runnable restWatch = new Runnable() {
        @Override public void run() {
            // Removing itself first guarantees at most one pending copy, whether this was called
            // directly or by the handler.
            mainHandler.removeCallbacks(this);
            if (isFinishing()) return;
            // When rest mode takes over, the loop ends and is not rescheduled until the next
            // onResume().
            if (RestMode.enforce(RootActivity.this)) return;
            mainHandler.postDelayed(this, 15_000L);
        }
    };

    /** Stack of {list Page, its last-focused View} for list-page navigation. */
    private final List<Object[]> mPageStack = new ArrayList<>();
    private Runnable mRestoreOverlayPosition;
    private View mFocusBeforeOverlay;
    private long backDownTime = -1;

    @Override protected void onCreate(Bundle b) {
        // Published before super.onCreate() so current() already returns this activity while the
        // base class and rest-mode check run.
        sCurrent = new WeakReference<>(this);
        super.onCreate(b);
        // The gate is released even though no UI is built, so anything waiting on the first frame
        // is not left blocked.
        if (RestMode.enforce(this)) { StartupGate.drawn(); return; } // rest mode: never draw UI
        // Cleanup errors are ignored so they never block startup.
        try { UpdateManager.cleanup(this); } catch (Throwable ignored) {}
        Ui.applyTheme(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        // Keep the screen on and hide the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyImmersive();
        Session.listen(sessionWatcher);
        // Without stored consent the shell is built only from the consent callback.
        // enterApplication() runs at most once because of its mRoot check.
        if (App.prefs().getBoolean("usage_consent", false)) enterApplication();
        else UsageConsent.show(this, this::enterApplication);
    }

    private void enterApplication() {
        // The mRoot check makes this idempotent, so a second callback or a late consent after the
        // shell exists does nothing.
        if (isFinishing() || isDestroyed() || mRoot != null) return;
        LibrarySync.preloadHistory();
        buildShell();
        // Start loading filter data now so it's ready by the time FilterPage attaches.
        Browse.preloadFilters();
        // startService() can throw IllegalStateException when the app is not allowed to start a
        // service from its current state. The start is tried again from onResume().
        try { startService(new android.content.Intent(this, LocalService.class)); }
        catch (IllegalStateException e) { android.util.Log.w("GuoDuo", "LocalService deferred: " + e.getMessage()); }
        switchTab(TAB_HOME, true);
        focusNav(TAB_HOME);
        // switchTab() with force creates and attaches the home page, so the slot is non-null here.
        mPages[TAB_HOME].focusFirst();
        reportStartupDrawn();
        maybeShowLoginPrompt();
        // 「继续上次观看」：历史就绪后，仍停在首页且没有浮层时才提示。
        ResumePrompt.afterHistoryReady(this, () -> mResumed && mCur == TAB_HOME && !isOverlayOpen());
    }

    private boolean loginPromptChecked;
    private boolean mResumed;

    /** Once per activity, after the shell is visible, offer login to a logged-out
     *  user. Skipped while resting or before usage consent was given. */
    private void maybeShowLoginPrompt() {
        if (loginPromptChecked || mRoot == null || isFinishing() || isDestroyed()) return;
        if (Session.loggedIn() || RestMode.isResting()) return;
        if (!App.prefs().getBoolean("usage_consent", false)) return;
        // Set before the post, so the prompt is attempted at most once per activity instance even
        // if the posted check bails out.
        loginPromptChecked = true;
        mRoot.post(() -> {
            // State is checked again after the post because resume, login or rest mode may have
            // changed in between.
            if (!mResumed || isFinishing() || Session.loggedIn() || RestMode.isResting()) return;
            LoginPrompt.showIfFirstVisit(this, () -> {
                if (mCur == TAB_HOME && mPages[TAB_HOME] != null) mPages[TAB_HOME].focusFirst();
            });
        });
    }

    @Override protected void onResume() {
        super.onResume();
        Ui.enforceLandscape(this);
        mResumed = true;           // LoginPrompt may show now
        if (RestMode.enforce(this)) return; // a scheduled rest window elapsed → cover UI
        // Only after the shell's first frame has drawn. An earlier resume leaves the release to
        // reportStartupDrawn().
        if (startupFrameDrawn) StartupGate.drawn();
        try { startService(new android.content.Intent(this, LocalService.class)); }
        catch (IllegalStateException ignored) {}
        // run() clears any pending copy first, so repeated resumes keep a single watch loop.
        restWatch.run();
        maybeShowLoginPrompt();
        // Re-read theme prefs and repaint the rail.
        Ui.applyTheme(this);
        for (NavItem n : mNavItems) paintNav(n, n.index == navIndex(mCur));
        if (Session.loggedIn()) { LibrarySync.keepAliveIfStale(); LibrarySync.pull(); }
        // Run the update checks on the next frame; any failure is swallowed so it
        // never reaches the main thread.
        try {
            getWindow().getDecorView().post(() -> {
                try {
                    if (isFinishing() || RestMode.isResting()) return;
                    UpdateManager.onHomeResume(this);
                    CoreUpdateManager.onHomeResume(this);
                } catch (Throwable ignored) {}
            });
        }
        catch (Throwable ignored) {}
    }

    /** Release the startup gate once the shell's first frame is about to draw. */
    private void reportStartupDrawn() {
        final android.view.View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(
                new android.view.ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                android.view.ViewTreeObserver vto = decor.getViewTreeObserver();
                // The observer captured at registration may no longer be alive, so the current one
                // is fetched and checked. The listener removes itself so the gate is released only
                // for the first frame.
                if (vto.isAlive()) vto.removeOnPreDrawListener(this);
                startupFrameDrawn = true;
                StartupGate.drawn();
                // Returning true lets the frame draw.
                return true;
            }
        });
    }

    // ----- immersive ------------------------------------------------------

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are applied again each time the window regains focus.
        if (hasFocus) applyImmersive();
    }

    /**
     * Hide status and navigation bars in sticky immersive mode. The light theme
     * additionally requests dark system-bar icons.
     */
    private void applyImmersive() {
        int visibility;
        if (!Ui.isDark) {
            visibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? 0x00003716 : 0x00003706;
        } else {
            visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public static final int TOP_NAV_DP = 58;
    private LinearLayout mTopNav;            // hidden only on the feed tab
    private final List<TextView> mTopNavItems = new ArrayList<>();
    private final Map<TextView, Integer> mTopNavTab = new HashMap<>();
    private static WeakReference<RootActivity> sCurrent = new WeakReference<>(null);

    @Override protected boolean isEmbeddedPlaybackHost() { return true; }

    private void buildShell() {
        mRoot = new FrameLayout(this);
        mRoot.setBackgroundColor(Ui.BG);

        // Cover backdrop sits behind every page, above only the window canvas.
        mCoverBackdrop = new CoverBackdrop(this);
        mRoot.addView(mCoverBackdrop, new FrameLayout.LayoutParams(-1, -1));

        // Content host for the tab pages; pages provide their own surfaces.
        mContent = new FrameLayout(this);
        mContent.setId(View.generateViewId());
        mContent.setClipChildren(false);
        FrameLayout.LayoutParams cfl = new FrameLayout.LayoutParams(-1, -1);
        cfl.leftMargin = 0;
        cfl.topMargin = Ui.dp(this, TOP_NAV_DP);   // leave room for the top nav
        mRoot.addView(mContent, cfl);

        // 620dp rail scrim: a four-stop alpha gradient, starting fully transparent.
        mRailScrim = new View(this);
        mRailScrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ Ui.alpha(Ui.BG, 250), Ui.alpha(Ui.BG, 230),
                        Ui.alpha(Ui.BG, 128), Ui.alpha(Ui.BG, 0) }));
        mRailScrim.setAlpha(0f);
        mRoot.addView(mRailScrim, new FrameLayout.LayoutParams(Ui.dp(this, 620), -1));

        // Rail floats over the content, 108dp wide; it starts hidden and
        // blocks focus to its items.
        mRail = buildRail();
        mRail.setVisibility(View.GONE);
        mRail.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mRoot.addView(mRail, new FrameLayout.LayoutParams(Ui.dp(this, 108), -1));

        // Track focus: rail state plus the last focused view per row and per page.
        mRoot.getViewTreeObserver().addOnGlobalFocusChangeListener((oldF, newF) -> {
            setRailOpen(isDescendant(mRail, newF));
            rememberHorizontalFocus(newF);
            rememberPageFocus(newF);
        });

        // Full-window sub-page / detail overlay, above rail + top nav.
        mOverlay = new FrameLayout(this);
        mOverlay.setVisibility(View.GONE);
        mOverlay.setBackgroundColor(Ui.BG);
        mRoot.addView(mOverlay, new FrameLayout.LayoutParams(-1, -1));

        buildTopNav(); // inserted just below the overlay

        setContentView(mRoot);
    }

    /** Rebuild the shell with the current theme behind a short fade, then land
     *  on the settings tab with the given focus restored. */
    public void applyThemeInPlace(String focusKey) {
        if (mRoot == null) {
            recreate();
            return;
        }
        mRoot.animate().alpha(0f).setDuration(140).withEndAction(() -> {
            Ui.applyTheme(this);
            getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
            applyImmersive();
            // Every cached page, the rail items and the detail are dropped. buildShell() then
            // makes a new view tree and setContentView() replaces the old one. mCur = -1 forces
            // switchTab() to treat the next tab as new.
            for (int i = 0; i < mPages.length; i++) mPages[i] = null;
            mNavItems.clear();
            mDetail = null;
            mCur = -1;
            buildShell();
            // The new root starts transparent and fades in over 200 ms after the 140 ms fade-out
            // of the old one.
            mRoot.setAlpha(0f);
            switchTab(TAB_MINE, true);
            mSettings = (SettingsPage) mPages[TAB_MINE];
            if (mSettings != null) mSettings.restoreFocus(focusKey);
            mRoot.animate().alpha(1f).setDuration(200).start();
        }).start();
    }

    public static RootActivity current() {
        return sCurrent.get();
    }

    /** The rail keeps a fixed width; focus changes do not resize it. */
    private void setRailOpen(boolean open) {}

    /** Apply one width keyframe of a rail width animation. */
    private void updateRailWidth(android.view.ViewGroup.LayoutParams lp,
                                 ValueAnimator animation) {
        lp.width = (int) animation.getAnimatedValue();
        mRail.setLayoutParams(lp);
    }

    private LinearLayout buildRail() {
        LinearLayout rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setClipChildren(false);     // the focused-item halo may bleed beyond
        rail.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 16));
        rail.setBackground(Ui.glass(this, 0));

        // Logo + wordmark at the top of the rail.
        LinearLayout logo = Ui.column(this);
        logo.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.logo_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.addView(mark, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)));
        android.text.SpannableString sp =
                new android.text.SpannableString("\u679c\u591a");
        mRailWordmark = Ui.text(this, "", 13, Ui.TEXT, true);
        mRailWordmark.setText(sp);
        mRailWordmark.setSingleLine(true);
        // Hidden when rail labels are turned off.
        mRailWordmark.setVisibility(railLabels() ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams wl = Ui.lp(-2, -2);
        wl.topMargin = Ui.dp(this, 3);
        logo.addView(mRailWordmark, wl);
        // Tighter gap below the logo when labels are shown.
        LinearLayout.LayoutParams ll = Ui.lp(Ui.dp(this, 108), -2);
        ll.bottomMargin = Ui.dp(this, railLabels() ? 8 : 20);
        mLogoRow = logo;
        rail.addView(logo, ll);

        // Scrollable nav container.
        LinearLayout navCol = new LinearLayout(this);
        navCol.setOrientation(LinearLayout.VERTICAL);
        navCol.setClipChildren(false);
        navCol.setClipToPadding(false);
        Ui.padding(navCol, 0, 4, 0, 4);
        android.widget.ScrollView scroll = new FocusScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipChildren(false);
        scroll.setFillViewport(true);
        scroll.addView(navCol, new FrameLayout.LayoutParams(-1, -2));
        rail.addView(scroll, Ui.lp(-1, 0, 1f));

        for (int i = 0; i < NAV_TITLES.length; i++) {
            final int tab = NAV_TABS[i];
            NavItem item = new NavItem();
            item.index = tab;

            FrameLayout box = new FrameLayout(this);
            box.setFocusable(true);
            box.setFocusableInTouchMode(true);
            box.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // focus stays on the box
            box.setId(View.generateViewId());
            box.setContentDescription(NAV_TITLES[i]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) box.setDefaultFocusHighlightEnabled(false);

            // Active dot at the bottom — shown only on the current tab in icon-only mode.
            View dot = new View(this);
            dot.setBackground(Ui.pill(this, Ui.PRIMARY));
            dot.setVisibility(View.GONE);
            FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(
                    Ui.dp(this, 5), Ui.dp(this, 5), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dotLp.bottomMargin = Ui.dp(this, 6);
            box.addView(dot, dotLp);

            IconView icon = new IconView(this, NAV_ICONS[i], railLabels() ? 26 : 28);
            TextView label = navLabel(NAV_TITLES[i]);
            box.addView(navContent(icon, label), new FrameLayout.LayoutParams(-1, -1));

            // Focus entering an item switches tabs only while intentionalRailFocus is set. The
            // item is repainted on every focus change either way.
            box.setOnFocusChangeListener((v, has) -> {
                // Focus only switches tabs when the move into the rail was intentional.
                if (has && intentionalRailFocus) switchTab(tab, false);
                paintNav(item, item.index == navIndex(mCur));
            });
            // Every touch event is consumed. On release the tab is focused first, then the click
            // runs the same path as a key press.
            box.setOnTouchListener((v, ev) -> {
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    focusNav(tab);
                    v.performClick();
                }
                return true;
            });
            box.setOnClickListener(v -> {
                // closeOverlay() removes one level per call: a detail over a list, then each
                // stacked list, then the overlay itself. Eight calls cover that many chained
                // levels and always end the loop.
                for (int n = 0; n < 8 && isOverlayOpen(); n++) closeOverlay();
                switchTab(tab, false);
                if (tab == TAB_FEED) focusFeed();
            });
            // Nav item: 72x64dp with labels, 60x60dp icon-only, centred in the 108dp rail.
            LinearLayout.LayoutParams itemLp = Ui.lp(Ui.dp(this, railLabels() ? 72 : 60), Ui.dp(this, railLabels() ? 64 : 60));
            // Centres the item in the 108dp rail: (108 - 72) / 2 = 18dp with labels, (108 - 60) /
            // 2 = 24dp icon-only. lp2() must keep the same numbers.
            itemLp.leftMargin = Ui.dp(this, (108 - (railLabels() ? 72 : 60)) / 2);
            itemLp.bottomMargin = Ui.dp(this, railLabels() ? 6 : 8);
            navCol.addView(box, itemLp);

            item.box = box;
            item.bar = dot;
            item.icon = icon;
            item.label = label;
            mNavItems.add(item);
        }
        return rail;
    }

    /** Pref: nav label visibility. Default on. */
    public static boolean railLabels() {
        return App.prefs().getBoolean("rail_labels", true);
    }

    /** Outer frame of a rail item, sized for label or icon-only mode and
     *  centred in the 108dp rail. */
    private android.widget.LinearLayout.LayoutParams lp2() {
        // Same sizing as the items built in buildRail(); the two must stay in step. Labels on:
        // 72x64dp, left margin 18dp, bottom 6dp. Off: 60x60dp, 24dp, 8dp.
        boolean labels = railLabels();
        int w = labels ? 72 : 60, h = labels ? 64 : 60;
        android.widget.LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(this, w), Ui.dp(this, h));
        lp.leftMargin = Ui.dp(this, (108 - w) / 2);
        lp.bottomMargin = Ui.dp(this, labels ? 6 : 8);
        return lp;
    }

    private TextView navLabel(String title) {
        TextView label = Ui.text(this, title, 12, Ui.TEXT_2, false);
        label.setSingleLine(true);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    private LinearLayout navContent(IconView icon, TextView label) {
        LinearLayout content = Ui.column(this);
        content.setGravity(Gravity.CENTER);
        content.addView(icon);
        LinearLayout.LayoutParams ll = Ui.lp(-2, -2);
        ll.topMargin = Ui.dp(this, 3);
        content.addView(label, ll);
        label.setVisibility(railLabels() ? View.VISIBLE : View.GONE);
        return content;
    }

    /** In-place switch between labelled and icon-only rail: label visibility,
     *  icon size and item spacing change; the rail is not rebuilt. */
    public void applyRailLabels() {
        boolean showLabels = railLabels();
        List<NavItem> items = new ArrayList<>(mNavItems);
        if (mRailWordmark != null) mRailWordmark.setVisibility(showLabels ? View.VISIBLE : View.GONE);
        if (mLogoRow != null) {
            // Adjust the gap below the logo block.
            ((LinearLayout.LayoutParams) mLogoRow.getLayoutParams()).bottomMargin = Ui.dp(this, showLabels ? 8 : 20);
            mLogoRow.requestLayout();
        }
        for (NavItem item : items) {
            item.label.setVisibility(showLabels ? View.VISIBLE : View.GONE);
            // Icon is 26dp with labels and 28dp without, matching the size chosen in buildRail().
            item.icon.getLayoutParams().width = item.icon.getLayoutParams().height = Ui.dp(this, showLabels ? 26 : 28);
            item.icon.requestLayout();
            item.box.setLayoutParams(lp2());
            paintNav(item, item.index == navIndex(mCur));
        }
    }

    /** Paint a rail item: focus fill, active dot (icon-only mode), colour and weight. */
    private void paintNav(NavItem item, boolean active) {
        boolean focused = item.box.hasFocus();
        item.box.setBackground(focused
                ? Ui.round(this, Ui.FOCUS_FILL, 18)
                : null);
        Ui.focus(item.box);
        // The dot shows only for the active tab while it is unfocused and labels are off. The
        // focus fill already marks a focused item, and the label colour marks the active tab when
        // labels are on.
        item.bar.setVisibility(active && !focused && !railLabels() ? View.VISIBLE : View.GONE);
        // Focus wins over active, and active wins over idle, for both colour and bold weight.
        int color = focused ? Ui.ON_FOCUS : active ? Ui.ACCENT_TEXT : Ui.TEXT_3;
        item.icon.setColor(color);
        item.label.setTextColor(color);
        item.label.setTypeface(Typeface.defaultFromStyle(
                focused || active ? Typeface.BOLD : Typeface.NORMAL));
    }

    public void switchTab(int tab, boolean force) {
        // Switching sections must kill any queued/running warm-up.
        PlaybackWarmup.cancel();
        // Warm-up is cancelled even when the tab index is out of range or unchanged.
        if (tab < 0 || tab >= mPages.length) return;
        if (tab == mCur && !force) return;

        // Leaving the feed skips the entrance animation of the next page.
        boolean leavingFeed = mCur == TAB_FEED;
        // Whether we are leaving the feed is read before mCur is overwritten. The old page gets
        // onHide() before the new one is shown.
        if (mCur >= 0 && mPages[mCur] != null) mPages[mCur].onHide();
        mCur = tab;
        // The cover backdrop's hero mode is active only on Home.
        if (mCoverBackdrop != null) mCoverBackdrop.setHero(tab == TAB_HOME);
        for (NavItem n : mNavItems) paintNav(n, n.index == navIndex(tab));

        // Pages are created on first use and kept. Switching only toggles visibility, so each page
        // keeps its state and views until a theme rebuild.
        if (mPages[tab] == null) {
            mPages[tab] = createPage(tab);
            mPages[tab].attach(this);
            mContent.addView(mPages[tab].root, new FrameLayout.LayoutParams(-1, -1));
        }
        for (int i = 0; i < mPages.length; i++)
            if (mPages[i] != null) mPages[i].root.setVisibility(i == tab ? View.VISIBLE : View.GONE);

        Page p = mPages[tab];
        // The feed uses the full window; every other tab shows the top nav.
        setTopNavShown(tab != TAB_FEED);
        paintTopNav();
        // The entrance animation is skipped on forced switches, for the feed, and when coming from
        // the feed.
        if (!force && tab != TAB_FEED && !leavingFeed) Ui.enter(p.root, 0f, 14f, 220);
        p.onShow();
        NavItem item = navItem(tab);
        // Gives the page the id of its rail item, found through navIndex(), so search binds to the
        // 首页 item. Pages with no matching item get no binding.
        if (item != null) p.bindNav(item.box.getId());
    }

    private Page createPage(int tab) {
        switch (tab) {
            case TAB_FEED:       return new FeedPage();
            case TAB_RANK:       return new FilterPage(/*ranking*/ true);
            case TAB_FILTER:     return new FilterPage(false);
            case TAB_SEARCH:     return new SearchPage();
            case TAB_ME:         return new MePage();
            case TAB_MINE:       return new SettingsPage();
            // Covers TAB_HOME and any other index in range.
            default:             return new HomePage();
        }
    }

    // ----- focus direction -----------------------------------------------

    /**
     * True when {@code child} is {@code parent} or a descendant of it. Walks the
     * concrete parent View chain.
     */
    private static boolean isDescendant(View parent, View child) {
        if (parent == null || child == null) return false;
        View c = child;
        while (c != null) {
            if (c == parent) return true;
            // The walk stops at the first parent that is not a View, which is the top of the
            // hierarchy.
            c = c.getParent() instanceof View ? (View) c.getParent() : null;
        }
        return false;
    }

    private static HorizontalScrollView horizontalAncestor(View view) {
        View current = view;
        while (current != null) {
            if (current instanceof HorizontalScrollView) return (HorizontalScrollView) current;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return null;
    }

    private void rememberHorizontalFocus(View focused) {
        HorizontalScrollView row = horizontalAncestor(focused);
        // Focus on the row itself is not recorded. Only its children are, so returning to the row
        // lands on an item.
        if (row != null && focused != row)
            mHorizontalFocus.put(row, new WeakReference<>(focused));
    }

    /** Remember the last view focused inside the current page. Overlay focus
     *  is not inside the page and is ignored. */
    private void rememberPageFocus(View focused) {
        if (focused == null || mCur < 0 || mCur >= mPages.length) return;
        Page page = mPages[mCur];
        if (page != null && isDescendant(page.root, focused))
            mPageFocus.put(page, new WeakReference<>(focused));
    }

    /** Return focus to the current page's last focused view, or its first
     *  focusable child when that view is gone. */
    private void focusPageRemembered() {
        Page page = mCur >= 0 && mCur < mPages.length ? mPages[mCur] : null;
        if (page == null) return;
        if (mCur == TAB_FEED) { // the feed manages its own focus
            page.focusFirst();
            return;
        }
        WeakReference<View> reference = mPageFocus.get(page);
        View last = reference == null ? null : reference.get();
        // The remembered view must still be attached, inside this page, visible and focusable.
        // Otherwise the page's first focusable is used.
        if (last != null && last.isAttachedToWindow() && isDescendant(page.root, last)
                && last.getVisibility() == View.VISIBLE && last.isFocusable()
                && last.requestFocus(View.FOCUS_RIGHT)) return;
        page.focusFirst();
    }

    /**
     * The HScrollRow's own record comes first; ours is used only when it reports none. Ours is
     * rejected unless still attached, inside the row, visible and focusable.
     */
    private View rememberedHorizontalFocus(HorizontalScrollView row) {
        // A row that tracks its own focus wins over our record.
        if (row instanceof HScrollRow) {
            View remoteFocus = ((HScrollRow) row).rememberedFocus();
            if (remoteFocus != null) return remoteFocus;
        }
        WeakReference<View> reference = mHorizontalFocus.get(row);
        View remembered = reference == null ? null : reference.get();
        if (remembered == null || !remembered.isAttachedToWindow()
                || !isDescendant(row, remembered)
                || remembered.getVisibility() != View.VISIBLE || !remembered.isFocusable())
            return null;
        return remembered;
    }

    // ----- remote control search ------------------------------------------

    /** Apply a search query pushed by the phone remote. */
    public void remoteSearchInput(String query, boolean search) {
        Pairing.dismiss();
        if (mCur != TAB_SEARCH) {
            for (int n = 0; n < 8 && isOverlayOpen(); n++) closeOverlay();
            switchTab(TAB_SEARCH, false);
        }
        Page page = mPages[TAB_SEARCH];
        if (page instanceof SearchPage) ((SearchPage) page).remoteInput(query, search);
    }

    public Page page(int tab) { return mPages[tab]; }

    // ----- full-screen sub-page overlay (detail / category list) ----------

    /**
     * Open a sub-page over everything else. Pushes the current list page onto
     * a stack so Back returns to it for chained opens. The pre-overlay focus is
     * captured only once — for the FIRST page of a stack.
     */
    public void openList(Page page) {
        if (!isOverlayOpen()) {
            // Captured only when no overlay is open, so chained opens return to the original tab
            // focus, not to something inside the overlay.
            mFocusBeforeOverlay = currentFocus();
            // Save the tab's scroll position so closeOverlay() can restore it.
            if (mPages[mCur] != null) mRestoreOverlayPosition = mPages[mCur].rememberScroll();
        }
        // Already drilled into a list page? Stash it for Back before replacing.
        if (isOverlayOpen() && mListPage != null && mListPage.root.getParent() == mOverlay && mListPage != page) {
            mPageStack.add(new Object[] { mListPage, currentFocus() });
        }
        page.attach(this);
        mListPage = page;
        mDetailOverList = false;
        // The overlay holds exactly one page root at a time; the previous one is detached, not
        // destroyed.
        mOverlay.removeAllViews();
        mOverlay.addView(page.root, new FrameLayout.LayoutParams(-1, -1));
        mOverlay.setVisibility(View.VISIBLE);
        // Cancel any running overlay animation and force it fully opaque.
        mOverlay.animate().cancel();
        mOverlay.setAlpha(1f);
        Ui.enter(page.root, 40f, 0f, 240);
        // Block focus into the shell under the overlay.
        mRail.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (mTopNav != null) mTopNav.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mContent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        page.onShow();
    }

    /**
     * Open the detail page. Over an open list page the list survives (no stack
     * push) and closeOverlay() returns to it with its focus; elsewhere it is a
     * plain open with a fresh pre-overlay focus.
     */
    public void openDetail(Series s) {
        if (isOverlayOpen() && mListPage != null && mListPage.root.getParent() == mOverlay) {
            mFocusInList = currentFocus();
            mDetailOverList = true;
        }
        if (!isOverlayOpen()) {
            mFocusBeforeOverlay = currentFocus();
            // See openList() — capture the scroll position to restore on close.
            if (mPages[mCur] != null) mRestoreOverlayPosition = mPages[mCur].rememberScroll();
        }
        // One DetailPage instance is reused for every series; setSeries() swaps its content.
        if (mDetail == null) { mDetail = new DetailPage(); mDetail.attach(this); }
        mDetail.setSeries(s);
        mOverlay.removeAllViews();
        mOverlay.addView(mDetail.root, new FrameLayout.LayoutParams(-1, -1));
        mOverlay.setVisibility(View.VISIBLE);
        // Same as openList(): cancel any running overlay animation first.
        mOverlay.animate().cancel();
        mOverlay.setAlpha(1f);
        Ui.enter(mDetail.root, 40f, 0f, 240);
        mRail.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (mTopNav != null) mTopNav.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mContent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mDetail.onEnter();
    }

    /** Close the top of the open-list stack, or the whole overlay if empty. */
    public void closeOverlay() {
        if (mOverlay.getVisibility() != View.VISIBLE) return;
        // Popping a detail that was opened OVER a list returns to that list
        // with its previous focus.
        if (mDetailOverList && mListPage != null) {
            mDetailOverList = false;
            if (mDetail != null) mDetail.onLeave();
            mOverlay.removeAllViews();
            mOverlay.addView(mListPage.root, new FrameLayout.LayoutParams(-1, -1));
            View pick = mFocusInList;       // consume once
            mFocusInList = null;
            if (pick != null && pick.isAttachedToWindow()) pick.requestFocus();
            else mListPage.focusFirst();
            return;
        }
        if (!mPageStack.isEmpty()) {
            // Last pushed, first restored. A stored focus that has since been detached falls back
            // to the page's first focusable.
            Object[] prev = mPageStack.remove(mPageStack.size() - 1);
            mListPage = (Page) prev[0];
            mOverlay.removeAllViews();
            mOverlay.addView(mListPage.root, new FrameLayout.LayoutParams(-1, -1));
            View focus = (View) prev[1];
            if (focus != null && focus.isAttachedToWindow()) focus.requestFocus();
            else mListPage.focusFirst();
            return;
        }
        mListPage = null;
        // Unblock the content and top nav so focus can return to them.
        mContent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (mTopNav != null) mTopNav.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        View target = mFocusBeforeOverlay;
        mFocusBeforeOverlay = null; // consume once: stale refs must never leak
        // Content and top nav are unblocked first so this requestFocus() can land in them. It also
        // runs while the overlay is still visible, before the overlay's views are removed.
        boolean restored = target != null && target.isAttachedToWindow() && target.requestFocus();
        mOverlay.setVisibility(View.GONE);
        mOverlay.removeAllViews();
        if (!restored) {
            Page p = mPages[mCur];
            if (p != null) p.focusFirst();
        }
        if (mDetail != null) mDetail.onLeave();
        if (mCur == TAB_FEED && mFeedPausedForDetail) {
            mFeedPausedForDetail = false;
            showFeed();
            focusFeed();
        }
        // Restore the captured scroll position now and again one frame later,
        // after focus has settled.
        if (mRestoreOverlayPosition != null) {
            // The field is cleared before running so a nested closeOverlay() cannot run the same
            // restore again. It runs now and once more on the next frame, after layout has moved
            // things.
            Runnable restore = mRestoreOverlayPosition;
            mRestoreOverlayPosition = null;
            restore.run();
            mContent.post(restore);
        }
        // Bring the refocused view back on screen once everything has settled.
        if (restored) mContent.postDelayed(() -> {
            if (target.isAttachedToWindow() && target.hasFocus())
                target.requestRectangleOnScreen(new Rect(0, 0,
                        target.getWidth(), target.getHeight()), false);
        }, 60);
    }

    private View currentFocus() {
        View f = getCurrentFocus();
        // Fall back to searching the decor view when the activity reports no focus.
        return f == null && getWindow() != null ? getWindow().getDecorView().findFocus() : f;
    }

    @Override protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Open a series detail, unless it is already the one shown.
        String id = intent.getStringExtra("open_detail");
        if (id != null && mRoot != null) {
            // A new detail opens unless the overlay is already showing the detail page for this
            // same series id.
            if (!isOverlayOpen() || mDetail == null || mDetail.root.getParent() != mOverlay
                    || !id.equals(mDetail.seriesId())) {
                Series s = new Series();
                s.seriesId = id;
                s.title = intent.getStringExtra("open_detail_title");
                s.cover = intent.getStringExtra("open_detail_cover");
                openDetail(s);
            }
            return;
        }
        // Switch to the requested tab and focus it.
        int openTab = intent.getIntExtra("open_tab", -1);
        if (openTab >= 0 && mRoot != null) {
            for (int n = 0; n < 8 && isOverlayOpen(); n++) closeOverlay();
            switchTab(openTab, false);
            Page p = mPages[openTab];
            // Focus is posted so the new page has been laid out before focusFirst() runs.
            if (p != null) mRoot.post(p::focusFirst);
        }
    }

    public boolean isOverlayOpen() { return mOverlay.getVisibility() == View.VISIBLE; }

    // ----- key handling ---------------------------------------------------

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Before consent the shell does not exist, so keys take the default path.
        if (mRoot == null) return super.dispatchKeyEvent(e);
        int code = e.getKeyCode();
        // Back is confirmed on KeyUp, and only for a press whose down was seen
        // here and which was not cancelled; repeats are ignored.
        if (code == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here on both down and up, so the rest of this method and the page
            // logic never see it. backDownTime stays -1 until a fresh down (repeat 0) arrives, and
            // that down is what arms the matching up.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0)
                backDownTime = e.getDownTime();
            if (e.getAction() == KeyEvent.ACTION_UP) {
                // An up with no armed down is dropped, for example a release left over from a
                // press that started in another window. A cancelled press is dropped too. The
                // marker is cleared either way, so each down allows at most one handleBack().
                boolean send = backDownTime >= 0 && !e.isCanceled();
                backDownTime = -1;
                if (send) handleBack();
            }
            return true;
        }
        // Home gets first pick of keys while no overlay is open.
        if (mCur == TAB_HOME && !isOverlayOpen() && mPages[TAB_HOME] instanceof HomePage
                && ((HomePage) mPages[TAB_HOME]).handleKey(e)) return true;
        // While the unmasked feed owns the screen, keys go to playback first.
        if (mCur == TAB_FEED && !isFeedMasked() && !isOverlayOpen()
                && !isDescendant(mRail, currentFocus())) {
            // While the unmasked feed owns the screen, playbackKey() gets keys first. Unhandled
            // keys take the default path and skip the shell's focus logic below.
            if (playbackKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        // Everything below handles key-down only. Ups and multiples use the default dispatch.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);

        // Masked feed: OK (first press) hands focus to the feed; other keys
        // re-home to the feed's nav entry first.
        if (mCur == TAB_FEED && isFeedMasked() && !isOverlayOpen()
                && !isDescendant(mRail, currentFocus())) {
            int k = e.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                    || k == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Only the first press hands focus to the feed. Held repeats are swallowed so they
                // do not trigger anything else.
                if (e.getRepeatCount() == 0) focusFeed();
                return true;
            }
            // With the feed as the current tab this ends in focusFeed(). The key then continues
            // into the directional handling below.
            focusNav(TAB_FEED);
        }

        int dir;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:  dir = View.FOCUS_LEFT;  break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: dir = View.FOCUS_RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_UP:    dir = View.FOCUS_UP;    break;
            case KeyEvent.KEYCODE_DPAD_DOWN:  dir = View.FOCUS_DOWN;  break;
            default: dir = 0;
        }
        // Non-directional keys are not routed by the shell.
        if (dir == 0) return super.dispatchKeyEvent(e);

        View f = currentFocus();

        // Let the focused view handle its own D-pad movement first; only a
        // declined directional event falls through to the logic below.
        if (f != null && !isDescendant(mRail, f) && f.dispatchKeyEvent(e)) return true;

        // Inside a full-screen overlay (detail / list page): move focus WITHIN
        // it and stop — never let a directional key leak into the app shell.
        if (isOverlayOpen()) {
            View next = f == null ? null : FocusFinder
                    .getInstance().findNextFocus(mOverlay, f, dir);
            // Only a target inside the overlay is accepted. When none exists, focus stays where it
            // is and the key is still swallowed.
            if (next != null && isDescendant(mOverlay, next)) next.requestFocus(dir);
            // Always swallow directional keys while an overlay is open.
            return true;
        }

        if (isDescendant(mRail, f)) {
            // RIGHT leaves the rail for the current page's remembered focus.
            if (dir == View.FOCUS_RIGHT) { focusPageRemembered(); return true; }
            // Left from the rail is consumed. Right goes to the page's remembered focus; up and
            // down step through the rail.
            if (dir == View.FOCUS_LEFT)  return true; // rail is the left edge
            java.util.List<NavItem> order = railOrder();
            int idx = 0;
            for (int i = 0; i < order.size(); i++)
                if (isDescendant(order.get(i).box, f) || order.get(i).box == f) idx = i;
            // Clamped to the ends of the rail rather than wrapping. With 6 items, DOWN on index 5
            // stays at 5 and UP on index 0 stays at 0. When the focused view matches no item, idx
            // starts at 0.
            idx = Math.max(0, Math.min(order.size() - 1, idx + (dir == View.FOCUS_DOWN ? 1 : -1)));
            focusNav(order.get(idx).index);
            return true; // consume edge cases (never fall through to a page)
        }

        if (mTopNav != null && isDescendant(mTopNav, f)) {
            if (dir == View.FOCUS_DOWN) {
                if (mCur == TAB_FEED) focusFeed(); else focusPageRemembered();
                return true;
            }
            if (dir == View.FOCUS_UP) return true;                // already at top
            // LEFT/RIGHT walk the top-nav items (not the generic focus finder).
            int i = mTopNavItems.indexOf(f);
            // indexOf gives -1 when focus is not one of the item views. The i >= 0 check then
            // makes the key a no-op, and moving past either end does nothing.
            int ni = i + (dir == View.FOCUS_RIGHT ? 1 : -1);
            if (i >= 0 && ni >= 0 && ni < mTopNavItems.size()) mTopNavItems.get(ni).requestFocus();
            return true;
        }

        // Inside the active page: an explicit next-focus id wins (it may point
        // into the rail); otherwise search within the page. UP at the top edge
        // goes to the top nav; other dead edges are consumed.
        Page page = mPages[mCur];
        if (page != null && isDescendant(page.root, f)) {
            // An explicit next-focus id set on the focused view is honoured before the geometric
            // search. It is looked up across the whole window, so it may point into the rail.
            int directedId = dir == View.FOCUS_LEFT ? f.getNextFocusLeftId()
                    : dir == View.FOCUS_RIGHT ? f.getNextFocusRightId()
                    : dir == View.FOCUS_UP ? f.getNextFocusUpId()
                    : f.getNextFocusDownId();
            View directed = directedId == View.NO_ID ? null : mRoot.findViewById(directedId);
            // Only a visible, focusable target inside the page or the rail is used. Anything else
            // falls through to the FocusFinder search below.
            if (directed != null && directed.isFocusable()
                    && directed.getVisibility() == View.VISIBLE
                    && (isDescendant(page.root, directed) || isDescendant(mRail, directed))
                    && directed.requestFocus(dir)) return true;
            View next = FocusFinder.getInstance().findNextFocus((android.view.ViewGroup) page.root, f, dir);
            if (next != null && isDescendant(page.root, next)) {
                if ((dir == View.FOCUS_UP || dir == View.FOCUS_DOWN)) {
                    // Moving into a different horizontal row lands on that row's
                    // remembered item.
                    HorizontalScrollView fromRow = horizontalAncestor(f);
                    HorizontalScrollView toRow = horizontalAncestor(next);
                    // This applies to vertical moves between different horizontal rows only. Moves
                    // within the same row, or into a view outside any row, keep the FocusFinder
                    // result.
                    if (toRow != null && toRow != fromRow) {
                        View remembered = rememberedHorizontalFocus(toRow);
                        if (remembered != null) next = remembered;
                    }
                }
                next.requestFocus(dir);
                return true;
            }
            // Up with nothing above moves to the top nav. Dead edges in the other three directions
            // are swallowed so focus cannot escape the page.
            if (dir == View.FOCUS_UP) focusTopNav();
            return true; // consume dead edges
        }
        return super.dispatchKeyEvent(e);
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        if (code == KeyEvent.KEYCODE_BACK) {
            if (e.getRepeatCount() == 0) handleBack();
            return true;
        }
        // On the feed, Menu opens settings; elsewhere it focuses the top nav. Both are ignored
        // while an overlay is open.
        if (code == KeyEvent.KEYCODE_MENU) {
            // Menu focuses the top nav; on the feed it opens settings. Ignored
            // while an overlay is open.
            if (!isOverlayOpen() && mCur != TAB_FEED) focusTopNav();
            else if (!isOverlayOpen()) openSettings();
            return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override public void onBackPressed() {
        // The shell may not have been built yet.
        if (mRoot == null) finish();
        else handleBack();
    }

    /** Open 设置 directly from any page. */
    public void openSettings() {
        for (int n = 0; n < 8 && isOverlayOpen(); n++) closeOverlay();
        switchTab(TAB_MINE, false);
        mSettings = (SettingsPage) mPages[TAB_MINE];
        SettingsPage p = mSettings;
        mRoot.post(p::focusFirst);
    }

    /** Open 搜索 from any page. */
    public void openSearch() {
        for (int n = 0; n < 8 && isOverlayOpen(); n++) closeOverlay();
        switchTab(TAB_SEARCH, false);
        Page p = mPages[TAB_SEARCH];
        mRoot.post(p::focusFirst);
    }

    private void handleBack() {
        // An active poster card is dismissed first.
        if (PosterCard.dismissActive()) return;
        if (isOverlayOpen()) { closeOverlay(); return; }
        // The unmasked feed gets a chance to handle BACK itself.
        if (mCur == TAB_FEED && !isFeedMasked() && embeddedPlaybackBack()) return;
        Page p = mPages[mCur];
        if (p != null && p.onBack()) return;
        // Back on any tab other than home goes to home first. Only a Back on home reaches the exit
        // confirmation.
        if (mCur != TAB_HOME) { switchTab(TAB_HOME, false); Page h = mPages[TAB_HOME]; if (h != null) mRoot.post(h::focusFirst); return; }
        confirmExit();
    }

    /** Root BACK asks before leaving the single-activity shell. */
    public void confirmExit() {
        // A second Back while the dialog is showing does nothing, so dialogs never stack.
        if (mExitDialog != null && mExitDialog.isShowing()) return;
        mExitDialog = TvDialog.confirm(this, "退出果多？", "", "退出", this::finish);
    }

    // ----- top nav ------------------------------------------------------------

    /** Build the top nav row: logo and brand, the tab items, then 搜索 · 设置 ·
     *  手机遥控 on the right. */
    private void buildTopNav() {
        mTopNavItems.clear(); mTopNavTab.clear();
        mTopNav = Ui.row(this);
        mTopNav.setGravity(Gravity.CENTER_VERTICAL);
        mTopNav.setPadding(Ui.dp(this, 44), Ui.dp(this, 12), Ui.dp(this, 44), 0);
        mTopNav.setClipChildren(false);
        mTopNav.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ Ui.alpha(Ui.BG, 230), Ui.alpha(Ui.BG, 0) }));

        // Brand
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.logo_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mTopNav.addView(mark, Ui.lp(Ui.dp(this,30), Ui.dp(this,30)));
        TextView brand = Ui.text(this, "果多", 19, Ui.TEXT, true);
        LinearLayout.LayoutParams blp = Ui.lp(-2, -2);
        blp.leftMargin = Ui.dp(this, 10); blp.rightMargin = Ui.dp(this, 26);
        mTopNav.addView(brand, blp);

        // tabs and names are parallel arrays and must stay the same length and order.
        int[] tabs  = { TAB_HOME, TAB_FEED, TAB_FILTER, TAB_RANK, TAB_ME };
        String[] names= { "首页", "推荐", "发现", "榜单", "我的" };
        for (int i = 0; i < names.length; i++) topNavItem(names[i], 0, tabs[i]);
        View navFillerBeforeSearch = new View(this);
        // The weighted filler takes the free width and pushes 搜索, 设置 and 手机遥控 to the right edge.
        mTopNav.addView(navFillerBeforeSearch, Ui.lp(0, 1, 1));
        topNavItem("搜索", 1, ACT_SEARCH);
        topNavItem("设置", 11, ACT_SETTINGS);
        topNavItem("手机遥控", 18, ACT_PHONE);

        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-1, Ui.dp(this, TOP_NAV_DP), Gravity.TOP);
        // Inserting at the overlay's index shifts the overlay one slot up. The top nav then draws
        // above content, scrim and rail but stays below the overlay.
        mRoot.addView(mTopNav, mRoot.indexOfChild(mOverlay), tlp); // just below the overlay
        paintTopNav();
    }

    /**
     * Action codes are negative so they never clash with a tab index in mTopNavTab.
     */
    private static final int ACT_SEARCH = -2;

    private void topNavItem(String text, int icon, int tab) {
        TextView t = Ui.text(this, text, 15, Ui.TEXT_2, false);
        t.setId(View.generateViewId());
        t.setSingleLine(true); t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        t.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) t.setDefaultFocusHighlightEnabled(false);
        Ui.padding(t, icon != 0 ? 14 : 16, 0, 16, 0);
        if (icon != 0) {
            Ui.icon(t, icon, Ui.TEXT_2, 16);
            t.setCompoundDrawablePadding(Ui.dp(this, 6));
        }
        t.setOnFocusChangeListener((v, has) -> paintTopNav());
        t.setOnClickListener(v -> openFromTopNav(tab));
        LinearLayout.LayoutParams lp = Ui.lp(-2, Ui.dp(this, 36));
        lp.rightMargin = Ui.dp(this, 6);
        mTopNav.addView(t, lp);
        mTopNavItems.add(t);
        mTopNavTab.put(t, tab);
    }

    /** Paint every top-nav label: focus fill when focused, white text on a
     * translucent pill for the current page, plain otherwise. */
    private void paintTopNav() {
        if (mTopNav == null) return;
        // Search has no item of its own in the tab row, so it lights 首页. The 设置 action lights up
        // whenever the settings tab is current.
        int cur = navIndex(mCur); // search highlights 首页
        for (TextView t : mTopNavItems) {
            Integer tab = mTopNavTab.get(t);
            boolean current = (tab != null && tab == cur)
                    || (tab != null && tab == ACT_SETTINGS && mCur == TAB_MINE);
            boolean focused = t.hasFocus();
            int fg = focused ? Ui.ON_FOCUS : current ? 0xFFFFFFFF : Ui.TEXT_2;
            android.graphics.drawable.GradientDrawable bg =
                    focused ? Ui.pill(this, Ui.FOCUS_FILL)
                            : current ? Ui.pill(this, 0x33FFFFFF) : null;
            t.setBackground(bg);
            t.setTextColor(fg); Ui.tintIcons(t, fg);
            t.setTypeface(Typeface.defaultFromStyle(focused || current ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    /** Show or hide the top nav and move the content's top edge to match. */
    private void setTopNavShown(boolean show) {
        if (mTopNav == null) return;
        mTopNav.setVisibility(show ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        int top = show ? Ui.dp(this, TOP_NAV_DP) : 0;
        // Skipping an unchanged margin avoids a relayout of the content on every tab switch.
        if (lp.topMargin == top) return;
        lp.topMargin = top;
        mContent.setLayoutParams(lp);
    }

    /** D-pad UP from a page's top row → focus the top nav item for the current page. */
    public void focusTopNav() {
        if (mTopNav == null || mTopNav.getVisibility() != View.VISIBLE) return;
        int cur = navIndex(mCur);
        for (TextView t : mTopNavItems) {
            Integer tab = mTopNavTab.get(t);
            if (tab != null && (tab == cur || (tab == ACT_SETTINGS && mCur == TAB_MINE))) {
                t.requestFocus(); return;
            }
        }
        // Fallback when no item matches the current tab. buildTopNav() always adds eight items, so
        // index 0 exists.
        mTopNavItems.get(0).requestFocus();
    }

    /** Handle a top-nav click: a tab, or the search / settings / pairing actions. */
    private void openFromTopNav(int tab) {
        for (int n = 0; n < 8 && isOverlayOpen(); n++) closeOverlay();
        // Actions are handled before any tab switch. Pairing opens over the current tab after any
        // overlay is closed.
        if (tab == ACT_PHONE) { Pairing.show(this); return; }
        if (tab == ACT_SEARCH) { openSearch(); return; }
        if (tab == ACT_SETTINGS) { openSettings(); return; }
        if (tab == TAB_FEED) { switchTab(TAB_FEED, false); focusFeed(); return; }
        if (tab != mCur) switchTab(tab, false);
        Page p = mPages[mCur];
        if (p != null) mRoot.post(p::focusFirst);
    }

    // ----- embedded playback surface ------------------------------------------

    @Override protected void playbackGoHome() {
        for (int n = 0; n < 8 && isOverlayOpen(); n++) closeOverlay();   // over search/detail → to the shell
        switchTab(TAB_HOME, false);
        Page p = mPages[TAB_HOME];
        if (p != null) mRoot.post(p::focusFirst);
    }

    /** Set when the feed was hidden to open a detail from playback; closing the
     *  overlay then shows and focuses the feed again. */
    private boolean mFeedPausedForDetail;

    public View feedView() { return embeddedFeedView(); }
    public void showFeed() { showEmbeddedPlayback(); }
    public void hideFeed() {
        // Fullscreen is left before the surface is hidden.
        if (feedIsFullscreen()) onPlaybackFullscreenChanged(false);
        hideEmbeddedPlayback();
    }
    public void focusFeed() { focusEmbeddedPlayback(); }

    @Override protected void focusPlaybackNavigation() { focusNav(TAB_FEED); }
    @Override protected void onPlaybackFullscreenChanged(boolean m) {}

    @Override protected void playbackOpenDetail(String id, String title, String cover) {
        // The feed is paused only when the detail comes from the visible feed tab. closeOverlay()
        // then shows and focuses it again.
        if (mCur == TAB_FEED && mPages[TAB_FEED] != null) {
            mPages[TAB_FEED].onHide();
            mFeedPausedForDetail = true;
        }
        Series series = new Series();
        series.seriesId = id;
        series.title = title;
        series.cover = cover;
        openDetail(series);
    }

    public void setCoverBackground(String coverUrl) {
        if (mCoverBackdrop != null) mCoverBackdrop.showCover(coverUrl, false);
    }

    /** Warm the page watermark before the detail is shown to avoid a load flash. */
    public void seedCoverBackground(String coverUrl) {
        if (mCoverBackdrop != null) mCoverBackdrop.seed(coverUrl);
    }

    public int currentTab() { return mCur; }
    public void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * NAV_TABS, NAV_TITLES and NAV_ICONS are parallel and index-aligned. Their order is the rail's
     * top-to-bottom order.
     */
    private static final int[] NAV_TABS  = { TAB_FEED, TAB_HOME, TAB_FILTER, TAB_RANK, TAB_ME, TAB_MINE };
    private static final String[] NAV_TITLES = { "推荐", "首页", "发现", "榜单", "我的", "设置" };
    // IconView glyph codes for the rail items.
    private static final int[] NAV_ICONS = { 4, 0, 33, 32, 3, 11 };

    @Override protected void onPause() {
        mResumed = false;
        // The watch is stopped here and restarted by restWatch.run() in onResume().
        mainHandler.removeCallbacks(restWatch);    // no watching while not on screen

        super.onPause();
    }

    /** Map a tab to the nav item it should highlight. */
    private static int navIndex(int tab) {
        return tab == TAB_SEARCH ? TAB_HOME : tab;   // 搜索 highlights 首页
    }

    @Override protected void onDestroy() {
        // Unregistered before teardown so the watcher no longer posts to a destroyed activity.
        Session.unlisten(sessionWatcher);
        super.onDestroy();
        // Drop cached bitmaps only on a real finish, not on a configuration-change
        // recreate.
        if (isFinishing()) ImageLoader.clearMemory();
    }

    private List<NavItem> railOrder() {
        // A copy, so callers cannot change mNavItems.
        return new ArrayList<>(mNavItems);
    }

    /** Find the rail item that highlights a tab; null if none. */
    private NavItem navItem(int index) {
        int want = navIndex(index);
        for (NavItem n : mNavItems) if (n.index == want) return n;
        return null;
    }

    public void focusNav(int index) {
        // Switch to the tab, then move focus into it unless it already holds
        // focus. The feed always goes through focusFeed().
        if (index >= 0 && index < mPages.length && index != mCur) switchTab(index, false);
        // Focus is moved into the page only when it is not already inside it, so a current focus
        // is kept.
        if (mCur == TAB_FEED) { focusFeed(); return; }
        Page p = mCur >= 0 && mCur < mPages.length ? mPages[mCur] : null;
        View focused = currentFocus();
        if (p != null && (focused == null || !isDescendant(p.root, focused)))
            focusPageRemembered();
    }

    /**
     * index holds the tab number (see navIndex()); bar is the active dot.
     */
    private final class NavItem {
        View bar;
        FrameLayout box;
        IconView icon;
        int index;
        TextView label;
    }

}
