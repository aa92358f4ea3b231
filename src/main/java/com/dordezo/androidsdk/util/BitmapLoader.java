/*
 * Decodes in two passes: a bounds-only decode reads the image size, then a real decode uses a
 * power-of-two sample size.
 */
package com.dordezo.androidsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file subsampled to about the requested size; null if it can't be decoded.
 */
public class BitmapLoader {

    public static Bitmap load(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that can't be read or decoded gives no positive bounds.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        // The sample size doubles while the halved image still covers both requested sides.
        // Example: 4000x3000 for 1000x700 goes to 2, then 4 (1000x750), and stops since 4000/8 =
        // 500 < 1000.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
