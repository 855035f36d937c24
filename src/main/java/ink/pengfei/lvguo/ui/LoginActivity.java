package ink.pengfei.lvguo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.R;
import ink.pengfei.lvguo.care.RestMode;
import ink.pengfei.lvguo.net.Account;
import ink.pengfei.lvguo.net.PhoneLogin;
import ink.pengfei.lvguo.net.QrLogin;
import ink.pengfei.lvguo.net.Session;
import ink.pengfei.lvguo.ui.widget.RoundFrame;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页：扫码登录与手机号验证码登录，适配遥控器焦点操作。
 */
public class LoginActivity extends Activity {

    /** 手机上的操作步骤，与扫码方案配套（编号由布局自动生成）。 */
    private static final String[] QR_STEPS = {
        "打开手机上的「红果免费短剧」App",
        "进入「我的」，点右上角扫一扫",
        "扫描右侧二维码，在手机上确认登录",
    };
    private static final String[] PHONE_STEPS = {
        "输入手机号，点「发送验证码」",
        "填写收到的短信验证码",
        "点「登录」；如需安全验证，按提示发一条短信",
    };
    /** 二维码过期后的静默重试上限，超过后显示人工按钮，避免断网时空耗轮询。 */
    private static final int MAX_AUTO_REFRESH = 10;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private QrLogin login;
    private volatile boolean active;
    /** 二维码代次：刷新/重获取时递增，使旧轮询回调自动作废，避免多条轮询链并发。 */
    private int generation;

    /** 手机号登录状态机。 */
    private final PhoneLogin account = new PhoneLogin();
    /** 当前是否为「手机号」登录方式。 */
    private boolean phoneMode;
    /** 上次发验证码的时间：用于 60 秒倒计时。 */
    private long codeSentAt;
    /** 二维码过期后静默重获取的次数；手动刷新或手机端取消时清零。 */
    private int autoRefreshes;
    /** 当前二维码码值的失效时刻（毫秒）；0=无效。 */
    private long codeExpiresAt;
    /** 当前二维码的获取时刻（毫秒），用于算剩余比例。 */
    private long codeIssuedAt;

    /** 紧凑屏（普通手机/分屏）降低字号与间距，放不下的内容纵向滚动。 */
    private boolean compactLayout;
    /** 更窄的屏幕，进一步缩小字号与间距。 */
    private boolean narrowLayout;
    /** 登录是否因过期而重新进入。 */
    private boolean loginExpired;

    /** 启动帧是否已绘制（见 onResume）。 */
    private boolean startupFrameDrawn;

    private View qrSide, stepsBox, qrCard, scannedMask, refreshButton, phoneForm,
            loginDesc, leftColumn;
    private LinearLayout loginRow;
    private TextView hint, loginTitle;
    /** 需要短信安全验证时显示的区域。 */
    private LinearLayout mfaBox;
    private TextView mfaNumber, mfaContent, mfaStatus, mfaSent;
    private ImageView mfaQr;
    private View mfaQrCol;
    /** 短信验证轮询代次：返回或开始新一轮时作废旧轮询。 */
    private int mfaRound;
    /** 短信验证期间隐藏的表单元素（输入框/发送/登录/状态）。 */
    private View[] formViews;
    private TextView countdown;
    /** 二维码下方的「剩余时长」进度条。 */
    private View countdownTrack, countdownBar;
    private ImageView qrImage;
    private TextView tabQr, tabPhone, skipBtn, loginBtn, sendBtn, phoneStatus;
    private EditText phoneInput, codeInput;

    // 倒计时每秒刷新
    private final Runnable ticker = new Runnable() {
        @Override public void run() { tick(); }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 休息模式生效时不显示登录页
        if (RestMode.enforce(this)) {
            StartupGate.drawn();
            return;
        }
        // 已登录 → 直接进主界面
        if (Session.loggedIn()) { finishToApp(); return; }

        Ui.adaptScreen(this);
        Ui.applyTheme(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        // 扫码轮询期间保持亮屏
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(buildUi());
        reportStartupDrawn();
    }

    /** 配置变化时按新尺寸重建界面，保留已输入内容与当前登录方式。 */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String phone = phoneInput != null ? phoneInput.getText().toString() : "";
        String code = codeInput != null ? codeInput.getText().toString() : "";
        boolean wasPhoneMode = phoneMode;
        PhoneLogin.Mfa mfa = mfaBox != null && mfaBox.getVisibility() == View.VISIBLE
                ? new PhoneLogin.Mfa(mfaNumber.getText().toString(), mfaContent.getText().toString()) : null;
        Ui.adaptScreen(this);
        // Rebuilding replaces every view field. The QR session, expiry times and mode live in
        // plain fields and survive. The text is read out before this call because the old inputs
        // are discarded.
        setContentView(buildUi());
        if (phoneInput != null && !phone.isEmpty()) phoneInput.setText(phone);
        if (codeInput != null && !code.isEmpty()) codeInput.setText(code);
        // 新建的视图树需要按当前方式恢复显隐
        switchMode(wasPhoneMode, false);
        if (wasPhoneMode) {
            loginTitle.setText("手机号登录");
            qrSide.setVisibility(View.GONE);
            fillSteps(PHONE_STEPS);
            phoneForm.setVisibility(View.VISIBLE);
            if (mfa != null) showMfa(mfa);
        }
        // 扫码方式下把已有二维码放回新的视图
        if (!wasPhoneMode && login != null && login.image != null && qrImage != null) {
            // The new ImageView starts empty, so the stored image bytes are decoded again.
            Bitmap bmp = BitmapFactory.decodeByteArray(login.image, 0, login.image.length);
            if (bmp != null) {
                qrImage.setImageBitmap(bmp);
                qrImage.setAlpha(1f);
            }
            // The ticker reads the view fields, which now point at the new tree.
            tick();
        }
    }

    /** 首帧即将绘制时才报告 drawn。 */
    private void reportStartupDrawn() {
        View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                ViewTreeObserver obs = decor.getViewTreeObserver();
                // The listener removes itself so startup is reported once. The observer is fetched
                // again from the decor view and checked with isAlive, because a dead observer
                // throws when changed.
                if (obs.isAlive()) obs.removeOnPreDrawListener(this);
                startupFrameDrawn = true;
                StartupGate.drawn();
                return true; // 本帧照常绘制
            }
        });
    }

    private View buildUi() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float dpW = dm.widthPixels / dm.density, dpH = dm.heightPixels / dm.density;
        // 1920×1080 px at density 2 is 960×540 dp, neither compact nor tight. 1280×720 px at
        // density 2 is 640×360 dp, both compact and tight (360 < 400).
        boolean compact = dpW < 820 || dpH < 480;   // 普通手机 / 分屏窄窗
        boolean tight = dpW < 560 || dpH < 400;
        compactLayout = compact;
        narrowLayout = tight;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        // 顶部品牌（纯展示，不抢首个焦点）
        LinearLayout brand = Ui.row(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_mark);
        int logoPx = Ui.dp(this, tight ? 28 : 36);
        brand.addView(logo, Ui.lp(logoPx, logoPx));
        TextView name = Ui.text(this, "果多", tight ? 17 : 20, Ui.TEXT, true);
        LinearLayout.LayoutParams nlp = Ui.lp(-2, -2);
        nlp.leftMargin = Ui.dp(this, tight ? 8 : 12);
        brand.addView(name, nlp);
        // 版本号紧跟品牌名
        TextView ver = Ui.text(this, "v" + version(), tight ? 12 : 13, Ui.TEXT_3, false);
        LinearLayout.LayoutParams vlp = Ui.lp(-2, -2);
        vlp.leftMargin = Ui.dp(this, 8);
        brand.addView(ver, vlp);
        int brandTop = tight ? 12 : (compact ? 18 : 32);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        int pad = tight ? 18 : (compact ? 28 : 56);
        blp.setMargins(Ui.dp(this, pad), Ui.dp(this, brandTop), 0, 0);
        root.addView(brand, blp);

        // 右上角跳过入口
        skipBtn = Ui.action(this, "暂不登录", -1, false);
        skipBtn.setTextSize(tight ? 12.5f : 14);
        skipBtn.setMinHeight(Ui.dp(this, tight ? 34 : 42));
        Ui.padding(skipBtn, tight ? 12 : 18, 0, tight ? 12 : 18, 0);
        skipBtn.setOnClickListener(v -> dismissLogin());
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(-2, Ui.dp(this, tight ? 34 : 42), Gravity.TOP | Gravity.END);
        slp.setMargins(0, Ui.dp(this, Math.max(8, brandTop - 4)), Ui.dp(this, pad), 0);
        root.addView(skipBtn, slp);

        // 主体内容（水平居中）
        LinearLayout row = Ui.row(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        loginRow = row;
        row.setGravity(Gravity.CENTER_VERTICAL);

        // ---- 左：说明 + 方式切换 + 步骤 ----
        LinearLayout left = Ui.column(this);
        boolean expired = Session.wasExpired();
        loginExpired = expired;
        TextView title = Ui.text(this, expired ? "请重新扫码登录" : "用红果 App 扫码登录", tight ? 19 : compact ? 23 : 28, Ui.TEXT, true);
        loginTitle = title;
        if (expired) {
            LinearLayout tr = Ui.row(this);
            tr.addView(title);
            TextView badge = Ui.text(this, "登录已过期", tight ? 12 : 14, 0xFFFF9F0A, true);
            Ui.padding(badge, 10, 4, 10, 4);
            badge.setBackground(Ui.round(this, 0x26FF9F0A, 14));
            LinearLayout.LayoutParams elp = Ui.lp(-2, -2);
            elp.leftMargin = Ui.dp(this, 10);
            tr.addView(badge, elp);
            left.addView(tr);
        } else {
            left.addView(title);
        }
        TextView desc = Ui.text(this,
                expired ? "登录已失效，请重新登录。" : "",
                tight ? 12.5f : compact ? 14 : 15, Ui.TEXT_2, false);
        desc.setLineSpacing(Ui.dp(this, 4), 1f);
        loginDesc = desc;
        if (!expired) desc.setVisibility(View.GONE);
        LinearLayout.LayoutParams dlp = Ui.lp(-1, -2);
        dlp.topMargin = Ui.dp(this, 6);
        left.addView(desc, dlp);

        LinearLayout.LayoutParams tlp = Ui.lp(-2, -2);
        tlp.topMargin = Ui.dp(this, tight ? 10 : compact ? 14 : 20);
        left.addView(buildTabs(), tlp);

        // 步骤会随切换方式而替换文字
        stepsBox = Ui.column(this);
        fillSteps(QR_STEPS);
        left.addView(stepsBox, Ui.lp(-1, -2));

        // Tight at 360 dp height gives 0.48 × 360 = 172, within 132 to 176. Compact at 450 dp
        // gives 216, within 176 to 220. Full size is fixed at 264. inner leaves a white border of
        // 10 or 16 dp on each side.
        int qrSize = tight ? Math.max(132, Math.min(176, (int)(dpH * 0.48f))) :
                compact ? Math.max(176, Math.min(220, (int)(dpH * 0.48f))) : 264;
        int inner = qrSize - (tight ? 20 : 32);

        // ---- 右：二维码卡片；点「手机号登录」后切换为短信登录表单 ----
        LinearLayout qr = Ui.column(this);
        qr.setGravity(Gravity.CENTER_HORIZONTAL);
        RoundFrame card = new RoundFrame(this, tight ? 14 : 22);
        card.setBackground(Ui.round(this, 0xFFFFFFFF, tight ? 14 : 22));
        qrImage = new ImageView(this);
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(qrImage, new FrameLayout.LayoutParams(Ui.dp(this, inner), Ui.dp(this, inner), Gravity.CENTER));
        // 扫码后盖住二维码的成功态
        LinearLayout scanned = Ui.column(this);
        scanned.setGravity(Gravity.CENTER);
        scanned.setBackgroundColor(0xF2FFFFFF);
        FrameLayout tick = new FrameLayout(this);
        tick.setBackground(Ui.round(this, Ui.PRIMARY, tight ? 20 : 28));
        IconView tickMark = new IconView(this, IconView.CHECK, tight ? 20 : 28);
        tickMark.setColor(Ui.ON_ACCENT);
        tick.addView(tickMark, new FrameLayout.LayoutParams(Ui.dp(this, tight ? 20 : 28), Ui.dp(this, tight ? 20 : 28), Gravity.CENTER));
        scanned.addView(tick, Ui.lp(Ui.dp(this, tight ? 40 : 56), Ui.dp(this, tight ? 40 : 56)));
        TextView got = Ui.text(this, "扫码成功", tight ? 16 : 20, 0xFF1C1C1E, true);
        LinearLayout.LayoutParams glp = Ui.lp(-2, -2);
        glp.topMargin = Ui.dp(this, tight ? 8 : 14);
        scanned.addView(got, glp);
        TextView sub = Ui.text(this, "请在手机上点「确认登录」", tight ? 12 : 14, 0xFF6E6E73, false);
        LinearLayout.LayoutParams sub2 = Ui.lp(-2, -2);
        sub2.topMargin = Ui.dp(this, 4);
        scanned.addView(sub, sub2);
        scanned.setVisibility(View.GONE);
        scannedMask = scanned;
        card.addView(scanned, new FrameLayout.LayoutParams(-1, -1));
        qr.addView(card, Ui.lp(Ui.dp(this, qrSize), Ui.dp(this, qrSize)));
        qrCard = card;

        // 倒计时 / 状态文字
        countdown = Ui.text(this, "正在获取二维码…", tight ? 12.5f : 14, Ui.TEXT_3, false);
        countdown.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = Ui.lp(-1, -2);
        tl.topMargin = Ui.dp(this, tight ? 8 : 14);
        qr.addView(countdown, tl);
        // hint and countdown are one TextView, so whichever is set last is what shows.
        hint = countdown;
        // 剩余时长进度条：内条按剩余比例自左缘缩放
        countdownTrack = new FrameLayout(this);
        countdownBar = new View(this);
        countdownTrack.setBackgroundColor(Ui.FILL);
        countdownBar.setBackgroundColor(Ui.PRIMARY);
        ((FrameLayout) countdownTrack).addView(countdownBar, new FrameLayout.LayoutParams(-1, -1));
        countdownTrack.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams bl = Ui.lp(Ui.dp(this, inner), Ui.dp(this, 4));
        bl.topMargin = Ui.dp(this, 8);
        qr.addView(countdownTrack, bl);
        refreshButton = Ui.action(this, "重新获取二维码", IconView.REFRESH, false);
        // A manual refresh restores the full silent-refetch budget.
        refreshButton.setOnClickListener(v -> { autoRefreshes = 0; newCode(); });
        refreshButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams rl = Ui.lp(-2, Ui.dp(this, tight ? 38 : 46));
        rl.topMargin = Ui.dp(this, tight ? 8 : 14);
        qr.addView(refreshButton, rl);

        row.setGravity(Gravity.CENTER_VERTICAL);
        // 左栏承载说明+步骤，给足宽度避免步骤文字逐字换行
        LinearLayout.LayoutParams lp = Ui.lp(0, -2, tight ? 0.92f : 1.05f);
        lp.rightMargin = Ui.dp(this, tight ? 16 : compact ? 28 : 64);
        lp.gravity = Gravity.CENTER_VERTICAL;
        row.addView(left, lp);
        leftColumn = left;

        // 右列叠放：二维码列（默认）与手机号表单互斥显示
        FrameLayout rightStack = new FrameLayout(this);
        qrSide = qr;
        rightStack.addView(qr, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        phoneForm = buildPhoneForm();
        phoneForm.setVisibility(View.GONE);
        rightStack.addView(phoneForm, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        LinearLayout.LayoutParams rlp = Ui.lp(0, -2, tight ? 1.08f : 0.95f);
        rlp.gravity = Gravity.CENTER_VERTICAL;
        row.addView(rightStack, rlp);

        // 居中容器（最大宽度 880dp）
        int maxW = Math.min(dm.widthPixels - Ui.dp(this, tight ? 28 : compact ? 48 : 96), Ui.dp(this, 880));
        // 用 ScrollView 包裹：紧凑模式内容可能略超屏，整体可滚动而不裁切底部
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFillViewport(true);
        FrameLayout scrollContent = new FrameLayout(this);
        scrollContent.addView(row, new FrameLayout.LayoutParams(maxW, -2, Gravity.CENTER));
        scroll.addView(scrollContent, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-1, -1);
        clp.topMargin = Ui.dp(this, tight ? 48 : compact ? 64 : 84);
        root.addView(scroll, clp);

        // 显式连接遥控器焦点链
        wireFocusGraph();

        // 扫码方式下首个焦点放在「扫码登录」页签，推迟到下一帧以免被默认焦点覆盖
        if (tabQr != null && !phoneMode) {
            tabQr.post(() -> {
                if (tabQr != null && !phoneMode) tabQr.requestFocus();
            });
        }

        return root;
    }

    /** 手机号 / 扫码登录 切换胶囊。选中项填充品牌色。 */
    private View buildTabs() {
        LinearLayout g = Ui.row(this);
        g.setBackground(Ui.round(this, Ui.FILL, 20));
        Ui.padding(g, 4, 4, 4, 4);
        int tw = Ui.dp(this, narrowLayout ? 84 : compactLayout ? 98 : 112), th = Ui.dp(this, narrowLayout ? 32 : 38);
        tabQr = tab("扫码登录", false, true);
        tabPhone = tab("手机号登录", true, false);
        g.addView(tabQr, Ui.lp(tw, th));
        g.addView(tabPhone, Ui.lp(tw, th));
        return g;
    }

    private TextView tab(String label, boolean forPhone, boolean initiallySelected) {
        TextView t = Ui.text(this, label, narrowLayout ? 13 : 15, initiallySelected ? Ui.ON_ACCENT : Ui.TEXT_2, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(initiallySelected ? Ui.round(this, Ui.PRIMARY, 16) : null);
        t.setFocusable(true);
        // The default highlight exists only from API 26. The tabs paint their own selected and
        // focused look instead.
        if (Build.VERSION.SDK_INT >= 26) t.setDefaultFocusHighlightEnabled(false);
        t.setOnClickListener(v -> switchMode(forPhone, true));
        // 方向键移焦到页签即切换方式；点击则同时把焦点交给输入框
        t.setOnFocusChangeListener((v, has) -> {
            if (has) switchMode(forPhone, false);
            paintTabs();
        });
        return t;
    }

    /** 按当前 mode 重绘两个页签：被选中的填充品牌色并加粗，另一个透明 + 次字。 */
    private void paintTabs() {
        if (tabQr == null || tabPhone == null) return;
        paintTab(tabQr, !phoneMode);
        paintTab(tabPhone, phoneMode);
    }

    private void paintTab(TextView t, boolean selected) {
        t.setBackground(selected ? Ui.round(this, Ui.PRIMARY, 16) : null);
        t.setTextColor(selected ? Ui.ON_ACCENT : Ui.TEXT_2);
        // The focused tab stays bold even when it is not the selected one.
        t.setTypeface(null, (selected || t.hasFocus()) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    /** 手机号表单：手机号 + 验证码 + 发送验证码 + 登录 + 状态，以及默认隐藏的短信验证区。 */
    private View buildPhoneForm() {
        int h = Ui.dp(this, narrowLayout ? 42 : compactLayout ? 48 : 56);
        LinearLayout box = Ui.column(this);
        phoneInput = input("请输入手机号", 11, InputType.TYPE_CLASS_PHONE);
        box.addView(field(phoneInput, "+86"), inputLp(0));

        LinearLayout cr = Ui.row(this);
        cr.setGravity(Gravity.CENTER_VERTICAL);
        codeInput = input("请输入验证码", 8, InputType.TYPE_CLASS_NUMBER);
        cr.addView(field(codeInput, null), Ui.lp(0, h, 1));

        sendBtn = Ui.text(this, "发送验证码", narrowLayout ? 12.5f : compactLayout ? 13.5f : 15, Ui.PRIMARY, true);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setFocusable(true);
        paintSend(false);
        sendBtn.setOnFocusChangeListener((v, has) -> paintSend(has));
        sendBtn.setOnClickListener(v -> doSendCode());
        // 键盘回车：手机号 → 切焦点到验证码；验证码 → 收键盘并登录
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneInput.setOnEditorActionListener((tv, action, event) -> { codeInput.requestFocus(); return true; });
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeInput.setOnEditorActionListener((tv, action, event) -> { hideIme(codeInput); doLogin(); return true; });
        LinearLayout.LayoutParams sblp = Ui.lp(Ui.dp(this, narrowLayout ? 88 : compactLayout ? 104 : 124), h);
        sblp.leftMargin = Ui.dp(this, narrowLayout ? 8 : 10);
        cr.addView(sendBtn, sblp);
        box.addView(cr, inputLp(12));

        loginBtn = Ui.text(this, "登录", narrowLayout ? 15 : compactLayout ? 16.5f : 18, Ui.PRIMARY, true);
        loginBtn.setGravity(Gravity.CENTER);
        loginBtn.setFocusable(true);
        loginBtn.setBackground(Ui.round(this, Ui.TINT_PRIMARY, 14));
        loginBtn.setOnFocusChangeListener((v, has) -> {
            v.setBackground(Ui.round(this, has ? Ui.PRIMARY : Ui.TINT_PRIMARY, 14));
            ((TextView) v).setTextColor(has ? Ui.ON_ACCENT : Ui.PRIMARY);
        });
        loginBtn.setOnClickListener(v -> doLogin());
        box.addView(loginBtn, inputLp(16));

        phoneStatus = Ui.text(this, "", 13, Ui.TEXT_3, false);
        phoneStatus.setGravity(Gravity.CENTER_HORIZONTAL);
        phoneStatus.setVisibility(View.GONE);
        LinearLayout.LayoutParams splp = Ui.lp(-1, -2);
        splp.topMargin = Ui.dp(this, 12);
        box.addView(phoneStatus, splp);

        // 记下常驻表单元素，短信验证区（默认隐藏）放在表单最底
        formViews = new View[box.getChildCount()];
        for (int i = 0; i < formViews.length; i++) formViews[i] = box.getChildAt(i);
        mfaBox = buildMfaBox();
        mfaBox.setVisibility(View.GONE);
        box.addView(mfaBox, Ui.lp(-1, -2));
        return box;
    }

    // ---------------- 短信安全验证 ----------------

    /** 短信验证区：收件号码 + 短信内容的大号文本，以及手机扫码直达的二维码。 */
    private LinearLayout buildMfaBox() {
        LinearLayout box = Ui.column(this);
        box.addView(Ui.text(this, "需要完成短信验证", 20, Ui.TEXT, true), Ui.lp(-1, -2));
        TextView tip = Ui.text(this, "用登录的手机号发送以下短信，完成后点「我已发送」", 14, Ui.TEXT_2, false);
        tip.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams tlp = Ui.lp(-1, -2);
        tlp.topMargin = Ui.dp(this, 8);
        box.addView(tip, tlp);

        LinearLayout panel = Ui.row(this);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setBackground(Ui.round(this, Ui.FILL, 16));
        Ui.padding(panel, 16, 14, 16, 14);

        LinearLayout text = Ui.column(this);
        text.addView(Ui.text(this, "发送到", 12, Ui.TEXT_3, false));
        mfaNumber = Ui.text(this, "", 22, Ui.TEXT, true);
        mfaNumber.setFontFeatureSettings("tnum");
        text.addView(mfaNumber);
        TextView label = Ui.text(this, "短信内容", 12, Ui.TEXT_3, false);
        LinearLayout.LayoutParams cl = Ui.lp(-2, -2);
        cl.topMargin = Ui.dp(this, 10);
        text.addView(label, cl);
        mfaContent = Ui.text(this, "", 22, Ui.PRIMARY, true);
        text.addView(mfaContent);
        panel.addView(text, Ui.lp(0, -2, 1));

        // 手机扫这张码即可打开短信应用并预填收件人与内容；左侧明文可供手动发送
        LinearLayout qc = Ui.column(this);
        qc.setGravity(Gravity.CENTER_HORIZONTAL);
        mfaQrCol = qc;
        RoundFrame qf = new RoundFrame(this, 10);
        qf.setBackground(Ui.round(this, 0xFFFFFFFF, 10));
        mfaQr = new ImageView(this);
        qf.addView(mfaQr, new FrameLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 96), Gravity.CENTER));
        qc.addView(qf, Ui.lp(Ui.dp(this, 108), Ui.dp(this, 108)));
        LinearLayout.LayoutParams qt = Ui.lp(-2, -2);
        qt.topMargin = Ui.dp(this, 4);
        qc.addView(Ui.text(this, "手机扫码直接发", 11, Ui.TEXT_3, false), qt);
        LinearLayout.LayoutParams qclp = Ui.lp(-2, -2);
        qclp.leftMargin = Ui.dp(this, 14);
        panel.addView(qc, qclp);
        LinearLayout.LayoutParams plp = Ui.lp(-1, -2);
        plp.topMargin = Ui.dp(this, 14);
        box.addView(panel, plp);

        LinearLayout row = Ui.row(this);
        mfaSent = Ui.actionCentered(this, "我已发送", IconView.CHECK, true);
        mfaSent.setOnClickListener(v -> startMfaCheck());
        row.addView(mfaSent, Ui.lp(0, Ui.dp(this, 52), 1));
        TextView cancel = Ui.action(this, "返回", -1, false);
        cancel.setOnClickListener(v -> closeMfa(null));
        LinearLayout.LayoutParams clp = Ui.lp(Ui.dp(this, 100), Ui.dp(this, 52));
        clp.leftMargin = Ui.dp(this, 10);
        row.addView(cancel, clp);
        LinearLayout.LayoutParams relp = Ui.lp(-1, -2);
        relp.topMargin = Ui.dp(this, 14);
        box.addView(row, relp);

        mfaStatus = Ui.text(this, "", 13, Ui.TEXT_3, false);
        mfaStatus.setGravity(Gravity.CENTER_HORIZONTAL);
        mfaStatus.setVisibility(View.GONE);
        LinearLayout.LayoutParams rlp = Ui.lp(-1, -2);
        rlp.topMargin = Ui.dp(this, 10);
        box.addView(mfaStatus, rlp);
        return box;
    }

    private void setMfaStatus(String s) {
        if (mfaStatus == null) return;
        mfaStatus.setText(s == null ? "" : s);
        mfaStatus.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showMfa(PhoneLogin.Mfa mfa) {
        for (View v : formViews) v.setVisibility(View.GONE);
        mfaNumber.setText(mfa.number);
        mfaContent.setText(mfa.content);
        Bitmap qr = smsQr(mfa.number, mfa.content);
        // When the number or content fails validation, smsQr gives null and the QR column is
        // hidden. The plain text stays for manual sending.
        if (mfaQrCol != null) mfaQrCol.setVisibility(qr != null ? View.VISIBLE : View.GONE);
        mfaQr.setImageBitmap(qr);
        mfaSent.setEnabled(true);
        setMfaStatus("");
        mfaBox.setVisibility(View.VISIBLE);
        realignLeft();
        mfaSent.requestFocus();
    }

    private void closeMfa(String toast) {
        // The round number is bumped first, so a verification result already on its way is ignored
        // once the box is closed.
        mfaRound++;                 // 旧轮询回调自动作废
        account.cancelMfa();        // 放弃本轮验证
        mfaBox.setVisibility(View.GONE);
        realignLeft();
        for (View v : formViews) v.setVisibility(View.VISIBLE);
        if (toast != null) setPhoneStatus(toast);
        else phoneStatus.setVisibility(phoneStatus.getText().length() > 0 ? View.VISIBLE : View.GONE);
        codeInput.requestFocus();
    }

    /** 用户已发短信：最多等待 90 秒，轮询确认结果。 */
    private void startMfaCheck() {
        // Each press starts a new round. Callbacks from earlier rounds, and from rounds ended by
        // closeMfa, compare their number and do nothing.
        int round = ++mfaRound;
        // 90000 ms gives a 90 second window. With 3000 ms between checks that is about 30
        // requests, and the deadline is only tested when a pending answer comes back.
        long deadline = System.currentTimeMillis() + 90000;
        mfaSent.setEnabled(false);
        setMfaStatus("正在确认短信…");
        checkMfa(round, deadline);
    }

    private void checkMfa(int round, long deadline) {
        App.pool().execute(() -> {
            try {
                Session.begin(account.verifyMfa());
                ui.post(() -> { if (round == mfaRound) finishToApp(); });
            } catch (PhoneLogin.MfaPending p) {
                ui.post(() -> {
                    if (round != mfaRound) return;
                    if (System.currentTimeMillis() > deadline) {
                        mfaSent.setEnabled(true);
                        setMfaStatus("尚未收到短信，请确认已用登录手机发送");
                        return;
                    }
                    // Integer division truncates, so 2999 ms left shows as 2 seconds.
                    long left = (deadline - System.currentTimeMillis()) / 1000;
                    setMfaStatus("正在等待红果确认短信…（" + left + " 秒）");
                    // The round is checked again after the delay, because a return or a new press
                    // may have started another round during the 3 seconds.
                    ui.postDelayed(() -> { if (round == mfaRound) checkMfa(round, deadline); }, 3000);
                });
            } catch (Throwable e) {
                String msg = e.getMessage() != null ? e.getMessage() : "验证失败";
                ui.post(() -> { if (round == mfaRound) closeMfa(msg); });
            }
        });
    }

    /** 生成 SMSTO 格式的短信二维码内容；号码或内容不合规时返回 null，由调用方隐藏二维码区。 */
    private static String smsTarget(String number, String content) {
        if (number == null || content == null) return null;
        String n = number.replace(" ", "");
        // Spaces are removed first, then an optional plus followed by 5 to 20 digits is required,
        // so "1 2345 6789" becomes "123456789". Content must be 1 to 256 chars. Any control char
        // below 0x20, such as a newline, or DEL rejects the whole code.
        if (!n.matches("\\+?[0-9]{5,20}") || content.isEmpty() || content.length() > 256) return null;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c < 0x20 || c == 0x7f) return null;
        }
        try {
            // SMSTO:number:content is the text most scanner apps open as an SMS with recipient and
            // body filled in.
            return "SMSTO:" + n + ":" + content;
        } catch (Exception e) { return null; }
    }

    private static Bitmap smsQr(String number, String content) {
        String target = smsTarget(number, content);
        if (target == null) return null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // The encoder adds no quiet zone. The white card around the image gives the only
            // border: 108 dp around 96 dp leaves 6 dp on each side.
            hints.put(EncodeHintType.MARGIN, 0);
            // UTF-8 lets non-ASCII message content survive encoding.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            BitMatrix m = new MultiFormatWriter().encode(target, BarcodeFormat.QR_CODE, 240, 240, hints);
            // The bitmap takes the matrix's own size, which ZXing may make larger than the
            // requested 240 when the data needs more modules. RGB_565 suffices because the code
            // has no transparency.
            Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.RGB_565);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    bmp.setPixel(x, y, m.get(x, y) ? 0xFF111111 : 0xFFFFFFFF);
            return bmp;
        } catch (Exception e) { return null; }
    }

    private EditText input(String hint, int maxLen, int type) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setTextSize(narrowLayout ? 14 : compactLayout ? 16 : 18);
        et.setTextColor(Ui.TEXT);
        et.setHintTextColor(Ui.TEXT_4);
        et.setInputType(type);
        et.setSingleLine(true);
        et.setBackground(null);
        et.setPadding(0, 0, 0, 0);
        et.setGravity(Gravity.CENTER_VERTICAL);
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });

        // 遥控器按键：
        //   · OK/ENTER：松开时显式拉起输入法（点击同样拉起）。
        //   · 上/下：收起键盘，在手机号与验证码之间移动，越界则跳到跳过/登录按钮。
        //   · 左：光标在首位时跳到「手机号登录」页签；右：验证码光标在末尾时跳到发送按钮。
        //   其余情况交给 EditText 自己处理。
        et.setOnKeyListener((v, keyCode, event) -> {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // The OK key is consumed on both down and up so the EditText's own Enter
                    // handling never runs. The keyboard is raised only on release.
                    if (event.getAction() == KeyEvent.ACTION_UP) showIme(et);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Only the press is consumed. The release falls through as unhandled.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        hideIme(et);
                        if (et == codeInput && phoneInput != null) phoneInput.requestFocus();
                        else if (skipBtn != null) skipBtn.requestFocus();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        hideIme(et);
                        if (et == phoneInput && codeInput != null) codeInput.requestFocus();
                        else if (loginBtn != null) loginBtn.requestFocus();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && et.getSelectionStart() <= 0) {
                        hideIme(et);
                        if (tabPhone != null) tabPhone.requestFocus();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && et == codeInput
                            && et.getSelectionEnd() >= et.length()) {
                        hideIme(et);
                        if (sendBtn != null) sendBtn.requestFocus();
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        });
        et.setOnClickListener(v -> showIme(et));
        return et;
    }

    /** 圆角输入行，可带前缀（如 +86）；获焦时描边高亮。 */
    private View field(EditText et, String prefix) {
        LinearLayout line = Ui.row(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int pad = narrowLayout ? 12 : 18;
        Ui.padding(line, pad, 0, pad, 0);

        if (prefix != null) {
            TextView tv = Ui.text(this, prefix, narrowLayout ? 14 : compactLayout ? 16 : 18, Ui.TEXT_2, true);
            line.addView(tv);
            View gap = new View(this);
            gap.setBackgroundColor(Ui.FILL);
            int m = Ui.dp(this, narrowLayout ? 8 : 14);
            LinearLayout.LayoutParams glp = Ui.lp(Ui.dp(this, 1), Ui.dp(this, narrowLayout ? 18 : 22));
            glp.leftMargin = glp.rightMargin = m;
            line.addView(gap, glp);
        }
        line.addView(et, Ui.lp(0, -1, 1));
        paintField(line, false);
        et.setOnFocusChangeListener((v, has) -> paintField(line, has));
        return line;
    }

    private void paintField(View line, boolean focused) {
        line.setBackground(focused
                ? Ui.roundStroke(this, Ui.SURFACE_2, 14, Ui.PRIMARY, 2)
                : Ui.round(this, Ui.FILL, 14));
    }

    private void paintSend(boolean focused) {
        sendBtn.setBackground(Ui.round(this, focused ? Ui.PRIMARY : Ui.TINT_PRIMARY, 14));
        sendBtn.setTextColor(focused ? Ui.ON_ACCENT : Ui.PRIMARY);
    }

    /** 显式请求 IME 显示。OK 键 / 点击 EditText 时由 onKeyListener / onClickListener 调用。 */
    private void showIme(View v) {
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why every
        // d-pad move off a field calls hideIme.
        if (imm != null) imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    /** 方向键切焦点时显式收起 IME。 */
    private void hideIme(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private LinearLayout.LayoutParams inputLp(int topDp) {
        int h = Ui.dp(this, narrowLayout ? 42 : compactLayout ? 48 : 56);
        // Narrow screens cap the top gap at 10 dp, so inputLp(12) and inputLp(16) both give 10
        // while inputLp(0) stays 0.
        int tp = Ui.dp(this, narrowLayout ? Math.min(topDp, 10) : topDp);
        LinearLayout.LayoutParams lp = Ui.lp(-1, h);
        lp.topMargin = tp;
        return lp;
    }

    /** 左列复位到初始位置（清除平移）。 */
    private void realignLeft() {
        if (leftColumn != null) leftColumn.setTranslationY(0);
    }

    /** 用给定步骤列表重建左栏步骤。 */
    private void fillSteps(String[] steps) {
        LinearLayout s = (LinearLayout) stepsBox;
        s.removeAllViews();
        boolean compact = compactLayout;
        int bubble = narrowLayout ? 22 : 28;
        float txtSp = narrowLayout ? 12 : compact ? 13.5f : 15;
        for (int i = 0; i < steps.length; i++) {
            LinearLayout step = Ui.row(this);
            step.setGravity(Gravity.CENTER_VERTICAL);
            TextView num = Ui.text(this, String.valueOf(i + 1), narrowLayout ? 12 : 14, Ui.PRIMARY, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.round(this, Ui.TINT_PRIMARY, bubble / 2f));
            step.addView(num, Ui.lp(Ui.dp(this, bubble), Ui.dp(this, bubble)));
            TextView t = Ui.text(this, steps[i], txtSp, Ui.TEXT, false);
            t.setLineSpacing(Ui.dp(this, 2), 1f);
            LinearLayout.LayoutParams tlp = Ui.lp(0, -2, 1);
            tlp.leftMargin = Ui.dp(this, narrowLayout ? 10 : 14);
            step.addView(t, tlp);
            LinearLayout.LayoutParams sl = Ui.lp(-1, -2);
            sl.topMargin = Ui.dp(this, i == 0 ? (narrowLayout ? 12 : 22) : (narrowLayout ? 8 : 12));
            s.addView(step, sl);
        }
    }

    /** 显式焦点链：页签、跳过按钮与手机号表单之间的方向键导航。 */
    private void wireFocusGraph() {
        if (skipBtn == null || tabQr == null || tabPhone == null || phoneInput == null ||
                codeInput == null || sendBtn == null || loginBtn == null) return;
        // Views built in code have no ids, and nextFocus links need them. The ids are generated
        // again on every rebuild, so links always point into the current tree.
        skipBtn.setId(View.generateViewId());
        tabQr.setId(View.generateViewId());
        tabPhone.setId(View.generateViewId());
        phoneInput.setId(View.generateViewId());
        codeInput.setId(View.generateViewId());
        sendBtn.setId(View.generateViewId());
        loginBtn.setId(View.generateViewId());
        if (refreshButton != null) refreshButton.setId(View.generateViewId());
        tabQr.setNextFocusRightId(tabPhone.getId());
        tabQr.setNextFocusUpId(skipBtn.getId());
        tabPhone.setNextFocusLeftId(tabQr.getId());
        tabPhone.setNextFocusRightId(phoneInput.getId());
        tabPhone.setNextFocusDownId(phoneInput.getId());
        tabPhone.setNextFocusUpId(skipBtn.getId());
        skipBtn.setNextFocusDownId(tabQr.getId());
        skipBtn.setNextFocusLeftId(tabPhone.getId());
        phoneInput.setNextFocusUpId(skipBtn.getId());
        phoneInput.setNextFocusDownId(codeInput.getId());
        phoneInput.setNextFocusLeftId(tabPhone.getId());
        codeInput.setNextFocusUpId(phoneInput.getId());
        codeInput.setNextFocusDownId(loginBtn.getId());
        codeInput.setNextFocusRightId(sendBtn.getId());
        codeInput.setNextFocusLeftId(tabPhone.getId());
        sendBtn.setNextFocusUpId(phoneInput.getId());
        sendBtn.setNextFocusDownId(loginBtn.getId());
        sendBtn.setNextFocusLeftId(codeInput.getId());
        loginBtn.setNextFocusUpId(codeInput.getId());
        loginBtn.setNextFocusLeftId(tabPhone.getId());
    }

    /** 切换登录方式。toPhone=true → 右列显示手机号表单、左列换短信登录文案+步骤；
     *  toPhone=false → 回扫码（码未过期则继续轮询，否则重新获取）。
     *  focusInput=true 时切到手机号方式后把焦点交给手机号输入框。 */
    private void switchMode(boolean toPhone, boolean focusInput) {
        // Tab focus changes call this on every focus gain. When the mode has not changed, only the
        // tabs are repainted, so moving focus over the current tab never restarts polling or
        // refetches.
        if (phoneMode == toPhone && qrSide != null) {
            paintTabs();
            if (toPhone && focusInput && phoneInput != null) phoneInput.requestFocus();
            return;
        }
        phoneMode = toPhone;
        paintTabs();
        if (loginTitle != null)
            loginTitle.setText(toPhone ? "手机号登录"
                : loginExpired ? "请重新扫码登录" : "用红果 App 扫码登录");
        qrSide.setVisibility(toPhone ? View.GONE : View.VISIBLE);
        fillSteps(toPhone ? PHONE_STEPS : QR_STEPS);
        phoneForm.setVisibility(toPhone ? View.VISIBLE : View.GONE);
        if (toPhone) {
            // 停二维码轮询，再后台预热设备信息
            generation++;
            pollingGen = -1;
            ui.removeCallbacks(ticker);
            App.pool().execute(account::warmDevice);
            if (focusInput && phoneInput != null) phoneInput.requestFocus();
        } else {
            // 切回扫码：码未过期则继续倒计时与轮询，否则重新获取
            if (login != null && codeExpiresAt != 0 && codeExpiresAt > System.currentTimeMillis()) {
                // generation was bumped when the phone form was shown, so this starts a fresh poll
                // chain under the new number while late results from the old chain stay discarded.
                tick(); poll(generation);
            } else {
                newCode();
            }
        }
    }

    /** 轻微放大「扫码登录」页签，提示可改用扫码。 */
    private void hintQr() {
        if (tabQr == null) return;
        tabQr.animate().scaleX(1.12f).scaleY(1.12f).setDuration(180)
                .withEndAction(() -> tabQr.animate().scaleX(1f).scaleY(1f).setDuration(180).start()).start();
    }

    private void setPhoneStatus(String s) {
        if (phoneStatus == null) return;
        phoneStatus.setText(s == null ? "" : s);
        phoneStatus.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** 发送验证码：先校验手机号，再异步请求（成功显示说明，失败给原因）。 */
    private void doSendCode() {
        String phone = phoneInput.getText().toString();
        if (!PhoneLogin.validCN(phone)) { setPhoneStatus("请输入正确的 11 位手机号"); return; }
        // Presses within 60000 ms of the last send return silently. The time is stored before the
        // request, so repeated presses while it runs are ignored too.
        if (System.currentTimeMillis() - codeSentAt < 60_000) return; // 60 秒内不重复发送
        codeSentAt = System.currentTimeMillis();
        sendBtn.setText("发送中…");
        setPhoneStatus("");
        App.pool().execute(() -> {
            String msg; boolean sent;
            try { account.sendCode(phone); msg = "验证码已发送"; sent = true; }
            catch (Throwable e) { msg = e.getMessage() != null ? e.getMessage() : "发送失败"; sent = false; codeSentAt = 0; }
            String result = msg; final boolean ok = sent;
            ui.post(() -> {
                // 失败时提示可改用「扫码登录」
                setPhoneStatus(ok ? result : result + " · 可改用「扫码登录」");
                if (!ok) { sendBtn.setText("发送验证码"); hintQr(); }
                else startSendCountdown();
            });
        });
    }

    /** 60 秒重发倒计时（自调度；模式切走或秒到 0 即停）。 */
    private void startSendCountdown() {
        Runnable[] step = new Runnable[1];
        step[0] = () -> {
            // Whole seconds left: 12.5 s after sending, 60 − 12 leaves 48. The loop stops and
            // restores the label when time runs out or the QR tab is chosen.
            long left = 60 - (System.currentTimeMillis() - codeSentAt) / 1000;
            if (left <= 0 || !phoneMode) { sendBtn.setText("发送验证码"); return; }
            sendBtn.setText(left + "s");
            ui.postDelayed(step[0], 1000);
        };
        step[0].run();
    }

    /** 提交登录：校验后异步换 Session，成功进入主界面；需要短信验证时显示验证区。 */
    private void doLogin() {
        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        if (!PhoneLogin.validCN(phone)) { setPhoneStatus("请输入正确的手机号"); return; }
        // At least 4 chars after trimming. The input filter already caps the code at 8.
        if (code.trim().length() < 4) { setPhoneStatus("请输入验证码"); return; }
        setPhoneStatus("登录中…");
        App.pool().execute(() -> {
            try {
                Session.begin(account.smsLogin(phone, code.trim()));
                ui.post(this::finishToApp);
            } catch (PhoneLogin.MfaRequired r) {
                ui.post(() -> showMfa(r.mfa));
            } catch (Throwable e) {
                String msg = e.getMessage() != null ? e.getMessage() : "登录失败";
                ui.post(() -> { setPhoneStatus(msg + " · 可改用「扫码登录」"); hintQr(); });
            }
        });
    }

    private String version() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    private void tick() {
        ui.removeCallbacks(ticker);
        if (!active || codeExpiresAt == 0) return;
        long remain = codeExpiresAt - System.currentTimeMillis();
        if (remain <= 0) {
            codeExpiresAt = 0;
            // Bumping the generation here makes any poll result still in flight for the expired
            // code drop itself when it arrives.
            generation++;   // 旧轮询回调届时见代次已过，自动收敛
            // 静默重新获取，次数上限见 MAX_AUTO_REFRESH
            if (autoRefreshes++ < MAX_AUTO_REFRESH) { newCode(); return; }
            countdown.setText("");
            hint.setText("二维码已过期");
            countdownTrack.setVisibility(View.INVISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.requestFocus();
            return;
        }
        // Rounds up, so the label never shows 0 while time remains. For example, 4001 ms shows 5
        // and 1 ms shows 1.
        int sec = (int) ((remain + 999) / 1000);
        countdown.setText(sec + " 秒后刷新");
        // 进度条：剩余时长占总时效的比例
        float frac = Math.max(0f, Math.min(1f, (float) remain
                / Math.max(1, codeExpiresAt - codeIssuedAt)));
        countdownBar.setPivotX(0);
        countdownBar.setScaleX(frac);
        ui.postDelayed(ticker, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ui.enforceLandscape(this);
        // When RestMode.enforce returns true, active stays false, so nothing polls or fetches.
        if (RestMode.enforce(this)) return;
        // 启动帧已画过时补报 drawn
        if (startupFrameDrawn) StartupGate.drawn();
        active = true;
        if (Session.loggedIn()) { finishToApp(); return; }
        // 手机号模式不轮询/不拉码
        if (phoneMode) return;
        // 二维码未过期 → 继续倒计时与轮询；否则重新获取
        if (login != null && codeExpiresAt != 0 && codeExpiresAt > System.currentTimeMillis()) {
            tick(); poll(generation);
        } else {
            newCode();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        ui.removeCallbacks(ticker);
    }

    private void newCode() {
        // The new number invalidates every pending poll and fetch callback from earlier codes.
        int gen = ++generation;
        hint.setText("正在获取二维码…");
        refreshButton.setVisibility(View.GONE);
        scannedMask.setVisibility(View.GONE);
        countdown.setText("");
        countdownTrack.setVisibility(View.INVISIBLE);
        // Dims whatever code is still shown until the new one arrives. The image stays dimmed if
        // decoding returns null.
        qrImage.setAlpha(0.25f);
        App.io().execute(() -> {
            QrLogin ql = new QrLogin();
            try {
                ql.start();
                Bitmap bmp = BitmapFactory.decodeByteArray(ql.image, 0, ql.image.length);
                ui.post(() -> {
                    // A result for a superseded generation, or one arriving while paused, is
                    // dropped before login is replaced. login therefore always belongs to the
                    // current generation.
                    if (gen != generation || !active) return;
                    login = ql;
                    if (bmp != null) { qrImage.setImageBitmap(bmp); qrImage.setAlpha(1f); }
                    hint.setText("请用手机红果 App 扫码");
                    codeIssuedAt = System.currentTimeMillis();
                    // 有效期至少保留 5 秒
                    codeExpiresAt = Math.max(codeIssuedAt + 5000, ql.expiresAt);
                    countdownTrack.setVisibility(View.VISIBLE);
                    tick();
                    poll(gen);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (gen != generation || !active) return;
                    hint.setText("二维码获取失败，请检查网络");
                    // 错误详情显示在倒计时行
                    countdown.append(e.getMessage() != null ? "\n" + e.getMessage() : "");
                    refreshButton.setVisibility(View.VISIBLE);
                    refreshButton.requestFocus();
                });
            }
        });
    }

    private volatile int pollingGen = -1;

    private void poll(int gen) {
        // Returns without work when a newer generation exists, when the activity is paused, or
        // when this generation already has a request in flight. pollingGen marks that in-flight
        // request, so calls from onResume, switchMode and newCode do not stack a second request on
        // the same generation.
        if (gen != generation || !active || pollingGen == gen) return;
        pollingGen = gen;
        App.io().execute(() -> {
            QrLogin.State st = null;
            // A failed request leaves st null, which matches no branch below. It falls through to
            // the 1800 ms reschedule, so network errors are retried quietly until the code
            // expires.
            try { st = login.poll(); } catch (Exception ignored) {}
            final QrLogin.State result = st;
            ui.post(() -> {
                // Frees the in-flight mark before the staleness check, so even a discarded result
                // releases it. It is cleared only if it still names this generation, because a
                // newer poll may already have claimed it.
                if (pollingGen == gen) pollingGen = -1;
                if (gen != generation || !active) return;
                if (result == QrLogin.State.CONFIRMED) {
                    onLoggedIn();
                    return;
                } else if (result == QrLogin.State.SCANNED) {
                    hint.setText("已扫码，等待手机确认");
                    scannedMask.setVisibility(View.VISIBLE);
                } else if (result == QrLogin.State.EXPIRED) {
                    // A server-side expiry pulls the local deadline to now, so tick() takes the
                    // same path as the local timer: a silent refetch while the budget lasts,
                    // otherwise the manual refresh button.
                    codeExpiresAt = System.currentTimeMillis();
                    tick();
                    return;
                } else if (result == QrLogin.State.CANCELED) {
                    // 用户在手机上取消：重新获取二维码
                    autoRefreshes = 0;
                    hint.setText("已取消，二维码已刷新");
                    newCode();
                    return;
                }
                // Only SCANNED and unrecognised or null results reach here. The other states
                // either finish or start a new generation.
                ui.postDelayed(() -> poll(gen), 1800);
            });
        });
    }

    private void onLoggedIn() {
        codeExpiresAt = 0;
        ui.removeCallbacks(ticker);
        hint.setText("登录成功，正在进入…");
        countdown.setText("");
        countdownTrack.setVisibility(View.INVISIBLE);
        App.io().execute(() -> {
            try { Account.profile(); } catch (Exception ignored) {} // best-effort
            ui.post(this::finishToApp);
        });
    }

    /** 跳过登录：主界面不在时拉起它，然后关闭登录页。 */
    private void dismissLogin() {
        // Starts the main screen only when current() gives null or a finishing instance, so an
        // existing one is reused rather than stacked.
        if (RootActivity.current() == null || RootActivity.current().isFinishing()) {
            startActivity(new Intent(this, RootActivity.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        dismissLogin();
    }

    private void finishToApp() {
        if (RootActivity.current() == null || RootActivity.current().isFinishing()) {
            startActivity(new Intent(this, RootActivity.class));
        }
        finish();
    }
}
