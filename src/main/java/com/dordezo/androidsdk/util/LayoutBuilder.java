/*
 * Both methods read the full display size through getRealMetrics, including areas used by system
 * bars. getScaleFactors letterboxes the canvas: one uniform scale fits it inside the screen, and
 * the offsets centre it on the spare axis. applyDeviceInfo copies the raw metrics into a
 * DeviceInfo.
 */
package com.dordezo.androidsdk.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dordezo.androidsdk.entities.ScaleFactors;
import com.dordezo.wap.dto.sdk.DeviceInfo;

/**
 * Fits the games' design canvas (720x1280 portrait, 1280x720 landscape) into the screen.
 */
public class LayoutBuilder {

    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Scale and centring offsets (in design units) for the given orientation; the screen is taken
     * in that orientation, whatever the current one is.
     */
    public static ScaleFactors getScaleFactors(Context activity, boolean portrait) {
        DisplayMetrics metrics = getDisplayMetrics(activity);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        double screenWidth = portrait ? shortSide : longSide;
        double screenHeight = portrait ? longSide : shortSide;
        double canvasWidth = portrait ? 720 : 1280;
        double canvasHeight = portrait ? 1280 : 720;

        ScaleFactors factors = new ScaleFactors();
        // The smaller ratio makes the whole canvas fit, and the other axis gets spare room.
        // Example: 1080x2340 in portrait gives min(1.5, 1.828) = 1.5.
        factors.scale = Math.min(screenWidth / canvasWidth, screenHeight / canvasHeight);
        // The offsets are the spare room on each side, in design units, and 0 on the fitted axis.
        // Continuing the example: 2340 / 1.5 = 1560, and (1560 - 1280) / 2 = 140, so offsetY is
        // 140 and offsetX is 0.
        factors.offsetX = (int) ((screenWidth / factors.scale - canvasWidth) / 2);
        factors.offsetY = (int) ((screenHeight / factors.scale - canvasHeight) / 2);
        return factors;
    }

    public static void applyDeviceInfo(Activity activity, DeviceInfo deviceInfo) {
        DisplayMetrics metrics = getDisplayMetrics(activity);
        // Unlike getScaleFactors, these are width and height in the current orientation, as the
        // display reports them.
        deviceInfo.setScreenWidth(metrics.widthPixels);
        deviceInfo.setScreenHeight(metrics.heightPixels);
        deviceInfo.setScreenDensity(metrics.densityDpi);
    }
}
