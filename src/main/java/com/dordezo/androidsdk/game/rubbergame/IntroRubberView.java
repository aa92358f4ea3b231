/*
 * Draws brush stamps into an offscreen ARGB bitmap sized at construction, and onDraw copies that
 * bitmap to the screen, so stamps pile up until clear() wipes them.
 */
package com.dordezo.androidsdk.game.rubbergame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

/**
 * The intro's rubbing demonstration: stamps the brush along strokes given in 0..1 of its size.
 */
class IntroRubberView extends View {

    private final Bitmap brush;
    private final Bitmap layer;
    private final Canvas layerCanvas;

    IntroRubberView(Context context, Bitmap brush, int width, int height) {
        super(context);
        this.brush = brush;
        layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layer);
    }

    void drawStroke(float x1, float y1, float x2, float y2) {
        // Inputs are fractions of the layer size, and taking off half the brush size centres each
        // stamp on the point: with a layer 400 wide, a brush 40 wide and x1 of 0.5, fromX is 180.
        float fromX = x1 * layer.getWidth() - brush.getWidth() / 2f;
        float fromY = y1 * layer.getHeight() - brush.getHeight() / 2f;
        float toX = x2 * layer.getWidth() - brush.getWidth() / 2f;
        float toY = y2 * layer.getHeight() - brush.getHeight() / 2f;
        // one stamp every quarter brush height along the stroke
        int steps = Math.max(1, (int) (Math.hypot(toX - fromX, toY - fromY) / (brush.getHeight() / 4f)));
        // A 100 px stroke with a 40 px-high brush gives 100 / 10 = 10 steps, so 11 stamps at t =
        // 0, 0.1 … 1. A zero-length stroke still gets one step and two stamps on the same spot.
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            layerCanvas.drawBitmap(brush, fromX + (toX - fromX) * t, fromY + (toY - fromY) * t, null);
        }
        invalidate();
    }

    void clear() {
        // CLEAR mode resets every pixel to transparent, which drawing a transparent colour with
        // normal blending would not do.
        layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(layer, 0, 0, null);
    }
}
