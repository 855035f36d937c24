/*
 * Turns bracketed tokens in comment text into inline emoji images. bind scans the text with TOKEN,
 * asks drawable for an image sized from the TextView's text size, and wraps each known token in a
 * CenteredEmojiSpan, which centres the image on the text's vertical middle. Unknown tokens stay as
 * plain text. Loaded drawables are cached per resource id as ConstantState, so later tokens create
 * fresh copies from shared state.
 */
package ink.pengfei.lvguo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import ink.pengfei.lvguo.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Comment emoji: inline image spans for bracketed tokens such as [微笑], [赞]. */
public final class CommentEmoji {
    /**
     * Keys include the brackets, so a whole match from TOKEN can be looked up directly. The map is
     * filled once in the static block and only read after that.
     */
    private static final Map<String, Integer> IDS = new HashMap<>();
    /**
     * Keyed by drawable resource id and shared by every call. putIfAbsent keeps the first state
     * stored for an id.
     */
    private static final ConcurrentHashMap<Integer, Drawable.ConstantState> STATE_CACHE = new ConcurrentHashMap<>();

    /** Bracketed token of 1 to 16 characters on a single line. */
    public static final Pattern TOKEN = Pattern.compile("\\[[^\\[\\]\\r\\n]{1,16}\\]");

    static {
        IDS.put("[微笑]", R.drawable.comment_emoji_1);
        IDS.put("[偷笑]", R.drawable.comment_emoji_2);
        IDS.put("[笑]", R.drawable.comment_emoji_3);
        IDS.put("[什么]", R.drawable.comment_emoji_4);
        IDS.put("[害羞]", R.drawable.comment_emoji_5);
        IDS.put("[爱慕]", R.drawable.comment_emoji_6);
        IDS.put("[飞吻]", R.drawable.comment_emoji_7);
        IDS.put("[奸笑]", R.drawable.comment_emoji_8);
        IDS.put("[尬笑]", R.drawable.comment_emoji_9);
        IDS.put("[思考]", R.drawable.comment_emoji_10);
        IDS.put("[撇嘴]", R.drawable.comment_emoji_11);
        IDS.put("[做鬼脸]", R.drawable.comment_emoji_12);
        IDS.put("[酷]", R.drawable.comment_emoji_13);
        IDS.put("[翻白眼]", R.drawable.comment_emoji_14);
        IDS.put("[惊呆]", R.drawable.comment_emoji_15);
        IDS.put("[震惊]", R.drawable.comment_emoji_16);
        IDS.put("[送心]", R.drawable.comment_emoji_17);
        IDS.put("[委屈]", R.drawable.comment_emoji_18);
        IDS.put("[快哭了]", R.drawable.comment_emoji_19);
        IDS.put("[笑哭]", R.drawable.comment_emoji_20);
        IDS.put("[哭]", R.drawable.comment_emoji_21);
        IDS.put("[大笑]", R.drawable.comment_emoji_22);
        IDS.put("[舔屏]", R.drawable.comment_emoji_23);
        IDS.put("[怒]", R.drawable.comment_emoji_24);
        IDS.put("[捂脸]", R.drawable.comment_emoji_25);
        IDS.put("[吐]", R.drawable.comment_emoji_26);
        IDS.put("[恐惧]", R.drawable.comment_emoji_27);
        IDS.put("[抓狂]", R.drawable.comment_emoji_28);
        IDS.put("[敬礼]", R.drawable.comment_emoji_29);
        IDS.put("[石化]", R.drawable.comment_emoji_30);
        IDS.put("[OK]", R.drawable.comment_emoji_31);
        IDS.put("[赞]", R.drawable.comment_emoji_32);
        IDS.put("[爱心]", R.drawable.comment_emoji_33);
        IDS.put("[伤心]", R.drawable.comment_emoji_34);
        IDS.put("[KISS]", R.drawable.comment_emoji_35);
        IDS.put("[懂了]", R.drawable.comment_emoji_36);
        IDS.put("[探究]", R.drawable.comment_emoji_37);
        IDS.put("[重拳出击]", R.drawable.comment_emoji_38);
        IDS.put("[吃瓜]", R.drawable.comment_emoji_39);
        IDS.put("[盯]", R.drawable.comment_emoji_40);
        IDS.put("[你细品]", R.drawable.comment_emoji_41);
        IDS.put("[赶稿中]", R.drawable.comment_emoji_42);
        IDS.put("[注意]", R.drawable.comment_emoji_43);
        IDS.put("[饱了]", R.drawable.comment_emoji_44);
        IDS.put("[码住]", R.drawable.comment_emoji_45);
        IDS.put("[学会了]", R.drawable.comment_emoji_46);
        IDS.put("[顶帖]", R.drawable.comment_emoji_47);
        IDS.put("[求爆更]", R.drawable.comment_emoji_48);
        IDS.put("[求关注]", R.drawable.comment_emoji_49);
        IDS.put("[爽]", R.drawable.comment_emoji_50);
        IDS.put("[鼓掌]", R.drawable.comment_emoji_51);
        IDS.put("[没看够]", R.drawable.comment_emoji_52);
        IDS.put("[送花]", R.drawable.comment_emoji_53);
    }

    /**
     * Sizes and draws the image so its centre sits on the midpoint of the font's ascent and
     * descent instead of on the baseline.
     */
    private static final class CenteredEmojiSpan extends ImageSpan {
        CenteredEmojiSpan(Drawable d) { super(d, ImageSpan.ALIGN_BASELINE); }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable d = getDrawable();
            int h = d.getBounds().height();
            if (fm != null) {
                Paint.FontMetricsInt raw = paint.getFontMetricsInt();
                // Example: ascent -30, descent 10 and height 40 give a midpoint of -10 and a top
                // of -10 - 20 = -30. A 50-pixel image gives -35, so the line's ascent and descent
                // grow to fit it.
                int raiseToBaseline = ((raw.ascent + raw.descent) / 2) - (h / 2);
                fm.ascent = Math.min(raw.ascent, raiseToBaseline);
                fm.descent = Math.max(raw.descent, raiseToBaseline + h);
                fm.top = Math.min(raw.top, fm.ascent);
                fm.bottom = Math.max(raw.bottom, fm.descent);
            }
            // The advance is the drawable's bounds width, which drawable sets equal to the height.
            return d.getBounds().width();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable d = getDrawable();
            Paint.FontMetricsInt raw = paint.getFontMetricsInt();
            int h = d.getBounds().height();
            // Uses the same centring offset as getSize, measured from the baseline y.
            int cy = y + ((raw.ascent + raw.descent) - h) / 2;
            // The translate is undone by restore, so the text drawn after the image is not
            // shifted.
            canvas.save();
            canvas.translate(x, cy);
            d.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Returns null for a null context or token, an unknown token, or a resource that fails to
     * load.
     */
    public static Drawable drawable(Context ctx, String token, int textSizePx) {
        if (ctx == null || token == null) return null;
        Integer id = IDS.get(token);
        if (id == null) return null;
        Drawable base = null;
        Drawable.ConstantState cs = STATE_CACHE.get(id);
        // mutate gives this copy its own state, so setBounds on it does not change other emoji
        // made from the same cached state.
        if (cs != null) base = cs.newDrawable(ctx.getResources()).mutate();
        if (base == null) {
            base = ctx.getResources().getDrawable(id, ctx.getTheme());
            if (base == null) return null;
            Drawable.ConstantState loaded = base.getConstantState();
            // The state is cached before mutate, so later calls start from the unmodified loaded
            // state.
            if (loaded != null) STATE_CACHE.putIfAbsent(id, loaded);
            base = base.mutate();
        }
        int size = textSizePx;
        // Always a square whose side is the given pixel size.
        base.setBounds(0, 0, size, size);
        return base;
    }
    /**
     * Null text is shown as an empty string. The spans go on a copy of the text, and the TextView
     * receives the spanned result.
     */
    public static void bind(TextView tv, String text) {
        if (text == null) text = "";
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        Matcher m = TOKEN.matcher(text);
        float scale = 1.05f;
        // Example: a text size of 40 px gives round(42.0) = 42 px emoji.
        int textPx = Math.round(tv.getTextSize() * scale);
        while (m.find()) {
            Drawable d = drawable(tv.getContext(), m.group(), textPx);
            // Tokens not found in IDS are skipped and remain visible as literal bracketed text.
            if (d == null) continue;
            sb.setSpan(new CenteredEmojiSpan(d), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(sb);
    }
}
