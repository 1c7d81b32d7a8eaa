/*
 * Rewrites an image file in place as a 512-pixel square transparent PNG whose visible content is
 * cropped, scaled to fit and centred. normalize decodes the file, finds the bounding box of
 * sufficiently opaque pixels, pads it and draws that region into the square. It saves the result
 * through a temporary file in the same folder, and both bitmaps are recycled on every exit path.
 */
package id.telnevio.jwstv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Makes all mosque logos draw on the same square coordinate space. */
final class MosqueLogoNormalizer {
    private static final int CANVAS_SIZE = 512;
    /** Target logo dimension on the canvas, excluding the transparent margin. */
    private static final int CONTENT_SIZE = 468;

    private MosqueLogoNormalizer() {
    }

    /** Rewrites a logo file as a padded, transparent PNG. */
    static void normalize(File file) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (source == null) throw new IOException("Logo tidak terbaca");
        try {
            int width = source.getWidth();
            int height = source.getHeight();
            // Large images are sampled sparsely. The step is 1 up to 2047 pixels on the longer
            // side and 2 from 2048, so a 3000 px image checks every other row and column.
            int alphaStep = Math.max(1, Math.max(width, height) / 1024);
            int left = width;
            int top = height;
            int right = -1;
            int bottom = -1;
            for (int y = 0; y < height; y += alphaStep) {
                for (int x = 0; x < width; x += alphaStep) {
                    // Pixels with alpha below 24 count as transparent and do not widen the bounds.
                    if ((source.getPixel(x, y) >>> 24) < 24) continue;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
            // An all-transparent source falls back to its full dimensions.
            if (right < left || bottom < top) {
                left = 0; top = 0; right = width - 1; bottom = height - 1;
            }
            // Padding is 1% of the shorter side, at least 1; for example, 6 px for an 800×600
            // image. Right and bottom become exclusive bounds and also gain alphaStep, so pixels
            // between sampled ones stay inside.
            int padding = Math.max(1, Math.min(width, height) / 100);
            left = Math.max(0, left - padding);
            top = Math.max(0, top - padding);
            right = Math.min(width, right + padding + alphaStep);
            bottom = Math.min(height, bottom + padding + alphaStep);
            int cropWidth = Math.max(1, right - left);
            int cropHeight = Math.max(1, bottom - top);
            // Fits the crop into 468 pixels while keeping its aspect ratio. For example, a 234×117
            // crop scales by 2 to 468×234 and is placed at left 22, top 139.
            float scale = Math.min(CONTENT_SIZE / (float) cropWidth, CONTENT_SIZE / (float) cropHeight);
            float destinationWidth = cropWidth * scale;
            float destinationHeight = cropHeight * scale;
            float destinationLeft = (CANVAS_SIZE - destinationWidth) / 2f;
            float destinationTop = (CANVAS_SIZE - destinationHeight) / 2f;
            // A new ARGB_8888 bitmap starts fully transparent, so the margin around the scaled
            // logo stays clear.
            Bitmap output = Bitmap.createBitmap(CANVAS_SIZE, CANVAS_SIZE, Bitmap.Config.ARGB_8888);
            try {
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(source, new Rect(left, top, right, bottom),
                        new RectF(destinationLeft, destinationTop,
                                destinationLeft + destinationWidth,
                                destinationTop + destinationHeight), paint);
                // Write to a temporary file first, then move it over the original;
                // copy its bytes instead when the rename fails.
                File temporary = new File(file.getParentFile(), file.getName() + ".normalized.tmp");
                // If compress fails, the IOException is thrown before the rename, so the original
                // file is left untouched.
                try (FileOutputStream stream = new FileOutputStream(temporary)) {
                    if (!output.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw new IOException("Gagal menormalkan logo");
                    }
                }
                if (!temporary.renameTo(file)) {
                    try (FileInputStream input = new FileInputStream(temporary);
                         FileOutputStream replacement = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) replacement.write(buffer, 0, read);
                    } finally {
                        // The temporary file is removed whether or not the byte copy succeeds.
                        temporary.delete();
                    }
                }
            }
            finally { output.recycle(); }
        } finally {
            source.recycle();
        }
    }
}
