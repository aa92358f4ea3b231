/*
 * Copies the blurred bitmap, scaled to the view size, into its own mutable layer and punches
 * transparent holes into it along the finger's path. onDraw shows what is left, so whatever lies
 * beneath the view shows through the holes.
 */
package com.dordezo.androidsdk.game.rubbergame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * The blurred copy of the media that lies over the sharp one; the finger rubs it away.
 */
class RubberView extends View {

    private final Bitmap layer;
    private final Canvas layerCanvas;
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX;
    private float lastY;

    RubberView(Context context, Bitmap blurred, int width, int height) {
        super(context);
        layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layer);
        // Scaling through the destination Rect lets a blurred bitmap of any size fill the whole
        // layer.
        layerCanvas.drawBitmap(blurred, null, new Rect(0, 0, width, height), null);
        // CLEAR makes each stroke erase the layer to transparent instead of painting a colour.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setStyle(Paint.Style.STROKE);
        eraser.setStrokeCap(Paint.Cap.ROUND);
        eraser.setStrokeJoin(Paint.Join.ROUND);
        // The stroke is an eighth of the view height wide, so 80 px for a height of 640.
        eraser.setStrokeWidth(height / 8f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(layer, 0, 0, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // On ACTION_DOWN the line start moves to the touch point, so a new touch does not draw a
        // line from where the last one ended.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
        }
        layerCanvas.drawLine(lastX, lastY, x, y, eraser);
        lastX = x;
        lastY = y;
        invalidate();
        // Returning true for every event keeps the following MOVE and UP events coming to this
        // view.
        return true;
    }
}
