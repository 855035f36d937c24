package ink.pengfei.lvguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.ui.page.AboutPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** 设置 › 关于 › 关于软件: the about page, with the update action while a newer release is out. */
@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {

    /** The maker publishes (1) or withdraws (0) the newer app release on the stand-in server. */
    private static void publishApp(int on) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(
                System.getProperty("lvguo.server") + "/release/publish?app=" + on).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void aboutPageShowsVersionsCodesFamilyDisclaimerAndTheUpdate() throws Exception {
        publishApp(1);
        try {
            Tv tv = SettingsTest.home();
            SettingsTest.openSettings(tv);
            SettingsTest.section(tv, "关于");
            // 检查更新 finds the published release; 以后再说 leaves it available.
            SettingsTest.row(tv, "检查更新");
            tv.press("ok");
            assertTrue(tv.waitFor("发现新版本 1.1.0", 3000));
            tv.press("back");
            tv.pump(1500);
            SettingsTest.row(tv, "关于软件");
            tv.press("ok");
            tv.pump(600);

            List<String> t = tv.texts();
            assertTrue(t.toString(), t.contains("果多"));
            String core = CoreBridge.version().replaceFirst("^[vV]", "");
            assertTrue(t.toString(), t.contains("版本号 1.0.0 · Core " + core));
            assertEquals("更新到 1.1.0", tv.focus());
            assertTrue(t.contains("github.com/example-dev/lvguo-core"));
            assertTrue(t.contains("免责声明"));
            for (String n : new String[]{"1", "2", "3", "4"}) assertTrue(t.contains(n));

            // The page's views, those below the fold included (the page scrolls to them as
            // focus moves down): the social account, the family, and the images: the app icon,
            // the repository's QR code, the social account's code and the four family icons.
            List<View> views = new ArrayList<>();
            collect(tv.activity().getWindow().getDecorView(), views);
            List<String> all = new ArrayList<>();
            List<ImageView> images = new ArrayList<>();
            for (View v : views) {
                if (!v.isShown()) continue;
                if (v instanceof TextView) all.add(((TextView) v).getText().toString());
                if (v instanceof ImageView) images.add((ImageView) v);
            }
            assertTrue(all.contains("抖音号 " + AboutPage.DOUYIN_ID));
            assertTrue(all.contains("我们的其他 App"));
            assertTrue(all.contains("下载：apps.example"));
            Bitmap qr = null;
            int shown = 0;
            for (ImageView iv : images) {
                Drawable d = iv.getDrawable();
                if (d == null) continue;
                shown++;
                if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 228) {
                    qr = ((BitmapDrawable) d).getBitmap();
                }
            }
            assertTrue("images shown: " + shown, shown >= 7);
            assertNotNull(qr);
            int[] px = new int[qr.getWidth() * qr.getHeight()];
            qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            // Read with the white frame the page draws around it as the quiet zone.
            int side = qr.getWidth() + 16;
            int[] framed = new int[side * side];
            java.util.Arrays.fill(framed, 0xFFFFFFFF);
            for (int y = 0; y < qr.getHeight(); y++) {
                System.arraycopy(px, y * qr.getWidth(), framed, (y + 8) * side + 8, qr.getWidth());
            }
            String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(side, side, framed)))).getText();
            assertEquals(AboutPage.GITHUB, read);

            // The update action opens the release's offer.
            tv.press("ok");
            assertTrue(tv.waitFor("发现新版本 1.1.0", 2000));
            tv.press("back");
        } finally {
            publishApp(0);
        }
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
