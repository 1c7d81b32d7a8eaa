/*
 * Draws JSON-described label boxes over the FrameLayout passed in, each with an optional rounded
 * background and wrapped, ellipsized text. update stores the array and scale and asks for a redraw
 * only when they differ from the previous call. onDraw then maps each label's scaled position into
 * this view by subtracting that FrameLayout's current margins, and paints the label inside its own
 * clip.
 */
package id.telnevio.jwstv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

final class GalleryTextOverlay extends View {
    private final FrameLayout box;
    private JSONArray labels = new JSONArray();
    private float scale = 1f;
    private String last = "";
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    GalleryTextOverlay(Context c, FrameLayout b) {
        super(c);
        box = b;
        setClickable(false);
        setFocusable(false);
    }
    void update(JSONArray a, float s) {
        // An array with the same text at the same scale counts as unchanged and skips invalidate.
        // A null array gives the text "null" and is replaced by an empty array.
        String sig = a + ":" + s;
        if (sig.equals(last)) return;
        last = sig;
        labels = a == null ? new JSONArray() : a;
        scale = s;
        invalidate();
    }
    private float p(JSONObject o, String k) {
        // Missing or non-numeric keys read as 0, and every value is multiplied by the scale; for
        // example, x 100 at scale 1.5 gives 150 pixels.
        return (float) o.optDouble(k, 0) * scale;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!(box.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        for (int i = 0; i < labels.length(); i++) {
            JSONObject o = labels.optJSONObject(i); if (o == null) continue;
            float x = p(o,"x") - lp.leftMargin, y = p(o,"y") - lp.topMargin, w = p(o,"w"), h = p(o,"h");
            if (w < 1 || h < 1 || x + w <= 0 || y + h <= 0 || x >= getWidth() || y >= getHeight()) continue;
            canvas.save();
            canvas.clipRect(x, y, x + w, y + h);
            // The colour is read through optLong and narrowed to an int ARGB value. The default of
            // 0 has zero alpha, so no background is painted.
            int c = (int) o.optLong("bg", 0);
            if (Color.alpha(c) > 0) { bg.setColor(c); float r = p(o,"radius"); canvas.drawRoundRect(x, y, x + w, y + h, r, r, bg); }
            String raw = o.optString("text", ""); if (!raw.isEmpty()) {
                float pl = p(o,"pl"), pr = p(o,"pr"), pt = p(o,"pt"), pb = p(o,"pb");
                int textW = Math.max(1, (int) (w - pl - pr));
                // The shared TextPaint is fully reset for every label, including clearing the
                // shadow, so one label's style never carries into the next. Text defaults to
                // opaque white, bold and shadowed.
                text.setColor((int) o.optLong("color", 0xffffffffL));
                text.setTextSize(Math.max(1, p(o,"size")));
                text.setTypeface(Typeface.create("sans-serif", o.optBoolean("bold", true) ? Typeface.BOLD : Typeface.NORMAL));
                if (o.optBoolean("shadow", true)) text.setShadowLayer(Math.max(1, 2f * scale), scale, 2f * scale, 0xcc000000);
                else text.clearShadowLayer();
                String align = o.optString("align", "center");
                Layout.Alignment ga = "right".equals(align) ? Layout.Alignment.ALIGN_OPPOSITE : "left".equals(align) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_CENTER;
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(raw, 0, raw.length(), text, textW)
                        .setAlignment(ga).setIncludePad(false).setEllipsize(TextUtils.TruncateAt.END);
                // Allow as many lines as fit in the padded box height.
                float innerH = h - pt - pb;
                // The line count is the inner height divided by the text size, rounded down; for
                // example, 50 px at size 20 allows 2 lines. Further text ends in an ellipsis.
                StaticLayout layout = builder.setMaxLines(Math.max(1, (int) Math.floor(innerH / Math.max(1f, text.getTextSize())))).build();
                // Centres the text vertically in the padded area; for example, a 30 px layout in
                // 50 px starts 10 px down. Taller text starts at the top padding and is cut off by
                // the clip.
                canvas.translate(x + pl, y + pt + Math.max(0, (innerH - layout.getHeight()) / 2f));
                layout.draw(canvas);
            }
            canvas.restore();
        }
    }
}
