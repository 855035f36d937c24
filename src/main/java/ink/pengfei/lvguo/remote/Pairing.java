/*
 * Shows one pairing dialog at a time that starts LocalService, polls the service's address on the
 * main thread, and then swaps a placeholder for a QR code of that address plus a page fragment. A
 * static weak reference tracks the dialog most recently shown, so a new show() or a dismiss()
 * closes the previous one. Closing the dialog by any route removes that dialog's pending polls
 * through its dismiss listener. qr() turns a ZXing matrix into a bitmap and lays the app icon on a
 * white rounded tile in the middle.
 */
package ink.pengfei.lvguo.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import ink.pengfei.lvguo.R;
import ink.pengfei.lvguo.ui.TrackedDialog;
import ink.pengfei.lvguo.ui.Ui;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

public final class Pairing {
    /**
     * Weak, so this static field does not keep a closed dialog or its activity alive; it holds
     * only the dialog most recently shown.
     */
    private static WeakReference<Dialog> active = new WeakReference<>(null);

    public static void dismiss() {
        Dialog dialog = active.get();
        if (dialog != null) dialog.dismiss();
        // Cleared even when the dialog was already collected, so a second dismiss() does nothing.
        active.clear();
    }

    public static void show(Activity activity) {
        show(activity, "手机遥控", "手机扫一扫，就是电视的遥控器", "#remote");
    }

    public static void showSearch(Activity activity) {
        show(activity, "扫码输入", "手机上打字，电视搜索框同步显示；点选剧集直接在电视播放", "#search");
    }

    private static int dp(Context c, float v) {
        return Ui.dp(c, v);
    }

    /**
     * Encodes with a zero quiet zone and the highest error correction into a size×size matrix,
     * then copies it one pixel per cell; WriterException from encode reaches the caller.
     */
    public static Bitmap qr(Context c, String url, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix m = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints);
        // Row-major buffer indexed y*size+x, with dark modules near-black and light ones opaque
        // white; for size 480 that is 230400 ints.
        int[] p = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                p[y * size + x] = m.get(x, y) ? 0xFF111113 : 0xFFFFFFFF;
        Bitmap qr = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        qr.setPixels(p, 0, size, 0, 0, size, size);
        // 中心贴图标（纠错级别 H 容许最多 30% 遮挡，仍可识别）
        Bitmap logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.app_icon);
        // If the icon resource cannot be decoded, the plain code is returned without an overlay.
        if (logo == null) return qr;
        Canvas cv = new Canvas(qr);
        // Worked example for size 480: icon 105, pad 9, left 187, so the white tile spans 178 to
        // 301 on both axes with corner radius 29.4, and the icon is drawn over 187 to 292.
        int icon = (int) (size * 0.22f);
        int pad = (int) (size * 0.02f);
        int left = (size - icon) / 2;
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(0xFFFFFFFF);
        cv.drawRoundRect(new RectF(left - pad, left - pad, left + icon + pad, left + icon + pad),
                icon * 0.28f, icon * 0.28f, bg);
        Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        cv.drawBitmap(logo, null, new Rect(left, left, left + icon, left + icon), fp);
        return qr;
    }

    /** @param hash 扫码后跳转到手机端的哪个页面：#remote 遥控器，#search 搜索 */
    public static void show(Activity host, String heading, String note, String hash) {
        dismiss(); // 重复进入不留孤儿弹窗，否则关闭时后台轮询定时器不会停
        try {
            // On Android 8 and later, startService throws IllegalStateException when the app may
            // not start a background service; it is swallowed, so the dialog still opens and
            // polling ends with the no-network hint.
            host.startService(new Intent(host, LocalService.class));
        } catch (IllegalStateException e) {
        }
        Dialog dialog = new TrackedDialog(host);
        Ui.closeOnBack(dialog);
        // Recorded before the views are built, so a dismiss() from elsewhere can reach this
        // dialog.
        active = new WeakReference<>(dialog);

        LinearLayout card = Ui.row(host);
        card.setGravity(Gravity.CENTER_VERTICAL);
        Ui.padding(card, 36, 32, 32, 32);
        card.setBackground(Ui.liquidGlass(host, 26));

        // 左：说明
        LinearLayout left = Ui.column(host);

        LinearLayout brand = Ui.row(host);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(host);
        mark.setImageResource(R.drawable.logo_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.addView(mark, Ui.lp(dp(host, 40), dp(host, 40)));
        LinearLayout names = Ui.column(host);
        names.addView(Ui.text(host, "果多", 18, 0xFFFFFFFF, true), Ui.lp(-2, -2));
        LinearLayout.LayoutParams subLp = Ui.lp(-2, -2);
        subLp.topMargin = dp(host, 3);
        names.addView(Ui.text(host, "短剧 · 电视版", 11, 0x99FFFFFF, false), subLp);
        LinearLayout.LayoutParams nameLp = Ui.lp(-2, -2);
        nameLp.leftMargin = dp(host, 12);
        brand.addView(names, nameLp);
        left.addView(brand, Ui.lp(-2, -2));

        TextView title = Ui.text(host, heading, 26, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams tlp = Ui.lp(-2, -2);
        tlp.topMargin = dp(host, 26);
        left.addView(title, tlp);
        TextView sub = Ui.text(host, note, 14, 0xCCFFFFFF, false);
        LinearLayout.LayoutParams slp = Ui.lp(-2, -2);
        slp.topMargin = dp(host, 8);
        left.addView(sub, slp);

        String[] steps = {
                "手机连上和电视同一个 Wi-Fi",
                "用相机或微信扫右边的二维码",
                "打开后就是遥控器，也能直接选剧"
        };
        LinearLayout stepBox = Ui.column(host);
        for (int i = 0; i < steps.length; i++) {
            LinearLayout s = Ui.row(host);
            s.setGravity(Gravity.CENTER_VERTICAL);
            TextView num = Ui.text(host, String.valueOf(i + 1), 12, 0xFFFFFFFF, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.pill(host, Ui.PRIMARY));
            s.addView(num, Ui.lp(dp(host, 22), dp(host, 22)));
            LinearLayout.LayoutParams stxtLp = Ui.lp(-2, -2);
            stxtLp.leftMargin = dp(host, 10);
            s.addView(Ui.text(host, steps[i], 14, 0xE6FFFFFF, false), stxtLp);
            LinearLayout.LayoutParams slp2 = Ui.lp(-2, -2);
            slp2.topMargin = dp(host, i == 0 ? 22 : 12);
            stepBox.addView(s, slp2);
        }
        left.addView(stepBox, Ui.lp(-2, -2));

        TextView future = Ui.text(host, "手机版果多即将支持同一 Wi-Fi 自动连接，免扫码", 12, 0x80FFFFFF, false);
        LinearLayout.LayoutParams flp = Ui.lp(-2, -2);
        flp.topMargin = dp(host, 22);
        left.addView(future, flp);

        card.addView(left, Ui.lp(0, -2, 1));

        // 右：二维码
        LinearLayout right = Ui.column(host);
        right.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout qrBox = new FrameLayout(host);
        qrBox.setBackground(Ui.round(host, 0xFFFFFFFF, 18));
        // The box is 20dp larger than the code each way, so its white rounded background leaves a
        // 10dp frame around the centred code.
        int qrSize = dp(host, 196);
        TextView hint = Ui.text(host, "正在开启手机遥控…", 13, 0xFF6E6E73, false);
        hint.setGravity(Gravity.CENTER);
        // The placeholder fills the box (-1 is MATCH_PARENT) until the poll replaces it.
        qrBox.addView(hint, new FrameLayout.LayoutParams(-1, -1));
        right.addView(qrBox, Ui.lp(qrSize + dp(host, 20), qrSize + dp(host, 20)));

        TextView address = Ui.text(host, "", 12, 0x99FFFFFF, false);
        address.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams alp = Ui.lp(-2, -2);
        alp.topMargin = dp(host, 12);
        right.addView(address, alp);

        LinearLayout.LayoutParams rlp = Ui.lp(-2, -2);
        rlp.leftMargin = dp(host, 32);
        card.addView(right, rlp);

        // 本地服务起来要一瞬间，轮询地址就绪后再生成二维码
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable poll = new Runnable() {
            // Counts only failed address lookups: 40 tries at 250ms gives about 10 seconds before
            // the poll gives up.
            int tries;
            @Override public void run() {
                // Stops rescheduling once the dialog is gone or the host is finishing, so the poll
                // never touches views that are no longer shown.
                if (!dialog.isShowing() || host.isFinishing()) return;
                String url = LocalService.address();
                if (url == null) {
                    // After the last try nothing is rescheduled and the hint stays; only opening
                    // the dialog again starts a new poll.
                    if (++tries < 40) handler.postDelayed(this, 250);
                    else hint.setText("电视没连网\n请先连接 Wi-Fi");
                    return;
                }
                // The placeholder is removed before either the image or the error text is added,
                // so the box holds exactly one child.
                qrBox.removeAllViews();
                try {
                    // Encoded at a fixed 480px and scaled by the ImageView into qrSize; the
                    // fragment is appended to the service URL as it stands.
                    Bitmap bmp = qr(host, url + hash, 480);
                    ImageView img = new ImageView(host);
                    img.setImageBitmap(bmp);
                    qrBox.addView(img, new FrameLayout.LayoutParams(qrSize, qrSize, Gravity.CENTER));
                    address.setText(url.split("\\?", 2)[0].replace("http://", ""));
                } catch (Exception e) {
                    TextView err = Ui.text(host, "二维码生成失败\n请重新打开", 13, 0xFF6E6E73, false);
                    err.setGravity(Gravity.CENTER);
                    qrBox.addView(err, new FrameLayout.LayoutParams(-1, -1));
                    Log.w("TVPairing", "QR presentation failed", e);
                }
            }
        };
        // 各种途径关闭都会 dismiss，统一在此停轮询
        dialog.setOnDismissListener(dImpl -> handler.removeCallbacksAndMessages(null));

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(card);
        Ui.popIn(card);
        dialog.show();

        Window w = dialog.getWindow();
        if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 沿用宿主的系统栏可见性
            w.getDecorView().setSystemUiVisibility(
                    host.getWindow().getDecorView().getSystemUiVisibility());
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setDimAmount(0.6f);
            // Capped at 720dp and leaves 24dp each side on narrow screens; e.g. if dp(720)=1440
            // and dp(48)=96 on a 1280px screen, the width is 1184.
            int width = Math.min(dp(host, 720), host.getResources().getDisplayMetrics().widthPixels - dp(host, 48));
            w.setLayout(width, -2);
        }
        // The first check is queued rather than run inline, so it runs after this method returns
        // and the dialog is already showing.
        handler.post(poll);
    }
}
