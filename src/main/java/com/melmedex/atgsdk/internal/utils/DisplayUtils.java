/*
 * Converts dp to whole pixels, scaling by the screen density and rounding. For example, 50 dp at
 * density 1.5 gives 75 px.
 */
package com.melmedex.atgsdk.internal.utils;

import android.content.Context;

public class DisplayUtils {

    public static int toPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
