/*
 * Builds the About screen as a two-column layout inside a vertically scrolling FocusScrollView.
 * The left column holds the app icon and name, a version line, an optional update action, a
 * repository QR card, a social-account QR card and the block of other apps; the right column holds
 * a numbered disclaimer list. The version line joins the installed package's versionName with the
 * core library's version. The repository QR bitmap is generated locally with ZXing while the page
 * is built. Each time the page is shown, focus goes to the update action if one was built,
 * otherwise to the page root.
 */
package ink.pengfei.lvguo.ui.page;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import ink.pengfei.lvguo.R;
import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.ui.Page;
import ink.pengfei.lvguo.ui.Ui;
import ink.pengfei.lvguo.ui.widget.FocusScrollView;
import ink.pengfei.lvguo.ui.widget.RoundFrame;
import ink.pengfei.lvguo.update.UpdateManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 「关于」页：左栏为图标、名称、版本、开源地址二维码、抖音二维码与其他 App，
 * 右栏为免责声明。
 */
public class AboutPage extends Page {

    /**
     * qr() encodes this at build time, but the card's visible text is a separate literal, so a
     * change here must be made to both.
     */
    public static final String GITHUB = "https://github.com/example-dev/lvguo-core";
    /** 抖音昵称。 */
    public static final String DOUYIN_NAME = "示例作者";
    /** 抖音号。 */
    public static final String DOUYIN_ID = "100000000";

    /** 其他 App 的图标，与 FAMILY 顺序一致。 */
    private static final int[] FAMILY_ICON = {
            R.drawable.family_yinduo, R.drawable.family_douduo,
            R.drawable.family_guoduo, R.drawable.family_oneduo};

    /** 其他 App（名称、标语）——顺序即展示顺序。 */
    private static final String[][] FAMILY = {
            {"音多 YinDuo", "音乐本无门户，多平台聚合（iPhone）"},
            {"抖多 DouDuo", "第三方抖音客户端"},
            {"果多 GuoDuo", "红果短剧客户端"},
            {"一键签 OneDuo", "电脑一键签名装机"},
    };

    private View familyBlock;
    /**
     * Non-null only when UpdateManager reported a version at build time; focusFirst prefers it as
     * the focus target.
     */
    private View updateAction;

    @Override
    protected View build() {
        FrameLayout page = new FrameLayout(ctx);
        page.setBackgroundColor(Ui.BG);
        page.setFocusable(true); // 页面本身可聚焦，作为焦点落点
        // 关闭系统默认的焦点高亮。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            page.setDefaultFocusHighlightEnabled(false);
        }

        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Ui.padding(row, 88, 40, 88, 40);

        LinearLayout left = Ui.column(ctx);
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        RoundFrame appWrap = new RoundFrame(ctx, 24);
        ImageView appIcon = new ImageView(ctx);
        appIcon.setImageResource(R.drawable.app_icon);
        appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        appWrap.addView(appIcon, new FrameLayout.LayoutParams(-1, -1));
        left.addView(appWrap, Ui.lp(Ui.dp(ctx, 96), Ui.dp(ctx, 96)));
        TextView appName = Ui.text(ctx, "果多", 26, Ui.TEXT, true);
        LinearLayout.LayoutParams anP = Ui.lp(-2, -2);
        anP.topMargin = Ui.dp(ctx, 14);
        left.addView(appName, anP);
        // Stays empty if the package lookup throws, so the label is then shown with no app
        // version.
        String vn = "";
        try {
            vn = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        String core = CoreBridge.version();
        // 核心版本若带 v/V 前缀则去掉。
        String coreVer = core.startsWith("v") || core.startsWith("V")
                ? core.substring(1) : core;
        // With versionName 1.4 and core "v2.0.1", this reads "版本号 1.4 · Core 2.0.1".
        TextView ver = Ui.text(ctx, "版本号 " + vn + " · Core " + coreVer, 14, Ui.TEXT_3, false);
        LinearLayout.LayoutParams vP = Ui.lp(-2, -2);
        vP.topMargin = Ui.dp(ctx, 6);
        left.addView(ver, vP);
        // 有可用更新时显示"更新到 <版本>"操作行。
        String available = UpdateManager.availableVersion();
        // A null result means no update: no row is added and updateAction stays null.
        if (available != null) {
            updateAction = Ui.action(ctx,
                    "更新到 " + available, -1, true);
            // The click passes this page's host to UpdateManager.onItemClick.
            updateAction.setOnClickListener(v -> UpdateManager.onItemClick(host));
            LinearLayout.LayoutParams uP = Ui.lp(-2, -2);
            uP.topMargin = Ui.dp(ctx, 14);
            left.addView(updateAction, uP);
        }

        // 开源地址与仓库二维码同排，手机扫码直达仓库。
        LinearLayout gitRow = Ui.row(ctx);
        gitRow.setGravity(Gravity.CENTER_VERTICAL);
        Ui.padding(gitRow, 14, 14, 18, 14);
        gitRow.setBackground(Ui.round(ctx, Ui.SURFACE, 16));
        RoundFrame qrWrap = new RoundFrame(ctx, 8); // 白底
        qrWrap.setBackground(Ui.round(ctx, 0xFFFFFFFF, 8));
        ImageView qr = new ImageView(ctx);
        Bitmap qrBitmap = qr(GITHUB);
        // A null bitmap leaves the image view empty while the card keeps its size.
        if (qrBitmap != null) qr.setImageBitmap(qrBitmap);
        qrWrap.addView(qr, new FrameLayout.LayoutParams(
                Ui.dp(ctx, 76), Ui.dp(ctx, 76), Gravity.CENTER));
        // The white frame is 86 dp and the centred code is 76 dp, so a 5 dp white border remains
        // on every side; because qr() uses zero margin, this border is the code's only light
        // surround.
        gitRow.addView(qrWrap, Ui.lp(Ui.dp(ctx, 86), Ui.dp(ctx, 86)));
        LinearLayout gitInfo = Ui.column(ctx);
        gitInfo.addView(Ui.text(ctx, "开源地址", 14, Ui.TEXT, true));
        TextView gh = Ui.text(ctx, "github.com/example-dev/lvguo-core",
                13, Ui.ACCENT_TEXT, false);
        LinearLayout.LayoutParams ghP = Ui.lp(-2, -2);
        ghP.topMargin = Ui.dp(ctx, 5);
        gitInfo.addView(gh, ghP);
        TextView ghHint = Ui.text(ctx, "手机扫码打开，欢迎反馈问题",
                12, Ui.TEXT_3, false);
        LinearLayout.LayoutParams ghHintP = Ui.lp(-2, -2);
        ghHintP.topMargin = Ui.dp(ctx, 5);
        gitInfo.addView(ghHint, ghHintP);
        LinearLayout.LayoutParams giP = Ui.lp(-2, -2);
        giP.leftMargin = Ui.dp(ctx, 14);
        gitRow.addView(gitInfo, giP);
        LinearLayout.LayoutParams ghRowP = Ui.lp(-1, -2);
        ghRowP.topMargin = Ui.dp(ctx, 22);
        left.addView(gitRow, ghRowP);

        // 抖音二维码与账号信息同排，布局与开源地址条一致。
        LinearLayout dyRow = Ui.row(ctx);
        dyRow.setGravity(Gravity.CENTER_VERTICAL);
        Ui.padding(dyRow, 10, 10, 18, 10);
        dyRow.setBackground(Ui.round(ctx, Ui.SURFACE, 16));
        // The corner radius of 48 is half of the 96 dp size the frame is given below.
        RoundFrame dyWrap = new RoundFrame(ctx, 48);
        ImageView dy = new ImageView(ctx);
        dy.setImageResource(R.drawable.douyin_code);
        dy.setScaleType(ImageView.ScaleType.CENTER_CROP);
        dyWrap.addView(dy, new FrameLayout.LayoutParams(-1, -1));
        dyRow.addView(dyWrap, Ui.lp(Ui.dp(ctx, 96), Ui.dp(ctx, 96)));
        LinearLayout dyInfo = Ui.column(ctx);
        dyInfo.addView(Ui.text(ctx, "抖音 · " + DOUYIN_NAME, 14, Ui.TEXT, true));
        TextView dyId = Ui.text(ctx, "抖音号 " + DOUYIN_ID, 13, Ui.ACCENT_TEXT, false);
        LinearLayout.LayoutParams dyIdP = Ui.lp(-2, -2);
        dyIdP.topMargin = Ui.dp(ctx, 5);
        dyInfo.addView(dyId, dyIdP);
        TextView dyHint = Ui.text(ctx, "抖音扫一扫，看教程和新功能",
                12, Ui.TEXT_3, false);
        LinearLayout.LayoutParams dyHintP = Ui.lp(-2, -2);
        dyHintP.topMargin = Ui.dp(ctx, 5);
        dyInfo.addView(dyHint, dyHintP);
        LinearLayout.LayoutParams dyiP = Ui.lp(-2, -2);
        dyiP.leftMargin = Ui.dp(ctx, 14);
        dyRow.addView(dyInfo, dyiP);
        LinearLayout.LayoutParams dyRowP = Ui.lp(-1, -2);
        dyRowP.topMargin = Ui.dp(ctx, 12);
        left.addView(dyRow, dyRowP);

        // 「家族」区：其他 App，位于抖音卡片下方。
        familyBlock = family();
        LinearLayout.LayoutParams fP = Ui.lp(-1, -2);
        fP.topMargin = Ui.dp(ctx, 12);
        fP.bottomMargin = Ui.dp(ctx, 24);
        left.addView(familyBlock, fP);
        // The left column is capped at the smaller of 340 dp and 36% of the screen width; on a
        // 1920 px wide display the share is 691 px, and the column takes whichever value is lower.
        row.addView(left, Ui.lp(Math.min(Ui.dp(ctx, 340),
                (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.36f)), -2));

        LinearLayout right = Ui.column(ctx);
        right.addView(Ui.text(ctx, "免责声明", 18, Ui.TEXT, true));
        String[] items = {
                "果多基于开源项目 绿果TV（GPL-3.0）修改，是第三方客户端，与红果短剧及其关联公司无关，未获其授权或背书。",
                "剧集、封面、评论等内容均来自红果短剧公开服务，版权归原权利人所有；本应用不存储、不修改、不分发任何视频。",
                "登录凭证仅保存在本机。",
                "本项目仅供学习交流，请勿用于商业用途，使用后果由使用者自行承担。如权利人认为侵犯了合法权益，请通过 GitHub 联系，我们会及时处理。",
        };
        // Each entry becomes a row with a 20 dp numbered badge (i + 1, giving 1 to 4) and text
        // that fills the remaining width. The first row sits 16 dp below the heading, and later
        // rows are 14 dp apart.
        for (int i = 0; i < items.length; i++) {
            LinearLayout item = Ui.row(ctx);
            item.setGravity(Gravity.TOP);
            TextView num = Ui.text(ctx, String.valueOf(i + 1), 12, Ui.ACCENT_TEXT, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.round(ctx, Ui.TINT_PRIMARY, 10));
            LinearLayout.LayoutParams nP = Ui.lp(Ui.dp(ctx, 20), Ui.dp(ctx, 20));
            nP.topMargin = Ui.dp(ctx, 2);
            item.addView(num, nP);
            TextView item0 = Ui.text(ctx, items[i], 14, Ui.TEXT_2, false);
            item0.setLineSpacing(Ui.dp(ctx, 4), 1.0f);
            LinearLayout.LayoutParams iP = Ui.lp(0, -2, 1);
            iP.leftMargin = Ui.dp(ctx, 12);
            item.addView(item0, iP);
            LinearLayout.LayoutParams itemP = Ui.lp(-1, -2);
            itemP.topMargin = Ui.dp(ctx, i == 0 ? 16 : 14);
            right.addView(item, itemP);
        }
        // Zero width with weight 1 lets the disclaimer column take whatever width the capped left
        // column leaves.
        LinearLayout.LayoutParams rP = Ui.lp(0, -2, 1);
        rP.leftMargin = Ui.dp(ctx, 64); // 双列间距
        row.addView(right, rP);

        FocusScrollView scroll = new FocusScrollView(ctx);
        // Fill-viewport stretches the row to at least the visible height, so CENTER_VERTICAL can
        // centre short content while taller content scrolls.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); // 去边缘发光/弹性回弹
        scroll.addView(row, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        return page;
    }

    /**
     * 家族区：每个 App 一行，图标 + 名称与标语，末尾为下载地址；
     * 整块可聚焦，聚焦时显示焦点框。
     */
    private LinearLayout family() {
        LinearLayout fam = Ui.column(ctx);
        Ui.padding(fam, 14, 12, 14, 12);
        // The whole block is one focus stop, so remote or key navigation can land on it as it
        // scrolls. The listener swaps between the unfocused and focused Ui.focusRing backgrounds
        // on every focus change.
        fam.setFocusable(true);
        fam.setBackground(Ui.focusRing(ctx, false));
        fam.setOnFocusChangeListener((v, focus) -> v.setBackground(Ui.focusRing(ctx, focus)));
        fam.addView(Ui.text(ctx, "我们的其他 App", 14, Ui.TEXT, true));

        // FAMILY_ICON is read with the same index, so both arrays must stay the same length; a
        // longer FAMILY throws ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < FAMILY.length; i++) {
            String[] f = FAMILY[i];
            LinearLayout row = Ui.row(ctx);
            RoundFrame wrap = new RoundFrame(ctx, 8);
            ImageView icon = new ImageView(ctx);
            icon.setImageResource(FAMILY_ICON[i]);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            wrap.addView(icon, new FrameLayout.LayoutParams(-1, -1));
            row.addView(wrap, Ui.lp(Ui.dp(ctx, 32), Ui.dp(ctx, 32)));
            // 名称与标语各占一行，均单行显示。
            LinearLayout info = Ui.column(ctx);
            TextView name = Ui.text(ctx, f[0], 13, Ui.TEXT, true);
            name.setSingleLine(true);
            TextView desc = Ui.text(ctx, f[1], 12, Ui.TEXT_3, false);
            desc.setSingleLine(true);
            LinearLayout.LayoutParams dP = Ui.lp(-2, -2);
            dP.topMargin = Ui.dp(ctx, 2);
            info.addView(name, Ui.lp(-2, -2));
            info.addView(desc, dP);
            // Weight 1 lets the text take the width left after the 32 dp icon, and setSingleLine
            // keeps each text to one line.
            LinearLayout.LayoutParams infoP = Ui.lp(0, -2, 1); // 横向撑满条, weight 1
            infoP.leftMargin = Ui.dp(ctx, 12);
            row.addView(info, infoP);
            LinearLayout.LayoutParams rP = Ui.lp(-1, -2);
            rP.topMargin = Ui.dp(ctx, 10);
            fam.addView(row, rP);
        }

        // Added once after all app rows, so it always closes the block.
        TextView dl = Ui.text(ctx, "下载：apps.example", 13, Ui.ACCENT_TEXT, true);
        LinearLayout.LayoutParams dlP = Ui.lp(-2, -2);
        dlP.topMargin = Ui.dp(ctx, 12);
        fam.addView(dl, dlP);
        return fam;
    }

    @Override
    public void onShow() {
        // Focus is reset on every show, not only on the first build.
        focusFirst();
    }

    @Override
    public void focusFirst() {
        // root comes from Page; the null check covers a call made before the view exists.
        View target = updateAction != null ? updateAction : root;
        if (target != null) target.requestFocus();
    }

    /** 生成二维码位图——异常返回 null（图码位留空）。 */
    private static Bitmap qr(String text) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Zero margin drops the quiet zone the writer would otherwise add; the white card
            // around the image provides it instead.
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix m = new MultiFormatWriter().encode(
                    text, BarcodeFormat.QR_CODE, 228, 228, hints);
            // The bitmap is sized from the matrix rather than the 228 px request. RGB_565 has no
            // alpha channel, which is enough for a fully opaque black-and-white code.
            Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(),
                    Bitmap.Config.RGB_565);
            // At 228 × 228 this makes 51,984 setPixel calls, all on the thread running build().
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    b.setPixel(x, y, m.get(x, y) ? 0xFF111111 : 0xFFFFFFFF);
            return b;
        } catch (Exception e) {
            // Any encoding or allocation failure gives null, which the caller treats as no image.
            return null;
        }
    }
}
