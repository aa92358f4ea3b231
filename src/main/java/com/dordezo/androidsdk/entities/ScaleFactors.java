package com.dordezo.androidsdk.entities;

/**
 * Fits the design canvas (720x1280 portrait, 1280x720 landscape) centred into the screen.
 */
public class ScaleFactors {
    /**
     * A single factor for both axes, so the canvas keeps its aspect ratio; the offsets centre it.
     */
    public double scale;
    public int offsetX;
    public int offsetY;
}
