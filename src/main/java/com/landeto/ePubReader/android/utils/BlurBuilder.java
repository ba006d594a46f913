/*
 * Draws the drawable into an ARGB bitmap at 40 percent of its intrinsic size. Each pixel is then
 * replaced, channel by channel, with the mean of the pixels within BLUR_RADIUS of it in both
 * directions.
 */
package com.landeto.ePubReader.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Blurs a drawable into a small bitmap (drawn at a reduced size, then box-blurred), used as the
 * TOC drawer's background.
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 4;

    public static Bitmap blur(Context context, Drawable drawable) {
        // Intrinsic sizes below 1, as for drawables that have none, count as 1, and the scaled
        // size is at least 1; a width of 500 becomes 200.
        int width = Math.max(1, Math.round(Math.max(1, drawable.getIntrinsicWidth()) * BITMAP_SCALE));
        int height = Math.max(1, Math.round(Math.max(1, drawable.getIntrinsicHeight()) * BITMAP_SCALE));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Averages go to a separate array, so each one is computed from unblurred pixels.
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -BLUR_RADIUS; dy <= BLUR_RADIUS; dy++) {
                    for (int dx = -BLUR_RADIUS; dx <= BLUR_RADIUS; dx++) {
                        int px = x + dx, py = y + dy;
                        // Neighbours outside the bitmap are skipped, so a corner averages 25
                        // pixels instead of 81; n is never 0 because the pixel itself always
                        // counts.
                        if (px < 0 || py < 0 || px >= width || py >= height) {
                            continue;
                        }
                        int c = pixels[py * width + px];
                        // The unsigned shift keeps alpha between 0 and 255.
                        a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
                        n++;
                    }
                }
                out[y * width + x] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        bitmap.setPixels(out, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
