/*
 * Draws the splash animation as a full-screen black view, starting its timer on the first frame
 * that has a real size. Each frame works out the elapsed seconds and scales a 1920x1080 design
 * space around the center. It fades in the title, sweeps a gradient glint across it, then fades in
 * the subtitle, the loading text and a bouncing progress bar. It redraws every 33 ms only while
 * shown, and introRemainingMs lets callers wait out the intro.
 */
package id.telnevio.jwstv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

public final class BasmallaLoadingView extends View {
    /**
     * The total intro length reported by introRemainingMs; the timings in onDraw end at about 2.15
     * s.
     */
    private static final int INTRO_MS = 2150;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final Matrix matrix = new Matrix();
    private final Typeface bold = Typeface.create("sans-serif-medium", Typeface.BOLD);
    private final Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);
    /**
     * The gradient spans x from -1 to 1 and is clear at both ends, with its bright peak at 0.5.
     * onDraw scales it by 125 and slides it, so it becomes a glint about 250 units wide. CLAMP
     * keeps everything outside that band clear.
     */
    private final LinearGradient shine = new LinearGradient(
            -1f, 0f, 1f, 0f,
            new int[]{0x00E2AD42, 0x00E2AD42, 0xAAFFC65B, 0xFFFFE3A1, 0xFFFFFFF5,
                    0xFFFFE3A1, 0xAAFFC65B, 0x00E2AD42, 0x00E2AD42},
            new float[]{0f, .16f, .32f, .44f, .5f, .56f, .68f, .84f, 1f},
            Shader.TileMode.CLAMP);
    /**
     * Zero means the animation has not started yet. The field is volatile so a read outside the UI
     * thread sees the value that onDraw wrote.
     */
    private volatile long start;

    public BasmallaLoadingView(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);
        setContentDescription(
                "BASMALLA. SMART SYSTEM DISPLAY MASJID. Memuat aplikasi.");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public int introRemainingMs() {
        long start = this.start;
        // Before the first frame this returns the full 2150 ms; 600 ms after the start it returns
        // 1550, and it never goes below 0.
        if (start == 0L) return INTRO_MS;
        return (int) Math.max(0L, INTRO_MS - (SystemClock.uptimeMillis() - start));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the start time on each attach makes the intro replay from its first frame.
        start = 0L;
        invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // This restarts the frame loop, which stops posting redraws while the view is hidden.
        if (visibility == VISIBLE) invalidate();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float ease(float value) {
        float clamped = clamp(value);
        // Smoothstep 3t²−2t³ maps 0 to 0, 0.5 to 0.5 and 1 to 1, and is flat at both ends, so
        // fades start and stop gently.
        return clamped * clamped * (3f - 2f * clamped);
    }

    private void text(Canvas canvas, String value, float size, float y, int color,
                      float alpha, Typeface typeface, float maxWidth) {
        paint.setShader(null);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setAlpha(Math.round(clamp(alpha) * 255f));
        float width = paint.measureText(value);
        // The text size shrinks in proportion to fit maxWidth; for example, a width of 1800 at
        // size 37 with a limit of 1500 becomes size 30.8.
        if (width > maxWidth) paint.setTextSize(size * maxWidth / width);
        canvas.drawText(value, 0f, y, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0f || height <= 0f) return;
        if (start == 0L) start = SystemClock.uptimeMillis();
        float seconds = (SystemClock.uptimeMillis() - start) / 1000f;
        // Uses a uniform scale so the 1920x1080 layout fits with its aspect kept; a 1280x720 view
        // gives 0.667.
        float scale = Math.min(width / 1920f, height / 1080f);
        canvas.save();
        canvas.translate(width / 2f, height / 2f);
        canvas.scale(scale, scale);
        paint.setTypeface(bold);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(126f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFD9B45E);
        // The title fades in over the first 0.4 s.
        int alpha = Math.round(255f * ease(seconds / 0.40f));
        paint.setAlpha(alpha);
        canvas.drawText("BASMALLA", 0f, -36f, paint);
        if (seconds >= 0.25f && seconds < 1.85f) {
            float startX = -650f;
            float endX = 650f;
            // The glint moves from x -650 to 650 between 0.25 s and 1.85 s; at 1.05 s the eased
            // value is 0.5, which puts the offset at 0.
            float offset = startX + (endX - startX) * ease((seconds - 0.25f) / 1.60f);
            matrix.setScale(125f, 1f);
            matrix.postTranslate(offset, 0f);
            shine.setLocalMatrix(matrix);
            paint.setShader(shine);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // A faint stroke outlines the glyphs with the glint, then a fill drawn on top lights
            // their inside with the same shader.
            paint.setAlpha(Math.round(alpha * .40f));
            canvas.drawText("BASMALLA", 0f, -36f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(alpha);
            canvas.drawText("BASMALLA", 0f, -36f, paint);
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // The subtitle fades in from 1.2 s to 1.75 s.
        text(canvas, "SMART SYSTEM DISPLAY MASJID", 37f, 52f, 0xFFEEEEEE,
                ease((seconds - 1.2f) / .55f), normal, 1500f);
        float loadingAlpha = ease((seconds - 1.75f) / .40f);
        text(canvas, "Memuat aplikasi…", 29f, 250f, 0xFFBBBBBB,
                loadingAlpha, normal, 1500f);
        paint.setColor(0xFF30281A);
        paint.setAlpha(Math.round(255f * loadingAlpha));
        bar.set(-220f, 284f, 220f, 290f);
        canvas.drawRoundRect(bar, 3f, 3f, paint);
        // The bar uses a 1.8 s cycle folded into a 0→1→0 triangle wave. barX runs from -220 to
        // 120, so the 100-wide segment stays inside the 440-wide track. At loop 0.25 the eased
        // value is 0.5, which gives barX -50.
        float loop = Math.max(0f, seconds - 1.75f) % 1.80f / 1.80f;
        float eased = ease(loop < .5f ? loop * 2f : (1f - loop) * 2f);
        float barX = -220f + eased * 340f;
        paint.setColor(0xFFE5BD68);
        paint.setAlpha(Math.round(255f * loadingAlpha));
        bar.set(barX, 284f, barX + 100f, 290f);
        canvas.drawRoundRect(bar, 3f, 3f, paint);
        canvas.restore();
        // Redraws at about 30 fps only while the view is visible; onWindowVisibilityChanged starts
        // the loop again.
        if (isShown() && getWindowVisibility() == VISIBLE) postInvalidateDelayed(33L);
    }
}
