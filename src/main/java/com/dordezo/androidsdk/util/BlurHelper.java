/*
 * A separable box blur on an int pixel array. The horizontal pass writes into a scratch array and
 * the vertical pass writes back, so both passes share one routine that is told how far apart
 * neighbouring pixels and lines lie. loadBlurred first decodes a subsampled copy and blurs that.
 */
package com.dordezo.androidsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Blurs bitmaps with a box blur (one horizontal and one vertical pass of the given radius).
 */
public class BlurHelper {

    // a blurred copy needs no detail, so the file is decoded at a quarter of its size
    private static final int SAMPLE_SIZE = 4;

    public static Bitmap loadBlurred(String path, int radius, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = SAMPLE_SIZE;
        return blur(BitmapFactory.decodeFile(path, options), radius, context);
    }

    public static Bitmap blur(Bitmap source, int radius, Context context) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // Horizontal pass: the lines are rows of w pixels, with pixels 1 apart and rows w apart.
        boxPass(pixels, tmp, w, h, 1, w, radius);
        // Vertical pass: the lines are columns of h pixels, with pixels w apart and columns 1
        // apart, and the result lands back in pixels.
        boxPass(tmp, pixels, h, w, w, 1, radius);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    // averages each line of `length` pixels (step apart; lines lineStep apart) over 2·radius+1
    private static void boxPass(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            // This primes the window with pixels 0..radius, clamped on short lines, so the first
            // output already averages its right-hand neighbours.
            for (int i = 0; i <= Math.min(radius, length - 1); i++) {
                int c = in[base + i * step];
                // Alpha uses >>> so a set top bit gives 0..255 instead of a negative value.
                a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                count++;
            }
            for (int i = 0; i < length; i++) {
                // Each channel is averaged separately. At the edges count shrinks instead of
                // padding, so border pixels average only pixels that exist. Example: with radius
                // 2, i = 0 averages pixels 0..2 (count 3), and i = 3 averages 1..5.
                out[base + i * step] = (int) ((a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count));
                // After output i is written, the window moves to i+1: pixel i+radius+1 enters and
                // pixel i-radius leaves.
                int add = i + radius + 1;
                if (add < length) {
                    int c = in[base + add * step];
                    a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    count++;
                }
                int drop = i - radius;
                if (drop >= 0) {
                    int c = in[base + drop * step];
                    a -= c >>> 24; r -= (c >> 16) & 0xff; g -= (c >> 8) & 0xff; b -= c & 0xff;
                    count--;
                }
            }
        }
    }
}
